// Stand-in for Minecraft's list of the players on a server, with saving of their data.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

public class PlayerList {
    private final MinecraftServer server;
    private final PlayerDataStorage playerIo;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public PlayerList(MinecraftServer server, PlayerDataStorage playerIo) {
        this.server = server;
        this.playerIo = playerIo;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    /** Lets a player join: its saved file read (else at the world's spawn), its connection listener, which tells the client where it is,
     *  the player list and its level, then Fabric's join event. */
    public ServerGamePacketListenerImpl placeNewPlayer(Connection connection, ServerPlayer player) {
        // Sends none of Minecraft's login or world packets and no join message; only the teleport
        // and the payloads sent by Fabric's join handlers reach the client.
        loadPlayerData(player.nameAndId()).ifPresentOrElse(tag -> player.load(TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(), tag)),
                () -> player.snapTo(Vec3.atBottomCenterOf(server.overworld().getSharedSpawnPos()), 0.0F, 0.0F));
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player);
        listener.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        if (!players.contains(player)) players.add(player);
        player.level().addFreshEntity(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, payload -> ServerPlayNetworking.send(player, payload), server);
        return listener;
    }

    /** A player leaves: Fabric's disconnect event, data saved, out of the list and its level. */
    public void remove(ServerPlayer player) {
        if (player.connection != null) ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        save(player);
        players.remove(player);
        player.level().removeEntity(player);
    }

    /** A player respawns (after death, or back from the End when keepAllPlayerData): a new player at its respawn point, then Fabric's respawn event. */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        players.remove(player);
        player.level().removeEntity(player);
        player.remove(reason);
        TeleportTransition target = player.findRespawnPositionAndUseSpawnBlock(!keepAllPlayerData, TeleportTransition.DO_NOTHING);
        // The new player copies no inventory, health or other data from the old one, while
        // Minecraft copies them with restoreFrom and keeps everything when keepAllPlayerData is
        // set.
        ServerPlayer fresh = new ServerPlayer(server, target.newLevel(), player.getGameProfile(), ClientInformation.createDefault());
        fresh.connection = player.connection;
        if (fresh.connection != null) fresh.connection.player = fresh;
        fresh.setRespawnPosition(target.newLevel().dimension(), player.getRespawnPosition());
        fresh.snapTo(target.position(), target.yRot(), target.xRot());
        players.add(fresh);
        fresh.level().addFreshEntity(fresh);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, fresh, keepAllPlayerData);
        return fresh;
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) if (player.connection != null) player.connection.send(packet);
    }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    protected void save(ServerPlayer player) {
        playerIo.save(player);
        getPlayerStats(player).save();
        getPlayerAdvancements(player).save();
    }

    /** The player's statistics, saved to stats/UUID.json in the world folder. */
    public ServerStatsCounter getPlayerStats(Player player) {
        return stats.computeIfAbsent(player.getUUID(),
                id -> new ServerStatsCounter(server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(id + ".json")));
    }

    /** The player's advancement progress, saved to advancements/UUID.json in the world folder. */
    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        return advancements.computeIfAbsent(player.getUUID(),
                id -> new PlayerAdvancements(server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(id + ".json")));
    }

    public Optional<CompoundTag> loadPlayerData(NameAndId player) {
        return playerIo.load(player.id().toString());
    }
}
