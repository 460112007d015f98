// Stand-in for Minecraft's time sync packet (holds the clock's ticks and rate).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Handling does nothing here, unlike Minecraft's packet.
 */
public record ClientboundSetTimePacket(long totalTicks, float rate) implements Packet<ClientGamePacketListener> {
}
