package anywhere.sheet;

import J0.R0_2;

import M0.C_2;
import M0.k_2;

import U0.w_2;

import org.jetbrains.annotations.NotNull;

/**
 * Стили текста: размер шрифта, начертание, семейство шрифтов и высота строки.
 */
public final class TextStyles {
    @NotNull
    public static final TextStyles INSTANCE = new TextStyles();
    @NotNull
    private static final R0_2 titleLarge;
    @NotNull
    private static final R0_2 titleMedium;
    @NotNull
    private static final R0_2 labelSmall;
    @NotNull
    private static final R0_2 captionTiny;
    @NotNull
    private static final R0_2 subtitle;
    @NotNull
    private static final R0_2 bodySmall;
    @NotNull
    private static final R0_2 bodyMedium;
    @NotNull
    private static final R0_2 bodyLarge;
    @NotNull
    private static final R0_2 labelMedium;
    @NotNull
    private static final R0_2 labelLarge;
    @NotNull
    private static final R0_2 overline;
    @NotNull
    private static final R0_2 caption;
    @NotNull
    private static final R0_2 headline;
    @NotNull
    private static final R0_2 buttonText;
    @NotNull
    private static final R0_2 inputText;
    @NotNull
    private static final R0_2 hint;
    @NotNull
    private static final R0_2 footnote;

    private TextStyles() {
    }

    @NotNull
    public final R0_2 getTitleLarge() {
        return titleLarge;
    }

    @NotNull
    public final R0_2 getTitleMedium() {
        return titleMedium;
    }

    @NotNull
    public final R0_2 getSubtitle() {
        return subtitle;
    }

    @NotNull
    public final R0_2 getBodySmall() {
        return bodySmall;
    }

    @NotNull
    public final R0_2 getBodyMedium() {
        return bodyMedium;
    }

    @NotNull
    public final R0_2 getBodyLarge() {
        return bodyLarge;
    }

    @NotNull
    public final R0_2 getLabelSmall() {
        return labelSmall;
    }

    @NotNull
    public final R0_2 getLabelMedium() {
        return labelMedium;
    }

    @NotNull
    public final R0_2 getLabelLarge() {
        return labelLarge;
    }

    @NotNull
    public final R0_2 getOverline() {
        return overline;
    }

    @NotNull
    public final R0_2 getCaption() {
        return caption;
    }

    @NotNull
    public final R0_2 getCaptionTiny() {
        return captionTiny;
    }

    @NotNull
    public final R0_2 getHeadline() {
        return headline;
    }

    @NotNull
    public final R0_2 getButtonText() {
        return buttonText;
    }

    @NotNull
    public final R0_2 getInputText() {
        return inputText;
    }

    @NotNull
    public final R0_2 getHint() {
        return hint;
    }

    @NotNull
    public final R0_2 getFootnote() {
        return footnote;
    }

    static {
        // Reading ColorTokens here initializes that class first and runs both its static blocks.
        // Loading TextStyles therefore also builds the dark and light schemes.
        k_2 regularTypography = ColorTokens.getRegularTypography();
        long e = w_2.e(28);
        // In ColorTokens, a(), b(), c() and d() are paired with the normal, medium, semiBold and
        // bold font files. The local names below follow that pairing.
        C_2.a_2 weights = C_2.s;
        // Styles differ only in the 2nd argument (size), 3rd (weight), 6th (family) and 18th (line
        // height). Every other argument, including the trailing 16646105, is the same in all
        // seventeen. Here 28 against 34 leaves 6.
        titleLarge = new R0_2(0L, e, weights.a(), null, null, regularTypography, null, 0L, null, null, null, 0L, null, null, null, 0, 0, w_2.e(34), null, null, null, 0, 0, null, 16646105, null);
        k_2 regularTypography2 = ColorTokens.getRegularTypography();
        long e2 = w_2.e(24);
        C_2 normal = weights.a();
        titleMedium = new R0_2(0L, e2, normal, null, null, regularTypography2, null, 0L, null, null, null, 0L, null, null, null, 0, 0, w_2.e(30), null, null, null, 0, 0, null, 16646105, null);
        k_2 regularTypography3 = ColorTokens.getRegularTypography();
        long e3 = w_2.e(13);
        C_2 semiBold = weights.c();
        long e4 = w_2.e(18);
        labelSmall = new R0_2(0L, e3, semiBold, null, null, regularTypography3, null, 0L, null, null, null, 0L, null, null, null, 0, 0, e4, null, null, null, 0, 0, null, 16646105, null);
        k_2 regularTypography4 = ColorTokens.getRegularTypography();
        long e5 = w_2.e(11);
        C_2 medium = weights.b();
        long e6 = w_2.e(16);
        captionTiny = new R0_2(0L, e5, medium, null, null, regularTypography4, null, 0L, null, null, null, 0L, null, null, null, 0, 0, e6, null, null, null, 0, 0, null, 16646105, null);
        k_2 compactTypography = ColorTokens.getCompactTypography();
        long e7 = w_2.e(20);
        C_2 normal2 = weights.a();
        long e8 = w_2.e(30);
        subtitle = new R0_2(0L, e7, normal2, null, null, compactTypography, null, 0L, null, null, null, 0L, null, null, null, 0, 0, e8, null, null, null, 0, 0, null, 16646105, null);
        k_2 compactTypography2 = ColorTokens.getCompactTypography();
        long e9 = w_2.e(14);
        C_2 semiBold2 = weights.c();
        long e10 = w_2.e(22);
        // bodySmall and labelMedium both use size 14 and c(). They differ only in family (compact
        // or regular) and line height (22 or 21).
        bodySmall = new R0_2(0L, e9, semiBold2, null, null, compactTypography2, null, 0L, null, null, null, 0L, null, null, null, 0, 0, e10, null, null, null, 0, 0, null, 16646105, null);
        k_2 regularTypography5 = ColorTokens.getRegularTypography();
        long e11 = w_2.e(15);
        C_2 semiBold3 = weights.c();
        long e12 = w_2.e(23);
        bodyMedium = new R0_2(0L, e11, semiBold3, null, null, regularTypography5, null, 0L, null, null, null, 0L, null, null, null, 0, 0, e12, null, null, null, 0, 0, null, 16646105, null);
        k_2 compactTypography3 = ColorTokens.getCompactTypography();
        long e13 = w_2.e(15);
        C_2 semiBold4 = weights.c();
        long e14 = w_2.e(27);
        // bodyLarge has the same size 15 and weight c() as bodyMedium. It uses compactTypography
        // and line height 27 instead of 23, which is 12 above the size rather than 8.
        bodyLarge = new R0_2(0L, e13, semiBold4, null, null, compactTypography3, null, 0L, null, null, null, 0L, null, null, null, 0, 0, e14, null, null, null, 0, 0, null, 16646105, null);
        k_2 regularTypography6 = ColorTokens.getRegularTypography();
        long e15 = w_2.e(14);
        C_2 semiBold5 = weights.c();
        long e16 = w_2.e(21);
        labelMedium = new R0_2(0L, e15, semiBold5, null, null, regularTypography6, null, 0L, null, null, null, 0L, null, null, null, 0, 0, e16, null, null, null, 0, 0, null, 16646105, null);
        k_2 compactTypography4 = ColorTokens.getCompactTypography();
        long e17 = w_2.e(13);
        C_2 semiBold6 = weights.c();
        long e18 = w_2.e(22);
        // Sizes do not follow the names here: labelLarge is 13 and labelMedium is 14, yet
        // labelLarge has the taller line height (22 against 21).
        labelLarge = new R0_2(0L, e17, semiBold6, null, null, compactTypography4, null, 0L, null, null, null, 0L, null, null, null, 0, 0, e18, null, null, null, 0, 0, null, 16646105, null);
        k_2 regularTypography7 = ColorTokens.getRegularTypography();
        long e19 = w_2.e(13);
        C_2 bold = weights.d();
        long e20 = w_2.e(17);
        // overline is the only style that uses weights.d(), and regularTypography is the only
        // family that registers a font for d(). Moving overline to compactTypography would leave
        // d() with no matching font in that family.
        overline = new R0_2(0L, e19, bold, null, null, regularTypography7, null, 0L, null, null, null, 0L, null, null, null, 0, 0, e20, null, null, null, 0, 0, null, 16646105, null);
        k_2 compactTypography5 = ColorTokens.getCompactTypography();
        long e21 = w_2.e(12);
        C_2 semiBold7 = weights.c();
        long e22 = w_2.e(18);
        // caption and footnote match in every argument: size 12, c(), compactTypography, line
        // height 18. hint differs from them only in weight, using b().
        caption = new R0_2(0L, e21, semiBold7, null, null, compactTypography5, null, 0L, null, null, null, 0L, null, null, null, 0, 0, e22, null, null, null, 0, 0, null, 16646105, null);
        k_2 compactTypography6 = ColorTokens.getCompactTypography();
        long e23 = w_2.e(18);
        C_2 normal3 = weights.a();
        long e24 = w_2.e(28);
        headline = new R0_2(0L, e23, normal3, null, null, compactTypography6, null, 0L, null, null, null, 0L, null, null, null, 0, 0, e24, null, null, null, 0, 0, null, 16646105, null);
        k_2 compactTypography7 = ColorTokens.getCompactTypography();
        long e25 = w_2.e(15);
        C_2 normal4 = weights.a();
        long e26 = w_2.e(22);
        buttonText = new R0_2(0L, e25, normal4, null, null, compactTypography7, null, 0L, null, null, null, 0L, null, null, null, 0, 0, e26, null, null, null, 0, 0, null, 16646105, null);
        k_2 compactTypography8 = ColorTokens.getCompactTypography();
        long e27 = w_2.e(13);
        C_2 medium2 = weights.b();
        long e28 = w_2.e(20);
        inputText = new R0_2(0L, e27, medium2, null, null, compactTypography8, null, 0L, null, null, null, 0L, null, null, null, 0, 0, e28, null, null, null, 0, 0, null, 16646105, null);
        k_2 compactTypography9 = ColorTokens.getCompactTypography();
        long e29 = w_2.e(12);
        C_2 medium3 = weights.b();
        long e30 = w_2.e(18);
        hint = new R0_2(0L, e29, medium3, null, null, compactTypography9, null, 0L, null, null, null, 0L, null, null, null, 0, 0, e30, null, null, null, 0, 0, null, 16646105, null);
        k_2 compactTypography10 = ColorTokens.getCompactTypography();
        long e31 = w_2.e(12);
        C_2 semiBold8 = weights.c();
        long e32 = w_2.e(18);
        footnote = new R0_2(0L, e31, semiBold8, null, null, compactTypography10, null, 0L, null, null, null, 0L, null, null, null, 0, 0, e32, null, null, null, 0, 0, null, 16646105, null);
    }
}
