// Stand-in for Minecraft's server-side play packet listener of one player.
package net.minecraft.server.network;

import java.util.Set;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        super(server, connection);
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleport(new PositionMoveRotation(new Vec3(x, y, z), Vec3.ZERO, yRot, xRot), Set.of());
    }

    public void teleport(PositionMoveRotation change, Set<Relative> relatives) {
        PositionMoveRotation target = PositionMoveRotation.calculateAbsolute(PositionMoveRotation.of(player), change, relatives);
        player.snapTo(target.position(), target.yRot(), target.xRot());
        player.setDeltaMovement(target.deltaMovement());
    }

    public void resetPosition() {
    }

    /** The player uses an entity (the interact packet's handling): Fabric's entity use callback, then the entity's interaction. */
    public InteractionResult handleInteract(Entity target, InteractionHand hand, Vec3 location) {
        InteractionResult result = UseEntityCallback.EVENT.invoker().interact(player, player.level(), hand, target, new EntityHitResult(target, location));
        return result != InteractionResult.PASS ? result : target.interact(player, hand, location);
    }

    /** The player attacks an entity (the interact packet's attack): Fabric's entity attack callback, then the attack. */
    public void handleAttack(Entity target) {
        if (AttackEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, target, null) == InteractionResult.PASS) player.attack(target);
    }

    /** A click on the client's open menu, done on the player's menu when it is still the one open. */
    @Override
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        if (player.containerMenu.containerId == packet.containerId() && player.containerMenu.isValidSlotIndex(packet.slotNum()))
            player.containerMenu.clicked(packet.slotNum(), packet.buttonNum(), packet.containerInput(), player);
    }

    /** The client closed its menu's screen: the player's menu closes (nothing is sent back). */
    @Override
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        player.doCloseContainer();
    }
}
