/*
 * Runs a time-stop power out of static maps keyed by the owner's UUID. beginActivation queues a
 * Windup, and tick later calls activate once the windup is ready; activate spawns a bubble entity
 * and records a Field plus a Lifetime. Each tick call then scales every field's lifetime by a
 * tempo rate and ends fields through finish, which discards the bubble and may stun a player. The
 * query methods test entities and block positions against each field's growing cube. Block updates
 * refused inside a field wait in DEFERRED until flushUpdates finds their position free, and clear
 * empties every map.
 */
package com.symetec.crystalbound.power;

import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.challenge.ChallengeLocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Cubic time-stop domain with a windup, a lifetime scaled by tempo, and a burnout stun for its owner. */
public final class TimeStop {
    /**
     * Half the side of the fully grown cube that bounds builds, so a full field spans 30 blocks on
     * each axis rather than a sphere.
     */
    public static final double RADIUS = 15.0;
    /**
     * Tick counts are measured against overworld game time. DURATION_TICKS is the base lifetime
     * before tempo scaling, and EXPAND_TICKS is the span over which radiusAt grows.
     */
    public static final int EXPAND_TICKS = 40, WINDUP_TICKS = 30, DURATION_TICKS = 300, BURNOUT_TICKS = 60, COOLDOWN_SECONDS = 90;
    /**
     * Registered once when the class is initialised. The anonymous subclass adds no behaviour, and
     * the stun timing this class checks is kept in STUNNED.
     */
    public static final Holder<MobEffect> BURNOUT = Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, Crystalbound.id("time_burnout"), new MobEffect(MobEffectCategory.HARMFUL, 0x7b9fe9) {});

    /**
     * endsAt is the unscaled end tick, startedAt drives the radius growth, and visualId lets
     * finish find and discard the bubble entity.
     */
    private record Field(UUID owner, ServerLevel level, Vec3 center, long startedAt, long endsAt, UUID visualId) {
        /**
         * Cube of half-side radiusAt(now - startedAt) around the centre. For example, 20 ticks in
         * gives t = 0.5, eased = 0.5 and r = 0.125 + 14.875 * 0.5 = 7.5625.
         */
        AABB bounds(long now) {
            double r = radiusAt(now - startedAt);
            return new AABB(center.x - r, center.y - r, center.z - r, center.x + r, center.y + r, center.z + r);
        }
    }

    /**
     * Equal keys share a level, an immutable position and a kind, which lets repeated deferrals of
     * the same update coalesce.
     */
    private record UpdateKey(ServerLevel level, BlockPos pos, String kind) {}
    private record Deferred(ServerLevel level, BlockPos pos, Runnable replay) {}
    /**
     * Collects how far a field's clock runs ahead of or behind real ticks.
     */
    private static final class Lifetime {
        long lastTick;
        double extraTicks;
        Lifetime(long now) {
            lastTick = now;
        }

        /**
         * Each elapsed tick adds (rate - 1). At rate 2, one tick adds 1, so the field ends sooner;
         * at rate 0.5, one tick subtracts 0.5, which extends it. The max guards against the clock
         * stepping backwards.
         */
        void advance(long now, double rate) {
            long elapsed = Math.max(0, now - lastTick);
            extraTicks += elapsed * (rate - 1.0);
            lastTick = now;
        }
    }

    /**
     * Holds the player object itself, so validWindupOwner can detect when that object is no longer
     * the live player. readyAt moves later while the owner is impaired.
     */
    private static final class Windup {
        final ServerPlayer owner;
        final ServerLevel level;
        long readyAt;
        long lastTick;

        Windup(ServerPlayer owner, long now) {
            this.owner = owner;
            this.level = owner.level();
            this.readyAt = now + WINDUP_TICKS;
            this.lastTick = now;
        }
    }

    private static final Map<UUID, Field> ACTIVE = new HashMap<>();
    private static final Map<UUID, Windup> WINDUPS = new HashMap<>();
    private static final Map<UUID, Lifetime> LIFETIMES = new HashMap<>();
    private static final Map<UUID, Long> STUNNED = new HashMap<>();
    /**
     * Insertion order is kept, so ready replays run in the order they were first queued.
     */
    private static final Map<UpdateKey, Deferred> DEFERRED = new LinkedHashMap<>();
    private TimeStop() {}

    /** 0.125 → 15 over the opening expansion, with an eased curve. */
    public static double radiusAt(double elapsedTicks) {
        // Smoothstep easing. Elapsed 0 gives 0.125, elapsed 40 or more gives 15, and negative
        // input clamps to 0.125.
        double t = Math.clamp(elapsedTicks / (double) EXPAND_TICKS, 0, 1);
        double eased = t * t * (3 - 2 * t);
        return 0.125 + (RADIUS - 0.125) * eased;
    }

    public static void register() {}

    /** True for effects registered outside this mod. */
    public static boolean isPotionEffect(MobEffectInstance effect) {
        // A key can be null for an effect missing from the registry, and then the result is false.
        Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value());
        return id != null && !id.getNamespace().equals("crystalbound");
    }

    /** Starts a pauseable 1.5-second windup; losing validity cancels it. */
    public static boolean beginActivation(ServerPlayer owner) {
        if (!validWindupOwner(owner, owner.level()) || ACTIVE.containsKey(owner.getUUID())
                || WINDUPS.containsKey(owner.getUUID()) || impaired(owner)) return false;
        // Every timestamp uses overworld time, so fields in different dimensions share one
        // comparable clock.
        long now = owner.level().getServer().overworld().getGameTime();
        WINDUPS.put(owner.getUUID(), new Windup(owner, now));
        owner.level().playSound(null, owner.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.6F, 0.55F);
        return true;
    }

    public static boolean windingUp(ServerPlayer owner) { return WINDUPS.containsKey(owner.getUUID()); }

    private static boolean validWindupOwner(ServerPlayer owner, ServerLevel level) {
        // Comparing against the player list by identity rejects a stale player object whose UUID
        // now maps to a different instance.
        return owner.isAlive() && !owner.isSpectator() && !owner.hasDisconnected() && owner.level() == level
                && level.getServer().getPlayerList().getPlayer(owner.getUUID()) == owner
                && PowerService.state(owner).has(Power.TIME) && !NullArena.suppresses(owner)
                && !ChallengeLocks.extremeUseBlocked(owner);
    }

    public static boolean activate(ServerPlayer owner) {
        // Skips validWindupOwner and tests stunned rather than impaired. tick removes the windup
        // before calling this, so the WINDUPS check passes on that path.
        if (!owner.isAlive() || owner.isSpectator() || ACTIVE.containsKey(owner.getUUID())
                || WINDUPS.containsKey(owner.getUUID()) || stunned(owner) || ChallengeLocks.extremeUseBlocked(owner)) return false;
        ServerLevel level = owner.level();
        // Centre the growth on the body, not its feet.
        Vec3 centre = owner.getBoundingBox().getCenter();
        TimeBubbleEntity bubble = new TimeBubbleEntity(TimeBubbleEntity.TYPE, level);
        bubble.setOwner(owner.getId());
        long now = level.getServer().overworld().getGameTime();
        bubble.setStartTick(now);
        bubble.setPos(centre);
        // When the bubble fails to spawn, nothing is recorded and the caller gets false.
        if (!level.addFreshEntity(bubble)) return false;
        ACTIVE.put(owner.getUUID(), new Field(owner.getUUID(), level, centre, now, now + DURATION_TICKS, bubble.getUUID()));
        LIFETIMES.put(owner.getUUID(), new Lifetime(now));
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.0F, 0.65F);
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.6F, 0.55F);
        return true;
    }

    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Iterates over a copy because activate and the removals below change the maps.
        for (Windup windup : new ArrayList<>(WINDUPS.values())) {
            // Fields and windups from a different server instance are left for that server's tick.
            if (windup.level.getServer() != server) continue;
            // Two-argument remove deletes only this windup instance, never a newer entry under the
            // same UUID.
            if (!validWindupOwner(windup.owner, windup.level)) { WINDUPS.remove(windup.owner.getUUID(), windup); continue; }
            long elapsed = Math.max(0, now - windup.lastTick);
            windup.lastTick = now;
            // Shifting readyAt by the elapsed ticks freezes the countdown. Ten impaired ticks move
            // a readyAt of now + 30 to now + 40.
            if (impaired(windup.owner)) { windup.readyAt += elapsed; continue; } // Impairment pauses the windup.
            // remove succeeds only while this windup is still mapped, so activate runs at most
            // once per windup.
            if (now >= windup.readyAt && WINDUPS.remove(windup.owner.getUUID(), windup)) activate(windup.owner);
        }
        for (Field field : new ArrayList<>(ACTIVE.values())) {
            if (field.level().getServer() != server) continue;
            // Restores a missing lifetime starting now, with no extra ticks.
            Lifetime lifetime = LIFETIMES.computeIfAbsent(field.owner(), ignored -> new Lifetime(now));
            double rate = TempoPower.domainSpeed(field.level(), player -> field.bounds(now).intersects(player.getBoundingBox()));
            lifetime.advance(now, rate);
            ServerPlayer owner = server.getPlayerList().getPlayer(field.owner());
            // At a steady rate of 2, extraTicks gains 1 per tick, so now + extraTicks reaches
            // endsAt after 150 ticks instead of 300. Burnout is only requested when the owner is
            // online and alive.
            if (now + lifetime.extraTicks >= field.endsAt() || owner == null || !owner.isAlive()
                    || owner.level() != field.level() || !PowerService.state(owner).has(Power.TIME)
                    || ChallengeLocks.extremeUseBlocked(owner))
                finish(field, owner != null && owner.isAlive(), now);
        }
        // Drops stuns whose end tick has passed.
        STUNNED.entrySet().removeIf(entry -> now >= entry.getValue());
        flushUpdates();
    }

    public static void stop(ServerPlayer owner, boolean burnout) {
        // Cancels a pending windup even when no field is active.
        WINDUPS.remove(owner.getUUID()); // Cancels any pending windup.
        Field field = ACTIVE.get(owner.getUUID());
        // The caller's burnout request is honoured only while the owner is alive.
        if (field != null) finish(field, burnout && owner.isAlive(), owner.level().getServer().overworld().getGameTime());
    }

    private static void finish(Field field, boolean burnout, long now) {
        // Returning early when this exact field is no longer mapped prevents a double finish,
        // which would repeat the sound and the stun.
        if (!ACTIVE.remove(field.owner(), field)) return;
        LIFETIMES.remove(field.owner());
        Entity visual = field.level().getEntity(field.visualId());
        if (visual != null) visual.discard();
        field.level().playSound(null, field.center().x, field.center().y, field.center().z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 2.0F, 0.7F);
        if (burnout) {
            ServerPlayer owner = field.level().getServer().getPlayerList().getPlayer(field.owner());
            // The stun may land on a different player chosen by UsurperPower. Every check below
            // applies to that recipient.
            if (owner != null) owner = UsurperPower.downsideRecipient(owner, Power.TIME);
            // Deferred updates are still flushed on this early return, because the removed field
            // may have freed their positions.
            if (owner == null || !owner.isAlive() || ChallengeLocks.extremeUseBlocked(owner)) { flushUpdates(); return; }
            EmberDash.cancel(owner);
            FuryLeap.cancel(owner);
            AetherFlight.stop(owner); // end movement powers before the burnout stun
            // Stores the stun's end tick, which stunned compares against the current overworld
            // time.
            STUNNED.put(owner.getUUID(), now + BURNOUT_TICKS);
            owner.addEffect(new MobEffectInstance(BURNOUT, BURNOUT_TICKS, 0, false, false, true));
            owner.setDeltaMovement(Vec3.ZERO);
            // Flags the zeroed velocity so it is sent to the client.
            owner.syncVelocity = true;
        }
        flushUpdates();
    }

    public static boolean stunned(ServerPlayer player) {
        // A suppressed player reads as unstunned, but the STUNNED entry stays until it expires.
        if (PowerService.state(player).suppressed()) return false;
        return STUNNED.getOrDefault(player.getUUID(), 0L) > player.level().getServer().overworld().getGameTime();
    }

    public static boolean impaired(ServerPlayer player) {
        // Being frozen is checked first, so it still counts for a suppressed player. A player's
        // own field never impairs them.
        if (UsurperPower.frozen(player)) return true;
        if (PowerService.state(player).suppressed()) return false;
        if (stunned(player)) return true;
        if (ACTIVE.isEmpty()) return false;
        if (!(player.level() instanceof ServerLevel level)) return false;
        long now = level.getServer().overworld().getGameTime();
        for (Field field : ACTIVE.values()) if (field.level() == level && !field.owner().equals(player.getUUID())
                && field.bounds(now).intersects(player.getBoundingBox())
                && ChallengeLocks.extremeEffectAllowed(level.getServer().getPlayerList().getPlayer(field.owner()), player)) return true;
        return false;
    }

    /**
     * Unlike impaired, this counts the owner's own field as well.
     */
    public static boolean inside(Entity entity) {
        if (ACTIVE.isEmpty()) return false;
        if (!(entity.level() instanceof ServerLevel level)) return false;
        long now = level.getServer().overworld().getGameTime();
        for (Field field : ACTIVE.values())
            if (field.level() == level && field.bounds(now).intersects(entity.getBoundingBox())
                    && ChallengeLocks.extremeEffectAllowed(level.getServer().getPlayerList().getPlayer(field.owner()), entity)) return true;
        return false;
    }

    /**
     * True for frozen entities, and for entities touched by another owner's field.
     *
     * <p>AdventureEntity instances, entities inside a null arena, and time bubbles are never slowed.
     */
    public static boolean slowed(Entity entity) {
        // Frozen entities count before any exemption is checked. The owner of a field is exempt
        // from it, and only affects decides whether another entity is hit.
        if (UsurperPower.frozen(entity)) return true;
        if (entity instanceof AdventureEntity || NullArena.inside(entity.level(), entity.getBoundingBox().getCenter())) return false;
        if (!(entity.level() instanceof ServerLevel level) || entity instanceof TimeBubbleEntity) return false;
        long now = level.getServer().overworld().getGameTime();
        for (Field field : ACTIVE.values())
            if (field.level() == level && !field.owner().equals(entity.getUUID())
                    && affects(field, entity, now)) return true;
        return false;
    }

    /** Same test as {@link #slowed}. */
    public static boolean pauseEntity(Entity entity) {
        if (UsurperPower.frozen(entity)) return true;
        if (entity instanceof AdventureEntity || NullArena.inside(entity.level(), entity.getBoundingBox().getCenter())) return false;
        if (!(entity.level() instanceof ServerLevel level) || entity instanceof TimeBubbleEntity) return false;
        long now = level.getServer().overworld().getGameTime();
        for (Field field : ACTIVE.values())
            if (field.level() == level && !field.owner().equals(entity.getUUID())
                    && affects(field, entity, now)) return true;
        return false;
    }

    /** Hit if the entity overlaps the field or its motion this tick would enter it. */
    private static boolean affects(Field field, Entity entity, long now) {
        // Also sweeps the entity's centre along this tick's motion. That catches fast movers that
        // would cross the boundary within one tick, while squared speeds at or below 1e-8 are
        // ignored.
        AABB bounds = field.bounds(now);
        boolean hit = bounds.intersects(entity.getBoundingBox());
        if (!hit) {
            Vec3 from = entity.getBoundingBox().getCenter(), motion = entity.getDeltaMovement();
            hit = motion.lengthSqr() > 1.0e-8 && bounds.clip(from, from.add(motion)).isPresent();
        }
        return hit && ChallengeLocks.extremeEffectAllowed(field.level().getServer().getPlayerList().getPlayer(field.owner()), entity);
    }

    public static boolean contains(ServerLevel level, BlockPos pos) {
        if (ACTIVE.isEmpty()) return false;
        // A block counts as inside only when its centre point is inside the cube.
        Vec3 point = Vec3.atCenterOf(pos);
        if (NullArena.inside(level, point)) return false; // Null arenas are never frozen.
        long now = level.getServer().overworld().getGameTime();
        for (Field field : ACTIVE.values())
            if (field.level() == level && field.bounds(now).contains(point)
                    && ChallengeLocks.extremeEffectAllowed(level.getServer().getPlayerList().getPlayer(field.owner()), level, point)) return true;
        return false;
    }

    public static boolean canAdvance(ServerLevel level, BlockPos pos) {
        return !contains(level, pos);
    }

    /** Coalesces one queued replay per block/update-kind; caller supplies the freshly captured mutation. */
    public static boolean deferUpdate(ServerLevel level, BlockPos pos, String kind, Runnable replay) {
        // A false return tells the caller to apply the update now. A true return means the update
        // is queued.
        if (canAdvance(level, pos)) return false;
        BlockPos immutable = pos.immutable();
        // When a key is already queued, the first replay is kept and the later one is dropped.
        DEFERRED.putIfAbsent(new UpdateKey(level, immutable, kind), new Deferred(level, immutable, replay));
        return true;
    }

    private static void flushUpdates() {
        if (DEFERRED.isEmpty()) return;
        List<Deferred> ready = new ArrayList<>();
        // Ready entries are collected first and run after removeIf finishes. A replay that calls
        // deferUpdate therefore never changes DEFERRED during its iteration.
        DEFERRED.entrySet().removeIf(entry -> {
            Deferred pending = entry.getValue();
            if (!canAdvance(pending.level(), pending.pos())) return false;
            ready.add(pending); return true;
        });
        for (Deferred update : ready) update.replay().run();
    }

    public static void clear() {
        WINDUPS.clear();
        ACTIVE.clear();
        LIFETIMES.clear();
        STUNNED.clear();
        DEFERRED.clear();
    }
}
