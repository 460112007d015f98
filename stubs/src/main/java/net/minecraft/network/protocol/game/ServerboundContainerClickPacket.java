// Stand-in for Minecraft's container click packet: a click on a slot of the client's open menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ContainerInput;

public record ServerboundContainerClickPacket(int containerId, int stateId, int slotNum, int buttonNum, ContainerInput containerInput)
        implements Packet<ServerGamePacketListener> {
    @Override public void handle(ServerGamePacketListener listener) { listener.handleContainerClick(this); }
}
