// Stand-in for Minecraft's player command packet (the client's player starts or stops sprinting).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ServerboundPlayerCommandPacket(int id, Action action) implements Packet<ServerGamePacketListener> {
    public ServerboundPlayerCommandPacket(Entity entity, Action action) { this(entity.getId(), action); }

    @Override public void handle(ServerGamePacketListener listener) { listener.handlePlayerCommand(this); }

    /**
     * Minecraft's Action enum has more values.
     */
    public enum Action { START_SPRINTING, STOP_SPRINTING }
}
