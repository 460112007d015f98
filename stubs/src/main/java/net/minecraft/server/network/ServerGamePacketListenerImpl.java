// Stand-in for Minecraft's server-side play packet listener of one player.
package net.minecraft.server.network;

import java.util.Set;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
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

    /**
     * No position packet is sent here, unlike Minecraft, which sends one and waits for the client
     * to confirm it.
     */
    public void teleport(PositionMoveRotation change, Set<Relative> relatives) {
        PositionMoveRotation target = PositionMoveRotation.calculateAbsolute(PositionMoveRotation.of(player), change, relatives);
        player.snapTo(target.position(), target.yRot(), target.xRot());
        player.setDeltaMovement(target.deltaMovement());
    }

    /** Where the player is held through its own tick. */
    private double firstGoodX, firstGoodY, firstGoodZ;

    /** The player holds the place it is at now through its own tick. */
    public void resetPosition() {
        firstGoodX = player.getX();
        firstGoodY = player.getY();
        firstGoodZ = player.getZ();
    }

    /** The player's tick: it simulates its movement (its motion changes by gravity and drag), then is put back where its client or the server last put it. */
    public void tick() {
        resetPosition();
        player.doTick();
        takingClientPosition = true;
        player.absSnapTo(firstGoodX, firstGoodY, firstGoodZ);
        takingClientPosition = false;
    }

    /** Whether the server placed the player itself since the client last reported; the rotation the client last reported or was given. */
    private boolean awaitingPositionFromClient;
    private boolean takingClientPosition;
    private float lastGoodYRot, lastGoodXRot;

    /** The server placed its player (not from the client's move packet): it holds that place. */
    public void playerPlaced() {
        if (takingClientPosition) return;
        awaitingPositionFromClient = true;
        resetPosition();
    }
    /** Whether the server placed or turned the player since: the client's move packets are stale until it is given the server's place (the game's teleport). */
    public boolean movedByServer() { return awaitingPositionFromClient || player.getYRot() != lastGoodYRot || player.getXRot() != lastGoodXRot; }
    /** The client was given the player's place and rotation (the game's teleport, accepted). */
    public void positionSent() { awaitingPositionFromClient = false; lastGoodYRot = player.getYRot(); lastGoodXRot = player.getXRot(); }

    /** The client's player moved, turned or landed: its place is taken, unless the server has moved the player since. */
    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        // There is no speed or collision check here, unlike Minecraft, which puts back a client
        // that moved too fast.
        if (movedByServer()) return;
        handlePlayerPositionChange(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()),
                packet.getYRot(player.getYRot()), packet.getXRot(player.getXRot()), packet.isOnGround(), packet.horizontalCollision());
    }

    /** The player is put where its client says, with its ground and collision state; its fall is counted from the movement. */
    private void handlePlayerPositionChange(double x, double y, double z, float yRot, float xRot, boolean onGround, boolean horizontalCollision) {
        Vec3 movement = new Vec3(x, y, z).subtract(player.position());
        takingClientPosition = true;
        player.setPos(x, y, z);
        takingClientPosition = false;
        if (!player.position().equals(new Vec3(x, y, z))) awaitingPositionFromClient = true; // refused: the client is put back
        player.setYRot(yRot);
        player.setXRot(xRot);
        lastGoodYRot = yRot;
        lastGoodXRot = xRot;
        player.horizontalCollision = horizontalCollision;
        player.setOnGroundWithMovement(onGround, horizontalCollision, movement);
        player.doCheckFallDamage(movement.x, movement.y, movement.z, onGround);
    }

    /** The keys the client's player holds; sneaking follows the sneak key. */
    @Override
    public void handlePlayerInput(ServerboundPlayerInputPacket packet) {
        player.setLastClientInput(packet.input());
        player.setShiftKeyDown(packet.input().shift());
    }

    /** The client's player started or stopped sprinting. */
    @Override
    public void handlePlayerCommand(ServerboundPlayerCommandPacket packet) {
        // Any other action stops sprinting here, unlike Minecraft, which handles each action, such
        // as leaving a bed, on its own.
        player.setSprinting(packet.action() == ServerboundPlayerCommandPacket.Action.START_SPRINTING);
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
