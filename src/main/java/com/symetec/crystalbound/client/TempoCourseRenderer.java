/*
 * Renders the tempo trial's course as full-bright translucent boxes, drawn in the marker's render
 * pass but laid out in world coordinates. extractRenderState copies the marker's snapshot and gate
 * list. It sets the course visible only when the client trial is visible, tracks this marker, and
 * has a snapshot phase above zero. draw clips long elements to a window VIEW blocks either side of
 * the marker's z and tints each gate by comparing its index with the snapshot's checkpoint. box
 * subtracts the state position so world boxes land relative to the entity.
 */
package com.symetec.crystalbound.client;

import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.challenge.TempoCourse;
import com.symetec.crystalbound.challenge.TempoCourseMarkerEntity;
import com.symetec.crystalbound.challenge.TempoTrialPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.AABB;

/**
 * Draws the tempo trial's virtual course around its marker: floor, rails, gate walls, obstacles tinted by kind,
 * the next gate's opening and the finish line. Only the stretch near the player is drawn.
 */
public final class TempoCourseRenderer extends EntityRenderer<TempoCourseMarkerEntity, TempoCourseRenderer.State> {
	/**
	 * Half-length of the drawn window along z, so at most 300 blocks of course are drawn.
	 */
	private static final double VIEW = 150.0D;
	/**
	 * Packed light with both its block and sky parts at 0xF0, so every box is drawn fully lit.
	 */
	private static final int FULL_BRIGHT = 0xF000F0;

	public TempoCourseRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.0F;
	}

	@Override
	public State createRenderState() { return new State(); }

	@Override
	protected boolean affectedByCulling(TempoCourseMarkerEntity marker) { return false; }

	@Override
	public void extractRenderState(TempoCourseMarkerEntity marker, State state, float partialTick) {
		super.extractRenderState(marker, state, partialTick);
		state.snapshot = marker.snapshot();
		state.gates = marker.gates();
		// Both the client trial and the marker id must match, so other markers stay hidden; the
		// null check matters because draw reads the snapshot without checking it.
		state.visible = ClientTempoTrial.visible() && ClientTempoTrial.markerId() == marker.getId()
				&& state.snapshot != null && state.snapshot.phase() > 0;
	}

	@Override
	public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		if (!state.visible) return;
		collector.order(0).submitCustomGeometry(poseStack,
				RenderTypes.entityTranslucentEmissive(Crystalbound.id("textures/entity/time_bubble.png")),
				(pose, vertices) -> TempoCourseRenderer.draw(pose, vertices, state));
		super.submit(state, poseStack, collector, camera);
	}

	private static void draw(PoseStack.Pose pose, VertexConsumer vertices, State state) {
		TempoTrialPayload.Snapshot snapshot = state.snapshot;
		var origin = snapshot.origin();
		AABB bounds = TempoCourse.bounds(origin);
		// The window is clamped to the course bounds; for example, state.z at minZ + 40 gives near
		// = minZ and far = minZ + 190.
		double near = Math.max(bounds.minZ, state.z - VIEW), far = Math.min(bounds.maxZ, state.z + VIEW);
		// A marker far outside the course leaves an empty window, and nothing is drawn.
		if (far <= near) return;
		// Block centre of the origin; the floor and rails extend 7 blocks either side of it.
		double x = origin.getX() + 0.5D;
		// Floor slab, lane dividers and side rails.
		box(pose, vertices, state, new AABB(x - 7.0D, TempoCourse.HEIGHT - 0.5D, near, x + 7.0D, TempoCourse.HEIGHT, far), 0xC0241F3A);
		// Dividers sit midway between lanes 0 and 1 and between lanes 1 and 2.
		for (int lane = 0; lane < 2; lane++) {
			double divider = (TempoCourse.laneX(origin, lane) + TempoCourse.laneX(origin, lane + 1)) / 2.0D;
			box(pose, vertices, state, new AABB(divider - 0.04D, TempoCourse.HEIGHT, near, divider + 0.04D, TempoCourse.HEIGHT + 0.02D, far), 0x60A7F6EE);
		}
		box(pose, vertices, state, new AABB(x - 7.2D, TempoCourse.HEIGHT, near, x - 7.0D, TempoCourse.HEIGHT + 0.8D, far), 0xE07E6BC4);
		box(pose, vertices, state, new AABB(x + 7.0D, TempoCourse.HEIGHT, near, x + 7.2D, TempoCourse.HEIGHT + 0.8D, far), 0xE07E6BC4);
		for (TempoCourse.Gate gate : state.gates) {
			// Gates are skipped whole when their opening lies fully outside the window; they are
			// not clipped.
			if (gate.opening().maxZ < near || gate.opening().minZ > far) continue;
			boolean cleared = gate.index() < snapshot.checkpoint();
			boolean next = gate.index() == snapshot.checkpoint();
			// Cleared gates fade to alpha 0x40, while the next gate and those after it use 0xA0.
			int wall = cleared ? 0x40595470 : 0xA0595470;
			box(pose, vertices, state, gate.left(), wall);
			box(pose, vertices, state, gate.right(), wall);
			AABB obstacle = gate.obstacleBox();
			// Only the obstacle's RGB is kept; the alpha comes from the gate's cleared state.
			int tint = gate.obstacle().color() & 0x00FFFFFF;
			// A null obstacleBox simply draws no obstacle; the tint is still used to frame the
			// opening.
			if (obstacle != null) box(pose, vertices, state, obstacle, (cleared ? 0x50000000 : 0xC0000000) | tint);
			if (next) {
				// Frame the opening the cue points at.
				AABB open = gate.opening();
				box(pose, vertices, state, new AABB(open.minX, open.minY, open.minZ, open.minX + 0.12D, open.maxY, open.maxZ), 0xF0000000 | tint);
				box(pose, vertices, state, new AABB(open.maxX - 0.12D, open.minY, open.minZ, open.maxX, open.maxY, open.maxZ), 0xF0000000 | tint);
				box(pose, vertices, state, new AABB(open.minX, open.maxY - 0.12D, open.minZ, open.maxX, open.maxY, open.maxZ), 0xF0000000 | tint);
				// A faint 6-block floor strip leads up to the next opening.
				box(pose, vertices, state, new AABB(open.minX, TempoCourse.HEIGHT, open.minZ - 6.0D, open.maxX, TempoCourse.HEIGHT + 0.03D, open.minZ), 0x30000000 | tint);
			}
		}
		double finish = TempoCourse.finishZ(origin);
		// The finish line is drawn only inside the window, and it brightens from alpha 0x80 to
		// 0xF0 once the checkpoint reaches TempoCourse.GATES.
		if (finish >= near && finish <= far)
			box(pose, vertices, state, new AABB(x - 7.0D, TempoCourse.HEIGHT, finish - 0.25D, x + 7.0D, TempoCourse.HEIGHT + 0.04D, finish + 0.25D),
					snapshot.checkpoint() >= TempoCourse.GATES ? 0xF0FFF2A8 : 0x80FFF2A8);
	}

	private static void box(PoseStack.Pose pose, VertexConsumer vertices, State state, AABB box, int color) {
		// World coordinates become entity-relative ones, because the pose is positioned at the
		// marker.
		ForestHeartRenderer.box(pose, vertices, (float) (box.minX - state.x), (float) (box.minY - state.y), (float) (box.minZ - state.z),
				(float) (box.maxX - state.x), (float) (box.maxY - state.y), (float) (box.maxZ - state.z), color, FULL_BRIGHT);
	}

	public static final class State extends EntityRenderState {
		TempoTrialPayload.Snapshot snapshot;
		/**
		 * An empty list by default, so the gate loop does nothing before extraction.
		 */
		List<TempoCourse.Gate> gates = List.of();
		boolean visible;
	}
}
