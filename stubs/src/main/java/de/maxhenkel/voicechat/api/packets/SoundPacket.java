// Stand-in for Simple Voice Chat's sound packet and its builder.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public interface SoundPacket extends Packet {
    UUID getChannelId();

    UUID getSender();

    byte[] getOpusEncodedData();

    interface Builder<T extends Builder<T, P>, P extends SoundPacket> {
        T channelId(UUID channelId);

        T sender(UUID sender);

        T opusEncodedData(byte[] data);

        P build();
    }
}
