// Stand-in for Minecraft's local player: the client's own player, with its connection and movement input; each tick reports its position.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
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

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public boolean isLocalPlayer() { return true; }

    @Override
    public void tick() {
        super.tick();
        sendPosition();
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
