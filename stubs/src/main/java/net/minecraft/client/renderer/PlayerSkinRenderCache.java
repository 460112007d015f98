// Stand-in for Minecraft's cache of player skins by profile.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public class PlayerSkinRenderCache {
    private final Map<ResolvableProfile, RenderInfo> cache = new HashMap<>();

    public void put(ResolvableProfile profile, PlayerSkin skin) { cache.put(profile, new RenderInfo(skin)); }

    public RenderInfo getOrDefault(ResolvableProfile profile) {
        RenderInfo info = profile == null ? null : cache.get(profile);
        return info != null ? info : new RenderInfo(DefaultPlayerSkin.getDefaultSkin());
    }

    public record RenderInfo(PlayerSkin playerSkin) {
    }
}
