// Stand-in for Minecraft's default player skins (chosen from a player's UUID).
package net.minecraft.client.resources;

import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import java.util.UUID;

public final class DefaultPlayerSkin {
    private static final PlayerSkin WIDE = new PlayerSkin(PlayerModelType.WIDE);
    private static final PlayerSkin SLIM = new PlayerSkin(PlayerModelType.SLIM);

    private DefaultPlayerSkin() { }

    public static PlayerSkin getDefaultSkin() { return WIDE; }

    public static PlayerSkin get(UUID id) { return (id.hashCode() & 1) == 0 ? WIDE : SLIM; }
}
