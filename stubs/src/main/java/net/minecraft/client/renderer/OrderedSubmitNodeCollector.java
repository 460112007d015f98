// Stand-in for Minecraft's ordered submit-node collector.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface OrderedSubmitNodeCollector {
    void submitCustomGeometry(PoseStack pose, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer renderer);

    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light, int overlay,
            int tintColor, TextureAtlasSprite sprite, int outlineColor);

    default <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light,
            int overlay, int outlineColor) {
        submitModel(model, state, pose, renderType, light, overlay, -1, null, outlineColor);
    }
}
