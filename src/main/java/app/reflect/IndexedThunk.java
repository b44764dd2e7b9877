/*
 * Captures a zero-argument function and an int index, and on every invoke passes both unchanged to
 * Accessors.valueAt.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class IndexedThunk implements Function0 {
    private final Function0 function;
    private final int index;

    public IndexedThunk(Function0 function, int index) {
        this.function = function;
        this.index = index;
    }

    @Override
    public final Object invoke() {
        return Accessors.valueAt(function, index);
    }
}
