/*
 * Keeps two static, optional callbacks and forwards int values to them: each notify method calls
 * its callback only when one is set, and a setter replaces the callback, so passing null switches
 * notification off.
 */
package anywhere.sheet;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Статические слушатели целочисленных событий; вызов без слушателя ничего не делает.
 */
public final class ListenerHub {
    private static Function1 intListener;
    private static Function1 boxedListener;
    public static final ListenerHub INSTANCE = new ListenerHub();
    public static final int DEFAULT_SPAN = 8;

    private ListenerHub() {
    }

    public static void notifyIntListener(int value) {
        // Reading the field once into a local means the null check and the call use the same
        // listener even if a setter runs in between.
        Function1 listener = intListener;
        if (listener != null) {
            listener.invoke(value);
        }
    }

    public static void notifyBoxedListener(Integer value) {
        Function1 listener = boxedListener;
        if (listener != null) {
            listener.invoke(value);
        }
    }

    public static void setIntListener(Function1<? super Integer, Unit> listener) {
        intListener = listener;
    }

    public static void setBoxedListener(Function1<? super Integer, Unit> listener) {
        boxedListener = listener;
    }
}
