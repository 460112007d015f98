/*
 * Renders a trial chain entity as chain-link boundary geometry with the lightning render type. The
 * outline is either a 64-sided ring of diameter width or a width × depth rectangle, centred on the
 * entity. draw repeats the outline in evenly spaced rows up to height and adds vertical posts.
 * Each straight run goes through chain, which lays a faint guide beam and a row of links, and each
 * beam is a square tube of four quads carrying position and colour. visualBounds builds the
 * matching culling box.
 */
package com.symetec.crystalbound.client;

import com.symetec.crystalbound.challenge.TrialChainEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Draws a trial site's hard boundary as rows of chain around its box or ring, with chain posts at the corners. */
public final class TrialChainRenderer extends EntityRenderer<TrialChainEntity, TrialChainRenderer.State> {
    /**
     * Ring resolution; posts stand on every eighth side, which gives 8 posts.
     */
    private static final int SIDES = 64;
    /**
     * Opaque link colour and a translucent guide-beam colour with alpha 0x40.
     */
    private static final int LINK = 0xFFD9CCF2, BACK = 0x40A58BE0;

    public TrialChainRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0f;
    }

    /** The whole drawn boundary: the entity sits at the barrier's centre on its floor. */
    public static AABB visualBounds(TrialChainEntity chain, float partialTicks) {
        // The interpolated position keeps the box on the entity between ticks.
        Vec3 at = chain.getPosition(partialTicks);
        double x = chain.width() / 2.0, z = chain.depth() / 2.0;
        // The 0.5 margin covers link geometry, which stands up to 0.185 off the boundary line.
        return new AABB(at.x - x, at.y, at.z - z, at.x + x, at.y + chain.height(), at.z + z).inflate(0.5);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(TrialChainEntity entity, float partialTick) {
        return visualBounds(entity, partialTick);
    }

    @Override
    public void extractRenderState(TrialChainEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.width = entity.width();
        state.height = entity.height();
        state.depth = entity.depth();
        state.circular = entity.circular();
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        collector.order(0).submitCustomGeometry(pose, RenderTypes.lightning(),
                (entry, consumer) -> TrialChainRenderer.draw(entry, consumer, state));
        super.submit(state, pose, collector, camera);
    }

    private static void draw(PoseStack.Pose pose, VertexConsumer consumer, State state) {
        Vec3[] corners;
        if (state.circular) {
            corners = new Vec3[SIDES];
            for (int i = 0; i < SIDES; i++) {
                double angle = Math.PI * 2 * i / SIDES;
                // Ring points sit at radius width / 2 in the xz plane, relative to the entity.
                corners[i] = new Vec3(Math.cos(angle) * state.width / 2.0, 0, Math.sin(angle) * state.width / 2.0);
            }
        } else {
            double x = state.width / 2.0, z = state.depth / 2.0;
            // The corners go round the rectangle in order, so each consecutive pair forms a side.
            corners = new Vec3[]{new Vec3(-x, 0, -z), new Vec3(x, 0, -z), new Vec3(x, 0, z), new Vec3(-x, 0, z)};
        }
        // One interval per 4 blocks of height, clamped to 1 to 6; height 10 gives ceil(2.5) = 3
        // intervals and rows at 0, 3.33, 6.67 and 10.
        int rows = Math.clamp((int) Math.ceil(state.height / 4.0), 1, 6);
        for (int row = 0; row <= rows; row++) {
            // row == rows puts the top row exactly at height.
            Vec3 lift = new Vec3(0, state.height * row / rows, 0);
            // (i + 1) % length closes the loop from the last corner back to the first.
            for (int i = 0; i < corners.length; i++)
                TrialChainRenderer.chain(pose, consumer, corners[i].add(lift), corners[(i + 1) % corners.length].add(lift));
        }
        // Posts: every corner of a box, every eighth side of a ring.
        int every = state.circular ? SIDES / 8 : 1;
        // Each post runs from the floor up to height at the chosen corner.
        for (int i = 0; i < corners.length; i += every)
            TrialChainRenderer.chain(pose, consumer, corners[i], corners[i].add(0, state.height, 0));
    }

    /** Alternating flat links along a straight run, over a faint guide beam. */
    private static void chain(PoseStack.Pose pose, VertexConsumer consumer, Vec3 start, Vec3 end) {
        Vec3 run = end.subtract(start);
        double length = run.length();
        // Runs shorter than 0.1 are skipped, which also avoids dividing by a zero length.
        if (length < .1) return;
        Vec3 along = run.scale(1 / length);
        // side is crossed with world up unless the run is nearly vertical (|y| ≥ 0.9), in which
        // case world x keeps the cross product non-zero; up completes the frame.
        Vec3 side = along.cross(Math.abs(along.y) < .9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize(), up = along.cross(side).normalize();
        // One link per 0.8 blocks, rounded up and clamped to 1 to 512; for example, length 2 gives
        // 3 links of 0.667.
        int count = Math.clamp((int) Math.ceil(length / .8), 1, 512);
        double step = length / count;
        TrialChainRenderer.beam(pose, consumer, start, end, up, .09, BACK);
        for (int i = 0; i < count; i++) {
            // Even links lie flat across the side direction and odd ones are turned onto up, so
            // neighbouring links alternate.
            boolean flat = (i & 1) == 0;
            // Links are 0.32 wide (±0.16); depth is the axis their rails are thickened along.
            Vec3 width = (flat ? side : up).scale(.16), depth = flat ? up : side;
            // Each link spans 1.18 steps, so neighbours overlap by 0.18 step, and the end is
            // clamped so the last link stops at the end of the run.
            Vec3 a = start.add(along.scale(i * step)), b = start.add(along.scale(Math.min(length, step * (i + 1.18))));
            TrialChainRenderer.beam(pose, consumer, a.add(width), b.add(width), depth, .025, LINK);
            TrialChainRenderer.beam(pose, consumer, a.subtract(width), b.subtract(width), depth, .025, LINK);
            // Two rails and two end caps make each link a closed rectangle.
            TrialChainRenderer.beam(pose, consumer, a.subtract(width), a.add(width), along, .025, LINK);
            TrialChainRenderer.beam(pose, consumer, b.subtract(width), b.add(width), along, .025, LINK);
        }
    }

    private static void beam(PoseStack.Pose pose, VertexConsumer consumer, Vec3 start, Vec3 end, Vec3 depth, double thickness, int color) {
        Vec3 axis = end.subtract(start).normalize();
        // A squared length below 0.5 means the axis did not normalize to a unit vector, so a
        // degenerate beam is dropped.
        if (axis.lengthSqr() < .5) return;
        // The cross-section frame: width is perpendicular to both the axis and depth, up lies
        // along depth, and both are scaled to thickness.
        Vec3 width = axis.cross(depth).normalize().scale(thickness), up = depth.normalize().scale(thickness);
        // The four corners of the square cross-section, listed in winding order.
        Vec3[] offsets = {width.add(up), width.subtract(up), width.scale(-1).subtract(up), width.scale(-1).add(up)};
        for (int side = 0; side < 4; side++) {
            // side + 1 & 3 parses as (side + 1) & 3, so the fourth face wraps from corner 3 back
            // to corner 0.
            Vec3 first = offsets[side], second = offsets[side + 1 & 3];
            TrialChainRenderer.vertex(pose, consumer, start.add(first), color);
            TrialChainRenderer.vertex(pose, consumer, end.add(first), color);
            TrialChainRenderer.vertex(pose, consumer, end.add(second), color);
            TrialChainRenderer.vertex(pose, consumer, start.add(second), color);
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, Vec3 point, int color) {
        consumer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z).setColor(color);
    }

    public static final class State
    extends EntityRenderState {
        float width;
        float height;
        float depth;
        boolean circular;
    }
}
