// Stand-in for ClientLevel, the client's view of one dimension (Minecraft).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    /** A client level over the given block map (the server level's own map, so blocks are shared). */
    public ClientLevel(ResourceKey<Level> dimension, Map<BlockPos, BlockState> blocks) {
        // Shares the server's blocks; real client levels keep separate copies.
        super(dimension, true, blocks);
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(getAllEntities());
    }

    @Override
    public List<Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }
}
