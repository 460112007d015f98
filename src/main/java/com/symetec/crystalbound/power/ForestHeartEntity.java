/*
 * Mirrors one heart record kept in WorldrootPower.Data, found by its owner UUID. bind copies that
 * record's owner, gravity and health onto a fresh entity and points the record back at it. Each
 * server tick looks the record up again: the entity discards itself if the record is gone or names
 * another entity, and otherwise takes its health and position from the record and decides who sees
 * the bar. Damage and healing go the other way, writing the resulting health back into the record
 * and marking the data dirty, and damage that takes health to zero destroys the heart.
 */
package com.symetec.crystalbound.power;

import com.symetec.crystalbound.Crystalbound;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The living heart of a forest: a stationary entity that follows its heart's
 * center, blocks pushes, carries the heart's health, opens travel for players
 * who interact with it, and shows a boss bar to nearby players while it is
 * under attack or hurt.
 */
public final class ForestHeartEntity extends Mob {
    public static EntityType<ForestHeartEntity> TYPE;

    /** The heart's full health, and what the bar counts down from. */
    public static final float HEALTH = 200F;

    /** The heart's gravity direction, as a Direction ordinal. */
    private static final EntityDataAccessor<Integer> GRAVITY =
            SynchedEntityData.defineId(ForestHeartEntity.class, EntityDataSerializers.INT);

    /**
     * Stays null until bind or a successful load, and every lookup in tick, hurtServer and heal
     * goes through it.
     */
    private UUID owner;

    /** Shown only to nearby players while the heart is hurt, attacked or recently struck. */
    private final ServerBossEvent bar = new ServerBossEvent(UUID.randomUUID(),
            Component.translatable("entity.crystalbound.forest_heart"),
            BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.PROGRESS);

    /** Until when a recent blow keeps the bar shown. */
    private long showUntil;

    /**
     * Must run before any heart is spawned, since TYPE is null until then; MAX_HEALTH is set to
     * HEALTH so setHealth can hold the record's full 200 without being capped lower.
     */
    public static void register() {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Crystalbound.id("forest_heart"));
        TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                EntityType.Builder.of(ForestHeartEntity::new, MobCategory.MISC).sized(3F, 3F).clientTrackingRange(12).updateInterval(1).build(key));
        FabricDefaultAttributeRegistry.register(TYPE, Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH).add(Attributes.KNOCKBACK_RESISTANCE, 1.0));
    }

    /**
     * With no AI, no gravity, no physics and persistence required, the entity stays exactly where
     * tick places it and is never despawned.
     */
    public ForestHeartEntity(EntityType<? extends ForestHeartEntity> type, Level level) {
        super(type, level);
        setNoAi(true);
        setNoGravity(true);
        noPhysics = true;
        setPersistenceRequired();
    }

    /**
     * Bind a fresh entity to its heart data: owner, gravity, health, and the heart's
     * back-references to this entity.
     */
    public void bind(WorldrootPower.Heart heart) {
        owner = heart.owner;
        // Gravity lives in synced data so clients see the same value that normal() reads.
        entityData.set(GRAVITY, heart.gravity);
        setHealth(heart.health);
        // These back-references are what tick checks to tell the bound entity from a duplicate.
        heart.entity = getUUID();
        heart.live = this;
    }

    public UUID owner() {
        return owner;
    }

    /** The direction opposite the heart's gravity. */
    public Direction normal() {
        // The clamp keeps a bad saved or synced ordinal from indexing out of range; for example 9
        // becomes 5 (EAST), whose opposite is WEST, and the default 0 (DOWN) gives UP.
        return Direction.values()[Math.clamp(entityData.get(GRAVITY), 0, 5)].getOpposite();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(GRAVITY, Direction.DOWN.ordinal());
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (owner != null) output.putString("ForestOwner", owner.toString());
        output.putInt("ForestGravity", entityData.get(GRAVITY));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        try {
            // A missing or malformed value fails to parse, the exception is swallowed, and owner
            // keeps its previous value.
            owner = UUID.fromString(input.getStringOr("ForestOwner", ""));
        } catch (IllegalArgumentException ignored) {}
        entityData.set(GRAVITY, input.getIntOr("ForestGravity", Direction.DOWN.ordinal()));
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only a server player opens travel from the heart; elsewhere the interaction just succeeds.
        if (player instanceof ServerPlayer sp)
            return ForestTravel.open(sp, owner, "heart") != null ? InteractionResult.SUCCESS : InteractionResult.PASS;
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        setDeltaMovement(Vec3.ZERO);
        if (level() instanceof ServerLevel level) {
            WorldrootPower.Heart heart = WorldrootPower.Data.get(level.getServer()).hearts.get(owner);
            // A record with no entity is adopted; a record that names a different UUID means this
            // entity is a duplicate, so it clears its bar and removes itself.
            if (heart == null || (heart.entity != null && !heart.entity.equals(getUUID()))) {
                bar.removeAllPlayers();
                discard();
                return;
            }
            heart.entity = getUUID();
            heart.live = this;
            setHealth(heart.health); // the heart data's health is authoritative
            Vec3 center = WorldrootPower.heartCenter(heart);
            // 1.5 is half the 3-block hitbox, so the hitbox is centred on the heart; a centre at y
            // 70.5 puts the entity at y 69.0.
            setPos(center.x, center.y - 1.5, center.z);

            // showUntil is set from this same ShadowRealms clock in hurtServer, so the comparison
            // below stays consistent.
            long now = ShadowRealms.now(level.getServer());
            bar.setProgress(getHealth() / HEALTH);
            // While the heart is hurt, attacked or recently struck, living non-spectator
            // players within 24 blocks see the bar.
            HashSet<ServerPlayer> visible = new HashSet<>();
            if (now < showUntil || !heart.attackers.isEmpty() || heart.health < HEALTH) {
                for (ServerPlayer player : level.getPlayers(candidate ->
                        candidate.isAlive() && !candidate.isSpectator()
                                && candidate.distanceToSqr(this) < 24.0 * 24.0)) {
                    bar.addPlayer(player);
                    visible.add(player);
                }
            }
            // Everyone else loses it.
            for (ServerPlayer player : List.copyOf(bar.getPlayers())) {
                if (!visible.contains(player)) bar.removePlayer(player);
            }

            // A faint pulse of motes once a second.
            if (now % 20L == 0L)
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 1.5,
                        getZ(), 3, 0.7, 0.7, 0.7, 0.015D);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Protected damage returns before anything else, so it neither starts a defence nor shows
        // the bar.
        if (WorldrootPower.protectsStructure(owner, source)) return false;
        WorldrootPower.Heart heart = WorldrootPower.Data.get(level.getServer()).hearts.get(owner);
        // Hits with zero or negative damage are ignored entirely, as are hits on a heart whose
        // record is missing or which is already dead.
        if (heart == null || !isAlive() || amount <= 0F) return false;

        ServerPlayer attacker = source.getEntity() instanceof ServerPlayer player ? player : null;
        // A player's blow starts the defence for them.
        if (attacker != null) WorldrootPower.defend(attacker, heart.pos);
        // The bar stays up for 1200 clock units after any accepted blow, even if the hit itself
        // does not land.
        showUntil = ShadowRealms.now(level.getServer()) + 1200L;
        // Each active ward cuts damage by 5%.
        if (!source.is(DamageTypeTags.BYPASSES_RESISTANCE))
            amount *= 1F - ForestWards.RESISTANCE_PER_WARD * ForestWards.active(level.getServer(), heart, WorldrootPower.now(level.getServer()));
        boolean hit = super.hurtServer(level, source, amount);

        // The record takes the entity's health after vanilla damage handling, whether or not the
        // hit landed, and setDirty makes sure the change is saved.
        heart.health = getHealth();
        WorldrootPower.Data.get(level.getServer()).setDirty();
        // A player is only listed as an attacker when the blow actually did damage.
        if (hit && attacker != null) heart.attackers.add(attacker.getUUID());
        // The floor at zero keeps the bar's progress from going negative on the killing blow.
        bar.setProgress(Math.max(0F, heart.health) / HEALTH);
        // At zero health the heart block is destroyed through WorldrootPower and the entity is
        // discarded before the breaking sound plays at its position.
        if (heart.health <= 0F) {
            bar.removeAllPlayers();
            WorldrootPower.destroy(level, heart.pos);
            discard();
            level.playSound(null, blockPosition(), SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1F, 0.65F);
        }
        return hit;
    }

    @Override
    public void heal(float amount) {
        super.heal(amount);
        // Health is only written back on the server and once an owner is known; before bind, heal
        // only changes the entity itself.
        if (owner != null && level() instanceof ServerLevel level) {
            WorldrootPower.Data data = WorldrootPower.Data.get(level.getServer());
            WorldrootPower.Heart heart = data.hearts.get(owner);
            if (heart != null) {
                heart.health = getHealth();
                data.setDirty();
                bar.setProgress(Math.clamp(heart.health / HEALTH, 0F, 1F));
            }
        }
    }

    /**
     * This reflects the player set chosen in the last server tick.
     */
    public boolean barVisibleTo(ServerPlayer player) {
        return bar.getPlayers().contains(player);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Clearing the bar first keeps players from being left with a bar for a heart that no
        // longer exists.
        bar.removeAllPlayers();
        super.remove(reason);
    }
}
