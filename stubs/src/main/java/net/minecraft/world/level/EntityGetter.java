// Stand-in for EntityGetter (Minecraft).
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;

public interface EntityGetter {
    List<? extends Player> players();

    default Player getPlayerByUUID(UUID id) {
        for (Player player : players()) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }
}
