package anywhere.sheet;

import U0.h_2;

import org.jetbrains.annotations.NotNull;

/**
 * Размеры элементов в dp.
 */
public final class SizeTokens {
    @NotNull
    public static final SizeTokens INSTANCE = new SizeTokens();
    /**
     * All tokens are fixed once during class initialization, so every getter returns the same
     * float on each call.
     */
    private static final float hairline;
    private static final float touchTarget;
    private static final float avatarSmall;
    private static final float iconMedium;
    private static final float iconTiny;
    private static final float buttonHeight;
    private static final float chipHeight;
    private static final float fabSize;
    private static final float thumbnailHeight;
    private static final float cardWidthLarge;
    private static final float cardWidth;

    private SizeTokens() {
    }

    public final float getButtonHeight() {
        return buttonHeight;
    }

    public final float getHairline() {
        return hairline;
    }

    public final float getTouchTarget() {
        return touchTarget;
    }

    public final float getAvatarSmall() {
        return avatarSmall;
    }

    public final float getIconMedium() {
        return iconMedium;
    }

    public final float getIconTiny() {
        return iconTiny;
    }

    public final float getFabSize() {
        return fabSize;
    }

    public final float getThumbnailHeight() {
        return thumbnailHeight;
    }

    public final float getCardWidthLarge() {
        return cardWidthLarge;
    }

    public final float getCardWidth() {
        return cardWidth;
    }

    static {
        // Each local from f to f4 feeds a single token, so changing one affects only that token.
        // No assignment depends on another, so their order does not matter.
        float f = 38;
        touchTarget = h_2.r(f);
        float f2 = 4;
        hairline = h_2.r(f2);
        avatarSmall = h_2.r(32);
        iconMedium = h_2.r(36);
        float f3 = 48;
        buttonHeight = h_2.r(f3);
        iconTiny = h_2.r(26);
        float f4 = 40;
        chipHeight = h_2.r(f4);
        fabSize = h_2.r(56);
        cardWidthLarge = h_2.r(150);
        cardWidth = h_2.r(120);
        thumbnailHeight = h_2.r(96);
    }
}
