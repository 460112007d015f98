// Stand-in for Minecraft's network connection (in-memory: nothing goes over a socket).
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class Connection {
    private final List<Packet<?>> sent = new ArrayList<>();
    private boolean connected = true;
    private SocketAddress address;

    /**
     * Only records the packet; Minecraft writes it to the network channel.
     */
    public void send(Packet<?> packet) { sent.add(packet); }
    public List<Packet<?>> sentPackets() { return sent; }
    public boolean isConnected() { return connected; }
    public boolean isMemoryConnection() { return address == null; }
    public SocketAddress getRemoteAddress() { return address; }
    public void setRemoteAddress(SocketAddress address) { this.address = address; }
    public void flushChannel() {}
    public void disconnect(net.minecraft.network.chat.Component reason) { connected = false; }
}
