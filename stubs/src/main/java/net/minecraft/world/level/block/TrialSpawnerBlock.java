// Stand-in for Minecraft's trial spawner block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class TrialSpawnerBlock extends Block implements EntityBlock {
    public static final BooleanProperty OMINOUS = BlockStateProperties.OMINOUS;

    public TrialSpawnerBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(OMINOUS, false));
    }

    /**
     * Only the ominous property; Minecraft also stores the spawner's state.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(OMINOUS); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new TrialSpawnerBlockEntity(pos, state); }

    /** On the server, the spawner's logic ticks with the block's ominous state. */
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels get null here, unlike Minecraft, which ticks the spawner's client side
        // too.
        return level instanceof ServerLevel && type == BlockEntityType.TRIAL_SPAWNER ? (tickLevel, pos, tickState, blockEntity) ->
                ((TrialSpawnerBlockEntity) blockEntity).getTrialSpawner().tickServer((ServerLevel) tickLevel, pos, tickState.getValue(OMINOUS)) : null;
    }
}
