// Stand-in for Fabric API's sprite set handed to pending particle providers.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.List;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface FabricSpriteSet extends SpriteSet {
    TextureAtlasSprite get(int index);

    List<TextureAtlasSprite> getSprites();
}
