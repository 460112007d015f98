// Stand-in for Simple Voice Chat's per-player voice connection.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    Group getGroup();

    boolean isConnected();

    boolean isDisabled();

    ServerPlayer getPlayer();
}
