/*
 * Tells whether two stacks are the same damageable item whose components match once DAMAGE is
 * removed, meaning only wear differs.
 */
package norverix;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

// Riconosce lo stesso strumento quando l'unica differenza tra i due stack è il danno.
public final class SharedToolWear {
    private SharedToolWear() {
    }

    public static boolean isSameToolWithNewWear(ItemStack current, ItemStack previous) {
        if (current.isEmpty() || previous.isEmpty() || !current.isDamageableItem() || !ItemStack.isSameItem(current, previous)) {
            return false;
        }
        return ItemStack.isSameItemSameComponents(withoutWear(current), withoutWear(previous));
    }

    /**
     * Removing DAMAGE from a copy leaves the caller's stack untouched.
     */
    private static ItemStack withoutWear(ItemStack stack) {
        ItemStack unworn = stack.copy();
        unworn.remove(DataComponents.DAMAGE);
        return unworn;
    }
}
