// Stand-in for Minecraft's display entities: a transformation with interpolation timing, size, view range, glow and brightness.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.util.Brightness;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Unlike Minecraft, these values live in plain fields rather than synched entity data, and no text
 * display subclass is declared.
 */
public abstract class Display extends Entity {
    private Transformation transformation = Transformation.identity();
    private Transformation previousTransformation = Transformation.identity();
    private int interpolationStart = Integer.MIN_VALUE;
    private int transformationInterpolationDuration;
    private int transformationInterpolationDelay;
    private int posRotInterpolationDuration;
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;
    private @Nullable Brightness brightnessOverride;
    private float viewRange = 1.0F;
    private float shadowRadius;
    private float shadowStrength = 1.0F;
    private float width;
    private float height;
    private int glowColorOverride = -1;

    public Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    public void setTransformation(Transformation transformation) {
        this.previousTransformation = currentTransformation(1.0F);
        this.transformation = transformation;
        this.interpolationStart = tickCount + transformationInterpolationDelay;
    }
    public Transformation getTransformation() { return transformation; }
    public void setTransformationInterpolationDuration(int ticks) { transformationInterpolationDuration = ticks; }
    public int getTransformationInterpolationDuration() { return transformationInterpolationDuration; }
    public void setTransformationInterpolationDelay(int ticks) { transformationInterpolationDelay = ticks; }
    public int getTransformationInterpolationDelay() { return transformationInterpolationDelay; }
    public void setPosRotInterpolationDuration(int ticks) { posRotInterpolationDuration = ticks; }
    public int getPosRotInterpolationDuration() { return posRotInterpolationDuration; }
    public void setBillboardConstraints(BillboardConstraints constraints) { billboardConstraints = constraints; }
    public BillboardConstraints getBillboardConstraints() { return billboardConstraints; }
    public void setBrightnessOverride(@Nullable Brightness brightness) { brightnessOverride = brightness; }
    public @Nullable Brightness getBrightnessOverride() { return brightnessOverride; }
    public void setViewRange(float range) { viewRange = range; }
    public float getViewRange() { return viewRange; }
    public void setShadowRadius(float radius) { shadowRadius = radius; }
    public float getShadowRadius() { return shadowRadius; }
    public void setShadowStrength(float strength) { shadowStrength = strength; }
    public float getShadowStrength() { return shadowStrength; }
    public void setWidth(float width) { this.width = width; }
    public float getWidth() { return width; }
    public void setHeight(float height) { this.height = height; }
    public float getHeight() { return height; }
    public void setGlowColorOverride(int color) { glowColorOverride = color; }
    public int getGlowColorOverride() { return glowColorOverride; }

    /** How far the current transformation change has progressed (0..1) at the given partial tick. */
    public float calculateInterpolationProgress(float partialTick) {
        if (transformationInterpolationDuration <= 0) return 1.0F;
        float elapsed = tickCount - interpolationStart + partialTick;
        return Math.clamp(elapsed / transformationInterpolationDuration, 0.0F, 1.0F);
    }

    private Transformation currentTransformation(float progress) {
        if (progress >= 1.0F) return transformation;
        if (progress <= 0.0F) return previousTransformation;
        Vector3f translation = previousTransformation.translation().lerp(transformation.translation(), progress);
        Quaternionf left = previousTransformation.leftRotation().slerp(transformation.leftRotation(), progress);
        Vector3f scale = previousTransformation.scale().lerp(transformation.scale(), progress);
        Quaternionf right = previousTransformation.rightRotation().slerp(transformation.rightRotation(), progress);
        return new Transformation(translation, left, scale, right);
    }

    /**
     * This builds a new state on every call and never returns null, while Minecraft hands back a
     * stored client state that may be null. Shadow radius and strength are plain floats here
     * rather than interpolators.
     */
    public @Nullable RenderState renderState() {
        return new RenderState(this::currentTransformation, billboardConstraints,
            brightnessOverride == null ? -1 : brightnessOverride.pack(), shadowRadius, shadowStrength, glowColorOverride);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }

    @FunctionalInterface
    public interface GenericInterpolator<T> {
        T get(float progress);

        static <T> GenericInterpolator<T> constant(T value) { return progress -> value; }
    }

    public record RenderState(GenericInterpolator<Transformation> transformation, BillboardConstraints billboardConstraints,
                              int brightnessOverride, float shadowRadius, float shadowStrength, int glowColorOverride) {
    }

    public enum BillboardConstraints { FIXED, VERTICAL, HORIZONTAL, CENTER }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }

        public BlockState getBlockState() { return blockState; }
        public void setBlockState(BlockState state) { this.blockState = state; }
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;
        private ItemDisplayContext itemTransform = ItemDisplayContext.NONE;

        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }

        public ItemStack getItemStack() { return itemStack; }
        public void setItemStack(ItemStack stack) { this.itemStack = stack; }
        public ItemDisplayContext getItemTransform() { return itemTransform; }
        public void setItemTransform(ItemDisplayContext context) { this.itemTransform = context; }
    }
}
