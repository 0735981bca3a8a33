// Stand-in for RemotePlayer, the client's copy of another player (Minecraft).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class RemotePlayer extends Player {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Takes over the source's state for this tick; the state it had so far becomes the old one. */
    public void copyFrom(Player source) {
        setOldPosAndRot();
        yBodyRotO = yBodyRot;
        setPos(source.position());
        setDeltaMovement(source.getDeltaMovement());
        setYRot(source.getYRot());
        setXRot(source.getXRot());
        yBodyRot = source.yBodyRot;
        setPose(source.getPose());
        setOnGround(source.onGround());
        setGameMode(source.gameMode());
    }
}
