// Stand-in for Simple Voice Chat's microphone packet sent by a player.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket extends Packet {
    byte[] getOpusEncodedData();

    boolean isWhispering();

    LocationalSoundPacket.Builder locationalSoundPacketBuilder();
}
