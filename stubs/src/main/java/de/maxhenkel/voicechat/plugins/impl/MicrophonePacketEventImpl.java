// Stand-in for Simple Voice Chat's microphone packet event.
package de.maxhenkel.voicechat.plugins.impl;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public class MicrophonePacketEventImpl extends ServerEventImpl implements MicrophonePacketEvent {
    private final VoicechatConnection sender;
    private final MicrophonePacket packet;

    public MicrophonePacketEventImpl(VoicechatServerApi api, VoicechatConnection sender, MicrophonePacket packet) {
        super(api);
        this.sender = sender;
        this.packet = packet;
    }

    @Override
    public MicrophonePacket getPacket() {
        return packet;
    }

    @Override
    public VoicechatConnection getSenderConnection() {
        return sender;
    }
}
