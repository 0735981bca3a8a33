// Stand-in for ClientboundContainerSetContentPacket (Minecraft): every slot of a container menu.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetContentPacket(int containerId, List<ItemStack> items) implements Packet<ClientGamePacketListener> {
}
