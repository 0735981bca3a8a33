/*
 * Lets a server player gain air underwater while another online member of their ChainManager group
 * is out of water or has water breathing. It hooks the start of LivingEntity's air-decrease step,
 * finds the player's group and scans the partners. If one of them can breathe, it returns a raised
 * air value in place of the usual decrease.
 */
package norverix.mixin;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import norverix.ChainManager;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    @Inject(method = "decreaseAirSupply", at = @At("HEAD"), cancellable = true)
    private void onDecreaseAirSupply(int air, CallbackInfoReturnable<Integer> cir) {
        // Casting through Object lets the mixin refer to the entity it is merged into.
        Entity self = (Entity)(Object)this;
        
        if (self instanceof ServerPlayer player) {
            Set<UUID> myGroup = null;
            // Only the first group holding the player is used, and players in no group keep their
            // normal air loss.
            for (Set<UUID> group : ChainManager.connectedGroups) {
                if (group.contains(player.getUUID())) {
                    myGroup = group;
                    break;
                }
            }

            if (myGroup != null) {
                boolean anyoneCanBreathe = false;
                
                for (UUID pUUID : myGroup) {
                    if (pUUID.equals(player.getUUID())) continue;
                    
                    ServerPlayer partner = player.level().getServer().getPlayerList().getPlayer(pUUID);
                    // Partners missing from the server player list are skipped and never count as
                    // breathing.
                    if (partner != null) {
                        boolean isSubmerged = partner.isUnderWater();
                        boolean hasWaterBreathing = partner.hasEffect(MobEffects.WATER_BREATHING);
                        
                        if (!isSubmerged || hasWaterBreathing) {
                            anyoneCanBreathe = true;
                            break;
                        }
                    }
                }

                if (anyoneCanBreathe) {
                    int maxAir = 300;
                    
                    // Example: with 298 air the result is min(300, 302) = 300, and with 100 air it
                    // is 104. When no partner can breathe, no return value is set and the normal
                    // decrease runs.
                    int newAir = Math.min(maxAir, air + 4);
                    cir.setReturnValue(newAir);
                }
            }
        }
    }
}
