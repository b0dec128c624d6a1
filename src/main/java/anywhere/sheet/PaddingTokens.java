package anywhere.sheet;

import U0.h_2;

import org.jetbrains.annotations.NotNull;

/**
 * Внутренние отступы в dp.
 */
public final class PaddingTokens {
    @NotNull
    public static final PaddingTokens INSTANCE = new PaddingTokens();
    private static final float micro;
    private static final float tiny;
    private static final float small;
    private static final float medium;
    private static final float large;
    private static final float xlarge;

    private PaddingTokens() {
    }

    public final float getLarge() {
        return large;
    }

    public final float getMedium() {
        return medium;
    }

    public final float getSmall() {
        return small;
    }

    public final float getTiny() {
        return tiny;
    }

    public final float getMicro() {
        return micro;
    }

    static {
        // The values rise with the names: micro 4, tiny 6, small 8, medium 12, large 16, xlarge
        // 24. f is used only for micro.
        float f = 4;
        micro = h_2.r(f);
        tiny = h_2.r(6);
        small = h_2.r(8);
        medium = h_2.r(12);
        large = h_2.r(16);
        xlarge = h_2.r(24);
    }
}
