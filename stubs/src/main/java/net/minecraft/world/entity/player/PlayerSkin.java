// Stand-in for Minecraft's player skin.
package net.minecraft.world.entity.player;

public record PlayerSkin(PlayerModelType model) {
}
