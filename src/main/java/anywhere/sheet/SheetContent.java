package anywhere.sheet;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

/**
 * Пустое содержимое листа: только пропуск рекомпозиции и трассировка.
 */
final class SheetContent implements Function2 {
    public static final SheetContent INSTANCE = new SheetContent();

    SheetContent() {
    }

    public final void invoke(Composer composer, int $changed) {
        // The body draws nothing, so skipping through composer.skipToGroupEnd() and running it differ
        // only in tracing.
        if (($changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        // traceEventStart and traceEventEnd sit behind the same isTraceInProgress() check, so every
        // trace start is paired with its end.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(645629433, $changed, -1, "expo.modules.viwaanywhere.ui.ComposableSingletons$AnywhereSheetKt.lambda$645629433.<anonymous> (AnywhereSheet.kt:499)");
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    @Override
    public Object invoke(Object composer, Object num) {
        // Untyped bridge: the second argument must be a non-null Number, and the result is always
        // Unit.INSTANCE.
        invoke((Composer) composer, ((Number) num).intValue());
        return Unit.INSTANCE;
    }
}
