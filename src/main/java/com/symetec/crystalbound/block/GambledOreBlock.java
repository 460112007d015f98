package com.symetec.crystalbound.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A gambled ore: its source's properties, and the source's experience when broken. */
public final class GambledOreBlock extends Block {
    /** Experience dropped on break, or null for ores that drop none. */
    private final IntProvider xp;

    /**
     * xp may be null; that block then drops no experience.
     */
    public GambledOreBlock(IntProvider xp, BlockBehaviour.Properties properties) {
        super(properties);
        this.xp = xp;
    }

    @Override
    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
        // Normal break drops come first. Experience follows only when the break allows it and this
        // ore has an xp provider.
        super.spawnAfterBreak(state, level, pos, tool, dropExperience);
        if (dropExperience && xp != null) {
            tryDropExperience(level, pos, tool, xp);
        }
    }
}
