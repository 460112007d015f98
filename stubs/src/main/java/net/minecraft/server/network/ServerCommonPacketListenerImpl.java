// Stand-in for Minecraft's common server-side packet listener of one connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;

/**
 * Forwards packets; keepConnectionAlive only records time, whereas Minecraft sends keep-alive
 * packets.
 */
public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    private long keepAliveTime;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    protected void keepConnectionAlive() {
        keepAliveTime = System.currentTimeMillis();
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public Connection getConnection() {
        return connection;
    }
}
