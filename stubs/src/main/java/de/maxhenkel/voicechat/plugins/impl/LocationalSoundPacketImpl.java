// Stand-in for Simple Voice Chat's positional sound packet and its builder.
package de.maxhenkel.voicechat.plugins.impl;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import java.util.UUID;

public record LocationalSoundPacketImpl(UUID getChannelId, UUID getSender, byte[] getOpusEncodedData, Position getPosition, float getDistance)
        implements LocationalSoundPacket {

    public static final class Builder implements LocationalSoundPacket.Builder {
        private UUID channelId;
        private UUID sender;
        private byte[] data;
        private Position position;
        private float distance;

        public Builder(byte[] data) {
            this.data = data;
        }

        @Override
        public Builder channelId(UUID channelId) {
            this.channelId = channelId;
            return this;
        }

        @Override
        public Builder sender(UUID sender) {
            this.sender = sender;
            return this;
        }

        @Override
        public Builder opusEncodedData(byte[] data) {
            this.data = data;
            return this;
        }

        @Override
        public Builder position(Position position) {
            this.position = position;
            return this;
        }

        @Override
        public Builder distance(float distance) {
            this.distance = distance;
            return this;
        }

        @Override
        public LocationalSoundPacket build() {
            if (channelId == null || position == null) throw new IllegalStateException("channel id and position are required");
            return new LocationalSoundPacketImpl(channelId, sender, data, position, distance);
        }
    }
}
