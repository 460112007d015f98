// Stand-in for Minecraft's tamable animal: tame flag and owner.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

import java.util.UUID;

public abstract class TamableAnimal extends Animal {
    private boolean tame;
    private @Nullable UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    public boolean isTame() { return tame; }
    /**
     * The second argument is ignored here; in Minecraft, true also runs the animal type's taming
     * side-effect hook.
     */
    public void setTame(boolean tame, boolean applyTamingSideEffects) { this.tame = tame; }
    public void tame(net.minecraft.world.entity.player.Player player) { setTame(true, true); setOwner(player); }
    public void setOwner(@Nullable LivingEntity owner) { ownerUUID = owner == null ? null : owner.getUUID(); }
    public @Nullable LivingEntity getOwner() { return ownerUUID != null && level().getEntity(ownerUUID) instanceof LivingEntity owner ? owner : null; }
    public boolean isOwnedBy(LivingEntity entity) { return ownerUUID != null && ownerUUID.equals(entity.getUUID()); }
}
