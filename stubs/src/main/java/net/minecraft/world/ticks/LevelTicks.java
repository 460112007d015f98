// Stand-in for Minecraft's level-wide scheduled ticks, kept per chunk and run when due.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class LevelTicks<T> implements LevelTickAccess<T> {
    private final Map<Long, LevelChunkTicks<T>> containers = new HashMap<>();
    private final List<ScheduledTick<T>> running = new ArrayList<>();

    public LevelChunkTicks<T> container(ChunkPos pos) {
        return containers.computeIfAbsent(pos.pack(), k -> new LevelChunkTicks<>());
    }

    @Override public void schedule(ScheduledTick<T> tick) { container(ChunkPos.containing(tick.pos())).schedule(tick); }

    @Override public boolean hasScheduledTick(BlockPos pos, T type) {
        LevelChunkTicks<T> c = containers.get(ChunkPos.containing(pos).pack());
        return c != null && c.hasScheduledTick(pos, type);
    }

    @Override public boolean willTickThisTick(BlockPos pos, T type) {
        for (ScheduledTick<T> t : running) if (t.pos().equals(pos) && t.type() == type) return true;
        return false;
    }

    @Override public int count() {
        int n = 0;
        for (LevelChunkTicks<T> c : containers.values()) n += c.count();
        return n;
    }

    /** Runs every tick due at or before gameTime, in trigger, priority and order sequence. */
    public void tick(long gameTime, int maxAllowedTicks, BiConsumer<BlockPos, T> output) {
        running.clear();
        // Drains every chunk's container, whereas Minecraft's LevelTicks only collects ticks from
        // chunks that its tick-check predicate accepts.
        for (LevelChunkTicks<T> c : containers.values()) {
            while (c.peek() != null && c.peek().triggerTick() <= gameTime) running.add(c.poll());
        }
        running.sort(ScheduledTick.DRAIN_ORDER);
        int n = 0;
        for (ScheduledTick<T> t : List.copyOf(running)) {
            if (n++ >= maxAllowedTicks) { schedule(t); continue; }
            output.accept(t.pos(), t.type());
        }
        running.clear();
    }
}
