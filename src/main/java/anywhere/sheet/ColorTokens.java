package anywhere.sheet;

import M0.C_2;
import M0.k_2;
import M0.l_2;
import M0.r_2;

import app.dictionary.FontRes;

import i0.o0_2;

import org.jetbrains.annotations.NotNull;

/**
 * Цветовые схемы (тёмная и светлая) и семейства шрифтов приложения.
 */
public abstract class ColorTokens {
    @NotNull
    private static final PopupColors darkScheme;
    @NotNull
    private static final PopupColors lightScheme;
    @NotNull
    private static final k_2 regularTypography;
    @NotNull
    private static final k_2 compactTypography;

    @NotNull
    public static final k_2 getRegularTypography() {
        return regularTypography;
    }

    @NotNull
    public static final k_2 getCompactTypography() {
        return compactTypography;
    }

    @NotNull
    public static final PopupColors getDarkScheme() {
        return darkScheme;
    }

    @NotNull
    public static final PopupColors getLightScheme() {
        return lightScheme;
    }

    static {
        // Static blocks run in textual order, so both font families exist before the color schemes
        // are built.
        C_2.a_2 weights = C_2.s;
        // compactTypography registers three weights (c, b, a) and has no d() entry.
        // regularTypography registers all four.
        compactTypography = l_2.a(r_2.b(FontRes.semiBoldAlt, weights.c(), 0, 0, 12, null), r_2.b(FontRes.mediumAlt, weights.b(), 0, 0, 12, null), r_2.b(FontRes.normalAlt, weights.a(), 0, 0, 12, null));
        regularTypography = l_2.a(r_2.b(FontRes.semiBold, weights.c(), 0, 0, 12, null), r_2.b(FontRes.medium, weights.b(), 0, 0, 12, null), r_2.b(FontRes.bold, weights.d(), 0, 0, 12, null), r_2.b(FontRes.normal, weights.a(), 0, 0, 12, null));
    }

    static {
        // Both schemes pass their colors to PopupColors in the same positional order, so the Nth
        // argument has the same role in dark and light. A new color must go at the same position
        // in each. Some positions carry identical values in both, such as the 10th, 16th and 17th.
        darkScheme = new PopupColors(o0_2.d(4279180595L), o0_2.d(4294110950L), o0_2.d(4290364630L), o0_2.d(4288655560L), o0_2.b(568908996), o0_2.b(1206443204), o0_2.b(1206443204), o0_2.b(266919108), o0_2.b(535354564), o0_2.b(1460278824), o0_2.d(4291406178L), o0_2.d(4278851112L), o0_2.b(617195874), o0_2.b(1808378210), o0_2.b(1640606050), o0_2.d(4281259379L), o0_2.d(4278591759L), o0_2.b(535354564), o0_2.d(4294888915L), o0_2.b(619986782), o0_2.b(1945386846), o0_2.d(4288280292L), o0_2.b(605337766), o0_2.d(2148841638L), o0_2.d(4294829706L), o0_2.b(569744907), o0_2.d(2163580427L), o0_2.b(610494193), o0_2.d(2155973880L), o0_2.d(4279511629L), o0_2.d(4294110950L), o0_2.d(4290364630L), null);
        lightScheme = new PopupColors(o0_2.d(4294440432L), o0_2.d(4278851112L), o0_2.d(4283062384L), o0_2.d(4285233034L), o0_2.b(470423080), o0_2.b(1191843368), o0_2.b(856299048), o0_2.d(4294967295L), o0_2.b(302650920), o0_2.b(1460278824), o0_2.d(4290221390L), o0_2.d(4278851112L), o0_2.b(701081954), o0_2.b(1941411150), o0_2.b(1941411150), o0_2.d(4281259379L), o0_2.d(4278591759L), o0_2.b(436868648), o0_2.d(4290646588L), o0_2.b(351551326), o0_2.b(1945386846), o0_2.d(4279203438L), o0_2.b(437565606), o0_2.d(2148841638L), o0_2.d(4290007817L), o0_2.b(452304395), o0_2.d(2364907019L), o0_2.b(308504305), o0_2.b(1935894257), o0_2.d(4278851112L), o0_2.d(4294440432L), o0_2.d(4290364630L), null);
    }
}
