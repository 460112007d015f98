// Stand-in for Minecraft's client connection: packets sent to the server are kept in a list (no socket).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;

import java.util.ArrayList;
import java.util.List;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ClientPacketListener(Minecraft minecraft) { this.minecraft = minecraft; }

    public Minecraft minecraft() { return minecraft; }
    public ClientLevel getLevel() { return minecraft.level; }

    public void send(Packet<?> packet) { sent.add(packet); }

    public List<Packet<?>> sentPackets() { return sent; }
}
