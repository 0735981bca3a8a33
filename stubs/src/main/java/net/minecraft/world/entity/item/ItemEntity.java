// Stand-in for ItemEntity (Minecraft): an item stack lying in the world.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;
    private int pickupDelay;
    private UUID thrower;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        this.width = 0.25f;
        this.height = 0.25f;
        this.item = item;
        snapTo(x, y, z);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public void setNoPickUpDelay() {
        pickupDelay = 0;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public void setThrower(Entity thrower) {
        this.thrower = thrower == null ? null : thrower.getUUID();
    }

    public UUID getThrower() {
        return thrower;
    }

    @Override
    public void tick() {
        // Only the pickup delay counts down in this stub; the item neither falls nor despawns,
        // unlike Minecraft's item entities.
        super.tick();
        if (pickupDelay > 0) {
            pickupDelay--;
        }
    }

    @Override
    public Component getName() {
        return Component.literal(item.toString());
    }
}
