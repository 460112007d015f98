// Stand-in for Minecraft's equippable component.
package net.minecraft.world.item.equipment;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot, Holder<SoundEvent> equipSound, Optional<ResourceKey<EquipmentAsset>> assetId,
                         Optional<Identifier> cameraOverlay, Optional<HolderSet<EntityType<?>>> allowedEntities,
                         boolean dispensable, boolean swappable, boolean damageOnHurt, boolean equipOnInteract,
                         boolean canBeSheared, Holder<SoundEvent> shearingSound) {
    public static Builder builder(EquipmentSlot slot) {
        return new Builder(slot);
    }

    public boolean canBeEquippedBy(Holder<EntityType<?>> type) {
        return allowedEntities.isEmpty() || allowedEntities.get().contains(type);
    }

    public static class Builder {
        private final EquipmentSlot slot;
        /**
         * Null unless set in this stub, unlike Minecraft, whose builder starts with the generic
         * armor equip sound.
         */
        private Holder<SoundEvent> equipSound;
        private Optional<ResourceKey<EquipmentAsset>> assetId = Optional.empty();
        private Optional<Identifier> cameraOverlay = Optional.empty();
        private Optional<HolderSet<EntityType<?>>> allowedEntities = Optional.empty();
        private boolean dispensable = true;
        private boolean swappable = true;
        private boolean damageOnHurt = true;
        private boolean equipOnInteract;
        private boolean canBeSheared;
        /**
         * Null unless set in this stub, unlike Minecraft, whose builder starts with the shears
         * snip sound.
         */
        private Holder<SoundEvent> shearingSound;

        Builder(EquipmentSlot slot) {
            this.slot = slot;
        }

        public Builder setEquipSound(Holder<SoundEvent> sound) { this.equipSound = sound; return this; }
        public Builder setAsset(ResourceKey<EquipmentAsset> asset) { this.assetId = Optional.of(asset); return this; }
        public Builder setCameraOverlay(Identifier overlay) { this.cameraOverlay = Optional.of(overlay); return this; }
        public Builder setAllowedEntities(HolderSet<EntityType<?>> entities) { this.allowedEntities = Optional.of(entities); return this; }
        public Builder setDispensable(boolean value) { this.dispensable = value; return this; }
        public Builder setSwappable(boolean value) { this.swappable = value; return this; }
        public Builder setDamageOnHurt(boolean value) { this.damageOnHurt = value; return this; }
        public Builder setEquipOnInteract(boolean value) { this.equipOnInteract = value; return this; }
        public Builder setCanBeSheared(boolean value) { this.canBeSheared = value; return this; }
        public Builder setShearingSound(Holder<SoundEvent> sound) { this.shearingSound = sound; return this; }

        public Equippable build() {
            return new Equippable(slot, equipSound, assetId, cameraOverlay, allowedEntities, dispensable, swappable,
                    damageOnHurt, equipOnInteract, canBeSheared, shearingSound);
        }
    }
}
