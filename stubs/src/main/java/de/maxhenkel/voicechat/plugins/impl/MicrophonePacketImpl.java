// Stand-in for Simple Voice Chat's microphone packet of a player.
package de.maxhenkel.voicechat.plugins.impl;

import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public record MicrophonePacketImpl(byte[] getOpusEncodedData, boolean isWhispering) implements MicrophonePacket {
    @Override
    public LocationalSoundPacket.Builder locationalSoundPacketBuilder() {
        return new LocationalSoundPacketImpl.Builder(getOpusEncodedData);
    }
}
