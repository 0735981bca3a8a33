/*
 * After an ender pearl owned by a server player finishes its hit handling, pulls every other
 * online, living member of that player's ChainManager group in the same level to the owner's
 * coordinates. The owner's position is read at the end of the hit handling. Each pulled partner's
 * motion and fall distance are reset so they arrive still and carry no fall damage.
 */
package norverix.mixin;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import norverix.ChainManager;

@Mixin(ThrownEnderpearl.class)
public abstract class ThrownEnderpearlMixin {

    @Inject(at = @At("TAIL"), method = "onHit")
    private void onPearlTeleport(HitResult hitResult, CallbackInfo ci) {
        ThrownEnderpearl pearl = (ThrownEnderpearl)(Object)this;
        Entity entity = pearl.getOwner();

        if (entity instanceof ServerPlayer player) {
            Set<UUID> myGroup = null;
            // Only the first group containing the owner is used.
            for (Set<UUID> group : ChainManager.connectedGroups) {
                if (group.contains(player.getUUID())) {
                    myGroup = group;
                    break;
                }
            }

            if (myGroup != null) {
                for (UUID pUUID : myGroup) {
                    if (pUUID.equals(player.getUUID())) continue;

                    ServerPlayer partner = player.level().getServer().getPlayerList().getPlayer(pUUID);
                    // The same-level check is needed because the three-coordinate teleportTo moves
                    // an entity within its current level only.
                    if (partner != null && partner.isAlive() && partner.level() == player.level()) {
                        partner.teleportTo(player.getX(), player.getY(), player.getZ());
                        partner.setDeltaMovement(0, 0, 0);
                        // Clearing this stops the distance fallen before the pull from becoming
                        // damage on landing.
                        partner.fallDistance = 0;
                    }
                }
            }
        }
    }
}
