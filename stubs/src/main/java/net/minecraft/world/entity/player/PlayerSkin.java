// Stand-in for Minecraft's player skin: body, cape and elytra textures plus the arm model.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;
import org.jspecify.annotations.Nullable;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.@Nullable Texture cape, ClientAsset.@Nullable Texture elytra,
                         PlayerModelType model, boolean secure) {
    public static PlayerSkin insecure(ClientAsset.Texture body, ClientAsset.@Nullable Texture cape, ClientAsset.@Nullable Texture elytra, PlayerModelType model) {
        return new PlayerSkin(body, cape, elytra, model, false);
    }
}
