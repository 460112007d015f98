// Stand-in for Minecraft's consumable component.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

public record Consumable(float consumeSeconds, ItemUseAnimation animation, Holder<SoundEvent> sound,
                         boolean hasConsumeParticles, List<ConsumeEffect> onConsumeEffects) {
    public static final float DEFAULT_CONSUME_SECONDS = 1.6F;

    public Consumable {
        onConsumeEffects = List.copyOf(onConsumeEffects);
    }

    public int consumeTicks() {
        return (int) (consumeSeconds * 20.0F);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private float consumeSeconds = DEFAULT_CONSUME_SECONDS;
        private ItemUseAnimation animation = ItemUseAnimation.EAT;
        /**
         * Starts null here, while Minecraft's builder defaults to the generic eating sound.
         */
        private Holder<SoundEvent> sound;
        private boolean hasConsumeParticles = true;
        private final List<ConsumeEffect> onConsumeEffects = new ArrayList<>();

        public Builder consumeSeconds(float seconds) { this.consumeSeconds = seconds; return this; }
        public Builder animation(ItemUseAnimation animation) { this.animation = animation; return this; }
        public Builder sound(Holder<SoundEvent> sound) { this.sound = sound; return this; }
        public Builder hasConsumeParticles(boolean value) { this.hasConsumeParticles = value; return this; }
        public Builder onConsume(ConsumeEffect effect) { onConsumeEffects.add(effect); return this; }

        public Consumable build() {
            return new Consumable(consumeSeconds, animation, sound, hasConsumeParticles, onConsumeEffects);
        }
    }
}
