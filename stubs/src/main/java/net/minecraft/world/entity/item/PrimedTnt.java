// Stand-in for Minecraft's primed TNT: a fuse and the entity that lit it.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class PrimedTnt extends Entity {
    private int fuse = 80;
    private @Nullable LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) { super(type, level); }

    public @Nullable LivingEntity getOwner() { return owner; }
    public void setOwner(@Nullable LivingEntity owner) { this.owner = owner; }
}
