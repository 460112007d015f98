/*
 * Places glowing bulbs every thousand blocks along eight spokes that radiate from a player's
 * overworld heart, and lets the heart's owner travel between the heart and those bulbs. A periodic
 * tick creates a few bulb records at a time as the heart grows, and it spawns bulb entities near
 * live players. To travel, the player calls open while standing at a node, which starts a token
 * session and sends the client the node positions and root lines. The player then calls travel
 * with that token to reach another node. The sessions are held in one static map keyed by player
 * UUID, and tick, remove and clear prune it.
 */
package com.symetec.crystalbound.power;

import com.symetec.crystalbound.challenge.ChallengeLocks;
import com.symetec.crystalbound.challenge.ChallengeProtection;
import com.symetec.crystalbound.network.ForestTravelNetwork;
import com.symetec.crystalbound.network.PowerNetwork;
import com.bridaza.gravitychanger.util.RotationUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ForestTravel {
    /**
     * Blocks per mile. Mile numbers are converted to root-step indices through ForestRoots.STEP.
     */
    public static final int INTERVAL = 1000;
    /**
     * Height of a bulb's centre above its root point.
     */
    public static final double BULB_HEIGHT = 1.35;
    /**
     * A milestone marker, with its id formed as "spoke/mile". The root is where the bulb sits on
     * the trunk. Data saved without a root loads as null, and align fills it in later.
     */
    public record Bulb(int spoke, int mile, BlockPos pos, Vec3 root) {
        public Bulb(int spoke, int mile, BlockPos pos) {
            // Without an explicit root, the bulb sits at the block's x/z centre, 0.15 above its
            // floor.
            this(spoke, mile, pos, new Vec3(pos.getX() + .5, pos.getY() + .15, pos.getZ() + .5));
        }
        public String id() { return spoke + "/" + mile; }
        public int index() { return milestoneIndex(mile); }
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putInt("Spoke", spoke);
            t.putInt("Mile", mile);
            t.putLong("Pos", pos.asLong());
            if (root != null) {
                t.putDouble("RootX", root.x);
                t.putDouble("RootY", root.y);
                t.putDouble("RootZ", root.z);
            }
            return t;
        }
        public static Bulb load(CompoundTag t) {
            return new Bulb(t.getIntOr("Spoke", 0), t.getIntOr("Mile", 1), BlockPos.of(t.getLongOr("Pos", 0)),
                    t.contains("RootX") && t.contains("RootY") && t.contains("RootZ")
                            ? new Vec3(t.getDoubleOr("RootX", 0), t.getDoubleOr("RootY", 0), t.getDoubleOr("RootZ", 0))
                            : null);
        }
        /**
         * Null-root bulbs fall back to one block above the block centre, so center never fails.
         */
        public Vec3 center() { return root == null ? Vec3.atCenterOf(pos).add(0, 1, 0) : root.add(0, BULB_HEIGHT, 0); }
    }
    public record Node(String id, BlockPos pos, Vec3 center) {
        public Node(String id, BlockPos pos) { this(id, pos, Vec3.atCenterOf(pos)); }
    }
    public record Line(boolean branch, List<Vec3> points) {}
    /**
     * One open travel menu. The heart is compared by identity in travel. Expires and requested are
     * server tick times.
     */
    private record Session(UUID token, WorldrootPower.Heart heart, String source, long expires, long requested) {}
    /**
     * Keyed by player UUID. Opening again replaces the earlier session.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * Rounds up, so a milestone never lands on a step index short of its distance.
     */
    public static int milestoneIndex(int mile) { return (int) Math.ceil(mile * (double) INTERVAL / ForestRoots.STEP); }
    public static boolean eligible(WorldrootPower.Heart h) { return h.dimension.equals("minecraft:overworld"); }
    /**
     * Each growth period past the second adds 16 blocks of reach. After 65 periods, (65-2)*16/1000
     * = 1.008 floors to 1 mile.
     */
    public static int miles(WorldrootPower.Heart h, long now) { return Math.max(0, (int) Math.floor(((now - h.planted) / (double) h.growthTicks - 2) * 16 / INTERVAL)); }
    /**
     * Returns an immutable list with the heart first, then bulbs ordered by mile and then by
     * spoke.
     */
    public static List<Node> nodes(WorldrootPower.Heart h) {
        ArrayList<Node> out = new ArrayList<>();
        out.add(new Node("heart", h.pos, WorldrootPower.heartCenter(h)));
        h.bulbs.values().stream().sorted(Comparator.comparingInt(Bulb::mile).thenComparingInt(Bulb::spoke))
                .forEach(b -> out.add(new Node(b.id(), b.pos, b.center())));
        return List.copyOf(out);
    }

    /**
     * Fills in a missing root from the cached trunk node at the bulb's index. If that node is
     * absent, it uses the raw root x/z at the bulb's own height. It also writes the aligned bulb
     * back into the heart and marks the data dirty.
     */
    public static Bulb align(ServerLevel l, WorldrootPower.Heart h, Bulb b) {
        if (b.root != null) return b;
        Vec3 j = h.rootNodes.get(":" + new ForestRoots.Route('t', b.spoke, b.index(), 0).id());
        if (j == null) {
            Vec3 raw = ForestRoots.raw(h, "", h.pos, b.spoke, b.index());
            j = new Vec3(raw.x, b.pos.getY() + .15, raw.z);
        }
        Bulb aligned = new Bulb(b.spoke, b.mile, b.pos, j);
        h.bulbs.put(b.id(), aligned);
        WorldrootPower.Data.get(l.getServer()).setDirty();
        return aligned;
    }

    public static Bulb create(ServerLevel l, WorldrootPower.Heart h, int spoke, int mile) {
        // Rejects spokes outside 0..7, miles below 1, and any level other than the overworld.
        if (!eligible(h) || l.dimension() != Level.OVERWORLD || spoke < 0 || spoke > 7 || mile < 1) return null;
        String id = spoke + "/" + mile;
        Bulb old = h.bulbs.get(id);
        // An existing bulb is reused rather than rebuilt, so a call repeated for the same spoke
        // and mile adds no second record.
        if (old != null) return align(l, h, old);
        Vec3 raw = ForestRoots.raw(h, "", h.pos, spoke, milestoneIndex(mile));
        int x = (int) Math.floor(raw.x), z = (int) Math.floor(raw.z), y;
        BlockPos probe = new BlockPos(x, h.pos.getY(), z);
        if (l.hasChunkAt(probe)) {
            // Starts from the top non-leaf blocking block, then walks down past logs and leaves
            // until the block below is solid ground.
            y = l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            while (y > l.getMinY() + 1 && !surface(l.getBlockState(new BlockPos(x, y - 1, z)))) y--;
        } else {
            // Unloaded chunk: estimate the ground from the generator's base terrain
            NoiseColumn column = l.getChunkSource().getGenerator().getBaseColumn(x, z, l, l.getChunkSource().randomState());
            // The base column holds only generated terrain, so the scan starts at the world top
            // and stops on the first surface block.
            y = l.getMaxY() - 1;
            while (y > l.getMinY() + 1 && !surface(column.getBlock(y - 1))) y--;
        }
        // Keeps the bulb two blocks above the world floor and five below the ceiling.
        BlockPos pos = new BlockPos(x, Math.clamp(y, l.getMinY() + 2, l.getMaxY() - 5), z);
        Bulb b = new Bulb(spoke, mile, pos, new Vec3(raw.x, pos.getY() + .15, raw.z));
        h.bulbs.put(id, b);
        // Drops cached trunk node positions within four indices, the same window where rise bends
        // the root height toward the bulb. This lets those positions be derived again.
        for (int n = b.index() - 4; n <= b.index() + 4; n++)
            h.rootNodes.remove(":" + new ForestRoots.Route('t', spoke, n, 0).id());
        // Discards this owner's loaded trunk root entities within five indices of the milestone,
        // and branch entities anchored within four, so they can be spawned again on the new
        // height.
        for (ForestRootEntity e : ForestRootEntity.loaded(l)) if (h.owner.equals(e.forestOwner) && e.branch.isEmpty()) {
            ForestRoots.Route r = ForestRoots.parse(e.path);
            if (r != null && r.spoke() == spoke && (r.kind() == 't' && Math.abs(r.index() - b.index()) <= 5 || r.kind() == 'b' && Math.abs(r.anchor() - b.index()) <= 4)) e.discard();
        }
        WorldrootPower.Data.get(l.getServer()).setDirty();
        return b;
    }
    private static boolean surface(BlockState s) { return s.isSolid() && !s.is(BlockTags.LOGS) && !s.is(BlockTags.LEAVES); }

    /**
     * Returns the root height at a trunk index, pulled toward the base of the nearest bulb on that
     * spoke.
     */
    public static double rise(WorldrootPower.Heart h, int spoke, int index, double normal) {
        if (!eligible(h)) return normal;
        int mile = (int) Math.round(index * (double) ForestRoots.STEP / INTERVAL);
        if (mile < 1) return normal;
        Bulb b = h.bulbs.get(spoke + "/" + mile);
        if (b == null) return normal;
        // Distance in step indices from the bulb's own index. From four steps on, the normal
        // height is returned unchanged.
        double d = Math.abs(index - b.index());
        if (d >= 4) return normal;
        // Smoothstep blend of the root height towards the bulb's base near the milestone
        double t = 1 - d / 4;
        // At d = 2, t = 0.5 and the blend factor is 0.25*(3-1) = 0.5, so the height sits halfway
        // to the bulb base. At d = 0 it sits fully at the base.
        return normal + (b.pos.getY() + .15 - normal) * t * t * (3 - 2 * t);
    }

    public static void tick(MinecraftServer s, WorldrootPower.Data d, long now) {
        // Runs once every 20 ticks.
        if (now % 20 != 0) return;
        // A session is keyed by its player. Only owners can open one, so a session ends once that
        // player's heart is gone.
        SESSIONS.entrySet().removeIf(entry -> entry.getValue().expires < now || !d.hearts.containsKey(entry.getKey()));
        ServerLevel l = s.overworld();
        // At most four bulbs are created per run, shared across all hearts.
        int budget = 4;
        for (WorldrootPower.Heart h : d.hearts.values()) {
            if (!eligible(h)) continue;
            // Copies the values first, because align writes into the same map.
            for (Bulb b : List.copyOf(h.bulbs.values())) if (b.root == null) align(l, h, b);
            int max = miles(h, now);
            // The cursor walks eight spokes per mile: cursor 13 gives spoke 13 % 8 = 5 and mile
            // 13/8 + 1 = 2. The limit is 8 bulbs per grown mile, computed as a long.
            while (budget > 0 && h.bulbCursor < 8L * max) {
                int cursor = h.bulbCursor++;
                create(l, h, cursor % 8, cursor / 8 + 1);
                budget--;
            }
            for (ServerPlayer p : l.getPlayers(player -> player.isAlive() && !player.isSpectator())) {
                for (int spoke = 0; spoke < 8; spoke++) {
                    // Projects the player's offset from the heart onto the spoke and rounds it to
                    // the nearest mile. That mile and its two neighbours, clamped to 1..max, are
                    // then checked.
                    int mile = (int) Math.round(p.position().subtract(WorldrootPower.heartCenter(h)).dot(ForestRoots.direction(spoke)) / INTERVAL);
                    for (int m = Math.max(1, mile - 1); m <= Math.min(max, mile + 1); m++) {
                        Bulb b = h.bulbs.get(spoke + "/" + m);
                        // Spawns only for bulbs within 96 blocks of the player, in loaded chunks,
                        // outside time-stop and challenge areas, and without an existing entity.
                        if (b == null || b.center().distanceToSqr(p.position()) > 96 * 96 || !l.hasChunkAt(b.pos)
                                || TimeStop.contains(l, b.pos) || ChallengeProtection.contains(l, b.pos)
                                || ForestBulbEntity.find(l, h.owner, b.id()) != null) continue;
                        ForestBulbEntity e = ForestBulbEntity.TYPE.create(l, EntitySpawnReason.MOB_SUMMONED);
                        if (e != null) {
                            e.bind(h, b);
                            // An entity whose box lies outside the world border is bound but never
                            // added.
                            if (l.getWorldBorder().isWithinBounds(e.getBoundingBox())) l.addFreshEntity(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the map lines: one trunk line per spoke, plus one line per unpruned branch.
     */
    public static List<Line> lines(WorldrootPower.Heart h, long now) {
        ArrayList<Line> out = new ArrayList<>();
        int end = Math.max(0, h.radius(now) - 1);
        // Caps each trunk at about 700 samples. With end = 2100, stride = 3, giving points 0, 3,
        // …, 2099 plus the end point.
        int stride = Math.max(1, (int) Math.ceil(end / 700D));
        int branchStride = Math.max(1, (int) Math.ceil(end / 1400D));
        for (int spoke = 0; spoke < 8; spoke++) {
            ArrayList<Vec3> points = new ArrayList<>();
            points.add(WorldrootPower.heartCenter(h));
            for (int i = 0; i < end; i += stride) points.add(ForestRoots.raw(h, "", h.pos, spoke, i));
            // Adds the exact tip even when the stride skips it.
            points.add(ForestRoots.raw(h, "", h.pos, spoke, end));
            out.add(new Line(false, List.copyOf(points)));
            for (int i = 3; i < end; i += branchStride) {
                if (!ForestRoots.hasBranch(h, "", spoke, i) || ForestRoots.pruned(h, "", new ForestRoots.Route('b', spoke, 1, i))) continue;
                ArrayList<Vec3> ps = new ArrayList<>();
                int length = ForestRoots.branchLength(h, "", spoke, i);
                // A branch is cut off so that its anchor index plus length stays within the
                // trunk's current end.
                for (int j = 0; j <= Math.min(length, end - i); j++) ps.add(ForestRoots.branchRaw(h, "", h.pos, spoke, i, j));
                // A branch that yields a single point draws nothing and is skipped.
                if (ps.size() > 1) out.add(new Line(true, List.copyOf(ps)));
            }
        }
        return List.copyOf(out);
    }

    /**
     * Resolves "heart" or a bulb id to its centre. Unknown ids give null, which open and travel
     * treat as failure.
     */
    private static Vec3 center(WorldrootPower.Heart h, String id) {
        if (id.equals("heart")) return WorldrootPower.heartCenter(h);
        Bulb b = h.bulbs.get(id);
        return b == null ? null : b.center();
    }

    /**
     * The player must own the heart, be in the overworld, be alive and hold WORLDROOT. The player
     * must not be spectating, riding, sleeping, or under any of the listed locks and control
     * effects.
     */
    public static boolean allowed(ServerPlayer p, WorldrootPower.Heart h) {
        return h != null && h.owner.equals(p.getUUID()) && eligible(h) && p.level().dimension() == Level.OVERWORLD
                && p.isAlive() && !p.isSpectator() && !p.isPassenger() && !p.isSleeping()
                && PowerService.state(p).has(Power.WORLDROOT) && !ChallengeLocks.extremeUseBlocked(p)
                && !TimeStop.impaired(p) && !AstralProjection.active(p) && !MarionetteControl.active(p);
    }

    /**
     * Returns null unless the player is within 7 blocks of the source node and that node's entity
     * exists: the heart's live entity, or the bulb entity.
     */
    public static ForestTravelNetwork.Snapshot open(ServerPlayer p, UUID owner, String source) {
        WorldrootPower.Heart h = WorldrootPower.Data.get(p.level().getServer()).hearts.get(owner);
        // Aligns bulbs first, so the centres sent to the client and used for the range check match
        // the bulbs' root points.
        if (h != null && eligible(h)) for (Bulb b : List.copyOf(h.bulbs.values())) if (b.root == null) align(p.level(), h, b);
        Vec3 c = h == null ? null : center(h, source);
        if (!allowed(p, h) || c == null || p.getBoundingBox().getCenter().distanceToSqr(c) > 7 * 7
                || (source.equals("heart") ? h.live == null || h.live.isRemoved()
                : ForestBulbEntity.find(p.level(), owner, source) == null)) return null;
        UUID token = UUID.randomUUID();
        // Far-past request time so the first travel is not throttled, without overflowing the subtraction
        SESSIONS.put(p.getUUID(), new Session(token, h, source, WorldrootPower.now(p.level().getServer()) + 1200, Long.MIN_VALUE / 2));
        // The session's lifetime is 1200 ticks from opening.
        ForestTravelNetwork.Snapshot snapshot = new ForestTravelNetwork.Snapshot(token, source, nodes(h), lines(h, WorldrootPower.now(p.level().getServer())));
        ForestTravelNetwork.send(p, snapshot);
        return snapshot;
    }

    /**
     * Returns true only after a completed teleport. On every failure path the session stays, so
     * the player can retry.
     */
    public static boolean travel(ServerPlayer p, UUID token, String target) {
        Session session = SESSIONS.get(p.getUUID());
        WorldrootPower.Heart h = WorldrootPower.heart(p);
        long now = WorldrootPower.now(p.level().getServer());
        // Requests closer together than 10 ticks are refused.
        if (session == null || !session.token.equals(token) || session.heart != h || now > session.expires
                || now - session.requested < 10 || !allowed(p, h)) return false;
        Vec3 source = center(h, session.source), dest = center(h, target);
        if (source == null || dest == null || target.equals(session.source) || p.getBoundingBox().getCenter()
                .distanceToSqr(source) > 7 * 7) return false;
        // Records the request time before the destination checks, so a refused destination still
        // throttles the next attempt.
        SESSIONS.put(p.getUUID(), new Session(session.token, h, session.source, session.expires, now));
        // canTeleport is given the feet position that would put the player's box centre on the
        // destination.
        if (blocked(p, dest) || !ChallengeLocks.canTeleport(p, p.level(),
                dest.subtract(p.getBoundingBox().getCenter().subtract(p.position())))) return false;
        loadDestination(p.level(), dest);
        Bulb chosen = h.bulbs.get(target);
        // Bulb targets get their surroundings prepared before the landing is searched. The heart
        // has no bulb entry.
        if (chosen != null) ForestRoots.prepareTravel(p.level(), h, chosen, now);
        Vec3 landing = landing(p, dest);
        if (landing == null) return EvolutionPowers.fail(p, "There is no safe arrival space beside that root node.");
        p.level().playSound(null, p.blockPosition(), SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, .6f, .8f);
        // The player keeps their facing, and gets no velocity and no dimension change.
        if (p.teleport(new TeleportTransition(p.level(), landing, Vec3.ZERO, p.getYRot(), p.getXRot(),
                TeleportTransition.DO_NOTHING)) == null) return false;
        // Once the teleport succeeds, ongoing movement powers end and momentum and fall distance
        // are cleared.
        AdventurePowers.end(p, Power.GRAPPLE);
        FuryLeap.cancel(p);
        EmberDash.cancel(p);
        EvolutionPowers.end(p, Power.COMET);
        p.resetFallDistance();
        p.setDeltaMovement(Vec3.ZERO);
        ShadowRealms.protectArrival(p);
        PowerNetwork.sync(p);
        // Consumes the session, so the token cannot be used a second time.
        SESSIONS.remove(p.getUUID());
        ForestTravelNetwork.close(p, token);
        return true;
    }

    /**
     * True when extreme effects are barred at the target, or when either end or the straight path
     * touches a null arena.
     */
    private static boolean blocked(ServerPlayer p, Vec3 target) {
        return !ChallengeLocks.extremeEffectAllowed(p, p.level(), target) || NullArena.inside(p.level(), p.getBoundingBox().getCenter())
                || NullArena.inside(p.level(), target) || NullArena.crosses(p.level(), p.getBoundingBox().getCenter(), target);
    }

    /**
     * Searches rings of radius 3 to 7 around the destination, in eight directions, expressed in
     * the player's gravity frame. Nearer rings are tried first, and within a ring lower spots come
     * first.
     */
    public static Vec3 landing(ServerPlayer p, Vec3 dest) {
        ServerLevel l = p.level();
        Direction down = GravityPhysics.direction(p);
        // Subtracting this offset from a point places the player's box centre, not the feet, on
        // that point.
        Vec3 offset = p.getBoundingBox().getCenter().subtract(p.position()), clear = null, water = null;
        loadDestination(l, dest);
        // First pass: a free spot directly resting on solid ground around the destination
        for (int r = 3; r <= 7; r++) for (int y = -8; y <= 24; y++) for (int spoke = 0; spoke < 8; spoke++) {
            // Height steps of 0.25 span from 2 blocks below to 6 above the destination, measured
            // against gravity.
            Vec3 local = new Vec3(Math.sin(spoke * Math.PI / 4) * r, y * .25, Math.cos(spoke * Math.PI / 4) * r);
            Vec3 feet = dest.add(RotationUtil.vecPlayerToWorld(local, down)).subtract(offset);
            AABB box = p.getBoundingBox().move(feet.subtract(p.position()));
            if (!clearArrival(p, feet, box)) continue;
            if (clear == null) clear = feet;
            // A box that collides after moving 0.35 along gravity is resting on something, so that
            // spot is taken at once.
            if (!l.noCollision(p, box.move(Vec3.atLowerCornerOf(down.getUnitVec3i()).scale(.35)).deflate(.001))) return feet;
            // A spot floating on water is kept only as a fallback, and only under normal gravity.
            if (water == null && down == Direction.DOWN && waterBelow(l, box)) water = feet;
        }
        // Second pass: drop from above along gravity until something supports the player
        Vec3 drop = Vec3.atLowerCornerOf(down.getUnitVec3i()).scale(32.0);
        for (int r = 3; r <= 7; r++) for (int spoke = 0; spoke < 8; spoke++) {
            Vec3 local = new Vec3(Math.sin(spoke * Math.PI / 4) * r, 16, Math.cos(spoke * Math.PI / 4) * r);
            Vec3 feet = dest.add(RotationUtil.vecPlayerToWorld(local, down)).subtract(offset);
            AABB box = p.getBoundingBox().move(feet.subtract(p.position()));
            if (!clearArrival(p, feet, box)) continue;
            Vec3 movement = Entity.collideBoundingBox(p, drop, box, l, l.getEntityCollisions(p, box.expandTowards(drop)));
            // A sweep that travels the full distance found no support and is skipped.
            if (movement.distanceToSqr(drop) < 1.0E-6) continue;
            // Backs off 0.002 from the contact point so the box does not start inside the surface.
            Vec3 at = feet.add(movement).subtract(drop.normalize().scale(.002));
            AABB supported = box.move(at.subtract(feet));
            if (clearArrival(p, at, supported)) return at;
        }
        // Under normal gravity only a water landing is accepted as a fallback, which may be null.
        // Under other gravity, the first clear spot is used.
        return down == Direction.DOWN ? water : clear;
    }
    /**
     * True when the fluid surface under the box lies within 0.35 below its bottom and every such
     * fluid is water. An unloaded block or a non-water fluid gives false.
     */
    private static boolean waterBelow(ServerLevel l, AABB box) {
        boolean water = false;
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX + .001, box.minY - .35, box.minZ + .001),
                BlockPos.containing(box.maxX - .001, box.minY - .001, box.maxZ - .001))) {
            if (!l.hasChunkAt(pos)) return false;
            FluidState fluid = l.getFluidState(pos);
            if (fluid.isEmpty()) continue;
            double surface = pos.getY() + fluid.getHeight(l, pos);
            if (surface <= box.minY - .35 || surface > box.minY + 1.0e-5) continue;
            if (!fluid.is(FluidTags.WATER)) return false;
            water = true;
        }
        return water;
    }
    /**
     * Requires the box to be within world height and the border, to pass the teleport locks, to be
     * outside time stops and null arenas, and to be free of blocks and liquids. The box is shrunk
     * by 0.001 so that flush contact still counts as free.
     */
    private static boolean clearArrival(ServerPlayer p, Vec3 feet, AABB box) {
        Vec3 c = box.getCenter();
        ServerLevel l = p.level();
        return box.minY >= l.getMinY() && box.maxY <= l.getMaxY() && l.getWorldBorder().isWithinBounds(box)
                && !blocked(p, c) && !TimeStop.contains(l, BlockPos.containing(c)) && ChallengeLocks.canTeleport(p, l, feet)
                && l.noCollision(p, box.deflate(.001)) && !l.containsAnyLiquid(box);
    }

    private static void loadDestination(ServerLevel l, Vec3 dest) {
        // Loads the 3×3 chunks around the destination so that collision and fluid checks see real
        // blocks.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) l.getChunkAt(BlockPos.containing(dest.add(x * 16, 0, z * 16)));
    }

    /**
     * Ends the owner's session and discards the owner's bulb entities in every level.
     */
    public static void remove(MinecraftServer s, UUID owner) {
        SESSIONS.remove(owner);
        for (ServerLevel l : s.getAllLevels()) for (ForestBulbEntity e : ForestBulbEntity.loaded(l))
            if (owner.equals(e.owner)) e.discard();
    }
    public static void clear() { SESSIONS.clear(); }
    private ForestTravel() {}
}
