/*
 * Runs a per-player trial in a separate dimension that restores one missing Constellation star
 * when the player wins it. open checks that the player may start and keeps a 30-second chooser.
 * choose saves a departure record, builds a room in the player's own grid cell, swaps the player
 * to a trial loadout, teleports them in and spawns guardians where the star needs them. tick then
 * advances every session once per server tick, enforcing the room, the time limit and the
 * guardians, and scoring each star's objective. complete saves the award and returns the player,
 * while abort cleans up and returns them; returnHome drops the departure record only after a
 * verified player save, and hold keeps the player in the room until a later retry. The static maps
 * hold all live state across these calls, and register must run once so the event hooks feed them.
 */
package com.symetec.crystalbound.challenge;

import com.symetec.crystalbound.CrystalGameRules;
import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.network.PowerNetwork;
import com.symetec.crystalbound.power.AetherFlight;
import com.symetec.crystalbound.power.AstralProjection;
import com.symetec.crystalbound.power.ConstellationPower;
import com.symetec.crystalbound.power.GravityInfluence;
import com.symetec.crystalbound.power.GravityPhysics;
import com.symetec.crystalbound.power.HarpoonTether;
import com.symetec.crystalbound.power.MarionetteControl;
import com.symetec.crystalbound.power.NullArena;
import com.symetec.crystalbound.power.OrbitProjectiles;
import com.symetec.crystalbound.power.Power;
import com.symetec.crystalbound.power.PowerData;
import com.symetec.crystalbound.power.PowerService;
import com.symetec.crystalbound.power.PowerState;
import com.symetec.crystalbound.power.TimeStop;
import com.symetec.crystalbound.power.UsurperPower;
import com.bridaza.gravitychanger.util.RotationUtil;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Recovery trials that restore one missing Constellation star. */
public final class ConstellationRecoveryTrial {

    /**
     * Key of the dimension that holds every recovery room; blocksPlacement and the event hooks
     * treat any level with this key as protected.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, Crystalbound.id("constellation_recovery"));
    /**
     * Minimum Overworld Y for eligibility; eligible rejects a player whose feet are below it.
     */
    public static final int ENTRY_HEIGHT = 319;
    /**
     * Tick limit for every star except Speed; at 20 ticks per second, 2400 ticks is 120 seconds.
     */
    public static final int LIMIT = 2400;
    /**
     * Second cap checked in tick next to limit(); a session ends as soon as either is reached.
     */
    public static final int HARD_LIMIT = 6000;
    /**
     * Y of the room's walking surface and of every origin; the floor blocks sit one below, at
     * FLOOR - 1.
     */
    public static final int FLOOR = 80;
    /**
     * Half-width of the room; the walls stand at offsets of plus or minus 19 from the origin, and
     * bounds reaches to the middle of those wall blocks.
     */
    public static final int ROOM_RADIUS = 19;
    /**
     * Minimum time in the room before the Resistance and Regeneration trials can complete: 1800
     * ticks, the 90 seconds named in objective.
     */
    public static final int ENDURANCE_TICKS = 1800;
    /**
     * Pulses to survive for Resistance; with a period of 100 they resolve at ticks 60, 160 and so
     * on up to 1760, so the 18th lands before ENDURANCE_TICKS.
     */
    public static final int RESISTANCE_PULSES = 18;
    public static final int RESISTANCE_PERIOD = 100;
    /**
     * Phase within a pulse period at which the danger zone is marked; the pulse resolves
     * WARNING_TICKS later, at phase 60.
     */
    public static final int WARNING_START = 20;
    public static final int WARNING_TICKS = 40;
    /**
     * Gates to clear for Speed; with eight pads each pad is visited two or three times.
     */
    public static final int SPEED_GATES = 20;
    public static final int SPEED_LIMIT = 2100;
    public static final int HEALTH_WAVES = 4;
    public static final int HEALTH_GUARDIANS = 3;
    public static final int STRENGTH_WAVES = 2;
    public static final int STRENGTH_GUARDIANS = 3;
    public static final int REGEN_WAVES = 4;
    public static final int REGEN_GUARDIANS = 3;
    /**
     * Period of the Regeneration danger pulse; it marks one zone at phase 20 and strikes at phase
     * 60 of each 140 ticks.
     */
    public static final int REGEN_PULSE_PERIOD = 140;
    public static final double RESISTANCE_RADIUS = 4.5D;
    public static final double REGEN_PULSE_RADIUS = 3.5D;
    public static final float RESISTANCE_DAMAGE = 10.0F;
    public static final float REGEN_PULSE_DAMAGE = 6.0F;
    /**
     * Health restored when the Health Boost seal is claimed.
     */
    public static final float HEALING_SEAL = 6.0F;
    /**
     * Max health given to Health Boost and Strength guardians; Regeneration guardians get
     * ENDURANCE_GUARDIAN_HEALTH instead.
     */
    public static final float BULKY_GUARDIAN_HEALTH = 32.0F;
    public static final float ENDURANCE_GUARDIAN_HEALTH = 24.0F;
    /**
     * Speed gate offsets (x, z) from the origin, visited in order by progress; odd indices are
     * crouch gates and even ones raised gates, and because the length is even the parity of the
     * index matches the parity of progress.
     */
    private static final int[][] SPEED_PADS = {{-14, -14}, {14, 0}, {-14, 14}, {0, -14}, {14, 14}, {-14, 0}, {14, -14}, {0, 14}};
    /**
     * Prefix of the tag put on recovery entities; each session appends its run id, so every run
     * has its own tag.
     */
    private static final String TAG = "cb_star_recovery:";

    /**
     * Pending star choice: the Overworld game time when it expires and where the player stood when
     * it opened.
     */
    private record Chooser(long until, Vec3 feet) {}

    /**
     * Live state of one player's trial, kept in SESSIONS under the owner's UUID.
     */
    public static final class Session {
        public final UUID owner, run;
        public final int starIndex, cell;
        public final BlockPos origin;
        /**
         * Separate power state used only while the player is active in the room; state(p) hands it
         * out in place of the player's normal state.
         */
        public final PowerState state = new PowerState();
        /**
         * mobs holds the guardians that still have to be defeated; entities holds everything
         * cleanup must discard, guardians and tracked projectiles alike.
         */
        public final Set<UUID> mobs = new HashSet<>();
        public final Set<UUID> entities = new HashSet<>();
        /**
         * ticks counts ticks spent in the trial; progress means something different per star
         * (pulses, seals, gates or kills); wave starts at 1 and rises with each new wave.
         */
        public int ticks, progress, wave = 1;
        /**
         * returning is set once the outcome is decided or a return is pending, which makes active
         * false; roomBuilt tells hold whether the room still has to be built.
         */
        public boolean returning, roomBuilt;
        /**
         * previous is the position from the last tick, used to catch jumps of more than 12 blocks;
         * warning is the centre of the current danger zone.
         */
        public Vec3 previous, warning = Vec3.ZERO;

        /**
         * Copies the run, star and cell from the saved departure so a session rebuilt in hold
         * matches the original one.
         */
        private Session(UUID owner, ConstellationRecoveryData.Departure d) {
            this.owner = owner;
            this.run = d.run();
            this.starIndex = d.starIndex();
            this.cell = d.cell();
            this.origin = origin(cell);
            // The trial state holds only the chosen star.
            state.restoreConstellation(1 << starIndex, null);
            state.restoreConstellationMode(starIndex);
        }

        /**
         * Target that progress must reach; for Strength it is 2 waves times 3 guardians, so 6
         * kills.
         */
        public int goal() {
            return switch (starIndex) {
                case 0 -> RESISTANCE_PULSES;
                case 1 -> HEALTH_WAVES;
                case 2 -> SPEED_GATES;
                case 3 -> STRENGTH_WAVES * STRENGTH_GUARDIANS;
                default -> REGEN_WAVES;
            };
        }

        /**
         * Speed has the shorter limit of 2100 ticks (105 seconds); every other star has 2400.
         */
        public int limit() {
            return starIndex == 2 ? SPEED_LIMIT : LIMIT;
        }
    }

    /**
     * Per-player sessions; an entry stays until a return succeeds, a dead player is aborted, or
     * its owner is found offline in tick.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Maps each tracked guardian or projectile UUID to the UUID of the player whose run owns it.
     */
    private static final Map<UUID, UUID> ENTITY_OWNERS = new HashMap<>();
    /**
     * Open choices from open, each consumed or dropped by choose, tick or abort.
     */
    private static final Map<UUID, Chooser> CHOOSERS = new HashMap<>();
    /**
     * Players who recently returned, mapped to the game time until which allowDamage ignores their
     * fall damage.
     */
    private static final Map<UUID, Long> SAFE_UNTIL = new HashMap<>();
    /**
     * Entities loaded into the recovery dimension without an owner, compared by identity and
     * discarded on the next tick.
     */
    private static final Set<Entity> REJECTED = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Lays cells out on a grid 1024 cells wide with 512 blocks between them; cell 2050 gives x = 2
     * * 512 = 1024 and z = 2 * 512 = 1024.
     */
    public static BlockPos origin(int cell) {
        return new BlockPos((cell % 1024) * 512, FLOOR, (cell / 1024) * 512);
    }

    /**
     * The box is centred on the middle of the origin block, runs from FLOOR to half a block under
     * the tinted glass ceiling at FLOOR + 8, and reaches the middle of the wall blocks.
     */
    public static AABB bounds(BlockPos origin) {
        return new AABB(origin.getX() - ROOM_RADIUS + .5, FLOOR, origin.getZ() - ROOM_RADIUS + .5, origin.getX() + ROOM_RADIUS + .5, FLOOR + 7.5, origin.getZ() + ROOM_RADIUS + .5);
    }

    public static Session session(ServerPlayer p) {
        return SESSIONS.get(p.getUUID());
    }

    public static boolean active(Entity e) {
        return e instanceof ServerPlayer p && active(p);
    }

    /**
     * Only a player with a session that is not returning, who is alive, online, not a spectator
     * and whose body centre is inside their own room counts as active.
     */
    public static boolean active(ServerPlayer p) {
        Session s = session(p);
        return s != null && !s.returning && p.isAlive() && !p.isSpectator() && !p.hasDisconnected()
            && p.level().dimension().equals(DIMENSION) && bounds(s.origin).contains(p.getBoundingBox().getCenter());
    }

    /**
     * Returns null when the player is not active, so callers fall back to the normal power state.
     */
    public static PowerState state(ServerPlayer p) {
        return active(p) ? session(p).state : null;
    }

    /**
     * Gives -1 when the player is not active, otherwise the star index 0 to 4.
     */
    public static int chosen(ServerPlayer p) {
        return active(p) ? session(p).starIndex : -1;
    }

    /**
     * True for any level in the recovery dimension, whatever the point or player.
     */
    public static boolean blocksPlacement(Level level) {
        return level.dimension().equals(DIMENSION);
    }

    /** Every point in the recovery dimension is protected. */
    public static boolean protectedPoint(Level level, Vec3 point) {
        return blocksPlacement(level);
    }

    /**
     * Entry anywhere outside the recovery dimension is allowed; inside it, only a player with a
     * session whose body centre would be inside their own room may enter, even if that session is
     * returning.
     */
    public static boolean canEnter(ServerPlayer p, Level level, Vec3 feet) {
        if (!blocksPlacement(level))
            return true;
        if (p == null)
            return false;
        Session s = session(p);
        return s != null && bounds(s.origin).contains(feet.add(0, p.getBbHeight() / 2.0F, 0));
    }

    /**
     * Matches the entity's recorded owner against this player; an entity that was never tracked
     * has no owner and gives false.
     */
    public static boolean ownsEntity(ServerPlayer p, Entity e) {
        return e != null && p.getUUID().equals(ENTITY_OWNERS.get(e.getUUID()));
    }

    /**
     * Matches the tag prefix only, so a tag from any run counts.
     */
    public static boolean recoveryEntity(Entity e) {
        return e != null && e.entityTags().stream().anyMatch(t -> t.startsWith(TAG));
    }

    /**
     * A player with a session owns itself; a projectile takes the owner of its shooter, followed
     * recursively; anything else is looked up in ENTITY_OWNERS, giving null when it is untracked.
     */
    private static UUID owner(Entity e) {
        if (e instanceof ServerPlayer p && SESSIONS.containsKey(p.getUUID()))
            return p.getUUID();
        if (e instanceof Projectile shot && shot.getOwner() != null)
            return owner(shot.getOwner());
        return e == null ? null : ENTITY_OWNERS.get(e.getUUID());
    }

    /** Blocks interaction into or out of the recovery dimension, and between entities of different owners inside it. */
    public static boolean isolationBlocks(Entity source, Entity target) {
        // Without a target there is nothing to block.
        if (target == null)
            return false;
        boolean a = source != null && blocksPlacement(source.level());
        boolean b = blocksPlacement(target.level());
        // Interaction that touches neither side of the recovery dimension is left alone.
        if (!a && !b)
            return false;
        // A source-less action, such as environmental damage, is not blocked even inside the
        // dimension.
        if (source == null)
            return false;
        // Inside one recovery level, blocks when either owner is unknown, when the owners differ,
        // or when both sides are recovery entities; a player's arrow hitting their own guardian
        // resolves both owners to that player and checks the untagged player as shooter, so it
        // passes, while a skeleton's arrow hitting a fellow guardian is blocked.
        if (a && b && source.level() == target.level()) {
            UUID oneOwner = owner(source), twoOwner = owner(target);
            return oneOwner == null || twoOwner == null || !oneOwner.equals(twoOwner)
                || (recoveryEntity(source instanceof Projectile shot && shot.getOwner() != null ? shot.getOwner() : source)
                    && recoveryEntity(target));
        }
        // Any remaining case crosses between the recovery dimension and another level, and is
        // blocked.
        return true;
    }

    /**
     * The crouch check applies only when opening; validChooser passes false so the player may
     * stand up while choosing.
     */
    private static boolean eligible(ServerPlayer p, boolean crouch) {
        PowerState s = PowerService.state(p);
        if (!p.isAlive() || p.isSpectator() || p.hasDisconnected() || p.isPassenger() || p.isFallFlying()
            || p.getAbilities().flying || p.level().dimension() != Level.OVERWORLD || p.getY() < ENTRY_HEIGHT
            || s.inTrial() || s.suppressed() || s.borrowedSlot() >= 0 || s.stolenSlots() != 0
            || SESSIONS.containsKey(p.getUUID()) || ConstellationRecoveryData.get(p.level().getServer()).departures.containsKey(p.getUUID())
            || ConstellationTrial.active(p) || TempoTrial.active(p) || CloneTrial.active(p) || AstralProjection.active(p)
            || MarionetteControl.active(p) || UsurperPower.frozen(p) || TimeStop.impaired(p) || TimeStop.stunned(p)
            || NullArena.suppresses(p) || ChallengeLocks.trialArea(p.level(), p.getBoundingBox().getCenter())
            || !CrystalGameRules.allowExtremeTrials(p.level()))
            return false;
        if (crouch && (p.getPose() != Pose.CROUCHING || !p.isShiftKeyDown() || !p.onGround()))
            return false;
        // The player needs at least one of the three slots to own Constellation, be usable and not
        // bound.
        for (int i = 0; i < 3; i++)
            if (s.owned(i) == Power.CONSTELLATION && s.slotUsable(i) && !s.slotBound(i) && s.has(Power.CONSTELLATION))
                return true;
        return false;
    }

    /**
     * On success, records a chooser that lasts 30 seconds (20 * 30 ticks) and syncs so the client
     * can show the star choice.
     */
    public static boolean open(ServerPlayer p) {
        if (!eligible(p, true)) {
            message(p, "Crouch on solid ground at Overworld Y319 or higher, with your usable Constellation Crystal.");
            return false;
        }
        // missingConstellationStars is a bit mask, so zero means no star is missing.
        if (PowerService.state(p).missingConstellationStars() == 0) {
            message(p, "All five stars are intact.");
            return false;
        }
        if (p.level().getServer().getLevel(DIMENSION) == null) {
            message(p, "The recovery realm is unavailable. Your stars were not changed.");
            return false;
        }
        // Keeps the expiry time and the position, so validChooser can cancel if the player walks
        // more than 4 blocks away or waits too long.
        CHOOSERS.put(p.getUUID(), new Chooser(p.level().getServer().overworld().getGameTime() + 20 * 30L, p.position()));
        ConstellationRecoveryNetwork.sync(p);
        return true;
    }

    /**
     * Rechecks everything open checked except the crouch, plus expiry and a squared distance of 16
     * (4 blocks) from where the chooser was opened.
     */
    private static boolean validChooser(ServerPlayer p, Chooser c, long gameTime) {
        return c != null && c.until > gameTime && eligible(p, false) && p.position().distanceToSqr(c.feet) <= 16
            && PowerService.state(p).missingConstellationStars() != 0 && p.level().getServer().getLevel(DIMENSION) != null;
    }

    /**
     * Removing the chooser first makes every choice single-use: success, failure and cancelling
     * all consume it.
     */
    public static boolean choose(ServerPlayer p, int star) {
        Chooser chooser = CHOOSERS.remove(p.getUUID());
        // -1 cancels the choice and only refreshes the client.
        if (star == -1) {
            ConstellationRecoveryNetwork.sync(p);
            return true;
        }
        long now = p.level().getServer().overworld().getGameTime();
        // The chosen star must be missing; with a mask of 0b00101 only stars 0 and 2 can be chosen
        // and star 1 fails.
        if (star < 0 || star > 4 || !validChooser(p, chooser, now) || (PowerService.state(p).missingConstellationStars() & (1 << star)) == 0) {
            ConstellationRecoveryNetwork.sync(p);
            return false;
        }
        MinecraftServer server = p.level().getServer();
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null)
            return false;
        // Only Resistance (0) and Speed (2) have no guardians, so only they run on Peaceful.
        if (star != 0 && star != 2 && level.getDifficulty() == Difficulty.PEACEFUL) {
            message(p, "This recovery trial needs hostile mobs; change the world's Peaceful difficulty first.");
            ConstellationRecoveryNetwork.sync(p);
            return false;
        }

        ConstellationRecoveryData data = ConstellationRecoveryData.get(server);
        int cell = data.cell(p.getUUID());
        // Keeps any gravity influence in effect now, so returnHome can restore it if it is still
        // valid.
        GravityInfluence.Effect influence = GravityInfluence.Data.get(server).effects.get(p.getUUID());
        // The departure record keeps the position, view, gravity ordinal, health and food that
        // returnHome restores, along with the cell, star and a fresh run id.
        ConstellationRecoveryData.Departure d = new ConstellationRecoveryData.Departure(
            p.level().dimension().identifier().toString(), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(),
            GravityPhysics.direction(p).ordinal(), cell, star, UUID.randomUUID(), p.getHealth(),
            p.getFoodData().getFoodLevel(), p.getFoodData().getSaturationLevel(), influence, false
        );
        // Persist the departure before the room or any trial state is created.
        data.departures.put(p.getUUID(), d);
        data.setDirty();
        // Waits for the save to finish, so the journal is on disk before anything in the world
        // changes.
        server.overworld().getDataStorage().saveAndJoin();
        Session s = new Session(p.getUUID(), d);
        SESSIONS.put(p.getUUID(), s);
        // Building before roomBuilt is set lets hold know the room exists for this session.
        build(level, s.origin, star);
        s.roomBuilt = true;

        // Ends the player's active powers before the trial loadout replaces them.
        suppress(p);
        GravityInfluence.clear(p, false);
        PowerService.state(p).trialLoadout(Power.CONSTELLATION);
        GravityPhysics.change(p, Direction.DOWN);
        PowerService.applyAttributes(p);
        p.refreshDimensions();
        p.stopUsingItem();
        p.stopRiding();
        p.getAbilities().flying = false;
        p.onUpdateAbilities();
        // Players arrive 12 blocks toward negative Z from the centre, facing with yaw 0.
        Vec3 feet = Vec3.atBottomCenterOf(s.origin.offset(0, 0, -12));
        // The array lets the lambda pass the teleport result back out.
        ServerPlayer[] moved = new ServerPlayer[1];
        ChallengeLocks.authoritativePosition(() -> moved[0] = p.teleport(new TeleportTransition(level, feet, Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING)));
        // A null result means the teleport failed; abort then returns the player using the
        // departure record just saved.
        if (moved[0] == null) {
            abort(p, "The recovery gate could not open. The star remains missing.");
            return false;
        }
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        p.syncVelocity = true;
        // Set after the teleport so the first tick's 12-block jump check compares against the room
        // position.
        s.previous = p.position();
        // Health Boost, Strength and Regeneration start with a wave of guardians.
        if (star == 1 || star == 3 || star == 4)
            spawnWave(p, s);
        // A guardian trial cannot continue without at least one live guardian.
        if ((star == 1 || star == 3 || star == 4) && s.mobs.isEmpty()) {
            abort(p, "The guardians could not appear. The star remains missing.");
            return false;
        }
        PowerNetwork.sync(p);
        PowerNetwork.syncGravity(p);
        ConstellationRecoveryNetwork.sync(p);
        message(p, objective(s));
        sound(p, SoundEvents.AMETHYST_BLOCK_RESONATE, .7F, .8F);
        return true;
    }

    /**
     * Clone, Grave, Worldroot and Turret powers are skipped; every other power the player has is
     * stopped through UsurperPower.
     */
    private static void suppress(ServerPlayer p) {
        for (Power power : Power.values()) {
            if (!PowerService.state(p).has(power) || power == Power.CLONE || power == Power.GRAVE || power == Power.WORLDROOT || power == Power.TURRET)
                continue;
            UsurperPower.stopBenefits(p, power, false);
        }
        AetherFlight.stop(p);
        HarpoonTether.remove(p);
        OrbitProjectiles.remove(p);
        p.stopUsingItem();
    }

    /**
     * Reports one of three states: inactive, choosing (no star yet, the missing mask) or running
     * (the star, the remaining ticks, progress, goal and objective text).
     */
    public static ConstellationRecoveryNetwork.Status snapshot(ServerPlayer p) {
        Session s = session(p);
        if (s == null || s.returning) {
            // A returning session is reported like no session, so the client only sees a chooser
            // or nothing.
            if (!validChooser(p, CHOOSERS.get(p.getUUID()), p.level().getServer().overworld().getGameTime()))
                return ConstellationRecoveryNetwork.Status.INACTIVE;
            return new ConstellationRecoveryNetwork.Status(true, false, -1, PowerService.state(p).missingConstellationStars(), 0, 0, 0, "");
        }
        return new ConstellationRecoveryNetwork.Status(
            false, true, s.starIndex, PowerService.state(p).missingConstellationStars(),
            Math.max(0, s.limit() - s.ticks), s.progress, s.goal(), objective(s)
        );
    }

    public static String objective(Session s) {
        return switch (s.starIndex) {
            case 0 -> "Resistance: survive 90 seconds; dodge both marked circles before each pulse";
            case 1 -> s.mobs.isEmpty()
                ? "Health Boost: claim the center healing seal (" + s.progress + "/" + HEALTH_WAVES + ")"
                : "Health Boost: defeat the guardians; clear all " + HEALTH_WAVES + " waves and their healing seals";
            case 2 -> "Speed: " + (speedGateNeedsCrouch(s) ? "crouch through the low gate" : "jump onto the raised gate")
                + " (" + s.progress + "/" + SPEED_GATES + ")";
            case 3 -> "Strength: defeat both groups of armored guardians (" + s.progress + "/" + s.goal() + ")";
            default -> "Regeneration: clear " + REGEN_WAVES + " waves and dodge marked pulses for 90 seconds";
        };
    }

    /**
     * Odd progress means a crouch gate and even progress means a raised gate, matching the pads
     * build lays out.
     */
    public static boolean speedGateNeedsCrouch(Session s) {
        return (s.progress & 1) == 1;
    }

    /**
     * Progress 3 selects pad {0, -14}, a crouch gate at floor level under the slabs; progress 4
     * selects {14, 14}, a raised gate one block up on top of its deepslate block.
     */
    public static BlockPos speedGate(Session s) {
        int[] pad = SPEED_PADS[Math.floorMod(s.progress, SPEED_PADS.length)];
        return s.origin.offset(pad[0], speedGateNeedsCrouch(s) ? 0 : 1, pad[1]);
    }

    /**
     * Runs at the end of every server tick: drops rejected entities, expires choosers and fall
     * protection, advances each online player's session, then drops sessions whose owner is
     * offline.
     */
    public static void tick(MinecraftServer server) {
        discardRejected(server);
        long now = server.overworld().getGameTime();
        // Iterates over a copy so entries can be removed during the loop.
        for (Map.Entry<UUID, Chooser> entry : List.copyOf(CHOOSERS.entrySet())) {
            ServerPlayer resident = server.getPlayerList().getPlayer(entry.getKey());
            if (resident == null || !validChooser(resident, entry.getValue(), now)) {
                CHOOSERS.remove(entry.getKey());
                if (resident != null)
                    ConstellationRecoveryNetwork.sync(resident);
            }
        }
        // Removes fall protection whose time has passed.
        SAFE_UNTIL.entrySet().removeIf(e -> e.getValue() <= now);

        for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) {
            // A departure record without a session is an unfinished return, such as one left after
            // SESSIONS was cleared at shutdown, so the return is retried.
            if (!SESSIONS.containsKey(p.getUUID()) && ConstellationRecoveryData.get(server).departures.containsKey(p.getUUID())) {
                returnHome(p);
                continue;
            }
            Session s = session(p);
            // A player in the recovery dimension without a session is sent to their respawn point.
            if (s == null) {
                if (blocksPlacement(p.level()) && p.isAlive())
                    ejectVisitor(p);
                continue;
            }
            // Pending returns are retried once a second, every 20 server ticks.
            if (s.returning) {
                if (p.isAlive() && server.getTickCount() % 20 == 0)
                    returnHome(p);
                continue;
            }
            // A player who died without triggering the death hooks fails here.
            if (!p.isAlive()) {
                abort(p, "The recovery trial ended. The star remains missing.");
                continue;
            }
            // Leaving the room, losing Constellation or trial state, riding, gliding, flying,
            // disabled extreme trials, or moving more than 12 blocks in one tick (squared distance
            // 144) ends the attempt.
            if (!active(p) || !PowerService.state(p).owns(Power.CONSTELLATION) || !PowerService.state(p).inTrial()
                || p.isPassenger() || p.isFallFlying() || p.getAbilities().flying || !CrystalGameRules.allowExtremeTrials(p.level())
                || p.position().distanceToSqr(s.previous) > 144) {
                abort(p, "You left or bypassed the recovery trial. The star remains missing.");
                continue;
            }
            s.previous = p.position();
            s.ticks++;

            // A missing, dead or removed guardian ends the trial; survivors are kept aimed at the
            // player. The loop stops after an abort because the session is already cleaned up.
            for (UUID id : List.copyOf(s.mobs)) {
                Entity e = p.level().getEntity(id);
                if (!(e instanceof Mob mob) || !mob.isAlive() || mob.isRemoved()) {
                    abort(p, "A recovery guardian was interrupted. The star remains missing.");
                    break;
                }
                mob.setTarget(p);
            }
            // abort in the guardian loop may have ended or replaced the session.
            if (session(p) != s || s.returning)
                continue;
            if (s.ticks >= s.limit() || s.ticks >= HARD_LIMIT) {
                abort(p, "Recovery time expired. The star remains missing; you can try again.");
                continue;
            }

            switch (s.starIndex) {
                // Resistance: dangerPulse counts a pulse at each resolution and completion needs
                // both 18 pulses and 90 seconds.
                case 0 -> {
                    dangerPulse(p, s, RESISTANCE_PERIOD, RESISTANCE_RADIUS, RESISTANCE_DAMAGE, true);
                    if (s.progress >= s.goal() && s.ticks >= ENDURANCE_TICKS)
                        complete(p, s);
                }
                // Health Boost progress happens in interact; here hearts only mark the seal once a
                // wave is cleared.
                case 1 -> {
                    if (s.mobs.isEmpty()) {
                        particles(p, s.origin.above(), ParticleTypes.HEART, 4);
                    }
                }
                // Speed is checked every tick; the gate marker particles are sent every 5 ticks.
                case 2 -> {
                    BlockPos gate = speedGate(s);
                    if (s.ticks % 5 == 0)
                        particles(p, gate.above(), ParticleTypes.END_ROD, 4);
                    // A crouch gate needs a crouching pose with shift held; a raised gate needs
                    // feet at least 0.9 above the floor, so standing on top of the pad block.
                    boolean stance = speedGateNeedsCrouch(s)
                        ? (p.getPose() == Pose.CROUCHING && p.isShiftKeyDown())
                        : p.getY() >= FLOOR + .9;
                    // The squared distance limit of 1.21 keeps the feet within 1.1 blocks of the
                    // gate's bottom centre, Y included.
                    if (stance && p.onGround() && p.position().distanceToSqr(Vec3.atBottomCenterOf(gate)) < 1.21) {
                        s.progress++;
                        sound(p, SoundEvents.ARROW_HIT_PLAYER, .45F, 1.4F);
                        if (s.progress >= s.goal())
                            complete(p, s);
                    }
                }
                // Strength kills are counted in the death hook; each cleared wave either completes
                // the trial or brings the next one.
                case 3 -> {
                    if (s.mobs.isEmpty()) {
                        if (s.progress >= s.goal()) {
                            complete(p, s);
                        } else {
                            s.wave++;
                            spawnWave(p, s);
                        }
                    }
                }
                // Regeneration: progress counts cleared waves. After the fourth is cleared no
                // further wave spawns, and the trial completes once 90 seconds have passed.
                case 4 -> {
                    dangerPulse(p, s, REGEN_PULSE_PERIOD, REGEN_PULSE_RADIUS, REGEN_PULSE_DAMAGE, false);
                    // The pulse damage can set off the death hook and abort, so the session is
                    // checked again.
                    if (session(p) == s && !s.returning) {
                        if (s.mobs.isEmpty() && s.progress < REGEN_WAVES) {
                            s.progress++;
                            if (s.progress < REGEN_WAVES) {
                                s.wave++;
                                spawnWave(p, s);
                            }
                        }
                        if (s.progress >= REGEN_WAVES && s.ticks >= ENDURANCE_TICKS)
                            complete(p, s);
                    }
                }
                default -> {
                }
            }
            // Clients get a status update every 10 ticks while a session is running.
            if (session(p) == s && !s.returning && s.ticks % 10 == 0)
                ConstellationRecoveryNetwork.sync(p);
        }
        // Sessions whose owner is offline are cleaned up and their saved trial state cleared; the
        // departure record is kept for the join hook to use.
        for (Session s : List.copyOf(SESSIONS.values())) {
            if (server.getPlayerList().getPlayer(s.owner) == null) {
                cleanup(server, s);
                SESSIONS.remove(s.owner);
                PowerData.get(server).player(s.owner).clearTrial();
            }
        }
    }

    /**
     * Discards a queued entity only if it is still in the recovery level and still has no owner,
     * so one registered between loading and this tick survives.
     */
    private static void discardRejected(MinecraftServer server) {
        for (Entity entity : List.copyOf(REJECTED)) {
            REJECTED.remove(entity);
            if (!entity.isRemoved() && entity.level() instanceof ServerLevel level
                && server.getLevel(DIMENSION) == level && !ENTITY_OWNERS.containsKey(entity.getUUID()))
                entity.discard();
        }
    }

    /**
     * Reflects the warning point through the room centre; with the origin at 0, 0, a warning at
     * (5, y, -3) pairs with (-4, y, 4).
     */
    public static Vec3 pairedWarning(Session s) {
        return new Vec3(2 * (s.origin.getX() + .5) - s.warning.x, s.warning.y, 2 * (s.origin.getZ() + .5) - s.warning.z);
    }

    /**
     * Each period runs in phases: at phase 20 a zone is marked under the player, until phase 60 a
     * ring is drawn every 5 ticks, and at phase 60 the pulse strikes. With pair set, a mirrored
     * second zone is used and each strike counts as progress.
     */
    private static void dangerPulse(ServerPlayer p, Session s, int period, double radius, float damage, boolean pair) {
        int phase = s.ticks % period;
        if (phase == WARNING_START) {
            // Mark the floor beneath the player's current position.
            s.warning = new Vec3(p.getX(), FLOOR + .05, p.getZ());
            sound(p, SoundEvents.NOTE_BLOCK_BELL.value(), .5F, .65F);
        }
        List<Vec3> zones = pair ? List.of(s.warning, pairedWarning(s)) : List.of(s.warning);
        if (phase >= WARNING_START && phase < WARNING_START + WARNING_TICKS && s.ticks % 5 == 0)
            for (Vec3 zone : zones)
                for (int i = 0; i < 24; i++) {
                    // 24 points at steps of pi/12 (15 degrees) trace the full circle.
                    double angle = i * Math.PI / 12;
                    Vec3 point = zone.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
                    // Ring points outside the inner area of the room are not drawn.
                    if (Math.abs(point.x - (s.origin.getX() + .5)) < ROOM_RADIUS - .5 && Math.abs(point.z - (s.origin.getZ() + .5)) < ROOM_RADIUS - .5)
                        p.level().sendParticles(new DustParticleOptions(0xFF4768, 1), point.x, point.y, point.z, 1, 0, 0, 0, 0);
                }
        if (phase == WARNING_START + WARNING_TICKS) {
            if (pair)
                s.progress++;
            for (Vec3 zone : zones)
                p.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, zone.x, zone.y + .6, zone.z, 25, radius * .9, .6, radius * .9, .05);
            sound(p, SoundEvents.AMETHYST_CLUSTER_BREAK, .8F, .55F);
            // Uses horizontal distance only; with radius 4.5 a player hit by a zone is one whose
            // squared distance from its centre is under 20.25.
            if (zones.stream().anyMatch(zone -> p.position().multiply(1, 0, 1).distanceToSqr(zone.multiply(1, 0, 1)) < radius * radius))
                p.hurtServer(p.level(), p.damageSources().magic(), damage);
        }
    }

    private static void particles(ServerPlayer p, BlockPos target, ParticleOptions type, int count) {
        p.level().sendParticles(type, target.getX() + .5, target.getY() + .2, target.getZ() + .5, count, .5, .4, .5, .015);
    }

    /**
     * Places count guardians evenly around a circle of radius 13 (ROOM_RADIUS - 6) about the
     * centre, and aborts unless every one was added.
     */
    private static void spawnWave(ServerPlayer p, Session s) {
        int count = s.starIndex == 1 ? HEALTH_GUARDIANS : s.starIndex == 3 ? STRENGTH_GUARDIANS : REGEN_GUARDIANS;
        // Regeneration has one archer per wave and two on its last wave; the other stars have one
        // archer on even waves and none on odd ones.
        int archers = s.starIndex == 4 ? (s.wave == REGEN_WAVES ? 2 : 1) : (s.wave % 2 == 0 ? 1 : 0);
        int accepted = 0;
        for (int i = 0; i < count; i++) {
            boolean archer = i < archers;
            Mob mob = (Mob) (archer ? EntityTypes.SKELETON : EntityTypes.ZOMBIE).create(p.level(), EntitySpawnReason.EVENT);
            if (mob == null)
                continue;
            // The circle is turned by 60 degrees per wave; with 3 guardians, wave 1 puts them at
            // 60, 180 and 300 degrees.
            double angle = (i + .5) * Math.PI * 2 / count + (s.wave - 1) * Math.PI / 3;
            Vec3 feet = Vec3.atBottomCenterOf(s.origin).add(Math.cos(angle) * (ROOM_RADIUS - 6), 0, Math.sin(angle) * (ROOM_RADIUS - 6));
            mob.setPos(feet);
            // A guardian is kept only where its body is free and the block under it is solid;
            // otherwise it is discarded and not counted.
            if (p.level().noCollision(mob) && p.level().getBlockState(mob.blockPosition().below()).isSolid()) {
                mob.addTag(TAG + s.run);
                mob.setPersistenceRequired();
                mob.setCanPickUpLoot(false);
                mob.setCustomName(Component.literal(
                    s.starIndex == 1 ? "Bulky guardian" : s.starIndex == 3 ? "Armored guardian" : "Endurance guardian"));
                // Sets the base max health and then fills health to it, so the guardian starts at
                // full health.
                mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(s.starIndex == 4 ? ENDURANCE_GUARDIAN_HEALTH : BULKY_GUARDIAN_HEALTH);
                mob.setHealth(mob.getMaxHealth());
                ChallengeService.equipGuardian(mob, 0);
                if (archer)
                    mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
                else
                    // Strength guardians and waves from the third on carry iron swords.
                    mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(s.starIndex == 3 || s.wave >= 3 ? Items.IRON_SWORD : Items.STONE_SWORD));
                // Zero drop chances on every slot, so guardians drop none of their equipment.
                for (EquipmentSlot slot : EquipmentSlot.values())
                    mob.setDropChance(slot, 0);
                // The guardian is registered before it is added, so the load hook sees an owner
                // and does not queue it for discard.
                s.mobs.add(mob.getUUID());
                s.entities.add(mob.getUUID());
                ENTITY_OWNERS.put(mob.getUUID(), p.getUUID());
                // If the world refuses the entity, its registrations are undone so the guardian
                // checks in tick do not look for it.
                if (!p.level().addFreshEntity(mob)) {
                    s.mobs.remove(mob.getUUID());
                    s.entities.remove(mob.getUUID());
                    ENTITY_OWNERS.remove(mob.getUUID());
                } else {
                    mob.setTarget(p);
                    accepted++;
                }
            } else {
                mob.discard();
            }
        }
        // A wave with any missing guardian fails the trial.
        if (accepted != count)
            abort(p, "The full guardian wave could not appear. The star remains missing; you can try again.");
    }

    /**
     * Claims the Health Boost seal at the origin block: only for star 1, only once the wave is
     * cleared, within 6 blocks (squared distance 36) and while seals remain.
     */
    public static boolean interact(ServerPlayer p, BlockPos target) {
        Session s = session(p);
        if (!active(p) || s.starIndex != 1 || !target.equals(s.origin) || !s.mobs.isEmpty() || s.progress >= s.goal()
            || p.distanceToSqr(Vec3.atCenterOf(target)) > 36)
            return false;
        // Each seal adds one to progress and one to wave; the fourth seal completes the trial, and
        // any earlier one spawns the next wave.
        s.progress++;
        s.wave++;
        p.heal(HEALING_SEAL);
        particles(p, s.origin.above(), ParticleTypes.HEART, 12);
        sound(p, SoundEvents.AMETHYST_BLOCK_CHIME, .5F, 1.2F);
        if (s.progress >= s.goal())
            complete(p, s);
        else
            spawnWave(p, s);
        ConstellationRecoveryNetwork.sync(p);
        return true;
    }

    /**
     * Checks the saved departure against this run, saves the award before restoring the star, then
     * saves again and returns the player.
     */
    private static void complete(ServerPlayer p, Session s) {
        if (session(p) != s || s.returning)
            return;
        // The departure record must still exist and carry this session's run id, or the award is
        // refused.
        ConstellationRecoveryData data = ConstellationRecoveryData.get(p.level().getServer());
        ConstellationRecoveryData.Departure recorded = data.departures.get(p.getUUID());
        if (recorded == null || !recorded.run().equals(s.run)) {
            abort(p, "The recovery receipt was interrupted. The star remains missing.");
            return;
        }
        // Persist the award before the star is restored.
        data.departures.put(p.getUUID(), recorded.awarded());
        data.setDirty();
        p.level().getServer().overworld().getDataStorage().saveAndJoin();
        // Guardians and tracked projectiles are removed before the star is restored and the player
        // leaves.
        cleanup(p.level().getServer(), s);
        s.returning = true;
        // returnHome reads the completed flag from the stored record and acts on it after the
        // teleport as well.
        ConstellationPower.restoreOneStar(p, s.starIndex);
        PowerData.get(p.level().getServer()).setDirty();
        p.level().getServer().overworld().getDataStorage().saveAndJoin();
        returnHome(p);
        sound(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, .6F, 1.3F);
        message(p, "Your chosen star was restored.");
    }

    /**
     * Ends any session: drops the chooser, cleans up entities and marks the session returning. A
     * living player is returned at once; a dead one only has the session and trial state dropped,
     * leaving the departure record for the respawn hook.
     */
    public static void abort(ServerPlayer p, String message) {
        CHOOSERS.remove(p.getUUID());
        Session s = session(p);
        if (s != null) {
            cleanup(p.level().getServer(), s);
            s.returning = true;
        }
        if (p.isAlive())
            returnHome(p);
        else {
            SESSIONS.remove(p.getUUID());
            PowerService.state(p).clearTrial();
            ConstellationPower.remove(p);
        }
        ConstellationRecoveryNetwork.sync(p);
        message(p, message);
    }

    /**
     * Replays a saved departure: restores state, finds a safe spot near where the player left,
     * teleports them there and verifies the player save before dropping the record. Returns false
     * when no record exists, which lets the join and respawn hooks call it for every player.
     */
    public static boolean returnHome(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        ConstellationRecoveryData data = ConstellationRecoveryData.get(server);
        ConstellationRecoveryData.Departure d = data.departures.get(p.getUUID());
        if (d == null)
            return false;
        // A session still tracking entities has them removed before the player leaves.
        Session s = session(p);
        if (s != null)
            cleanup(server, s);
        PowerService.state(p).clearTrial();
        ConstellationPower.remove(p);
        PowerService.applyAttributes(p);
        p.refreshDimensions();
        // Health and food never return higher than they were at departure.
        p.setHealth(Math.max(1, Math.min(p.getHealth(), d.health())));
        p.getFoodData().setFoodLevel(Math.min(p.getFoodData().getFoodLevel(), d.food()));
        p.getFoodData().setSaturation(Math.min(p.getFoodData().getSaturationLevel(), d.saturation()));
        GravityInfluence.Effect influence = d.influence();
        // The departure stores gravity as an enum ordinal.
        Direction gravity = Direction.values()[d.gravity()];
        if (influence != null) {
            // Restore the influence only while it has not expired and its caster is not dead.
            ServerPlayer source = server.getPlayerList().getPlayer(influence.caster());
            if (influence.until() > server.overworld().getGameTime() && (source == null || source.isAlive())) {
                GravityInfluence.Data.get(server).effects.put(p.getUUID(), influence);
                GravityInfluence.Data.get(server).setDirty();
                gravity = influence.direction();
            } else
                gravity = Direction.DOWN;
        }
        // Gravity changes before the search, since the body box and support test depend on its
        // direction.
        GravityPhysics.change(p, gravity);
        // Fall back to the Overworld if the departure dimension no longer exists.
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(d.dimension())));
        if (level == null)
            level = server.overworld();
        Vec3 wanted = new Vec3(d.x(), d.y(), d.z());
        Vec3 found = null;
        // Tries heights in the order 0, 1, -1, 2, -2, then upward to 8, and at each height square
        // rings of radius 0 to 4 around the departure point; the first fitting spot wins.
        search:
        for (int dy : new int[] {0, 1, -1, 2, -2, 3, 4, 5, 6, 7, 8})
            for (int r = 0; r <= 4; r++)
                for (int dx = -r; dx <= r; dx++)
                    for (int dz = -r; dz <= r; dz++) {
                        // Only cells on the edge of the current ring are tested, so each cell is
                        // checked once per height.
                        if (r <= 0 || Math.abs(dx) == r || Math.abs(dz) == r) {
                            Vec3 feet = wanted.add(dx, dy, dz);
                            // The body box is built for the current gravity direction, so feet and
                            // head follow the player's orientation.
                            AABB body = RotationUtil.makeBoxFromDimensions(p.getDimensions(p.getPose()), gravity, feet);
                            // Loading the chunk lets the collision and liquid checks see real
                            // blocks.
                            level.getChunk(BlockPos.containing(feet));
                            // A spot must be inside the world border, clear of blocks (with a tiny
                            // deflate so touching surfaces do not count) and free of liquid.
                            if (!level.getWorldBorder().isWithinBounds(body) || !level.noCollision(p, body.deflate(1.0E-6))
                                || level.containsAnyLiquid(body))
                                continue;
                            // Moving the box 0.12 blocks along gravity must hit something, which
                            // means there is ground under the feet.
                            AABB support = body.move(gravity.getStepX() * .12, gravity.getStepY() * .12, gravity.getStepZ() * .12);
                            if (!level.noCollision(p, support.deflate(1.0E-6))) {
                                found = feet;
                                break search;
                            }
                        }
                    }
        if (found == null) {
            // No safe spot near the departure point; keep the player in the room and retry later.
            hold(p, d);
            return false;
        }

        // Effectively final copies for use inside the lambda.
        Vec3 arrival = found;
        ServerLevel destination = level;
        ServerPlayer[] returned = new ServerPlayer[1];
        ChallengeLocks.authoritativePosition(() -> returned[0] = p.teleport(new TeleportTransition(destination, arrival, Vec3.ZERO, d.yaw(), d.pitch(), TeleportTransition.DO_NOTHING)));
        if (returned[0] == null) {
            // The teleport was refused; keep the journal and retry later.
            hold(p, d);
            return false;
        }
        // An awarded run restores the star again after arrival.
        if (d.completed())
            ConstellationPower.restoreOneStar(p, d.starIndex());
        PowerService.applyAttributes(p);
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        p.setNoGravity(false);
        p.syncVelocity = true;
        // Only drop the journal once the player's save is confirmed.
        if (!persistReturn(p)) {
            hold(p, d);
            return false;
        }
        // Only after the verified save are the session and the journal dropped.
        SESSIONS.remove(p.getUUID());
        data.departures.remove(p.getUUID());
        data.setDirty();
        PowerData.get(server).setDirty();
        // 100 ticks (5 seconds) during which allowDamage ignores fall damage after arrival.
        SAFE_UNTIL.put(p.getUUID(), server.overworld().getGameTime() + 100);
        PowerNetwork.sync(p);
        PowerNetwork.syncGravity(p);
        ConstellationRecoveryNetwork.sync(p);
        server.overworld().getDataStorage().saveAndJoin();
        return true;
    }

    /** Prove Minecraft's own per-player disk image accepted the current return state before the receipt is consumed. */
    private static boolean persistReturn(ServerPlayer p) {
        try {
            // Builds the tag that a save of the player would contain right now.
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, p.registryAccess());
            p.saveWithoutId(output);
            CompoundTag expected = output.buildResult();
            MinecraftServer server = p.level().getServer();
            // Writes all players, then reads this player's file back with a 16 MiB read limit and
            // compares it with the expected tag.
            server.getPlayerList().saveAll();
            Path path = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(p.getStringUUID() + ".dat");
            CompoundTag saved = NbtIo.readCompressed(path, NbtAccounter.create(16 * 1024L * 1024L));
            if (!expected.equals(saved))
                throw new IOException("Returned player differs from its current native save");
            // Also loads the player the way a login would and compares the keys that matter for
            // position, health, food, inventory and abilities.
            CompoundTag login = (CompoundTag) server.getPlayerList().loadPlayerData(p.nameAndId())
                .orElseThrow(() -> new IOException("Returned player's native login save is unavailable"));
            for (String rootKey : List.of("Dimension", "Pos", "Motion", "fall_distance", "UUID", "Inventory", "Health",
                "foodLevel", "foodSaturationLevel", "foodExhaustionLevel", "abilities", "EnderItems"))
                if (!Objects.equals(expected.get(rootKey), login.get(rootKey)))
                    throw new IOException("Returned player differs from its native login save: " + rootKey);
            // Opened for writing only so force can flush the file's data and metadata to the
            // storage device.
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
                // Flush the saved player file to disk.
                channel.force(true);
            }
            return true;
        } catch (IOException | RuntimeException failure) {
            Crystalbound.LOGGER.error("Constellation recovery retained the return journal because player {} could not be saved", p.getUUID(), failure);
            return false;
        }
    }

    /**
     * Keeps a player whose return failed inside the room, marked as returning, so tick retries
     * returnHome every 20 ticks.
     */
    private static void hold(ServerPlayer p, ConstellationRecoveryData.Departure d) {
        // Without the recovery dimension the player is left where they are.
        ServerLevel level = p.level().getServer().getLevel(DIMENSION);
        if (level == null)
            return;
        Session s = session(p);
        // A return started from the join or respawn hook may have no session yet, so one is
        // rebuilt from the departure.
        if (s == null) {
            s = new Session(p.getUUID(), d);
            SESSIONS.put(p.getUUID(), s);
        }
        s.returning = true;
        // A rebuilt session starts with roomBuilt false, so the room is built before the player
        // arrives in it.
        if (!s.roomBuilt) {
            build(level, s.origin, d.starIndex());
            s.roomBuilt = true;
        }
        // Applies a trial loadout with no power given, unlike the Constellation loadout used in
        // choose.
        PowerService.state(p).trialLoadout();
        PowerService.applyAttributes(p);
        p.refreshDimensions();
        // Hold the player in the room with normal downward gravity.
        GravityInfluence.clear(p, false);
        GravityPhysics.change(p, Direction.DOWN);
        // Same arrival point as choose; the teleport result is not checked here.
        Vec3 feet = Vec3.atBottomCenterOf(s.origin.offset(0, 0, -12));
        ChallengeLocks.authoritativePosition(() -> p.teleport(new TeleportTransition(level, feet, Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING)));
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        p.syncVelocity = true;
        ConstellationRecoveryNetwork.sync(p);
    }

    /**
     * Discards every tracked entity and forgets its owner, then removes Constellation from the
     * owner if online. Without the recovery level the entity sets are kept.
     */
    private static void cleanup(MinecraftServer server, Session s) {
        ServerLevel level = server.getLevel(DIMENSION);
        if (level != null) {
            for (UUID id : List.copyOf(s.entities)) {
                Entity entity = level.getEntity(id);
                if (entity != null)
                    entity.discard();
                // The owner entry is dropped even when the entity is not loaded.
                ENTITY_OWNERS.remove(id);
            }
            s.entities.clear();
            s.mobs.clear();
        }
        ServerPlayer p = server.getPlayerList().getPlayer(s.owner);
        if (p != null)
            ConstellationPower.remove(p);
    }

    private static void ejectVisitor(ServerPlayer p) {
        // Sends a visitor to their own respawn position without using up a spawn block.
        TeleportTransition transition = p.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
        ChallengeLocks.authoritativePosition(() -> p.teleport(transition));
        p.resetFallDistance();
    }

    /**
     * Builds the room: a 39 by 39 volume from FLOOR - 1 to FLOOR + 8 is overwritten first, then
     * corner pillars, the seal, a copper ring and, for Speed, the gate pads. Later steps overwrite
     * earlier blocks, so their order matters.
     */
    public static void build(ServerLevel level, BlockPos origin, int starIndex) {
        for (int x = -ROOM_RADIUS; x <= ROOM_RADIUS; x++)
            for (int z = -ROOM_RADIUS; z <= ROOM_RADIUS; z++)
                for (int y = -1; y <= 8; y++) {
                    boolean wall = Math.abs(x) == ROOM_RADIUS || Math.abs(z) == ROOM_RADIUS;
                    // In the floor layer an amethyst block goes wherever (x + z) % 7 is 0,
                    // negative sums included: x = 3, z = 4 and x = -2, z = -5 both give amethyst.
                    // The layer at y 8 is tinted glass, and the walls fill y 0 to 7.
                    Block block = y == -1 ? (((x + z) % 7 == 0) ? Blocks.AMETHYST_BLOCK : Blocks.POLISHED_DEEPSLATE)
                        : y == 8 ? Blocks.TINTED_GLASS : wall ? Blocks.DEEPSLATE_TILES : Blocks.AIR;
                    level.setBlock(origin.offset(x, y, z), block.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
        // Four quartz pillars at the corners plus or minus 16, each with a sea lantern at height
        // 5.
        for (int x : new int[] {-16, 16}) {
            for (int z : new int[] {-16, 16}) {
                for (int y = 0; y <= 6; y++) {
                    Block pillar = y == 5 ? Blocks.SEA_LANTERN : Blocks.QUARTZ_PILLAR;
                    level.setBlock(origin.offset(x, y, z), pillar.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // The sea lantern at the origin is the Health Boost seal that interact accepts.
        level.setBlock(origin, Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
        // A waxed cut copper ring in the floor at offset 15 on each side.
        for (int d = -14; d <= 14; d++)
            for (int sign : new int[] {-1, 1}) {
                level.setBlock(origin.offset(d, -1, sign * 15), Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(origin.offset(sign * 15, -1, d), Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        // For Speed, odd pads get a 3 by 3 roof of top slabs at y 1 to crouch under and a lantern
        // in the floor; even pads get a 3 by 3 deepslate step at y 0 with a lantern at its centre.
        if (starIndex == 2) {
            for (int i = 0; i < SPEED_PADS.length; i++) {
                int[] pad = SPEED_PADS[i];
                boolean crouchGate = (i & 1) == 1;
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if (crouchGate)
                            level.setBlock(origin.offset(pad[0] + dx, 1, pad[1] + dz), Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP), Block.UPDATE_CLIENTS);
                        else
                            level.setBlock(origin.offset(pad[0] + dx, 0, pad[1] + dz), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                level.setBlock(origin.offset(pad[0], crouchGate ? -1 : 0, pad[1]), Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Damage is refused when either the causing entity or the direct entity fails the isolation
     * check, and fall damage is ignored during a returned player's protection window.
     */
    private static boolean allowDamage(LivingEntity target, DamageSource source, float amount) {
        if (isolationBlocks(source.getEntity(), target)) {
            return false;
        }
        if (isolationBlocks(source.getDirectEntity(), target)) {
            return false;
        }
        if (target instanceof ServerPlayer p && SAFE_UNTIL.getOrDefault(p.getUUID(), 0L) > p.level().getServer().overworld().getGameTime()
            && source.is(DamageTypeTags.IS_FALL))
            return false;
        return true;
    }

    /**
     * Hooks the trial into server, player, entity and interaction events; call once during mod
     * start-up.
     */
    public static void register() {
        ConstellationRecoveryNetwork.register();
        ServerTickEvents.END_SERVER_TICK.register(ConstellationRecoveryTrial::tick);
        // Joining resumes any saved departure left from an earlier session.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> returnHome(handler.player));
        // Disconnecting drops the chooser and fails a running session while the player is still
        // present.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            CHOOSERS.remove(handler.player.getUUID());
            if (SESSIONS.containsKey(handler.player.getUUID()))
                abort(handler.player, "Recovery reset on disconnect.");
        });
        // Respawning replays the departure left by an abort of a dead player.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> returnHome(newPlayer));
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(ConstellationRecoveryTrial::allowDamage);
        // Only an unfinished session whose player is inside their own room turns death into a
        // failed attempt.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (entity instanceof ServerPlayer p && session(p) != null && !session(p).returning && blocksPlacement(p.level())
                && bounds(session(p).origin).contains(p.getBoundingBox().getCenter())) {
                // Dying in the trial fails the attempt instead of killing the player.
                p.setHealth(1);
                abort(p, "Your recovery attempt failed. Your star remains missing.");
                return false;
            }
            return true;
        });
        // A guardian's death removes its owner entry and its place in the session; for Strength,
        // each guardian still listed in mobs adds one to progress.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer p && SESSIONS.containsKey(p.getUUID()))
                abort(p, "Recovery reset after death.");
            UUID owner = ENTITY_OWNERS.remove(entity.getUUID());
            Session s = owner == null ? null : SESSIONS.get(owner);
            if (s != null && s.mobs.remove(entity.getUUID()) && s.starIndex == 3)
                s.progress++;
        });
        // Every entity loaded into the recovery dimension passes here: projectiles whose shooter
        // resolves to a running session are tagged and tracked for cleanup, while unowned mobs and
        // recovery-tagged entities are queued for discard.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (!blocksPlacement(level))
                return;
            if (entity instanceof Projectile shot && shot.getOwner() != null) {
                UUID owner = owner(shot.getOwner());
                Session s = owner == null ? null : SESSIONS.get(owner);
                if (s != null && !s.returning) {
                    shot.addTag(TAG + s.run);
                    s.entities.add(shot.getUUID());
                    ENTITY_OWNERS.put(shot.getUUID(), owner);
                    return;
                }
            }
            // Guardians are registered before they are added, so only unowned ones reach the
            // queue.
            if ((recoveryEntity(entity) || entity instanceof Mob) && !ENTITY_OWNERS.containsKey(entity.getUUID()))
                REJECTED.add(entity);
        });
        // Breaking blocks is refused anywhere in the recovery dimension.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, be) -> !blocksPlacement(level));
        // In the recovery dimension, using a block only succeeds when a main-hand click claims the
        // seal; every other use fails.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (!blocksPlacement(level))
                return InteractionResult.PASS;
            // The client reports success so the click reaches the server, which decides.
            if (level.isClientSide())
                return InteractionResult.SUCCESS;
            if (player instanceof ServerPlayer p && hand == InteractionHand.MAIN_HAND && interact(p, hit.getBlockPos()))
                return InteractionResult.SUCCESS;
            return InteractionResult.FAIL;
        });
        // Ender pearls, chorus fruit and the water, lava and powder snow buckets cannot be used in
        // the recovery dimension.
        UseItemCallback.EVENT.register((player, level, hand) -> {
            if (blocksPlacement(level)) {
                ItemStack item = player.getItemInHand(hand);
                if (item.is(Items.ENDER_PEARL) || item.is(Items.CHORUS_FRUIT) || item.is(Items.WATER_BUCKET)
                    || item.is(Items.LAVA_BUCKET) || item.is(Items.POWDER_SNOW_BUCKET))
                    return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });
        // Using entities is refused in the recovery dimension.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> blocksPlacement(level) ? InteractionResult.FAIL : InteractionResult.PASS);
        // At shutdown every running session is aborted, and then all static state is cleared and
        // saved.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers()))
                if (SESSIONS.containsKey(p.getUUID()))
                    abort(p, "Recovery reset on shutdown.");
            // Rejected entities are discarded while the levels still exist, before the set is
            // cleared.
            discardRejected(server);
            SESSIONS.clear();
            ENTITY_OWNERS.clear();
            CHOOSERS.clear();
            SAFE_UNTIL.clear();
            REJECTED.clear();
            ConstellationRecoveryNetwork.clear();
            server.overworld().getDataStorage().saveAndJoin();
        });
        // Drop entities rejected after the stopping cleanup ran.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> REJECTED.clear());
    }

    /**
     * Sends the text to the action bar, not the chat.
     */
    private static void message(ServerPlayer p, String text) {
        p.sendSystemMessage(Component.literal(text), true);
    }

    /**
     * Plays the sound only for this player, at their position.
     */
    private static void sound(ServerPlayer p, SoundEvent sound, float volume, float pitch) {
        p.connection.send(new ClientboundSoundPacket(Holder.direct(sound), SoundSource.PLAYERS, p.getX(), p.getY(), p.getZ(), volume, pitch, p.getRandom().nextLong()));
    }

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private ConstellationRecoveryTrial() {}
}
