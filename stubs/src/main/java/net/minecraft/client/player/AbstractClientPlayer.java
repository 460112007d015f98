// Stand-in for Minecraft's client-side player (adds the skin).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;
    private PlayerSkin skin;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.clientLevel = level;
    }

    /**
     * The skin comes only from setSkin, or else the default skin for the UUID, unlike Minecraft,
     * which looks it up through the player's server info.
     */
    public PlayerSkin getSkin() { return skin != null ? skin : DefaultPlayerSkin.get(getUUID()); }
    public void setSkin(PlayerSkin skin) { this.skin = skin; }
}
