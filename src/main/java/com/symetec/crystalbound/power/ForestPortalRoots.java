/*
 * Links a Nether portal to a growing root network and grows a timed link root from that network to
 * the portal. `nearest` samples each grown root curve through `closest` to find the attachment
 * point nearest a position. `connect` pairs the portal with one in the other dimension, and
 * `configure` then sets the link geometry and timing on the new branch. `upgrade` reruns
 * `configure` on an existing branch while keeping how far its link has grown. `populateLink`,
 * `refreshLink` and `changeRate` spawn, update and retime the link pieces, all from `linkStarted`,
 * `linkTicks` and `cutAt`.
 */
package com.symetec.crystalbound.power;

import com.symetec.crystalbound.challenge.ChallengeProtection;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.phys.Vec3;

public final class ForestPortalRoots {
    private ForestPortalRoots() {
    }

    /**
     * A point on a root curve, the curve's tangent and radius there, and its distance from the
     * position that was queried.
     */
    public record Attachment(Vec3 point, Vec3 tangent, double distance, float radius) {
    }

    private static ServerLevel level(MinecraftServer server, String dimension) {
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension)));
    }

    /**
     * Walks down, then west for X-axis portals or north otherwise, while the next block is a
     * portal block, at most 21 steps each way. For a portal filling x 10..12, y 64..66, a start at
     * (12,66) gives (10,64). The axis defaults to X when the block has no axis property.
     */
    public static BlockPos base(ServerLevel level, BlockPos pos) {
        Direction.Axis axis = level.getBlockState(pos).getOptionalValue(NetherPortalBlock.AXIS).orElse(Direction.Axis.X);
        Direction backward = axis == Direction.Axis.X ? Direction.WEST : Direction.NORTH;
        BlockPos.MutableBlockPos cursor = pos.mutable();
        for (int i = 0; i < 21 && level.getBlockState(cursor.below()).is(Blocks.NETHER_PORTAL); i++) {
            cursor.move(Direction.DOWN);
        }
        for (int i = 0; i < 21 && level.getBlockState(cursor.relative(backward)).is(Blocks.NETHER_PORTAL); i++) {
            cursor.move(backward);
        }
        return cursor.immutable();
    }

    /**
     * Counts the portal's width forward from the base and its height upward, each capped at 21. It
     * then offsets the base corner by half of each, plus 0.5 across the portal. For an X-axis
     * portal 2 wide and 3 high, the offset is (1.0, 1.5, 0.5).
     */
    public static Vec3 portalCenter(ServerLevel level, BlockPos pos) {
        pos = base(level, pos);
        Direction.Axis axis = level.getBlockState(pos).getOptionalValue(NetherPortalBlock.AXIS).orElse(Direction.Axis.X);
        Direction forward = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        int width = 1;
        int height = 1;
        for (; width < 21 && level.getBlockState(pos.relative(forward, width)).is(Blocks.NETHER_PORTAL); width++) {
        }
        for (; height < 21 && level.getBlockState(pos.above(height)).is(Blocks.NETHER_PORTAL); height++) {
        }
        return Vec3.atLowerCornerOf(pos).add(axis == Direction.Axis.X ? width * 0.5 : 0.5, height * 0.5, axis == Direction.Axis.Z ? width * 0.5 : 0.5);
    }

    /**
     * Returns a point 0.38 inside the near or far end of the bottom row, 0.38 up and
     * mid-thickness. For a width of 2, the far end sits at 1.62 along the axis.
     */
    public static Vec3 portalCorner(ServerLevel level, BlockPos pos, boolean farCorner) {
        pos = base(level, pos);
        Direction.Axis axis = level.getBlockState(pos).getOptionalValue(NetherPortalBlock.AXIS).orElse(Direction.Axis.X);
        Direction forward = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        int width = 1;
        for (; width < 21 && level.getBlockState(pos.relative(forward, width)).is(Blocks.NETHER_PORTAL); width++) {
        }
        double along = farCorner ? width - 0.38 : 0.38;
        return Vec3.atLowerCornerOf(pos).add(axis == Direction.Axis.X ? along : 0.5, 0.38, axis == Direction.Axis.Z ? along : 0.5);
    }

    /**
     * Growth age counts from the parent branch's start, or from the heart's planting when there is
     * no parent, and is never negative. A single, non-fan parent limits the search to its own
     * spoke.
     */
    public static Attachment nearest(ServerLevel level, WorldrootPower.Heart heart, String network, BlockPos origin, Vec3 point, long now) {
        ForestPortals.Branch parent = heart.branches.get(network);
        long age = Math.max(0L, now - (parent == null ? heart.planted : parent.started));
        int step = parent == null ? heart.growthTicks : parent.growthTicks;
        boolean single = parent != null && parent.singleRoot && !parent.fanRoot;
        Attachment best = null;
        for (int spoke = 0; spoke < 8; spoke++) {
            if (single && spoke != parent.spoke) {
                continue;
            }
            // Projects the point's offset from the origin onto the spoke to estimate its segment
            // index, then scans 12 segments either side, always covering at least 1..8. An
            // estimate of 3 scans 1..15, and an estimate of -5 scans 1..8.
            int estimate = (int) Math.floor(point.subtract(Vec3.atCenterOf(origin)).dot(ForestRoots.direction(spoke)) / ForestRoots.STEP);
            for (int i = Math.max(1, estimate - 12); i <= Math.max(8, estimate + 12); i++) {
                // On a shared network, segment i needs one more growth step than on a single root.
                int required = i + (single ? 0 : 1);
                float grown = ForestRoots.progress(age, step, required);
                if (grown <= 0.0F) {
                    continue;
                }
                Vec3 raw = ForestRoots.raw(heart, network, origin, spoke, i);
                if (!level.hasChunkAt(BlockPos.containing(raw))) {
                    continue;
                }
                ForestRoots.Route route = new ForestRoots.Route('t', spoke, i, 0);
                ForestRootCurve curve = ForestRoots.curve(level, heart, network, origin, route);
                // The limit can only shrink growth further; a result of zero drops the segment.
                grown = ForestRoots.limit(level, heart, parent, route, curve, grown, now);
                if (grown > 0.0F) {
                    best = closest(best, curve, point, grown);
                }
                if (ForestRoots.hasBranch(heart, network, spoke, i)) {
                    // Side piece j off trunk segment i needs i + j growth steps, plus one on a
                    // shared network, so side roots fill in after their trunk.
                    for (int j = 1; j <= ForestRoots.branchLength(heart, network, spoke, i); j++) {
                        float g = ForestRoots.progress(age, step, i + j + (single ? 0 : 1));
                        if (!(g > 0.0F)) {
                            continue;
                        }
                        ForestRoots.Route side = new ForestRoots.Route('b', spoke, j, i);
                        ForestRootCurve sideCurve = ForestRoots.curve(level, heart, network, origin, side);
                        g = ForestRoots.limit(level, heart, parent, side, sideCurve, g, now);
                        if (g > 0.0F) {
                            best = closest(best, sideCurve, point, g);
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Samples 49 evenly spaced parameters from 0 up to the grown fraction. Only a strictly smaller
     * distance replaces the current best, so ties keep the earlier sample.
     */
    private static Attachment closest(Attachment best, ForestRootCurve curve, Vec3 point, float growth) {
        for (int i = 0; i <= 48; i++) {
            double t = growth * i / 48.0;
            Vec3 at = curve.point(t);
            double distance = at.distanceTo(point);
            if (best == null || distance < best.distance) {
                best = new Attachment(at, curve.tangent(t), distance, (float) curve.radius(t));
            }
        }
        return best;
    }

    /**
     * Returns null when no grown root reaches the portal, when the other dimension is missing, or
     * when a heart holds the mapped spot. It also returns null when no portal can be found or
     * made, or when the paired portal lies in a heart or a challenge area. Overworld sources map
     * to the Nether and all others to the Overworld.
     */
    public static ForestPortals.Branch connect(MinecraftServer server, WorldrootPower.Data data, WorldrootPower.Heart heart, String parent, ServerLevel source, BlockPos origin, BlockPos pos) {
        long now = WorldrootPower.now(server);
        pos = base(source, pos);
        Vec3 point = portalCenter(source, pos);
        Attachment nearest = nearest(source, heart, parent, origin, point, now);
        if (nearest == null) {
            return null;
        }
        ServerLevel target = source.dimension().equals(Level.OVERWORLD) ? server.getLevel(Level.NETHER) : server.getLevel(Level.OVERWORLD);
        if (target == null) {
            return null;
        }
        // Overworld coordinates shrink by 8 in the Nether and grow by 8 coming back.
        double scale = source.dimension().equals(Level.OVERWORLD) ? 0.125 : 8.0;
        // An Overworld x of 800 maps to 100. The world border clamps the result, and y is kept
        // unchanged.
        BlockPos mapped = target.getWorldBorder().clampToBounds(pos.getX() * scale, pos.getY(), pos.getZ() * scale);
        if (data.hearts.values().stream().anyMatch(other -> other.contains(target, mapped, now))) {
            return null;
        }
        Optional<BlockPos> found = target.getPortalForcer().findClosestPortalPosition(mapped, target.dimension().equals(Level.NETHER), target.getWorldBorder());
        BlockPos paired;
        if (found.isPresent()) {
            paired = base(target, found.get());
        } else {
            // A new portal takes the source portal's axis, and its minimum corner is normalised
            // with `base` like a found one.
            Optional<BlockUtil.FoundRectangle> made = target.getPortalForcer().createPortal(mapped, source.getBlockState(pos).getValue(NetherPortalBlock.AXIS));
            if (made.isEmpty()) {
                return null;
            }
            paired = base(target, made.get().minCorner);
        }
        // This check repeats on the actual paired position because a found portal can lie away
        // from the mapped spot.
        if (data.hearts.values().stream().anyMatch(other -> other.contains(target, paired, now)) || ChallengeProtection.contains(target, paired)) {
            return null;
        }
        ForestPortals.Branch branch = new ForestPortals.Branch(parent, source.dimension().identifier().toString(), pos, target.dimension().identifier().toString(), paired, now);
        branch.growthTicks = data.growthTicks;
        configure(heart, branch, source, target, nearest, now);
        return branch;
    }

    /**
     * Links first to the attachment found from the portal center. The link then ends at the source
     * corner on the side the attachment lies, and the exit is the same corner of the target
     * portal. Finally it reattaches to the root point nearest that corner. The origin is the
     * heart, the parent branch's position, or the portal itself when the parent is unknown.
     */
    private static void configure(WorldrootPower.Heart heart, ForestPortals.Branch branch, ServerLevel source, ServerLevel target, Attachment attach, long now) {
        branch.singleRoot = true;
        branch.cornerLayout = 3;
        branch.linkRadius = attach.radius;
        branch.linkFrom = attach.point;
        branch.linkTangent = attach.tangent;
        Vec3 middle = portalCenter(source, branch.from);
        Direction.Axis across = source.getBlockState(branch.from).getValue(NetherPortalBlock.AXIS);
        boolean farCorner = across == Direction.Axis.X ? attach.point.x > middle.x : attach.point.z > middle.z;
        branch.linkEnd = portalCorner(source, branch.from, farCorner);
        branch.exit = portalCorner(target, branch.pos, farCorner);
        BlockPos origin = branch.parent.isEmpty() ? heart.pos : (heart.branches.containsKey(branch.parent) ? heart.branches.get(branch.parent).pos : branch.from);
        Attachment cornerAttachment = nearest(source, heart, branch.parent, origin, branch.linkEnd, now);
        if (cornerAttachment != null) {
            branch.linkFrom = cornerAttachment.point;
            branch.linkTangent = cornerAttachment.tangent;
            branch.linkRadius = cornerAttachment.radius;
        }
        branch.linkStarted = now;
        // Allows one growth period per 16 blocks, rounded up, and at least 20 ticks. A 40-block
        // link with 10-tick growth gives ceil(2.5) × 10 = 30 ticks. The branch's own growth starts
        // once the link finishes.
        long travel = Math.max(20L, (long) Math.ceil(branch.linkFrom.distanceTo(branch.linkEnd) / 16.0) * branch.growthTicks);
        branch.linkTicks = (int) Math.min(Integer.MAX_VALUE, travel);
        branch.started = now + branch.linkTicks;
        Direction.Axis axis = target.getBlockState(branch.pos).getValue(NetherPortalBlock.AXIS);
        Vec3 incoming = branch.linkEnd.subtract(branch.linkFrom);
        Direction.Axis sourceAxis = source.getBlockState(branch.from).getValue(NetherPortalBlock.AXIS);
        // The end heading is perpendicular to the source portal's plane, with its sign taken from
        // the link's travel across that plane. An X-axis portal gives a heading of ±Z.
        double sign = sourceAxis == Direction.Axis.X ? incoming.z : incoming.x;
        boolean positive = sign >= 0.0;
        branch.linkHeading = sourceAxis == Direction.Axis.X ? new Vec3(0.0, 0.0, positive ? 1.0 : -1.0) : new Vec3(positive ? 1.0 : -1.0, 0.0, 0.0);
        // The spoke follows the target portal's axis and the same sign: 4 or 0 for X, and 2 or 6
        // for Z.
        branch.spoke = axis == Direction.Axis.X ? (positive ? 4 : 0) : (positive ? 2 : 6);
        branch.fanRoot = true;
        // `fanRoot` was just set, so the hub is always built. It sits 4 blocks from the exit along
        // the spoke and is lowered by up to 4, never below 3 above the minimum height. With exit.y
        // at minY+5, it drops 2.
        branch.hub = branch.fanRoot ? branch.exit.add(ForestRoots.direction(branch.spoke).scale(4.0)).add(0.0, -Math.min(4.0, Math.max(0.0, branch.exit.y - target.getMinY() - 3.0)), 0.0) : null;
    }

    /**
     * Leaves the branch unchanged when no attachment is found. Otherwise it saves the target-side
     * layout and the link's progress fraction before `configure` overwrites them. A kept junction
     * restores the exit, hub and spoke. Otherwise the branch's root nodes and stops are cleared.
     */
    public static void upgrade(WorldrootPower.Data data, WorldrootPower.Heart heart, ForestPortals.Branch branch, ServerLevel source, ServerLevel target, long now) {
        BlockPos origin = branch.parent.isEmpty() ? heart.pos : (heart.branches.containsKey(branch.parent) ? heart.branches.get(branch.parent).pos : branch.from);
        Attachment attach = nearest(source, heart, branch.parent, origin, portalCenter(source, branch.from), now);
        if (attach == null) {
            return;
        }
        boolean keepJunction = branch.fanRoot && branch.cornerLayout >= 2 && branch.hub != null;
        Vec3 exit = branch.exit;
        Vec3 hub = branch.hub;
        int spoke = branch.spoke;
        long started = branch.started;
        // A branch without a link counts as fully linked.
        double progress = branch.linkFrom == null ? 1.0 : Math.clamp((double) (now - branch.linkStarted) / branch.linkTicks, 0.0, 1.0);
        configure(heart, branch, source, target, attach, now);
        if (keepJunction) {
            branch.exit = exit;
            branch.hub = hub;
            branch.spoke = spoke;
        } else {
            heart.rootNodes.keySet().removeIf(k -> k.startsWith(branch.id + ":"));
            branch.rootStops.clear();
        }
        // Rebases the link so the same fraction has passed. With progress 0.5 and new linkTicks of
        // 60, linkStarted becomes now−30 and started becomes now+30. A finished link keeps its old
        // start.
        branch.linkStarted = now - Math.round(progress * branch.linkTicks);
        branch.started = progress < 1.0 ? branch.linkStarted + branch.linkTicks : started;
        // Loaded entities of this branch are discarded in both levels so they are spawned again
        // with the new geometry.
        for (ServerLevel level : List.of(source, target)) {
            for (ForestRootEntity entity : ForestRootEntity.loaded(level)) {
                if (heart.owner.equals(entity.forestOwner) && branch.id.equals(entity.branch)) {
                    entity.discard();
                }
            }
        }
        data.setDirty();
    }

    public static ForestRootCurve linkCurve(ForestPortals.Branch branch) {
        double length = branch.linkFrom.distanceTo(branch.linkEnd);
        // The end tangent follows the heading, or the spoke direction when there is no heading,
        // scaled to half the length. The start tangent uses the attachment tangent at 0.65 of the
        // length.
        Vec3 to = (branch.linkHeading == null ? ForestRoots.direction(branch.spoke) : branch.linkHeading).scale(length * 0.5);
        return ForestRootCurve.hermite(branch.linkFrom, branch.linkEnd, branch.linkTangent.scale(length * 0.65), to, branch.linkRadius, 0.35F, 0.0F, Vec3.ZERO, 0.0F);
    }

    /**
     * Uses one piece per 16 blocks, like the travel time in `configure`, so each piece grows over
     * about one growth period.
     */
    public static int pieces(ForestPortals.Branch branch) {
        return Math.max(1, (int) Math.ceil(branch.linkFrom.distanceTo(branch.linkEnd) / 16.0));
    }

    /**
     * Time stops at `cutAt` when it is not negative. Piece i fills while overall progress runs
     * from i/n to (i+1)/n. With 4 pieces at half time the value is 2.0, so pieces 0 and 1 are full
     * and piece 2 is empty.
     */
    private static float growth(ForestPortals.Branch branch, int index, long now) {
        long end = branch.cutAt < 0L ? now : Math.min(now, branch.cutAt);
        return (float) Math.clamp((double) (end - branch.linkStarted) / branch.linkTicks * pieces(branch) - index, 0.0, 1.0);
    }

    /**
     * `linkCursor` persists across calls, so each call resumes a round-robin over the pieces. A
     * call checks at most 128 pieces and spawns at most 2.
     */
    public static void populateLink(MinecraftServer server, WorldrootPower.Heart heart, ForestPortals.Branch branch, long now) {
        if (branch.linkFrom == null || branch.decay(now) >= 1.0) {
            return;
        }
        ServerLevel level = level(server, branch.fromDimension);
        if (level == null || TimeStop.contains(level, branch.from)) {
            return;
        }
        ForestRootCurve whole = linkCurve(branch);
        int count = pieces(branch);
        int created = 0;
        List<ServerPlayer> players = level.getPlayers(player -> player.isAlive() && !player.isSpectator());
        for (int work = 0; work < Math.min(count, 128); work++) {
            int i = Math.floorMod(branch.linkCursor++, count);
            float g = growth(branch, i, now);
            if (g <= 0.0F) {
                continue;
            }
            // `refreshLink` reads the index back from this route after its two-character prefix.
            String route = "p/" + i;
            String key = ForestRoots.key(heart.owner, branch.id, route);
            if (ForestRootEntity.find(level, key) != null) {
                continue;
            }
            ForestRootCurve c = whole.section((double) i / count, (double) (i + 1) / count);
            // A piece spawns only near a living non-spectator within 96 blocks of its midpoint,
            // with both ends in loaded chunks. Its midpoint must also be outside a time stop and
            // any challenge protection.
            if (players.stream().noneMatch(player -> player.position().distanceToSqr(c.point(0.5)) < 96.0 * 96.0)
                    || !level.hasChunkAt(BlockPos.containing(c.from()))
                    || !level.hasChunkAt(BlockPos.containing(c.to()))
                    || TimeStop.contains(level, BlockPos.containing(c.point(0.5))) || ChallengeProtection.contains(level, BlockPos.containing(c.point(0.5)))) {
                continue;
            }
            ForestRootEntity entity = ForestRootEntity.TYPE.create(level, EntitySpawnReason.MOB_SUMMONED);
            if (entity == null) {
                continue;
            }
            entity.configure(heart.owner, branch.id, route, 0, c, g);
            entity.updateGrowth(g, (float) (1.0 - branch.decay(now)));
            if (level.getWorldBorder().isWithinBounds(entity.getBoundingBox())) {
                level.addFreshEntity(entity);
            } else {
                entity.discard();
            }
            // An entity discarded for lying outside the border still counts toward the per-call
            // limit.
            created++;
            if (created >= 2) {
                return;
            }
        }
    }

    /**
     * Discards the entity if its branch is gone, has no link, or has fully decayed. Otherwise it
     * recomputes growth from the piece index and passes 1 minus decay as the second value.
     */
    public static void refreshLink(WorldrootPower.Heart heart, ForestRootEntity entity, long now) {
        ForestPortals.Branch branch = heart.branches.get(entity.branch);
        if (branch == null || branch.linkFrom == null || branch.decay(now) >= 1.0) {
            entity.discard();
            return;
        }
        int index = Integer.parseInt(entity.path.substring(2));
        entity.updateGrowth(growth(branch, index, now), (float) (1.0 - branch.decay(now)));
    }

    /**
     * Rescales timings by new/old growth ticks, keeping progress measured at `now` or `cutAt`. An
     * unfinished link keeps its fraction, and the branch's start moves to the link's new end.
     * Otherwise time since the branch started is scaled. Going from 10 to 20 ticks with 100 ticks
     * elapsed gives 200, so 10 growth steps stay complete.
     */
    public static void changeRate(ForestPortals.Branch branch, long now, int ticks) {
        long end = branch.cutAt < 0L ? now : branch.cutAt;
        double ratio = (double) ticks / branch.growthTicks;
        if (branch.linkFrom != null) {
            double progress = Math.clamp((double) (end - branch.linkStarted) / branch.linkTicks, 0.0, 1.0);
            branch.linkTicks = Math.clamp(Math.round(branch.linkTicks * ratio), 20, Integer.MAX_VALUE);
            branch.linkStarted = end - Math.round(progress * branch.linkTicks);
            if (progress < 1.0) {
                branch.started = branch.linkStarted + branch.linkTicks;
            } else {
                branch.started = end - Math.round(Math.max(0L, end - branch.started) * ratio);
            }
        } else {
            branch.started = end - Math.round(Math.max(0L, end - branch.started) * ratio);
        }
        branch.growthTicks = ticks;
    }
}
