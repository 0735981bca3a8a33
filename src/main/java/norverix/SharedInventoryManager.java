/*
 * Keeps one shared inventory per connected group of chained players while the SHARE_INVENTORY game
 * rule is on, by pointing every online member's inventory and equipment lists at the same backing
 * lists. Server start and stop, join, respawn, disconnect, death and chain add or remove events
 * all funnel into replaceBacking, which builds a backing from a snapshot, persists it in
 * SharedInventoryState and attaches the online members. tick persists and rebroadcasts changed
 * backings and detects the rule being toggled. The two static maps hold the in-memory view shared
 * by every method and are cleared on start and stop. Merges combine snapshots in source-id order,
 * splits deal slots round-robin, and an offline player's share is parked as a pending inventory
 * for their next join.
 */
package norverix;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class SharedInventoryManager {
    /**
     * Pairs a snapshot with the UUID that orders merges: the group id for a group source, the
     * player's own UUID for a lone player.
     */
    private record InventorySource(UUID id, List<ItemStack> snapshot) {}

    /**
     * Live backings keyed by group id (the smallest member UUID); filled lazily from saved state
     * by getBacking and overwritten by replaceBacking.
     */
    private static final Map<UUID, SharedInventoryBacking> activeBackings = new HashMap<>();
    /**
     * Which group each attached player's inventory lists currently point at; attach adds entries,
     * while applyPrivateSnapshot and removeGroup drop them, and broadcastGroup reads it to pick
     * recipients.
     */
    private static final Map<UUID, UUID> playerToGroup = new HashMap<>();
    /**
     * Last observed rule value; null means nothing has been observed since the last stop, so tick
     * seeds it instead of treating the first call as a transition.
     */
    private static Boolean wasSharedInventoryEnabled;

    private SharedInventoryManager() {
    }

    public static void onServerStarted(ServerLevel level) {
        // Backings are rebuilt lazily from saved state, so stale in-memory entries from a previous
        // run must not survive.
        activeBackings.clear();
        playerToGroup.clear();

        SharedInventoryState state = SharedInventoryState.getServerState(level);
        boolean enabled = level.getGameRules().get(ModGameRules.SHARE_INVENTORY);

        // On the very first start with the rule on, each existing connected group is flagged as
        // bootstrap so that the first member to join seeds the group inventory from their own
        // items.
        if (!state.isInitialized()) {
            state.setInitialized();
            if (enabled) {
                for (Set<UUID> group : sortedGroups(ChainManager.connectedGroups)) {
                    state.setBootstrapGroup(groupId(group), true);
                }
            }
        }

        // Recorded before any disabling so the next tick does not see an off transition and split
        // the groups a second time.
        wasSharedInventoryEnabled = enabled;
        if (!enabled && !state.getGroupIds().isEmpty()) {
            disableSharedInventory(level);
        }
    }

    public static void onServerStopping(ServerLevel level) {
        SharedInventoryState state = SharedInventoryState.getServerState(level);
        // Persists every live backing before the maps are cleared so the contents survive to the
        // next start.
        activeBackings.forEach((groupId, backing) -> state.putGroupInventory(groupId, backing.snapshot()));
        activeBackings.clear();
        playerToGroup.clear();
        wasSharedInventoryEnabled = null;
    }

    public static void onJoin(ServerPlayer player) {
        if (player == null) {
            return;
        }

        ServerLevel level = player.level();
        SharedInventoryState state = SharedInventoryState.getServerState(level);
        Set<UUID> group = findGroup(player.getUUID());
        boolean enabled = level.getGameRules().get(ModGameRules.SHARE_INVENTORY);

        // Sharing only applies to groups of at least two; a lone or ungrouped player falls through
        // to the private path below.
        if (enabled && group != null && group.size() >= 2) {
            UUID groupId = groupId(group);
            SharedInventoryBacking backing = getBacking(level, groupId);

            // Bootstrap case: the group has no stored inventory yet, so the joining member's
            // inventory becomes it, and the flag is cleared so later joins do not reseed.
            if (state.isBootstrapGroup(groupId) && backing == null) {
                backing = replaceBacking(level, group, snapshot(player.getInventory()));
                state.setBootstrapGroup(groupId, false);
                System.out.println("NorveRix: migrated shared inventory for group " + groupId
                        + " from " + player.getGameProfile().name());
            } else if (state.shouldMergeOnJoin(player.getUUID())) {
                List<ItemStack> personal = state.takePendingInventory(player.getUUID());
                if (personal == null) {
                    personal = snapshot(player.getInventory());
                }

                List<InventorySource> sources = new ArrayList<>();
                if (backing != null) {
                    sources.add(new InventorySource(groupId, backing.snapshot()));
                }
                sources.add(new InventorySource(player.getUUID(), personal));
                backing = replaceBacking(level, group, mergeSources(sources, player));
                state.setMergeOnJoin(player.getUUID(), false);
            } else if (backing == null) {
                backing = replaceBacking(level, group, snapshot(player.getInventory()));
            }

            // Any parked private share is discarded here, so it can never be applied later while
            // the player is grouped.
            state.removePendingInventory(player.getUUID());
            attach(player, groupId, backing);
            return;
        }

        // Not in a sharing group: a share parked during a split while offline is installed now;
        // otherwise the player keeps their own inventory and is simply unmapped.
        List<ItemStack> pending = state.takePendingInventory(player.getUUID());
        if (pending != null) {
            applyPrivateSnapshot(player, pending);
        } else {
            playerToGroup.remove(player.getUUID());
        }
    }

    public static void onRespawn(ServerPlayer player) {
        // Runs the join logic again so the respawned player's inventory lists point at the group
        // backing once more.
        onJoin(player);
    }

    public static void onDisconnect(ServerPlayer player) {
        if (player == null) {
            return;
        }

        // Only the leaving player is unmapped; the backing stays live for the other members and is
        // persisted so nothing is lost if they all leave.
        UUID groupId = playerToGroup.remove(player.getUUID());
        if (groupId == null) {
            return;
        }

        SharedInventoryBacking backing = activeBackings.get(groupId);
        if (backing != null) {
            SharedInventoryState.getServerState(player.level()).putGroupInventory(groupId, backing.snapshot());
        }
    }

    public static void beforePlayerDeath(ServerPlayer player) {
        // Applies only when inventory is shared but vitality is not: the dying player is switched
        // to an empty private inventory first, so their death drops nothing from the group's items
        // and the group keeps them; onRespawn reattaches them.
        if (player == null
                || !player.level().getGameRules().get(ModGameRules.SHARE_INVENTORY)
                || player.level().getGameRules().get(ModGameRules.SHARE_VITALITY)) {
            return;
        }

        UUID groupId = playerToGroup.get(player.getUUID());
        if (groupId != null) {
            applyPrivateSnapshot(player, emptySnapshot());
        }
    }

    public static void onChainAdded(
            ServerLevel level,
            List<Set<UUID>> before,
            List<Set<UUID>> after,
            PlayerChain chain
    ) {
        if (!level.getGameRules().get(ModGameRules.SHARE_INVENTORY)) {
            return;
        }

        // Runs after the chain is added: the group holding player1 in the new grouping is the
        // merge target.
        Set<UUID> mergedGroup = findGroup(after, chain.player1);
        if (mergedGroup == null || mergedGroup.size() < 2) {
            return;
        }

        Set<UUID> oldFirst = findGroup(before, chain.player1);
        Set<UUID> oldSecond = findGroup(before, chain.player2);
        // Both ends were already in one group, so the chain only closes a loop and there is
        // nothing to merge.
        if (oldFirst != null && oldFirst.equals(oldSecond)) {
            return;
        }

        List<Set<UUID>> sourceGroups = new ArrayList<>();
        Set<UUID> covered = new HashSet<>();
        // Every previous group overlapping the merged group is a source, and members that were in
        // no group become singleton sources. Example: before [{A,B}], chain B–C with C ungrouped,
        // after {A,B,C}; sources are {A,B} and {C}.
        for (Set<UUID> group : before) {
            if (!disjoint(group, mergedGroup)) {
                sourceGroups.add(group);
                covered.addAll(group);
            }
        }
        for (UUID member : mergedGroup) {
            if (!covered.contains(member)) {
                sourceGroups.add(Set.of(member));
            }
        }
        // Sorting by group id makes the merge order deterministic; the lowest source becomes the
        // base layout in mergeSources.
        sourceGroups.sort(Comparator.comparing(SharedInventoryManager::groupId));

        SharedInventoryState state = SharedInventoryState.getServerState(level);
        List<InventorySource> sources = new ArrayList<>();
        for (Set<UUID> sourceGroup : sourceGroups) {
            UUID sourceId = groupId(sourceGroup);
            List<ItemStack> source;
            if (sourceGroup.size() > 1) {
                // A multi-member source yields its shared snapshot, or the first online member's
                // inventory, and its old record is deleted because the merged group is stored
                // afresh.
                source = snapshotForGroup(level, sourceGroup);
                removeGroup(level, sourceId);
            } else {
                UUID playerId = sourceGroup.iterator().next();
                // For a lone player, a share parked from an earlier split wins over their live
                // inventory; an offline player with nothing parked contributes nothing.
                source = state.takePendingInventory(playerId);
                if (source == null) {
                    ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
                    if (player != null) {
                        source = snapshot(player.getInventory());
                    }
                }
            }

            if (source != null) {
                sources.add(new InventorySource(sourceId, source));
            }
        }

        // Overflow is dropped at player1, or at the first online member while player1 is offline.
        ServerPlayer overflowTarget = level.getServer().getPlayerList().getPlayer(chain.player1);
        if (overflowTarget == null) overflowTarget = firstOnlinePlayer(level, mergedGroup);
        List<ItemStack> merged = mergeSources(sources, overflowTarget);
        replaceBacking(level, mergedGroup, merged);
    }

    public static void onChainRemoved(
            ServerLevel level,
            List<Set<UUID>> before,
            List<Set<UUID>> after,
            PlayerChain chain,
            ServerPlayer excludedPlayer
    ) {
        if (!level.getGameRules().get(ModGameRules.SHARE_INVENTORY)) {
            return;
        }

        // Looked up in the grouping before removal: if the two ends were not in one group, nothing
        // was shared across this chain.
        Set<UUID> oldGroup = findGroup(before, chain.player1);
        if (oldGroup == null || !oldGroup.contains(chain.player2)) {
            return;
        }

        List<Set<UUID>> components = componentsForMembers(after, oldGroup);
        // Another path still connects all old members, so the group is unchanged and no split is
        // needed.
        if (components.size() == 1 && components.get(0).equals(oldGroup)) {
            return;
        }

        List<ItemStack> shared = snapshotForGroup(level, oldGroup);
        // No stored inventory and no online member to seed one, so the split hands out nothing.
        if (shared == null) {
            shared = emptySnapshot();
        }

        removeGroup(level, groupId(oldGroup));
        // The excluded player gets nothing from the partition when alone in a component, and
        // within a larger component is unmapped rather than attached.
        Set<UUID> excluded = excludedPlayer == null ? Set.of() : Set.of(excludedPlayer.getUUID());
        // sharingEnabled is true here, so components of two or more get a new shared backing and
        // singletons get a private inventory or a parked share.
        installPartition(level, components, partition(shared, components, excluded), excluded, true);
    }

    public static void tick(ServerLevel level) {
        // Runs every tick: a rule flip first merges or splits all groups, then, while enabled,
        // each backing reports through observeChanges whether it changed since the last check.
        boolean enabled = level.getGameRules().get(ModGameRules.SHARE_INVENTORY);
        if (wasSharedInventoryEnabled == null) {
            wasSharedInventoryEnabled = enabled;
        }

        if (wasSharedInventoryEnabled && !enabled) {
            disableSharedInventory(level);
        } else if (!wasSharedInventoryEnabled && enabled) {
            enableSharedInventory(level);
        }

        wasSharedInventoryEnabled = enabled;
        if (!enabled) {
            return;
        }

        SharedInventoryState state = SharedInventoryState.getServerState(level);
        for (Map.Entry<UUID, SharedInventoryBacking> entry : activeBackings.entrySet()) {
            if (!entry.getValue().observeChanges()) {
                continue;
            }

            // A changed backing is persisted and its full state resent to every attached member,
            // since other members' clients would not otherwise see the edit.
            state.putGroupInventory(entry.getKey(), entry.getValue().snapshot());
            broadcastGroup(level, entry.getKey());
        }
    }

    /**
     * Splits each group's shared inventory round-robin among its members in UUID order; online
     * members get it as a private inventory, offline ones as a parked share.
     */
    private static void disableSharedInventory(ServerLevel level) {
        SharedInventoryState state = SharedInventoryState.getServerState(level);
        for (Set<UUID> group : sortedGroups(ChainManager.connectedGroups)) {
            List<ItemStack> shared = snapshotForGroup(level, group);
            // A group with no stored inventory and no online member has nothing to split; its
            // members keep their own inventories.
            if (shared == null) {
                continue;
            }

            List<Set<UUID>> individuals = group.stream()
                    .sorted()
                    .map(Set::of)
                    .toList();
            removeGroup(level, groupId(group));
            installPartition(level, individuals, partition(shared, individuals, Set.of()), Set.of(), false);
        }

        // Clears every stored group inventory, including those of groups no longer connected,
        // iterating over a copy because the set is changed inside the loop.
        for (UUID staleGroupId : new HashSet<>(state.getGroupIds())) {
            state.removeGroupInventory(staleGroupId);
        }

        activeBackings.clear();
        playerToGroup.clear();
    }

    /**
     * Merges the members' personal inventories into each connected group when the rule is switched
     * on.
     */
    private static void enableSharedInventory(ServerLevel level) {
        SharedInventoryState state = SharedInventoryState.getServerState(level);
        for (Set<UUID> group : sortedGroups(ChainManager.connectedGroups)) {
            List<InventorySource> sources = new ArrayList<>();
            ServerPlayer overflowTarget = firstOnlinePlayer(level, group);
            // With nobody online there is no player to drop overflow at, so every member is
            // flagged and the merge is deferred to onJoin.
            if (overflowTarget == null) {
                for (UUID member : group) {
                    state.setMergeOnJoin(member, true);
                }
                continue;
            }

            for (UUID member : group.stream().sorted().toList()) {
                List<ItemStack> personal = state.takePendingInventory(member);
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(member);
                // Offline members contribute a parked share if they have one; otherwise they are
                // flagged to merge their own inventory when they join.
                if (personal == null && player != null) {
                    personal = snapshot(player.getInventory());
                }

                if (personal != null) {
                    sources.add(new InventorySource(member, personal));
                    state.setMergeOnJoin(member, false);
                } else {
                    state.setMergeOnJoin(member, true);
                }
            }

            if (!sources.isEmpty()) {
                replaceBacking(level, group, mergeSources(sources, overflowTarget));
            }
        }
    }

    // Deals the non-empty slots round-robin to the components that are not fully excluded.
    private static List<List<ItemStack>> partition(
            List<ItemStack> shared,
            List<Set<UUID>> components,
            Set<UUID> excluded
    ) {
        // Every component gets an empty snapshot, even a fully excluded one, so the result indices
        // line up with components in installPartition.
        List<List<ItemStack>> results = new ArrayList<>();
        List<Integer> recipients = new ArrayList<>();

        for (int index = 0; index < components.size(); index++) {
            results.add(emptySnapshot());
            if (!excluded.containsAll(components.get(index))) {
                recipients.add(index);
            }
        }

        if (recipients.isEmpty()) {
            return results;
        }

        int recipientIndex = 0;
        List<ItemStack> normalized = SharedInventoryBacking.normalizeSnapshot(shared);
        // Each stack keeps its slot index in the recipient's snapshot. Example: two recipients and
        // non-empty slots 0, 3 and 5 give slots 0 and 5 to the first and slot 3 to the second.
        for (int slot = 0; slot < normalized.size(); slot++) {
            ItemStack stack = normalized.get(slot);
            if (stack.isEmpty()) {
                continue;
            }

            int target = recipients.get(recipientIndex);
            results.get(target).set(slot, stack.copy());
            recipientIndex = (recipientIndex + 1) % recipients.size();
        }

        return results;
    }

    private static void installPartition(
            ServerLevel level,
            List<Set<UUID>> components,
            List<List<ItemStack>> partitions,
            Set<UUID> excluded,
            boolean sharingEnabled
    ) {
        SharedInventoryState state = SharedInventoryState.getServerState(level);
        for (int index = 0; index < components.size(); index++) {
            Set<UUID> component = components.get(index);
            List<ItemStack> inventory = partitions.get(index);

            // Clears parked shares and merge flags so old state cannot overwrite the new share on
            // a later join.
            for (UUID member : component) {
                state.removePendingInventory(member);
                state.setMergeOnJoin(member, false);
            }

            // When sharing is off the components are all singletons, so the first member is the
            // only member; an offline member's share is parked for their next join.
            if (!sharingEnabled || component.size() <= 1) {
                UUID playerId = component.iterator().next();
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
                if (player != null) {
                    applyPrivateSnapshot(player, inventory);
                } else {
                    state.putPendingInventory(playerId, inventory);
                }
            } else {
                replaceBacking(level, component, inventory, excluded);
            }
        }
    }

    private static SharedInventoryBacking replaceBacking(
            ServerLevel level,
            Set<UUID> group,
            List<ItemStack> snapshot
    ) {
        return replaceBacking(level, group, snapshot, Set.of());
    }

    private static SharedInventoryBacking replaceBacking(
            ServerLevel level,
            Set<UUID> group,
            List<ItemStack> snapshot,
            Set<UUID> excluded
    ) {
        // Any earlier backing under the same id is replaced in the map, so attached players are
        // moved to the new lists by bindOnlineMembers.
        UUID groupId = groupId(group);
        SharedInventoryBacking backing = SharedInventoryBacking.fromSnapshot(snapshot);
        activeBackings.put(groupId, backing);

        SharedInventoryState state = SharedInventoryState.getServerState(level);
        state.putGroupInventory(groupId, backing.snapshot());
        // The bootstrap flag is cleared because the group now has real contents and must not be
        // reseeded on a join.
        state.setBootstrapGroup(groupId, false);
        for (UUID member : excluded) {
            if (group.contains(member)) {
                playerToGroup.remove(member);
            }
        }
        bindOnlineMembers(level, group, groupId, backing, excluded);
        return backing;
    }

    private static void bindOnlineMembers(
            ServerLevel level,
            Set<UUID> group,
            UUID groupId,
            SharedInventoryBacking backing,
            Set<UUID> excluded
    ) {
        for (UUID playerId : group) {
            if (excluded.contains(playerId)) {
                continue;
            }

            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player != null) {
                attach(player, groupId, backing);
            }
        }
    }

    private static void attach(ServerPlayer player, UUID groupId, SharedInventoryBacking backing) {
        // The casts need the player's Inventory and its equipment to implement these accessor
        // interfaces, or a ClassCastException is thrown.
        InventoryBackingAccess inventory = (InventoryBackingAccess) player.getInventory();
        EntityEquipmentBackingAccess equipment = (EntityEquipmentBackingAccess) inventory.norveRix$getEquipment();

        // The player's lists are replaced with the backing's own lists, not copies, so an edit by
        // any attached member lands in the same storage.
        inventory.norveRix$setItems(backing.items());
        equipment.norveRix$setItems(backing.equipment());
        playerToGroup.put(player.getUUID(), groupId);

        broadcastFullInventory(player);
    }

    private static void applyPrivateSnapshot(ServerPlayer player, List<ItemStack> snapshot) {
        // Gives the player a backing of their own built from the snapshot, cutting them off from
        // any group lists.
        SharedInventoryBacking privateBacking = SharedInventoryBacking.fromSnapshot(snapshot);
        InventoryBackingAccess inventory = (InventoryBackingAccess) player.getInventory();
        EntityEquipmentBackingAccess equipment = (EntityEquipmentBackingAccess) inventory.norveRix$getEquipment();

        inventory.norveRix$setItems(privateBacking.items());
        equipment.norveRix$setItems(privateBacking.equipment());
        playerToGroup.remove(player.getUUID());

        broadcastFullInventory(player);
    }

    private static SharedInventoryBacking getBacking(ServerLevel level, UUID groupId) {
        // Prefers the live backing, then revives a persisted inventory and caches it; null means
        // the group has no inventory at all.
        SharedInventoryBacking backing = activeBackings.get(groupId);
        if (backing != null) {
            return backing;
        }

        List<ItemStack> stored = SharedInventoryState.getServerState(level).getGroupInventory(groupId);
        if (stored == null) {
            return null;
        }

        backing = SharedInventoryBacking.fromSnapshot(stored);
        activeBackings.put(groupId, backing);
        return backing;
    }

    private static List<ItemStack> snapshotForGroup(ServerLevel level, Set<UUID> group) {
        UUID groupId = groupId(group);
        SharedInventoryBacking backing = getBacking(level, groupId);
        if (backing != null) {
            return backing.snapshot();
        }

        // With no backing, the lowest-UUID online member's inventory becomes the group's and is
        // persisted; null only when no member is online.
        ServerPlayer seed = firstOnlinePlayer(level, group);
        if (seed == null) {
            return null;
        }

        List<ItemStack> snapshot = snapshot(seed.getInventory());
        SharedInventoryState state = SharedInventoryState.getServerState(level);
        state.putGroupInventory(groupId, snapshot);
        state.setBootstrapGroup(groupId, false);
        return snapshot;
    }

    private static void removeGroup(ServerLevel level, UUID groupId) {
        // Drops the group from the live map, the saved state and every player mapping.
        activeBackings.remove(groupId);
        SharedInventoryState state = SharedInventoryState.getServerState(level);
        state.removeGroupInventory(groupId);
        state.setBootstrapGroup(groupId, false);
        playerToGroup.entrySet().removeIf(entry -> entry.getValue().equals(groupId));
    }

    private static List<ItemStack> mergeSources(List<InventorySource> sources, ServerPlayer overflowTarget) {
        if (sources.isEmpty()) {
            return emptySnapshot();
        }

        // Sorts the caller's list in place; the lowest-id source's full normalized snapshot is the
        // base and keeps its slot layout.
        sources.sort(Comparator.comparing(InventorySource::id));
        List<ItemStack> merged = SharedInventoryBacking.normalizeSnapshot(sources.get(0).snapshot());
        for (int sourceIndex = 1; sourceIndex < sources.size(); sourceIndex++) {
            // Every other source's stacks, armour and offhand included, are added only to main
            // slots of the base. Example: a base with all 36 main slots full sends each added
            // stack to dropOverflow.
            for (ItemStack stack : SharedInventoryBacking.normalizeSnapshot(sources.get(sourceIndex).snapshot())) {
                if (stack.isEmpty()) {
                    continue;
                }

                ItemStack remainder = addToNormalInventory(merged, stack);
                if (!remainder.isEmpty()) {
                    dropOverflow(overflowTarget, remainder);
                }
            }
        }
        return merged;
    }

    // Only the 36 main inventory slots take merged items; whatever does not fit is returned.
    private static ItemStack addToNormalInventory(List<ItemStack> inventory, ItemStack source) {
        // Works on a copy so the caller's stack is untouched.
        ItemStack remainder = source.copy();

        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack existing = inventory.get(slot);
            if (ItemStack.isSameItemSameComponents(existing, remainder)) {
                // First pass tops up matching stacks. Example: 60 of an item that stacks to 64,
                // plus 10 more, fills that slot to 64 and leaves 4 for the empty-slot pass.
                int transfer = Math.min(existing.getMaxStackSize() - existing.getCount(), remainder.getCount());
                if (transfer > 0) {
                    existing.grow(transfer);
                    remainder.shrink(transfer);
                    if (remainder.isEmpty()) {
                        return ItemStack.EMPTY;
                    }
                }
            }
        }

        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            if (inventory.get(slot).isEmpty()) {
                inventory.set(slot, remainder.copy());
                return ItemStack.EMPTY;
            }
        }

        return remainder;
    }

    private static void dropOverflow(ServerPlayer player, ItemStack stack) {
        if (player == null || stack.isEmpty()) {
            // Callers must supply an online player wherever overflow can occur.
            throw new IllegalStateException("Shared inventory overflow has no online drop target");
        }

        ItemEntity itemEntity = player.drop(stack.copy(), false);
        if (itemEntity != null) {
            // The dropped stack can be picked up at once and is recorded as thrown by the target
            // player.
            itemEntity.setNoPickUpDelay();
            itemEntity.setThrower(player);
        }
    }

    private static List<ItemStack> snapshot(Inventory inventory) {
        List<ItemStack> snapshot = new ArrayList<>(inventory.getContainerSize());
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            // Each slot is copied so the snapshot does not share stacks with the live inventory.
            snapshot.add(inventory.getItem(slot).copy());
        }
        return SharedInventoryBacking.normalizeSnapshot(snapshot);
    }

    private static List<ItemStack> emptySnapshot() {
        // Normalizing an empty list gives the blank inventory used for excluded players and
        // deaths.
        return SharedInventoryBacking.normalizeSnapshot(List.of());
    }

    private static void broadcastGroup(ServerLevel level, UUID groupId) {
        // Scans only online players; offline members get the state when they next join and are
        // attached.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (groupId.equals(playerToGroup.get(player.getUUID()))) {
                broadcastFullInventory(player);
            }
        }
    }

    private static void broadcastFullInventory(ServerPlayer player) {
        player.inventoryMenu.broadcastFullState();
        // An open container can also show the player's inventory slots, so its menu is resent too.
        if (player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastFullState();
        }
    }

    private static ServerPlayer firstOnlinePlayer(ServerLevel level, Set<UUID> group) {
        // Sorting makes the choice deterministic: the online member with the lowest UUID.
        return group.stream()
                .sorted()
                .map(level.getServer().getPlayerList()::getPlayer)
                .filter(player -> player != null)
                .findFirst()
                .orElse(null);
    }

    private static Set<UUID> findGroup(UUID playerId) {
        return findGroup(ChainManager.connectedGroups, playerId);
    }

    private static Set<UUID> findGroup(List<Set<UUID>> groups, UUID playerId) {
        // Returns the first group holding the player, or null when the player is in none.
        for (Set<UUID> group : groups) {
            if (group.contains(playerId)) {
                return group;
            }
        }
        return null;
    }

    private static List<Set<UUID>> componentsForMembers(
            List<Set<UUID>> groups,
            Set<UUID> members
    ) {
        List<Set<UUID>> result = new ArrayList<>();
        Set<UUID> covered = new HashSet<>();

        for (Set<UUID> group : groups) {
            if (disjoint(group, members)) {
                continue;
            }

            // Each new group is cut down to the old members, and old members in no new group
            // become singletons. Example: old {A,B,C} with new groups [{A,B}] gives [{A,B},{C}].
            Set<UUID> component = new HashSet<>(group);
            component.retainAll(members);
            result.add(Set.copyOf(component));
            covered.addAll(component);
        }

        for (UUID member : members) {
            if (!covered.contains(member)) {
                result.add(Set.of(member));
            }
        }

        result.sort(Comparator.comparing(SharedInventoryManager::groupId));
        return result;
    }

    private static List<Set<UUID>> sortedGroups(List<Set<UUID>> groups) {
        // Works on immutable copies sorted by group id, so the loops in the callers run in a fixed
        // order over a stable view.
        return groups.stream()
                .map(Set::copyOf)
                .sorted(Comparator.comparing(SharedInventoryManager::groupId))
                .toList();
    }

    // A group is identified by its smallest member UUID.
    private static UUID groupId(Set<UUID> group) {
        // An empty group has no id and throws NoSuchElementException.
        return group.stream().min(UUID::compareTo).orElseThrow();
    }

    private static boolean disjoint(Set<UUID> first, Set<UUID> second) {
        // Returns true when no value of the first set is in the second, including when the first
        // set is empty.
        for (UUID value : first) {
            if (second.contains(value)) {
                return false;
            }
        }
        return true;
    }
}
