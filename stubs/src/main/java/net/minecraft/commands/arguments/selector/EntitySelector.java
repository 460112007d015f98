// Stand-in for Minecraft's entity selector: a player's name, @s (the source's entity), @p (the nearest player) or @a (every player).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public record EntitySelector(String text) {
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        return switch (text) {
            case "@s" -> source.getEntity() == null ? List.of() : List.of(source.getEntity());
            case "@a" -> List.copyOf(players);
            case "@p" -> players.stream().min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).stream().toList();
            // Other text, including @e, @r or a UUID, is compared as an exact player name, so
            // these match nobody here, unlike in the game.
            default -> players.stream().filter(p -> p.getGameProfile().name().equals(text)).toList();
        };
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.size() != 1) throw new CommandSyntaxException(found.isEmpty() ? "No entity was found" : "Only one entity is allowed");
        return found.getFirst();
    }
}
