// Stand-in for ClientInput, the keys the local player holds (Minecraft).
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;
}
