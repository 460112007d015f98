// Stand-in for Minecraft's server-side player: its server, connection, game mode, last input and the messages it was sent.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final List<Component> systemMessages = new ArrayList<>();
    private final List<Component> overlayMessages = new ArrayList<>();
    private Input lastClientInput = Input.EMPTY;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public MinecraftServer getServer() { return server; }

    // ---- messages ----
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    /**
     * Messages are only recorded here, unlike Minecraft, which sends them to the client as chat or
     * action-bar packets.
     */
    public void sendSystemMessage(Component message, boolean overlay) { (overlay ? overlayMessages : systemMessages).add(message); }
    @Override public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }
    /** The chat messages this player was sent, oldest first. */
    public List<Component> getSystemMessages() { return systemMessages; }
    /** The action-bar messages this player was sent, oldest first. */
    public List<Component> getOverlayMessages() { return overlayMessages; }

    // ---- connection ----
    public boolean hasDisconnected() { return disconnected; }
    /**
     * Only the flag is set here, unlike Minecraft, which also ejects the player's passengers.
     */
    public void disconnect() { disconnected = true; }
    public Input getLastClientInput() { return lastClientInput; }
    /** A player is moved by its client, whose move packets the server takes. */
    @Override public boolean isControlledByLocalInstance() { return false; }
    private boolean moving;
    /** Its own movement on the server (its simulation, or a carry) is no placing that its client is told of. */
    @Override public void move(MoverType type, Vec3 movement) {
        moving = true;
        try {
            super.move(type, movement);
        } finally {
            moving = false;
        }
    }
    /** Placed by the server (not from its client's move packet, nor by its own movement), the client is told. */
    @Override public void setPosRaw(double x, double y, double z) {
        super.setPosRaw(x, y, z);
        if (connection != null && !moving) connection.playerPlaced();
    }
    /** Only the movements its client reports count its fall (doCheckFallDamage), not the server's simulation. */
    @Override protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {}
    /** The fall counted from a movement the client reported. */
    public void doCheckFallDamage(double dx, double dy, double dz, boolean onGround) {
        BlockPos below = getOnPos();
        super.checkFallDamage(dy, onGround, level().getBlockState(below), below);
    }
    public void setLastClientInput(Input input) { lastClientInput = input; }

    // ---- game mode ----
    public boolean setGameMode(GameType gameMode) {
        if (gameMode == gameMode()) return false;
        // Only the field is set here, unlike Minecraft, which also tells the client of the new
        // game mode.
        setGameModeField(gameMode);
        return true;
    }

    // ---- travel ----
    @Override public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        if (level != level()) return teleport(new TeleportTransition(level, new Vec3(x, y, z), Vec3.ZERO, yRot, xRot, relatives, TeleportTransition.DO_NOTHING)) != null;
        ServerLevel origin = level();
        boolean moved = super.teleportTo(level, x, y, z, relatives, yRot, xRot, resetCamera);
        if (level() != origin) ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(this, origin, level());
        return moved;
    }
    @Override public @Nullable ServerPlayer teleport(TeleportTransition transition) {
        ServerLevel origin = level();
        Entity moved = super.teleport(transition);
        if (moved != null && level() != origin) ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(this, origin, level());
        return moved == null ? null : this;
    }

    private @Nullable BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;

    public void setRespawnPosition(ResourceKey<Level> dimension, @Nullable BlockPos pos) { respawnDimension = dimension; respawnPosition = pos; }
    public @Nullable BlockPos getRespawnPosition() { return respawnPosition; }

    /** Where this player would respawn: its respawn position, or the world's spawn when it has none. */
    public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean consumeSpawnBlock, TeleportTransition.PostTeleportTransition post) {
        // consumeSpawnBlock is ignored and the block at the respawn position is not checked here,
        // unlike Minecraft, which checks for a bed or anchor and may use an anchor's charge.
        ServerLevel target = respawnPosition == null ? server.overworld() : server.getLevel(respawnDimension);
        if (target == null) target = server.overworld();
        BlockPos pos = respawnPosition == null ? server.overworld().getSharedSpawnPos() : respawnPosition;
        return new TeleportTransition(target, Vec3.atBottomCenterOf(pos), Vec3.ZERO, 0.0F, 0.0F, post);
    }

    // ---- menus ----
    /** Opens the menu as the player does, and tells the client to open its screen. */
    @Override public OptionalInt openMenu(@Nullable MenuProvider provider) {
        OptionalInt id = super.openMenu(provider);
        if (id.isPresent() && connection != null) connection.send(new ClientboundOpenScreenPacket(id.getAsInt(), containerMenu.getType(), provider.getDisplayName()));
        return id;
    }
    /** Closes the menu and tells the client to close its screen. */
    @Override public void closeContainer() {
        if (connection != null) connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }
    /** Closes the menu without telling the client (the client closed it). */
    public void doCloseContainer() { super.closeContainer(); }

    // ---- ticking ----
    /** The level's tick of the player: its open menu checked (the player's own tick is its connection's, doTick). */
    @Override public void tick() {
        if (!containerMenu.stillValid(this)) closeContainer();
    }
    /** The player's own tick, which its connection runs: effects, items, movement, then regeneration. */
    public void doTick() {
        super.tick();
        tickRegeneration();
    }
    protected void tickRegeneration() {
        if (level().getDifficulty() == Difficulty.PEACEFUL && getHealth() < getMaxHealth() && this.tickCount % 20 == 0) heal(1.0F);
    }
}
