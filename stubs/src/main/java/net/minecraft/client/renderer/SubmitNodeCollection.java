// Stand-in for Minecraft's submit-node collection (keeps what is submitted).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class SubmitNodeCollection implements SubmitNodeCollector {
    public final CustomFeatureRenderer.Storage customGeometry = new CustomFeatureRenderer.Storage();
    public final CustomFeatureRenderer.Storage translucentCustomGeometry = new CustomFeatureRenderer.Storage();
    public final CustomFeatureRenderer.Storage afterTerrain = new CustomFeatureRenderer.Storage();
    /** Models submitted, in order. */
    public final List<ModelSubmit<?>> models = new ArrayList<>();
    private final TreeMap<Integer, SubmitNodeCollection> orders;

    public SubmitNodeCollection() { this.orders = new TreeMap<>(); orders.put(0, this); }

    private SubmitNodeCollection(TreeMap<Integer, SubmitNodeCollection> orders) { this.orders = orders; }

    @Override public OrderedSubmitNodeCollector order(int order) {
        return orders.computeIfAbsent(order, o -> new SubmitNodeCollection(orders));
    }

    public List<SubmitNodeCollection> orders() { return List.copyOf(orders.values()); }

    @Override public void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer) {
        customGeometry.submit(new CustomFeatureRenderer.Submit(pose.last().copy(), renderType, renderer));
    }

    /**
     * The sprite argument is dropped and is not kept in ModelSubmit.
     */
    @Override public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType,
            int light, int overlay, int tintColor, TextureAtlasSprite sprite, int outlineColor) {
        models.add(new ModelSubmit<>(pose.last().copy(), model, state, renderType, light, overlay, tintColor, outlineColor));
    }

    public record ModelSubmit<S>(PoseStack.Pose pose, Model<? super S> model, S state, RenderType renderType,
            int light, int overlay, int tintColor, int outlineColor) {
    }
}
