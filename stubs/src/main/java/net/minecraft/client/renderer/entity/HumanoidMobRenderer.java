// Stand-in for Minecraft's humanoid mob renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>>
        extends LivingEntityRenderer<T, S, M> {
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick,
            ItemModelResolver itemModelResolver) {
        state.isCrouching = entity.isCrouching();
        state.isPassenger = entity.isPassenger();
        state.isFallFlying = entity.isFallFlying();
        state.isUsingItem = entity.isUsingItem();
        state.ticksUsingItem = entity.getTicksUsingItem();
        state.useItemHand = entity.getUsedItemHand();
        state.mainArm = entity.getMainArm();
        state.attackArm = entity.swingingArm == InteractionHand.MAIN_HAND ? state.mainArm
                : state.mainArm == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        state.currentSwing = entity.swinging ? entity.swingingArm : null;
        state.headEquipment = entity.getItemBySlot(EquipmentSlot.HEAD).copy();
        state.chestEquipment = entity.getItemBySlot(EquipmentSlot.CHEST).copy();
        state.legsEquipment = entity.getItemBySlot(EquipmentSlot.LEGS).copy();
        state.feetEquipment = entity.getItemBySlot(EquipmentSlot.FEET).copy();
        ItemStack right = entity.getItemInHand(state.mainArm == HumanoidArm.RIGHT ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
        ItemStack left = entity.getItemInHand(state.mainArm == HumanoidArm.LEFT ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
        itemModelResolver.updateForLiving(state.rightHandItem, right, entity);
        itemModelResolver.updateForLiving(state.leftHandItem, left, entity);
    }

    /**
     * Always false here, unlike Minecraft, which checks the held item.
     */
    public static boolean usesSpearPose(ItemStack stack, HumanoidArm arm, LivingEntity entity) {
        return false;
    }
}
