/*
 * Renders a turret entity entirely from custom geometry. extractRenderState reduces the entity to
 * three values: an up vector from the normal of the face it is mounted on, whether a crystal is
 * socketed, and a tint colour. submit then draws in two ordered passes. The first pass uses the
 * amethyst block texture for a central post, three feet and three curved prongs, all made of
 * straight beams. The second pass uses the crystal mesh for an inner and an outer gem at the orb
 * position, a turning arc, and a second white arc when socketed. Every position is an offset from
 * the entity origin along or around up.
 */
package com.symetec.crystalbound.client;

import com.symetec.crystalbound.power.Power;
import com.symetec.crystalbound.power.TurretEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Draws the magical turret: an amethyst mount on its block face holding a glowing orb tinted by its socket. */
public final class TurretRenderer extends EntityRenderer<TurretEntity, TurretRenderer.State> {
    /**
     * up is the unit normal of the face the turret sits on; color is the orb tint; socketed is
     * true when a crystal is in the socket.
     */
    public static final class State extends EntityRenderState { Vec3 up; int color; boolean socketed; }
    /**
     * No shadow is cast.
     */
    public TurretRenderer(EntityRendererProvider.Context context) { super(context); shadowRadius = 0f; }
    @Override public State createRenderState() { return new State(); }
    @Override public void extractRenderState(TurretEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.up = Vec3.atLowerCornerOf(entity.normal().getUnitVec3i());
        Power socket = entity.socket();
        state.socketed = socket != null;
        // Without a crystal the orb takes the TURRET power's own colour.
        state.color = socket == null ? Power.TURRET.color : socket.color;
    }
    @Override public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // The orb centre sits ORB_OFFSET along the face normal.
        Vec3 orb = state.up.scale(TurretEntity.ORB_OFFSET);
        collector.order(0).submitCustomGeometry(pose, RenderTypes.entityCutout(Identifier.withDefaultNamespace("textures/block/amethyst_block.png")), (last, consumer) -> {
            // Base plate on the face, then three curved prongs reaching up to cradle the orb.
            for (int leg = 0; leg < 3; leg++) {
                // Legs are 120 degrees apart around the up axis.
                double angle = leg * Math.PI * 2 / 3;
                for (int part = 0; part < 6; part++) {
                    // Each prong is six straight beams from t to t + 1/6 that follow the curve
                    // traced by prong.
                    float t = part / 6f, next = (part + 1) / 6f;
                    ForestHeartRenderer.beam(last, consumer, prong(state.up, angle, t), prong(state.up, angle, next), .035f, 0xFFE9DDFF, state.lightCoords);
                }
                // Feet reach 0.2 out along the leg's angle and are raised 0.02 off the face.
                Vector3f foot = RecentVisualRenderer.radial(state.up, .2, angle).add(state.up.scale(.02)).toVector3f();
                ForestHeartRenderer.beam(last, consumer, new Vector3f(), foot, .045f, 0xFFB79BE6, state.lightCoords);
            }
            // Central post half a block long, thicker than the legs.
            ForestHeartRenderer.beam(last, consumer, new Vector3f(), state.up.scale(.5).toVector3f(), .06f, 0xFFB79BE6, state.lightCoords);
        });
        // Order 1 puts the orb pass after the mount pass at order 0.
        collector.order(1).submitCustomGeometry(pose, AdventureRenderer.crystalMesh(), (last, consumer) -> {
            // The radius pulses between 0.185 and 0.215. The pulse runs twice as fast when
            // socketed: 0.2 rather than 0.1 radians per tick.
            double pulse = .2 + .015 * Math.sin(state.ageInTicks * (state.socketed ? .2 : .1));
            RecentVisualRenderer.gem(last, consumer, orb, state.up, pulse, 0xF0000000 | state.color);
            // A copy 1.45 times larger with alpha 0x40 forms the glow. Each alpha byte is ORed
            // over the 24-bit colour.
            RecentVisualRenderer.gem(last, consumer, orb, state.up, pulse * 1.45, 0x40000000 | state.color);
            RecentVisualRenderer.arc(last, consumer, orb, state.up, .3, .012, state.ageInTicks * .06, Math.PI * 1.4, 0xB0000000 | state.color);
            // A socketed orb gets a second white arc around a perpendicular axis, turning the
            // opposite way.
            if (state.socketed)
                RecentVisualRenderer.arc(last, consumer, orb, RecentVisualRenderer.side(state.up), .34, .01, -state.ageInTicks * .05, Math.PI * 1.2, 0x90FFFFFF);
        });
        super.submit(state, pose, collector, camera);
    }
    private static Vector3f prong(Vec3 up, double angle, float t) {
        // Rises from the base ring, bows outwards, and closes in just above the orb's equator.
        double radius = .2 + .12 * Math.sin(t * Math.PI) - .06 * t;
        return RecentVisualRenderer.radial(up, radius, angle).add(up.scale(.02 + t * (TurretEntity.ORB_OFFSET + .05))).toVector3f();
    }
}
