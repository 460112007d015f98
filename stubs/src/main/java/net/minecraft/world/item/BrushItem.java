// Stand-in for Minecraft's brush.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Unlike Minecraft's brush, this stub plays no brushing sound and spawns no dust particles on its
 * strokes.
 */
public class BrushItem extends Item {
    public BrushItem(Properties properties) {
        super(properties);
    }

    /** Used on a block the player looks at, the brush is held in use. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player != null && calculateHitResult(player).getType() == HitResult.Type.BLOCK) player.startUsingItem(context.getHand());
        return InteractionResult.CONSUME;
    }

    private HitResult calculateHitResult(Player player) {
        return player.pick(player.blockInteractionRange(), 0.0F, false);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 200;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BRUSH;
    }

    /** Every tenth tick of use (from the fifth) brushes the block looked at; the last stroke wears the brush. */
    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingTicks) {
        if (remainingTicks < 0 || !(entity instanceof Player player) || !(calculateHitResult(player) instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            entity.releaseUsingItem();
            return;
        }
        int elapsed = getUseDuration(stack, entity) - remainingTicks + 1;
        if (elapsed % 10 == 5 && level instanceof ServerLevel server && level.getBlockEntity(hit.getBlockPos()) instanceof BrushableBlockEntity brushable
                && brushable.brush(level.getGameTime(), server, player, hit.getDirection(), stack)) {
            stack.hurtAndBreak(1, player, player.getUsedItemHand());
        }
    }
}
