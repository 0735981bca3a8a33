// Stand-in for Packet (Minecraft): a message from one side of the connection to the other.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
