// Stand-in for Minecraft's vanilla particle types (registered into the particle type registry).
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType REVERSE_PORTAL = simple("reverse_portal");
    public static final SimpleParticleType HAPPY_VILLAGER = simple("happy_villager");
    public static final SimpleParticleType FLAME = simple("flame");
    public static final SimpleParticleType ENCHANT = simple("enchant");
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType HEART = simple("heart");
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final SimpleParticleType POOF = simple("poof");
    public static final SimpleParticleType EXPLOSION = simple("explosion");
    public static final SimpleParticleType CRIT = simple("crit");
    public static final SimpleParticleType WHITE_ASH = simple("white_ash");
    public static final SimpleParticleType SPORE_BLOSSOM_AIR = simple("spore_blossom_air");
    public static final SimpleParticleType SOUL_FIRE_FLAME = simple("soul_fire_flame");
    public static final SimpleParticleType SOUL = simple("soul");
    public static final SimpleParticleType SNOWFLAKE = simple("snowflake");
    public static final SimpleParticleType LAVA = simple("lava");
    public static final SimpleParticleType EXPLOSION_EMITTER = simple("explosion_emitter");
    public static final SimpleParticleType ENCHANTED_HIT = simple("enchanted_hit");
    public static final SimpleParticleType CLOUD = simple("cloud");
    public static final SimpleParticleType ASH = simple("ash");
    public static final SimpleParticleType PORTAL = simple("portal");
    public static final SimpleParticleType WITCH = simple("witch");
    public static final SimpleParticleType DRIPPING_WATER = simple("dripping_water");
    public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke");
    public static final SimpleParticleType SWEEP_ATTACK = simple("sweep_attack");
    public static final SimpleParticleType DAMAGE_INDICATOR = simple("damage_indicator");
    public static final SimpleParticleType TOTEM_OF_UNDYING = simple("totem_of_undying");
    public static final SimpleParticleType GLOW = simple("glow");
    public static final SimpleParticleType WAX_ON = simple("wax_on");
    public static final SimpleParticleType WAX_OFF = simple("wax_off");
    public static final ParticleType<DustParticleOptions> DUST = Registry.register(BuiltInRegistries.PARTICLE_TYPE,
        Identifier.withDefaultNamespace("dust"), new ParticleType<DustParticleOptions>(false) {});

    /**
     * Every simple type here gets overrideLimiter false, unlike Minecraft, which sets it to true
     * for some types, such as explosion_emitter.
     */
    private static SimpleParticleType simple(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), new SimpleParticleType(false));
    }
}
