// Stand-in for AbstractContainerMenu (Minecraft): an open container whose slots are synced to its player.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    protected final Player owner;

    protected AbstractContainerMenu(int containerId, Player owner) {
        this.containerId = containerId;
        this.owner = owner;
    }

    public abstract int getSlotCount();

    public abstract ItemStack getSlotItem(int slot);

    /** Sends a copy of every slot to the owner's connection. */
    public void broadcastFullState() {
        if (owner instanceof ServerPlayer player && player.connection != null) {
            List<ItemStack> items = new ArrayList<>();
            for (int slot = 0; slot < getSlotCount(); slot++) {
                items.add(getSlotItem(slot).copy());
            }
            player.connection.send(new ClientboundContainerSetContentPacket(containerId, List.copyOf(items)));
        }
    }
}
