/*
 * Defines an empty custom packet payload with type together-forever:chain_reset; it carries no
 * data, so StreamCodec.unit writes nothing and decodes to the one instance it was given.
 */
package norverix;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChainResetPayload() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ChainResetPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("together-forever", "chain_reset")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ChainResetPayload> CODEC = StreamCodec.unit(new ChainResetPayload());

    @Override
    public Type<ChainResetPayload> type() {
        return TYPE;
    }
}
