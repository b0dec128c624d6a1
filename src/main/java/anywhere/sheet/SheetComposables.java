package anywhere.sheet;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

/**
 * Заранее созданные composable-лямбды листа.
 */
public final class SheetComposables {
    @NotNull
    public static final SheetComposables INSTANCE = new SheetComposables();
    private static Function2 sheetContent;

    @NotNull
    public final Function2 getSheetContent() {
        return sheetContent;
    }

    static {
        // Key 645629433 is the same number SheetContent passes to traceEventStart.
        sheetContent = ComposableLambdaKt.composableLambdaInstance(645629433, false, SheetContent.INSTANCE);
    }
}
