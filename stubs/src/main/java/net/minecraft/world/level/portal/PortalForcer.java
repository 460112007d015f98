// Stand-in for Minecraft's nether portal finder and builder: finds the portals it built, builds plain obsidian frames.
package net.minecraft.world.level.portal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;

public class PortalForcer {
    protected final ServerLevel level;
    private final List<BlockPos> portals = new ArrayList<>();

    public PortalForcer(ServerLevel level) { this.level = level; }

    public Optional<BlockPos> findClosestPortalPosition(BlockPos target, boolean inNether, WorldBorder border) {
        int radius = inNether ? 16 : 128;
        // Knows only portals this forcer built; Minecraft looks up all portal blocks nearby
        // through its point-of-interest index.
        portals.removeIf(pos -> !level.getBlockState(pos).is(Blocks.NETHER_PORTAL));
        return portals.stream()
                .filter(pos -> Math.abs(pos.getX() - target.getX()) <= radius && Math.abs(pos.getZ() - target.getZ()) <= radius)
                .filter(border::isWithinBounds)
                .min(Comparator.comparingDouble(pos -> pos.distSqr(target)));
    }

    public Optional<BlockUtil.FoundRectangle> createPortal(BlockPos origin, Direction.Axis axis) {
        Direction along = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        BlockState frame = Blocks.OBSIDIAN.defaultBlockState();
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, axis);
        // Builds right at the origin with no search for room; Minecraft first seeks a nearby open
        // spot.
        for (int w = -1; w <= 2; w++) {
            for (int h = -1; h <= 3; h++) {
                BlockPos pos = origin.relative(along, w).above(h);
                boolean edge = w == -1 || w == 2 || h == -1 || h == 3;
                level.setBlock(pos, edge ? frame : portal, 2);
            }
        }
        portals.add(origin.immutable());
        return Optional.of(new BlockUtil.FoundRectangle(origin.immutable(), 2, 3));
    }
}
