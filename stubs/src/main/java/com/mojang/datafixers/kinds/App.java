// Stand-in for the App type application (DataFixerUpper).
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
