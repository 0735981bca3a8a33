// Stand-in for the Applicative type class (DataFixerUpper).
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    interface Mu extends K1 {
    }

    /** Combines the parts into one App whose value is the function applied to the parts' values, in order. */
    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<List<Object>, R> function);
}
