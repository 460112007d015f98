// Stand-in for Minecraft's built-in synced data serializers.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.component.ResolvableProfile;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class EntityDataSerializers {
    /**
     * Registration order sets each id, starting with BYTE at 0. From BOOLEAN at 5 onward, these
     * ids differ from Minecraft's, because Minecraft registers more serializers.
     */
    private static final List<EntityDataSerializer<?>> SERIALIZERS = new ArrayList<>();

    public static final EntityDataSerializer<Byte> BYTE = register(EntityDataSerializer.forValueType(ByteBufCodecs.BYTE));
    public static final EntityDataSerializer<Integer> INT = register(EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT));
    public static final EntityDataSerializer<Long> LONG = register(EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG));
    public static final EntityDataSerializer<Float> FLOAT = register(EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT));
    public static final EntityDataSerializer<String> STRING = register(EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8));
    public static final EntityDataSerializer<Boolean> BOOLEAN = register(EntityDataSerializer.forValueType(ByteBufCodecs.BOOL));
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = register(EntityDataSerializer.forValueType(
        StreamCodec.<FriendlyByteBuf, BlockPos>of(FriendlyByteBuf::writeBlockPos, FriendlyByteBuf::readBlockPos)));
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = register(EntityDataSerializer.forValueType(ByteBufCodecs.optional(ByteBufCodecs.UUID)));
    public static final EntityDataSerializer<Direction> DIRECTION = register(EntityDataSerializer.forValueType(
        StreamCodec.<FriendlyByteBuf, Direction>of(FriendlyByteBuf::writeEnum, b -> b.readEnum(Direction.class))));
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = register(EntityDataSerializer.forValueType(
        StreamCodec.<FriendlyByteBuf, Vector3fc>of((b, v) -> { b.writeFloat(v.x()); b.writeFloat(v.y()); b.writeFloat(v.z()); },
            b -> new Vector3f(b.readFloat(), b.readFloat(), b.readFloat()))));
    /**
     * Writes the name and the id as strings, with an empty string for an absent one, whereas
     * Minecraft uses the profile's own stream codec.
     */
    public static final EntityDataSerializer<ResolvableProfile> RESOLVABLE_PROFILE = register(EntityDataSerializer.forValueType(
        StreamCodec.<FriendlyByteBuf, ResolvableProfile>of((b, v) -> { b.writeUtf(v.name().orElse("")); b.writeUtf(v.id().map(UUID::toString).orElse("")); },
            b -> {
                String name = b.readUtf();
                String id = b.readUtf();
                return id.isEmpty() ? ResolvableProfile.createUnresolved(name)
                    : ResolvableProfile.createResolved(new com.mojang.authlib.GameProfile(UUID.fromString(id), name));
            })));

    private EntityDataSerializers() {}

    public static <T> EntityDataSerializer<T> register(EntityDataSerializer<T> serializer) {
        SERIALIZERS.add(serializer);
        return serializer;
    }



    /**
     * Throws on an unknown id, whereas Minecraft's lookup returns null.
     */
    public static EntityDataSerializer<?> getSerializer(int id) { return SERIALIZERS.get(id); }
}
