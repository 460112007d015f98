// Stand-in for Minecraft's mob brain: a map of memories.
package net.minecraft.world.entity.ai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import org.jspecify.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();


    /**
     * Unregistered types are stored here; Minecraft drops them.
     */
    public <U> void setMemory(MemoryModuleType<U> type, @Nullable U value) { memories.put(type, Optional.ofNullable(value)); }

    public <U> void eraseMemory(MemoryModuleType<U> type) { memories.put(type, Optional.empty()); }

    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Optional<U> value = getMemoryInternal(type);
        return value == null ? Optional.empty() : value;
    }

    /** The memory's value; null when the brain does not register the memory type. */
    @SuppressWarnings("unchecked")
    public <U> @Nullable Optional<U> getMemoryInternal(MemoryModuleType<U> type) { return (Optional<U>) memories.get(type); }
}
