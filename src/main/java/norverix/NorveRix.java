/*
 * Wires the server side of a mod that ties players together with chains, registering three
 * client-bound payloads and then hooking join, disconnect, dimension change, death, respawn and
 * entity-use events. Chain data lives in ChainManager.activeChains, and
 * ChainManager.connectedGroups holds sets of player UUIDs; every handler looks up the player's
 * group or chains there, moves or kills partners, and then pushes chain payloads to clients.
 * Clients are resynced by sending a ChainResetPayload first and then one payload per chain, so
 * their list is rebuilt rather than appended to. Right-clicking another player with an iron chain,
 * golden pickaxe or lava bucket creates or lengthens, shortens, or breaks the chain between them.
 */
package norverix;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Entry point; all logic runs inside onInitialize as event callbacks, and the class keeps no state
 * of its own.
 */
public class NorveRix implements ModInitializer {
    public static final String MOD_ID = "together-forever";

    @Override
    public void onInitialize() {
        // Payload types must be registered before any ServerPlayNetworking.send call in the
        // handlers below can encode them.
        PayloadTypeRegistry.clientboundPlay().register(ChainPayload.TYPE, ChainPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ChainBreakPayload.TYPE, ChainBreakPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ChainResetPayload.TYPE, ChainResetPayload.CODEC);

        ChainManager.register();
        ModGameRules.register();

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.player;
            
            // Sync Shared Inventory before teleports
            SharedInventoryManager.onJoin(player);
            
            // Deferred with server.execute, so the resync and teleport run as a queued server task
            // instead of inside the join callback.
            server.execute(() -> {
                // Cached path data for the joining player is dropped because their position may
                // have changed while offline.
                ChainPathManager.invalidatePlayer(server, player.getUUID());
                
                // Clear the client's chain list before resending
                ServerPlayNetworking.send(player, new ChainResetPayload());

                // Auto-Teleport logic for ALL chains
                for (PlayerChain chain : ChainManager.activeChains) {
                    // Every chain is checked, so a player with several online partners may be
                    // teleported more than once and ends at the last qualifying partner in list
                    // order.
                    if (chain.player1.equals(player.getUUID()) || chain.player2.equals(player.getUUID())) {
                        UUID partnerUUID = chain.player1.equals(player.getUUID()) ? chain.player2 : chain.player1;
                        ServerPlayer partner = server.getPlayerList().getPlayer(partnerUUID);
                        if (partner != null) {
                            boolean shouldTeleport = false;
                            // Example: chain length 5 and partners 7 blocks apart in the same
                            // dimension gives 7 > 5, so the joiner is moved onto the partner; any
                            // gap in another dimension always triggers a move.
                            if (player.level().dimension() != partner.level().dimension()) {
                                shouldTeleport = true;
                            } else if (player.distanceTo(partner) > chain.length) {
                                shouldTeleport = true;
                            }
                            
                            if (shouldTeleport) {
                                // The empty relative-flag set makes the coordinates absolute; the
                                // joiner keeps their own yaw and pitch.
                                player.teleportTo(partner.level(), partner.getX(), partner.getY(), partner.getZ(), Set.of(), player.getYRot(), player.getXRot(), true);
                                player.sendSystemMessage(Component.literal("§eTeleported to your chained partner."));
                                partner.sendSystemMessage(Component.literal("§eYour chained partner logged in and was teleported to you."));
                            }
                        }
                    }
                }
                
                // Send all chains to the joining player
                for (PlayerChain chain : ChainManager.activeChains) {
                    // Sent after any teleport, so chain payloads are built from the post-teleport
                    // state.
                    ServerPlayNetworking.send(player, ChainManager.payloadFor(server, chain));
                }
            });
        });
        
        // Pairs with SharedInventoryManager.onJoin so shared inventory is handled on both ends of
        // a session.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> SharedInventoryManager.onDisconnect(handler.player));

        // When a grouped player changes dimension, every online group member still in another
        // dimension is pulled to the same coordinates in the destination.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
            ChainPathManager.invalidatePlayer(destination.getServer(), player.getUUID());
            
            // Only the first group containing the player is used; players in no group are not
            // affected.
            Set<UUID> group = null;
            for (Set<UUID> g : ChainManager.connectedGroups) {
                if (g.contains(player.getUUID())) {
                    group = g;
                    break;
                }
            }
            
            if (group != null) {
                for (UUID uuid : group) {
                    if (uuid.equals(player.getUUID())) continue;
                    ServerPlayer partner = destination.getServer().getPlayerList().getPlayer(uuid);
                    // Members already in the destination are skipped, so when a pulled partner's
                    // own level-change event fires, the original player is not moved back.
                    if (partner != null && partner.level().dimension() != destination.dimension()) {
                        partner.teleportTo(destination, player.getX(), player.getY(), player.getZ(), Set.of(), partner.getYRot(), partner.getXRot(), true);
                        // The portal cooldown keeps a partner who lands in a portal from being
                        // sent straight back through it.
                        partner.setPortalCooldown();
                    }
                }
            }
        });

        // A dying player leaves the shared stock behind before the inventory is dropped.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, damageSource, damageAmount) -> {
            if (entity instanceof ServerPlayer player) SharedInventoryManager.beforePlayerDeath(player);
            // Returning true always lets the death go ahead; the callback only runs the
            // shared-inventory step.
            return true;
        });

        // After a grouped player dies, the SHARE_VITALITY rule kills the rest of the group, and
        // with RESPAWN_TOGETHER off the relevant chains are removed and every online client is
        // told they broke.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            if (!(entity instanceof ServerPlayer player)) return;
            
            ChainPathManager.invalidatePlayer(player.level().getServer(), player.getUUID());
            
            Set<UUID> group = null;
            for (Set<UUID> g : ChainManager.connectedGroups) {
                if (g.contains(player.getUUID())) {
                    group = g;
                    break;
                }
            }
            
            if (group != null) {
                for (UUID uuid : group) {
                    if (!uuid.equals(player.getUUID())) {
                        ServerPlayer other = player.level().getServer().getPlayerList().getPlayer(uuid);
                        // The isAlive check skips members already dead, so the kill does not
                        // cascade back onto the player whose death started it.
                        if (other != null && other.isAlive() && other.level().getGameRules().get(ModGameRules.SHARE_VITALITY)) {
                                other.kill(other.level());
                                other.sendSystemMessage(Component.literal("Fate is shared. You died because your partner died."));
                        }
                    }
                }
                
                // If respawn together is OFF, clear the chains of this group (if vitality is shared) or of the dead player
                List<PlayerChain> chainsToRemove = new ArrayList<>();
                // Chains are first gathered into a list so removal happens after iteration over
                // activeChains ends.
                if (!player.level().getGameRules().get(ModGameRules.RESPAWN_TOGETHER)) {
                    for (PlayerChain chain : ChainManager.activeChains) {
                        // With shared vitality the whole group died, so any chain touching a group
                        // member goes; otherwise only the dead player's own chains go.
                        if (player.level().getGameRules().get(ModGameRules.SHARE_VITALITY)) {
                            // Clear all chains involving this group
                            if (group.contains(chain.player1) || group.contains(chain.player2)) {
                                chainsToRemove.add(chain);
                            }
                        } else {
                            // Clear only chains involving the actual dead player
                            if (chain.player1.equals(player.getUUID()) || chain.player2.equals(player.getUUID())) {
                                chainsToRemove.add(chain);
                            }
                        }
                    }
                }
                
                if (!player.level().getGameRules().get(ModGameRules.RESPAWN_TOGETHER)) {
                    for (PlayerChain chain : chainsToRemove) {
                        // The dead player is passed to removeChain, unlike the lava-bucket path,
                        // which passes null.
                        ChainManager.removeChain(player.level(), chain, player);
                        ChainBreakPayload breakPayload = new ChainBreakPayload(chain.player1, chain.player2);
                        for (ServerPlayer p : player.level().getServer().getPlayerList().getPlayers()) {
                            ServerPlayNetworking.send(p, breakPayload);
                        }
                    }
                }
                // Runs after every death of a grouped player, whether or not any chain was
                // removed.
                ChainManager.updateGroups();
            }
        });

        // A respawned group member is moved to the first online, living partner found and then
        // resynced with a reset and the full chain list.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            ChainPathManager.invalidatePlayer(newPlayer.level().getServer(), newPlayer.getUUID());
            
            // Sync Shared Inventory
            SharedInventoryManager.onRespawn(newPlayer);
            
            Set<UUID> group = null;
            for (Set<UUID> g : ChainManager.connectedGroups) {
                if (g.contains(newPlayer.getUUID())) {
                    group = g;
                    break;
                }
            }

            if (group != null) {
                for (UUID partnerId : group) {
                    if (partnerId.equals(newPlayer.getUUID())) continue;
                    
                    ServerPlayer partner = newPlayer.level().getServer().getPlayerList().getPlayer(partnerId);
                    // Dead partners are skipped; with shared vitality the whole group may be dead
                    // at once, leaving the player at their normal respawn point.
                    if (partner != null && partner.isAlive()) {
                        newPlayer.teleportTo(partner.level(), partner.getX(), partner.getY(), partner.getZ(), Set.of(), newPlayer.getYRot(), newPlayer.getXRot(), true);
                        
                        // Clear old client chains and sync all current chains
                        ServerPlayNetworking.send(newPlayer, new ChainResetPayload());
                        for (PlayerChain chain : ChainManager.activeChains) {
                            ServerPlayNetworking.send(newPlayer, ChainManager.payloadFor(newPlayer.level().getServer(), chain));
                        }
                        newPlayer.sendSystemMessage(Component.literal("Respawned with your partner."));
                        break; // Only need one partner to teleport to
                    }
                }
            }
        });

        // Handles right-clicking another player with one of three items; any other item, hand or
        // target returns PASS so default interaction proceeds.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            ItemStack stack = player.getItemInHand(hand);
            if (!stack.is(Items.IRON_CHAIN) && !stack.is(Items.GOLDEN_PICKAXE) && !stack.is(Items.LAVA_BUCKET)) return InteractionResult.PASS;

            // The client reports SUCCESS at once without changing anything; every chain change is
            // made on the server.
            if (world.isClientSide()) return InteractionResult.SUCCESS;

            if (!(entity instanceof ServerPlayer target)) return InteractionResult.PASS;
            ServerPlayer serverPlayer = (ServerPlayer) player;
            
            // Iron Chain Logic (Extend/Link)
            if (stack.is(Items.IRON_CHAIN)) {
                // A player cannot chain to themselves.
                if (serverPlayer == target) return InteractionResult.PASS;
                
                boolean alreadyChained = ChainManager.activeChains.stream().anyMatch(c -> 
                    (c.player1.equals(serverPlayer.getUUID()) && c.player2.equals(target.getUUID())) ||
                    (c.player1.equals(target.getUUID()) && c.player2.equals(serverPlayer.getUUID()))
                );
                
                // Using a chain on an existing partner lengthens the chain by one instead of
                // creating a second link.
                if (alreadyChained) {
                    PlayerChain existingChain = ChainManager.findChain(serverPlayer.getUUID(), target.getUUID());
                    // If findChain disagrees with the stream check above, the use fails without
                    // consuming the item.
                    if (existingChain == null) return InteractionResult.FAIL;
                    
                    if (existingChain.length >= 10.0) {
                        serverPlayer.sendSystemMessage(Component.literal("Chain is already at maximum length."));
                        return InteractionResult.FAIL;
                    }
                    
                    // Capped at 10: a 9.5 chain becomes min(10, 10.5) = 10, and the check above
                    // rejects any further extension.
                    existingChain.length = Math.min(10.0, existingChain.length + 1.0);
                    // The chain length is changed in place, so the saved state must be marked
                    // dirty to be written out.
                    ChainState.getServerState(serverPlayer.level()).setDirty();
                    if (!serverPlayer.isCreative()) stack.shrink(1);
                    
                    ChainPayload payload = ChainManager.payloadFor(serverPlayer.level().getServer(), existingChain);
                    // The updated chain is broadcast to every online player, not just the two
                    // partners, since all clients draw it.
                    for (ServerPlayer p : serverPlayer.level().getServer().getPlayerList().getPlayers()) {
                        ServerPlayNetworking.send(p, payload);
                    }
                    
                    world.playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0f, 1.0f);
                    serverPlayer.sendSystemMessage(Component.literal("Chain extended to " + existingChain.length + " meters."));
                    target.sendSystemMessage(Component.literal("Chain extended to " + existingChain.length + " meters."));
                    serverPlayer.swing(hand, true); // Server-authoritative swing
                    return InteractionResult.SUCCESS;
                }
                
                // Creative players keep their item; otherwise one chain is used up and an emptied
                // stack is replaced with EMPTY.
                if (!serverPlayer.isCreative()) {
                    stack.shrink(1);
                    if (stack.isEmpty()) {
                        serverPlayer.setItemInHand(hand, ItemStack.EMPTY);
                    }
                }
                PlayerChain newChain = new PlayerChain(serverPlayer.getUUID(), target.getUUID());
                // The new chain's starting length comes from the PlayerChain constructor.
                ChainManager.addChain(serverPlayer.level(), newChain);
                
                ChainPayload payload = ChainManager.payloadFor(serverPlayer.level().getServer(), newChain);
                for (ServerPlayer p : serverPlayer.level().getServer().getPlayerList().getPlayers()) {
                    ServerPlayNetworking.send(p, payload);
                }
                
                world.playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0f, 1.0f);
                serverPlayer.sendSystemMessage(Component.literal("Linked with " + target.getName().getString()));
                target.sendSystemMessage(Component.literal("Linked with " + serverPlayer.getName().getString()));
                serverPlayer.swing(hand, true); // Server-authoritative swing
                return InteractionResult.SUCCESS;
            }
            
            // Golden Pickaxe Logic (Shorten)
            if (stack.is(Items.GOLDEN_PICKAXE)) {
                // The golden pickaxe is never consumed or damaged by shortening.
                PlayerChain existingChain = ChainManager.findChain(serverPlayer.getUUID(), target.getUUID());
                if (existingChain != null) {
                    // Shorten by 1, never below 5
                    if (existingChain.length > 5.0) {
                        // Floor is 5: a 5.5 chain becomes max(5, 4.5) = 5, and any length of 5 or
                        // below is rejected with a message.
                        existingChain.length = Math.max(5.0, existingChain.length - 1.0);
                        ChainState.getServerState(serverPlayer.level()).setDirty();
                        serverPlayer.sendSystemMessage(Component.literal("Chain shortened to " + existingChain.length + " meters."));
                        target.sendSystemMessage(Component.literal("Chain shortened to " + existingChain.length + " meters."));
                        
                        ChainPayload payload = ChainManager.payloadFor(serverPlayer.level().getServer(), existingChain);
                        for (ServerPlayer p : serverPlayer.level().getServer().getPlayerList().getPlayers()) {
                            ServerPlayNetworking.send(p, payload);
                        }
                        
                        world.playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS, 1.0f, 1.0f);
                        serverPlayer.swing(hand, true); // Server-authoritative swing
                        return InteractionResult.SUCCESS;
                    } else {
                        serverPlayer.sendSystemMessage(Component.literal("Chain is already at minimum length."));
                        return InteractionResult.FAIL;
                    }
                }
            }

            // Lava Bucket Logic (Sever)
            if (stack.is(Items.LAVA_BUCKET)) {
                // Chains are undirected, so both orders of player1 and player2 are matched.
                PlayerChain chainToRemove = null;
                for (PlayerChain chain : ChainManager.activeChains) {
                    if ((chain.player1.equals(serverPlayer.getUUID()) && chain.player2.equals(target.getUUID())) ||
                        (chain.player1.equals(target.getUUID()) && chain.player2.equals(serverPlayer.getUUID()))) {
                        chainToRemove = chain;
                        break;
                    }
                }
                
                if (chainToRemove != null) {
                    // Outside creative the lava bucket is swapped for an empty one, as if the lava
                    // was poured out.
                    if (!serverPlayer.isCreative()) {
                        serverPlayer.setItemInHand(hand, new ItemStack(Items.BUCKET));
                    }
                    
                    // No dead player here
                    ChainManager.removeChain(serverPlayer.level(), chainToRemove, null);
                    
                    ChainBreakPayload breakPayload = new ChainBreakPayload(chainToRemove.player1, chainToRemove.player2);
                    for (ServerPlayer p : serverPlayer.level().getServer().getPlayerList().getPlayers()) {
                        ServerPlayNetworking.send(p, breakPayload);
                    }
                    
                    world.playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), SoundEvents.LAVA_EXTINGUISH, SoundSource.PLAYERS, 1.0f, 1.0f);
                    serverPlayer.sendSystemMessage(Component.literal("Chain broken!"));
                    target.sendSystemMessage(Component.literal("Chain broken!"));
                    serverPlayer.swing(hand, true); // Server-authoritative swing
                    return InteractionResult.SUCCESS;
                }
            }

            // Reached when the item matched but no chain links the two players (pickaxe or
            // bucket), so vanilla handling continues.
            return InteractionResult.PASS;
        });
    }
}
