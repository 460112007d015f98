// Stand-in for Minecraft's server-side game packet listener.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener {
    void handleContainerClick(ServerboundContainerClickPacket packet);
    void handleContainerClose(ServerboundContainerClosePacket packet);
}
