// Stand-in for Minecraft's bucket.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Unlike Minecraft, this stub cannot fill an empty bucket and keeps a filled bucket full after
 * pouring. It also ignores waterlogging, water evaporating in ultrawarm dimensions and the pour
 * sound.
 */
public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    public Fluid getContent() {
        return content;
    }

    public ClipContext.Fluid getFluidContext() {
        return content == Fluids.EMPTY ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        BlockHitResult hit = getPlayerPOVHitResult(level, player, getFluidContext());
        if (hit.getType() != HitResult.Type.BLOCK || content == Fluids.EMPTY) return InteractionResult.PASS;
        BlockPos target = hit.getBlockPos().relative(hit.getDirection());
        return emptyContents(player, level, target, hit) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    public boolean emptyContents(LivingEntity user, Level level, BlockPos pos, BlockHitResult hit) {
        if (content == Fluids.EMPTY || !level.getBlockState(pos).canBeReplaced()) return false;
        Block block = content.isSame(Fluids.LAVA) ? Blocks.LAVA : content.isSame(Fluids.WATER) ? Blocks.WATER : null;
        return block != null && level.setBlock(pos, block.defaultBlockState(), 11);
    }
}
