package norverix;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

// Persistisce gli inventari unificati dei gruppi e gli inventari temporanei in attesa del merge al rejoin, così lo stato sopravvive ai riavvii del server.
public class SharedInventoryState extends SavedData {
    /**
     * Serializes one map entry as an id with its slot list. OPTIONAL_CODEC accepts empty stacks,
     * so empty slots keep their position in the list.
     */
    private record InventoryEntry(UUID id, List<ItemStack> slots) {
        private static final Codec<InventoryEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(InventoryEntry::id),
                ItemStack.OPTIONAL_CODEC.listOf().fieldOf("slots").forGetter(InventoryEntry::slots)
        ).apply(instance, InventoryEntry::new));
    }

    private final Map<UUID, List<ItemStack>> groupInventories = new HashMap<>();
    private final Map<UUID, List<ItemStack>> pendingInventories = new HashMap<>();
    private final Set<UUID> mergeOnJoin = new HashSet<>();
    private final Set<UUID> bootstrapGroups = new HashSet<>();
    private boolean initialized;

    public SharedInventoryState() {
    }

    /**
     * Used only by CODEC when decoding. Slots are copied on the way in, so the decoded lists are
     * not shared with the state.
     */
    private SharedInventoryState(boolean initialized, List<InventoryEntry> groups, List<InventoryEntry> pending,
                                 List<UUID> mergeOnJoin, List<UUID> bootstrapGroups) {
        this.initialized = initialized;
        // A duplicate id in the saved list overwrites the earlier one, so the last entry wins.
        groups.forEach(entry -> groupInventories.put(entry.id(), copy(entry.slots())));
        pending.forEach(entry -> pendingInventories.put(entry.id(), copy(entry.slots())));
        this.mergeOnJoin.addAll(mergeOnJoin);
        this.bootstrapGroups.addAll(bootstrapGroups);
    }

    /**
     * Every field is optional with an empty or false default, so a save missing any key still
     * decodes to a usable state.
     */
    public static final Codec<SharedInventoryState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("initialized", false).forGetter(state -> state.initialized),
            InventoryEntry.CODEC.listOf().optionalFieldOf("groups", List.of()).forGetter(state -> entries(state.groupInventories)),
            InventoryEntry.CODEC.listOf().optionalFieldOf("pending", List.of()).forGetter(state -> entries(state.pendingInventories)),
            UUIDUtil.CODEC.listOf().optionalFieldOf("merge_on_join", List.of()).forGetter(state -> List.copyOf(state.mergeOnJoin)),
            UUIDUtil.CODEC.listOf().optionalFieldOf("bootstrap_groups", List.of()).forGetter(state -> List.copyOf(state.bootstrapGroups))
    ).apply(instance, SharedInventoryState::new));

    /**
     * Saved data registered under this id. The no-argument constructor creates the fresh state
     * when nothing is stored yet.
     */
    public static final SavedDataType<SharedInventoryState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("norverix", "norverix_shared_inventories"),
            SharedInventoryState::new,
            CODEC,
            null
    );

    // Recupera dall'overworld lo stato condiviso dell'intero server, così qualunque dimensione vede gli stessi inventari dei gruppi.
    public static SharedInventoryState getServerState(ServerLevel level) {
        // Always reads from the overworld storage, whatever level is passed in.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized() {
        initialized = true;
        setDirty();
    }

    // Restituisce la vista completa dell'inventario unificato di un gruppo, copiata così il chiamante può modificarla senza alterare lo stato salvato.
    public List<ItemStack> getGroupInventory(UUID groupId) {
        // Null means the group has no stored inventory, which differs from an empty list.
        List<ItemStack> snapshot = groupInventories.get(groupId);
        return snapshot == null ? null : copy(snapshot);
    }

    // Salva l'inventario corrente di un gruppo, copiando gli stack per tenere lo stato isolato dalle modifiche successive.
    public void putGroupInventory(UUID groupId, List<ItemStack> snapshot) {
        groupInventories.put(groupId, copy(snapshot));
        setDirty();
    }

    // Rimuove l'inventario unificato di un gruppo.
    public void removeGroupInventory(UUID groupId) {
        if (groupInventories.remove(groupId) != null) {
            setDirty();
        }
    }

    public Set<UUID> getGroupIds() {
        // Immutable copy, so callers can remove groups while iterating.
        return Set.copyOf(groupInventories.keySet());
    }

    // Estrae e rimuove l'inventario temporaneo di un giocatore, così viene restituito una volta sola.
    public List<ItemStack> takePendingInventory(UUID playerId) {
        // The entry is removed before copying, so a second call for the same player returns null.
        List<ItemStack> snapshot = pendingInventories.remove(playerId);
        if (snapshot != null) {
            setDirty();
        }
        return snapshot == null ? null : copy(snapshot);
    }

    // Salva l'inventario temporaneo di un giocatore.
    public void putPendingInventory(UUID playerId, List<ItemStack> snapshot) {
        pendingInventories.put(playerId, copy(snapshot));
        setDirty();
    }

    // Rimuove l'inventario temporaneo di un giocatore.
    public void removePendingInventory(UUID playerId) {
        if (pendingInventories.remove(playerId) != null) {
            setDirty();
        }
    }

    public boolean shouldMergeOnJoin(UUID playerId) {
        return mergeOnJoin.contains(playerId);
    }

    // Segna o revoca la necessità di fare il merge al rejoin per un giocatore.
    public void setMergeOnJoin(UUID playerId, boolean value) {
        // Set add and remove report whether anything changed. The state is marked dirty only on a
        // real change.
        boolean changed = value ? mergeOnJoin.add(playerId) : mergeOnJoin.remove(playerId);
        if (changed) {
            setDirty();
        }
    }

    public boolean isBootstrapGroup(UUID groupId) {
        return bootstrapGroups.contains(groupId);
    }

    // Segna o revoca un gruppo come gruppo di bootstrap.
    public void setBootstrapGroup(UUID groupId, boolean value) {
        boolean changed = value ? bootstrapGroups.add(groupId) : bootstrapGroups.remove(groupId);
        if (changed) {
            setDirty();
        }
    }

    /**
     * Entries are sorted by UUID so the saved order stays stable despite HashMap iteration order.
     */
    private static List<InventoryEntry> entries(Map<UUID, List<ItemStack>> inventories) {
        List<InventoryEntry> entries = new ArrayList<>();
        inventories.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> entries.add(new InventoryEntry(entry.getKey(), copy(entry.getValue()))));
        return entries;
    }

    /**
     * Deep copy: each stack is copied, so later changes to the source stacks never reach stored
     * data. A null source throws.
     */
    private static List<ItemStack> copy(List<ItemStack> source) {
        List<ItemStack> result = new ArrayList<>(source.size());
        for (ItemStack stack : source) {
            result.add(stack.copy());
        }
        return result;
    }
}
