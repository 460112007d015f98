// Stand-in for Minecraft's mob navigation: holds the path the mob was told to follow (no path search).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import org.jspecify.annotations.Nullable;

import java.util.List;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected @Nullable Path path;
    protected double speedModifier;
    private boolean canFloat;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** A straight path to the target: the stand-in does not search the world. */
    public @Nullable Path createPath(BlockPos target, int accuracy) {
        return new Path(List.of(new Node(target.getX(), target.getY(), target.getZ())), target, true);
    }
    public @Nullable Path createPath(Entity target, int accuracy) { return createPath(target.blockPosition(), accuracy); }
    public @Nullable Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 1), speed); }
    public boolean moveTo(Entity target, double speed) { return moveTo(createPath(target, 1), speed); }
    public boolean moveTo(@Nullable Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        return path != null;
    }

    public @Nullable Path getPath() { return path; }
    public double getSpeedModifier() { return speedModifier; }
    public void setSpeedModifier(double speed) { this.speedModifier = speed; }
    public boolean isDone() { return path == null || path.isDone(); }
    public boolean isInProgress() { return !isDone(); }
    public void stop() { path = null; }
    /** Walks the path: the next node, once the mob stands on it, gives way to the one after; the move control is sent to the next node. */
    public void tick() {
        // No stuck or timeout check, so a path the mob cannot reach is kept forever, unlike
        // Minecraft.
        if (isDone()) return;
        Node next = path.getNextNode();
        double dx = next.x + 0.5 - mob.getX(), dz = next.z + 0.5 - mob.getZ();
        double reach = Math.max(0.5, mob.getBbWidth() / 2.0);
        if (dx * dx + dz * dz < reach * reach && Math.abs(next.y - mob.getY()) < 1.0) {
            path.advance();
            if (isDone()) return;
            next = path.getNextNode();
        }
        mob.getMoveControl().setWantedPosition(next.x + 0.5, next.y, next.z + 0.5, speedModifier);
    }
    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
    public boolean canFloat() { return canFloat; }
}
