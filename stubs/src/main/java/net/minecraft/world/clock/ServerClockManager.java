// Stand-in for Minecraft's server clock manager: the day clocks a server advances each tick.
package net.minecraft.world.clock;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.MinecraftServer;

public class ServerClockManager {
    private MinecraftServer server;
    private final List<ServerClockInstance> clocks = new ArrayList<>();

    public ServerClockManager(MinecraftServer server) {
        this.server = server;
        clocks.add(new ServerClockInstance());
    }

    public void tick() {
        for (ServerClockInstance clock : clocks) clock.tick();
    }

    public long totalTicks() {
        return clocks.isEmpty() ? 0 : clocks.get(0).ticks;
    }

    public void setTotalTicks(long ticks) {
        if (!clocks.isEmpty()) clocks.get(0).ticks = ticks;
    }

    public ClientboundSetTimePacket createFullSyncPacket() {
        return clocks.get(0).packNetworkState(server);
    }

    public static final class ServerClockInstance {
        private long ticks;
        private float rate = 1.0F;

        void tick() {
            ticks += (long) rate;
        }

        /** The clock's state as it is sent to clients: its ticks and its rate. */
        ClientboundSetTimePacket packNetworkState(MinecraftServer server) {
            return new ClientboundSetTimePacket(ticks, rate);
        }
    }
}
