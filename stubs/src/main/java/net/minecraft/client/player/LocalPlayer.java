// Stand-in for Minecraft's local player: the client's own player, moved by the held movement keys; each tick reports its input, sprinting and position.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.client.Options;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public ClientInput input = new ClientInput();
    private double xLast;
    private double yLast;
    private double zLast;
    private float yRotLast;
    private float xRotLast;
    private Input lastSentInput = Input.EMPTY;
    private boolean wasSprinting;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public boolean isLocalPlayer() { return true; }

    /** The client moves its own player. */
    @Override
    public boolean isControlledByLocalInstance() { return true; }

    @Override
    public void tick() {
        super.tick();
        if (connection != null && !input.keyPresses.equals(lastSentInput)) {
            connection.send(new ServerboundPlayerInputPacket(input.keyPresses));
            lastSentInput = input.keyPresses;
        }
        if (connection != null && isSprinting() != wasSprinting) {
            connection.send(new ServerboundPlayerCommandPacket(this, isSprinting() ? ServerboundPlayerCommandPacket.Action.START_SPRINTING : ServerboundPlayerCommandPacket.Action.STOP_SPRINTING));
            wasSprinting = isSprinting();
        }
        sendPosition();
    }

    /** The movement keys held: walking (slowed while crouching), jumping, sneaking, and sprinting while walking forward; then the player travels. */
    @Override
    public void aiStep() {
        Options keys = minecraft.options;
        input.keyPresses = new Input(keys.keyUp.isDown(), keys.keyDown.isDown(), keys.keyLeft.isDown(), keys.keyRight.isDown(),
                keys.keyJump.isDown(), keys.keyShift.isDown(), keys.keySprint.isDown());
        Input held = input.keyPresses;
        // Unlike Minecraft, holding or using an item does not slow walking here, and sprint has no
        // toggle, hunger or other checks.
        float slow = isCrouching() ? (float) getAttributeValue(Attributes.SNEAKING_SPEED) : 1.0F;
        xxa = ((held.left() ? 1 : 0) - (held.right() ? 1 : 0)) * slow;
        zza = ((held.forward() ? 1 : 0) - (held.backward() ? 1 : 0)) * slow;
        setJumping(held.jump());
        setShiftKeyDown(held.shift());
        if (held.sprint() && zza > 0.0F && !isCrouching() && !isUsingItem()) setSprinting(true);
        else if (zza <= 0.0F || horizontalCollision || isCrouching()) setSprinting(false);
        super.aiStep();
    }

    @Override
    public void move(MoverType type, Vec3 movement) {
        super.move(type, movement);
    }

    /** Sends the position and rotation when they changed, else the on-ground status. */
    private void sendPosition() {
        if (connection == null) return;
        boolean moved = getX() != xLast || getY() != yLast || getZ() != zLast;
        boolean turned = getYRot() != yRotLast || getXRot() != xRotLast;
        ServerboundMovePlayerPacket packet;
        if (moved && turned)
            packet = new ServerboundMovePlayerPacket.PosRot(getX(), getY(), getZ(), getYRot(), getXRot(), onGround(), horizontalCollision);
        else if (moved)
            packet = new ServerboundMovePlayerPacket.Pos(getX(), getY(), getZ(), onGround(), horizontalCollision);
        else if (turned)
            packet = new ServerboundMovePlayerPacket.Rot(getYRot(), getXRot(), onGround(), horizontalCollision);
        else
            packet = new ServerboundMovePlayerPacket.StatusOnly(onGround(), horizontalCollision);
        connection.send(packet);
        xLast = getX();
        yLast = getY();
        zLast = getZ();
        yRotLast = getYRot();
        xRotLast = getXRot();
    }

    /** Closes the open menu and its screen, and tells the server. */
    @Override
    public void closeContainer() {
        if (connection != null) connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    /** Closes the open menu and its screen without telling the server (the server closed it). */
    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.gui.setScreen(null);
    }

    /** The crosshair target from the camera entity's view. */
    public HitResult raycastHitResult(float partialTick, Entity camera) {
        return camera.pick(blockInteractionRange(), partialTick, false);
    }
}
