// Stand-in for UUIDUtil, codecs of UUIDs (Minecraft).
package net.minecraft.core;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.UUID;
import net.minecraft.network.codec.StreamCodec;

/**
 * Minecraft's CODEC writes four ints, not strings.
 */
public final class UUIDUtil {
    /** A UUID as its string form in JSON. */
    public static final Codec<UUID> CODEC = Codec.of(id -> new JsonPrimitive(id.toString()),
            json -> UUID.fromString(Codec.STRING.decode(json)));
    /** A UUID as two longs, most significant first. */
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of((buf, id) -> {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
    }, buf -> new UUID(buf.readLong(), buf.readLong()));

    private UUIDUtil() {
    }
}
