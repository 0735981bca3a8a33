// Stand-in for InventoryMenu (Minecraft): the player's own inventory screen, always open.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final Inventory inventory;

    public InventoryMenu(Inventory inventory, Player owner) {
        super(0, owner);
        this.inventory = inventory;
    }

    @Override
    public int getSlotCount() {
        // Inventory order and 43 slots; Minecraft's menu has 46, crafting first.
        return inventory.getContainerSize();
    }

    @Override
    public ItemStack getSlotItem(int slot) {
        return inventory.getItem(slot);
    }
}
