// Stand-in for Minecraft's client connection: packets sent to the server are kept in a list (no socket); packets from the server are handled.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;

import java.util.ArrayList;
import java.util.List;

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
}
