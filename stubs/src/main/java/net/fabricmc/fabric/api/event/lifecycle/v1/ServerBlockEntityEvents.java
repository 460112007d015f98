// Stand-in for Fabric API's server block entity load/unload events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ServerBlockEntityEvents {
    public static final Event<Load> BLOCK_ENTITY_LOAD = new Event<>(ls -> (blockEntity, level) -> { for (Load l : ls) l.onLoad(blockEntity, level); });
    public static final Event<Unload> BLOCK_ENTITY_UNLOAD = new Event<>(ls -> (blockEntity, level) -> { for (Unload l : ls) l.onUnload(blockEntity, level); });

    private ServerBlockEntityEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onLoad(BlockEntity blockEntity, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(BlockEntity blockEntity, ServerLevel level);
    }
}
