package anywhere.sheet;

import U0.h_2;

import org.jetbrains.annotations.NotNull;

/**
 * Отступы и промежутки в dp.
 */
public final class SpacingTokens {
    @NotNull
    public static final SpacingTokens INSTANCE = new SpacingTokens();
    /**
     * inset and pad both take the shared f (14), so changing f moves both together; gap (12),
     * gutter (24) and tight (8) each use their own literal.
     */
    private static final float inset;
    private static final float pad;
    private static final float gap;
    private static final float gutter;
    private static final float tight;

    private SpacingTokens() {
    }

    public final float getPad() {
        return pad;
    }

    public final float getInset() {
        return inset;
    }

    public final float getGap() {
        return gap;
    }

    public final float getGutter() {
        return gutter;
    }

    public final float getTight() {
        return tight;
    }

    static {
        float f = 14;
        inset = h_2.r(f);
        pad = h_2.r(f);
        gap = h_2.r(12);
        gutter = h_2.r(24);
        tight = h_2.r(8);
    }
}
