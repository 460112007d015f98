// Stand-in for Fabric API's entity data serializer registry: ids mapped to serializers.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.resources.Identifier;

public final class FabricEntityDataRegistry {
    private static final Map<Identifier, EntityDataSerializer<?>> SERIALIZERS = new ConcurrentHashMap<>();

    private FabricEntityDataRegistry() {
    }

    public static void register(Identifier id, EntityDataSerializer<?> serializer) {
        if (SERIALIZERS.putIfAbsent(id, serializer) != null) throw new IllegalArgumentException("Serializer already registered: " + id);
    }

    public static EntityDataSerializer<?> get(Identifier id) {
        return SERIALIZERS.get(id);
    }
}
