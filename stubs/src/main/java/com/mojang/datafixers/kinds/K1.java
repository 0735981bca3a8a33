// Stand-in for the K1 kind marker (DataFixerUpper).
package com.mojang.datafixers.kinds;

public interface K1 {
}
