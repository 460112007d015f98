// Stand-in for Minecraft's horse base: a saddle/chest inventory.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    protected SimpleContainer inventory = new SimpleContainer(getInventorySize());

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }

    protected int getInventorySize() { return 1; }
}
