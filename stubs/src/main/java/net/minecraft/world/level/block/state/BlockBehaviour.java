// Stand-in for Minecraft's shared block behaviour, block properties and block state base.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final float friction;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.friction = properties.friction;
    }

    public Properties properties() { return properties; }

    protected abstract Block asBlock();

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.isAir ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean precise) {}

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, Orientation orientation, boolean movedByPiston) {}

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    protected boolean isRandomlyTicking(BlockState state) { return properties.isRandomlyTicking; }

    /**
     * This stub always replaces the block with air and never calls dropConsumer, unlike Minecraft,
     * which also hands the block's loot to dropConsumer and leaves the block in place when the
     * explosion only triggers blocks.
     */
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion,
                                  BiConsumer<ItemStack, BlockPos> dropConsumer) {
        level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Any state whose WATERLOGGED property is true gives water here; in Minecraft the base method
     * gives an empty fluid and only blocks that override it report water.
     */
    protected FluidState getFluidState(BlockState state) {
        var waterlogged = net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED;
        return state.hasProperty(waterlogged) && state.getValue(waterlogged) ? Fluids.WATER.getSource(false) : Fluids.EMPTY.defaultFluidState();
    }

    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {}

    protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) { return true; }

    protected boolean canBeReplaced(BlockState state) { return properties.replaceable; }

    protected PushReaction getPushReaction(BlockState state) { return properties.pushReaction; }

    public float getExplosionResistance() { return explosionResistance; }

    public float friction() { return friction; }

    @FunctionalInterface
    public interface StateBoxPredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, AABB box);
    }

    public static class Properties {
        ResourceKey<Block> id;
        boolean hasCollision = true;
        boolean canOcclude = true;
        float explosionResistance;
        float destroyTime;
        float friction = 0.6F;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        boolean replaceable;
        boolean forceSolidOn;
        boolean isAir;
        boolean lootTable = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        PushReaction pushReaction = PushReaction.NORMAL;
        MapColor mapColor = MapColor.NONE;
        StateBoxPredicate isViewBlocking;

        private Properties() {}

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties source = block.properties, p = new Properties();
            p.hasCollision = source.hasCollision;
            p.canOcclude = source.canOcclude;
            p.explosionResistance = source.explosionResistance;
            p.destroyTime = source.destroyTime;
            p.friction = source.friction;
            p.requiresCorrectToolForDrops = source.requiresCorrectToolForDrops;
            p.isRandomlyTicking = source.isRandomlyTicking;
            p.replaceable = source.replaceable;
            p.forceSolidOn = source.forceSolidOn;
            p.isAir = source.isAir;
            p.lootTable = source.lootTable;
            p.soundType = source.soundType;
            p.lightEmission = source.lightEmission;
            p.pushReaction = source.pushReaction;
            p.mapColor = source.mapColor;
            p.isViewBlocking = source.isViewBlocking;
            return p;
        }

        /**
         * Unlike Minecraft, where the legacy copy takes only part of the properties, this stub
         * copies all of them.
         */
        public static Properties ofLegacyCopy(BlockBehaviour block) { return ofFullCopy(block); }

        public boolean hasLootTable() { return lootTable; }
        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        public ResourceKey<Block> id() { return id; }
        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties destroyTime(float destroyTime) { this.destroyTime = destroyTime; return this; }
        public Properties explosionResistance(float resistance) { this.explosionResistance = Math.max(0.0F, resistance); return this; }
        public Properties sound(SoundType soundType) { this.soundType = soundType; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) { this.lightEmission = lightEmission; return this; }
        public Properties noCollision() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties friction(float friction) { this.friction = friction; return this; }
        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }
        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties air() { this.isAir = true; return this; }
        public Properties forceSolidOn() { this.forceSolidOn = true; return this; }
        public Properties noLootTable() { this.lootTable = false; return this; }
        public Properties pushReaction(PushReaction reaction) { this.pushReaction = reaction; return this; }
        public Properties mapColor(MapColor color) { this.mapColor = color; return this; }
        public Properties isViewBlocking(StateBoxPredicate predicate) { this.isViewBlocking = predicate; return this; }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }
        public boolean is(Block block) { return owner == block; }
        public boolean is(TagKey<Block> tag) { return net.minecraft.core.registries.BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }
        public boolean isAir() { return owner.properties.isAir; }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getShape(asState(), level, pos, context);
        }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }
        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }
        public FluidState getFluidState() { return owner.getFluidState(asState()); }
        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }
        public boolean canBeReplaced() { return owner.canBeReplaced(asState()); }
        public boolean canOcclude() { return owner.properties.canOcclude; }
        /**
         * Minecraft derives blocksMotion and isSolid from the state's collision shape, with a few
         * blocks excepted; this stub uses only the property flags, so any non-air, non-replaceable
         * block with collision blocks motion whatever its shape.
         */
        public boolean blocksMotion() { return owner.properties.hasCollision && !isAir() && !owner.properties.replaceable; }
        public boolean isSolid() { return owner.properties.forceSolidOn || blocksMotion(); }
        public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }
        public PushReaction getPushReaction() { return owner.getPushReaction(asState()); }
        public SoundType getSoundType() { return owner.properties.soundType; }
        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties.mapColor; }
        public boolean isRandomlyTicking() { return owner.isRandomlyTicking(asState()); }
        public boolean isViewBlocking(BlockGetter level, BlockPos pos, AABB box) {
            StateBoxPredicate predicate = owner.properties.isViewBlocking;
            return predicate != null ? predicate.test(asState(), level, pos, box) : blocksMotion() && canOcclude();
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }
        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }
        public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean precise) {
            owner.entityInside(asState(), level, pos, entity, effects, precise);
        }
        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, Orientation orientation, boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighborBlock, orientation, movedByPiston);
        }
        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(asState(), level, pos, direction); }
        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }
        public void onExplosionHit(ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> drops) {
            owner.onExplosionHit(asState(), level, pos, explosion, drops);
        }
        public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
            owner.spawnAfterBreak(asState(), level, pos, tool, dropExperience);
        }
        public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }
        public boolean canSurvive(BlockGetter level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }
        /**
         * Minecraft asks for a shape equal to the full cube; this test instead takes one box
         * covering the cube, so a larger box passes and a full cube stored as several boxes fails.
         */
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            java.util.List<AABB> boxes = getCollisionShape(level, pos).toAabbs();
            return boxes.size() == 1 && boxes.get(0).minX <= 0 && boxes.get(0).minY <= 0 && boxes.get(0).minZ <= 0
                    && boxes.get(0).maxX >= 1 && boxes.get(0).maxY >= 1 && boxes.get(0).maxZ >= 1;
        }
        /**
         * Minecraft checks that the face's support shape is full; this stub returns blocksMotion
         * for every face.
         */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) { return blocksMotion(); }
    }
}
