// Stand-in for Minecraft's command source (who runs a command, where, with what permission; keeps its feedback).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final Vec3 position;
    private final int permissionLevel;
    private final List<Component> successes = new ArrayList<>();
    private final List<Component> failures = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, Vec3 position, int permissionLevel) {
        this.server = server; this.level = level; this.entity = entity; this.position = position; this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    /**
     * Throws IllegalStateException here, where the game throws a command syntax error for a source
     * that is not a player.
     */
    public ServerPlayer getPlayerOrException() {
        if (entity instanceof ServerPlayer p) return p;
        throw new IllegalStateException("A player is required to run this command here");
    }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public int permissionLevel() { return permissionLevel; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /**
     * broadcastToOps is ignored; the game also relays the message to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) { successes.add(message.get()); }
    public void sendFailure(Component message) { failures.add(message); }
    public void sendSystemMessage(Component message) { successes.add(message); }
    public List<Component> successes() { return successes; }
    public List<Component> failures() { return failures; }
}
