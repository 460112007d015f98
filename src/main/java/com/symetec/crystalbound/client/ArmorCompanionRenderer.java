/*
 * Renders an armor companion with a humanoid model built from the player layer and an armor layer
 * attached. Each frame the base renderer fills a HumanoidRenderState and the humanoid extraction
 * adds pose and equipment data. The armor layer then draws the worn pieces, while the body itself
 * gets a null render type.
 */
package com.symetec.crystalbound.client;

import com.symetec.crystalbound.power.ArmorCompanionEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** Draws a telekinetic armor companion as an empty suit: only its worn armor, posed on an invisible body. */
public final class ArmorCompanionRenderer
        extends LivingEntityRenderer<ArmorCompanionEntity, HumanoidRenderState, HumanoidModel<HumanoidRenderState>> {
    /**
     * Returned for the body, but never visible because getRenderType gives null.
     */
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/armorstand/wood.png");

    public ArmorCompanionRenderer(EntityRendererProvider.Context context) {
        // Player-layer geometry so the armor fits the same limb shapes; a shadow radius of 0 casts
        // no shadow.
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.0F);
        // Armor models are baked from the player armor layer, and the equipment renderer draws the
        // worn pieces on them.
        addLayer(new HumanoidArmorLayer<>(this, ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR, context.getModelSet(),
                HumanoidModel::new), context.getEquipmentRenderer()));
    }

    @Override
    public HumanoidRenderState createRenderState() { return new HumanoidRenderState(); }

    @Override
    public Identifier getTextureLocation(HumanoidRenderState state) { return TEXTURE; }

    /** The body itself is never drawn; the armor layer still is. */
    @Override
    protected RenderType getRenderType(HumanoidRenderState state, boolean visible, boolean transparent, boolean outline) {
        return null;
    }

    @Override
    public void extractRenderState(ArmorCompanionEntity entity, HumanoidRenderState state, float partial) {
        super.extractRenderState(entity, state, partial);
        // Adds the humanoid pose and equipment fields that the armor layer reads, after the base
        // call has set the common fields.
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partial, itemModelResolver);
    }
}
