/*
 * Gathers up to eight shadow field descriptions for the current client level. Portal block
 * displays come first, marked by a special width and height. Their radius follows their
 * interpolated vertical scale, and their up and normal vectors follow their rotation. Shadow field
 * entities are added next, unless the player is blocked from extreme use. active is true when the
 * level itself counts as shadow or when any field exists.
 */
package com.symetec.crystalbound.client;

import com.symetec.crystalbound.challenge.ChallengeBlocks;
import com.symetec.crystalbound.challenge.ChallengeLocks;
import com.symetec.crystalbound.challenge.ShadowRifts;
import com.symetec.crystalbound.power.ShadowFieldEntity;
import com.symetec.crystalbound.power.ShadowPower;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionfc;
import org.joml.Vector3f;

/** Client-side shadow fields from rift portal displays and shadow field entities. */
public final class RiftShadows {
    /**
     * Entity fields use zero up and normal vectors; portal fields always have opacity 1.
     */
    public record Field(Vec3 center, float radius, Vec3 up, Vec3 normal, float opacity) { }

    /** Portal display fields first, then allowed shadow field entities, up to eight in total. */
    public static List<Field> fields(Level world) {
        // Only the level currently loaded on the client produces fields; any other level gives an
        // empty list.
        if (world == null
            || world != Minecraft.getInstance().level) return List.of();
        ArrayList<Field> out = new ArrayList<>();
        // The partial tick lets display transforms and entity opacity be interpolated between
        // ticks.
        float part = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (Entity e : Minecraft.getInstance().level.entitiesForRendering()) {
            if (!(e instanceof Display.BlockDisplay d) || d.isRemoved()
                || d.getWidth() != ShadowRifts.DISPLAY_MARKER || d.getHeight() != ShadowRifts.DISPLAY_MARKER
                || !d.getBlockState().is(ChallengeBlocks.PORTAL) || d.renderState() == null) continue;
            Transformation t = d.renderState().transformation().get(d.calculateInterpolationProgress(part));
            // A vertical scale of 3.2 or more gives the full DARK_RADIUS, and 1.6 gives half of
            // it.
            float alpha = Math.clamp(t.scale().y() / 3.2F, 0, 1);
            Quaternionfc turn = t.leftRotation();
            out.add(new Field(d.position(), ShadowRifts.DARK_RADIUS * alpha,
                new Vec3(turn.transform(new Vector3f(0, 1, 0))),
                new Vec3(turn.transform(new Vector3f(0, 0, 1))), 1));
            if (out.size() == 8) return out;
        }
        // Entity fields are skipped entirely when the list is already full or the player is
        // blocked.
        if (out.size() >= 8
            || ChallengeLocks.extremeUseBlocked(Minecraft.getInstance().player)) return out;
        for (Entity e : Minecraft.getInstance().level.entitiesForRendering()) {
            if (!(e instanceof ShadowFieldEntity field) || field.isRemoved()
                || field.wormhole() || !field.effectAllowed(Minecraft.getInstance().player)) continue;
            out.add(new Field(field.position(), field.radius(), Vec3.ZERO, Vec3.ZERO,
                field.opacity(part)));
            if (out.size() == 8) return out;
        }
        return out;
    }

    public static boolean active(Level world) {
        // Every call rebuilds the full field list.
        return world != null && (ShadowPower.isShadow(world) || !fields(world).isEmpty());
    }

    private RiftShadows() { }
}
