// Stand-in for Minecraft's built-in synced data serializers.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class EntityDataSerializers {
    private static final List<EntityDataSerializer<?>> SERIALIZERS = new ArrayList<>();

    public static final EntityDataSerializer<Byte> BYTE = register(EntityDataSerializer.forValueType());
    public static final EntityDataSerializer<Integer> INT = register(EntityDataSerializer.forValueType());
    public static final EntityDataSerializer<Long> LONG = register(EntityDataSerializer.forValueType());
    public static final EntityDataSerializer<Float> FLOAT = register(EntityDataSerializer.forValueType());
    public static final EntityDataSerializer<String> STRING = register(EntityDataSerializer.forValueType());
    public static final EntityDataSerializer<Boolean> BOOLEAN = register(EntityDataSerializer.forValueType());
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = register(EntityDataSerializer.forValueType());
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = register(EntityDataSerializer.forValueType());
    public static final EntityDataSerializer<Direction> DIRECTION = register(EntityDataSerializer.forValueType());

    private EntityDataSerializers() {}

    public static <T> EntityDataSerializer<T> register(EntityDataSerializer<T> serializer) {
        SERIALIZERS.add(serializer);
        return serializer;
    }

    public static void registerSerializer(EntityDataSerializer<?> serializer) { SERIALIZERS.add(serializer); }

    public static int getSerializedId(EntityDataSerializer<?> serializer) { return SERIALIZERS.indexOf(serializer); }
}
