/*
 * Renders a sun entity as two nested spheres, two camera-facing stars and a ring, all centred 0.3
 * above the entity, using a beacon-beam render type over a white texture. extractRenderState
 * stores the charge and whether the local camera is the owner in first person. submit skips
 * everything in that case. Otherwise it turns the charge into a fill between 0 and 1 of
 * SunPower.CAPACITY, and that fill sets the size and alpha of each part.
 */
package com.symetec.crystalbound.client;

import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.power.SunEntity;
import com.symetec.crystalbound.power.SunPower;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Draws the floating sun as a full-bright orb whose size and corona grow with its charge. */
public final class SunRenderer extends EntityRenderer<SunEntity, SunRenderer.State> {
    public SunRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(SunEntity entity, float partialTick) {
        // The outer star reaches 2.1 × radius, about 0.66 at full charge plus pulse, so the 1.5
        // margin keeps the corona from being culled while it is still on screen.
        return entity.getBoundingBox().inflate(1.5);
    }

    @Override
    public void extractRenderState(SunEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.charge = entity.charge();
        // The owner's own sun sits over its head and would fill a first-person view.
        Minecraft client = Minecraft.getInstance();
        Entity owner = entity.owner();
        // Hidden only when the camera entity is the owner and the camera is attached, i.e. in
        // first person; the owner in third person and every other viewer still see it.
        state.hiddenForOwner = owner != null && client.getCameraEntity() == owner
                && !client.gameRenderer.mainCamera().isDetached();
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.hiddenForOwner) return;
        final var viewer = CelestialGeometry.Viewer.from(camera);
        // The clamp keeps out-of-range charges in range; for example, half of CAPACITY gives a
        // fill of 0.5.
        double fill = Math.clamp(state.charge / (double) SunPower.CAPACITY, 0.0, 1.0);
        collector.order(0).submitCustomGeometry(pose, RenderTypes.beaconBeam(Crystalbound.id("textures/entity/solar_white.png"), true),
                (entry, out) -> {
                    Vec3 center = new Vec3(0.0, 0.3, 0.0);
                    // Size pulses by ±4% at 0.15 rad per tick, a period of about 42 ticks.
                    double pulse = 1.0 + Math.sin(state.ageInTicks * 0.15) * 0.04;
                    // Radius runs from 0.16 when empty to 0.30 when full, before the pulse.
                    double radius = (0.16 + 0.14 * fill) * pulse;
                    // Alpha runs from 0x60 when empty to 0xFF when full; at fill 0.5 it is 96 + 79
                    // = 175.
                    int glow = 0x60 + (int) (0x9F * fill);
                    sphere(entry, out, center, radius, 0xFFFFF6C8);
                    // Division binds tighter than the shift, so the outer shell gets a third of
                    // the glow alpha in the top byte.
                    sphere(entry, out, center, radius * 1.35, glow / 3 << 24 | 0xFFE27A);
                    // Corona: two counter-turning stars facing the camera.
                    CelestialGeometry.star(entry, out, center, viewer, state.ageInTicks * 0.02, radius * 2.1, glow << 24 | 0xFFD45A);
                    // The inner star turns the other way at half the glow alpha.
                    CelestialGeometry.star(entry, out, center, viewer, -state.ageInTicks * 0.03 + 0.3, radius * 1.6, glow / 2 << 24 | 0xFFF17A);
                    CelestialGeometry.ring(entry, out, center, radius * 1.9, 0.012, CelestialGeometry.fade(0xC0FFE9A0, (float) fill));
                });
        super.submit(state, pose, collector, camera);
    }

    private static void sphere(PoseStack.Pose entry, VertexConsumer out, Vec3 center, double radius, int color) {
        // 6 latitude bands × 10 longitude steps give 60 quads per sphere.
        for (int y = 0; y < 6; y++) for (int x = 0; x < 10; x++) {
            double a = x * Math.PI * 2 / 10, b = (x + 1) * Math.PI * 2 / 10;
            // p and q run from 0 to π, pole to pole, so each band is a slice of polar angle.
            double p = y * Math.PI / 6, q = (y + 1) * Math.PI / 6;
            CelestialGeometry.quad(entry, out, point(center, radius, a, p), point(center, radius, b, p),
                    point(center, radius, b, q), point(center, radius, a, q), color, color, color, color);
        }
    }

    private static Vec3 point(Vec3 center, double radius, double a, double b) {
        // Spherical coordinates with y as the polar axis: b = 0 is the top pole and b = π the
        // bottom.
        return center.add(radius * Math.sin(b) * Math.cos(a), radius * Math.cos(b), radius * Math.sin(b) * Math.sin(a));
    }

    public static final class State extends EntityRenderState {
        int charge;
        boolean hiddenForOwner;
    }
}
