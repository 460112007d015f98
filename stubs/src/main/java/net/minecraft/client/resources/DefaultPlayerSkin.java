// Stand-in for Minecraft's default player skins (chosen from a player's UUID).
package net.minecraft.client.resources;

import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import java.util.UUID;

public final class DefaultPlayerSkin {
    private static final PlayerSkin WIDE = new PlayerSkin(new net.minecraft.core.ClientAsset.ResourceTexture(
        net.minecraft.resources.Identifier.withDefaultNamespace("entity/player/wide/steve")), null, null, PlayerModelType.WIDE, true);
    private static final PlayerSkin SLIM = new PlayerSkin(new net.minecraft.core.ClientAsset.ResourceTexture(
        net.minecraft.resources.Identifier.withDefaultNamespace("entity/player/slim/alex")), null, null, PlayerModelType.SLIM, true);

    private DefaultPlayerSkin() { }

    public static PlayerSkin getDefaultSkin() { return WIDE; }

    /**
     * Chooses between only two skins by the hash's lowest bit, unlike Minecraft, which picks from
     * its full set of default skins.
     */
    public static PlayerSkin get(UUID id) { return (id.hashCode() & 1) == 0 ? WIDE : SLIM; }
}
