// Stand-in for Minecraft's chunk data packet (holds the chunk it describes).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import java.util.BitSet;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final LevelChunk chunk;

    /**
     * Ignores the light engine and both bitsets, which Minecraft's packet encodes as light data.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this.chunk = chunk;
    }

    public LevelChunk getChunk() { return chunk; }
    @Override public void handle(ClientGamePacketListener listener) { listener.handleLevelChunkWithLight(this); }
}
