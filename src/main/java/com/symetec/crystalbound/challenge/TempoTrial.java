/*
 * Runs a one-player trial that turns a Gravity power into Tempo. A player who has just inverted
 * their own gravity while standing in a Tempo site's launch column, at night under a new moon,
 * rises to Y1000, is held through a countdown, then auto-runs a course of gates; finishing calls
 * ChallengeRelics.evolve. Per-player Session objects live only in memory in SESSIONS and advance
 * once per server tick in tick, moving from ASCENT to COUNTDOWN_PHASE to COURSE. Each start first
 * saves a Departure in overworld SavedData, so abort, completion, reconnect and respawn can all
 * send the player back through returnHome. When no clear landing spot exists, the player is parked
 * on the course platform and the return is retried every 20 server ticks.
 */
package com.symetec.crystalbound.challenge;

import com.symetec.crystalbound.CrystalGameRules;
import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.network.PowerNetwork;
import com.symetec.crystalbound.power.AetherFlight;
import com.symetec.crystalbound.power.GravityInfluence;
import com.symetec.crystalbound.power.GravityPhysics;
import com.symetec.crystalbound.power.Power;
import com.symetec.crystalbound.power.PowerData;
import com.symetec.crystalbound.power.PowerService;
import com.symetec.crystalbound.power.PowerState;
import com.symetec.crystalbound.power.UsurperPower;
import com.bridaza.gravitychanger.util.RotationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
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
import net.minecraft.util.Prediction;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TempoTrial {
    /**
     * Phase codes stored in Session.phase and sent to the client in each snapshot.
     */
    public static final int ASCENT = 0, COUNTDOWN_PHASE = 1, COURSE = 2;
    /**
     * Durations are in server ticks. COUNTDOWN is 100 ticks, matching the five seconds announced
     * on arrival. ASCENT_LIMIT (1,200) counts from session creation, while COUNTDOWN and LIMIT
     * count from the reset of Session.ticks at their phase change.
     */
    public static final int COUNTDOWN = 100, LIMIT = 3600, ASCENT_LIMIT = 60 * 20, MAX_STRIKES = 3;
    /**
     * Identifier of the movement-speed modifier added in setSpeed; using one id lets
     * removeModifier drop it before each add.
     */
    private static final Identifier SPEED = Crystalbound.id("tempo_trial_speed");
    /**
     * Live sessions keyed by player UUID; they are not saved, which is why SERVER_STARTED resets
     * any Tempo site left active.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Game time until which fall damage is cancelled for a player just sent home; tick drops
     * entries once that time is reached.
     */
    private static final Map<UUID, Long> SAFE_UNTIL = new HashMap<>();
    /**
     * Game time up to which a player counts as having just inverted their own gravity; tryBegin
     * and begin refuse to start once it has passed.
     */
    private static final Map<UUID, Long> PERSONAL_INVERSIONS = new HashMap<>();
    /**
     * Client-side hooks, defaulting to no solids, no owner and zero speed, used by colliders,
     * active and autoRunSpeed when the entity is not a ServerPlayer.
     */
    public static Function<Level, List<AABB>> clientSolids = level -> List.of();
    public static Predicate<Entity> clientOwner = entity -> false;
    public static ToDoubleFunction<Entity> clientSpeed = entity -> 0;

    /**
     * Where to send a player after the trial: dimension id as a string, feet position, view
     * angles, and the site key used to find the site again.
     */
    public record Departure(String dimension, double x, double y, double z, float yaw, float pitch, String site) {}

    /**
     * Saved in the overworld's data storage, so one record covers the whole server: pending
     * returns per player plus the last in-game day on which any attempt began.
     */
    public static final class Data extends SavedData {
        public static final SavedDataType<Data> TYPE = new SavedDataType<>(Crystalbound.id("tempo_trial_returns"), Data::new, CompoundTag.CODEC.xmap(Data::load, Data::save), null);
        public final Map<UUID, Departure> departures = new HashMap<>(); public long lastAttemptDay = Long.MIN_VALUE;
        /**
         * computeIfAbsent creates an empty Data through Data::new when nothing is stored yet.
         */
        public static Data get(MinecraftServer server) { return server.overworld().getDataStorage().computeIfAbsent(TYPE); }
        public CompoundTag save() {
            CompoundTag root = new CompoundTag(); ListTag list = new ListTag();
            // One compound row per player; the UUID is written as text because load parses it back
            // with UUID.fromString.
            departures.forEach((id, d) -> { CompoundTag row = new CompoundTag(); row.putString("Player", id.toString()); row.putString("Dimension", d.dimension); row.putDouble("X", d.x); row.putDouble("Y", d.y); row.putDouble("Z", d.z); row.putFloat("Yaw", d.yaw); row.putFloat("Pitch", d.pitch); row.putString("Site", d.site); list.add(row); });
            // lastAttemptDay starts at Long.MIN_VALUE, so a fresh record allows the first attempt
            // on any day.
            root.put("Returns", list); root.putLong("LastAttemptDay", lastAttemptDay); return root;
        }
        public static Data load(CompoundTag root) {
            // Entries in the list that are not compounds are skipped.
            Data data = new Data(); data.lastAttemptDay = root.getLongOr("LastAttemptDay", Long.MIN_VALUE); for (Tag tag : root.getListOrEmpty("Returns")) if (tag instanceof CompoundTag row) {
                try {
                    // A missing or malformed UUID makes fromString throw IllegalArgumentException,
                    // and the catch below drops only that row.
                    UUID id = UUID.fromString(row.getStringOr("Player", ""));
                    String dimension = row.getStringOr("Dimension", "minecraft:overworld"); double x = row.getDoubleOr("X", 0), y = row.getDoubleOr("Y", 80), z = row.getDoubleOr("Z", 0);
                    // A row is kept only when the dimension parses as an identifier and all three
                    // coordinates are finite, so no loaded departure carries NaN or infinite
                    // coordinates.
                    if (Identifier.tryParse(dimension) != null && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) data.departures.put(id, new Departure(dimension, x, y, z, row.getFloatOr("Yaw", 0), row.getFloatOr("Pitch", 0), row.getStringOr("Site", "")));
                } catch (IllegalArgumentException ignored) {}
            }
            return data;
        }
    }

    /**
     * State of one player's attempt. ticks counts within the current phase, checkpoint is the
     * index of the next gate, strikes counts mistakes, and grace is the remaining mistake-free
     * window. returning marks a player held while waiting for a clear return, and previous is the
     * position from the last course tick.
     */
    public static final class Session {
        public final UUID owner; public final ChallengeData.Site site; public final long run; public final TempoCourse.Geometry geometry; public int phase = ASCENT, ticks, checkpoint, strikes, grace; public boolean returning; public Vec3 previous;
        /**
         * run is copied from the site at creation, so tick and ownsRun can tell when the site has
         * moved on to another run; geometry is built once from origin and run.
         */
        private Session(ServerPlayer player, ChallengeData.Site site) { this.owner = player.getUUID(); this.site = site; this.run = site.run; this.geometry = TempoCourse.geometry(site.origin, run); this.previous = player.position(); }
    }

    public static Session session(ServerPlayer p) { return SESSIONS.get(p.getUUID()); }
    /**
     * Server players count as active only with a session; other entities defer to the client hook.
     */
    public static boolean active(Entity entity) { return entity instanceof ServerPlayer p ? SESSIONS.containsKey(p.getUUID()) : clientOwner.test(entity); }

    public static double autoRunSpeed(Entity entity) {
        // Non-zero only during COURSE outside a held return; the value comes from
        // TempoCourse.autoRunVelocity at the session's current tick.
        if (entity instanceof ServerPlayer p) { Session s = session(p); return s != null && s.phase == COURSE && !s.returning ? TempoCourse.autoRunVelocity(s.ticks) : 0; }
        return clientOwner.test(entity) ? clientSpeed.applyAsDouble(entity) : 0;
    }

    /**
     * Reports whether the climb still qualifies: ascent phase, overworld, under ASCENT_LIMIT
     * ticks, below Y1008, and gravity pointing up.
     */
    public static boolean heightExempt(ServerPlayer p) {
        Session s = session(p);
        return s != null && s.phase == ASCENT && p.level().dimension() == Level.OVERWORLD && s.ticks < ASCENT_LIMIT && p.getY() < 1008.0 && GravityPhysics.direction(p) == Direction.UP;
    }

    /**
     * True during a session and for the 100 ticks after returnHome records a SAFE_UNTIL entry;
     * register uses it to cancel fall damage.
     */
    public static boolean protectedTravel(ServerPlayer p) { return active(p) || SAFE_UNTIL.getOrDefault(p.getUUID(), 0L) > p.level().getGameTime(); }

    public static boolean newMoon(ServerLevel level, Vec3 pos) {
        // floorMod keeps the time of day in 0..23,999 even for a negative clock; only times from
        // 13,000 to 23,000 inclusive pass.
        long time = Math.floorMod(level.getDefaultClockTime(), 24_000L);
        return level.dimension() == Level.OVERWORLD && time >= 13_000L && time <= 23_000L && level.environmentAttributes().getValue(EnvironmentAttributes.MOON_PHASE, pos) == MoonPhase.NEW_MOON;
    }

    /**
     * Days are the clock divided by 24,000, rounded down. For example, a clock of 50,000 is day 2;
     * if lastAttemptDay is 2, no attempt is allowed until the clock reaches 72,000 (day 3). The
     * record is shared by every player.
     */
    public static boolean moonAttemptAvailable(ServerLevel level) { return Math.floorDiv(level.getDefaultClockTime(), 24_000L) > Data.get(level.getServer()).lastAttemptDay; }

    /**
     * Index of the first of slots 0..2 that holds Gravity, is usable and is not bound. Returns -1
     * when none does, or when the player is in a trial, has a borrowed slot, is frozen, or is
     * suppressed.
     */
    public static int sourceSlot(ServerPlayer p) {
        PowerState state = PowerService.state(p);
        if (state.inTrial() || state.borrowedSlot() >= 0 || UsurperPower.borrowed(p) != null || UsurperPower.frozen(p) || state.suppressed()) return -1;
        for (int i = 0; i < 3; i++) if (state.owned(i) == Power.GRAVITY && state.slotUsable(i) && !state.slotBound(i)) return i;
        return -1;
    }

    /**
     * Box around a site origin, 15 blocks wide in x and z, from 2 below to 9 above it.
     */
    public static AABB bounds(BlockPos o) { return new AABB(o.getX() - 7, o.getY() - 2, o.getZ() - 7, o.getX() + 8, o.getY() + 9, o.getZ() + 8); }
    /**
     * Centre of the block directly above the origin.
     */
    public static Vec3 launch(BlockPos o) { return Vec3.atLowerCornerOf(o).add(0.5, 1, 0.5); }
    /**
     * Uses the bounding-box centre. It must be within 0.65 of the origin column's centre on x and
     * z, and between 0.9 and 6.5 blocks above the origin. For origin (10,64,10), centre x from
     * 9.85 to 11.15 is accepted.
     */
    public static boolean inLaunchColumn(ServerPlayer p, BlockPos o) { Vec3 c = p.getBoundingBox().getCenter(); return Math.abs(c.x - o.getX() - 0.5) <= 0.65 && Math.abs(c.z - o.getZ() - 0.5) <= 0.65 && c.y >= o.getY() + 0.9 && c.y <= o.getY() + 6.5; }

    /**
     * Opens a 20-tick start window only when the player has a usable Gravity slot, no outside
     * gravity influence, and gravity now pointing up.
     */
    public static void markInversion(ServerPlayer p) { if (sourceSlot(p) >= 0 && GravityInfluence.direction(p) == null && GravityPhysics.direction(p) == Direction.UP) PERSONAL_INVERSIONS.put(p.getUUID(), p.level().getGameTime() + 20L); }

    public static boolean launchAdmission(ServerPlayer p) {
        // Global checks run first; a site is searched for only after they pass.
        if (active(p) || sourceSlot(p) < 0 || p.level().dimension() != Level.OVERWORLD || !p.isAlive() || p.isSpectator() || !CrystalGameRules.allowExtremeTrials(p.level()) || !newMoon(p.level(), p.position()) || !moonAttemptAvailable(p.level())) return false;
        // Readiness check only; it starts nothing.
        ChallengeData.Site site = entrySite(p); return site != null && !site.active && ChallengeRelics.isCanonical(p.level().getServer(), site) && ChallengeRelics.available(p.level().getServer(), ChallengeKind.TEMPO) && EvolutionEntry.ready(p, site);
    }

    /**
     * Records the site as discovered, then shows the first unmet requirement as an action-bar
     * hint.
     */
    public static void explain(ServerPlayer p, ChallengeData.Site site) {
        ChallengeData.get(p.level().getServer()).discover(p.getUUID(), site);
        // Order matters: gravity slot, then paid offerings, then mastery, then moon phase, then
        // the daily attempt; the ready hint is chosen only when all of them pass.
        String hint = sourceSlot(p) < 0 ? "message.crystalbound.tempo_gravity_required" : !TrialOfferings.paid(site) ? "message.crystalbound.tempo_offerings_required" : !EvolutionEntry.mastered(p) ? "message.crystalbound.tempo_axes_required"
                : !newMoon(p.level(), p.position()) ? "message.crystalbound.tempo_moon_required" : !moonAttemptAvailable(p.level()) ? "message.crystalbound.tempo_moon_used" : "message.crystalbound.tempo_seal_ready";
        // The count of set bits in the grounded mask is passed to every hint as its translation
        // argument.
        p.sendSystemMessage(Component.translatable(hint, Integer.bitCount(EvolutionEntry.groundedMask(p))), true); ChallengeNetwork.sync(p);
    }

    public static boolean tryBegin(ServerPlayer p) {
        // Also rejects unless the player's own inversion was marked within the last 20 ticks; a
        // missing entry reads as Long.MIN_VALUE and so counts as expired.
        if (active(p) || !p.isAlive() || p.isSpectator() || p.isPassenger() || p.isFallFlying() || p.getAbilities().flying || p.level().dimension() != Level.OVERWORLD || sourceSlot(p) < 0
                || GravityPhysics.direction(p) != Direction.UP || !CrystalGameRules.allowExtremeTrials(p.level()) || GravityInfluence.direction(p) != null
                || PERSONAL_INVERSIONS.getOrDefault(p.getUUID(), Long.MIN_VALUE) < p.level().getGameTime()) return false;
        // begin repeats these checks and adds the rest.
        ChallengeData.Site site = entrySite(p); return site != null && begin(p, site);
    }

    /**
     * Known sites are checked first; if none matches, structure pieces in the player's chunk can
     * supply a site that ChallengeData does not hold yet.
     */
    private static ChallengeData.Site entrySite(ServerPlayer p) {
        MinecraftServer server = p.level().getServer(); ChallengeData data = ChallengeData.get(server);
        ChallengeData.Site site = data.sites.values().stream().filter(s -> s.kind == ChallengeKind.TEMPO && inLaunchColumn(p, s.origin)).findFirst().orElse(null);
        // Structure starts are read only when the player's chunk is loaded; a later matching piece
        // overwrites an earlier one.
        if (site == null && p.level().hasChunkAt(p.blockPosition())) for (StructureStart start : p.level().structureManager().startsForStructure(p.chunkPosition().x(), p.chunkPosition().z(), s -> s instanceof ChallengeStructure))
            for (StructurePiece piece : start.getPieces()) if (piece instanceof ChallengeStructure.Piece built && built.kind == ChallengeKind.TEMPO && inLaunchColumn(p, built.origin)) site = data.site(ChallengeKind.TEMPO, built.origin);
        return site;
    }

    /**
     * Full admission check for one player and site. On success, the departure is saved, the site
     * is started, and a session in ASCENT is created.
     */
    public static boolean begin(ServerPlayer p, ChallengeData.Site site) {
        MinecraftServer server = p.level().getServer();
        if (site.kind != ChallengeKind.TEMPO || site.active || active(p) || sourceSlot(p) < 0 || !p.isAlive() || p.isSpectator() || p.isPassenger() || p.isFallFlying() || p.getAbilities().flying
                || !inLaunchColumn(p, site.origin) || GravityPhysics.direction(p) != Direction.UP || GravityInfluence.direction(p) != null
                || PERSONAL_INVERSIONS.getOrDefault(p.getUUID(), Long.MIN_VALUE) < p.level().getGameTime() || !newMoon(p.level(), p.position()) || !moonAttemptAvailable(p.level()) || !ChallengeService.trialsAllowed(p)
                || !EvolutionEntry.ready(p, site) || !ChallengeRelics.isCanonical(server, site) || !ChallengeRelics.available(server, ChallengeKind.TEMPO) || site.readyAt > server.overworld().getGameTime()) return false;
        // An unreturned departure blocks a new start, so a previous trip's return point is never
        // overwritten.
        Data returns = Data.get(server); if (returns.departures.containsKey(p.getUUID())) return false;
        // lastAttemptDay is set here, so the day's attempt is spent as soon as the run starts,
        // whatever its outcome.
        site.start(List.of(p.getUUID())); site.evolver = p.getUUID(); returns.lastAttemptDay = Math.floorDiv(p.level().getDefaultClockTime(), 24_000L);
        // The return point is the launch spot above the origin, not where the player stood, kept
        // with the player's current view angles.
        returns.departures.put(p.getUUID(), new Departure(p.level().dimension().identifier().toString(), site.origin.getX() + .5, site.origin.getY() + 1, site.origin.getZ() + .5, p.getYRot(), p.getXRot(), site.key()));
        // Any flight is switched off and synced before the session begins.
        returns.setDirty(); discover(site, p); AetherFlight.stop(p); p.getAbilities().flying = false; p.onUpdateAbilities(); PowerNetwork.sync(p);
        // The inversion marker is removed once it has been used to start.
        Session session = new Session(p, site); SESSIONS.put(p.getUUID(), session); send(p, session); PERSONAL_INVERSIONS.remove(p.getUUID());
        ChallengeService.message(p, "Midnight Ascent: stay under the opening as you rise to Y1000."); return true;
    }

    private static void discover(ChallengeData.Site site, ServerPlayer p) { ChallengeData data = ChallengeData.get(p.level().getServer()); data.discover(p.getUUID(), site); data.setDirty(); }
    public static TempoTrialPayload.Snapshot snapshot(ServerPlayer p) { Session s = session(p); return s == null ? null : snapshot(p, s); }
    /**
     * The lane is sent only while a gate remains, with -1 meaning all gates are passed; the
     * dimension sent is always the overworld.
     */
    private static TempoTrialPayload.Snapshot snapshot(ServerPlayer p, Session s) { return new TempoTrialPayload.Snapshot(Level.OVERWORLD.identifier().toString(), s.site.origin, s.phase, s.ticks, s.checkpoint, s.strikes, s.checkpoint < TempoCourse.GATES ? TempoCourse.lane(s.checkpoint, s.run) : -1, s.run); }
    private static void send(ServerPlayer p, Session s) { TempoTrialPayload.send(p, snapshot(p, s)); }

    /**
     * Extra collision boxes for the course: only course solids that intersect the query box are
     * returned.
     */
    public static List<VoxelShape> colliders(Level level, Entity mover, AABB query) {
        List<AABB> solids;
        if (level.isClientSide()) {
            // On the client, only the entity the hook recognises as owner collides, using the
            // client's solid list.
            if (mover == null || !clientOwner.test(mover)) return List.of();
            solids = clientSolids.apply(level);
        } else {
            if (!(mover instanceof ServerPlayer p)) return List.of();
            // Nothing is returned during the ascent or when the player is in a different level
            // from the one queried.
            Session s = session(p); if (s == null || s.phase == ASCENT || p.level() != level) return List.of();
            solids = s.geometry.solids();
        }
        ArrayList<VoxelShape> result = new ArrayList<>(); for (AABB solid : solids) if (solid.intersects(query)) result.add(Shapes.create(solid));
        return result;
    }

    /**
     * Runs at the end of every server tick.
     */
    public static void tick(MinecraftServer server) {
        EvolutionEntry.tick(server);
        // Offerings are repaired only at Tempo sites whose dimension level exists and whose origin
        // chunk is loaded.
        for (ChallengeData.Site site : ChallengeData.get(server).sites.values()) if (site.kind == ChallengeKind.TEMPO) { ServerLevel level = server.getLevel(site.kind.dimension()); if (level != null && level.hasChunkAt(site.origin)) TrialOfferings.repair(level, site); }
        // The boundaries match the readers. SAFE_UNTIL drops an entry at its end time because
        // protectedTravel needs a later time. PERSONAL_INVERSIONS keeps the end tick because
        // tryBegin still accepts it.
        SAFE_UNTIL.entrySet().removeIf(row -> row.getValue() <= server.overworld().getGameTime()); PERSONAL_INVERSIONS.entrySet().removeIf(row -> row.getValue() < server.overworld().getGameTime());
        // Iterates a copy because abort, failSession and returnHome remove entries from SESSIONS.
        for (Session s : new ArrayList<>(SESSIONS.values())) {
            ServerPlayer p = server.getPlayerList().getPlayer(s.owner);
            // When the player is offline, the session is dropped and the site reset if this run
            // owns it; the departure stays, so the JOIN handler sends the player home.
            if (p == null) { failSession(server, s, "Your Midnight Ascent reset while you were away."); continue; }
            // A held player who dies loses the session, and the respawn handler retries the
            // return. Otherwise a return is tried every 20 ticks, and between tries the player is
            // pinned on the platform.
            if (s.returning) { if (!p.isAlive()) { SESSIONS.remove(s.owner); TempoTrialPayload.clear(p); continue; } if (server.getTickCount() % 20 == 0 && returnHome(p)) continue; position(p, TempoCourse.start(s.site.origin)); p.setDeltaMovement(Vec3.ZERO); p.resetFallDistance(); continue; }
            // The attempt ends on death, spectating, leaving the overworld, elimination, losing
            // Gravity, a borrowed slot, suppression, or the site no longer running this run.
            if (!p.isAlive() || p.isSpectator() || p.level().dimension() != Level.OVERWORLD || s.site.eliminated.contains(s.owner) || !PowerService.state(p).owns(Power.GRAVITY) || PowerService.state(p).borrowedSlot() >= 0 || PowerService.state(p).suppressed() || !s.site.active || s.site.run != s.run) { abort(p, "The Midnight Ascent reset. Your Gravity Crystal was preserved."); continue; }
            // The counter is mirrored into the site each tick.
            s.ticks++; s.site.ticks = s.ticks;
            // The player must stay within 6 blocks horizontally of the column centre (36 is 6
            // squared) with gravity up. Reaching a centre height of 999.5 before ASCENT_LIMIT
            // moves on to the countdown.
            if (s.phase == ASCENT) { Vec3 c = p.getBoundingBox().getCenter(); double dx = c.x - s.site.origin.getX() - .5, dz = c.z - s.site.origin.getZ() - .5; if (s.ticks >= ASCENT_LIMIT || GravityPhysics.direction(p) != Direction.UP || dx * dx + dz * dz > 36) { abort(p, "You left the ascent. Gravity remains yours."); continue; } p.resetFallDistance(); if (c.y >= 999.5) arrive(p, s); }
            else if (s.phase == COUNTDOWN_PHASE) { position(p, TempoCourse.start(s.site.origin)); p.setDeltaMovement(Vec3.ZERO); p.resetFallDistance(); if (s.ticks >= COUNTDOWN) { s.phase = COURSE; s.ticks = 0; s.previous = p.position(); setSpeed(p, true); sound(p, SoundEvents.NOTE_BLOCK_BELL.value(), .65f, 1.5f); ChallengeService.message(p, "GO! Steer into the marked lane. Jump amber bars; crouch under violet bars. Three misses end the run."); send(p, s); } }
            else tickCourse(p, s);
            // The identity check skips sessions removed or replaced earlier this tick. The z
            // velocity is overwritten each tick, so forward motion is set by the course rather
            // than the player.
            if (SESSIONS.get(s.owner) == s && s.phase == COURSE && !s.returning) { Vec3 motion = p.getDeltaMovement(); p.setDeltaMovement(motion.x, motion.y, TempoCourse.autoRunVelocity(s.ticks)); }
            // Snapshots go out every 5 server ticks, besides those sent on each change.
            if (SESSIONS.get(s.owner) == s && server.getTickCount() % 5 == 0) send(p, s);
        }
    }

    /**
     * Switches from the climb to the course. Gravity goes back to down, the trial loadout is
     * applied, and the player is placed at the start facing yaw 0, the +z direction in which the
     * course is checked.
     */
    private static void arrive(ServerPlayer p, Session s) {
        GravityInfluence.clear(p, false); GravityPhysics.change(p, Direction.DOWN); PowerState state = PowerService.state(p); state.trialLoadout(); PowerService.applyAttributes(p); p.refreshDimensions();
        s.phase = COUNTDOWN_PHASE; s.ticks = 0; position(p, TempoCourse.start(s.site.origin)); p.setYRot(0); p.setXRot(0); p.setDeltaMovement(Vec3.ZERO); p.resetFallDistance(); PowerNetwork.sync(p); PowerNetwork.syncGravity(p); send(p, s); sound(p, SoundEvents.AMETHYST_BLOCK_CHIME, .55f, 1.1f); ChallengeService.message(p, "2,000 blocks, 62 gates. Auto-run begins in five seconds.");
    }

    /**
     * Checks run in this order: finish, time limit, staying on the course, continuity, then the
     * current gate; previous is updated only when no check ends the tick.
     */
    private static void tickCourse(ServerPlayer p, Session s) {
        Vec3 now = p.position(); AABB bounds = s.geometry.bounds();
        // Finish is tested before the time limit, so crossing on the last allowed tick still
        // completes.
        if (s.checkpoint >= TempoCourse.GATES && now.z >= TempoCourse.finishZ(s.site.origin) && now.x >= bounds.minX && now.x <= bounds.maxX && now.y >= 998.5 && now.y <= bounds.maxY && !p.isPassenger() && !p.isFallFlying() && !p.getAbilities().flying) { complete(p, s); return; }
        if (s.ticks >= LIMIT) { abort(p, "Time expired. Gravity remains yours; try another Midnight Ascent."); return; }
        // Leaving the course bounds, dropping below Y998.5, riding, gliding or flying ends the run
        // without a strike.
        if (!s.geometry.bounds().contains(p.getBoundingBox().getCenter()) || p.getY() < 998.5 || p.isPassenger() || p.isFallFlying() || p.getAbilities().flying) { abort(p, "You left the course. Gravity remains yours."); return; }
        // Moving more than 16 blocks since the previous tick (256 as a squared distance) counts as
        // a mistake.
        if (now.distanceToSqr(s.previous) > 16 * 16) { mistake(p, s, "The course requires a continuous run."); return; }
        // While grace is positive, mistake ignores further hits.
        if (s.grace > 0) s.grace--;
        if (s.checkpoint < TempoCourse.GATES) {
            // A gate counts as passed 0.30 + 0.65 = 0.95 past the opening's front face; for
            // example, minZ 100.0 gives a threshold of 100.95.
            TempoCourse.Gate gate = s.geometry.gates().get(s.checkpoint); double line = gate.opening().minZ + .30d; AABB body = p.getBoundingBox();
            // The whole body must fit inside the opening on x, with 0.025 leeway on each side.
            boolean centered = body.minX >= gate.opening().minX - .025 && body.maxX <= gate.opening().maxX + .025;
            // On a jump gate the body's bottom must be at or above 1000.725; on a crouch gate the
            // player must crouch with the box top at or below 1001.625.
            boolean blockedJump = gate.jump() && body.minY < 1000.725;
            boolean crouched = p.getPose() == Pose.CROUCHING && body.maxY <= 1001.625;
            boolean blockedCrouch = gate.crouch() && !crouched;
            // Checked while the body overlaps the gate's depth, starting 0.035 before its front
            // face; any misalignment there is a hit.
            if (body.maxZ >= gate.opening().minZ - .035 && body.minZ < gate.opening().maxZ && (!centered || blockedJump || blockedCrouch)) { mistake(p, s, "Obstacle hit — follow the marked lane, jump amber bars and crouch under violet bars."); return; }
            // Both positions being past the threshold means the crossing was never registered
            // because an earlier check ended that tick; this is treated as a mistake.
            if (now.z >= line + .65 && s.previous.z >= line + .65) { mistake(p, s, "Gate not registered — retry this opening."); return; }
            // A crossing happens on the single tick where previous is before the threshold and now
            // is at or past it.
            if (now.z >= line + .65 && s.previous.z < line + .65) {
                // Jump gates also need the feet at Y1000.6 or higher at that moment.
                boolean jump = !gate.jump() || now.y >= 1000.6;
                if (!centered || !jump || blockedCrouch) { mistake(p, s, "Missed opening — follow the marked lane, jump amber bars and crouch under violet bars."); return; }
                // The gate index is mirrored into site.puzzle.
                s.checkpoint++; s.site.puzzle = s.checkpoint; send(p, s); sound(p, SoundEvents.ARROW_HIT_PLAYER, .5f, 1.2f);
            }
        }
        // Rechecked so that passing the last gate and the finish line on the same tick completes
        // at once.
        if (s.checkpoint >= TempoCourse.GATES && now.z >= TempoCourse.finishZ(s.site.origin)) { complete(p, s); return; }
        // Skipped whenever a check returned early; mistake sets previous itself.
        s.previous = now;
    }

    /**
     * During grace the hit is ignored and previous is resynced, so the continuity check does not
     * fire next tick. Otherwise a strike is added and 20 ticks of grace begin. The third strike
     * aborts; earlier strikes send the player to TempoCourse.checkpointStart for the current gate.
     */
    private static void mistake(ServerPlayer p, Session s, String reason) { if (s.grace > 0) { s.previous = p.position(); return; } s.strikes++; s.grace = 20; if (s.strikes >= MAX_STRIKES) { abort(p, "Three missed gates. Your Gravity Crystal was preserved."); return; } position(p, TempoCourse.checkpointStart(s.site.origin, s.checkpoint, s.run)); p.setDeltaMovement(Vec3.ZERO); s.previous = p.position(); ChallengeService.message(p, reason + " (" + s.strikes + "/" + MAX_STRIKES + " mistakes)"); send(p, s); }

    /**
     * Trial state and speed are cleared before evolving. If evolve fails the run aborts, and since
     * the site is not finished yet, abort resets it.
     */
    private static void complete(ServerPlayer p, Session s) {
        PowerService.state(p).clearTrial(); setSpeed(p, false); if (!ChallengeRelics.evolve(p, s.site, Power.GRAVITY, Power.TEMPO)) { abort(p, "Unique Tempo ownership could not be claimed. Gravity remains yours."); return; }
        // The session is removed before returnHome; loot that does not fit in the inventory is
        // dropped at the player.
        s.site.finish(p.level().getServer().overworld().getGameTime()); s.site.pending = 0; SESSIONS.remove(p.getUUID()); returnHome(p); PowerService.applyAttributes(p); p.refreshDimensions(); for (ItemStack loot : ChallengeRelics.bonus(p.getRandom())) if (!p.getInventory().add(loot)) p.drop(loot, false, Prediction.SERVER_ONLY); ChallengeData.get(p.level().getServer()).setDirty(); PowerNetwork.sync(p); PowerNetwork.syncGravity(p); ChallengeNetwork.sync(p); sound(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, .65f, 1.2f); ChallengeService.message(p, "Gravity evolved into Tempo! The Inversion Spire has reopened.");
    }

    /**
     * Works with or without a session; either way the player is returned or the client is cleared.
     * The site is reset only when this session owns the current run and the site has not
     * completed. A dead player is returned later by the AFTER_RESPAWN handler.
     */
    public static void abort(ServerPlayer p, String reason) { Session s = SESSIONS.remove(p.getUUID()); if (s != null) { if (ownsRun(s) && !s.site.completed) resetSite(p.level().getServer(), s.site); setSpeed(p, false); PowerService.state(p).clearTrial(); } if (p.isAlive()) returnHome(p); else { TempoTrialPayload.clear(p); PowerNetwork.sync(p); } ChallengeService.message(p, reason); }
    /**
     * A site with no evolver counts as owned by any session of the same run.
     */
    private static boolean ownsRun(Session s) { return s.site.run == s.run && (s.site.evolver == null || s.owner.equals(s.site.evolver)); }

    /**
     * Used for players who are offline, so power state is changed through PowerData by UUID; the
     * departure is left for the next join.
     */
    private static void failSession(MinecraftServer server, Session s, String reason) { SESSIONS.remove(s.owner); if (ownsRun(s) && !s.site.completed) resetSite(server, s.site); PowerData.get(server).player(s.owner).clearTrial(); }
    /**
     * An attempt is consumed only if the site was still active; the site reopens 100 ticks later
     * through readyAt.
     */
    private static void resetSite(MinecraftServer server, ChallengeData.Site site) { if (site.active) TrialOfferings.consumeAttempt(site); site.active = false; site.waiting = false; site.stage = -1; site.puzzle = 0; site.ticks = 0; site.participants.clear(); site.eliminated.clear(); site.evolver = null; site.readyAt = server.overworld().getGameTime() + 100L; ChallengeData.get(server).setDirty(); }

    /**
     * Returns true only after a teleport to the saved departure succeeds; returns false when there
     * is no departure or the player had to be held.
     */
    public static boolean returnHome(ServerPlayer p) {
        MinecraftServer server = p.level().getServer(); Data data = Data.get(server); Departure d = data.departures.get(p.getUUID()); if (d == null) return false;
        // Trial state, speed and gravity are reset before any move, so a held player also has
        // normal gravity.
        PowerService.state(p).clearTrial(); setSpeed(p, false); GravityInfluence.clear(p, false); GravityPhysics.change(p, Direction.DOWN);
        // A dimension that no longer exists falls back to the overworld.
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(d.dimension)));
        // The target chunk is loaded so the collision search below sees real blocks.
        if (level == null) level = server.overworld(); level.getChunk(BlockPos.containing(d.x, d.y, d.z));
        Vec3 feet = new Vec3(d.x, d.y, d.z); boolean found = false;
        // Tries 7 heights times 25 offsets, 175 spots in all, nearest horizontal offsets first. It
        // takes the first spot whose player box lies inside the world border with no collision;
        // deflating by 1e-6 lets the box touch neighbouring blocks.
        search:
        for (int dy = 0; dy <= 6; dy++) for (int dx : new int[]{0, 1, -1, 2, -2}) for (int dz : new int[]{0, 1, -1, 2, -2}) {
            Vec3 at = feet.add(dx, dy, dz);
            AABB box = RotationUtil.makeBoxFromDimensions(p.getDimensions(p.getPose()), Direction.DOWN, at);
            if (level.getWorldBorder().isWithinBounds(box) && level.noCollision(p, box.deflate(1.0E-6))) { feet = at; found = true; break search; }
        }
        if (!found) { holdForReturn(p, d, level); return false; }
        // Locals are copied into effectively final variables for the lambda, and the array carries
        // the teleport result out of it.
        Vec3 arrival = feet; ServerLevel destination = level; ServerPlayer[] moved = {null}; ChallengeLocks.authoritativePosition(() -> moved[0] = p.teleport(new TeleportTransition(destination, arrival, Vec3.ZERO, d.yaw, d.pitch, TeleportTransition.DO_NOTHING)));
        // A null result from teleport means the move did not happen, so the player is held
        // instead.
        if (moved[0] == null) { holdForReturn(p, d, level); return false; }
        // Clears the session (held players included), starts 100 ticks of fall protection, and
        // deletes the departure.
        p.setDeltaMovement(Vec3.ZERO); p.resetFallDistance(); p.setNoGravity(false); p.syncVelocity = true; SESSIONS.remove(p.getUUID()); SAFE_UNTIL.put(p.getUUID(), level.getGameTime() + 100L); data.departures.remove(p.getUUID()); data.setDirty();
        // The site is reset only if it is still active with this player as evolver.
        ChallengeData.Site site = ChallengeData.get(server).sites.get(d.site); if (site != null && site.active && p.getUUID().equals(site.evolver)) resetSite(server, site); TempoTrialPayload.clear(p); PowerNetwork.sync(p); PowerNetwork.syncGravity(p); return true;
    }

    /**
     * Parks a player whose return failed on the course platform until a later tick can return
     * them.
     */
    private static void holdForReturn(ServerPlayer p, Departure d, ServerLevel destination) {
        ChallengeData.Site trial = ChallengeData.get(p.level().getServer()).sites.get(d.site);
        // If the site record is gone, a new Tempo site is built one block below the departure,
        // which is the origin because begin stored origin plus one.
        if (trial == null) trial = new ChallengeData.Site(ChallengeKind.TEMPO, BlockPos.containing(d.x, d.y - 1, d.z));
        // The message is shown only when the player first becomes held.
        Session held = session(p); boolean announce = held == null || !held.returning;
        if (held == null) { held = new Session(p, trial); SESSIONS.put(p.getUUID(), held); }
        // The hold reuses COUNTDOWN_PHASE, but tick handles returning sessions before any phase
        // logic. A cross-dimension move uses teleport; otherwise position is used.
        held.returning = true; held.phase = COUNTDOWN_PHASE; held.ticks = 0; setSpeed(p, false); Vec3 platform = TempoCourse.start(held.site.origin); if (p.level() != destination) ChallengeLocks.authoritativePosition(() -> p.teleport(new TeleportTransition(destination, platform, Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING))); else position(p, platform);
        p.setDeltaMovement(Vec3.ZERO); p.resetFallDistance(); p.setNoGravity(false); send(p, held);
        if (announce) ChallengeService.message(p, "Your departure is obstructed. You are safely held on the private platform while it checks for a clear return.");
    }

    /**
     * The teleport runs inside ChallengeLocks.authoritativePosition; fall distance is reset and
     * velocity is marked for sync.
     */
    private static void position(ServerPlayer p, Vec3 at) { ChallengeLocks.authoritativePosition(() -> p.teleportTo(at.x, at.y, at.z)); p.resetFallDistance(); p.syncVelocity = true; }
    /**
     * Removing first keeps at most one copy; 0.8 with ADD_MULTIPLIED_TOTAL multiplies the final
     * speed by 1.8.
     */
    private static void setSpeed(ServerPlayer p, boolean enabled) { AttributeInstance attribute = p.getAttribute(Attributes.MOVEMENT_SPEED); if (attribute == null) return; attribute.removeModifier(SPEED); if (enabled) attribute.addTransientModifier(new AttributeModifier(SPEED, .8, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)); }
    /**
     * The packet goes only to this player, at their position, with a fresh random seed.
     */
    private static void sound(ServerPlayer p, SoundEvent sound, float volume, float pitch) { p.connection.send(new ClientboundSoundPacket(Holder.direct(sound), SoundSource.PLAYERS, p.getX(), p.getY(), p.getZ(), volume, pitch, p.getRandom().nextLong())); }

    /**
     * Wires the trial into the server tick, connection, respawn, death, damage and lifecycle
     * events.
     */
    public static void register() {
        TempoTrialPayload.register(); ServerTickEvents.END_SERVER_TICK.register(TempoTrial::tick);
        // Joining or respawning retries any saved return; returnHome does nothing without a
        // departure.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> returnHome(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> { if (active(handler.player)) abort(handler.player, "The Midnight Ascent reset on disconnect."); });
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> returnHome(newPlayer));
        // Death ends the run, and the player's return waits for respawn.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> { if (entity instanceof ServerPlayer p && active(p)) abort(p, "The Midnight Ascent reset after death."); });
        // Returning false cancels the damage, so fall damage is blocked during a session and
        // within the SAFE_UNTIL window.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((target, source, amount) -> !(target instanceof ServerPlayer p && protectedTravel(p) && source.is(DamageTypeTags.IS_FALL)));
        // Sessions are not saved, so any Tempo site still marked active at startup is reset.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> { for (ChallengeData.Site site : ChallengeData.get(server).sites.values()) if (site.kind == ChallengeKind.TEMPO && site.active) resetSite(server, site); });
        // Active players are aborted and all three maps cleared, so nothing carries into the next
        // start.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> { for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) if (active(p)) abort(p, "The Midnight Ascent reset on shutdown."); SESSIONS.clear(); SAFE_UNTIL.clear(); PERSONAL_INVERSIONS.clear(); });
    }

    /**
     * Writes the Tempo shrine around origin o through out, as an 11 by 11 shell from y-2 to y+6.
     */
    public static void build(BlockPos o, BiConsumer<BlockPos, BlockState> out) {
        // Base pass: floor at y 0 and below, roof at y 6, brick walls on the outer ring, air
        // inside.
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) for (int y = -2; y <= 6; y++) {
            boolean outer = Math.abs(x) == 5 || Math.abs(z) == 5; Block block = y <= 0 ? Blocks.DEEPSLATE_TILES : y == 6 ? Blocks.POLISHED_DEEPSLATE : outer ? Blocks.DEEPSLATE_BRICKS : Blocks.AIR;
            // A 3-wide, 3-high doorway in the z = -5 wall.
            if (y >= 1 && y <= 3 && z == -5 && Math.abs(x) <= 1) block = Blocks.AIR;
            // Tinted glass windows three blocks from centre on each wall, from y 2 to 4.
            if (y >= 2 && y <= 4 && outer && ((Math.abs(x) == 5 && Math.abs(z) == 3) || (Math.abs(z) == 5 && Math.abs(x) == 3))) block = Blocks.TINTED_GLASS;
            // A 3 by 3 hole in the roof above the origin, over the launch column.
            if (y == 6 && Math.abs(x) <= 1 && Math.abs(z) <= 1) block = Blocks.AIR;
            out.accept(o.offset(x, y, z), block.defaultBlockState());
        }
        // Written after the shell, so a consumer that applies writes in order ends with the anchor
        // on the origin floor tile.
        out.accept(o, ChallengeBlocks.ANCHORS.get(ChallengeKind.TEMPO).defaultBlockState());
        // Corner sea lanterns at (±4, 1, ±4), each topped by purpur pillars up to y 5.
        for (int x : new int[]{-4, 4}) for (int z : new int[]{-4, 4}) { out.accept(o.offset(x, 1, z), Blocks.SEA_LANTERN.defaultBlockState()); for (int y = 2; y <= 5; y++) out.accept(o.offset(x, y, z), Blocks.PURPUR_PILLAR.defaultBlockState()); }
        // A purpur ring in the floor, two blocks from the origin.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) if (Math.abs(x) == 2 || Math.abs(z) == 2) out.accept(o.offset(x, 0, z), Blocks.PURPUR_BLOCK.defaultBlockState());
        // Offering blocks are written last.
        TrialOfferings.build(ChallengeKind.TEMPO, o, out);
    }

    /**
     * No instances; everything is static.
     */
    private TempoTrial() {}
}
