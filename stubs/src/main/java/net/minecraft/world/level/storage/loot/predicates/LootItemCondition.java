// Stand-in for Minecraft's loot condition.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.util.RandomSource;

@FunctionalInterface
public interface LootItemCondition {
    boolean test(RandomSource random);

    @FunctionalInterface
    interface Builder {
        LootItemCondition build();
    }
}
