/*
 * Keeps server-side steering state for summoned mobs that follow a player, fight a target or guard
 * a point, and moves them along a gravity axis that may be rotated instead of using vanilla
 * travel. Callers refresh a mob each tick through idleFollow, combat, guard or moveGround. These
 * all go through prepare, which creates or checks the entry and turns the mob to the owner's
 * gravity. The travel hook then reads that entry and either runs fluid steering, runs ground or
 * air steering, or hands the tick back to vanilla. Entries are stamped with overworld time and
 * lapse once more than two ticks pass without a refresh. Server shutdown clears all entries, and
 * unload events drop the entries of mobs that are removed or dead.
 */
package com.symetec.crystalbound.power;

import com.symetec.crystalbound.challenge.ChallengeLocks;
import com.symetec.crystalbound.network.PowerNetwork;
import com.bridaza.gravitychanger.util.RotationUtil;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static state and methods; all steering data lives in the weakly keyed FOLLOWING map.
 */
public final class SummonNavigation {
    /**
     * Per-mob steering record; motion vectors in it are world-space, but they are compared in the
     * frame of the mob's current gravity axis.
     */
    private static final class Following {
        final ServerLevel level;
        WeakReference<ServerPlayer> owner;
        /**
         * Gravity direction this entry last applied to the mob; direction() reports it while the
         * mob stays in the entry's level.
         */
        Direction axis;
        Vec3 destination;
        /**
         * Motion the mob was left with after the last steered tick; any difference next tick is
         * treated as an outside push.
         */
        Vec3 expectedMotion = Vec3.ZERO;
        /**
         * Accumulated outside pushes and jump boosts, added on top of steering and scaled by 0.6
         * after each move.
         */
        Vec3 impulse = Vec3.ZERO;
        double speed;
        /**
         * Overworld game time of the last refresh; travel and controlsMovement treat an entry as
         * stale once more than 2 ticks have passed.
         */
        long refreshed;
        /**
         * Mob tickCount up to which airborne fluid steering continues after leaving water; -1
         * means no grace window.
         */
        int fluidUntil = -1;
        boolean following;
        boolean combat;
        /**
         * Set once gravity has been sent to clients for this entry, either by syncGravity or by an
         * axis change.
         */
        boolean synced;
        /**
         * True after the mob was in water, until safe ground or a failed shore check ends the
         * exit.
         */
        boolean shorePending;

        Following(ServerLevel level, Direction axis) {
            this.level = level;
            this.axis = axis;
        }
    }

    /**
     * Keys are held weakly, so a mob that becomes unreachable loses its entry even if forget is
     * never called.
     */
    private static final Map<Mob, Following> FOLLOWING = new WeakHashMap<>();
    /**
     * Guards register so the lifecycle listeners are added only once.
     */
    private static boolean registered;

    public static void register() {
        if (registered) return;
        registered = true;
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> clear());
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            if (entity instanceof Mob mob) detach(mob);
        });
    }

    /**
     * Returns null for non-mobs, for mobs without an entry and for mobs that changed level, so
     * only current entries override gravity.
     */
    public static Direction direction(Entity entity) {
        if (entity instanceof Mob mob) {
            Following state = FOLLOWING.get(mob);
            return state != null && state.level == entity.level() ? state.axis : null;
        }
        return null;
    }

    /**
     * Uses the overworld clock so refresh stamps taken in different dimensions are compared on one
     * timeline.
     */
    private static long now(ServerLevel level) {return level.getServer().overworld().getGameTime();}

    private static boolean supportedMode(Mob mob) {
        return !(mob instanceof CloneEntity);
    }

    /**
     * Records the spawn axis without changing gravity: a direction imposed by GravityInfluence
     * wins; otherwise the owner's gravity is used.
     */
    public static void prepareSpawn(ServerPlayer owner, Mob mob) {
        if (!(mob.level() instanceof ServerLevel level) || owner.level() != level
                || !supportedMode(mob)) {
            return;
        }
        Direction requested = GravityInfluence.requestedDirection(mob);
        Direction axis = requested == null ? GravityPhysics.direction(owner) : requested;
        Following state = new Following(level, axis);
        state.owner = new WeakReference<>(owner);
        state.refreshed = now(level);
        FOLLOWING.put(mob, state);
        CloneNavigation.forget(mob);
        CloneNavigation.avoid(mob, owner);
        // Recompute the bounding box for the new axis.
        mob.refreshDimensions();
        mob.setPos(mob.position());
    }

    /**
     * Places a freshly prepared summon near its owner, first on supported ground, then in the air
     * if the owner is airborne; returns false and drops the entry if all 24 tries fail.
     */
    public static boolean placeFollower(ServerPlayer owner, Mob mob, int index) {
        prepareSpawn(owner, mob);
        if (!(mob.level() instanceof ServerLevel level) || owner.level() != level) return false;
        // Stepping the slot by 2 keeps its parity, so the mob stays on the same side: index 1
        // tries slots 1, 3, 5 and so on, all on the left, each further back.
        for (int attempt = 0; attempt < 12; attempt++) {
            Vec3 desired = supportedDestination(owner, mob, Math.max(0, index) + attempt * 2);
            if (desired != null && admitSpawn(owner, mob, level, desired)) return true;
        }
        // An owner in the air also allows placement at a safe air point.
        if (!owner.onGround()) {
            for (int attempt = 0; attempt < 12; attempt++) {
                Vec3 desired = CloneNavigation.safeAirPoint(
                        mob, rearPoint(owner, mob, Math.max(0, index) + attempt * 2));
                if (desired != null && admitSpawn(owner, mob, level, desired)) return true;
            }
        }
        // A failed placement leaves no entry behind and restores the mob's gravity.
        forget(mob);
        return false;
    }

    /**
     * A spot is accepted only within 16 blocks of the owner (squared distance 256), with a box for
     * the mob's current gravity that is loaded, free of collisions, and clear of the owner's box.
     * The line from the owner's center to the box center must not cross a NullArena or
     * ChallengeLocks boundary.
     */
    private static boolean admitSpawn(ServerPlayer owner, Mob mob, ServerLevel level, Vec3 desired) {
        if (desired.distanceToSqr(owner.position()) > 16 * 16) return false;
        AABB box = RotationUtil.makeBoxFromDimensions(
                mob.getDimensions(mob.getPose()), GravityPhysics.direction(mob), desired);
        if (loaded(level, box.inflate(0.05)) && level.noCollision(mob, box)
                && !box.intersects(owner.getBoundingBox())
                && !NullArena.crosses(
                        level, owner.getBoundingBox().getCenter(), box.getCenter())
                && !ChallengeLocks.crosses(
                        level, owner.getBoundingBox().getCenter(), box.getCenter())) {
            // Motion and fall distance are reset so the placed mob does not carry velocity or fall
            // damage from where it was.
            mob.setPos(desired);
            mob.setDeltaMovement(Vec3.ZERO);
            mob.resetFallDistance();
            return true;
        }
        return false;
    }

    /**
     * Validates the mob and owner, then creates or refreshes the entry and aligns its gravity;
     * returns null after forget when anything is invalid. A null owner, as used by guard, skips
     * all owner checks.
     */
    private static Following prepare(ServerPlayer owner, Mob mob, double speed) {
        if (!(mob.level() instanceof ServerLevel level) || !supportedMode(mob)
                || mob.isRemoved() || !mob.isAlive()
                || owner != null && (owner.level() != level || !owner.isAlive()
                || owner.isSpectator())) {
            forget(mob);
            return null;
        }
        Following state = FOLLOWING.get(mob);
        // An entry from another level is discarded rather than reused, since its axis and motion
        // belong to that level.
        if (state != null && state.level != level) {
            forget(mob);
            state = null;
        }
        if (state == null) {
            state = new Following(level, GravityPhysics.direction(mob));
            FOLLOWING.put(mob, state);
        }
        state.owner = owner == null ? null : new WeakReference<>(owner);
        state.refreshed = now(level);
        // Speed is kept in 0..2, and NaN or infinite speed becomes 0, so a bad argument stops the
        // mob instead of flinging it.
        state.speed = Double.isFinite(speed) ? Math.clamp(speed, 0.0, 2.0) : 0.0;

        Direction imposed = GravityInfluence.requestedDirection(mob);
        // Axis priority is imposed direction, then owner's gravity, then the stored axis when
        // there is no owner; NullArena suppression overrides all with DOWN.
        Direction requested = imposed != null ? imposed : owner == null
                ? state.axis : GravityPhysics.direction(owner);
        if (NullArena.suppresses(mob)) requested = Direction.DOWN;
        if (requested != state.axis) {
            Vec3 transformed = RotationUtil.getCenterAlignedPosition(
                    mob.getBoundingBox(), mob.getDimensions(mob.getPose()), requested);
            AABB box = RotationUtil.makeBoxFromDimensions(
                    mob.getDimensions(mob.getPose()), requested, transformed);
            // The axis changes only if the rotated box fits in loaded, collision-free space;
            // otherwise the old axis stays and the change is retried on the next call.
            if (loaded(level, box.inflate(0.05)) && level.noCollision(mob, box)) {
                state.axis = requested;
                // Stored motion and fluid state were measured in the old frame, so they are
                // cleared when the axis turns.
                state.expectedMotion = state.impulse = Vec3.ZERO;
                state.fluidUntil = -1;
                state.shorePending = false;
                CloneNavigation.forget(mob);
                // The no-gravity flag read before GravityPhysics.change is set again afterwards,
                // so hovering survives the axis change.
                boolean hovering = mob.isNoGravity();
                GravityPhysics.change(mob, requested);
                mob.setNoGravity(hovering);
                state.synced = true;
            }
        }
        // Entries created by prepareSpawn or here without an axis change have not yet been sent to
        // clients, so they are synced once.
        if (!state.synced) {
            PowerNetwork.syncGravity(mob);
            state.synced = true;
        }
        if (owner != null) CloneNavigation.avoid(mob, owner);
        return state;
    }

    /**
     * Supported slot behind the owner; hovering companions and swimmers may
     * fall back to a safe air point. Otherwise the mob keeps its position.
     */
    public static Vec3 followDestination(ServerPlayer owner, Mob mob, int index) {
        // A mob in a different level than its owner just holds its current position.
        if (owner.level() != mob.level()) return mob.position();
        Vec3 desired = supportedDestination(owner, mob, index);
        // Only a hovering ArmorCompanionEntity or a mob in water may use an air point; others keep
        // their position when no ground slot exists.
        if (desired == null && (mob instanceof ArmorCompanionEntity && mob.isNoGravity()
                || mob.isInWater())) {
            desired = CloneNavigation.safeAirPoint(mob, rearPoint(owner, mob, index));
        }
        return desired == null ? mob.position() : desired;
    }

    /**
     * Slot geometry: even slots go right and odd slots go left, with pairs spreading outward. Slot
     * 0 gives side 1.0 and back 2.5; slot 3 gives side -1.45 and back 3.2. With yaw 0, slot 0 maps
     * to local (1, 0, -2.5), behind the owner. The offset is rotated into world space through the
     * mob's gravity axis.
     */
    private static Vec3 rearPoint(ServerPlayer owner, Mob mob, int index) {
        Direction axis = GravityPhysics.direction(mob);
        int slot = Math.max(0, index);
        double yaw = Math.toRadians(owner.getYRot());
        double side = (slot % 2 == 0 ? 1 : -1) * (1.0 + (slot / 2) * 0.45);
        double back = 2.5 + (slot / 2) * 0.7;
        Vec3 local = new Vec3(Math.sin(yaw) * back + Math.cos(yaw) * side, 0.0,
                -Math.cos(yaw) * back + Math.sin(yaw) * side);
        // The base point is the owner's box aligned for the mob's dimensions on the mob's axis, so
        // offsets start from the owner's feet in that frame.
        Vec3 ownerFeet = RotationUtil.getCenterAlignedPosition(
                owner.getBoundingBox(), mob.getDimensions(mob.getPose()), axis);
        return ownerFeet.add(RotationUtil.vecPlayerToWorld(local, axis));
    }

    /**
     * Tries the rear slot first, then nearby owner-relative slots in a fixed
     * order; returns null when none of them has ground support.
     */
    private static Vec3 supportedDestination(ServerPlayer owner, Mob mob, int index) {
        Direction axis = GravityPhysics.direction(mob);
        int slot = Math.max(0, index);
        double yaw = Math.toRadians(owner.getYRot());
        double side = (slot % 2 == 0 ? 1 : -1) * (1.0 + (slot / 2) * 0.45);
        Vec3 ownerFeet = RotationUtil.getCenterAlignedPosition(
                owner.getBoundingBox(), mob.getDimensions(mob.getPose()), axis);
        Vec3 preferred = CloneNavigation.safeGroundPoint(
                mob, rearPoint(owner, mob, index), 1.05, 1.05);
        if (preferred != null) {
            return preferred;
        }
        // Up to 4 rear distances times 8 lateral offsets, 32 candidates in all. The slot's own
        // side offset comes first in each row, and the first candidate with safe ground wins.
        for (double localRear : new double[] { 2.5, 4.0, 1.5, 5.5 }) {
            for (double lateral : new double[] {
                    side, 0.0, 1.25, -1.25, 2.5, -2.5, 3.75, -3.75
            }) {
                // Same owner-yaw rotation as rearPoint, with localRear as the backward distance
                // and lateral as the sideways one.
                Vec3 local = new Vec3(
                        Math.cos(yaw) * lateral + Math.sin(yaw) * localRear, 0.0,
                        Math.sin(yaw) * lateral - Math.cos(yaw) * localRear);
                Vec3 candidate = ownerFeet.add(RotationUtil.vecPlayerToWorld(local, axis));
                Vec3 support = CloneNavigation.safeGroundPoint(
                        mob, candidate, 1.05, 1.05);
                if (support != null) {
                    return support;
                }
            }
        }
        return null;
    }

    /**
     * Only stores the goal; the movement itself happens later in travel.
     */
    public static void idleFollow(ServerPlayer owner, Mob mob, int index, double speed) {
        Following state = prepare(owner, mob, speed);
        if (state == null) return;
        state.following = true;
        state.combat = false;
        state.destination = followDestination(owner, mob, index);
    }

    /**
     * Without a live target in the same level, the mob falls back to following its owner, or stops
     * if it has no owner.
     */
    public static void combat(ServerPlayer owner, Mob mob, LivingEntity target,
                              int index, double speed) {
        if (target == null || !target.isAlive() || target.level() != mob.level()) {
            if (owner != null) idleFollow(owner, mob, index, speed);
            else stop(mob);
            return;
        }
        Following state = prepare(owner, mob, speed);
        if (state == null) return;
        state.following = false;
        state.combat = true;
        Direction gravity = GravityPhysics.direction(mob);
        // The goal is the target's position aligned for the mob's size on the mob's axis, and the
        // distance is measured horizontally in that frame.
        Vec3 goal = RotationUtil.getCenterAlignedPosition(
                target.getBoundingBox(), mob.getDimensions(mob.getPose()), gravity);
        Vec3 local = RotationUtil.vecWorldToPlayer(goal.subtract(mob.position()), gravity);
        boolean range = mob.getMainHandItem().is(Items.BOW)
                || mob.getMainHandItem().is(Items.CROSSBOW);
        boolean sees = mob.getSensing().hasLineOfSight(target);
        // Ranged mobs that see the target hold at 7 blocks. Others hold at half the summed widths,
        // but at least 0.8: widths 0.6 and 0.6 give 0.6, raised to 0.8.
        double stop = range && sees ? 7.0
                : Math.max(0.8, (mob.getBbWidth() + target.getBbWidth()) * 0.5);
        boolean canAttack = range || mob.isWithinMeleeAttackRange(target);
        // The mob holds position only when close enough, with line of sight and able to attack;
        // otherwise it keeps closing in.
        state.destination = local.horizontalDistance() < stop && sees && canAttack
                ? mob.position() : goal;
    }

    public static void guard(Mob mob, Vec3 anchor, int index, double speed) {
        Following state = prepare(null, mob, speed);
        if (state == null) return;
        // Eight posts 45 degrees apart at radius 4 around the anchor; floorMod maps index 9 to
        // post 1 and index -1 to post 7.
        double angle = Math.floorMod(index, 8) * Math.PI * 0.25;
        Vec3 offset = RotationUtil.vecPlayerToWorld(
                new Vec3(Math.cos(angle) * 4.0, 0.0, Math.sin(angle) * 4.0),
                GravityPhysics.direction(mob));
        Vec3 desired = CloneNavigation.safeGroundPoint(
                mob, anchor.add(offset), 1.05, 2.0);
        // With no safe ground at the post, the mob holds where it is.
        state.destination = desired == null ? mob.position() : desired;
        state.following = false;
        state.combat = false;
    }

    /**
     * The owner argument is not used; the ownerless overload clears the entry's owner, so owner
     * checks no longer apply to a guard.
     */
    public static void guard(ServerPlayer owner, Mob mob, Vec3 anchor, int index, double speed) {
        guard(mob, anchor, index, speed);
    }

    public static void moveGround(ServerPlayer owner, Mob mob, Vec3 destination, double speed) {
        Following state = prepare(owner, mob, speed);
        if (state == null) return;
        // A null destination with an owner falls back to follow slot 9; with no owner, the
        // destination stays null and move does nothing.
        state.destination = destination == null && owner != null
                ? followDestination(owner, mob, 9) : destination;
        // Combat follows from whether the mob currently has a target, which keeps navigation and
        // head rotation under vanilla control in fights.
        state.combat = mob.getTarget() != null;
        state.following = !state.combat;
        // Unlike the other refresh methods, this one steers immediately instead of waiting for
        // travel.
        move(mob, state);
    }

    /**
     * @return true when vanilla travel should be skipped for this tick.
     */
    public static boolean travel(Mob mob, Consumer<Vec3> nativeTravel, Runnable nativeFluidJump) {
        Following state = FOLLOWING.get(mob);
        if (state == null || mob.level().isClientSide()) return false;
        ServerPlayer owner = state.owner == null ? null : state.owner.get();
        // Entries are dropped when the level changed, the mob is gone, the stamp is over 2 ticks
        // old, or an owned entry lost its owner to collection, death or another level.
        if (state.level != mob.level() || mob.isRemoved() || !mob.isAlive()
                || now(state.level) - state.refreshed > 2
                || state.owner != null && (
                        owner == null || owner.level() != mob.level()
                                || !owner.isAlive())) {
            forget(mob);
            return false;
        }
        // Time-stopped mobs skip vanilla travel as well, so they do not move at all.
        if (TimeStop.pauseEntity(mob)) return true;
        // Suppression keeps the entry but clears its destination and lets vanilla move the mob.
        if (NullArena.suppresses(mob)
                || owner != null && PowerService.state(owner).suppressed()) {
            stop(mob);
            return false;
        }
        // Riding mobs keep vanilla travel.
        if (mob.isPassenger()) return false;
        if (swimmingOrExiting(mob, state)) {
            moveFluid(mob, state, nativeTravel, nativeFluidJump);
            return true;
        }
        // Lava and a missing destination are left to vanilla travel.
        if (mob.isInLava() || state.destination == null) return false;
        move(mob, state);
        return true;
    }

    /**
     * Runs the same checks as travel but changes no state; unlike travel, it reports false for a
     * time-stopped mob.
     */
    public static boolean controlsMovement(Mob mob) {
        Following state = FOLLOWING.get(mob);
        if (state == null || state.level != mob.level() || state.destination == null || mob.isInLava()
                || mob.isPassenger() || mob.isRemoved() || !mob.isAlive()
                || now(state.level) - state.refreshed > 2) {
            return false;
        }
        if (TimeStop.pauseEntity(mob) || NullArena.suppresses(mob)) return false;
        ServerPlayer owner = state.owner == null ? null : state.owner.get();
        // Ownerless entries, such as guards, count as controlled; owned ones need a live,
        // unsuppressed owner in the same level.
        return state.owner == null || owner != null && owner.level() == mob.level()
                && owner.isAlive() && !PowerService.state(owner).suppressed();
    }

    /**
     * True when both entities are controlled followers of the same owner.
     */
    public static boolean sharedOwnerPush(Entity first, Entity second) {
        // Client-side mobs never match, because the map is only filled on the server.
        if (!(first instanceof Mob firstMob) || !(second instanceof Mob secondMob)
                || firstMob.level() != secondMob.level() || firstMob.level().isClientSide()) {
            return false;
        }
        Following one = FOLLOWING.get(firstMob);
        Following two = FOLLOWING.get(secondMob);
        // Ownerless entries never match, so guards are not grouped with each other or with
        // followers.
        if (one == null || two == null || one.owner == null || two.owner == null
                || !controlsMovement(firstMob) || !controlsMovement(secondMob)) {
            return false;
        }
        ServerPlayer owner = one.owner.get();
        return owner != null && owner == two.owner.get();
    }

    /**
     * Decides whether fluid steering runs this tick: always in water, never in lava, and after
     * leaving water only while the shore exit is still pending.
     */
    private static boolean swimmingOrExiting(Mob mob, Following state) {
        if (mob.isInWater()) return true;
        if (mob.isInLava()) {
            state.fluidUntil = -1;
            state.shorePending = false;
            return false;
        }
        if (!state.shorePending) return false;
        // While airborne after leaving water, keep fluid movement until the grace window ends.
        if (!mob.onGround()) return mob.tickCount <= state.fluidUntil;
        // Safe ground under the mob ends the shore exit.
        if (CloneNavigation.safeGroundPoint(mob, mob.position(), 0.2, 1.05) != null) {
            state.fluidUntil = -1;
            state.shorePending = false;
            return false;
        }
        // Standing without safe support, the mob keeps fluid steering only while a supported shore
        // exit toward the destination exists.
        if (CloneNavigation.supportedShoreExit(mob, state.destination)) return true;
        state.fluidUntil = -1;
        state.shorePending = false;
        return false;
    }

    /**
     * The travel input is strafe, vertical and forward relative to the mob's facing, so the mob is
     * turned toward its waypoint before the input is built.
     */
    private static void moveFluid(Mob mob, Following state, Consumer<Vec3> nativeTravel,
                                  Runnable nativeFluidJump) {
        boolean water = mob.isInWater();
        if (water) {
            // Each tick in water renews a 12-tick grace window for the jump out onto the shore.
            state.fluidUntil = mob.tickCount + 12;
            state.shorePending = true;
        }
        Vec3 controlled = Vec3.ZERO;
        if (state.destination != null) {
            Vec3 waypoint = water
                    ? CloneNavigation.fluidWaypoint(mob, state.destination)
                    : CloneNavigation.fluidExitWaypoint(mob, state.destination);
            Vec3 direction = RotationUtil.vecWorldToPlayer(
                    waypoint.subtract(mob.position()), GravityPhysics.direction(mob));
            double distance = direction.horizontalDistance();
            if (distance > 0.06) {
                // atan2(-x, z) gives the yaw that faces the local offset: (0, 0, 1) gives 0
                // degrees and (1, 0, 0) gives -90 degrees.
                mob.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
                mob.yBodyRot = mob.getYRot();
                // In combat the head is left alone, so the mob keeps looking at its target.
                if (!state.combat) mob.yHeadRot = mob.getYRot();
                double vertical = water ? swimVertical(direction.y) : 0.0;
                controlled = new Vec3(0.0, vertical, state.speed);
                if (!water) {
                    // Out of water, only move forward onto supported ground.
                    Vec3 candidate = mob.position().add(RotationUtil.vecPlayerToWorld(
                            direction.x / distance * 1.1, 0.0,
                            direction.z / distance * 1.1,
                            GravityPhysics.direction(mob)));
                    if (CloneNavigation.safeGroundPoint(
                            mob, candidate, 1.05, 1.05) == null) {
                        controlled = Vec3.ZERO;
                    }
                }
            } else if (water && Math.abs(direction.y) > 0.025) {
                controlled = new Vec3(0.0, swimVertical(direction.y), 0.0);
            }
            // The speed attribute is scaled by the entry's speed; for example, 0.25 times 1.2
            // gives 0.3.
            mob.setSpeed((float) (Math.max(0.0,
                    mob.getAttributeValue(Attributes.MOVEMENT_SPEED)) * state.speed));
        }
        // The jump runs only when safe ground 1.1 blocks ahead lies higher in the gravity frame
        // and the mob is not already rising faster than 0.08, so jumps do not stack.
        if (water && controlled.y > 0.025 && !mob.isJumping()
                && state.destination != null) {
            // Jump out of the water when supported ground ahead lies higher.
            Direction axis = GravityPhysics.direction(mob);
            Vec3 toward = RotationUtil.vecWorldToPlayer(
                    state.destination.subtract(mob.position()), axis);
            double distance = toward.horizontalDistance();
            if (distance > 0.06) {
                Vec3 candidate = mob.position().add(RotationUtil.vecPlayerToWorld(
                        toward.x / distance * 1.1,
                        0.0, toward.z / distance * 1.1, axis));
                Vec3 support = CloneNavigation.safeGroundPoint(
                        mob, candidate, 1.05, 1.05);
                if (support != null && RotationUtil.vecWorldToPlayer(
                        support.subtract(mob.position()), axis).y > 0.025
                        && RotationUtil.vecWorldToPlayer(
                                mob.getDeltaMovement(), axis).y <= 0.08) {
                    nativeFluidJump.run();
                }
            }
        }
        // If the box swept by the current motion, inflated by 0.65, touches unloaded space, both
        // motion and input are cleared instead of moving into it.
        if (!loaded(state.level, mob.getBoundingBox()
                .expandTowards(mob.getDeltaMovement()).inflate(0.65))) {
            mob.setDeltaMovement(Vec3.ZERO);
            controlled = Vec3.ZERO;
        }
        // Outside combat, vanilla navigation is stopped so this steering is the only thing moving
        // the mob.
        if (!state.combat) mob.getNavigation().stop();
        nativeTravel.accept(controlled);
        // The fluid result is recorded as expected motion, so the next ground tick does not count
        // it as a push.
        state.expectedMotion = mob.getDeltaMovement();
        state.impulse = Vec3.ZERO;
    }

    /**
     * Returns 0 within a dead zone of 0.025; otherwise the magnitude is clamped to 0.5..1 with the
     * sign kept, so 0.1 gives 0.5 and -3 gives -1.
     */
    private static double swimVertical(double localY) {
        if (Math.abs(localY) <= 0.025) return 0.0;
        return Math.copySign(Math.clamp(Math.abs(localY), 0.5, 1.0), localY);
    }

    /**
     * Steps toward the waypoint, capped by the speed attribute times the entry's speed. For
     * example, a maximum of 0.3 with 0.2 left gives a step of 0.2, so the mob does not overshoot.
     */
    private static void move(Mob mob, Following state) {
        if (TimeStop.pauseEntity(mob) || state.destination == null) return;
        Direction axis = GravityPhysics.direction(mob);
        // Free 3D flight is used only by a hovering ArmorCompanionEntity that lacks safe ground
        // under itself or at its destination.
        ArmorCompanionEntity airborne = (mob instanceof ArmorCompanionEntity companion
                && mob.isNoGravity()
                && (CloneNavigation.safeGroundPoint(mob, mob.position(), 1.05, 2.5) == null
                || CloneNavigation.safeGroundPoint(
                        mob, state.destination, 1.05, 2.5) == null))
                ? companion : null;
        Vec3 waypoint = airborne == null
                ? CloneNavigation.waypoint(mob, state.destination)
                : CloneNavigation.airWaypoint(airborne, state.destination);
        Vec3 local = RotationUtil.vecWorldToPlayer(waypoint.subtract(mob.position()), axis);
        // Ground movement uses horizontal distance only; flight uses the full 3D distance.
        double distance = airborne == null ? local.horizontalDistance() : local.length();
        double maximum = Math.max(0.0, mob.getAttributeValue(Attributes.MOVEMENT_SPEED)) * state.speed;
        double desired = distance < 0.06 ? 0.0 : Math.min(maximum, distance);

        Vec3 currentLocal = RotationUtil.vecWorldToPlayer(mob.getDeltaMovement(), axis);
        Vec3 expectedLocal = RotationUtil.vecWorldToPlayer(state.expectedMotion, axis);
        // A push is the gap between the actual motion and the motion left last tick; the vertical
        // part counts only when flying, since gravity changes it on the ground.
        Vec3 displacement = new Vec3(
                currentLocal.x - expectedLocal.x,
                airborne != null ? currentLocal.y - expectedLocal.y : 0.0,
                currentLocal.z - expectedLocal.z);
        // Collect external pushes that differ noticeably from the expected motion.
        if (displacement.lengthSqr() > 0.025 * 0.025) {
            state.impulse = state.impulse.add(displacement);
        }

        // The unit direction to the waypoint is scaled by the step, and it is zero when the step
        // is 0, so distance is never divided when it is below 0.06.
        Vec3 controlled = new Vec3(desired == 0.0 ? 0.0 : local.x / distance * desired,
                airborne != null && desired > 0.0
                        ? local.y / distance * desired : 0.0,
                desired == 0.0 ? 0.0 : local.z / distance * desired);
        // On the ground, advanceSafe can cancel the horizontal step, for example before an unsafe
        // advance.
        if (airborne == null && !CloneNavigation.advanceSafe(mob, controlled)) {
            controlled = Vec3.ZERO;
        }
        // Flight takes its vertical speed from steering; otherwise the current vertical speed
        // carries on and is changed by hovering, levitation, slow falling or gravity.
        double verticalLocal = airborne != null ? controlled.y : currentLocal.y;
        if (airborne == null) {
            if (mob.isNoGravity()) {
                // Hover slightly above nearby ground, otherwise sink.
                Vec3 support = CloneNavigation.safeGroundPoint(
                        mob, mob.position(), 1.05, 2.5);
                if (support != null && Math.abs(verticalLocal) < 0.2) {
                    Vec3 drop = RotationUtil.vecWorldToPlayer(
                            support.subtract(mob.position()), axis);
                    // Aims 0.18 above the support, changing by at most 0.12 per tick: support 0.5
                    // below gives -0.32, clamped to -0.12.
                    verticalLocal = Math.clamp(drop.y + 0.18, -0.12, 0.12);
                    // Allow a bounded climb toward a higher waypoint.
                    if (desired > 0.0 && local.y > 0.2) {
                        // A higher waypoint may raise the climb to local.y + 0.18, but no more
                        // than 0.35 per tick.
                        verticalLocal = Math.max(verticalLocal,
                                Math.min(0.35, local.y + 0.18));
                    }
                } else {
                    // Without support, or when already moving fast vertically, the mob speeds up
                    // downward by 0.08 per tick, down to a limit of -0.6.
                    verticalLocal = Math.max(-0.6, verticalLocal - 0.08);
                }
            } else if (mob.hasEffect(MobEffects.LEVITATION)) {
                // Levitation eases 20% of the remaining gap per tick toward 0.05 times (amplifier
                // + 1); amplifier 0 targets 0.05.
                double target = 0.05 * (mob.getEffect(MobEffects.LEVITATION).getAmplifier() + 1);
                verticalLocal += (target - verticalLocal) * 0.2;
            } else if (verticalLocal <= 0.0 && mob.hasEffect(MobEffects.SLOW_FALLING)) {
                // Slow falling applies only while not rising and caps the added fall at 0.01 per
                // tick.
                double fall = Math.min(0.01, mob.getGravity());
                verticalLocal -= fall;
            } else {
                verticalLocal -= mob.getGravity();
            }
        }
        // Jumps when the waypoint is more than 0.6 above, or more than 0.1 above while blocked
        // sideways. Motion is set first so jumpFromGround builds on it, and its sideways boost
        // goes into impulse so it fades out.
        if (airborne == null && mob.onGround() && desired > 0.0
                && (local.y > 0.6
                || mob.horizontalCollision && local.y > 0.1)) {
            // Use the vanilla jump and keep its horizontal boost as an impulse.
            mob.setDeltaMovement(RotationUtil.vecPlayerToWorld(
                    currentLocal.x, verticalLocal, currentLocal.z, axis));
            mob.jumpFromGround();
            Vec3 jumpedLocal = RotationUtil.vecWorldToPlayer(
                    mob.getDeltaMovement(), axis);
            verticalLocal = jumpedLocal.y;
            state.impulse = state.impulse.add(
                    jumpedLocal.x - currentLocal.x, 0.0,
                    jumpedLocal.z - currentLocal.z);
        }
        // Impulse is added on top of steering; its vertical part counts only in flight.
        Vec3 totalLocal = new Vec3(controlled.x + state.impulse.x,
                verticalLocal + (airborne != null ? state.impulse.y : 0.0),
                controlled.z + state.impulse.z);
        Vec3 total = RotationUtil.vecPlayerToWorld(totalLocal, axis);
        // If the full move would reach unloaded space, the sideways part is dropped; if even the
        // vertical part would, the mob stops instead.
        if (!loaded(state.level, mob.getBoundingBox().expandTowards(total).inflate(0.05))) {
            totalLocal = new Vec3(0.0, verticalLocal, 0.0);
            total = RotationUtil.vecPlayerToWorld(totalLocal, axis);
            if (!loaded(state.level, mob.getBoundingBox().expandTowards(total).inflate(0.05))) {
                stop(mob);
                return;
            }
        }
        if (!state.combat) mob.getNavigation().stop();
        mob.setDeltaMovement(total);
        // Motion is read back after the move so any parts that collision clipped are not carried
        // into the next tick.
        mob.move(MoverType.SELF, total);
        Vec3 clippedLocal = RotationUtil.vecWorldToPlayer(mob.getDeltaMovement(), axis);
        // Damp the resulting motion for the next tick.
        state.expectedMotion = RotationUtil.vecPlayerToWorld(
                clippedLocal.x * 0.6, clippedLocal.y * 0.98,
                clippedLocal.z * 0.6, axis);
        // The damped motion becomes next tick's baseline for push detection; for example, a
        // clipped sideways speed of 0.3 is kept as 0.18.
        mob.setDeltaMovement(state.expectedMotion);
        // Pushes fade geometrically: 0.5 becomes 0.3, then 0.18.
        state.impulse = state.impulse.scale(0.6);
        // Outside combat, the mob faces its waypoint only once the waypoint is more than 0.1 away,
        // so it does not spin in place.
        if (!state.combat && distance > 0.1) {
            mob.setYRot((float) Math.toDegrees(Math.atan2(-local.x, local.z)));
            mob.yHeadRot = mob.getYRot();
            mob.yBodyRot = mob.getYRot();
        }
    }

    /**
     * A box counts as loaded only inside the world border, inside the build height at both
     * corners, and with every chunk column it overlaps present.
     */
    private static boolean loaded(ServerLevel level, AABB box) {
        if (!level.getWorldBorder().isWithinBounds(box)
                || !level.isInWorldBounds(BlockPos.containing(
                        box.minX, box.minY, box.minZ))
                || !level.isInWorldBounds(BlockPos.containing(
                        box.maxX - 1.0E-7, box.maxY - 1.0E-7,
                        box.maxZ - 1.0E-7))) {
            return false;
        }
        // Shifting the block coordinate right by 4 gives the chunk coordinate; a box from x 15.5
        // to 16.0 covers chunk 0 only.
        int minX = Mth.floor(box.minX) >> 4;
        int maxX = Mth.floor(box.maxX - 1.0E-7) >> 4;
        int minZ = Mth.floor(box.minZ) >> 4;
        int maxZ = Mth.floor(box.maxZ - 1.0E-7) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.hasChunkAt(new BlockPos(
                        x * 16, Mth.floor(box.minY), z * 16))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Keeps the entry but clears its goal, so travel returns to vanilla movement. The stamp is
     * refreshed so the entry is not treated as stale at once.
     */
    public static void stop(Mob mob) {
        Following state = FOLLOWING.get(mob);
        if (state != null) {
            state.destination = null;
            state.impulse = Vec3.ZERO;
            // Current motion becomes the baseline, so it is not read as a push if steering
            // resumes.
            state.expectedMotion = mob.getDeltaMovement();
            state.refreshed = now(state.level);
        }
        mob.getNavigation().stop();
        CloneNavigation.forget(mob);
    }

    /**
     * Removes the entry and the CloneNavigation data, and stops pathfinding.
     */
    public static void forget(Mob mob) {
        Following previous = FOLLOWING.remove(mob);
        CloneNavigation.forget(mob);
        mob.getNavigation().stop();
        if (previous == null || mob.isRemoved() || !(mob.level() instanceof ServerLevel)) return;
        // This check runs after removal, so this class's direction() no longer reports the entry's
        // axis. If the mob's reported direction differs from that axis, it is applied again and
        // the no-gravity flag is kept.
        if (previous.axis != GravityPhysics.direction(mob)) {
            boolean hovering = mob.isNoGravity();
            GravityPhysics.change(mob, GravityPhysics.direction(mob));
            mob.setNoGravity(hovering);
        }
    }

    /**
     * On unload, only removed or dead mobs lose their entry; a live mob keeps it, and the level
     * and staleness checks handle it later.
     */
    private static void detach(Mob mob) {
        CloneNavigation.forget(mob);
        if (mob.isRemoved() || !mob.isAlive()) {
            FOLLOWING.remove(mob);
            mob.getNavigation().stop();
        }
    }

    public static void avoidOwner(Mob mob, ServerPlayer owner) {
        CloneNavigation.avoid(mob, owner);
    }

    /**
     * Empties both this map and CloneNavigation's state; it runs when the server stops.
     */
    public static void clear() {
        FOLLOWING.clear();
        CloneNavigation.clear();
    }

    /**
     * Not instantiable; all access is static.
     */
    private SummonNavigation() {}
}
