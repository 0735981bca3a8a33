/*
 * Network message that syncs one chain: its two player UUIDs, its length, a block-interaction flag
 * and a list of pivot positions. The codec encodes and decodes these in declaration order.
 */
package norverix;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record ChainPayload(UUID player1, UUID player2, double length, boolean blockInteractions, List<Vec3> pivots) implements CustomPacketPayload {
    /**
     * Upper bound passed to the list codec. Pivot lists longer than this are rejected by the
     * codec.
     */
    public static final int MAX_PIVOTS = 96;
    public static final Type<ChainPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("together-forever", "chain_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ChainPayload> CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC, ChainPayload::player1,
        UUIDUtil.STREAM_CODEC, ChainPayload::player2,
        ByteBufCodecs.DOUBLE, ChainPayload::length,
        ByteBufCodecs.BOOL, ChainPayload::blockInteractions,
        Vec3.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_PIVOTS)),
        ChainPayload::pivots,
        ChainPayload::new
    );
    public ChainPayload {
        // Stores an immutable copy. List.copyOf throws on a null list or null elements.
        pivots = List.copyOf(pivots);
    }

    /**
     * Shorthand that turns block interactions on and sends no pivots.
     */
    public ChainPayload(UUID player1, UUID player2, double length) {
        this(player1, player2, length, true, List.of());
    }
    public Type<ChainPayload> type() { return TYPE; }
}
