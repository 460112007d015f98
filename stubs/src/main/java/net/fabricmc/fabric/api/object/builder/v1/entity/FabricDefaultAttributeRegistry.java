// Stand-in for Fabric API's default attribute registry: entity types mapped to their default attributes.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

public final class FabricDefaultAttributeRegistry {
    private static final Map<EntityType<?>, AttributeSupplier> DEFAULTS = new ConcurrentHashMap<>();

    private FabricDefaultAttributeRegistry() {
    }

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        register(type, builder.build());
    }

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier attributes) {
        DEFAULTS.put(type, attributes);
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(type, attributes);
    }

    /** The registered default attributes of a type, or null. */
    public static AttributeSupplier get(EntityType<?> type) {
        return DEFAULTS.get(type);
    }
}
