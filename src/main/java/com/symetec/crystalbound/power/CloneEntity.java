/*
 * A player-owned body that the server steers by hand rather than through vanilla AI. Each server
 * tick, tick() reconciles the body with its ClonePower allocation, then takes one of several
 * branches: settle a placed body, follow a carrier, park, let a pilot fly it through tickVehicle,
 * or walk and fight through combatTarget and the CloneCombatBrain. Identity, mode, gravity
 * direction, formation membership, pooled member bodies and helicopter tilt live in synchronized
 * entity data, so onSyncedDataUpdated lets the client rebuild dimensions, visibility and collision
 * from the same values. In HELICOPTER mode the bounding box and movement come from
 * CloneFormation's multi-part shape, which terrainMotion sweeps part by part against terrain.
 * Gravity-relative math goes through RotationUtil, which maps world vectors into a frame whose y
 * axis points against the clone's gravity and back. Save and load mirror the synced fields, and
 * register() must run before any instance is created.
 */
package com.symetec.crystalbound.power;

import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.challenge.ChallengeLocks;
import com.symetec.crystalbound.item.CrystalItems;
import com.bridaza.gravitychanger.util.RotationUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityDataRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

/** Physical extension of a player's selected clone member. */
public final class CloneEntity extends PathfinderMob {
    /**
     * Ordinals of these constants are stored in the synced MODE and FORMATION_MODE ints and in
     * save data, so reordering or inserting constants changes what existing saved and networked
     * values mean.
     */
    public enum Mode {
        HUMANOID,
        CAR,
        HELICOPTER;

        /**
         * Maps a stored ordinal back to a mode and falls back to HUMANOID for anything out of
         * range. For example, -1 or 3 both give HUMANOID, so a corrupted synced or saved value
         * degrades to an ordinary walking body.
         */
        public static Mode byIndex(int index) {
            return index >= 0 && index < values().length ? values()[index] : HUMANOID;
        }
    }

    /**
     * Assigned once by register(); it stays null until that call has run.
     */
    public static EntityType<CloneEntity> TYPE;

    /**
     * Synced accessors are allocated in declaration order during class initialization, and
     * defineSynchedData must give each one a default. String accessors such as this one hold UUID
     * text, and uuid() reads anything that does not parse as null.
     */
    private static final EntityDataAccessor<String> OWNER = SynchedEntityData.defineId(CloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> NAME = SynchedEntityData.defineId(CloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> CLONE = SynchedEntityData.defineId(CloneEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<ResolvableProfile> PROFILE = SynchedEntityData.defineId(CloneEntity.class, EntityDataSerializers.RESOLVABLE_PROFILE);
    /**
     * MODE and FORMATION_MODE hold Mode ordinals and GRAVITY holds a Direction ordinal; the
     * getters pass them through Mode.byIndex or a clamp so out-of-range numbers cannot index past
     * the enum.
     */
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(CloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> GRAVITY = SynchedEntityData.defineId(CloneEntity.class, EntityDataSerializers.INT);
    /**
     * Mirrors the MAX_HEALTH base value; setPoolHealth updates both together so clients can read
     * the allocation without the attribute.
     */
    private static final EntityDataAccessor<Float> ALLOCATED = SynchedEntityData.defineId(CloneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> ANCHORED = SynchedEntityData.defineId(CloneEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Besides marking the body as carried, this flag drives invisibility and noPhysics on both
     * sides through setCarried and onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<Boolean> CARRIED = SynchedEntityData.defineId(CloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> FORMATION = SynchedEntityData.defineId(CloneEntity.class, EntityDataSerializers.STRING);
    /**
     * -1 means no formation role; role 0 together with a leader id equal to this body's own clone
     * id marks the formation leader.
     */
    private static final EntityDataAccessor<Integer> ROLE = SynchedEntityData.defineId(CloneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FORMATION_MODE = SynchedEntityData.defineId(CloneEntity.class, EntityDataSerializers.INT);
    /**
     * Must be initialized before BODIES, because BODIES passes it to defineId; static field order
     * therefore matters here.
     */
    private static final EntityDataSerializer<CompoundTag> BODY_SERIALIZER = bodySerializer();
    /**
     * Holds a "Members" list of encodeAppearance tags describing the bodies pooled into a formed
     * vehicle leader.
     */
    private static final EntityDataAccessor<CompoundTag> BODIES = SynchedEntityData.defineId(CloneEntity.class, BODY_SERIALIZER);
    /**
     * Tilt in degrees; tickVehicle clamps the driving values to plus or minus 8 and
     * readAdditionalSaveData clamps loaded values to the same range.
     */
    private static final EntityDataAccessor<Float> FLIGHT_PITCH = SynchedEntityData.defineId(CloneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> FLIGHT_ROLL = SynchedEntityData.defineId(CloneEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Reference to the BODIES tag that cachedMembers was last decoded from, compared by identity
     * in vehicleMembers to skip redundant decoding.
     */
    private CompoundTag cachedBodies;
    /**
     * Builds a serializer for whole compound tags: the network codec is the standard compound-tag
     * codec, and copy() deep-copies so the stored value is never aliased with a caller's tag. It
     * registers itself with Fabric under a fixed id so both sides resolve the same serializer; it
     * runs once, from the static initializer.
     */
    private static EntityDataSerializer<CompoundTag> bodySerializer() {
        EntityDataSerializer<CompoundTag> serializer = new EntityDataSerializer<>() {
            @Override
            public StreamCodec<? super RegistryFriendlyByteBuf, CompoundTag> codec() {
                return ByteBufCodecs.COMPOUND_TAG;
            }

            @Override
            public CompoundTag copy(CompoundTag value) {
                return value.copy();
            }
        };

        FabricEntityDataRegistry.register(Crystalbound.id("clone_vehicle_bodies"), serializer);
        return serializer;
    }

    /**
     * Snapshot of one body's identity, gear, health and combat state, stored on a vehicle leader
     * and sent across the network inside BODIES.
     */
    public record MemberAppearance(UUID cloneId, String name, ResolvableProfile profile,
            List<ItemStack> equipment, float allocatedHealth, float health, CompoundTag combat) {
        /**
         * The compact constructor deep-copies every equipment stack and the combat tag, and
         * toList() yields an unmodifiable list, so later edits to the source entity or tag do not
         * leak into the snapshot.
         */
        public MemberAppearance {
            equipment = equipment.stream().map(ItemStack::copy).toList();
            combat = combat.copy();
        }

        /**
         * Convenience form that stores an empty combat tag.
         */
        public MemberAppearance(UUID cloneId, String name, ResolvableProfile profile,
                List<ItemStack> equipment, float allocatedHealth, float health) {
            this(cloneId, name, profile, equipment, allocatedHealth, health, new CompoundTag());
        }

        /** Returns a mutable copy of the captured combat save. */
        public CompoundTag combat() {
            return combat.copy();
        }

        /**
         * Entries are looked up by slot ordinal, matching appearance(), which lists gear in
         * EquipmentSlot.VALUES order. When the list is shorter than the slot's ordinal, such as
         * one decoded with fewer entries, this returns EMPTY; otherwise it returns a copy.
         */
        public ItemStack equipment(EquipmentSlot slot) {
            return slot.ordinal() < equipment.size() ? equipment.get(slot.ordinal()).copy() : ItemStack.EMPTY;
        }
    }
    /** Pooled bodies represented by a formed CAR or HELICOPTER leader. */
    private List<MemberAppearance> cachedMembers = List.of();
    /** Prevents death/unload cleanup from treating intentional fusion as a clone loss. */
    private boolean retired;
    /** Owner's last seen attack/hurt timestamps, used to detect new combat events. */
    private int attackTimestamp;
    private int hurtTimestamp;
    /**
     * 20 ticks per second times 300 gives 6000 ticks, five minutes; rememberTarget resets the
     * combat timer to this value and loading clamps a saved timer to it.
     */
    private static final int AGGRO_TICKS = 20 * 300;
    /** Remembered combat target, kept until its timer runs out. */
    private UUID combatTarget;
    /** Temporarily ignored out-of-reach automatic target and its revalidation delay. */
    private UUID unreachableTarget;
    /**
     * Both counters are decremented once per server tick at the start of tick(); zero means
     * expired.
     */
    private int combatTargetTicks;
    private int unreachableTicks;
    /** Whether the current target came from ordinary area selection instead of an owner command. */
    private boolean automaticTarget;
    /**
     * Consecutive ticks without meaningful horizontal progress toward an out-of-reach target; at
     * 200 the target is abandoned and marked unreachable.
     */
    private int stalledPursuit;
    /**
     * Slots handed to doHurtEquipment by hurtArmor, so incoming armor damage spreads over all four
     * worn pieces.
     */
    private static final EquipmentSlot[] ARMOR = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    /**
     * The lambda adds the "cb_clone_projectile" tag to each shot the brain passes to it.
     */
    private final CloneCombatBrain combat = new CloneCombatBrain(this, shot -> shot.addTag("cb_clone_projectile"));
    /**
     * Previous-tick tilt values, captured at the start of tick() and used by the partial-tick
     * getters; setMode and readAdditionalSaveData overwrite them so rendering does not interpolate
     * from stale tilt.
     */
    private float oldFlightPitch;
    private float oldFlightRoll;

    /** Max horizontal helicopter speed per tick. */
    public static final float HELICOPTER_SPEED = 0.38F;
    /** Max vertical helicopter speed per tick. */
    public static final float HELICOPTER_VERTICAL_SPEED = 0.3F;
    /** Degrees turned per tick at full yaw input. */
    public static final float HELICOPTER_TURN_SPEED = 3F;

    /**
     * Vanilla goals and gravity are switched off because tick() computes every step itself,
     * applying its own -0.08 pull along the clone's gravity direction. Persistence keeps the body
     * from despawning, and zero drop chances keep copied gear from ever dropping.
     */
    public CloneEntity(EntityType<? extends CloneEntity> type, Level level) {
        super(type, level);
        setNoAi(true);
        setNoGravity(true);
        setPersistenceRequired();
        setCanPickUpLoot(false);
        for (EquipmentSlot slot : EquipmentSlot.VALUES) {
            setDropChance(slot, 0F);
        }
    }

    /**
     * Must run during initialization, before TYPE is used or any clone spawns. The 0.6 by 1.8 size
     * matches the standing humanoid dimensions, and updateInterval 1 sends position updates every
     * tick. MAX_HEALTH here is only a default that setPoolHealth replaces per body.
     */
    public static void register() {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Crystalbound.id("clone"));
        TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE, key, EntityType.Builder
                .of(CloneEntity::new, MobCategory.MISC)
                .sized(0.6F, 1.8F)
                .clientTrackingRange(12)
                .updateInterval(1)
                .build(key));
        FabricDefaultAttributeRegistry.register(TYPE, Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.MAX_ABSORPTION, 0)
                .add(Attributes.ATTACK_DAMAGE, 2)
                .add(Attributes.ATTACK_SPEED, 4)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.FOLLOW_RANGE, 24));
    }

    /**
     * Defaults describe an unbound humanoid: empty id strings read as null, role -1 is outside any
     * formation, gravity points down and tilt is zero.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, "");
        builder.define(NAME, "");
        builder.define(CLONE, "");
        builder.define(PROFILE, ResolvableProfile.Static.EMPTY);
        builder.define(MODE, Mode.HUMANOID.ordinal());
        builder.define(GRAVITY, Direction.DOWN.ordinal());
        builder.define(ALLOCATED, 20F);
        builder.define(ANCHORED, false);
        builder.define(CARRIED, false);
        builder.define(FORMATION, "");
        builder.define(ROLE, -1);
        builder.define(FORMATION_MODE, Mode.HUMANOID.ordinal());
        builder.define(BODIES, new CompoundTag());
        builder.define(FLIGHT_PITCH, 0F);
        builder.define(FLIGHT_ROLL, 0F);
    }

    /**
     * Returns null instead of throwing for any text UUID.fromString rejects, which lets callers
     * treat owner, clone and leader ids as simply absent.
     */
    private static @Nullable UUID uuid(String logicalId) {
        try {
            return UUID.fromString(logicalId);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public @Nullable UUID ownerId() {
        return uuid(entityData.get(OWNER));
    }

    /** Alias of {@link #ownerId()}. */
    public @Nullable UUID ownerUUID() {
        return ownerId();
    }

    /**
     * On the client this returns false without consulting anything; on the server it checks
     * whether the owner's UUID appears in ClonePower.Data's enabledAutomaticHostiles set.
     */
    public boolean automaticHostiles() {
        return level() instanceof ServerLevel server && ownerId() != null
                && ClonePower.Data.get(server.getServer()).enabledAutomaticHostiles.contains(ownerId());
    }

    public @Nullable UUID cloneId() {
        return uuid(entityData.get(CLONE));
    }

    public String ownerName() {
        return entityData.get(NAME);
    }

    public ResolvableProfile ownerProfile() {
        return entityData.get(PROFILE);
    }

    public Mode mode() {
        return Mode.byIndex(entityData.get(MODE));
    }

    /**
     * Clamps the synced ordinal before indexing; with the six Direction constants, a stray value
     * of 9 clamps to index 5 rather than throwing.
     */
    public Direction gravityDirection() {
        return Direction.values()[Math.clamp(entityData.get(GRAVITY), 0, Direction.values().length - 1)];
    }

    public float allocatedHealth() {
        return entityData.get(ALLOCATED);
    }

    /**
     * Temporary health is stored as vanilla absorption; setTemporaryHealth keeps the absorption
     * cap in step with it.
     */
    public float temporaryHealth() {
        return getAbsorptionAmount();
    }

    /** Synchronized smooth pitch, in degrees; nonzero only for a rotated formed helicopter. */
    public float flightPitch() {
        return entityData.get(FLIGHT_PITCH);
    }

    /** Synchronized smooth roll, in degrees; nonzero only for a rotated formed helicopter. */
    public float flightRoll() {
        return entityData.get(FLIGHT_ROLL);
    }

    /**
     * Linear blend between last tick's tilt and the current value; for example, old 4, current 8
     * and partialTick 0.5 give 6 degrees.
     */
    public float flightPitch(float partialTick) {
        return Mth.lerp(partialTick, oldFlightPitch, flightPitch());
    }

    public float flightRoll(float partialTick) {
        return Mth.lerp(partialTick, oldFlightRoll, flightRoll());
    }

    public boolean anchored() {
        return entityData.get(ANCHORED);
    }

    public boolean carried() {
        return entityData.get(CARRIED);
    }

    public @Nullable UUID formationLeaderId() {
        return uuid(entityData.get(FORMATION));
    }

    public int formationRole() {
        return entityData.get(ROLE);
    }

    public Mode formationMode() {
        return Mode.byIndex(entityData.get(FORMATION_MODE));
    }

    /**
     * All three conditions must hold: a parsed leader id, a non-negative role, and a vehicle
     * formation mode. setFormation with a null leader clears all three at once.
     */
    public boolean inFormation() {
        return formationLeaderId() != null && formationRole() >= 0 && formationMode() != Mode.HUMANOID;
    }

    /**
     * inFormation has already proven the leader id non-null, so the equals call is safe; a body
     * whose own clone id is null never matches.
     */
    public boolean isFormationLeader() {
        return inFormation() && formationRole() == 0 && formationLeaderId().equals(cloneId());
    }

    /**
     * A null leader forces role -1 and HUMANOID whatever arguments are passed. Followers and
     * carried bodies get noPhysics so they do not collide while held in place, and target and
     * velocity are cleared so no stale pursuit continues after regrouping.
     */
    public void setFormation(@Nullable UUID leader, int role, Mode mode) {
        entityData.set(FORMATION, leader == null ? "" : leader.toString());
        entityData.set(ROLE, leader == null ? -1 : role);
        entityData.set(FORMATION_MODE, leader == null ? Mode.HUMANOID.ordinal() : mode.ordinal());
        // && binds tighter than ||, so this reads as carried, or a formation member that is not
        // the leader.
        noPhysics = carried() || inFormation() && !isFormationLeader();
        setTarget(null);
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * CAR is coerced to HUMANOID for the body's own mode, so only the formation mode can say CAR.
     * Camera distance and step height follow the mode, and tilt plus its interpolation history are
     * zeroed outside HELICOPTER so nothing renders tilted. refreshDimensions runs because
     * getDefaultDimensions and makeBoundingBox both depend on mode.
     */
    public void setMode(Mode mode) {
        if (mode == Mode.CAR) {
            mode = Mode.HUMANOID;
        }
        // Fall distance is cleared on entering HELICOPTER even when already in it, and on any
        // change of mode, so switching shape is never scored as a fall.
        if (mode == Mode.HELICOPTER || mode() != mode) {
            resetFallDistance();
        }
        entityData.set(MODE, mode.ordinal());
        getAttribute(Attributes.CAMERA_DISTANCE).setBaseValue(mode == Mode.HELICOPTER ? 16 : 4);
        getAttribute(Attributes.STEP_HEIGHT).setBaseValue(mode == Mode.HELICOPTER ? 0 : 0.6);
        if (mode != Mode.HELICOPTER) {
            entityData.set(FLIGHT_PITCH, 0F);
            entityData.set(FLIGHT_ROLL, 0F);
            oldFlightPitch = 0F;
            oldFlightRoll = 0F;
        }
        refreshDimensions();
        if (mode != Mode.HUMANOID) {
            setTarget(null);
        }
    }

    /**
     * Anchoring stops all motion at once; unanchoring leaves velocity as it is.
     */
    public void setAnchored(boolean anchored) {
        entityData.set(ANCHORED, anchored);
        if (anchored) {
            setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * The query box is stretched four blocks along Y to gather candidates, then each candidate
     * must truly intersect the original bounds. Only alive, anchored, uncarried, humanoid bodies
     * outside any formation count as placed bodies.
     */
    private static List<CloneEntity> placedBodies(Level level, AABB bounds) {
        return level.getEntitiesOfClass(CloneEntity.class, bounds.inflate(0, 4, 0), candidate ->
                candidate.isAlive() && !candidate.isRemoved() && candidate.anchored() && !candidate.carried()
                        && !candidate.inFormation() && candidate.mode() == Mode.HUMANOID
                        && candidate.getBoundingBox().intersects(bounds));
    }

    /** Collision shapes of placed bodies overlapping the area, using vanilla shape arithmetic. */
    public static List<VoxelShape> placedColliders(Level level, Entity source, AABB bounds) {
        // The 1E-7 inflation makes boxes that merely touch the area count, so something resting
        // exactly on a placed body still collides with it. The source entity is never its own
        // collider.
        List<VoxelShape> colliders = new ArrayList<>();
        for (CloneEntity candidate : placedBodies(level, bounds.inflate(1E-7))) {
            // With no source entity, the candidate's own canBeCollidedWith(null) decides;
            // otherwise the source's canCollideWith rule applies.
            if (candidate != source && (source == null ? candidate.canBeCollidedWith(null) : source.canCollideWith(candidate))) {
                colliders.add(net.minecraft.world.phys.shapes.Shapes.create(candidate.getBoundingBox()));
            }
        }
        return colliders;
    }

    /**
     * Breadth-first search down a stack of placed bodies: a body is supported if its foot slab
     * touches a block, or if any placed body under its feet is itself supported. The visited set
     * stops two bodies that touch each other from looping forever. Unloaded foot regions are
     * skipped rather than counted as support. On the client this always returns false.
     */
    public boolean hasPlacedSupport() {
        if (!(level() instanceof ServerLevel server)) {
            return false;
        }

        ArrayDeque<CloneEntity> queue = new ArrayDeque<>();
        Set<UUID> visited = new HashSet<>();
        queue.add(this);
        while (!queue.isEmpty()) {
            CloneEntity body = queue.removeFirst();
            if (!visited.add(body.getUUID())) {
                continue;
            }

            AABB contact = body.placedFootContact();
            if (!terrainBoundsLoaded(server, contact)) {
                continue;
            }
            // noBlockCollision returning false means some block shape occupies the thin foot slab,
            // so the whole chain rests on terrain.
            if (!server.noBlockCollision(body, contact)) {
                return true;
            }
            for (CloneEntity support : placedBodies(server, contact)) {
                if (support != body) {
                    queue.addLast(support);
                }
            }
        }
        return false;
    }

    /**
     * Builds a thin slab on the gravity side of the box, with the footprint shrunk by 0.025 so
     * bodies only touching at the sides do not count. With DOWN gravity and minY 64.0, the slab
     * spans Y 63.965 to 64.001; with UP gravity and maxY 66.0, it spans 65.999 to 66.035.
     */
    private AABB placedFootContact() {
        AABB accepted = getBoundingBox().deflate(0.025);
        AABB actual = getBoundingBox();
        Direction gravity = gravityDirection();
        boolean positive = gravity.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        double face = positive ? actual.max(gravity.getAxis()) : actual.min(gravity.getAxis());
        double floor = positive ? face - 0.001 : face - 0.035;
        double ceiling = positive ? face + 0.035 : face + 0.001;
        return switch (gravity.getAxis()) {
            case X -> new AABB(floor, accepted.minY, accepted.minZ, ceiling, accepted.maxY, accepted.maxZ);
            case Y -> new AABB(accepted.minX, floor, accepted.minZ, accepted.maxX, ceiling, accepted.maxZ);
            case Z -> new AABB(accepted.minX, accepted.minY, floor, accepted.maxX, accepted.maxY, ceiling);
        };
    }

    /**
     * Each tick a placed body stays where it is if its feet are in unloaded terrain, stops and
     * counts as grounded if hasPlacedSupport finds support, and otherwise falls along its own
     * gravity. The target is cleared first because a placed body never fights.
     */
    private void tickPlacedBody(ServerLevel server) {
        setTarget(null);
        if (!terrainBoundsLoaded(server, placedFootContact())) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (hasPlacedSupport()) {
            setDeltaMovement(Vec3.ZERO);
            setOnGround(true);
            resetFallDistance();
            return;
        }
        setOnGround(false);
        // Local downward speed grows by 0.08 per tick and is capped at 0.6; a local velocity of
        // -0.2 becomes -0.28, and -0.55 would become -0.63 but is capped at -0.6.
        double vertical = Math.max(-0.6, RotationUtil.vecWorldToPlayer(getDeltaMovement(), gravityDirection()).y - 0.08);
        Vec3 proposed = RotationUtil.vecPlayerToWorld(new Vec3(0, vertical, 0), gravityDirection());
        // If the swept region of this fall reaches unloaded terrain, the body freezes instead of
        // moving into chunks that cannot be checked.
        if (!terrainBoundsLoaded(server, getBoundingBox().expandTowards(proposed))) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Other placed bodies in the fall path, with a 0.04 margin, are gathered so a falling body
        // lands on top of one instead of sinking into it.
        List<CloneEntity> rest = placedBodies(server, getBoundingBox().expandTowards(proposed).inflate(0.04)).stream()
                .filter(candidate -> candidate != this)
                .toList();
        if (!rest.isEmpty()) {
            List<VoxelShape> colliders = rest.stream().map(candidate -> Shapes.create(candidate.getBoundingBox())).toList();
            Direction.Axis axis = gravityDirection().getAxis();
            // Shapes.collide shortens the world-axis move along gravity to the first contact, and
            // the result is mapped back to a local vertical for moveLocal.
            double accepted = Shapes.collide(axis, getBoundingBox(), colliders, proposed.get(axis));
            vertical = RotationUtil.vecWorldToPlayer(Vec3.ZERO.with(axis, accepted), gravityDirection()).y;
        }
        moveLocal(new Vec3(0, vertical, 0));
    }

    /**
     * Hiding and disabling physics go together with the flag, and taking the body up also ejects
     * riders and drops any target, so nothing keeps riding or fighting an invisible body.
     */
    public void setCarried(boolean carried) {
        entityData.set(CARRIED, carried);
        setInvisible(carried);
        noPhysics = carried || inFormation() && !isFormationLeader();
        if (carried) {
            ejectPassengers();
            setTarget(null);
            setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Returns at once when the direction is unchanged. The new position keeps the box centred
     * where it was: a helicopter subtracts the centre of its own floor box for the new direction,
     * while other modes use RotationUtil's centre alignment.
     */
    public void setGravityDirection(Direction direction) {
        if (direction == gravityDirection()) {
            return;
        }

        AABB bounds = getBoundingBox();
        Vec3 aligned = mode() == Mode.HELICOPTER
                ? bounds.getCenter().subtract(CloneFormation.floorBox(Vec3.ZERO, direction, getYRot(), flightPitch(), flightRoll()).getCenter())
                : RotationUtil.getCenterAlignedPosition(bounds, getDimensions(getPose()), direction);
        // For the live, leased, formed helicopter leader, the new pose's parts must be in loaded
        // terrain and free of blocks, otherwise the method returns with gravity unchanged. The
        // getEntity check restricts this to the instance the level actually tracks.
        if (mode() == Mode.HELICOPTER && isFormationLeader() && ClonePower.leased(this)
                && level() instanceof ServerLevel server && server.getEntity(getUUID()) == this) {
            List<AABB> nextParts = CloneFormation.terrainParts(aligned, direction, getYRot(), flightPitch(), flightRoll());
            if (!terrainBoundsLoaded(server, CloneFormation.envelope(nextParts))) {
                return;
            }
            for (AABB part : nextParts) {
                if (!server.noBlockCollision(this, part)) {
                    return;
                }
            }
        }
        // GRAVITY is written before refreshDimensions and setPos, because makeBoundingBox reads
        // the new direction when the box is rebuilt.
        entityData.set(GRAVITY, direction.ordinal());
        refreshDimensions();
        setPos(aligned);
        // Realignment is not an impact or a movement attempt.
        resetFallDistance();
        setDeltaMovement(Vec3.ZERO);
    }

    public void setTemporaryHealth(float temporaryHealth) {
        // The absorption cap follows the temporary health.
        getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(Math.max(0F, temporaryHealth));
        // Negative inputs are stored as zero.
        setAbsorptionAmount(Math.max(0F, temporaryHealth));
    }

    /**
     * The maximum is raised or lowered before setHealth, because setHealth clamps to the current
     * maximum; for example, allocated 10 with normalHealth 14 leaves health at 10.
     */
    public void setPoolHealth(float allocated, float normalHealth) {
        entityData.set(ALLOCATED, allocated);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(allocated);
        setHealth(Math.min(allocated, normalHealth));
    }

    /**
     * Order matters: formation is applied before the mode and the health, so isFormationLeader
     * already reflects the new allocation when choosing between the allocation's own health and
     * the ClonePower vehicle totals. Temporary health is always cleared.
     */
    public void applyAllocation(ClonePower.Allocation allocation) {
        setTemporaryHealth(0F);
        setFormation(allocation.formationLeader, allocation.formationRole, allocation.formationMode);
        setMode(allocation.mode);
        float selectedMaximum = allocation.normal;
        float selectedHealth = allocation.health;
        if (isFormationLeader() && level() instanceof ServerLevel) {
            // A formed leader takes its health from the whole vehicle.
            selectedMaximum = ClonePower.vehicleMaximum(this);
            selectedHealth = ClonePower.vehicleHealth(this);
        }
        setPoolHealth(selectedMaximum, selectedHealth);
    }

    /**
     * Captures the live body, equipment in EquipmentSlot.VALUES order and combat state included,
     * as a MemberAppearance that can later be encoded or applied to another body.
     */
    public MemberAppearance appearance() {
        return new MemberAppearance(cloneId(), ownerName(), ownerProfile(),
                EquipmentSlot.VALUES.stream().map(this::getItemBySlot).toList(),
                allocatedHealth(), getHealth(), combat.snapshot());
    }

    public CompoundTag appearanceTag() {
        return encodeAppearance(appearance());
    }

    /**
     * Profile and equipment go through registry-aware codecs, because item stacks refer to
     * registry content. getOrThrow propagates encoding failures, and a null clone id fails on
     * toString.
     */
    public CompoundTag encodeAppearance(MemberAppearance appearance) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Clone", appearance.cloneId().toString());
        tag.putString("Name", appearance.name());
        tag.putFloat("Normal", appearance.allocatedHealth());
        tag.putFloat("Health", appearance.health());
        RegistryOps<Tag> ops = registryAccess().createSerializationContext(NbtOps.INSTANCE);
        tag.put("Profile", ResolvableProfile.CODEC.encodeStart(ops, appearance.profile()).getOrThrow());
        tag.put("Equipment", ItemStack.OPTIONAL_CODEC.listOf()
                .encodeStart(ops, appearance.equipment()).getOrThrow());
        tag.put("Combat", appearance.combat());
        return tag;
    }

    /**
     * A missing or malformed "Clone" entry makes UUID.fromString throw, and a failed profile or
     * equipment parse throws through getOrThrow; callers such as vehicleMembers and bindStored
     * catch RuntimeException. Missing health values default to 1.
     */
    public MemberAppearance decodeAppearance(CompoundTag tag) {
        RegistryOps<Tag> ops = registryAccess().createSerializationContext(NbtOps.INSTANCE);
        return new MemberAppearance(
                UUID.fromString(tag.getStringOr("Clone", "")),
                tag.getStringOr("Name", ""),
                ResolvableProfile.CODEC.parse(ops, tag.get("Profile")).getOrThrow(),
                ItemStack.OPTIONAL_CODEC.listOf().parse(ops, tag.get("Equipment")).getOrThrow(),
                tag.getFloatOr("Normal", 1F),
                tag.getFloatOr("Health", 1F),
                tag.getCompoundOrEmpty("Combat"));
    }

    /**
     * Copies identity and gear onto this body, then health and combat state;
     * CloneEquipment.initialize runs last so it sees the final equipment.
     */
    public void applyAppearance(MemberAppearance appearance) {
        entityData.set(CLONE, appearance.cloneId().toString());
        entityData.set(NAME, appearance.name());
        entityData.set(PROFILE, appearance.profile());
        for (EquipmentSlot slot : EquipmentSlot.VALUES) {
            setItemSlot(slot, appearance.equipment(slot));
        }
        setPoolHealth(appearance.allocatedHealth(), appearance.health());
        combat.restore(appearance.combat());
        CloneEquipment.initialize(this);
    }

    /** Synced bodies occupying a formed vehicle leader. */
    public List<MemberAppearance> vehicleMembers() {
        // Decodes again only when the synced tag is a different object from the one last decoded;
        // otherwise the cached list is returned. At most 18 members are read, entries that fail to
        // decode are skipped, and the result is unmodifiable.
        CompoundTag tag = entityData.get(BODIES);
        if (tag != cachedBodies) {
            List<MemberAppearance> decoded = new ArrayList<>();
            ListTag list = tag.getListOrEmpty("Members");
            for (int i = 0; i < Math.min(18, list.size()); i++) {
                try {
                    decoded.add(decodeAppearance(list.getCompoundOrEmpty(i)));
                } catch (RuntimeException ignored) {
                }
            }
            cachedMembers = List.copyOf(decoded);
            cachedBodies = tag;
        }
        return cachedMembers;
    }

    /**
     * Builds a fresh tag on every call, so the identity check in vehicleMembers always sees a
     * change and decodes again.
     */
    public void setVehicleMembers(List<MemberAppearance> members) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (MemberAppearance member : members) {
            list.add(encodeAppearance(member));
        }
        tag.put("Members", list);
        entityData.set(BODIES, tag);
    }

    /**
     * The flag is set before discard, so remove() and dropAllDeathLoot skip the ClonePower release
     * and unload bookkeeping for this body.
     */
    public void retireForAssembly() {
        retired = true;
        ejectPassengers();
        discard();
    }

    /**
     * Restores a body from stored allocation data. With no stored appearance and the owner online,
     * it defers entirely to bind(); otherwise it applies the stored appearance, ignoring decode
     * failures, and then the allocation's health, formation, gravity, anchoring and carrying.
     */
    public void bindStored(UUID owner, ClonePower.Allocation allocation) {
        entityData.set(OWNER, owner.toString());
        entityData.set(CLONE, allocation.id.toString());
        if (allocation.appearance.isEmpty() && level() instanceof ServerLevel server) {
            ServerPlayer online = server.getServer().getPlayerList().getPlayer(owner);
            if (online != null) {
                bind(online, allocation);
                return;
            }
        }
        if (!allocation.appearance.isEmpty()) {
            try {
                applyAppearance(decodeAppearance(allocation.appearance));
            } catch (RuntimeException ignored) {
            }
        }
        // applyAppearance may have written the appearance's own clone id, so the allocation's id
        // is written again to keep it authoritative.
        entityData.set(CLONE, allocation.id.toString());
        applyAllocation(allocation);
        setGravityDirection(allocation.gravity);
        setAnchored(allocation.anchored);
        setCarried(allocation.carried);
        removeLegacyPassiveRegeneration();
        CloneEquipment.initialize(this);
    }

    /**
     * Builds a body from the online owner: name and profile, the allocation's state, and filtered
     * copies of each equipped item. The owner's current attack and hurt timestamps are stored as a
     * baseline so combatTarget does not treat the owner's old hits as new combat events.
     */
    public void bind(ServerPlayer owner, ClonePower.Allocation allocation) {
        entityData.set(OWNER, owner.getUUID().toString());
        entityData.set(NAME, owner.getGameProfile().name());
        entityData.set(CLONE, allocation.id.toString());
        entityData.set(PROFILE, ResolvableProfile.createResolved(owner.getGameProfile()));
        applyAllocation(allocation);
        setGravityDirection(allocation.gravity);
        setAnchored(allocation.anchored);
        setCarried(allocation.carried);
        attackTimestamp = owner.getLastHurtMobTimestamp();
        hurtTimestamp = owner.getLastHurtByMobTimestamp();
        removeLegacyPassiveRegeneration();

        for (EquipmentSlot slot : EquipmentSlot.VALUES) {
            ItemStack copy = owner.getItemBySlot(slot);
            // Power crystals are never copied; every other item is copied so later edits do not
            // reach the owner's own stack.
            copy = copy.getItem() instanceof CrystalItems.PowerCrystal ? ItemStack.EMPTY : copy.copy();
            if (!copy.isEmpty()) {
                // Strip contents, loaded projectiles, totem protection and health modifiers from the copy.
                copy.remove(DataComponents.CONTAINER);
                copy.remove(DataComponents.BUNDLE_CONTENTS);
                copy.remove(DataComponents.CHARGED_PROJECTILES);
                copy.remove(DataComponents.DEATH_PROTECTION);
                ItemAttributeModifiers modifiers = copy.get(DataComponents.ATTRIBUTE_MODIFIERS);
                if (modifiers != null) {
                    // Modifiers for MAX_HEALTH and MAX_ABSORPTION are removed so copied gear
                    // cannot change the clone's allocated health pool; all other modifiers are
                    // kept.
                    copy.set(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(modifiers.modifiers().stream()
                            .filter(entry -> !entry.attribute().equals(Attributes.MAX_HEALTH)
                                    && !entry.attribute().equals(Attributes.MAX_ABSORPTION))
                            .toList()));
                }
            }
            setItemSlot(slot, copy);
        }
        // Base attack damage is set back to 2 after the combat brain binds, matching the
        // registered default attribute.
        combat.bind(owner, true);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(2D);
        CloneEquipment.initialize(this);
    }

    public boolean defensive() {
        return combat.defensive();
    }

    public List<ItemStack> copiedHotbar() {
        return combat.copiedHotbar();
    }

    public int selectedSlot() {
        return combat.selectedSlot();
    }

    public void select(int slot) {
        combat.select(slot);
    }

    /** Bows and crossbows are the only ranged weapons a clone uses. */
    public boolean canUseNonMeleeWeapon(ItemStack stack) {
        return stack.is(Items.BOW) || stack.is(Items.CROSSBOW);
    }

    /** Ammunition for the given launcher, chosen by the combat brain. */
    public ItemStack getProjectile(ItemStack launcher) {
        return combat.projectile(launcher);
    }

    /**
     * Applies incoming armor damage to all four ARMOR slots through vanilla equipment wear.
     */
    public void hurtArmor(DamageSource source, float damage) {
        doHurtEquipment(source, damage, ARMOR);
    }

    /**
     * Same wear path limited to the helmet slot.
     */
    public void hurtHelmet(DamageSource source, float damage) {
        doHurtEquipment(source, damage, new EquipmentSlot[]{EquipmentSlot.HEAD});
    }

    /**
     * Java initializes fields only after the superclass constructor returns, so combat can be null
     * if this runs during construction. When the brain reports no shield available, null is
     * returned, meaning nothing is held up to block.
     */
    @Override
    public ItemStack getItemBlockingWith() {
        return combat == null || combat.shieldAvailable() ? super.getItemBlockingWith() : null;
    }

    /**
     * The combat brain decides how much damage gets through; its callback runs vanilla
     * blockUsingItem with the direct attacker so vanilla's shield handling still takes place.
     */
    public float applyItemBlocking(ServerLevel level, DamageSource source, float damage) {
        return combat.blockedDamage(level, source, damage,
                fullyBlocked -> blockUsingItem(level, (LivingEntity) source.getDirectEntity(), source, damage, fullyBlocked));
    }

    /** Also records which attacker disabled the blocking item. */
    @Override
    protected void blockUsingItem(ServerLevel level, LivingEntity attacker, DamageSource source, float damage, boolean fullyBlocked) {
        // The blocking stack is read before the vanilla call, so the brain learns which item was
        // held when the hit landed.
        ItemStack blocker = getItemBlockingWith();
        super.blockUsingItem(level, attacker, source, damage, fullyBlocked);
        combat.disabledBy(attacker, blocker);
    }

    /**
     * Helicopter size only feeds vanilla dimension logic, since makeBoundingBox supplies the real
     * helicopter box. Humanoids shrink to 1.5 tall with eye height 1.27 when crouching.
     */
    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (mode()) {
            case HELICOPTER -> EntityDimensions.scalable(2F, 0.78F);
            default -> EntityDimensions.scalable(0.6F, pose == Pose.CROUCHING ? 1.5F : 1.8F)
                    .withEyeHeight(pose == Pose.CROUCHING ? 1.27F : 1.62F);
        };
    }

    /**
     * The null check guards calls made before synced data exists. In HELICOPTER mode the box
     * follows CloneFormation.floorBox for the current gravity, yaw and tilt, so it turns and tilts
     * with the vehicle.
     */
    @Override
    protected AABB makeBoundingBox(Vec3 position) {
        return entityData != null && mode() == Mode.HELICOPTER
                ? CloneFormation.floorBox(position, gravityDirection(), getYRot(), flightPitch(), flightRoll())
                : super.makeBoundingBox(position);
    }

    /** Terrain collision boxes of the current synchronized vehicle pose. */
    public List<AABB> formationTerrainParts() {
        // Built from the current position and synced gravity, yaw and tilt, so client and server
        // produce the same parts.
        return CloneFormation.terrainParts(position(), gravityDirection(), getYRot(), flightPitch(), flightRoll());
    }

    /**
     * Outside HELICOPTER the ordinary bounding box is the whole terrain footprint.
     */
    public AABB formationTerrainEnvelope() {
        return mode() == Mode.HELICOPTER ? CloneFormation.envelope(formationTerrainParts()) : getBoundingBox();
    }

    /** Whether the box lies inside the world border and build limits with all its chunks loaded. */
    static boolean terrainBoundsLoaded(ServerLevel level, AABB bounds) {
        // The upper corner is pulled in by 1E-7 so a box ending exactly on a block or chunk
        // boundary does not require the next one; maxX 32.0 floors to block 31 and chunk 1, not
        // chunk 2.
        if (!level.getWorldBorder().isWithinBounds(bounds)
                || !level.isInWorldBounds(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ))
                || !level.isInWorldBounds(BlockPos.containing(bounds.maxX - 1.0E-7, bounds.maxY - 1.0E-7, bounds.maxZ - 1.0E-7))) {
            return false;
        }
        // Shifting right by 4 divides by 16, rounding toward negative infinity, so negative
        // coordinates map correctly: floor(-0.5) is -1, which stays chunk -1.
        int minChunkX = Mth.floor(bounds.minX) >> 4;
        int maxChunkX = Mth.floor(bounds.maxX - 1.0E-7) >> 4;
        int minChunkZ = Mth.floor(bounds.minZ) >> 4;
        int maxChunkZ = Mth.floor(bounds.maxZ - 1.0E-7) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // One block position per chunk column is checked, taken at the box's lowest Y.
                if (!level.hasChunkAt(new BlockPos(chunkX * 16, Mth.floor(bounds.minY), chunkZ * 16))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Rejects occupied destinations with the exact resulting parts, not only their envelope. */
    public boolean formationBlockSpaceClear(ServerLevel level) {
        // The envelope is checked for loaded terrain first, so the per-part block queries never
        // touch unloaded chunks; outside HELICOPTER a single box is tested.
        List<AABB> parts = mode() == Mode.HELICOPTER ? formationTerrainParts() : List.of(getBoundingBox());
        if (!terrainBoundsLoaded(level, CloneFormation.envelope(parts))) {
            return false;
        }
        for (AABB part : parts) {
            if (!level.noBlockCollision(this, part)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (MODE.equals(key) || GRAVITY.equals(key)) {
            refreshDimensions();
        }
        if (CARRIED.equals(key)) {
            setInvisible(carried());
        }
        if (FLIGHT_PITCH.equals(key) || FLIGHT_ROLL.equals(key)) {
            setBoundingBox(makeBoundingBox(position()));
        }
        if (CARRIED.equals(key) || FORMATION.equals(key) || ROLE.equals(key) || FORMATION_MODE.equals(key)) {
            noPhysics = carried() || inFormation() && !isFormationLeader();
        }
    }

    /**
     * Clones never travel through portals.
     */
    @Override
    public boolean canUsePortal(boolean allowVehicles) {
        return false;
    }

    /**
     * Clones cannot be leashed.
     */
    @Override
    public boolean canBeLeashed() {
        return false;
    }

    /**
     * A carried body cannot be targeted by the crosshair or interaction.
     */
    @Override
    public boolean isPickable() {
        return !carried() && super.isPickable();
    }

    /**
     * Only placed bodies and formed leaders act as solid obstacles; carried bodies and formation
     * followers never do. Passengers of the same vehicle are excluded so the pilot does not
     * collide with the craft it rides.
     */
    @Override
    public boolean canBeCollidedWith(@Nullable Entity entity) {
        return !carried() && (!inFormation() || isFormationLeader()) && (anchored() || isFormationLeader())
                && (entity == null || !entity.isPassengerOfSameVehicle(this));
    }

    /**
     * Only a free-walking humanoid can be shoved; placed, carried and formed bodies hold their
     * position.
     */
    @Override
    public boolean isPushable() {
        return !carried() && !anchored() && !inFormation() && mode() == Mode.HUMANOID;
    }

    /**
     * Always false: this entity never reports client authority over its own movement.
     */
    public boolean isClientAuthoritative() {
        return false;
    }

    protected boolean isLocalClientAuthoritative() {
        return false;
    }

    /** Movement is driven by tick(), not by vanilla travel. */
    @Override
    public void travel(Vec3 input) {
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return isFormationLeader() && mode() != Mode.HUMANOID && !carried() && getPassengers().isEmpty()
                && passenger instanceof Player player && player.getUUID().equals(ownerId());
    }

    @Override
    public @Nullable LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof Player player && player.getUUID().equals(ownerId()) ? player : null;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // The seat position comes from pilotSeatOffset, so it tilts and turns with the helicopter.
        return pilotSeatOffset(passenger);
    }

    /** Pilot seat offset, tilted and rotated with the vehicle. */
    public Vec3 pilotSeatOffset(Entity passenger) {
        // The rider's eyes sit at least seat.y above the attachment origin and 0.15 above the
        // rider's own eye height: with seat.y 1.0 and eye height 1.62, eyeHeight is 1.77 and the
        // local lift is 0.15. Riders with eye height 3 or more sit 3.8 forward. The offset is
        // tilted for a helicopter and then rotated by yaw.
        Vec3 seat = CloneFormation.seat(mode());
        double eyeHeight = Math.max(seat.y, passenger.getEyeHeight() + 0.15);
        Vec3 local = new Vec3(seat.x, eyeHeight - passenger.getEyeHeight(), passenger.getEyeHeight() >= 3F ? 3.8 : seat.z)
                .add(passenger.getVehicleAttachmentPoint(this));
        local = mode() == Mode.HELICOPTER ? CloneFormation.tilt(local, flightPitch(), flightRoll()) : local;
        return CloneFormation.yaw(local, getYRot());
    }

    /**
     * A candidate exit is clear when the sweep from the rider's current box to the new standing
     * box is loaded and block-free, the new box collides with nothing, and, when requested, the
     * new box overlaps none of the helicopter's own parts.
     */
    private boolean clearPassengerExit(ServerLevel level, LivingEntity passenger, Vec3 requestedFeet, boolean requireCanopyClearance) {
        AABB feet = RotationUtil.makeBoxFromDimensions(passenger.getDimensions(Pose.STANDING),
                GravityPhysics.direction(passenger), requestedFeet);
        AABB escapePath = feet.minmax(passenger.getBoundingBox());
        return terrainBoundsLoaded(level, escapePath.inflate(0.05))
                && level.noBlockCollision(passenger, escapePath)
                && level.noCollision(passenger, feet)
                && (!requireCanopyClearance
                || formationTerrainParts().stream().noneMatch(feet::intersects));
    }

    /**
     * Checks the rider's centre and four corners, each inset by half the width plus 0.015, for
     * solid ground facing against the rider's gravity, from about one block above to three below.
     * Any failed sample, a hazardous block, or a height spread over 1.075 rejects the spot;
     * otherwise the rider lands just above the highest sample. For example, sample heights 0, 0,
     * -1, 0, 0 give a spread of 1.0 and a landing 0.001 above the requested feet.
     */
    private Vec3 passengerLanding(ServerLevel level, LivingEntity passenger, Vec3 requestedFeet) {
        Direction gravity = GravityPhysics.direction(passenger);
        double inset = passenger.getBbWidth() / 2d + 0.015;
        double bestHeight = -Double.MAX_VALUE;
        double lowestHeight = Double.MAX_VALUE;
        for (Vec3 offset : List.of(
                Vec3.ZERO,
                new Vec3(inset, 0, inset),
                new Vec3(inset, 0, -inset),
                new Vec3(-inset, 0, inset),
                new Vec3(-inset, 0, -inset))) {
            Vec3 origin = requestedFeet.add(RotationUtil.vecPlayerToWorld(offset, gravity));
            // Sample from about one block above the requested feet to three blocks below.
            Vec3 from = origin.add(RotationUtil.vecPlayerToWorld(new Vec3(0, 1.015, 0), gravity));
            Vec3 to = origin.add(RotationUtil.vecPlayerToWorld(new Vec3(0, -3.015, 0), gravity));
            if (!terrainBoundsLoaded(level, new AABB(from, to).inflate(0.015))) {
                return null;
            }
            BlockHitResult support = level.clip(new ClipContext(
                    from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, passenger));
            // The hit must be on the face pointing against gravity, the top of the block in the
            // rider's frame; hitting a side or underside is not support.
            if (support.getType() != HitResult.Type.BLOCK || support.getDirection() != gravity.getOpposite()) {
                return null;
            }
            BlockState block = level.getBlockState(support.getBlockPos());
            // Lava, magma, cactus, fire, campfires, powder snow, berry bushes and wither roses all
            // disqualify the spot.
            if (block.getFluidState().is(FluidTags.LAVA) || block.is(Blocks.MAGMA_BLOCK)
                    || block.is(Blocks.CACTUS) || block.is(Blocks.FIRE) || block.is(Blocks.SOUL_FIRE)
                    || block.is(Blocks.CAMPFIRE) || block.is(Blocks.SOUL_CAMPFIRE)
                    || block.is(Blocks.POWDER_SNOW) || block.is(Blocks.SWEET_BERRY_BUSH) || block.is(Blocks.WITHER_ROSE)) {
                return null;
            }
            double relativeHeight = RotationUtil.vecWorldToPlayer(support.getLocation().subtract(requestedFeet), gravity).y;
            // Accept supports from about one block above to three blocks below the requested feet.
            if (relativeHeight > 1.025 || relativeHeight < -3.025) {
                return null;
            }
            bestHeight = Math.max(bestHeight, relativeHeight);
            lowestHeight = Math.min(lowestHeight, relativeHeight);
        }
        if (bestHeight - lowestHeight > 1.075) {
            return null;
        }
        Vec3 landing = requestedFeet.add(RotationUtil.vecPlayerToWorld(new Vec3(0, bestHeight + 0.001, 0), gravity));
        return clearPassengerExit(level, passenger, landing, true) ? landing : null;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        if (mode() != Mode.HELICOPTER) {
            return super.getDismountLocationForPassenger(passenger);
        }

        if (!(level() instanceof ServerLevel server) || passenger.level() != server) {
            return passenger.position();
        }
        List<Vec3> floorExits = new ArrayList<>();
        // The ring radius is at least 2.2; a rider 0.6 wide gives max(2.2, 1.7) = 2.2, so the
        // rings sit at 2.2, 3.2, 4.5 and 6.0, with eight directions each, 32 candidates in all.
        double landingRadius = Math.max(2.2, passenger.getBbWidth() / 2d + 1.4);
        // Probe rings of eight directions around the helicopter, rotated with its yaw and gravity.
        for (double radius : new double[]{landingRadius, landingRadius + 1.0, landingRadius + 2.3, landingRadius + 3.8}) {
            for (Vec3 side : List.of(
                    new Vec3(1, 0, 0), new Vec3(-1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 0, -1),
                    new Vec3(1, 0, 1).normalize(), new Vec3(-1, 0, 1).normalize(),
                    new Vec3(1, 0, -1).normalize(), new Vec3(-1, 0, -1).normalize())) {
                Vec3 localOffset = CloneFormation.yaw(side.scale(radius), getYRot());
                // Offsets are built in the helicopter's local frame, then mapped to world space
                // for its gravity.
                floorExits.add(RotationUtil.vecPlayerToWorld(localOffset, gravityDirection()));
            }
        }
        // First pass: the first candidate, innermost ring first, with real ground under it.
        for (Vec3 floorExit : floorExits) {
            Vec3 landing = passengerLanding(server, passenger, position().add(floorExit));
            if (landing != null) {
                return landing;
            }
        }
        Vec3 playerWorldPosition = passenger.position();
        // Second pass: the same ring positions, raised to the rider's current height above the
        // helicopter origin and never below it, accepted whenever that air space is clear, even
        // with no floor.
        Vec3 playerLocalPosition = RotationUtil.vecWorldToPlayer(playerWorldPosition.subtract(position()), gravityDirection());
        Vec3 verticalOffset = RotationUtil.vecPlayerToWorld(new Vec3(0, Math.max(0, playerLocalPosition.y), 0), gravityDirection());
        for (Vec3 floorExit : floorExits) {
            Vec3 safe = position().add(floorExit).add(verticalOffset);
            if (clearPassengerExit(server, passenger, safe, true)) {
                return safe;
            }
        }
        // Last resort: stand on the helicopter's box, against the passenger's gravity.
        Vec3 local = Vec3.atLowerCornerOf(GravityPhysics.direction(passenger).getOpposite().getUnitVec3i());
        AABB box = getBoundingBox();
        // The dot-product terms pick the box face in the rider's up direction and measure its
        // distance from the origin. With DOWN gravity, local is (0, 1, 0) and amount is maxY minus
        // the origin's Y, so the rider is placed 0.015 above the top; if even that is blocked, the
        // rider stays where it is.
        double amount = (local.x > 0 ? box.maxX : box.minX) * local.x
                + (local.y > 0 ? box.maxY : box.minY) * local.y
                + (local.z > 0 ? box.maxZ : box.minZ) * local.z - position().dot(local);
        Vec3 safe = position().add(local.scale(amount + 0.015));
        return clearPassengerExit(server, passenger, safe, false) ? safe : playerWorldPosition;
    }

    /** Leaving a helicopter clears the passenger's fall distance and stops the helicopter. */
    @Override
    protected void removePassenger(Entity passenger) {
        // super runs first so the rider is fully detached before its fall distance is cleared and
        // the helicopter is stopped.
        super.removePassenger(passenger);
        if (mode() == Mode.HELICOPTER) {
            passenger.resetFallDistance();
            setDeltaMovement(Vec3.ZERO);
        }
    }

    /** Completes the authoritative exit only for the canonical pilot, not any passenger. */
    public boolean dismountPilot(ServerPlayer player) {
        // Vehicle input and deck tracking are cleared before stopRiding, and the passenger packet
        // is sent to the pilot so its client drops the seat. The return value reports whether the
        // rider really left.
        if (player.getVehicle() != this || mode() != Mode.HELICOPTER || !player.getUUID().equals(ownerId())
                || !player.isAlive() || player.isSpectator() || player.hasDisconnected() || TimeStop.impaired(player)) {
            return false;
        }

        ClonePower.clearVehicleInput(player);
        CloneDeckPhysics.forget(player);
        player.stopRiding();
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        player.connection.send(new ClientboundSetPassengersPacket(this));
        return player.getVehicle() != this;
    }

    public boolean mount(ServerPlayer player) {
        // Every mount request re-checks ownership, reach, time stop, power, challenge, and formation state.
        if (!ClonePower.owned(this, player) || !isFormationLeader() || mode() == Mode.HUMANOID
                || carried() || !isAlive() || !player.isAlive() || player.isSpectator()
                || player.hasDisconnected() || player.distanceToSqr(this) > 36D
                || TimeStop.impaired(player) || PowerService.state(player).suppressed()
                || !PowerService.state(player).has(Power.CLONE)
                || ChallengeLocks.extremeUseBlocked(player) || !ClonePower.formationReady(this)) {
            return false;
        }

        // On success, the vehicle is unanchored so later ticks handle it as a piloted vehicle
        // rather than a placed body.
        if (player.startRiding(this)) {
            if (mode() == Mode.HELICOPTER) {
                // Boarding must not count as a fall.
                resetFallDistance();
                player.resetFallDistance();
            }
            setAnchored(false);
            ClonePower.seen(this);
            return true;
        }
        return false;
    }

    /**
     * A player carrying a body places it onto this clone. The owner clicking a formation member
     * mounts through that formation's leader, and the owner clicking a free body opens the clone
     * UI. Other players get SUCCESS on the client and FAIL on the server.
     */
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hitLocation) {
        if (player instanceof ServerPlayer carrier && ClonePower.carried(carrier) != null) {
            return ClonePower.placeOnClone(carrier, this, hitLocation) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        if (player instanceof ServerPlayer owner && owner.getUUID().equals(ownerId())) {
            // A follower routes a right-click through its leader.
            if (inFormation()) {
                CloneEntity leader = ClonePower.leader(this);
                return leader != null && leader.mount(owner) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
            }
            ClonePower.openUi.accept(owner);
            return InteractionResult.SUCCESS;
        }
        return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    /**
     * Drops no loot; a death that is not a retirement is reported to ClonePower.released instead.
     */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        if (!retired) {
            ClonePower.released(this);
        }
    }

    /**
     * Carried bodies take no damage, and neither do bodies hit by their online owner or by
     * entities GraveMinions reports as owned by that owner. Any other hit goes through vanilla
     * damage and marks the body seen.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        ServerPlayer owner = ownerId() == null ? null : level.getServer().getPlayerList().getPlayer(ownerId());
        if (carried() || owner != null && (source.getEntity() == owner
                || GraveMinions.isOwnedBy(source.getEntity(), owner))) {
            return false;
        }
        boolean hurt = super.hurtServer(level, source, amount);
        ClonePower.seen(this);
        return hurt;
    }

    /**
     * Destroying reasons, which include kills and discard(), release the body, while unloading or
     * changing dimension only marks it seen; both paths report the unload. A retired body skips
     * all of this.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (!retired) {
            if (reason.shouldDestroy()) {
                ClonePower.released(this);
            } else {
                ClonePower.seen(this);
            }
            ClonePower.unloaded(this);
        }
        super.remove(reason);
    }

    /**
     * Server-only effect at the centre of the box: 18 enchant particles and an amethyst chime.
     */
    public void spawnBurst() {
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        Vec3 center = getBoundingBox().getCenter();
        server.sendParticles(ParticleTypes.ENCHANT, center.x, center.y, center.z, 18, 0.25, 0.7, 0.25, 0.02);
        server.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.6F, 1.25F);
    }

    /**
     * Ids are written as their raw synced strings, so an unset id saves as the stored default
     * text. The combat target, with its timer and source, is written only while one is remembered.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("CloneOwner", entityData.get(OWNER));
        output.putString("CloneName", ownerName());
        output.putString("CloneId", entityData.get(CLONE));
        output.store("CloneProfile", ResolvableProfile.CODEC, ownerProfile());
        output.putInt("CloneMode", mode().ordinal());
        output.putInt("CloneGravity", gravityDirection().ordinal());
        output.putFloat("CloneAllocated", allocatedHealth());
        output.putString("CloneFormation", entityData.get(FORMATION));
        output.putInt("CloneRole", formationRole());
        output.putInt("CloneFormationMode", formationMode().ordinal());
        output.putBoolean("CloneAnchored", anchored());
        output.putBoolean("CloneCarried", carried());
        output.store("CloneBodies", CompoundTag.CODEC, entityData.get(BODIES));
        output.putFloat("CloneFlightPitch", flightPitch());
        output.putFloat("CloneFlightRoll", flightRoll());
        combat.save(output);
        output.putInt("CloneAttackTimestamp", attackTimestamp);
        output.putInt("CloneHurtTimestamp", hurtTimestamp);
        if (combatTarget != null) {
            output.putString("CloneCombatTarget", combatTarget.toString());
            output.putInt("CloneCombatTargetTicks", combatTargetTicks);
            output.putBoolean("CloneAutomaticTarget", automaticTarget);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Order matters: health comes first, then gravity; formation precedes mode because the
        // saved mode is kept only when the loaded formation is valid, and a body outside a
        // formation always loads as HUMANOID.
        super.readAdditionalSaveData(input);
        entityData.set(OWNER, input.getStringOr("CloneOwner", ""));
        entityData.set(NAME, input.getStringOr("CloneName", ""));
        entityData.set(CLONE, input.getStringOr("CloneId", ""));
        entityData.set(PROFILE, input.read("CloneProfile", ResolvableProfile.CODEC).orElse(ResolvableProfile.Static.EMPTY));
        // A saved allocation below 1, or a missing one, becomes 1 before it is copied into
        // MAX_HEALTH.
        entityData.set(ALLOCATED, Math.max(1F, input.getFloatOr("CloneAllocated", 1F)));
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(allocatedHealth());
        entityData.set(GRAVITY, Math.clamp(input.getIntOr("CloneGravity", Direction.DOWN.ordinal()), 0,
                Direction.values().length - 1));
        setTemporaryHealth(0F);
        setFormation(uuid(input.getStringOr("CloneFormation", "")), input.getIntOr("CloneRole", -1),
                Mode.byIndex(input.getIntOr("CloneFormationMode", 0)));
        setMode(inFormation() ? Mode.byIndex(input.getIntOr("CloneMode", 0)) : Mode.HUMANOID);
        setAnchored(input.getBooleanOr("CloneAnchored", false));
        setCarried(input.getBooleanOr("CloneCarried", false));
        entityData.set(BODIES, input.read("CloneBodies", CompoundTag.CODEC).orElseGet(CompoundTag::new));
        float savedPitch = input.getFloatOr("CloneFlightPitch", 0F);
        float savedRoll = input.getFloatOr("CloneFlightRoll", 0F);
        // Tilt is kept only in HELICOPTER mode and only when finite, clamped to plus or minus 8
        // degrees; the old values are set equal so the first rendered frame does not interpolate.
        entityData.set(FLIGHT_PITCH, mode() == Mode.HELICOPTER && Float.isFinite(savedPitch) ? Math.clamp(savedPitch, -8F, 8F) : 0F);
        entityData.set(FLIGHT_ROLL, mode() == Mode.HELICOPTER && Float.isFinite(savedRoll) ? Math.clamp(savedRoll, -8F, 8F) : 0F);
        oldFlightPitch = flightPitch();
        oldFlightRoll = flightRoll();
        // The box is rebuilt after tilt is restored because makeBoundingBox depends on it.
        setBoundingBox(makeBoundingBox(position()));
        // The presence of a saved "CloneHotbar" list chooses between combat.load and
        // combat.legacyEquipment.
        if (input.read("CloneHotbar", ItemStack.OPTIONAL_CODEC.listOf()).isPresent()) {
            combat.load(input);
        } else {
            combat.legacyEquipment();
        }
        combatTarget = uuid(input.getStringOr("CloneCombatTarget", ""));
        // The timer is clamped to 0 through AGGRO_TICKS so a bad save cannot produce a negative or
        // oversized timer; the stall counter restarts at zero.
        combatTargetTicks = Math.clamp(input.getIntOr("CloneCombatTargetTicks", 0), 0, AGGRO_TICKS);
        attackTimestamp = input.getIntOr("CloneAttackTimestamp", 0);
        hurtTimestamp = input.getIntOr("CloneHurtTimestamp", 0);
        automaticTarget = input.getBooleanOr("CloneAutomaticTarget", false);
        stalledPursuit = 0;
        removeLegacyPassiveRegeneration();
        CloneEquipment.initialize(this);
    }

    private boolean combatTargetValid(ServerPlayer owner, @Nullable LivingEntity target) {
        // A target is usable only for a humanoid, in the same level, as the instance the server
        // actually tracks, accepted by ClonePower.validTarget, in loaded terrain, within 24 blocks
        // of the clone and 48 of the owner. Distances are compared squared.
        return mode() == Mode.HUMANOID && target != null && target.level() == level()
                && level() instanceof ServerLevel server && server.getEntity(target.getUUID()) == target
                && ClonePower.validTarget(owner, target)
                && terrainBoundsLoaded(server, target.getBoundingBox())
                && distanceToSqr(target) <= 24D * 24D && owner.distanceToSqr(target) <= 48D * 48D;
    }

    /**
     * A null target clears the timer to zero; a real one restarts the full five-minute timer.
     * Either way the stall counter resets.
     */
    private void rememberTarget(@Nullable LivingEntity target, boolean automatic) {
        combatTarget = target == null ? null : target.getUUID();
        combatTargetTicks = target == null ? 0 : AGGRO_TICKS;
        automaticTarget = automatic;
        stalledPursuit = 0;
        setTarget(target);
    }

    private @Nullable LivingEntity combatTarget(ServerLevel server, ServerPlayer owner) {
        // Only a changed timestamp is an event; the player's field otherwise remembers forever.
        LivingEntity event = null;
        // Each timestamp is compared with the value seen last tick and then stored, so each owner
        // hit or injury is handled once.
        boolean attacked = owner.getLastHurtMobTimestamp() != attackTimestamp;
        boolean damaged = owner.getLastHurtByMobTimestamp() != hurtTimestamp;
        attackTimestamp = owner.getLastHurtMobTimestamp();
        hurtTimestamp = owner.getLastHurtByMobTimestamp();
        // A just-hit event engages now.
        if (attacked && combatTargetValid(owner, owner.getLastHurtMob())) {
            event = owner.getLastHurtMob();
        } else if (damaged && combatTargetValid(owner, owner.getLastHurtByMob())) {
            event = owner.getLastHurtByMob();
        }
        if (event != null) {
            rememberTarget(event, false);
        }

        // A remembered UUID is resolved through the level; without one, the vanilla current target
        // is checked instead.
        LivingEntity target = combatTarget == null ? getTarget()
                : server.getEntity(combatTarget) instanceof LivingEntity living ? living : null;
        // Invalid or expired targets are dropped, and so are automatic targets once the owner
        // turns automatic hostiles off.
        if (!combatTargetValid(owner, target) || combatTargetTicks <= 0
                || (automaticTarget && !automaticHostiles())) {
            rememberTarget(null, false);
            target = null;
        }
        // Automatic scanning runs once per second, staggered by entity id; an entity with id 45
        // scans on ticks where tickCount modulo 20 is 5. It picks the nearest visible Enemy within
        // 16 blocks, skipping the remembered unreachable one until its timer expires.
        if (target == null && automaticHostiles() && tickCount % 20 == Math.floorMod(getId(), 20)) {
            target = server.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(16.0), candidate -> candidate instanceof Enemy
                            && combatTargetValid(owner, candidate)
                            && (!candidate.getUUID().equals(unreachableTarget) || unreachableTicks == 0)
                            && terrainBoundsLoaded(server,
                            new AABB(getEyePosition(), candidate.getEyePosition()).inflate(0.02))
                            && getSensing().hasLineOfSight(candidate)).stream()
                    .min(Comparator.comparingDouble(this::distanceToSqr))
                    .orElse(null);
            if (target != null) {
                rememberTarget(target, true);
            }
        }
        // Whatever was chosen, including null, is pushed into the vanilla target before being read
        // back.
        setTarget(target);
        return getTarget();
    }

    /** Strips the infinite level-one regeneration effect left by earlier versions. */
    private void removeLegacyPassiveRegeneration() {
        // Only an infinite amplifier-0 regeneration is removed; timed or stronger regeneration
        // stays.
        MobEffectInstance effect = getEffect(MobEffects.REGENERATION);
        if (effect != null && effect.getAmplifier() == 0 && effect.isInfiniteDuration()) {
            removeEffect(MobEffects.REGENERATION);
        }
    }

    @Override
    public void tick() {
        // Timers count down before the time-stop check, so they still run down while the clone is
        // paused.
        if (level() instanceof ServerLevel) {
            if (combatTargetTicks > 0) {
                combatTargetTicks--;
            }
            if (unreachableTicks > 0) {
                unreachableTicks--;
            }
        }
        // Previous tilt, for render interpolation.
        oldFlightPitch = flightPitch();
        oldFlightRoll = flightRoll();

        if (level() instanceof ServerLevel) {
            removeLegacyPassiveRegeneration();
        }
        // A time-stopped clone does nothing this tick.
        if (level() instanceof ServerLevel && TimeStop.pauseEntity(this)) {
            ClonePower.seen(this);
            return;
        }

        // Computed once before super.tick so the same decision brackets vanilla's item-use update
        // with the brain's capture and finish calls.
        boolean nativeCombat = level() instanceof ServerLevel && isAlive() && mode() == Mode.HUMANOID
                && !inFormation() && !carried() && !anchored();
        if (nativeCombat) {
            // Native item use is captured around the vanilla tick.
            combat.captureNativeUse();
        }

        super.tick();
        if (level().isClientSide() && mode() == Mode.HELICOPTER) {
            // Keep the client hitbox at the entity's actual simulation position between sync packets.
            setBoundingBox(makeBoundingBox(position()));
        }
        // Everything below is server-only and skipped for dead bodies.
        if (!(level() instanceof ServerLevel server) || !isAlive()) {
            return;
        }
        if (nativeCombat) {
            combat.finishNativeUse();
        }
        // discard() goes through remove(), so a body that loses its lease or allocation is
        // released there.
        if (!ClonePower.leased(this)) {
            discard();
            return;
        }

        ClonePower.Allocation allocation = ClonePower.allocation(this);
        if (allocation == null) {
            discard();
            return;
        }
        // A formed leader compares against the whole vehicle's maximum rather than its own share.
        // Any mismatch in health, mode or formation reapplies the full allocation, and the floats
        // are compared exactly.
        float authoritativeMaximum = isFormationLeader() ? ClonePower.vehicleMaximum(this) : allocation.normal;
        // Reapply the allocation whenever it no longer matches this body.
        if (authoritativeMaximum != allocatedHealth()
                || allocation.mode != mode()
                || !Objects.equals(allocation.formationLeader, formationLeaderId())
                || allocation.formationRole != formationRole() || allocation.formationMode != formationMode()) {
            applyAllocation(allocation);
        }
        if (allocation.anchored != anchored()) {
            setAnchored(allocation.anchored);
        }
        if (allocation.carried != carried()) {
            setCarried(allocation.carried);
        }
        // A placed body only settles onto its support.
        if (anchored() && !carried() && !inFormation() && mode() == Mode.HUMANOID) {
            tickPlacedBody(server);
            ClonePower.seen(this);
            return;
        }

        // An offline owner leaves the body parked in place.
        ServerPlayer owner = ownerId() == null ? null : server.getServer().getPlayerList().getPlayer(ownerId());
        if (owner == null) {
            // Owner offline: park in place.
            ejectPassengers();
            parkVehicle();
            ClonePower.seen(this);
            return;
        }
        // A dead owner, or one who neither owns nor has the clone power, triggers
        // ClonePower.cleanup for that owner.
        if (!owner.isAlive() || (!PowerService.state(owner).owns(Power.CLONE)
                && !PowerService.state(owner).has(Power.CLONE))) {
            ClonePower.cleanup(owner);
            return;
        }
        if (carried()) {
            // A carried body travels with its owner.
            setPos(owner.getBoundingBox().getCenter());
            setDeltaMovement(Vec3.ZERO);
            ClonePower.seen(this);
            return;
        }
        // While the owner is in another level, suppressed, without the power, or barred by
        // challenge locks, or while the body is inside the NullArena, the body stands still with
        // no riders.
        if (owner.level() != server || PowerService.state(owner).suppressed()
                || !PowerService.state(owner).has(Power.CLONE) || NullArena.inside(server, getBoundingBox().getCenter())
                || ChallengeLocks.extremeUseBlocked(owner)) {
            ejectPassengers();
            setTarget(null);
            setDeltaMovement(Vec3.ZERO);
            ClonePower.seen(this);
            return;
        }
        if (inFormation() && !isFormationLeader()) {
            // Non-leader formation members stay still.
            setTarget(null);
            setDeltaMovement(Vec3.ZERO);
            ClonePower.seen(this);
            return;
        }
        if (isFormationLeader() && !ClonePower.formationReady(this)) {
            // Formation not ready: drop the pilot.
            ejectPassengers();
            setTarget(null);
            setDeltaMovement(Vec3.ZERO);
            ClonePower.seen(this);
            return;
        }
        if (mode() == Mode.HELICOPTER && !(getFirstPassenger() instanceof ServerPlayer)) {
            // A helicopter without a pilot parks.
            ejectPassengers();
            parkVehicle();
            ClonePower.seen(this);
            return;
        }
        // A placed body keeps its gravity; otherwise any direction requested through
        // GravityInfluence wins, and the owner's gravity applies when none is requested.
        if (!anchored()) {
            Direction requestedGravity = GravityInfluence.requestedDirection(this);
            setGravityDirection(requestedGravity != null ? requestedGravity : GravityPhysics.direction(owner));
        }
        // A helicopter whose gravity still differs from the pilot's, for example after
        // setGravityDirection refused an obstructed turn, parks and drops its rider.
        if (mode() == Mode.HELICOPTER && gravityDirection() != GravityPhysics.direction(owner)) {
            ejectPassengers();
            parkVehicle();
            ClonePower.seen(this);
            return;
        }
        if (getFirstPassenger() instanceof ServerPlayer pilot) {
            tickVehicle(pilot);
            ClonePower.updateFormation(this);
            ClonePower.seen(this);
            return;
        }
        // Passengers other than a server player are thrown off.
        if (!getPassengers().isEmpty()) {
            ejectPassengers();
        }
        if (anchored()) {
            setTarget(null);
            setDeltaMovement(Vec3.ZERO);
            ClonePower.seen(this);
            return;
        }

        CloneNavigation.avoid(this, owner);
        LivingEntity target = combatTarget(server, owner);
        Vec3 tacticalGoal = combat.tick(server, target, false);
        // A tactical goal from the combat brain wins; without one the body heads for ClonePower's
        // follow destination, and CloneNavigation may replace either goal with a waypoint.
        Vec3 goal = tacticalGoal == null ? ClonePower.destination(owner, this) : tacticalGoal;
        goal = CloneNavigation.waypoint(this, goal);
        if (combat.criticalHopActive()) {
            // Stay in place during a critical-hit hop.
            goal = position();
        }
        // The offset to the goal is taken in the clone's gravity frame, so x and z are the
        // horizontal plane whatever the gravity.
        Vec3 delta = RotationUtil.vecWorldToPlayer(goal.subtract(position()), gravityDirection());
        double horizontalDistance = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Scale speed by movement-speed modifiers, without the sprint bonus.
        double movementScale = getAttributeValue(Attributes.MOVEMENT_SPEED)
                / Math.max(0.0001, getAttributeBaseValue(Attributes.MOVEMENT_SPEED))
                / (isSprinting() ? 1.3 : 1.0);
        // Dividing by the sprint factor cancels vanilla's 30 percent sprint bonus. With base 0.26
        // and current 0.26 the scale is 1, giving 0.24 when following or 0.3 when fighting;
        // slowness reducing speed to 0.195 scales these to 0.18 and 0.225.
        double maxStep = (target == null ? 0.24 : 0.3) * Math.max(0.0, movementScale);
        // Within 0.03 of the goal the body stops, and beyond it never oversteps the remaining
        // distance.
        double forward = horizontalDistance < 0.03 ? 0 : Math.min(maxStep, horizontalDistance);
        Vec3 motion = new Vec3(
                horizontalDistance == 0 ? 0 : delta.x / horizontalDistance * forward,
                // Fall at -0.08 per tick, capped at -0.6.
                Math.max(-0.6, RotationUtil.vecWorldToPlayer(getDeltaMovement(), gravityDirection()).y - 0.08),
                horizontalDistance == 0 ? 0 : delta.z / horizontalDistance * forward);
        // Jump only while travelling toward a higher goal or against a wall.
        if (onGround() && horizontalDistance > 0.03
                && (delta.y > 0.6 || horizontalCollision && delta.y > 0.1)) {
            // Jumping replaces the falling component with vanilla jump power only while grounded,
            // moving, and either facing a rise over 0.6 or blocked by a wall with any rise above
            // 0.1.
            motion = new Vec3(motion.x, getJumpPower(), motion.z);
        }
        // Drop the horizontal step when it is not safe.
        if (!CloneNavigation.advanceSafe(this, new Vec3(motion.x, 0, motion.z))) {
            motion = new Vec3(0, motion.y, 0);
        }
        // Position before the move, compared afterwards to measure pursuit progress.
        Vec3 beforePursuit = position();
        if (mode() == Mode.HELICOPTER) {
            resetFallDistance();
        }
        moveLocal(motion);
        if (mode() == Mode.HELICOPTER) {
            resetFallDistance();
        }
        if (target != null && !combat.defensive() && !isUsingItem() && !combat.criticalHopActive()
                && !combat.canReachMelee(target)) {
            // Count ticks without horizontal progress toward a target out of melee reach.
            Vec3 pursuitProgress = RotationUtil.vecWorldToPlayer(position().subtract(beforePursuit), gravityDirection());
            // Progress under 0.015 blocks in a tick counts as stalled; 200 stalled ticks make ten
            // seconds.
            stalledPursuit = pursuitProgress.horizontalDistanceSqr() < 0.015 * 0.015 ? stalledPursuit + 1 : 0;
            if (stalledPursuit >= 20 * 10) {
                // Ignore this target for ten seconds; the follower keeps moving toward the owner.
                unreachableTarget = target.getUUID();
                unreachableTicks = 20 * 10;
                rememberTarget(null, false);
                combat.idle();
                target = null;
            }
        } else {
            stalledPursuit = 0;
        }
        if (horizontalDistance > 0.1) {
            // Minecraft yaw 0 faces south and rotates toward west at larger angles.
            setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
            yHeadRot = getYRot();
            yBodyRot = getYRot();
        }
        // Aiming runs after movement so it uses the body's new position.
        if (target != null) {
            combat.aim(target);
        }
        ClonePower.seen(this);
        if (isFormationLeader()) {
            ClonePower.updateFormation(this);
        }
    }

    /**
     * A humanoid vehicle, a pilot no longer owning this body, a time-impaired pilot or a dead
     * pilot ends the ride. Only HELICOPTER moves; for other modes the method returns without
     * moving.
     */
    private void tickVehicle(ServerPlayer pilot) {
        if (mode() == Mode.HUMANOID || !ClonePower.owned(this, pilot) || TimeStop.impaired(pilot)
                || !pilot.isAlive()) {
            ejectPassengers();
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (mode() != Mode.HELICOPTER) {
            return;
        }

        // Snapshot the deck so whatever stands on it is carried along.
        CloneFloorPhysics.Deck oldDeck = CloneFloorPhysics.capture(this, null);
        Vec3 controls = ClonePower.vehicleInput(pilot);
        if (Math.abs(controls.x) > 1.0E-6) {
            // Positive sideways input lowers yaw by 3 degrees per tick at full input. If
            // rotateFlightFrame finds the turn blocked, the returned false is ignored and yaw
            // simply stays.
            rotateFlightFrame(getYRot() - (float) controls.x * HELICOPTER_TURN_SPEED,
                    flightPitch(), flightRoll());
        }
        Vec3 localInput = CloneFormation.yaw(new Vec3(0, 0, controls.z), getYRot());
        resetFallDistance();
        pilot.resetFallDistance();
        Vec3 before = position();
        moveHelicopter(new Vec3(localInput.x * HELICOPTER_SPEED, controls.y * HELICOPTER_VERTICAL_SPEED,
                localInput.z * HELICOPTER_SPEED));
        // The achieved move is rotated back into the helicopter's own frame, so z is forward
        // travel and x is sideways drift.
        Vec3 achieved = CloneFormation.yaw(RotationUtil.vecWorldToPlayer(position().subtract(before),
                gravityDirection()), -getYRot());
        // Tilt follows the distance actually flown, not the input: a full 0.38 forward gives 8
        // degrees of pitch, while being blocked to 0.19 gives 4. Sideways drift gives roll of the
        // opposite sign.
        float pitch = (float) Math.clamp(achieved.z / HELICOPTER_SPEED * 8D, -8D, 8D);
        float roll = (float) Math.clamp(-achieved.x / HELICOPTER_SPEED * 8D, -8D, 8D);
        relaxFlightTilt(pitch, roll);
        // Riders captured on the old deck are carried along by the deck's change in position and
        // angle.
        CloneFloorPhysics.carry(this, oldDeck);
        resetFallDistance();
        pilot.resetFallDistance();
    }

    /**
     * Parking stops motion and, for a helicopter, eases its tilt back toward level while carrying
     * anything standing on the deck.
     */
    private void parkVehicle() {
        setTarget(null);
        setDeltaMovement(Vec3.ZERO);
        if (mode() == Mode.HELICOPTER) {
            CloneFloorPhysics.Deck oldDeck = CloneFloorPhysics.capture(this, null);
            relaxFlightTilt(0F, 0F);
            CloneFloorPhysics.carry(this, oldDeck);
            resetFallDistance();
        }
    }

    /**
     * Moves a quarter of the way toward the target each tick, so 8 degrees relaxes to 6, then 4.5,
     * and values under 0.025 snap to zero so the craft ends exactly level.
     */
    private void relaxFlightTilt(float targetPitch, float targetRoll) {
        float pitch = Mth.lerp(0.25F, flightPitch(), targetPitch);
        float roll = Mth.lerp(0.25F, flightRoll(), targetRoll);
        if (Math.abs(pitch) < 0.025F) {
            pitch = 0F;
        }
        if (Math.abs(roll) < 0.025F) {
            roll = 0F;
        }
        rotateFlightFrame(getYRot(), pitch, roll);
    }

    /**
     * An unchanged pose returns true without work. On the server, each part's sweep, covering its
     * current, midpoint and next boxes, must be loaded and block-free, or the pose is refused and
     * nothing changes; the client applies poses directly. rotLerp takes the short way round, so
     * yaw 170 to -170 checks 180 at the midpoint, not 0.
     */
    private boolean rotateFlightFrame(float yaw, float pitch, float roll) {
        if (yaw == getYRot() && pitch == flightPitch() && roll == flightRoll()) {
            return true;
        }
        if (level() instanceof ServerLevel server) {
            // Check the start, midpoint, and end poses together.
            List<AABB> current = formationTerrainParts();
            List<AABB> next = CloneFormation.terrainParts(position(), gravityDirection(), yaw, pitch, roll);
            List<AABB> midpoint = CloneFormation.terrainParts(position(), gravityDirection(),
                    Mth.rotLerp(0.5F, getYRot(), yaw), Mth.lerp(0.5F, flightPitch(), pitch),
                    Mth.lerp(0.5F, flightRoll(), roll));
            // Parts are paired by index, so current and next must list the same parts in the same
            // order.
            for (int index = 0; index < next.size(); index++) {
                AABB swept = current.get(index).minmax(next.get(index)).minmax(midpoint.get(index));
                if (!terrainBoundsLoaded(server, swept) || !server.noBlockCollision(this, swept)) {
                    return false;
                }
            }
        }
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
        entityData.set(FLIGHT_PITCH, pitch);
        entityData.set(FLIGHT_ROLL, roll);
        setBoundingBox(makeBoundingBox(position()));
        return true;
    }

    /**
     * Returns the world-space motion the multi-part shape can actually make. If the current
     * envelope is unloaded the result is zero; if only the sweep leaves loaded terrain, twelve
     * halvings find the largest safe fraction, within 1/4096 of the move.
     */
    private Vec3 terrainMotion(ServerLevel level, Vec3 localMotion) {
        List<AABB> parts = new ArrayList<>(formationTerrainParts());
        Vec3 worldMotion = RotationUtil.vecPlayerToWorld(localMotion, gravityDirection());
        AABB envelope = CloneFormation.envelope(parts);
        if (!terrainBoundsLoaded(level, envelope)) {
            return Vec3.ZERO;
        }
        if (!terrainBoundsLoaded(level, envelope.expandTowards(worldMotion))) {
            double scale = 0;
            double high = 1;
            for (int i = 0; i < 12; i++) {
                double middle = (scale + high) / 2D;
                // Shrink the move to the part whose swept envelope stays in loaded terrain.
                if (terrainBoundsLoaded(level, envelope.expandTowards(worldMotion.scale(middle)))) {
                    scale = middle;
                } else {
                    high = middle;
                }
            }
            localMotion = localMotion.scale(scale);
        }

        Vec3 accepted = Vec3.ZERO;
        // Local axes are resolved vertical first, then X, then Z, each against block shapes
        // gathered along that axis's sweep, the same per-axis order vanilla entity collision uses.
        for (Direction.Axis axis : new Direction.Axis[]{Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z}) {
            double requested = localMotion.get(axis);
            if (Math.abs(requested) < 1E-9) {
                continue;
            }
            Vec3 worldAxis = RotationUtil.vecPlayerToWorld(Vec3.ZERO.with(axis, requested), gravityDirection());
            // A one-axis local vector maps to a world vector along one axis; getApproximateNearest
            // names that axis and amount keeps its sign.
            Direction.Axis normalized = Direction.getApproximateNearest(worldAxis.x, worldAxis.y, worldAxis.z).getAxis();
            double amount = worldAxis.get(normalized);
            List<VoxelShape> colliders = new ArrayList<>();
            for (VoxelShape shape : level.getBlockCollisions(this, CloneFormation.envelope(parts).expandTowards(worldAxis))) {
                colliders.add(shape);
            }
            for (AABB part : parts) {
                // Clip the move against the block shapes for every part.
                amount = Shapes.collide(normalized, part, colliders, amount);
            }
            Vec3 actual = Vec3.ZERO.with(normalized, amount);
            accepted = accepted.add(actual);
            for (int index = 0; index < parts.size(); index++) {
                // The parts are shifted by the accepted step so the next axis is tested from the
                // moved pose.
                parts.set(index, parts.get(index).move(actual));
            }
        }
        return accepted;
    }

    /**
     * Sets velocity to the requested world motion before moving; for a helicopter, move() then
     * replaces it with the distance achieved.
     */
    private void moveHelicopter(Vec3 localMotion) {
        Vec3 worldMotion = RotationUtil.vecPlayerToWorld(localMotion, gravityDirection());
        setDeltaMovement(worldMotion);
        move(MoverType.SELF, worldMotion);
        resetFallDistance();
    }

    @Override
    public void move(MoverType type, Vec3 movement) {
        // On the server, a physical helicopter first trims the move through terrainMotion's
        // multi-part sweep before vanilla movement. Collision flags are then rebuilt by comparing
        // requested and achieved motion in the gravity frame, so below means toward the clone's
        // gravity, and velocity becomes the achieved change.
        if (entityData != null && mode() == Mode.HELICOPTER && !noPhysics && level() instanceof ServerLevel server) {
            Vec3 before = position();
            Vec3 local = RotationUtil.vecWorldToPlayer(movement, gravityDirection());
            // Sweep every part of the helicopter against terrain.
            Vec3 accepted = terrainMotion(server, local);
            super.move(type, accepted);
            Vec3 actualWorldDelta = position().subtract(before);
            Vec3 actualLocal = RotationUtil.vecWorldToPlayer(actualWorldDelta, gravityDirection());
            horizontalCollision = Math.abs(local.x - actualLocal.x) > 1.0E-6
                    || Math.abs(local.z - actualLocal.z) > 1.0E-6;
            verticalCollision = Math.abs(local.y - actualLocal.y) > 1.0E-6;
            verticalCollisionBelow = verticalCollision && local.y < 0;
            setOnGroundWithMovement(verticalCollisionBelow, horizontalCollision, actualWorldDelta);
            setDeltaMovement(actualWorldDelta);
            resetFallDistance();
            return;
        }

        super.move(type, movement);
    }

    /**
     * After moving, blocked components of velocity are zeroed in the gravity frame. Landing leaves
     * vertical velocity at zero, so the next tick's fall starts again at -0.08, and hitting a wall
     * cancels both horizontal components.
     */
    private void moveLocal(Vec3 localMotion) {
        Vec3 worldMotion = RotationUtil.vecPlayerToWorld(localMotion, gravityDirection());
        setDeltaMovement(worldMotion);
        move(MoverType.SELF, worldMotion);
        if (horizontalCollision || verticalCollision) {
            Vec3 accepted = RotationUtil.vecWorldToPlayer(getDeltaMovement(), gravityDirection());
            setDeltaMovement(RotationUtil.vecPlayerToWorld(new Vec3(
                    horizontalCollision ? 0 : accepted.x,
                    verticalCollision ? 0 : accepted.y,
                    horizontalCollision ? 0 : accepted.z), gravityDirection()));
        }
    }
}
