/*
 * Custom network payload that names the two players of a chain by UUID and travels under the
 * chain_break type identifier.
 */
package norverix;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChainBreakPayload(UUID player1, UUID player2) implements CustomPacketPayload {
    public static final Type<ChainBreakPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("together-forever", "chain_break"));
    /**
     * Encodes player1 and then player2 as UUIDs, and decodes them in the same order into the
     * constructor, so both sides must keep this field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChainBreakPayload> CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, ChainBreakPayload::player1,
            UUIDUtil.STREAM_CODEC, ChainBreakPayload::player2,
            ChainBreakPayload::new
    );
    @Override
    public Type<ChainBreakPayload> type() { return TYPE; }
}
