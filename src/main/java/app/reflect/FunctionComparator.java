/*
 * Orders two objects by handing them, together with the stored two-argument function, to
 * Reflections.compareFunctions and returning its int as the comparison result.
 */
package app.reflect;

import java.util.Comparator;

import kotlin.jvm.functions.Function2;

class FunctionComparator implements Comparator {
    private final Function2 function;

    public FunctionComparator(Function2 function) {
        this.function = function;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return Reflections.compareFunctions(function, o1, o2);
    }
}
