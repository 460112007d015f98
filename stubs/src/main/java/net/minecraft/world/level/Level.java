// Stand-in for Minecraft's level: a block map (air where unset), block entities, entities, time, random.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.LevelTicks;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    public static final int MAX_LEVEL_SIZE = 30000000;

    protected final List<TickingBlockEntity> blockEntityTickers = new ArrayList<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<BlockState> blocks = new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, Integer> lightEmitters = new HashMap<>();
    protected final LevelTicks<Block> blockTicks = new LevelTicks<>();
    protected final LevelTicks<Fluid> fluidTicks = new LevelTicks<>();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean isClientSide;
    private final WorldBorder worldBorder = new WorldBorder();
    public final RandomSource random = RandomSource.create();
    protected long gameTime;
    protected long dayTime;
    private long subTickCount;
    protected boolean raining;
    protected boolean thundering;
    private net.minecraft.world.damagesource.DamageSources damageSources;
    private final net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes = new net.minecraft.world.attribute.EnvironmentAttributeSystem(this);
    protected net.minecraft.world.Difficulty difficulty = net.minecraft.world.Difficulty.NORMAL;
    protected Holder<Biome> biome = Holder.direct(new Biome(0.8F, true));

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, vanillaType(dimension), isClientSide);
    }

    /** The vanilla dimension type of a dimension key; any other key gets the overworld's. */
    protected static DimensionType vanillaType(ResourceKey<Level> dimension) {
        return dimension == NETHER ? new DimensionType(false, true, 0, 256, 128)
                : dimension == END ? new DimensionType(false, false, 0, 256, 256)
                : new DimensionType(true, false, -64, 384, 384);
    }

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
    }

    // ---- identity ----
    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RandomSource getRandom() { return random; }
    /**
     * Gives null in this stub, unlike Minecraft, where a level exposes its registries;
     * damageSources() below is built from this value.
     */
    @Override public RegistryAccess registryAccess() { return null; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    @Override public int getMinY() { return dimensionType.minY(); }
    @Override public int getHeight() { return dimensionType.height(); }
    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -MAX_LEVEL_SIZE && pos.getZ() >= -MAX_LEVEL_SIZE
                && pos.getX() < MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE;
    }

    // ---- time and weather ----
    @Override public long getGameTime() { return gameTime; }
    public void setGameTime(long time) { this.gameTime = time; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { this.dayTime = time; }
    @Override public long nextSubTickCount() { return subTickCount++; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public void setRaining(boolean raining) { this.raining = raining; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    /**
     * Only weather and open sky count here; Minecraft also needs the biome to rain at that spot,
     * so snowy or dry biomes get no rain.
     */
    public boolean isRainingAt(BlockPos pos) { return raining && canSeeSky(pos); }
    public long getDefaultClockTime() { return dayTime; }
    public long getOverworldClockTime() { return getDefaultClockTime(); }
    public net.minecraft.world.Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(net.minecraft.world.Difficulty difficulty) { this.difficulty = difficulty; }
    public boolean isDay() { return Math.floorMod(dayTime, 24000L) < 12000L; }
    public boolean isNight() { return !isDay(); }

    // ---- blocks ----
    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : (isOutsideBuildHeight(pos) ? Blocks.VOID_AIR : Blocks.AIR).defaultBlockState();
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        // Any air state, cave and void air included, is dropped from the map, so it reads back as
        // plain air's default state; Minecraft keeps the exact state that was set.
        if (state.isAir()) blocks.remove(key); else blocks.put(key, state);
        int emission = state.getLightEmission();
        if (emission > 0) lightEmitters.put(key, emission); else lightEmitters.remove(key);
        BlockEntity existing = blockEntities.get(key);
        if (existing != null && old.getBlock() != state.getBlock()) removeBlockEntity(pos);
        if (state.getBlock() instanceof EntityBlock entityBlock && !blockEntities.containsKey(key)) {
            BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
            if (created != null) setBlockEntity(created);
        } else if (blockEntities.get(key) != null) {
            blockEntities.get(key).setBlockState(state);
        }
        if (!isClientSide && (flags & Block.UPDATE_SKIP_ON_PLACE) == 0) state.onPlace(this, pos.immutable(), old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        // Neither neighbour nor shape updates happen here, whatever the flags, and recursionLeft
        // is ignored; Minecraft notifies neighbours for UPDATE_NEIGHBORS and updates shapes unless
        // UPDATE_KNOWN_SHAPE is set.
        return true;
    }

    /** A block changed that the clients should see (a server level sends it with its next block updates). */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}

    /** Each set block with its position, as a client is sent a level's chunks. */
    public void forEachBlock(java.util.function.BiConsumer<BlockPos, BlockState> action) { blocks.forEach((key, state) -> action.accept(BlockPos.of(key), state)); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    @Override public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        if (dropBlock) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY);
        // No break particles, sound or game event come from this stub, unlike Minecraft's
        // destroyBlock.
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos.asLong());
        if (removed != null) removed.setRemoved();
    }

    public net.minecraft.world.phys.BlockHitResult clipIncludingBorder(ClipContext context) {
        net.minecraft.world.phys.BlockHitResult hit = clip(context);
        // The world border is ignored here: this is plain clip, while Minecraft also cuts the
        // result at the world border.
        return hit;
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
        // A new chunk object on every call, not a cached one as in Minecraft, so two calls for the
        // same chunk give different objects.
        return new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunk(BlockPos pos) { return getChunkAt(pos); }

    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        if (damageSources == null) damageSources = new net.minecraft.world.damagesource.DamageSources(registryAccess());
        return damageSources;
    }

    public net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes() { return environmentAttributes; }

    public BlockPos getBlockRandomPos(int x, int y, int z, int mask) {
        // x and z take the mask here as y does; Minecraft uses the mask only for y and spreads x
        // and z over 0 to 15.
        return new BlockPos(x + random.nextInt(mask + 1), y + random.nextInt(mask + 1), z + random.nextInt(mask + 1));
    }

    /**
     * Every chunk counts as loaded and ticking here; Minecraft checks the chunk's actual load and
     * ticking state.
     */
    public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos); }

    public boolean hasChunksAt(BlockPos from, BlockPos to) { return true; }

    public boolean shouldTickBlocksAt(long chunkPos) { return true; }

    public boolean shouldTickBlocksAt(BlockPos pos) { return shouldTickBlocksAt(ChunkPos.containing(pos).pack()); }

    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    /** The redstone signal the block at the position gives towards the direction. */
    public int getSignal(BlockPos pos, net.minecraft.core.Direction direction) { return getBlockState(pos).getSignal(this, pos, direction); }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            if (getSignal(pos.relative(direction), direction) > 0) return true;
        }
        return false;
    }

    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y <= getMaxY(); y++) {
            BlockState state = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (!state.isAir() && state.canOcclude()) return false;
        }
        return true;
    }

    /** No light engine: sky light is full where the sky is seen; block light is the brightest emitter less its block distance. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return dimensionType.hasSkyLight() && canSeeSky(pos) ? 15 : 0;
        int best = 0;
        for (Map.Entry<Long, Integer> e : lightEmitters.entrySet()) {
            long k = e.getKey();
            // Light passes through opaque blocks here, unlike Minecraft's light engine, where they
            // stop it.
            int d = Math.abs(BlockPos.getX(k) - pos.getX()) + Math.abs(BlockPos.getY(k) - pos.getY()) + Math.abs(BlockPos.getZ(k) - pos.getZ());
            best = Math.max(best, e.getValue() - d);
        }
        return best;
    }

    /** The positions of the blocks that give light. */
    public List<BlockPos> lightSources() {
        List<BlockPos> sources = new ArrayList<>();
        for (long key : lightEmitters.keySet()) sources.add(BlockPos.of(key));
        return sources;
    }

    public int getMaxLocalRawBrightness(BlockPos pos) {
        // Sky light is not darkened by the time of day here, unlike Minecraft, which subtracts the
        // sky darkening before taking the maximum.
        return Math.max(getBrightness(LightLayer.SKY, pos), getBrightness(LightLayer.BLOCK, pos));
    }

    /**
     * One biome for every position, unlike Minecraft's per-position biomes.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    public void setBiome(Holder<Biome> biome) { this.biome = biome; }

    // ---- block ticks ----
    @Override public LevelTicks<Block> getBlockTicks() { return blockTicks; }
    @Override public LevelTicks<Fluid> getFluidTicks() { return fluidTicks; }
    public LevelChunkTicks<Block> getChunkBlockTicks(ChunkPos pos) { return blockTicks.container(pos); }
    public LevelChunkTicks<Fluid> getChunkFluidTicks(ChunkPos pos) { return fluidTicks.container(pos); }

    protected void tickBlockEntities() {
        for (TickingBlockEntity ticker : List.copyOf(blockEntityTickers)) {
            if (ticker.isRemoved()) blockEntityTickers.remove(ticker);
            else if (shouldTickBlocksAt(ticker.getPos())) ticker.tick();
        }
    }

    // ---- collisions ----
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        int x0 = (int) Math.floor(box.minX - 1.0E-7) - 1, x1 = (int) Math.floor(box.maxX + 1.0E-7) + 1;
        int y0 = (int) Math.floor(box.minY - 1.0E-7) - 1, y1 = (int) Math.floor(box.maxY + 1.0E-7) + 1;
        int z0 = (int) Math.floor(box.minZ - 1.0E-7) - 1, z1 = (int) Math.floor(box.maxZ + 1.0E-7) + 1;
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        List<Long> keys = new ArrayList<>();
        if (volume <= blocks.size()) {
            for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
                long key = BlockPos.asLong(x, y, z);
                if (blocks.containsKey(key)) keys.add(key);
            }
        } else {
            keys.addAll(blocks.keySet());
        }
        for (long key : keys) {
            int x = BlockPos.getX(key), y = BlockPos.getY(key), z = BlockPos.getZ(key);
            if (x < x0 || x > x1 || y < y0 || y > y1 || z < z0 || z > z1) continue;
            BlockPos pos = new BlockPos(x, y, z);
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, context);
            if (shape.isEmpty()) continue;
            VoxelShape moved = shape.move(x, y, z);
            for (AABB part : moved.toAabbs()) {
                if (part.intersects(box)) { shapes.add(moved); break; }
            }
        }
        return shapes;
    }

    public boolean noBlockCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }

    /**
     * The world border is not tested here, unlike Minecraft, whose noCollision also fails where
     * the box crosses the border for that entity.
     */
    public boolean noCollision(Entity entity, AABB box) {
        return noBlockCollision(entity, box) && getEntityCollisions(entity, box).isEmpty();
    }

    public boolean noCollision(AABB box) { return noCollision(null, box); }

    public boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7))) {
            if (!getFluidState(pos).isEmpty()) return true;
        }
        return false;
    }

    // ---- entities ----
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> result = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && predicate.test(e)) result.add(e);
        }
        return result;
    }

    @Override public List<? extends Player> players() {
        List<Player> result = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.isRemoved()) result.add(p);
        return result;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() { return List.copyOf(entities); }

    @Override public boolean addFreshEntity(Entity entity) {
        // Only the same object counts as a duplicate here, unlike Minecraft, which refuses an
        // entity whose UUID is already in the level.
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    public boolean mayInteract(Entity entity, BlockPos pos) { return worldBorder.isWithinBounds(pos); }

    // ---- sounds and effects: nothing is played ----
    public void playSound(Entity source, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource category, float volume, float pitch) {}
    public void playSound(Entity source, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource category, float volume, float pitch) {}
    public void playSound(Entity source, double x, double y, double z, Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource category, float volume, float pitch) {}
    public void playSound(Entity source, Entity at, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource category, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource category, float volume, float pitch, boolean distanceDelay) {}
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}


    @Override public void close() {}

    @Override public String toString() { return "Level[" + dimension.identifier() + "]"; }
}
