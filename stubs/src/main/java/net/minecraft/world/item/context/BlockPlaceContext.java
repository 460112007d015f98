// Stand-in for Minecraft's context of placing a block from an item.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked = true;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this(player.level(), player, hand, stack, hit);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    protected BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        this.relativePos = hit.getBlockPos().relative(hit.getDirection());
        // Decides replacement with the context-free canBeReplaced(), unlike Minecraft, which
        // passes this context so a block such as a slab can take the placement when clicked.
        this.replaceClicked = level.getBlockState(hit.getBlockPos()).canBeReplaced();
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : relativePos;
    }

    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced();
    }

    public boolean replacingClickedOnBlock() {
        return replaceClicked;
    }

    public Direction getNearestLookingDirection() {
        return getPlayer() == null ? Direction.DOWN : Direction.getApproximateNearest(getPlayer().getLookAngle());
    }

    public Direction getNearestLookingVerticalDirection() {
        return getPlayer() != null && getPlayer().getXRot() < 0.0F ? Direction.UP : Direction.DOWN;
    }

    /**
     * Puts the nearest direction first and its opposite last, with the other four in enum order,
     * and ignores the clicked face. Minecraft instead orders all six by closeness to the look
     * angle and, when the clicked block is not replaced, moves the opposite of the clicked face to
     * the front.
     */
    public Direction[] getNearestLookingDirections() {
        Direction first = getNearestLookingDirection();
        Direction[] result = new Direction[6];
        result[0] = first;
        int i = 1;
        for (Direction d : Direction.values()) if (d != first && d != first.getOpposite()) result[i++] = d;
        result[5] = first.getOpposite();
        return result;
    }
}
