/*
 * Persists the list of player chains as saved data. Each chain is stored as two UUIDs under p1 and
 * p2 plus a length, and the whole list sits under a chains field. getServerState always reads the
 * overworld's data storage, so every dimension shares a single ChainState.
 */
package norverix;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class ChainState extends SavedData {
    public List<PlayerChain> chains = new ArrayList<>();

    public ChainState() {}

    public ChainState(List<PlayerChain> chains) {
        // Copies the decoded list into an ArrayList so the public field can be modified
        // afterwards.
        this.chains = new ArrayList<>(chains);
    }

    public static final Codec<PlayerChain> CHAIN_CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                            UUIDUtil.CODEC.fieldOf("p1").forGetter(c -> c.player1),
                            UUIDUtil.CODEC.fieldOf("p2").forGetter(c -> c.player2),
                            Codec.DOUBLE.optionalFieldOf("length", 5.0D).forGetter(c -> c.length)
                    )
                    .apply(instance, PlayerChain::new)
    );

    public static final Codec<ChainState> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                            CHAIN_CODEC.listOf().fieldOf("chains").forGetter(c -> c.chains)
                    )
                    .apply(instance, ChainState::new)
    );

    /**
     * Registered as norverix:norverix_chains; the no-argument constructor supplies an empty state
     * when nothing has been saved.
     */
    public static final SavedDataType<ChainState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("norverix", "norverix_chains"),
            ChainState::new,
            CODEC,
            null
    );

    public static ChainState getServerState(ServerLevel level) {
        // computeIfAbsent returns the stored state, or creates an empty one from TYPE if none
        // exists yet.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }
}
