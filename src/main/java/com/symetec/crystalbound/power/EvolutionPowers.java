/*
 * Runs the server-side logic of the movement and instability powers. Activation requests arrive
 * through activate, and damage events feed afterDamage. Once per server tick, tick walks every
 * online player to advance momentum, comet flights, instability drain and expanding Cataclysm
 * blasts, then hands off to the Worldroot, Marionette and projectile tickers. Per-player runtime
 * state lives in two static maps keyed by UUID: MOTION for momentum and comet flight, and BLASTS
 * for one active blast per player. Durable values such as instability and Overdrive timers are
 * kept in PowerState and flagged for saving through PowerData, while end and remove tear the
 * runtime state down and attributes recomputes modifiers afterwards. Directions are measured
 * against the player's gravity-relative up vector rather than world Y.
 */
package com.symetec.crystalbound.power;

import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.challenge.ChallengeLocks;
import com.bridaza.gravitychanger.util.RotationUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Gravity-aware motion powers, Cataclysm's instability blast, and active power routing.
 */
public final class EvolutionPowers {
    /**
     * Comet flight length in ticks; at 1.65 blocks per tick a full flight covers up to about 495
     * blocks.
     */
    public static final int COMET_TICKS = 300;
    /**
     * Extra margin added around each target's box when testing whether the comet path touches it.
     */
    public static final double COMET_HIT_PADDING = 0.9;
    /**
     * Overdrive's active phase lasts 400 ticks, followed by 200 ticks of fatigue for whoever bears
     * the downside.
     */
    public static final int OVERDRIVE_TICKS = 400;
    public static final int OVERDRIVE_FATIGUE_TICKS = 200;

    /**
     * Per-player tracking shared by Momentum and Comet: previous is last tick's position for
     * measuring displacement, direction and ticks describe a running comet (ticks above zero means
     * in flight), momentum stays within 0 to 100, and hit holds targets already struck during the
     * current flight.
     */
    private static final class Motion {
        Vec3 previous;
        Vec3 direction;
        int ticks;
        float momentum;
        final Set<UUID> hit = new HashSet<>();

        /**
         * Seeds previous with the current position so the first measured displacement is zero.
         */
        Motion(ServerPlayer player) {
            previous = player.position();
        }
    }

    /**
     * A Cataclysm blast fixed at the caster's centre and dimension when triggered; strength is
     * instability as a fraction, so 50 instability gives 0.5, and age counts ticks since launch.
     */
    private static final class Blast {
        final Vec3 center;
        final ResourceKey<Level> dimension;
        final float strength;
        int age;

        Blast(ServerPlayer player, float instability) {
            center = player.getBoundingBox().getCenter();
            dimension = player.level().dimension();
            strength = instability / 100.0F;
        }
    }

    /**
     * Keyed by player UUID; entries are created lazily and dropped by remove.
     */
    private static final Map<UUID, Motion> MOTION = new HashMap<>();
    private static final Map<UUID, Blast> BLASTS = new HashMap<>();
    private static final ResourceKey<DamageType> CATACLYSM_BLAST =
            ResourceKey.create(Registries.DAMAGE_TYPE, Crystalbound.id("cataclysm_blast"));
    /**
     * Set while this class deals its own damage so afterDamage does not turn that damage into
     * instability; each use resets it in a finally block so a throwing hurt call cannot leave it
     * set.
     */
    private static boolean ownDamage;

    /**
     * Rotates the player-local +Y axis into world space using the player's gravity direction,
     * giving the up vector used for all horizontal projections here.
     */
    public static Vec3 up(ServerPlayer player) {
        return RotationUtil.vecPlayerToWorld(0.0, 1.0, 0.0, GravityPhysics.direction(player));
    }

    /**
     * A player is in comet flight only while their Motion entry exists with ticks above zero.
     */
    public static boolean comet(ServerPlayer player) {
        Motion motion = MOTION.get(player.getUUID());
        return motion != null && motion.ticks > 0;
    }

    public static float momentum(ServerPlayer player) {
        Motion motion = MOTION.get(player.getUUID());
        return motion == null ? 0.0F : motion.momentum;
    }

    /**
     * Grants 0.04 extra damage per momentum point, so full momentum of 100 adds 4.0, and nothing
     * without the Momentum power or against a target validTarget rejects.
     */
    public static float meleeBonus(ServerPlayer player, LivingEntity target) {
        return PowerService.state(player).has(Power.MOMENTUM)
                && AdventurePowers.validTarget(player, target)
                ? momentum(player) * 0.04F : 0.0F;
    }

    public static void meleeHit(ServerPlayer player, LivingEntity target) {
        // Knockback strength is a quarter of the damage bonus, at most 1.0; a positive bonus
        // implies momentum above zero, which only exists in a MOTION entry, so the get below finds
        // one.
        float bonus = meleeBonus(player, target) / 4.0F;
        if (bonus <= 0.0F) return;
        // Momentum is spent on the hit and must be rebuilt by sprinting.
        MOTION.get(player.getUUID()).momentum = 0.0F;
        RecentVisuals.pulse(player, Power.MOMENTUM, target.getBoundingBox().getCenter(),
                1.2F, 15);
        Vec3 direction = target.getBoundingBox().getCenter()
                .subtract(player.getBoundingBox().getCenter());
        Vec3 gravityUp = up(player);
        // Removes the gravity-up component so the shove is sideways relative to the player's
        // gravity; if the centres differ only along up, normalizing the zero vector gives zero and
        // only the upward part remains.
        direction = direction.subtract(gravityUp.scale(direction.dot(gravityUp))).normalize();
        // At full bonus the impulse is 1.15 along the flattened direction plus 0.15 upward, passed
        // through MiniatureKnockback.impulse before being added to the target's velocity.
        AdventurePowers.velocity(target, target.getDeltaMovement()
                .add(MiniatureKnockback.impulse(target,
                        direction.scale(bonus * 1.15).add(gravityUp.scale(bonus * 0.15)))));
    }

    /**
     * Handles a request to use a power and returns true only when it took effect; most rejections
     * send an action-bar reason through fail, and extreme-rated powers are refused first when
     * ChallengeLocks blocks them.
     */
    public static boolean activate(ServerPlayer player, Power power) {
        if (power.rating == CrystalRating.EXTREME && ChallengeLocks.extremeUseBlocked(player)) {
            return false;
        }
        PowerState state = PowerService.state(player);
        long now = AdventurePowers.now(player);
        switch (power) {
            case SPRING -> {
                if (!player.onGround() || player.isPassenger()) return fail(player, "Spring needs solid footing.");
                player.jumpFromGround();
                // Re-applies the jump velocity through AdventurePowers.velocity and clears
                // onGround so the player is treated as airborne at once.
                AdventurePowers.velocity(player, player.getDeltaMovement());
                player.setOnGround(false);
                sound(player, SoundEvents.SLIME_JUMP, 1.35F);
                RecentVisuals.pulse(player, power, player.position(), 1.0F, 18);
                return true;
            }
            case MOMENTUM -> {
                // Momentum has no active use; it builds in tick and is released by meleeHit.
                return fail(player,
                        "Sprint to build Momentum; your next successful melee hit releases it.");
            }
            case OVERDRIVE -> {
                // Refuses re-use until the stored fatigue end has passed, which also covers the
                // active phase because fatigue never ends before it.
                if (state.fatigueUntil() > now) return fail(player, "Wait for Overdrive's exhaustion to end.");
                // When the caster bears the downside, fatigue follows the active phase: used at
                // tick 1000, Overdrive runs to 1400 and fatigue to 1600. When another player bears
                // it, the caster's fatigue ends with the active phase and that player gets the
                // 1400 to 1600 window; a null recipient means no one is fatigued.
                ServerPlayer fatigued = UsurperPower.downsideRecipient(player, power);
                long activeEnds = now + OVERDRIVE_TICKS;
                long fatigue = fatigued == player ? activeEnds + OVERDRIVE_FATIGUE_TICKS : activeEnds;
                state.restoreOverdrive(activeEnds, fatigue);
                if (fatigued != null && fatigued != player) {
                    PowerService.state(fatigued).restoreOverdrive(activeEnds,
                            activeEnds + OVERDRIVE_FATIGUE_TICKS);
                }
                // Applied now so the boost does not wait for the next tick.
                attributes(player);
                sound(player, SoundEvents.BEACON_ACTIVATE, 1.6F);
                RecentVisuals.pulse(player, power, player.position()
                        .add(up(player).scale(0.12)), 1.5F, 28);
                return true;
            }
            case COMET -> {
                // Every other movement power is cancelled before launch so only the comet drives
                // the player's velocity.
                if (player.isPassenger() || AstralProjection.active(player)) return false;
                EmberDash.cancel(player);
                FuryLeap.cancel(player);
                AetherFlight.stop(player);
                AdventurePowers.end(player, Power.GRAPPLE);
                player.stopFallFlying();
                // Reuses an existing Motion entry so accumulated momentum survives; clearing hit
                // lets every target be struck once in this new flight.
                Motion motion = MOTION.computeIfAbsent(player.getUUID(), key -> new Motion(player));
                // From the ground the look direction is tilted 0.35 along gravity-up before
                // normalizing, lifting the launch off the floor.
                motion.direction = player.getLookAngle().add(player.onGround() ? up(player).scale(0.35) : Vec3.ZERO).normalize();
                motion.ticks = COMET_TICKS;
                motion.hit.clear();
                AdventurePowers.velocity(player, motion.direction.scale(1.65));
                RecentVisuals.pulse(player, power, player.position(), 1.2F, 14);
                sound(player, SoundEvents.FIRECHARGE_USE, 0.8F);
                return true;
            }
            case CATACLYSM -> {
                // The whole instability pool is spent, and a new activation replaces any blast
                // still expanding for this player.
                if (state.instability() < 25.0F) {
                    return fail(player, "Cataclysm needs at least 25% instability.");
                }
                BLASTS.put(player.getUUID(), new Blast(player, state.instability()));
                state.restoreInstability(0.0F);
                sound(player, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.6F);
                return true;
            }
            case WORLDROOT -> {
                return WorldrootPower.activate(player);
            }
            case MIRROR -> { return CrystalProjectiles.arm(player, power); }
            case RICOCHET -> { return CrystalProjectiles.arm(player, power); }
            case MARIONETTE -> { return MarionetteControl.start(player); }
            default -> { return false; }
        }
    }

    /**
     * Turns damage into Cataclysm instability: a player charges for hitting a valid target, and a
     * player hit by another living entity charges as the victim, one point per point of
     * originalAmount. Blocked hits, zero damage and damage this class deals itself are ignored.
     */
    public static void afterDamage(LivingEntity entity, DamageSource source, float originalAmount,
                                   boolean blocked) {
        if (blocked || originalAmount <= 0.0F || ownDamage) return;
        if (source.getEntity() instanceof ServerPlayer attacker
                && entity != attacker
                && AdventurePowers.validTarget(attacker, entity)) {
            charge(attacker, originalAmount);
        }
        if (entity instanceof ServerPlayer victim
                && source.getEntity() instanceof LivingEntity attacker && attacker != victim) {
            charge(victim, originalAmount);
        }
    }

    /**
     * Only a living Cataclysm holder not impaired by TimeStop charges; the data store is marked
     * dirty so the new instability is saved.
     */
    private static void charge(ServerPlayer player, float damage) {
        PowerState state = PowerService.state(player);
        if (player.isAlive() && state.has(Power.CATACLYSM) && !TimeStop.impaired(player)) {
            state.restoreInstability(state.instability() + damage);
            PowerData.get(player.level().getServer()).setDirty();
        }
    }

    /**
     * Per-tick update; for each player the steps run in a fixed order and end with attributes so
     * modifiers reflect this tick's changes.
     */
    public static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PowerState state = PowerService.state(player);
            long now = AdventurePowers.now(player);
            // Dead, spectating or suppressed players lose all runtime power state at once.
            if (!player.isAlive() || player.isSpectator() || state.suppressed()) {
                remove(player);
                continue;
            }
            // While TimeStop impairs the player, Overdrive and fatigue ends move back one tick per
            // tick so both timers freeze, an already-expired Overdrive is written as 0, and
            // previous is reset so movement during the stop is not counted as displacement.
            if (TimeStop.impaired(player)) {
                if (state.fatigueUntil() > now) {
                    state.restoreOverdrive(state.overdriveUntil() > now ? state.overdriveUntil() + 1L : 0L,
                            state.fatigueUntil() + 1L);
                    PowerData.get(server).setDirty();
                }
                Motion paused = MOTION.get(player.getUUID());
                if (paused != null) paused.previous = player.position();
                continue;
            }

            if (state.has(Power.MOMENTUM) || comet(player)) {
                Motion motion = MOTION.computeIfAbsent(player.getUUID(), key -> new Motion(player));
                Vec3 displacement = player.position().subtract(motion.previous);
                Vec3 gravityUp = up(player);
                // Horizontal speed is displacement with its gravity-up component removed; per-tick
                // steps outside 0.08 to 1.5 blocks, such as standing still or a teleport, do not
                // build momentum.
                double horizontal = displacement.subtract(gravityUp.scale(
                        displacement.dot(gravityUp))).length();
                motion.previous = player.position();
                if (state.has(Power.MOMENTUM) && player.isSprinting() && player.onGround()
                        && horizontal > 0.08 && horizontal < 1.5) {
                    // Momentum rises or decays by 2 per tick within 0 to 100, so an empty bar
                    // fills after 50 ticks of sprinting.
                    motion.momentum = Math.min(100.0F, motion.momentum + 2.0F);
                } else {
                    motion.momentum = Math.max(0.0F, motion.momentum - 2.0F);
                }

                if (motion.ticks > 0) {
                    // Flight ends when Comet is lost, the player mounts or hits a wall; vertical
                    // collisions are ignored while ticks is still 298 or more, the first three
                    // flight ticks, so a ground launch is not stopped by its own floor.
                    if (!state.has(Power.COMET) || player.isPassenger()
                            || player.horizontalCollision
                            || player.verticalCollision && motion.ticks < COMET_TICKS - 2) {
                        motion.ticks = 0;
                    } else {
                        // Steers 6% of the way toward the current look each tick, so turning is
                        // gradual.
                        motion.direction = motion.direction
                                .lerp(player.getLookAngle(), 0.06).normalize();
                        motion.ticks--;
                        AdventurePowers.velocity(player, motion.direction.scale(1.65));
                        player.resetFallDistance();
                        // The sweep covers this tick's path: a broad query box around start and
                        // end, then an exact test of each target's padded box against the segment,
                        // plus a line-of-sight check through AdventurePowers.clear.
                        Vec3 start = player.getBoundingBox().getCenter();
                        Vec3 end = start.add(motion.direction.scale(1.65));
                        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
                                new AABB(start, end).inflate(1.5))) {
                            if (motion.hit.contains(target.getUUID())
                                    || !AdventurePowers.validTarget(player, target)
                                    || TimeStop.slowed(target)) continue;
                            if ((target.getBoundingBox().inflate(COMET_HIT_PADDING).contains(start)
                                    || target.getBoundingBox().inflate(COMET_HIT_PADDING)
                                            .clip(start, end).isPresent())
                                    && AdventurePowers.clear(player, start,
                                            target.getBoundingBox().getCenter())) {
                                // Recording the UUID first limits each target to one hit of 6
                                // damage and 4 seconds of fire per flight.
                                motion.hit.add(target.getUUID());
                                target.hurtServer(player.level(), player.damageSources().playerAttack(player),
                                        6.0F);
                                target.igniteForSeconds(4.0F);
                            }
                        }
                        for (int i = 0; i < 5; i++) {
                            // Trail particles sit 0.25 to 1.45 blocks behind the centre,
                            // alternating END_ROD and FLAME.
                            Vec3 point = start.subtract(motion.direction.scale(0.25 + i * 0.3));
                            player.level().sendParticles(i % 2 == 0 ? ParticleTypes.END_ROD
                                            : ParticleTypes.FLAME, point.x, point.y, point.z,
                                    1, 0.04, 0.04, 0.04, 0.005);
                        }
                    }
                }
            }

            // At full instability the downside recipient takes 2 magic damage once per second,
            // when now is divisible by 20; another player is hit only if ChallengeLocks allows it,
            // and ownDamage keeps that hit from charging more instability.
            if ((state.has(Power.CATACLYSM) || state.downside(Power.CATACLYSM))
                    && state.instability() >= 100.0F
                    && now % 20L == 0L) {
                ServerPlayer payer = UsurperPower.downsideRecipient(player, Power.CATACLYSM);
                if (payer != null && (payer == player
                        || ChallengeLocks.extremeEffectAllowed(player, payer))) {
                    ownDamage = true;
                    try {
                        payer.hurtServer(payer.level(), payer.damageSources().magic(), 2.0F);
                    } finally {
                        ownDamage = false;
                    }
                }
            }

            Blast blast = BLASTS.get(player.getUUID());
            if (blast != null) {
                // A blast is dropped if its owner loses Cataclysm, changes dimension or becomes
                // blocked by challenge locks.
                if (!state.has(Power.CATACLYSM)
                        || !player.level().dimension().equals(blast.dimension)
                        || ChallengeLocks.extremeUseBlocked(player)) {
                    BLASTS.remove(player.getUUID());
                } else {
                    blast.age++;
                    // The blast pulses at ages 1, 9, 17, 25 and 33 and is removed after the fifth
                    // pulse.
                    if (blast.age % 8 == 1) {
                        // Radius grows by 4 per pulse through integer division of age by 8 and
                        // scales with strength: at strength 0.5 the factor is 0.75, giving 3, 6,
                        // 9, 12 and 15 blocks.
                        double radius = (4 + blast.age / 8 * 4) * (0.5 + 0.5 * blast.strength);
                        DamageSource source = new DamageSource(player.registryAccess()
                                .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(CATACLYSM_BLAST),
                                player, player);
                        ownDamage = true;
                        try {
                            for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
                                    new AABB(blast.center, blast.center).inflate(radius))) {
                                // The query box is a cube, so distance is rechecked against radius
                                // to keep hits within the sphere.
                                double distance = target.getBoundingBox().getCenter().distanceTo(blast.center);
                                if (target == player || !target.isAlive() || target.isSpectator()
                                        || target.isInvulnerable()
                                        || target.isInvulnerableTo(player.level(), source)
                                        || distance > radius
                                        || !ChallengeLocks.extremeEffectAllowed(player, target)
                                        || NullArena.crystalBlocked(player, target)
                                        || TimeStop.slowed(target)
                                        || !AdventurePowers.clear(player, blast.center,
                                                target.getBoundingBox().getCenter())) continue;
                                // Players are also skipped when PvP rules forbid harming them or
                                // their abilities make them invulnerable.
                                if (target instanceof ServerPlayer victim && (!player.canHarmPlayer(victim)
                                        || victim.getAbilities().invulnerable)) {
                                    continue;
                                }
                                // Damage is 12 + 20 × strength, reduced by 2% per block from the
                                // centre: strength 0.5 at 10 blocks gives 22 × 0.8 = 17.6.
                                target.hurtServer(player.level(), source,
                                        (12.0F + 20.0F * blast.strength)
                                                * (float) (1.0 - 0.4 * distance / 20.0));
                                target.igniteForSeconds(6.0F);
                                // Knockback of 1.3 pushes each target away from the fixed blast
                                // centre.
                                AdventurePowers.velocity(target, target.getDeltaMovement().add(
                                        MiniatureKnockback.impulse(target, target.getBoundingBox()
                                                .getCenter().subtract(blast.center).normalize().scale(1.3))));
                            }
                        } finally {
                            ownDamage = false;
                        }
                        RecentVisuals.pulse(player, Power.CATACLYSM, blast.center,
                                (float) radius, 12);
                        // Spread particles evenly over the sphere surface (golden-angle spiral).
                        for (int i = 0; i < 40; i++) {
                            // Point i gets a height stepping evenly from near 1 to near -1, and
                            // ring is that latitude's radius: i = 0 gives y = 0.975.
                            double y = 1.0 - 2.0 * (i + 0.5) / 40.0;
                            double ring = Math.sqrt(1.0 - y * y);
                            double theta = Math.PI * i * (3.0 - Math.sqrt(5.0));
                            Vec3 point = blast.center.add(new Vec3(Math.cos(theta) * ring, y,
                                    Math.sin(theta) * ring).scale(radius));
                            player.level().sendParticles(ParticleTypes.FLAME, point.x, point.y, point.z,
                                    1, 0.1, 0.1, 0.1, 0.02);
                        }
                        // Pitch rises with age, from 0.71 at age 1 to 1.03 at age 33.
                        sound(player, SoundEvents.GENERIC_EXPLODE.value(), 0.7F + blast.age * 0.01F);
                        if (blast.age >= 33) BLASTS.remove(player.getUUID());
                    }
                }
            }
            attributes(player);
        }
        WorldrootPower.tick(server);
        MarionetteControl.tick(server);
        CrystalProjectiles.tick(server);
    }

    /**
     * Accepts any power: branches for other powers do nothing, while CrystalProjectiles.end and
     * attributes run on every call.
     */
    public static void end(ServerPlayer player, Power power) {
        if (power == Power.MOMENTUM) {
            Motion momentum = MOTION.get(player.getUUID());
            if (momentum != null) momentum.momentum = 0.0F;
        }
        if (power == Power.COMET) {
            Motion comet = MOTION.get(player.getUUID());
            if (comet != null) comet.ticks = 0;
        }
        if (power == Power.CATACLYSM) BLASTS.remove(player.getUUID());
        if (power == Power.OVERDRIVE) {
            PowerState state = PowerService.state(player);
            long now = AdventurePowers.now(player);
            // Ending Overdrive early still applies fatigue: the downside recipient gets 200 ticks
            // from now, and the caster's fatigue is cleared when someone else or no one bears it.
            if (state.overdriveUntil() > now) {
                ServerPlayer fatigued = UsurperPower.downsideRecipient(player, power);
                state.restoreOverdrive(0L, fatigued == player
                        ? now + OVERDRIVE_FATIGUE_TICKS : 0L);
                if (fatigued != null && fatigued != player) {
                    PowerService.state(fatigued).restoreOverdrive(0L,
                            now + OVERDRIVE_FATIGUE_TICKS);
                }
                PowerData.get(player.level().getServer()).setDirty();
            }
        }
        if (power == Power.WORLDROOT) WorldrootPower.remove(player);
        if (power == Power.MARIONETTE) MarionetteControl.stop(player);
        CrystalProjectiles.end(player, power);
        attributes(player);
    }

    /**
     * Ends every power declared at or after SPRING in Power's order, so this relies on that enum
     * order, then drops both map entries.
     */
    public static void remove(ServerPlayer player) {
        for (Power power : Power.values()) {
            if (power.ordinal() >= Power.SPRING.ordinal()) end(player, power);
        }
        MOTION.remove(player.getUUID());
        BLASTS.remove(player.getUUID());
    }

    /**
     * Recomputes the modifiers from current state on every call, so repeated calls give the same
     * result; fatigue applies only once overdriveUntil has passed.
     */
    public static void attributes(ServerPlayer player) {
        PowerState state = PowerService.state(player);
        long now = AdventurePowers.now(player);
        boolean allowed = player.isAlive() && !player.isSpectator() && !state.suppressed();
        boolean overdrive = allowed && state.has(Power.OVERDRIVE) && state.overdriveUntil() > now;
        boolean fatigue = allowed && now >= state.overdriveUntil() && state.fatigueUntil() > now;
        modifier(player, Attributes.STEP_HEIGHT, "spring_step",
                allowed && state.has(Power.SPRING), 0.4, false);
        for (Holder<Attribute> attribute : List.of(Attributes.MOVEMENT_SPEED,
                Attributes.ATTACK_SPEED, Attributes.BLOCK_BREAK_SPEED)) {
            // Overdrive adds 50% to movement and attack speed and 60% to block breaking speed,
            // while fatigue takes 35% off each, all as total multipliers.
            String key = attribute == Attributes.MOVEMENT_SPEED ? "move"
                    : attribute == Attributes.ATTACK_SPEED ? "attack" : "mine";
            modifier(player, attribute, "overdrive_" + key, overdrive,
                    attribute == Attributes.BLOCK_BREAK_SPEED ? 0.6 : 0.5, true);
            modifier(player, attribute, "fatigue_" + key, fatigue, -0.35, true);
        }
        // Holders of Worldroot's downside lose 25% of movement speed and attack damage while
        // WorldrootPower.near is false.
        boolean farFromRoots = allowed && state.downside(Power.WORLDROOT)
                && !WorldrootPower.near(player);
        modifier(player, Attributes.MOVEMENT_SPEED, "root_distance", farFromRoots, -0.25, true);
        modifier(player, Attributes.ATTACK_DAMAGE, "root_weakness", farFromRoots, -0.25, true);
    }

    /**
     * Adds the modifier once when active and removes it when inactive; an existing modifier with
     * the same id is left unchanged, so amount only takes effect on the first add.
     */
    private static void modifier(ServerPlayer player, Holder<Attribute> attribute, String id,
                                 boolean active, double amount, boolean multiplyTotal) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        Identifier modifierId = Crystalbound.id(id);
        if (active && instance.getModifier(modifierId) == null) {
            instance.addTransientModifier(new AttributeModifier(modifierId, amount,
                    multiplyTotal ? AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                            : AttributeModifier.Operation.ADD_VALUE));
        }
        if (!active) instance.removeModifier(modifierId);
    }

    /**
     * Shows the reason on the action bar and returns false, so callers can return its result
     * directly.
     */
    public static boolean fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message), true);
        return false;
    }

    /**
     * The null player argument leaves no one out, so every nearby player hears the sound at volume
     * 0.7.
     */
    private static void sound(ServerPlayer player, SoundEvent sound, float pitch) {
        player.level().playSound(null, player.blockPosition(), sound, SoundSource.PLAYERS, 0.7F, pitch);
    }
}
