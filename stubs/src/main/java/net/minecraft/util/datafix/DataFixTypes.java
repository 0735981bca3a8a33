// Stand-in for DataFixTypes, the kinds of data that data fixers update (Minecraft).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA
}
