// Stand-in for Minecraft's default attribute sets per entity type (Fabric's attribute registry adds to it).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

import java.util.HashMap;
import java.util.Map;

public final class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityTypes.PLAYER, Player.createAttributes().build());
        AttributeSupplier monster = Monster.createMonsterAttributes().build();
        // All ten types share the bare monster set here, while Minecraft gives zombies, skeletons,
        // the warden, the wither and the evoker sets of their own.
        for (EntityType<? extends LivingEntity> type : java.util.List.of(EntityTypes.ZOMBIE, EntityTypes.HUSK, EntityTypes.DROWNED,
                EntityTypes.ZOMBIFIED_PIGLIN, EntityTypes.SKELETON, EntityTypes.WITHER_SKELETON, EntityTypes.BOGGED, EntityTypes.EVOKER,
                EntityTypes.WARDEN, EntityTypes.WITHER)) {
            SUPPLIERS.put(type, monster);
        }
        SUPPLIERS.put(EntityTypes.ENDER_DRAGON, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 200.0).build());
    }

    private DefaultAttributes() {}

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier == null) throw new IllegalStateException("No default attributes for " + type);
        return supplier;
    }

    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    /** The host's part: Fabric's default attribute registry stores a type's supplier here. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
