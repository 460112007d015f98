// Stand-in for Minecraft's scheduled ticks of one chunk.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;

public class LevelChunkTicks<T> implements TickContainerAccess<T> {
    private final PriorityQueue<ScheduledTick<T>> tickQueue = new PriorityQueue<>(ScheduledTick.DRAIN_ORDER);

    public LevelChunkTicks() {}

    @Override public void schedule(ScheduledTick<T> tick) {
        if (!hasScheduledTick(tick.pos(), tick.type())) tickQueue.add(tick);
    }

    @Override public boolean hasScheduledTick(BlockPos pos, T type) {
        for (ScheduledTick<T> t : tickQueue) if (t.pos().equals(pos) && t.type() == type) return true;
        return false;
    }

    @Override public int count() { return tickQueue.size(); }

    public ScheduledTick<T> peek() { return tickQueue.peek(); }
    public ScheduledTick<T> poll() { return tickQueue.poll(); }
    public void removeIf(Predicate<ScheduledTick<T>> predicate) { tickQueue.removeIf(predicate); }
    public List<ScheduledTick<T>> getAll() { return new ArrayList<>(tickQueue); }
}
