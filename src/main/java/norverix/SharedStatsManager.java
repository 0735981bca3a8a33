/*
 * Each tick, while the SHARE_VITALITY game rule is on, every group in ChainManager.connectedGroups
 * has the health, food and saturation changes of its online, living members summed and applied to
 * all of them, so one player's damage or eating is felt by the whole group. Changes are measured
 * against per-player baselines in the static lastStates map, which both methods write. When the
 * rule switches on, syncGroupToLowest first levels each group and resets those baselines.
 */
package norverix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

// Condivide vita, fame e saturazione tra i giocatori del gruppo quando la vitalità condivisa è attiva e riallinea il gruppo all'accensione della regola.
public class SharedStatsManager {

    // Istantanea di vita e fame di un giocatore per rilevare i cambiamenti tra un tick e il successivo.
    private record PlayerState(float health, int foodLevel, float saturation) {}

    /**
     * Baseline per player UUID from the previous processing, or from the last sync; entries are
     * dropped for members found dead or offline.
     */
    private static final Map<UUID, PlayerState> lastStates = new HashMap<>();
    /**
     * Null until the first tick, which copies the current rule value here, so a server starting
     * with the rule already on does not count as a switch-on.
     */
    private static Boolean wasSharedStatsEnabled = null;

    // Allinea vita, fame e saturazione di tutto il gruppo al valore più basso presente.
    public static void syncGroupToLowest(ServerLevel level, Set<UUID> group) {
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID uuid : group) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(uuid);
            if (p != null && p.isAlive()) {
                players.add(p);
            }
        }

        if (players.isEmpty()) return;

        // Health starts at Float.MAX_VALUE so any real value wins, while food and saturation start
        // at 20 and so never rise above it. Example: healths 14 and 6 with food 18 and 20 leave
        // every member at 6 health and 18 food.
        float minHealth = Float.MAX_VALUE;
        int minFood = 20;
        float minSat = 20.0f;

        for (ServerPlayer p : players) {
            if (p.getHealth() < minHealth) minHealth = p.getHealth();
            if (p.getFoodData().getFoodLevel() < minFood) minFood = p.getFoodData().getFoodLevel();
            if (p.getFoodData().getSaturationLevel() < minSat) minSat = p.getFoodData().getSaturationLevel();
        }

        for (ServerPlayer p : players) {
            boolean changed = false;
            // The tolerance keeps float rounding from counting as a change and triggering a
            // packet.
            if (Math.abs(p.getHealth() - minHealth) > 0.01) {
                p.setHealth(minHealth);
                changed = true;
            }
            if (p.getFoodData().getFoodLevel() != minFood || p.getFoodData().getSaturationLevel() != minSat) {
                p.getFoodData().setFoodLevel(minFood);
                p.getFoodData().setSaturation(minSat);
                changed = true;
            }
            if (changed) {
                p.connection.send(new ClientboundSetHealthPacket(p.getHealth(), p.getFoodData().getFoodLevel(), p.getFoodData().getSaturationLevel()));
            }
            // Baselines are set to the synced minimums so the next processGroup call does not see
            // the sync itself as a change to share.
            lastStates.put(p.getUUID(), new PlayerState(minHealth, minFood, minSat));
        }
    }

    public static void tick(ServerLevel level) {
        boolean isEnabled = level.getGameRules().get(ModGameRules.SHARE_VITALITY);
        if (wasSharedStatsEnabled == null) wasSharedStatsEnabled = isEnabled;

        // Only a false-to-true transition resyncs groups; turning the rule off needs no work here.
        if (!wasSharedStatsEnabled && isEnabled) {
            for (Set<UUID> group : ChainManager.connectedGroups) {
                syncGroupToLowest(level, group);
            }
        }
        wasSharedStatsEnabled = isEnabled;

        if (!isEnabled) {
            return;
        }

        for (Set<UUID> group : ChainManager.connectedGroups) {
            processGroup(level, group);
        }
    }

    private static void processGroup(ServerLevel level, Set<UUID> group) {
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID uuid : group) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(uuid);
            if (p != null && p.isAlive()) {
                players.add(p);
            } else {
                // A dead or offline member's baseline is dropped, so their respawn or rejoin
                // values are not shared as a change.
                lastStates.remove(uuid);
            }
        }

        // With fewer than two members present there is nobody to share with, and the lone player's
        // baseline is left as it was.
        if (players.size() < 2) return;

        float totalHealthDelta = 0;
        int totalFoodDelta = 0;
        float totalSaturationDelta = 0;
        boolean dirty = false;

        for (ServerPlayer player : players) {
            // A player without a baseline gets their current values as one, so they add no delta
            // this tick.
            PlayerState prev = lastStates.getOrDefault(player.getUUID(), new PlayerState(player.getHealth(), player.getFoodData().getFoodLevel(), player.getFoodData().getSaturationLevel()));

            float hDelta = player.getHealth() - prev.health;
            int fDelta = player.getFoodData().getFoodLevel() - prev.foodLevel;
            float sDelta = player.getFoodData().getSaturationLevel() - prev.saturation;

            // Deltas of every changed member are summed. Example: A drops from 20 to 16 health
            // while B heals from 10 to 11, so the total is -3.
            if (Math.abs(hDelta) > 0.001 || fDelta != 0 || Math.abs(sDelta) > 0.001) {
                totalHealthDelta += hDelta;
                totalFoodDelta += fDelta;
                totalSaturationDelta += sDelta;
                dirty = true;
            }
        }

        if (dirty) {
            for (ServerPlayer player : players) {
                PlayerState prev = lastStates.getOrDefault(player.getUUID(), new PlayerState(player.getHealth(), player.getFoodData().getFoodLevel(), player.getFoodData().getSaturationLevel()));

                // Each player gets their own baseline plus the group total, so in that example A
                // ends at 17 and B at 7. Saturation is capped at the new food level.
                float newHealth = Math.clamp(prev.health + totalHealthDelta, 0.0f, player.getMaxHealth());
                int newFood = Math.clamp(prev.foodLevel + totalFoodDelta, 0, 20);
                float newSat = Math.clamp(prev.saturation + totalSaturationDelta, 0.0f, newFood);

                boolean tookDamage = false;

                if (Math.abs(player.getHealth() - newHealth) > 0.01) {
                    player.setHealth(newHealth);
                    // Hurt effects need a net group loss above 0.1 and an actual change in this
                    // player's health.
                    if (totalHealthDelta < -0.1) {
                        player.hurtMarked = true;
                        player.hurtTime = 10;
                        player.hurtDuration = 10;
                        tookDamage = true;
                    }
                }

                player.getFoodData().setFoodLevel(newFood);
                player.getFoodData().setSaturation(newSat);

                if (tookDamage) {
                    player.connection.send(new ClientboundSetHealthPacket(player.getHealth(), player.getFoodData().getFoodLevel(), player.getFoodData().getSaturationLevel()));
                    player.connection.send(new ClientboundHurtAnimationPacket(player));
                    player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1.0f, 1.0f);
                }
            }
        }

        // Runs even when nothing changed, so the next tick compares against the values just
        // applied.
        for (ServerPlayer player : players) {
            lastStates.put(player.getUUID(), new PlayerState(player.getHealth(), player.getFoodData().getFoodLevel(), player.getFoodData().getSaturationLevel()));
        }
    }
}
