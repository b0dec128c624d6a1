package anywhere.sheet;

import U0.h_2;

import i0.n0_2;
import i0.t1_2;
import i0.u1_2;
import i0.v1_2;

import java.util.List;

import kotlin.Pair;

import n0.d_2;
import n0.i_2;

import org.jetbrains.annotations.NotNull;

import te.v_2;

/**
 * Векторные иконки 24x24, собранные из SVG-контуров.
 */
public final class AppIcons {
    /**
     * INSTANCE is declared before the static block, so it is already set when that block calls
     * INSTANCE.buildIcon. The icon fields are assigned only after that.
     */
    @NotNull
    public static final AppIcons INSTANCE = new AppIcons();
    @NotNull
    private static final d_2 close;
    @NotNull
    private static final d_2 volume;
    @NotNull
    private static final d_2 plus;
    @NotNull
    private static final d_2 check;
    @NotNull
    private static final d_2 open;
    @NotNull
    private static final d_2 retry;
    @NotNull
    private static final d_2 brand;
    @NotNull
    private static final d_2 crown;
    @NotNull
    private static final d_2 copy;
    @NotNull
    private static final d_2 spark;
    @NotNull
    private static final d_2 chevron;

    private AppIcons() {
    }

    @NotNull
    public final d_2 getClose() {
        return close;
    }

    @NotNull
    public final d_2 getVolume() {
        return volume;
    }

    @NotNull
    public final d_2 getPlus() {
        return plus;
    }

    @NotNull
    public final d_2 getCheck() {
        return check;
    }

    @NotNull
    public final d_2 getOpen() {
        return open;
    }

    @NotNull
    public final d_2 getRetry() {
        return retry;
    }

    @NotNull
    public final d_2 getBrand() {
        return brand;
    }

    @NotNull
    public final d_2 getCrown() {
        return crown;
    }

    @NotNull
    public final d_2 getCopy() {
        return copy;
    }

    @NotNull
    public final d_2 getSpark() {
        return spark;
    }

    @NotNull
    public final d_2 getChevron() {
        return chevron;
    }

    /**
     * Собирает иконку: закрашенные контуры получают заливку, остальные — обводку заданной толщины.
     */
    private final d_2 buildIcon(String name, Pair<String, Boolean>[] pathDataAndFillBrush, float strokeWidth) {
        float f = 24;
        // Every coordinate in the path data below lies within 0..24, matching the 24 by 24
        // viewport, so no path needs scaling.
        d_2.a_2 builder = new d_2.a_2(name, h_2.r(f), h_2.r(f), 24.0f, 24.0f, 0L, 0, false, 224, null);
        // Paths are added in array order, so later pairs draw over earlier ones. An empty array
        // yields an icon with no paths.
        for (Pair<String, Boolean> pair : pathDataAndFillBrush) {
            String pathData = (String) pair.a();
            boolean filled = ((Boolean) pair.b()).booleanValue();
            List nodes = new i_2().a(pathData).c();
            // A path gets either a fill or a stroke, never both. Both use the same n0_2.b.a()
            // value, so an icon that mixes the two, such as volume, stays one color.
            t1_2 fill = filled ? new t1_2(n0_2.b.a(), null) : null;
            t1_2 stroke = null;
            if (!filled) {
                stroke = new t1_2(n0_2.b.a(), null);
            }
            // strokeWidth goes with every path, but a filled path has a null stroke. In brand,
            // crown and spark the 2.0f therefore has nothing to apply to.
            d_2.a_2.b(builder, nodes, 0, null, fill, 0.0f, stroke, 0.0f, strokeWidth, u1_2.a.b(), v1_2.a.c(), 0.0f, 0.0f, 0.0f, 0.0f, 15446, null);
        }
        return builder.d();
    }

    static {
        // Boolean.TRUE marks a filled path. Stroke widths are 2.0 except plus 2.4, check 2.6 and
        // chevron 2.2.
        close = INSTANCE.buildIcon("close",  new Pair[]{v_2.a("M18 6 6 18M6 6l12 12", Boolean.FALSE)}, 2.0f);
        volume = INSTANCE.buildIcon("volume", new Pair[]{v_2.a("M11 5 6 9H2v6h4l5 4V5z", Boolean.TRUE), v_2.a("M15.5 8.5a5 5 0 0 1 0 7M19 5a10 10 0 0 1 0 14", Boolean.FALSE)}, 2.0f);
        plus = INSTANCE.buildIcon("plus", new Pair[]{v_2.a("M12 5v14M5 12h14", Boolean.FALSE)}, 2.4f);
        check = INSTANCE.buildIcon("check", new Pair[]{v_2.a("m5 12.5 4.5 4.5L19 7", Boolean.FALSE)}, 2.6f);
        open = INSTANCE.buildIcon("open", new Pair[]{v_2.a("M14 4h6v6M20 4l-9 9M18 14v5a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V7a1 1 0 0 1 1-1h5", Boolean.FALSE)}, 2.0f);
        retry = INSTANCE.buildIcon("retry", new Pair[]{v_2.a("M3 12a9 9 0 0 1 15.5-6.2L21 8M21 3v5h-5M21 12a9 9 0 0 1-15.5 6.2L3 16M3 21v-5h5", Boolean.FALSE)}, 2.0f);
        brand = INSTANCE.buildIcon("brand", new Pair[]{v_2.a("M3 4h4.5L12 15.5 16.5 4H21l-7 16h-4z", Boolean.TRUE)}, 2.0f);
        crown = INSTANCE.buildIcon("crown", new Pair[]{v_2.a("m3 7 4.5 4L12 4l4.5 7L21 7l-2 12H5z", Boolean.TRUE)}, 2.0f);
        copy = INSTANCE.buildIcon("copy", new Pair[]{v_2.a("M9 9h10a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H9a1 1 0 0 1-1-1V10a1 1 0 0 1 1-1zM5 15H4a1 1 0 0 1-1-1V4a1 1 0 0 1 1-1h10a1 1 0 0 1 1 1v1", Boolean.FALSE)}, 2.0f);
        spark = INSTANCE.buildIcon("spark", new Pair[]{v_2.a("M12 3l1.8 5.2L19 10l-5.2 1.8L12 17l-1.8-5.2L5 10l5.2-1.8z", Boolean.TRUE), v_2.a("M19 15l.8 2.2L22 18l-2.2.8L19 21l-.8-2.2L16 18l2.2-.8z", Boolean.TRUE)}, 2.0f);
        chevron = INSTANCE.buildIcon("chevron", new Pair[]{v_2.a("m15 6-6 6 6 6", Boolean.FALSE)}, 2.2f);
    }
}
