// Stand-in for Minecraft's blocking (shield) component.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale, List<DamageReduction> damageReductions,
                           ItemDamageFunction itemDamage, Optional<HolderSet<DamageType>> bypassedBy,
                           Optional<Holder<SoundEvent>> blockSound, Optional<Holder<SoundEvent>> disableSound) {
    public int blockDelayTicks() {
        return Math.round(blockDelaySeconds * 20.0F);
    }

    public float resolveBlockedDamage(DamageSource source, float damage, double angle) {
        float blocked = 0.0F;
        for (DamageReduction reduction : damageReductions) blocked += reduction.resolve(source, damage, angle);
        return Math.clamp(blocked, 0.0F, damage);
    }

    /**
     * Never plays disableSound here, unlike Minecraft, which plays it at the entity when one is
     * present.
     */
    public void disable(ServerLevel level, LivingEntity entity, float seconds, ItemStack stack) {
        int ticks = Math.round(seconds * 20.0F * disableCooldownScale);
        if (ticks > 0 && entity instanceof Player player) player.getCooldowns().addCooldown(stack, ticks);
        if (entity.isUsingItem() && entity.getUseItem() == stack) entity.stopUsingItem();
    }

    public void hurtBlockingItem(net.minecraft.world.level.Level level, ItemStack stack, LivingEntity entity,
                                 net.minecraft.world.InteractionHand hand, float damage) {
        // Damages the stack on either logical side, while Minecraft skips this on the client.
        int amount = itemDamage.apply(damage);
        if (amount > 0) stack.hurtAndBreak(amount, entity, hand);
    }

    public record DamageReduction(float horizontalBlockingAngle, Optional<HolderSet<DamageType>> type, float base, float factor) {
        public float resolve(DamageSource source, float damage, double angle) {
            if (angle > horizontalBlockingAngle * (Math.PI / 180.0)) return 0.0F;
            if (type.isPresent() && !type.get().contains(source.typeHolder())) return 0.0F;
            return Math.clamp(base + factor * damage, 0.0F, damage);
        }
    }

    public record ItemDamageFunction(float threshold, float base, float factor) {
        public static final ItemDamageFunction DEFAULT = new ItemDamageFunction(1.0F, 0.0F, 1.0F);

        public int apply(float damage) {
            return damage < threshold ? 0 : (int) Math.floor(base + factor * damage);
        }
    }
}
