// Stand-in for ByteBufCodecs, basic stream codecs over netty buffers (Minecraft).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    /** An int in 7-bit groups, low group first, the high bit set on every byte but the last. */
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buf, value) -> {
        int rest = value;
        while ((rest & ~0x7F) != 0) {
            buf.writeByte((rest & 0x7F) | 0x80);
            rest >>>= 7;
        }
        buf.writeByte(rest);
    }, buf -> {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too big");
    });

    /** A count (VarInt) then the elements; a list longer than max is refused both ways. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return element -> StreamCodec.of((buf, list) -> {
            if (list.size() > max) {
                throw new IllegalArgumentException("List of " + list.size() + " elements is longer than " + max);
            }
            VAR_INT.encode(buf, list.size());
            for (V value : list) {
                element.encode(buf, value);
            }
        }, buf -> {
            int count = VAR_INT.decode(buf);
            if (count < 0 || count > max) {
                throw new IllegalArgumentException("List count " + count + " is outside 0.." + max);
            }
            List<V> list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                list.add(element.decode(buf));
            }
            // Unlike Minecraft, which decodes into a mutable ArrayList, this stub returns a
            // read-only list.
            return Collections.unmodifiableList(list);
        });
    }
}
