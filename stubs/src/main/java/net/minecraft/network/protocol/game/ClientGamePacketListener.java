// Stand-in for Minecraft's client-side game packet listener.
package net.minecraft.network.protocol.game;

/**
 * Declares only four handlers, whereas Minecraft's listener has one for each clientbound game
 * packet.
 */
public interface ClientGamePacketListener {
    void handleOpenScreen(ClientboundOpenScreenPacket packet);
    void handleContainerClose(ClientboundContainerClosePacket packet);
    void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet);
    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet);
}
