// Stand-in for Minecraft's client connection: packets sent to the server are kept in a list (no socket); packets from the server are handled.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * Handlers run on the calling thread; Minecraft's first pass each packet to the client's main
 * thread.
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ClientPacketListener(Minecraft minecraft) { this.minecraft = minecraft; }

    public Minecraft minecraft() { return minecraft; }
    public ClientLevel getLevel() { return minecraft.level; }

    public void send(Packet<?> packet) { sent.add(packet); }

    public List<Packet<?>> sentPackets() { return sent; }

    /** The server opened a menu: the client's own menu of that type, and its screen. */
    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.create(packet.type(), minecraft, packet.containerId(), packet.title());
    }

    /** The server closed the player's menu: the client's menu and its screen close. */
    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        if (minecraft.player != null) minecraft.player.clientSideCloseContainer();
    }

    /** The server set an entity's motion: the client's entity of that id takes it. */
    @Override
    public void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
        net.minecraft.world.entity.Entity entity = minecraft.level == null ? null : minecraft.level.getEntity(packet.getId());
        if (entity != null) entity.setDeltaMovement(packet.getMovement());
    }

    /** A chunk of the client's level came: its blocks, as the server holds them, replace the client's. */
    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        // Blocks are copied one by one from a chunk object; Minecraft's client reads the packet's
        // serialized sections into its chunk.
        LevelChunk chunk = packet.getChunk();
        ClientLevel level = minecraft.level;
        if (level == null || !level.dimension().equals(chunk.getLevel().dimension())) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = level.getMinY(); y <= level.getMaxY(); y++) {
            for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++) {
                for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++) {
                    BlockState state = chunk.getBlockState(pos.set(x, y, z));
                    if (state != level.getBlockState(pos))
                        level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
    }
}
