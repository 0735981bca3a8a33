// Stand-in for ItemStack (Minecraft).
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    /** Encodes an empty stack as an empty object, so a slot list keeps its positions. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(ItemStack::encode, ItemStack::decode);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
        if (this.item.getMaxDamage() > 0) {
            components.put(DataComponents.DAMAGE, 0);
        }
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Takes up to amount items off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    public int getMaxStackSize() {
        return item.getDefaultMaxStackSize();
    }

    public boolean isDamageableItem() {
        return item.getMaxDamage() > 0 && components.containsKey(DataComponents.DAMAGE);
    }

    public int getMaxDamage() {
        return item.getMaxDamage();
    }

    public int getDamageValue() {
        Integer damage = get(DataComponents.DAMAGE);
        return damage == null ? 0 : damage;
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) {
            return null;
        }
        return (T) components.remove(type);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) {
            return a.isEmpty() && b.isEmpty();
        }
        return isSameItem(a, b) && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    private static JsonElement encode(ItemStack stack) {
        JsonObject json = new JsonObject();
        if (stack.isEmpty()) {
            return json;
        }
        // Unlike Minecraft, which writes only the components that differ from the item's defaults,
        // each with its own codec, this stub writes every component, including a damage of 0, and
        // each value must be an Integer.
        json.addProperty("id", stack.item.getId().toString());
        json.addProperty("count", stack.count);
        JsonObject components = new JsonObject();
        for (Map.Entry<DataComponentType<?>, Object> entry : stack.components.entrySet()) {
            components.addProperty(entry.getKey().id().toString(), (Integer) entry.getValue());
        }
        json.add("components", components);
        return json;
    }

    private static ItemStack decode(JsonElement json) {
        if (json == null || !json.isJsonObject()) {
            throw new IllegalArgumentException("Not an item stack: " + json);
        }
        JsonObject object = json.getAsJsonObject();
        if (!object.has("id")) {
            return EMPTY;
        }
        Identifier id = Identifier.tryParse(object.get("id").getAsString());
        Item item = id == null ? null : Item.byId(id);
        if (item == null) {
            throw new IllegalArgumentException("Unknown item: " + object.get("id"));
        }
        int count = object.has("count") ? object.get("count").getAsInt() : 1;
        ItemStack stack = new ItemStack(item, count);
        if (object.has("components")) {
            stack.components.clear();
            // Only the damage component is read and any other component id fails, whereas
            // Minecraft accepts every registered component.
            for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("components").entrySet()) {
                if (!entry.getKey().equals(DataComponents.DAMAGE.id().toString())) {
                    throw new IllegalArgumentException("Unknown item component: " + entry.getKey());
                }
                stack.components.put(DataComponents.DAMAGE, entry.getValue().getAsInt());
            }
        }
        return stack;
    }

    private String componentsToString() {
        StringBuilder text = new StringBuilder("{");
        components.forEach((type, value) -> text.append(text.length() > 1 ? ", " : "").append(type.id()).append('=').append(value));
        return text.append('}').toString();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (components.isEmpty() ? "" : " " + componentsToString());
    }
}
