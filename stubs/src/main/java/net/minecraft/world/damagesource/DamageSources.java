// Stand-in for Minecraft's factory of common damage sources, resolving types from the damage type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public class DamageSources {
    private final @Nullable Registry<DamageType> damageTypes;
    private final Map<ResourceKey<DamageType>, Holder<DamageType>> standAlone = new HashMap<>();

    /**
     * A null registry access or a missing damage type registry is accepted here, while Minecraft's
     * constructor throws.
     */
    public DamageSources(RegistryAccess registries) {
        this.damageTypes = registries == null ? null : registries.<DamageType>lookup(Registries.DAMAGE_TYPE).orElse(null);
    }

    /**
     * Minecraft fails on a key that its registry lacks; here such a key gets a stand-alone type
     * with a fixed exhaustion of 0.1 and a message id taken from the key path, so in_fire gives
     * "in_fire" rather than Minecraft's "inFire".
     */
    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        if (damageTypes != null) {
            var found = damageTypes.get(key);
            if (found.isPresent()) return found.get();
        }
        // A type the registry does not hold is kept as a stand-alone holder under its key.
        return standAlone.computeIfAbsent(key, k -> Holder.Reference.createStandAlone(k, new DamageType(k.identifier().getPath(), 0.1F)));
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(holder(key), entity); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) { return new DamageSource(holder(key), direct, causing); }

    public DamageSource lava() { return source(DamageTypes.LAVA); }
    public DamageSource drown() { return source(DamageTypes.DROWN); }
    public DamageSource starve() { return source(DamageTypes.STARVE); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource freeze() { return source(DamageTypes.FREEZE); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource arrow(Entity arrow, @Nullable Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    public DamageSource trident(Entity trident, @Nullable Entity owner) { return source(DamageTypes.TRIDENT, trident, owner); }
    public DamageSource thorns(Entity entity) { return source(DamageTypes.THORNS, entity); }
    public DamageSource indirectMagic(Entity direct, @Nullable Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }
    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
    public DamageSource at(ResourceKey<DamageType> key, Vec3 position) { return new DamageSource(holder(key), position); }
}
