// Stand-in for Simple Voice Chat's server API: voice connections by player id, sent sound packets kept in a list.
package de.maxhenkel.voicechat.plugins.impl;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VoicechatServerApiImpl implements VoicechatServerApi {
    private final Map<UUID, VoicechatConnection> connections = new ConcurrentHashMap<>();
    private final List<Sent> sent = new ArrayList<>();
    private double voiceChatDistance = 48.0;

    public void addConnection(VoicechatConnection connection) {
        connections.put(connection.getPlayer().getUuid(), connection);
    }

    public void setVoiceChatDistance(double distance) {
        voiceChatDistance = distance;
    }

    public List<Sent> sent() {
        return sent;
    }

    @Override
    public double getVoiceChatDistance() {
        return voiceChatDistance;
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID playerUuid) {
        return connections.get(playerUuid);
    }

    @Override
    public Position createPosition(double x, double y, double z) {
        return new PositionImpl(x, y, z);
    }

    @Override
    public void sendLocationalSoundPacketTo(VoicechatConnection connection, LocationalSoundPacket packet) {
        // Only records the connection and packet in the sent list; the real server API sends the
        // packet to that player's voice chat client.
        sent.add(new Sent(connection, packet));
    }

    public record Sent(VoicechatConnection connection, LocationalSoundPacket packet) {
    }
}
