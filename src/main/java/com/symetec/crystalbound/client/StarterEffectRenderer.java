/*
 * Renders both starter effect kinds from one entity type, chosen by kind(). The bramble draws a
 * growing patch of thorny vines on the surface that the effect's down direction points at. Every
 * other kind draws the lantern wisp: gems, orbiting motes and an arc. extractRenderState copies
 * the kind and down direction and derives local up by rotating (0, 1, 0) out of that frame, so
 * offsets are built in local space and turned into world space. The geometry helpers live on
 * RecentVisualRenderer and ForestHeartRenderer.
 */
package com.symetec.crystalbound.client;

import com.symetec.crystalbound.power.Power;
import com.symetec.crystalbound.power.StarterEffectEntity;
import com.symetec.crystalbound.power.StarterPowers;
import com.bridaza.gravitychanger.util.RotationUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Draws the starter effects: the lantern's floating wisp and the bramble's thorn patch on its surface. */
public final class StarterEffectRenderer extends EntityRenderer<StarterEffectEntity, StarterEffectRenderer.State> {
    /**
     * 9 strands × 16 segments give 144 vine beams, plus a thorn on every even segment: 8 per
     * strand and 72 in all.
     */
    private static final int VINES = 9;
    private static final int SEGMENTS = 16;

    public StarterEffectRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(StarterEffectEntity effect, float partialTick) {
        // The vines spread up to BRAMBLE_RADIUS past the entity box, so the culling box grows by
        // that radius; the wisp needs only 0.5.
        return effect.getBoundingBox().inflate(effect.kind() == StarterEffectEntity.BRAMBLE ? StarterPowers.BRAMBLE_RADIUS : 0.5);
    }

    @Override
    public void extractRenderState(StarterEffectEntity effect, State state, float partialTick) {
        super.extractRenderState(effect, state, partialTick);
        state.kind = effect.kind();
        state.down = effect.down();
        // Up is the local y axis turned into world space; for example, down = NORTH maps (0, 1, 0)
        // through (x, −z, y) to (0, 0, 1).
        state.up = RotationUtil.vecPlayerToWorld(0, 1, 0, state.down);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Any kind other than BRAMBLE falls through to the lantern wisp.
        if (state.kind == StarterEffectEntity.BRAMBLE) {
            collector.order(0).submitCustomGeometry(pose,
                    RenderTypes.entityCutout(Identifier.withDefaultNamespace("textures/block/white_concrete.png")),
                    (entry, consumer) -> bramble(entry, consumer, state));
        } else {
            collector.order(0).submitCustomGeometry(pose, AdventureRenderer.crystalMesh(), (entry, consumer) -> {
                int glow = 0xFF000000 | Power.LANTERN.color;
                // The wisp bobs between 0.09 and 0.21 along up.
                Vec3 center = state.up.scale(0.15 + 0.06 * Math.sin(state.ageInTicks * 0.1));
                RecentVisualRenderer.gem(entry, consumer, center, state.up, 0.16, glow);
                RecentVisualRenderer.gem(entry, consumer, center, state.up, 0.27, 0x50000000 | Power.LANTERN.color);
                for (int i = 0; i < 3; i++) {
                    // Three motes 120° apart orbit at 0.09 rad per tick at distance 0.32, and bob
                    // by 0.08 at twice the orbit rate.
                    double angle = state.ageInTicks * 0.09 + i * Math.PI * 2 / 3;
                    Vec3 mote = center.add(RecentVisualRenderer.radial(state.up, 0.32, angle))
                            .add(state.up.scale(0.08 * Math.sin(angle * 2)));
                    RecentVisualRenderer.gem(entry, consumer, mote, state.up, 0.045, 0xD0FFF1C8);
                }
                RecentVisualRenderer.arc(entry, consumer, center, state.up, 0.22, 0.01, -state.ageInTicks * 0.05, Math.PI * 1.3, 0x90FFE7B0);
            });
        }
        super.submit(state, pose, collector, camera);
    }

    /** Thorny vines spiralling out over the surface to the bramble radius, grown in over the first half second. */
    private static void bramble(PoseStack.Pose entry, VertexConsumer consumer, State state) {
        // Growth runs linearly from 0 to 1 over the first 10 ticks, then stays at 1.
        double grown = Math.clamp(state.ageInTicks / 10.0, 0.0, 1.0);
        // Smoothstep 3g² − 2g³ eases both ends: g = 0.2 becomes 0.104, while g = 0.5 stays 0.5.
        grown = grown * grown * (3 - 2 * grown);
        double reach = StarterPowers.BRAMBLE_RADIUS * grown;
        // Nothing is drawn until the reach passes 0.05 blocks, which also covers the first moments
        // of growth.
        if (reach < 0.05) return;
        int vine = 0xFF000000 | Power.BRAMBLE.color;
        for (int strand = 0; strand < VINES; strand++) {
            double start = strand * Math.PI * 2 / VINES;
            // Even strands curl by +0.9 rad over their length and odd ones by −0.7, so
            // neighbouring strands turn opposite ways.
            double curl = strand % 2 == 0 ? 0.9 : -0.7;
            // Each strand starts at the centre, 0.04 off the surface along up.
            Vec3 previous = local(0, 0.04, 0, state.down);
            for (int i = 1; i <= SEGMENTS; i++) {
                double t = i / (double) SEGMENTS;
                // The angle is the strand's spoke, plus a curl growing with t, plus a 0.12 rad
                // wobble; the radius grows linearly, so the tip lands on reach at t = 1.
                double angle = start + curl * t + 0.12 * Math.sin(t * 9 + strand);
                double radius = reach * t;
                // Height above the surface bounces between 0.04 and 0.14.
                Vec3 next = local(Math.cos(angle) * radius, 0.04 + 0.1 * Math.abs(Math.sin(t * 7 + strand)), Math.sin(angle) * radius, state.down);
                // Beam thickness tapers from near 0.065 at the centre to 0.015 at the tip.
                ForestHeartRenderer.beam(entry, consumer, previous.toVector3f(), next.toVector3f(),
                        (float) (0.05 * (1 - t) + 0.015), vine, state.lightCoords);
                if (i % 2 == 0) {
                    // A thorn leaning outwards and up from every other joint.
                    Vec3 thorn = next.add(local(Math.cos(angle + 1.2) * 0.16, 0.14, Math.sin(angle + 1.2) * 0.16, state.down));
                    ForestHeartRenderer.beam(entry, consumer, next.toVector3f(), thorn.toVector3f(), 0.012F, 0xFFB6D99A, state.lightCoords);
                }
                previous = next;
            }
        }
    }

    /**
     * Maps a point in the effect's gravity frame, with y away from the surface, into world space.
     */
    private static Vec3 local(double x, double y, double z, Direction down) {
        return RotationUtil.vecPlayerToWorld(x, y, z, down);
    }

    public static final class State extends EntityRenderState {
        int kind;
        /**
         * These defaults match normal gravity until extraction sets the real values.
         */
        Direction down = Direction.DOWN;
        Vec3 up = new Vec3(0, 1, 0);
    }
}
