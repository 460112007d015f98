// Stand-in for Fabric API's server entity load/unload and equipment events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class ServerEntityEvents {
    public static final Event<Load> ENTITY_LOAD = new Event<>(ls -> (entity, level) -> { for (Load l : ls) l.onLoad(entity, level); });
    public static final Event<Unload> ENTITY_UNLOAD = new Event<>(ls -> (entity, level) -> { for (Unload l : ls) l.onUnload(entity, level); });
    public static final Event<EquipmentChange> EQUIPMENT_CHANGE = new Event<>(ls -> (entity, slot, previous, current) -> {
        for (EquipmentChange l : ls) l.onChange(entity, slot, previous, current);
    });

    private ServerEntityEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onLoad(Entity entity, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ServerLevel level);
    }

    @FunctionalInterface
    public interface EquipmentChange {
        void onChange(LivingEntity livingEntity, EquipmentSlot equipmentSlot, ItemStack previousStack, ItemStack currentStack);
    }
}
