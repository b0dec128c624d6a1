package anywhere.sheet;

import O.m_2;
import O.w_2;

import kotlin.jvm.functions.Function2;

import te.E_2;

/**
 * Пустое содержимое листа: только пропуск рекомпозиции и трассировка.
 */
final class SheetContent implements Function2 {
    public static final SheetContent INSTANCE = new SheetContent();

    SheetContent() {
    }

    public final void invoke(m_2 composer2, int $changed) {
        // The body draws nothing, so skipping through composer2.M() and running it differ only in
        // tracing.
        if (($changed & 3) == 2 && composer2.i()) {
            composer2.M();
            return;
        }
        // w_2.U and w_2.T sit behind the same w_2.L() check, so every trace start is paired with
        // its end.
        if (w_2.L()) {
            w_2.U(645629433, $changed, -1, "expo.modules.viwaanywhere.ui.ComposableSingletons$AnywhereSheetKt.lambda$645629433.<anonymous> (AnywhereSheet.kt:499)");
        }
        if (w_2.L()) {
            w_2.T();
        }
    }

    @Override
    public Object invoke(Object composer2, Object num) {
        // Untyped bridge: the second argument must be a non-null Number, and the result is always
        // E_2.a.
        invoke((m_2) composer2, ((Number) num).intValue());
        return E_2.a;
    }
}
