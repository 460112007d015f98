/*
 * Plans and follows movement routes for mobs in each mob's own gravity frame, where local y points
 * away from gravity. Ground movement runs waypoint, then requestPlan, then plan. The planner first
 * tries a straight sampled line and otherwise runs an A* search over a one-block grid. It tests
 * each foot position with safeGroundPoint and each hop with transition. Air and water movement
 * runs clearWaypoint, then planAir, which searches a 3D grid using airTransition. Both modes share
 * one Route per mob in ROUTES, switched by its air flag. Callers are expected to ask for a
 * waypoint every tick, and planning only runs on ticks where the mob id plus tick count is
 * divisible by 5.
 */
package com.symetec.crystalbound.power;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Ground and air route planning for mobs, relative to each mob's gravity direction. */
public final class CloneNavigation {
    /**
     * Limit, in blocks of gravity-local offset from the start, for grid searches, direct lines and
     * the horizon point used for far goals.
     */
    private static final int SEARCH_RADIUS = 12;
    /**
     * Maximum nodes each A* search expands; past that the closest node found so far becomes the
     * route's end.
     */
    private static final int MAX_NODES = 192;
    /**
     * Used as both the upward and downward ground-search range for a walking step.
     */
    private static final double MAX_STEP = 1.05;

    /**
     * Grid offset from the search start in local x/z, plus height relative to the start in quarter
     * blocks.
     */
    private record Key(int x, int z, int height) {}
    /**
     * Cache key for one ground probe; records give it value-based equals and hashCode.
     */
    private record GroundProbe(Vec3 feet, double up, double down) {}
    /**
     * cost is the path length so far, estimate is the heuristic to the goal, and parent links back
     * toward the start.
     */
    private record Node(Key key, Vec3 feet, double cost, double estimate, Node parent) {}
    private record AirKey(int x, int y, int z) {}
    private record AirNode(AirKey key, Vec3 feet, double cost, double estimate, AirNode parent) {}
    /**
     * Per-mob route state; planned means a plan ran even if it produced no points, and air marks
     * which planner built the points.
     */
    private static final class Route {
        final ArrayDeque<Vec3> points = new ArrayDeque<>();
        Vec3 goal = Vec3.ZERO;
        Direction gravity = Direction.DOWN;
        Level level;
        java.lang.ref.WeakReference<Entity> avoid;
        boolean planned;
        boolean air;
        int plannedAt;
        int checkedAt;
    }
    /**
     * Weak keys let an entry disappear once the mob is no longer referenced elsewhere, and clear
     * or forget remove entries explicitly.
     */
    private static final Map<Mob, Route> ROUTES = new WeakHashMap<>();
    /**
     * Lives for one plan call, so repeated probes at the same feet and ranges are computed once
     * and never reused across ticks.
     */
    private static final class Search {
        final Mob entity;
        final Map<GroundProbe, Vec3> ground = new HashMap<>();

        Search(Mob entity) {
            this.entity = entity;
        }

        Vec3 ground(Vec3 feet, double up, double down) {
            GroundProbe key = new GroundProbe(feet, up, down);
            // containsKey is checked instead of testing get for null because a null result (no
            // ground) is cached too and must not be recomputed.
            if (ground.containsKey(key)) return ground.get(key);
            Vec3 result = safeGroundPoint(entity, feet, up, down);
            ground.put(key, result);
            return result;
        }
    }

    /**
     * True only when the box is inside the world border and build height and every chunk it
     * touches is loaded.
     */
    private static boolean loaded(ServerLevel level, AABB box) {
        if (!level.getWorldBorder().isWithinBounds(box)
                || !level.isInWorldBounds(BlockPos.containing(box.minX, box.minY, box.minZ))
                || !level.isInWorldBounds(BlockPos.containing(box.maxX - 1.0e-7, box.maxY - 1.0e-7, box.maxZ - 1.0e-7))) return false;
        // The 1.0e-7 keeps a box whose max edge lies exactly on a chunk line out of the next
        // chunk; for example minX 15.3 and maxX 32.0 scan chunk columns 0 and 1 only.
        for (int x = Mth.floor(box.minX) >> 4; x <= Mth.floor(box.maxX - 1.0e-7) >> 4; x++)
            for (int z = Mth.floor(box.minZ) >> 4; z <= Mth.floor(box.maxZ - 1.0e-7) >> 4; z++)
                if (!level.hasChunkAt(new BlockPos(x * 16, Mth.floor(box.minY), z * 16))) return false;
        return true;
    }
    public static void clear() { ROUTES.clear(); }
    public static void forget(Mob entity) { ROUTES.remove(entity); }

    /**
     * Sets the entity whose box this mob must keep clear of; passing null removes the constraint.
     */
    public static void avoid(Mob entity, Entity owner) {
        Route route = ROUTES.computeIfAbsent(entity, ignored -> new Route());
        // The same owner, including null against null, keeps the current route; any change drops
        // its points and forces a replan.
        if ((route.avoid == null ? null : route.avoid.get()) == owner) return;
        route.avoid = owner == null ? null : new java.lang.ref.WeakReference<>(owner);
        route.points.clear();
        route.planned = false;
    }

    private static boolean ownerClear(Mob entity, AABB box) {
        Route route = ROUTES.get(entity);
        Entity owner = route == null || route.avoid == null ? null : route.avoid.get();
        // With no owner, a removed owner or an owner in another level, nothing needs avoiding.
        if (owner == null || owner.level() != entity.level() || owner.isRemoved()) return true;
        AABB clearance = owner.getBoundingBox().inflate(0.18);
        // The owner's box is inflated by 0.18, and a box that hits it is still allowed while the
        // mob already overlaps it, so the mob is not frozen once touching.
        return !box.intersects(clearance) || entity.getBoundingBox().intersects(clearance);
    }

    /**
     * Builds the mob's box at the given feet, oriented for its current gravity direction.
     */
    private static AABB body(Mob entity, Vec3 feet) { return com.bridaza.gravitychanger.util.RotationUtil.makeBoxFromDimensions(entity.getDimensions(entity.getPose()), GravityPhysics.direction(entity), feet); }
    private static boolean dangerous(BlockState state) {
        return state.getFluidState().is(FluidTags.LAVA) || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS) || state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.WITHER_ROSE);
    }

    /**
     * A body position is usable when it is loaded with a 0.12 margin, collision-free, keeps clear
     * of the avoided owner and touches no dangerous block.
     */
    private static boolean safeBody(Mob entity, Vec3 feet) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        AABB box = body(entity, feet);
        if (!loaded(level, box.inflate(0.12)) || !level.noCollision(entity, box) || !ownerClear(entity, box)) return false;
        // The hazard scan widens the box by 0.1 on world x and z, so blocks just beside the body
        // count.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX - 0.1, box.minY, box.minZ - 0.1), BlockPos.containing(box.maxX + 0.1, box.maxY, box.maxZ + 0.1)))
            if (dangerous(level.getBlockState(pos))) return false;
        return true;
    }

    /**
     * Returns the same feet or null, so callers can treat it like the ground variant.
     */
    public static Vec3 safeAirPoint(Mob entity, Vec3 feet) {
        return safeBody(entity, feet) ? feet : null;
    }

    /**
     * Finds standing feet near desired by probing down the gravity axis from maxUp above to
     * maxDown below, or returns null.
     */
    public static Vec3 safeGroundPoint(Mob entity, Vec3 desired, double maxUp, double maxDown) {
        // Mobs of CloneEntity type whose mode is not HUMANOID never get ground points, and neither
        // do mobs off a server level.
        if ((entity instanceof CloneEntity clone && clone.mode() != CloneEntity.Mode.HUMANOID)
                || !(entity.level() instanceof ServerLevel level)) return null;
        Direction gravity = GravityPhysics.direction(entity);
        // Probes at the centre and four corners just outside half the mob's width, so each edge of
        // its footprint needs support.
        double radius = entity.getBbWidth() * 0.5 + 0.015;
        double highest = -Double.MAX_VALUE;
        double lowest = Double.MAX_VALUE;
        for (Vec3 offset : List.of(Vec3.ZERO, new Vec3(radius, 0.0, radius), new Vec3(radius, 0.0, -radius),
                new Vec3(-radius, 0.0, radius), new Vec3(-radius, 0.0, -radius))) {
            Vec3 horizontal = desired.add(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(offset, gravity));
            Vec3 from = horizontal.add(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(new Vec3(0.0, maxUp + 0.015, 0.0), gravity));
            Vec3 to = horizontal.add(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(new Vec3(0.0, -maxDown - 0.015, 0.0), gravity));
            // An unloaded probe line rejects the whole point rather than reading ungenerated
            // terrain.
            if (!loaded(level, new AABB(from, to).inflate(0.015))) return null;
            BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            Vec3 surface = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : null;
            Direction face = surface == null ? null : hit.getDirection();
            boolean hazard = surface != null && dangerous(level.getBlockState(hit.getBlockPos()));
            // An entity collision shape nearer to the probe start than the block hit replaces it,
            // and such a surface never counts as a hazard.
            for (VoxelShape shape : level.getEntityCollisions(entity, new AABB(from, to).inflate(0.015))) {
                BlockHitResult entityHit = shape.clip(from, to, BlockPos.ZERO);
                if (entityHit != null && (surface == null || from.distanceToSqr(entityHit.getLocation()) < from.distanceToSqr(surface))) {
                    surface = entityHit.getLocation();
                    face = entityHit.getDirection();
                    hazard = false;
                }
            }
            // The hit face must face against gravity, so hitting a wall side or a ceiling
            // underside, hitting nothing, or landing on a hazard all fail.
            if (surface == null || face != gravity.getOpposite() || hazard) return null;
            // Height of the surface above desired in the local frame; with 0.025 slack it must
            // stay inside the search range.
            double height = com.bridaza.gravitychanger.util.RotationUtil.vecWorldToPlayer(surface.subtract(desired), gravity).y;
            if (height > maxUp + 0.025 || height < -maxDown - 0.025) return null;
            highest = Math.max(highest, height);
            lowest = Math.min(lowest, height);
        }
        // A footprint whose support heights differ by more than 1.075 (MAX_STEP plus that 0.025
        // slack) is rejected as straddling too tall a step.
        if (highest - lowest > 1.075) return null;
        // Feet go on the highest support plus 0.001; for example a centre at height 0 with one
        // corner on a 0.5 slab gives feet at 0.501.
        Vec3 feet = desired.add(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(new Vec3(0.0, highest + 0.001, 0.0), gravity));
        // The block 0.2 below the feet is checked separately for hazards because the probes only
        // see the block they hit.
        Vec3 contact = feet.add(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(new Vec3(0.0, -0.2, 0.0), gravity));
        if (!loaded(level, new AABB(feet, contact).inflate(0.015))
                || dangerous(level.getBlockState(BlockPos.containing(contact)))) return null;
        return safeBody(entity, feet) ? feet : null;
    }

    private static boolean transition(Mob entity, Vec3 from, Vec3 to) {
        return transition(entity, from, to, null);
    }
    /**
     * Checks that the mob can walk from one ground point to another; search, when given, reuses
     * that plan's cached probes.
     */
    private static boolean transition(Mob entity, Vec3 from, Vec3 to, Search search) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        Vec3 local = com.bridaza.gravitychanger.util.RotationUtil.vecWorldToPlayer(to.subtract(from), GravityPhysics.direction(entity));
        // A climb or drop steeper than 1.075 local blocks fails at once.
        if (Math.abs(local.y) > 1.075) return false;
        // For a diagonal hop, both axis-aligned corners need ground, so the mob cannot cut between
        // two unsupported orthogonal cells.
        if (Math.abs(local.x) > 1.0e-6 && Math.abs(local.z) > 1.0e-6) {
            for (Vec3 offset : List.of(new Vec3(local.x, 0.0, 0.0), new Vec3(0.0, 0.0, local.z))) {
                Vec3 corner = from.add(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(offset, GravityPhysics.direction(entity)));
                Vec3 grounded = search == null ? safeGroundPoint(entity, corner, MAX_STEP, MAX_STEP) : search.ground(corner, MAX_STEP, MAX_STEP);
                if (grounded == null) return false;
            }
        }
        // The swept body is raised by the climb height plus 0.015, so it clears the step and does
        // not scrape the floor; a descent only lifts by 0.015.
        double lift = Math.max(0.0, local.y) + 0.015;
        Vec3 elevated = from.add(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(new Vec3(0.0, lift, 0.0), GravityPhysics.direction(entity)));
        // The body is swept only horizontally from the raised start, covering every position it
        // occupies along the hop.
        AABB swept = body(entity, elevated).expandTowards(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(new Vec3(local.x, 0.0, local.z), GravityPhysics.direction(entity)));
        if (!loaded(level, swept.inflate(0.12)) || !level.noCollision(entity, swept) || !ownerClear(entity, swept)) return false;
        // Ground at the quarter, half and three-quarter points must exist, so a hop over a gap
        // fails even if both ends stand.
        for (double part : new double[] { 0.25, 0.5, 0.75 }) {
            Vec3 middle = from.lerp(to, part);
            Vec3 grounded = search == null ? safeGroundPoint(entity, middle, MAX_STEP, MAX_STEP) : search.ground(middle, MAX_STEP, MAX_STEP);
            if (grounded == null) return false;
        }
        return true;
    }

    /**
     * Horizontal distance plus half the vertical difference, both in the local frame; a local
     * offset of (3, 2, 4) gives 5 + 1 = 6.
     */
    private static double heuristic(Mob entity, Vec3 at, Vec3 goal) {
        Vec3 local = com.bridaza.gravitychanger.util.RotationUtil.vecWorldToPlayer(goal.subtract(at), GravityPhysics.direction(entity));
        return Math.hypot(local.x, local.z) + Math.abs(local.y) * 0.5;
    }

    /**
     * Tries a straight walk split into samples at most 0.75 blocks apart; points are added to the
     * route only if every sample and hop succeeds.
     */
    private static boolean directRoute(Mob entity, Vec3 start, Vec3 goal, Route route, Search search) {
        Vec3 delta = com.bridaza.gravitychanger.util.RotationUtil.vecWorldToPlayer(goal.subtract(start), GravityPhysics.direction(entity));
        double length = delta.horizontalDistance();
        if (length > SEARCH_RADIUS) return false;
        // A horizontal length of 3.0 gives 4 samples, and a zero length still gives 1, so the goal
        // itself is probed.
        int steps = Math.max(1, (int) Math.ceil(length / 0.75));
        ArrayList<Vec3> points = new ArrayList<>();
        Vec3 previous = start;
        for (int step = 1; step <= steps; step++) {
            // Each sample keeps the previous point's local height, so the ground search follows
            // slopes instead of staying at the start height.
            Vec3 local = com.bridaza.gravitychanger.util.RotationUtil.vecWorldToPlayer(previous.subtract(start), GravityPhysics.direction(entity));
            Vec3 requested = start.add(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(new Vec3(
                    delta.x * step / steps, local.y, delta.z * step / steps), GravityPhysics.direction(entity)));
            Vec3 next = search.ground(requested, MAX_STEP, MAX_STEP);
            if (next == null || !transition(entity, previous, next, search)) return false;
            points.add(next);
            previous = next;
        }
        // The last point must end within 0.2 local blocks of the goal's height, otherwise the line
        // reached a different level.
        if (Math.abs(com.bridaza.gravitychanger.util.RotationUtil.vecWorldToPlayer(previous.subtract(goal), GravityPhysics.direction(entity)).y) > 0.2)
            return false;
        route.points.addAll(points);
        return true;
    }

    /**
     * Records the plan state up front, so an early return still leaves planned set and stops a
     * replan until the throttle allows one.
     */
    private static void plan(Mob entity, Vec3 desired, Route route) {
        route.points.clear();
        route.goal = desired;
        route.gravity = GravityPhysics.direction(entity);
        route.level = entity.level();
        route.planned = true;
        route.air = false;
        route.plannedAt = entity.tickCount;
        route.checkedAt = entity.tickCount;
        Search search = new Search(entity);
        // The start probe searches only 0.2 up but 2.0 down, so a mob briefly off the ground still
        // finds the floor below it.
        Vec3 start = search.ground(entity.position(), 0.2, 2.0);
        if (start == null) return;
        Vec3 goal = search.ground(desired, MAX_STEP, MAX_STEP);
        if (goal == null) return;
        // A straight route that works skips the grid search entirely.
        if (directRoute(entity, start, goal, route, search)) return;
        Vec3 delta = com.bridaza.gravitychanger.util.RotationUtil.vecWorldToPlayer(goal.subtract(start), GravityPhysics.direction(entity));
        // For a goal beyond the search radius, a direct line to the point 12 blocks along the way
        // is tried next.
        if (delta.horizontalDistance() > SEARCH_RADIUS) {
            double scale = SEARCH_RADIUS / delta.horizontalDistance();
            Vec3 horizon = search.ground(start.add(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(new Vec3(delta.x * scale, 0.0, delta.z * scale), GravityPhysics.direction(entity))), MAX_STEP, MAX_STEP);
            if (horizon != null && directRoute(entity, start, horizon, route, search)) return;
        }
        // Snaps the start to the centre of its block in local x/z, so grid nodes one block apart
        // land on block centres; the centred point is kept as a waypoint when it differs.
        Vec3 localStart = com.bridaza.gravitychanger.util.RotationUtil.vecWorldToPlayer(start, GravityPhysics.direction(entity));
        Vec3 centered = com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(new Vec3(
                Math.floor(localStart.x) + 0.5, localStart.y, Math.floor(localStart.z) + 0.5), GravityPhysics.direction(entity));
        Vec3 centeredGround = search.ground(centered, MAX_STEP, MAX_STEP);
        if (centeredGround != null && transition(entity, start, centeredGround, search)) {
            if (start.distanceToSqr(centeredGround) > 1.0e-6) route.points.addLast(centeredGround);
            start = centeredGround;
        }
        // Keys are offsets from this start, so the search is bounded to a square of 25 by 25
        // columns around it.
        Key startKey = new Key(0, 0, 0);
        Node first = new Node(startKey, start, 0.0, heuristic(entity, start, goal), null);
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(queued -> queued.cost + queued.estimate));
        open.add(first);
        HashMap<Key, Double> costs = new HashMap<>();
        costs.put(startKey, 0.0);
        Node best = first;
        int visited = 0;
        while (!open.isEmpty() && visited++ < MAX_NODES) {
            Node current = open.remove();
            // Skips queue entries made stale by a cheaper path found later to the same key.
            if (current.cost > costs.getOrDefault(current.key, Double.MAX_VALUE) + 1.0e-6) continue;
            // best tracks the node closest to the goal, so a partial route is still returned when
            // the search runs out.
            if (current.estimate < best.estimate) best = current;
            // Within 0.55 of the goal by the heuristic counts as arrived.
            if (current.estimate < 0.55) {
                best = current;
                break;
            }
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                if (x == 0 && z == 0) continue;
                int nx = current.key.x + x, nz = current.key.z + z;
                // Neighbours past 12 columns from the start on either axis are not explored.
                if (Math.abs(nx) > SEARCH_RADIUS || Math.abs(nz) > SEARCH_RADIUS) continue;
                Vec3 requested = current.feet.add(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(new Vec3(x, 0.0, z), GravityPhysics.direction(entity)));
                Vec3 next = search.ground(requested, MAX_STEP, MAX_STEP);
                if (next == null) continue;
                double height = com.bridaza.gravitychanger.util.RotationUtil.vecWorldToPlayer(next.subtract(start), GravityPhysics.direction(entity)).y;
                // Height is rounded to quarter blocks, so the same column on two levels, such as
                // under a ledge, gives separate keys.
                Key key = new Key(nx, nz, (int) Math.round(height * 4.0));
                // Step length plus 0.4 per block of height change; a diagonal step up half a block
                // costs about 1.414 + 0.2.
                double cost = current.cost + Math.hypot(x, z) + Math.abs(height - current.key.height * 0.25) * 0.4;
                // The cheap cost comparison runs before transition, which probes and sweeps the
                // world.
                if (cost >= costs.getOrDefault(key, Double.MAX_VALUE) - 1.0e-6 || !transition(entity, current.feet, next, search)) continue;
                costs.put(key, cost);
                open.add(new Node(key, next, cost, heuristic(entity, next, goal), current));
            }
        }
        ArrayDeque<Vec3> reversed = new ArrayDeque<>();
        // Walks parent links back from best; the start node has no parent and is left out.
        for (Node node = best; node.parent != null; node = node.parent) reversed.addFirst(node.feet);
        route.points.addAll(reversed);
        // The exact goal is appended only when best is close and the last hop to it is walkable.
        if (best.estimate < 1.5 && transition(entity, best.feet, goal, search)) route.points.addLast(goal);
    }

    /**
     * Runs plan only on ticks where id plus tick is a multiple of 5, spreading mobs over ticks,
     * and then at most once per 5 ticks; id 7 at tick 13 gives 20, which plans.
     */
    private static void requestPlan(Mob entity, Vec3 desired, Route route) {
        if ((entity.getId() + entity.tickCount) % 5 != 0) return;
        if (!route.planned || entity.tickCount - route.plannedAt >= 5) plan(entity, desired, route);
    }

    /**
     * Returns the next ground point the mob should head to, or its own position when there is
     * nothing to follow.
     */
    public static Vec3 waypoint(Mob entity, Vec3 desired) {
        if (entity.isRemoved() || !entity.isAlive() || !(entity.level() instanceof ServerLevel)
                || (entity instanceof CloneEntity clone && clone.mode() != CloneEntity.Mode.HUMANOID)) {
            forget(entity); return entity.position();
        }
        Route route = ROUTES.computeIfAbsent(entity, ignored -> new Route());
        // A route counts as changed after air mode, a level or gravity change, or a goal that
        // moved more than 3 blocks.
        boolean changed = route.air || route.level != entity.level() || route.gravity != GravityPhysics.direction(entity)
                || route.goal.distanceToSqr(desired) > 9.0;
        // Leaving air mode clears planned so the ground planner runs when allowed.
        if (route.air) { route.air = false; route.planned = false; }
        if (changed) route.points.clear();
        // Replans every 20 ticks, or sooner after hitting something sideways once 5 ticks have
        // passed, subject to requestPlan's throttle.
        if (!route.planned || changed || entity.tickCount - route.plannedAt >= 20) requestPlan(entity, desired, route);
        else if (entity.horizontalCollision && entity.tickCount - route.plannedAt >= 5) requestPlan(entity, desired, route);
        // Pops points the mob has reached, within about 0.37 blocks horizontally and 0.65
        // vertically.
        while (!route.points.isEmpty()) {
            Vec3 delta = com.bridaza.gravitychanger.util.RotationUtil.vecWorldToPlayer(route.points.getFirst().subtract(entity.position()), GravityPhysics.direction(entity));
            if (delta.horizontalDistanceSqr() > 0.14 || Math.abs(delta.y) > 0.65) break;
            // A reached point is kept until the hop from the mob's ground to the following point
            // is walkable, so the mob does not aim past a corner early.
            if (route.points.size() > 1) {
                Iterator<Vec3> points = route.points.iterator(); points.next(); Vec3 following = points.next();
                Vec3 from = safeGroundPoint(entity, entity.position(), MAX_STEP, 2.0);
                if (from == null || !transition(entity, from, following)) break;
            }
            route.points.removeFirst();
        }
        // An empty route asks for a fresh plan; returning the mob's position means standing still.
        if (route.points.isEmpty()) {
            if (!route.planned || route.goal.distanceToSqr(desired) > 0.15 || entity.tickCount - route.plannedAt >= 5) requestPlan(entity, desired, route);
            if (route.points.isEmpty()) return entity.position();
        }
        Vec3 next = route.points.getFirst();
        // The head point must still have ground within 0.1 up and 1.05 down, and every 5 ticks the
        // hop to it is rechecked from the mob's current ground.
        boolean invalid = safeGroundPoint(entity, next, 0.1, MAX_STEP) == null;
        if (!invalid && entity.tickCount - route.checkedAt >= 5) {
            route.checkedAt = entity.tickCount;
            // When the mob has no ground under it, invalid stays false and the point is kept.
            Vec3 from = safeGroundPoint(entity, entity.position(), 0.2, 2.0); invalid = from != null && !transition(entity, from, next);
        }
        // A broken head drops the whole route; if the throttle blocks replanning this tick, the
        // mob holds its position.
        if (invalid) {
            route.points.clear();
            requestPlan(entity, desired, route);
            if (route.points.isEmpty()) return entity.position();
            next = route.points.getFirst();
        }
        return next;
    }

    /**
     * Checks a straight flight segment by sweeping the body along it and then sampling safeBody at
     * most every 0.5 blocks.
     */
    private static boolean airTransition(Mob entity, Vec3 from, Vec3 to) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        AABB swept = body(entity, from).expandTowards(to.subtract(from));
        if (!loaded(level, swept.inflate(0.12)) || !level.noCollision(entity, swept) || !ownerClear(entity, swept)) return false;
        // A 1.2-block segment gives 3 steps, so positions at 0, 1/3, 2/3 and 1 are checked.
        int samples = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 0.5));
        for (int sample = 0; sample <= samples; sample++) if (!safeBody(entity, from.lerp(to, sample / (double) samples))) return false;
        return true;
    }

    /**
     * Same bookkeeping as plan but marks the route as air; an unsafe start leaves it empty.
     */
    private static void planAir(Mob entity, Vec3 desired, Route route) {
        route.points.clear();
        route.goal = desired;
        route.gravity = GravityPhysics.direction(entity);
        route.level = entity.level();
        route.planned = true;
        route.air = true;
        route.plannedAt = entity.tickCount;
        route.checkedAt = entity.tickCount;
        Vec3 start = entity.position();
        if (!safeBody(entity, start)) return;
        Vec3 delta = desired.subtract(start);
        // A far target is cut to the point 12 blocks along the straight line toward it.
        Vec3 goal = delta.length() > SEARCH_RADIUS ? start.add(delta.normalize().scale(SEARCH_RADIUS)) : desired;
        if (airTransition(entity, start, goal)) {
            route.points.add(goal);
            return;
        }
        // 3D A* over unit steps in the gravity frame, with straight-line distance as both estimate
        // and arrival test.
        AirNode first = new AirNode(new AirKey(0, 0, 0), start, 0.0, start.distanceTo(goal), null);
        PriorityQueue<AirNode> open = new PriorityQueue<>(Comparator.comparingDouble(queued -> queued.cost + queued.estimate));
        open.add(first);
        HashMap<AirKey, Double> costs = new HashMap<>();
        costs.put(first.key, 0.0);
        AirNode best = first;
        int visited = 0;
        while (!open.isEmpty() && visited++ < MAX_NODES) {
            AirNode current = open.remove();
            if (current.cost > costs.getOrDefault(current.key, Double.MAX_VALUE) + 1.0e-6) continue;
            if (current.estimate < best.estimate) best = current;
            // Arrival needs both closeness and a clear straight flight to the goal.
            if (current.estimate < 0.75 && airTransition(entity, current.feet, goal)) {
                best = current;
                break;
            }
            // Explores all 26 neighbours, costing 1, about 1.414 or about 1.732 by the number of
            // axes moved.
            for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
                if (x == 0 && y == 0 && z == 0) continue;
                AirKey key = new AirKey(current.key.x + x, current.key.y + y, current.key.z + z);
                if (Math.abs(key.x) > SEARCH_RADIUS || Math.abs(key.y) > SEARCH_RADIUS || Math.abs(key.z) > SEARCH_RADIUS) continue;
                double cost = current.cost + Math.sqrt(x * x + y * y + z * z);
                if (cost >= costs.getOrDefault(key, Double.MAX_VALUE) - 1.0e-6) continue;
                Vec3 next = current.feet.add(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(new Vec3(x, y, z), route.gravity));
                if (!airTransition(entity, current.feet, next)) continue;
                costs.put(key, cost);
                open.add(new AirNode(key, next, cost, next.distanceTo(goal), current));
            }
        }
        ArrayDeque<Vec3> reversed = new ArrayDeque<>();
        for (AirNode node = best; node.parent != null; node = node.parent) reversed.addFirst(node.feet);
        route.points.addAll(reversed);
        if (best.estimate < 1.5 && airTransition(entity, best.feet, goal)) route.points.addLast(goal);
    }

    public static Vec3 airWaypoint(ArmorCompanionEntity entity, Vec3 desired) { return clearWaypoint(entity, desired); }
    /**
     * Steers a mob that is in water, and returns its position when it is not in water.
     */
    public static Vec3 fluidWaypoint(Mob entity, Vec3 desired) {
        if (!entity.isInWater()) return entity.position();
        Direction gravity = GravityPhysics.direction(entity);
        Vec3 local = com.bridaza.gravitychanger.util.RotationUtil.vecWorldToPlayer(desired.subtract(entity.position()), gravity);
        double distance = local.horizontalDistance();
        // When the target is above and more than 0.1 away sideways, a level hop of up to 1.1
        // blocks toward it is tested; if clear, the target's height is dropped so the mob moves
        // level first.
        if (local.y > 0.025 && distance > 0.1) {
            Vec3 ahead = entity.position().add(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(
                    local.x / distance * Math.min(1.1, distance), 0.0, local.z / distance * Math.min(1.1, distance), gravity));
            if (airTransition(entity, entity.position(), ahead))
                desired = desired.subtract(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(0.0, local.y, 0.0, gravity));
        }
        Vec3 waypoint = clearWaypoint(entity, desired);
        Vec3 next = com.bridaza.gravitychanger.util.RotationUtil.vecWorldToPlayer(waypoint.subtract(entity.position()), gravity);
        // If the result points almost straight up while the target lies sideways, a 0.25-block
        // sideways nudge is added when both the nudge and the diagonal are clear.
        if (next.y > 0.025 && next.horizontalDistance() < 0.1 && distance > 0.1) {
            Vec3 advance = com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(local.x / distance * 0.25, 0.0, local.z / distance * 0.25, gravity);
            Vec3 diagonal = waypoint.add(advance);
            if (airTransition(entity, entity.position(), entity.position().add(advance))
                    && airTransition(entity, entity.position(), diagonal)) {
                waypoint = diagonal;
                // The stored route head, if any, is replaced, so the next call keeps following the
                // diagonal.
                Route route = ROUTES.get(entity);
                if (route != null && !route.points.isEmpty()) {
                    route.points.removeFirst();
                    route.points.addFirst(diagonal);
                }
            }
        }
        return waypoint;
    }

    /**
     * Shares the air and water route logic unchanged.
     */
    static Vec3 fluidExitWaypoint(Mob entity, Vec3 desired) {
        return clearWaypoint(entity, desired);
    }

    /**
     * True when a grounded mob can take one short step toward desired onto level support without
     * crossing a hazard.
     */
    static boolean supportedShoreExit(Mob entity, Vec3 desired) {
        if (!entity.onGround() || !(entity.level() instanceof ServerLevel level) || desired == null) return false;
        Direction gravity = GravityPhysics.direction(entity);
        Vec3 local = com.bridaza.gravitychanger.util.RotationUtil.vecWorldToPlayer(desired.subtract(entity.position()), gravity);
        double distance = local.horizontalDistance();
        if (distance < 0.06) return false;
        // Stride is the mob's width plus 0.15, capped at the remaining distance; a width of 0.6
        // gives 0.75.
        double stride = Math.min(entity.getBbWidth() + 0.15, distance);
        Vec3 next = entity.position().add(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(
                local.x / distance * stride, 0.0, local.z / distance * stride, gravity));
        // Support must lie within 0.1 up or down, so the step stays on nearly the same level.
        Vec3 support = safeGroundPoint(entity, next, 0.1, 0.1);
        if (support == null) return false;
        // The block 0.2 below the feet at the start, midpoint and end of the step must not be
        // dangerous.
        for (double part : new double[] { 0.0, 0.5, 1.0 }) {
            Vec3 feet = entity.position().lerp(support, part);
            Vec3 contact = feet.add(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(0.0, -0.2, 0.0, gravity));
            if (!loaded(level, new AABB(feet, contact).inflate(0.015))
                    || dangerous(level.getBlockState(BlockPos.containing(contact)))) return false;
        }
        // The flight check runs 0.015 above both ends, so the floor itself does not count as a
        // collision.
        Vec3 lift = com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(0.0, 0.015, 0.0, gravity);
        return airTransition(entity, entity.position().add(lift), support.add(lift));
    }

    /**
     * Returns the next point for free movement through air or water, or the mob's position when
     * stuck.
     */
    private static Vec3 clearWaypoint(Mob entity, Vec3 desired) {
        if (entity.isRemoved() || !entity.isAlive() || !(entity.level() instanceof ServerLevel)) {
            forget(entity); return entity.position();
        }
        Route route = ROUTES.computeIfAbsent(entity, ignored -> new Route());
        // Switching from ground mode, level, gravity, or moving the goal over 3 blocks drops the
        // route and forces a replan.
        boolean changed = !route.air || route.level != entity.level() || route.gravity != GravityPhysics.direction(entity)
                || route.goal.distanceToSqr(desired) > 9.0;
        if (changed) { route.points.clear(); route.planned = false; }
        Vec3 delta = desired.subtract(entity.position());
        // Goals beyond 12 blocks are replaced by the point 12 blocks along the straight line.
        Vec3 horizon = delta.length() > SEARCH_RADIUS ? entity.position().add(delta.normalize().scale(SEARCH_RADIUS)) : desired;
        // A clear straight flight is returned directly without stored points, and planned is reset
        // so a later blocked tick plans at once.
        if (airTransition(entity, entity.position(), horizon)) {
            route.points.clear();
            route.goal = desired;
            route.level = entity.level();
            route.gravity = GravityPhysics.direction(entity);
            route.air = true;
            route.planned = false;
            return horizon;
        }
        // Replans every 20 ticks, or after a sideways collision once 5 ticks have passed, only on
        // the mob's every-fifth tick.
        if (!route.planned || entity.tickCount - route.plannedAt >= 20) {
            if ((entity.getId() + entity.tickCount) % 5 == 0) planAir(entity, desired, route);
        } else if (entity.horizontalCollision && entity.tickCount - route.plannedAt >= 5
                && (entity.getId() + entity.tickCount) % 5 == 0) planAir(entity, desired, route);
        // Drops the head while the following point is directly reachable, shortcutting grid
        // corners.
        while (route.points.size() > 1) {
            Iterator<Vec3> points = route.points.iterator(); points.next();
            if (!airTransition(entity, entity.position(), points.next())) break;
            route.points.removeFirst();
        }
        // Pops points reached within about 0.37 blocks, keeping one if the next cannot be reached
        // straight from here.
        while (!route.points.isEmpty() && route.points.getFirst().distanceToSqr(entity.position()) < 0.14) {
            if (route.points.size() > 1) {
                Iterator<Vec3> points = route.points.iterator(); points.next();
                if (!airTransition(entity, entity.position(), points.next())) break;
            }
            route.points.removeFirst();
        }
        if (route.points.isEmpty()) return entity.position();
        Vec3 next = route.points.getFirst();
        // An unreachable head clears the route; planned stays set, so the next plan waits for the
        // 20-tick or collision rule.
        if (!airTransition(entity, entity.position(), next)) {
            route.points.clear();
            return entity.position();
        }
        return next;
    }

    /**
     * Checks that a local step keeps the mob on ground within MAX_STEP of its current footing; a
     * near-zero step always passes.
     */
    public static boolean advanceSafe(Mob entity, Vec3 localStep) {
        if (localStep.horizontalDistanceSqr() < 1.0e-8) return true;
        // Both ground searches reach 2.5 down, so a mob just above the floor still finds its
        // footing.
        Vec3 from = safeGroundPoint(entity, entity.position(), MAX_STEP, 2.5);
        Vec3 to = safeGroundPoint(entity, entity.position().add(com.bridaza.gravitychanger.util.RotationUtil.vecPlayerToWorld(localStep, GravityPhysics.direction(entity))), MAX_STEP, 2.5);
        if (from == null || to == null) return false;
        double height = com.bridaza.gravitychanger.util.RotationUtil.vecWorldToPlayer(to.subtract(from), GravityPhysics.direction(entity)).y;
        // Allows the same 1.075 rise or drop as the planner's hops.
        return Math.abs(height) <= 1.075;
    }

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private CloneNavigation() {}
}
