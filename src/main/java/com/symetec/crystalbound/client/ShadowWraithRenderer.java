/*
 * Renders a shadow wraith only on the client whose player owns it. extractRenderState compares the
 * local player's UUID string with the entity's owner id and stores the result. submit returns
 * early for anyone else, and otherwise queues lightning-type geometry: a large dim diamond as a
 * core and two small flickering diamonds as eyes. Each diamond is built from the viewer's right
 * and up vectors, so it always faces the camera.
 */
package com.symetec.crystalbound.client;

import com.symetec.crystalbound.power.ShadowWraith;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

/**
 * Wraiths are their owner's hallucination: ShadowWraithParticles draws the body for the owner,
 * this adds a faint core and two eyes for the owner only; everyone else sees nothing.
 */
public final class ShadowWraithRenderer extends EntityRenderer<ShadowWraith, ShadowWraithRenderer.State> {
    public ShadowWraithRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius draws no shadow under the wraith.
        this.shadowRadius = 0.0f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ShadowWraith entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        var player = Minecraft.getInstance().player;
        // False when there is no local player; ownerId is compared as a string, so it has to hold
        // the UUID in its standard text form to ever match.
        state.owned = player != null && player.getUUID().toString().equals(entity.ownerId());
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Non-owners get nothing queued at all.
        if (!state.owned) return;
        final var viewer = CelestialGeometry.Viewer.from(camera);
        collector.order(0).submitCustomGeometry(pose, RenderTypes.lightning(), (entry, consumer) -> {
            // Flicker swings between 0.5 and 1.0 (0.75 ± 0.25) with a period of about 20 ticks (2π
            // / 0.31).
            float flicker = 0.75f + 0.25f * (float) Math.sin(state.ageInTicks * 0.31);
            // Core centred 0.34 above the entity origin, with half-extents 0.24 by 0.32 and a low
            // alpha of 0x30.
            ShadowWraithRenderer.diamond(entry, consumer, new Vec3(0, 0.34, 0), viewer, 0.24, 0.32, 0x304A0778);
            for (int eye : new int[]{-1, 1}) {
                // Eyes sit 0.075 to either side along the camera's right vector, so they stay side
                // by side from any viewing angle.
                Vec3 center = new Vec3(0, 0.52, 0).add(viewer.right().scale(eye * 0.075));
                // Only the eye width flickers; the height stays fixed at 0.02.
                ShadowWraithRenderer.diamond(entry, consumer, center, viewer, 0.035 * flicker, 0.02, 0xD0B826FF);
            }
        });
    }

    /**
     * Emits one quad in the order top, left, bottom, right; width and height are half-extents,
     * since each is added to and taken from the centre.
     */
    private static void diamond(PoseStack.Pose pose, VertexConsumer consumer, Vec3 center,
                                CelestialGeometry.Viewer viewer, double width, double height, int color) {
        Vec3 side = viewer.right().scale(width);
        Vec3 up = viewer.up().scale(height);
        ShadowWraithRenderer.vertex(pose, consumer, center.add(up), color);
        ShadowWraithRenderer.vertex(pose, consumer, center.subtract(side), color);
        ShadowWraithRenderer.vertex(pose, consumer, center.subtract(up), color);
        ShadowWraithRenderer.vertex(pose, consumer, center.add(side), color);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, Vec3 point, int color) {
        consumer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z).setColor(color);
    }

    public static final class State
    extends EntityRenderState {
        /**
         * False by default, so a state that has not yet been extracted draws nothing.
         */
        boolean owned;
    }
}
