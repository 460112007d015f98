// Stand-in for Simple Voice Chat's server API.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import java.util.UUID;

public interface VoicechatServerApi {
    double getVoiceChatDistance();

    VoicechatConnection getConnectionOf(UUID playerUuid);

    Position createPosition(double x, double y, double z);

    void sendLocationalSoundPacketTo(VoicechatConnection connection, LocationalSoundPacket packet);
}
