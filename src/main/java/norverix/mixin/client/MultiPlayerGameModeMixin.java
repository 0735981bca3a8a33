/*
 * On the client, keeps a block break from restarting when the held tool differs from the tool that
 * began the break only by wear, as judged by SharedToolWear. It hooks the start of
 * MultiPlayerGameMode's same-target check and forces a true answer in that case. In every other
 * case the original check decides.
 */
package norverix.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import norverix.SharedToolWear;

@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModeMixin {
    @Shadow @Final private Minecraft minecraft;
    @Shadow private BlockPos destroyBlockPos;
    @Shadow private ItemStack destroyingItem;

    // Keeps breaking the same block when the held shared tool only differs from the breaking tool by its wear.
    @Inject(method = "sameDestroyTarget", at = @At("HEAD"), cancellable = true)
    private void norveRix$keepBreakingWornSharedTool(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        LocalPlayer player = this.minecraft.player;
        // A missing local player or a different block position falls through to the original
        // comparison.
        if (player != null && pos.equals(this.destroyBlockPos) && SharedToolWear.isSameToolWithNewWear(player.getMainHandItem(), this.destroyingItem)) {
            cir.setReturnValue(true);
        }
    }
}
