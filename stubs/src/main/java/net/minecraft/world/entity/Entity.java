// Stand-in for Minecraft's entity: plain position, motion, rotation, level, tags, passengers and removal state.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected String stringUUID = uuid.toString();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;

    public int tickCount;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean hurtMarked;
    public boolean needsSync;
    public boolean syncVelocity;
    public double fallDistance;
    public boolean wasInPowderSnow;
    protected boolean onGround;
    /** What a block the entity stands stuck in (a cobweb) scales its move by; zero when none, and nothing here sets it. */
    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;

    private final Set<String> tags = new HashSet<>();
    private @Nullable RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private @Nullable Entity vehicle;
    /**
     * This stub keeps no-gravity, silent, pose, air supply and custom name as plain fields, where
     * Minecraft stores them in the synced entity data.
     */
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean glowingTag;
    private boolean invisible;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean swimming;
    private Pose pose = Pose.STANDING;
    private int remainingFireTicks;
    private int airSupply = 300;
    private @Nullable Component customName;
    private boolean customNameVisible;
    private @Nullable InterpolationHandler interpolation;

    /**
     * A null type gets a 0.6 by 1.8 size here, whereas Minecraft's constructor reads the size from
     * the type with no such case. Minecraft also defines the entity's own synced values (shared
     * flags, air, name, pose and others) before calling defineSynchedData, which this stub does
     * not.
     */
    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    // ---- identity ----
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; this.stringUUID = uuid.toString(); }
    public String getStringUUID() { return stringUUID; }
    public RandomSource getRandom() { return random; }

    // ---- level ----
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public DamageSources damageSources() { return level.damageSources(); }
    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    // ---- synced data hooks ----
    public SynchedEntityData getEntityData() { return entityData; }
    /**
     * Empty in this stub, while Minecraft declares it abstract so that every subclass must define
     * its synced values.
     */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}
    @Override public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}

    // ---- saving ----
    protected void readAdditionalSaveData(ValueInput input) {}
    protected void addAdditionalSaveData(ValueOutput output) {}
    /**
     * Pos and Motion are read as children with x, y and z keys here, whereas Minecraft stores each
     * as a list of three doubles; Minecraft's load also reads many more fields than this.
     */
    public void load(ValueInput input) {
        ValueInput pos = input.childOrEmpty("Pos");
        ValueInput motion = input.childOrEmpty("Motion");
        snapTo(pos.getDoubleOr("x", 0.0), pos.getDoubleOr("y", 0.0), pos.getDoubleOr("z", 0.0), input.getFloatOr("YRot", 0.0F), input.getFloatOr("XRot", 0.0F));
        setDeltaMovement(motion.getDoubleOr("x", 0.0), motion.getDoubleOr("y", 0.0), motion.getDoubleOr("z", 0.0));
        input.getString("UUID").ifPresent(id -> setUUID(UUID.fromString(id)));
        fallDistance = input.getDoubleOr("fall_distance", 0.0);
        remainingFireTicks = input.getIntOr("Fire", 0);
        airSupply = input.getIntOr("Air", getMaxAirSupply());
        onGround = input.getBooleanOr("OnGround", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        tags.clear();
        input.read("Tags", Codec.STRING.listOf()).ifPresent(tags::addAll);
        readAdditionalSaveData(input);
    }
    public void saveWithoutId(ValueOutput output) {
        ValueOutput pos = output.child("Pos");
        pos.putDouble("x", getX()); pos.putDouble("y", getY()); pos.putDouble("z", getZ());
        ValueOutput motion = output.child("Motion");
        motion.putDouble("x", deltaMovement.x); motion.putDouble("y", deltaMovement.y); motion.putDouble("z", deltaMovement.z);
        output.putFloat("YRot", yRot);
        output.putFloat("XRot", xRot);
        output.putString("UUID", uuid.toString());
        output.putDouble("fall_distance", fallDistance);
        output.putInt("Fire", remainingFireTicks);
        output.putInt("Air", airSupply);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        if (noGravity) output.putBoolean("NoGravity", true);
        if (!tags.isEmpty()) output.store("Tags", Codec.STRING.listOf(), List.copyOf(tags));
        addAdditionalSaveData(output);
    }
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }
    public boolean saveAsPassenger(ValueOutput output) { if (!shouldBeSaved()) return false; saveWithoutId(output); return true; }

    // ---- ticking ----
    public void tick() { baseTick(); }
    /**
     * This only stores the old position and rotation, counts fire down by one and handles a
     * portal. Minecraft's baseTick also updates the fluid state, deals fire and lava damage and
     * checks whether the entity fell out of the world.
     */
    public void baseTick() {
        xo = getX(); yo = getY(); zo = getZ();
        yRotO = yRot; xRotO = xRot;
        if (remainingFireTicks > 0) remainingFireTicks--;
        handlePortal();
    }
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }
    public void commonTick() { tick(); }

    // ---- position ----
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public BlockPos blockPosition() { return blockPosition; }
    public BlockPos getBlockPosBelowThatAffectsMyMovement() { return BlockPos.containing(position.x, position.y - 0.5, position.z); }
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }
    public double getEyeY() { return position.y + eyeHeight; }
    public float getEyeHeight() { return eyeHeight; }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick + eyeHeight, zo + (getZ() - zo) * partialTick);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }
    public final void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }
    public void absSnapTo(double x, double y, double z) { setPos(x, y, z); xo = x; yo = y; zo = z; }
    public void absSnapTo(double x, double y, double z, float yRot, float xRot) { absSnapTo(x, y, z); absSnapRotationTo(yRot, xRot); }
    public void absSnapRotationTo(float yRot, float xRot) { setYRot(yRot); setXRot(xRot); yRotO = yRot; xRotO = xRot; }
    public void snapTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }
    public void snapTo(Vec3 pos) { snapTo(pos.x, pos.y, pos.z); }
    public void snapTo(Vec3 pos, float yRot, float xRot) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void snapTo(BlockPos pos, float yRot, float xRot) { snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z); xo = x; yo = y; zo = z;
        setYRot(yRot); setXRot(xRot); yRotO = yRot; xRotO = xRot;
        setBoundingBox(makeBoundingBox());
    }
    public void setOldPosAndRot() { xo = getX(); yo = getY(); zo = getZ(); yRotO = yRot; xRotO = xRot; }
    public Vec3 getKnownMovement() { return deltaMovement; }

    public void teleportTo(double x, double y, double z) { snapTo(x, y, z); }
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float ry = relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot;
        float rx = relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot;
        moveToLevel(level);
        snapTo(nx, ny, nz, ry, rx);
        return true;
    }
    /** Moves this entity into another level's entity list (same object, as for players). */
    protected void moveToLevel(Level target) {
        if (target == null || target == level) return;
        Level old = level;
        boolean tracked = false;
        for (Entity e : old.getAllEntities()) if (e == this) { tracked = true; break; }
        if (tracked) old.removeEntity(this);
        setLevel(target);
        if (tracked) target.addFreshEntity(this);
    }
    /**
     * For any target level this stub moves this same object and returns it. Minecraft does the
     * same only for players; a non-player entity changing level is copied into a new entity, and
     * the old one is removed as CHANGED_DIMENSION.
     */
    public @Nullable Entity teleport(TeleportTransition transition) {
        PositionMoveRotation target = PositionMoveRotation.calculateAbsolute(PositionMoveRotation.of(this), PositionMoveRotation.of(transition), transition.relatives());
        moveToLevel(transition.newLevel());
        snapTo(target.position(), target.yRot(), target.xRot());
        setDeltaMovement(target.deltaMovement());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    // ---- blocks inside and portals ----
    private @Nullable Portal portal;
    private BlockPos portalEntrancePos = BlockPos.ZERO;
    private int portalTime;
    private boolean insidePortalThisTick;

    /** Each block the entity's box is inside acts on it (a portal block takes it in). */
    protected void applyEffectsFromBlocks() {
        for (BlockPos pos : BlockPos.betweenClosed(getBoundingBox().deflate(1.0E-5)))
            level.getBlockState(pos).entityInside(level, pos.immutable(), this, InsideBlockEffectApplier.NOOP, true);
    }
    /** The entity stands in a portal this tick. */
    public void setAsInsidePortal(Portal portal, BlockPos pos) {
        if (this.portal != portal) portalTime = 0;
        this.portal = portal;
        portalEntrancePos = pos.immutable();
        insidePortalThisTick = true;
    }
    /** After the portal's transition time spent inside it, the entity travels to the portal's destination. */
    protected void handlePortal() {
        if (portal == null || !(level instanceof ServerLevel server)) return;
        Portal inside = portal;
        if (!insidePortalThisTick) { portal = null; return; }
        insidePortalThisTick = false;
        if (portalTime++ < inside.getPortalTransitionTime(server, this) || !canUsePortal(false)) return;
        portal = null;
        TeleportTransition transition = inside.getPortalDestination(server, this, portalEntrancePos);
        if (transition != null) teleport(transition);
    }

    public BlockState getInBlockState() { return level.getBlockState(blockPosition); }
    public ChunkPos chunkPosition() { return ChunkPos.containing(blockPosition); }
    public boolean isEyeInFluid(TagKey<Fluid> fluid) { return level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(fluid); }

    /** Movement clipped per axis (vertical first, then the larger horizontal one) by the given shapes and the level's block collision shapes. */
    public static Vec3 collideBoundingBox(@Nullable Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        List<VoxelShape> all = new ArrayList<>(shapes);
        level.getBlockCollisions(entity, box.expandTowards(movement)).forEach(all::add);
        double y = movement.y == 0.0 ? 0.0 : Shapes.collide(Direction.Axis.Y, box, all, movement.y);
        box = box.move(0.0, y, 0.0);
        boolean zFirst = Math.abs(movement.x) < Math.abs(movement.z);
        double z = zFirst && movement.z != 0.0 ? Shapes.collide(Direction.Axis.Z, box, all, movement.z) : 0.0;
        if (zFirst) box = box.move(0.0, 0.0, z);
        double x = movement.x == 0.0 ? 0.0 : Shapes.collide(Direction.Axis.X, box, all, movement.x);
        if (!zFirst && movement.z != 0.0) z = Shapes.collide(Direction.Axis.Z, box.move(x, 0.0, 0.0), all, movement.z);
        return new Vec3(x, y, z);
    }

    // ---- bounding box and size ----
    public final AABB getBoundingBox() { return bb; }
    public final void setBoundingBox(AABB bb) { this.bb = bb; }
    protected final AABB makeBoundingBox() { return makeBoundingBox(position); }
    protected AABB makeBoundingBox(Vec3 pos) { return dimensions.makeBoundingBox(pos); }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public EntityDimensions getDimensions(Pose pose) { return type == null ? dimensions : type.getDimensions(); }
    public final float getBbWidth() { return dimensions.width(); }
    public final float getBbHeight() { return dimensions.height(); }
    public void refreshDimensions() {
        dimensions = getDimensions(getPose());
        eyeHeight = dimensions.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }
    public float getPickRadius() { return 0.0F; }
    public boolean isFree(double dx, double dy, double dz) {
        AABB box = getBoundingBox().move(dx, dy, dz);
        return level.noCollision(this, box) && !level.containsAnyLiquid(box);
    }

    // ---- motion ----
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 add) { setDeltaMovement(deltaMovement.add(add)); }
    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); hurtMarked = true; }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }
    /**
     * Does nothing in this stub. Minecraft's version shoves the two entities apart when they are
     * not riding the same vehicle and neither has noPhysics.
     */
    public void push(Entity other) {}
    /**
     * This stub ignores the mover type and never calls maybeBackOffFromEdge or scales the move by
     * stuckSpeedMultiplier, both of which Minecraft's move does. No step sounds or block effects
     * follow the move here either.
     */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) { setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z); return; }
        if (movement.lengthSqr() == 0.0) return; // not moving, nothing meets it and the ground stays as it was
        Vec3 moved = collide(movement);
        setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        horizontalCollision = moved.x != movement.x || moved.z != movement.z;
        verticalCollision = moved.y != movement.y;
        verticalCollisionBelow = verticalCollision && movement.y < 0.0;
        setOnGroundWithMovement(verticalCollisionBelow, horizontalCollision, moved);
        BlockPos below = getOnPos();
        if (!isRemoved()) checkFallDamage(moved.y, onGround(), level.getBlockState(below), below);
        if (horizontalCollision || verticalCollision) {
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(moved.x != movement.x ? 0.0 : motion.x, verticalCollision ? 0.0 : motion.y, moved.z != movement.z ? 0.0 : motion.z);
        }
    }
    /** A sneaking player's move held back from a ledge's edge; the stand-in holds none back. */
    protected Vec3 maybeBackOffFromEdge(Vec3 movement, MoverType type) { return movement; }
    /** The movement clipped by the blocks and the entities' collision shapes; blocked sideways on the ground (or landing), it steps up to maxUpStep. */
    protected Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        float step = maxUpStep();
        List<VoxelShape> shapes = level.getEntityCollisions(this, box.expandTowards(movement).expandTowards(0.0, step, 0.0));
        Vec3 moved = movement.lengthSqr() == 0.0 ? movement : collideBoundingBox(this, movement, box, level, shapes);
        boolean landing = moved.y != movement.y && movement.y < 0.0;
        if (step <= 0.0F || !(landing || onGround()) || moved.x == movement.x && moved.z == movement.z) return moved;
        AABB start = landing ? box.move(0.0, moved.y, 0.0) : box;
        Vec3 up = collideBoundingBox(this, new Vec3(0.0, step, 0.0), start, level, shapes);
        Vec3 across = collideBoundingBox(this, new Vec3(movement.x, 0.0, movement.z), start.move(up), level, shapes);
        Vec3 down = collideBoundingBox(this, new Vec3(0.0, -up.y, 0.0), start.move(up).move(across), level, shapes);
        Vec3 stepped = up.add(across).add(down).add(0.0, landing ? moved.y : 0.0, 0.0);
        return stepped.horizontalDistanceSqr() > moved.horizontalDistanceSqr() ? stepped : moved;
    }
    /** The block under the entity's feet. */
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }
    /** Counts the fall while moving down; on landing the block is fallen on with the distance, which then resets. */
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            if (fallDistance > 0.0) state.getBlock().fallOn(level, state, pos, this, fallDistance);
            resetFallDistance();
        } else if (y < 0.0) {
            fallDistance -= y;
        }
    }
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) { return false; }
    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(speed);
        float sin = (float) Math.sin(yRot * (Math.PI / 180.0));
        float cos = (float) Math.cos(yRot * (Math.PI / 180.0));
        setDeltaMovement(deltaMovement.add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }
    /** Whether this side moves the entity: a server the entities no client controls, a client its own player (a rider moves its vehicle). */
    public boolean isControlledByLocalInstance() {
        LivingEntity rider = getControllingPassenger();
        return rider != null ? rider.isControlledByLocalInstance() : !level.isClientSide();
    }
    /** Whether this side simulates the entity's movement: the side that moves it. */
    public boolean canSimulateMovement() { return isControlledByLocalInstance(); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void setOnGroundWithMovement(boolean onGround, Vec3 movement) { setOnGround(onGround); }
    public void setOnGroundWithMovement(boolean onGround, boolean horizontalCollision, Vec3 movement) { setOnGround(onGround); }
    public void resetFallDistance() { fallDistance = 0.0; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    protected double getDefaultGravity() { return 0.0; }
    public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }
    public float maxUpStep() { return 0.0F; }
    /**
     * Tests only the fluid at the block holding the feet, whereas Minecraft returns a flag it
     * updates each tick from the fluids the bounding box touches.
     */
    public boolean isInWater() { return level.getFluidState(blockPosition).is(FluidTags.WATER); }
    public boolean isUnderWater() { return isEyeInFluid(FluidTags.WATER); }
    public boolean isInLava() { return level.getFluidState(blockPosition).is(FluidTags.LAVA); }
    public boolean isInWaterOrRain() { return isInWater() || level.isRainingAt(blockPosition); }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isDiscrete() { return isShiftKeyDown(); }

    // ---- rotation ----
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.clamp(xRot % 360.0F, -90.0F, 90.0F); }
    public float getYRot(float partialTick) { return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick; }
    public float getXRot(float partialTick) { return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick; }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float yHeadRot) {}
    public float getVisualRotationYInDegrees() { return yRot; }
    public void setYBodyRot(float yBodyRot) {}
    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getXRot(partialTick), getYRot(partialTick)); }
    public Direction getDirection() { return Direction.fromYRot(getYRot()); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float x = xRot * (float) (Math.PI / 180.0);
        float y = -yRot * (float) (Math.PI / 180.0);
        float cy = (float) Math.cos(y), sy = (float) Math.sin(y), cx = (float) Math.cos(x), sx = (float) Math.sin(x);
        return new Vec3(sy * cx, -sx, cy * cx);
    }

    public HitResult pick(double range, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(range));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    // ---- distance ----
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public boolean closerThan(Entity other, double distance) { return distanceToSqr(other) < distance * distance; }
    public boolean shouldRender(double camX, double camY, double camZ) {
        double dx = getX() - camX, dy = getY() - camY, dz = getZ() - camZ;
        return shouldRenderAtSqrDistance(dx * dx + dy * dy + dz * dz);
    }
    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = getBoundingBox().getSize() * 64.0;
        return distance < size * size;
    }

    // ---- type tags, sounds, messages ----
    public boolean is(TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(type).is(tag); }
    public boolean is(EntityType<?> type) { return this.type == type; }
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }
    public void playSound(SoundEvent sound) { playSound(sound, 1.0F, 1.0F); }
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    public void sendSystemMessage(Component message) {}

    // ---- tags ----
    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    // ---- removal ----
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }
    public final void discard() { remove(RemovalReason.DISCARDED); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void onRemoval(RemovalReason reason) {}
    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        new ArrayList<>(passengers).forEach(Entity::stopRiding);
        onRemoval(reason);
    }
    public final boolean isRemoved() { return removalReason != null; }
    public @Nullable RemovalReason getRemovalReason() { return removalReason; }
    public boolean isAlive() { return !isRemoved(); }

    // ---- damage ----
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public final boolean hurt(DamageSource source, float amount) { return hurtOrSimulate(source, amount); }
    public final boolean hurtOrSimulate(DamageSource source, float amount) {
        return level instanceof ServerLevel server && hurtServer(server, source, amount);
    }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isInvulnerableToBase(DamageSource source) { return isRemoved() || invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.isCreativePlayer(); }
    public boolean fireImmune() { return type != null && type.fireImmune(); }
    public boolean isAttackable() { return true; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }
    public void igniteForSeconds(float seconds) { igniteForTicks(Math.round(seconds * 20.0F)); }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }
    public void clearFire() { remainingFireTicks = Math.min(0, remainingFireTicks); }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { airSupply = air; }
    public int getMaxAirSupply() { return 300; }

    // ---- interaction ----
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) { return interact(player, hand); }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean isPickable() { return false; }
    /** A player's body touches this entity. */
    public void playerTouch(Player player) {}
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith(@Nullable Entity other) { return false; }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith(this) && !isPassengerOfSameVehicle(other); }
    public boolean canBePickedFromInside() { return false; }
    public boolean canUsePortal(boolean allowVehicles) { return (allowVehicles || !isPassenger()) && isAlive(); }
    public boolean isSpectator() { return false; }
    public boolean isAlliedTo(Entity other) { return false; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isCurrentlyGlowing() { return glowingTag; }
    public void setGlowingTag(boolean glowing) { this.glowingTag = glowing; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { Pose old = this.pose; this.pose = pose; if (old != pose && dimensions != null) refreshDimensions(); }
    public boolean hasPose(Pose pose) { return this.pose == pose; }

    // ---- names ----
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type == null ? Component.literal("entity") : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public @Nullable Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(@Nullable Component name) { this.customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public String getScoreboardName() { return stringUUID; }

    // ---- passengers and vehicles ----
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false, true); }
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        if (!force && !vehicle.canAddPassenger(this)) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }
    public void stopRiding() { removeVehicle(); }
    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }
    protected void addPassenger(Entity passenger) { passengers.add(passenger); }
    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    public void ejectPassengers() { for (Entity p : new ArrayList<>(passengers)) p.stopRiding(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public @Nullable Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    public @Nullable Entity getVehicle() { return vehicle; }
    public @Nullable LivingEntity getControllingPassenger() { return null; }
    public Entity getRootVehicle() { Entity e = this; while (e.isPassenger()) e = e.getVehicle(); return e; }
    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }
    public Stream<Entity> getSelfAndPassengers() { return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers)); }
    public Iterable<Entity> getIndirectPassengers() { return getSelfAndPassengers().skip(1).toList(); }
    public void positionRider(Entity passenger) {
        Vec3 at = getPassengerRidingPosition(passenger);
        Vec3 offset = passenger.getVehicleAttachmentPoint(this);
        passenger.setPos(at.x - offset.x, at.y - offset.y, at.z - offset.z);
    }
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
    }
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0.0, dimensions.height() * scale, 0.0);
    }
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(getX(), getBoundingBox().maxY, getZ()); }

    // ---- interpolation ----
    public @Nullable InterpolationHandler getInterpolation() {
        if (interpolation == null) interpolation = createInterpolationHandler();
        return interpolation;
    }
    protected @Nullable InterpolationHandler createInterpolationHandler() { return null; }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + getX() + ", " + getY() + ", " + getZ() + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
