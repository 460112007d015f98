/*
 * Keeps at most one live lease per trial kind, identified by a serial UUID. The lease belongs
 * either to a player who holds the kind's power or to a crystal stack stamped with that serial and
 * an expiry time. Persistent leases and canonical site keys live in Data, saved on the overworld.
 * Two static maps, keyed by world seed and kind, remember each canonical origin (and, for USURPER,
 * a vault entrance height) so that generation elsewhere can be refused. Server events drive the
 * flow: start-up fixes canonical sites, every 20 ticks expire runs available for each kind, and
 * killed item entities call destroy, which drops the lease and flags the site for rebuild.
 */
package com.symetec.crystalbound.challenge;

import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.item.CrystalItems;
import com.symetec.crystalbound.power.GravityLegacy;
import com.symetec.crystalbound.power.Power;
import com.symetec.crystalbound.power.PowerData;
import com.symetec.crystalbound.power.PowerService;
import com.symetec.crystalbound.power.PowerState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;

/** Tracks the single crystal relic that each trial kind may have in the world. */
public final class ChallengeRelics {
    /**
     * The seed is part of the key because these maps are static and outlive a single world;
     * SERVER_STOPPED clears them.
     */
    private record WorldKey(long seed, ChallengeKind kind) { }
    private static final Map<WorldKey, BlockPos> GENERATION_SITES = new ConcurrentHashMap<>();
    /**
     * The entrance height is stored with the origin it was measured for, so a height for a
     * superseded site is never reported.
     */
    private record Entrance(BlockPos origin, int y) { }
    private static final Map<WorldKey, Entrance> GENERATION_ENTRANCES = new ConcurrentHashMap<>();
    /**
     * Does nothing when the kind's dimension is not loaded. A USURPER site with a known height
     * (Integer.MIN_VALUE means unknown) replaces the stored entrance. Otherwise the stored
     * entrance is dropped only if it belongs to a different origin, so re-remembering the same
     * site without a height keeps the earlier one. remove(key, old) leaves a value that was
     * replaced in the meantime.
     */
    private static void remember(MinecraftServer server, ChallengeData.Site site) {
        ServerLevel level = server.getLevel(site.kind.dimension());
        if (level == null) return;
        WorldKey key = new WorldKey(level.getSeed(), site.kind);
        GENERATION_SITES.put(key, site.origin);
        if (site.kind == ChallengeKind.USURPER && site.vaultEntranceY != Integer.MIN_VALUE) {
            GENERATION_ENTRANCES.put(key, new Entrance(site.origin, site.vaultEntranceY));
        } else {
            Entrance old = GENERATION_ENTRANCES.get(key);
            if (old != null && !old.origin.equals(site.origin)) GENERATION_ENTRANCES.remove(key, old);
        }
    }
    /** Generation is allowed when no site is remembered for the kind, otherwise only in that site's chunk. */
    public static boolean permitsGeneration(long seed, ChallengeKind kind, int x, int z) {
        BlockPos pos = GENERATION_SITES.get(new WorldKey(seed, kind));
        // Compares chunk coordinates by arithmetic shift: an origin at x=40 is chunk 2, so x=47
        // passes and x=48 (chunk 3) is refused; shifts floor, so x=-1 is chunk -1.
        return pos == null || (pos.getX() >> 4 == x >> 4 && pos.getZ() >> 4 == z >> 4);
    }
    public static BlockPos rememberedGeneration(long seed, ChallengeKind kind) {
        return GENERATION_SITES.get(new WorldKey(seed, kind));
    }
    /**
     * Returns the height only when the remembered site and the stored entrance both point at the
     * given origin; otherwise it returns Integer.MIN_VALUE as "unknown".
     */
    public static int rememberedEntrance(
            long seed, ChallengeKind kind, BlockPos origin) {
        WorldKey key = new WorldKey(seed, kind);
        Entrance entrance = GENERATION_ENTRANCES.get(key);
        return entrance != null
                && origin.equals(GENERATION_SITES.get(key))
                && origin.equals(entrance.origin) ? entrance.y : Integer.MIN_VALUE;
    }
    /** Runs the work with the kind's generation restriction lifted, restoring it afterwards. */
    static <T> T withoutGenerationRestriction(
            MinecraftServer server, ChallengeKind kind, Supplier<T> work) {
        // Assumes the kind's dimension level exists, since the level is used without a null check.
        ServerLevel level = server.getLevel(kind.dimension());
        WorldKey key = new WorldKey(level.getSeed(), kind);
        // Reservations are refreshed after the removal so the work runs with this kind's site
        // unreserved.
        BlockPos previous = GENERATION_SITES.remove(key);
        ChallengeLandPlacement.refreshReservations(
                level.getChunkSource().getGeneratorState());
        try {
            return work.get();
        } finally {
            // The previous value is put back unconditionally, so a site remembered during the work
            // is overwritten; with no previous value it is removed again.
            if (previous != null) GENERATION_SITES.put(key, previous);
            else GENERATION_SITES.remove(key);
            ChallengeLandPlacement.refreshReservations(
                    level.getChunkSource().getGeneratorState());
        }
    }
    /** Remembers a recovered site and refreshes the reservations right away. */
    static void rememberRecovered(
            MinecraftServer server, ChallengeData.Site site) {
        // Records the site before refreshing, so the refreshed reservations include it.
        remember(server, site);
        ServerLevel level = server.getLevel(site.kind.dimension());
        if (level != null) {
            ChallengeLandPlacement.refreshReservations(
                    level.getChunkSource().getGeneratorState());
        }
    }
    /**
     * Calling canonical with no candidate fills the static maps from saved data, or picks a site,
     * before reservations are refreshed for every level.
     */
    public static void prepareGeneration(MinecraftServer server) {
        for (ChallengeKind kind : ChallengeKind.values()) canonical(server, kind, null);
        TrialSitePreservation.restoreNativeLocations(server);
        for (ServerLevel level : server.getAllLevels())
            ChallengeLandPlacement.refreshReservations(
                    level.getChunkSource().getGeneratorState());
    }
    /**
     * serial is the one accepted token; equipped is the holder, or null while the crystal is an
     * item; legacy marks a lease adopted for crystals without a token; deadline is epoch
     * milliseconds, 0 meaning unset; constellationStars is -1 until a mask is saved.
     */
    public static final class Lease {
        public final UUID serial; public UUID equipped; public boolean legacy; public long deadline;
        public int constellationStars = -1; public int constellationMode;
        public Lease(UUID serial, UUID equipped, boolean legacy) {
            this.serial = serial; this.equipped = equipped; this.legacy = legacy;
        }
    }
    /**
     * Saved under the "extreme_relics" id. initialized records kinds whose one-time migration in
     * available has run; rebuild records kinds whose trial structure must be rebuilt before it is
     * used again.
     */
    public static final class Data extends SavedData {
        public static final SavedDataType<Data> TYPE = new SavedDataType<>(
                Crystalbound.id("extreme_relics"), Data::new,
                CompoundTag.CODEC.xmap(Data::load, Data::save), null);
        public final Map<ChallengeKind, Lease> live = new EnumMap<>(ChallengeKind.class);
        public final Map<ChallengeKind, String> sites = new EnumMap<>(ChallengeKind.class);
        public final Set<ChallengeKind> initialized = EnumSet.noneOf(ChallengeKind.class);
        public final Set<ChallengeKind> rebuild = EnumSet.noneOf(ChallengeKind.class);
        /**
         * Zero means not yet set; get sets it to one item lifetime after the first access.
         */
        public long migrationDeadline;
        public final Map<ChallengeKind, Long> introducedDeadlines = new EnumMap<>(ChallengeKind.class);
        public static Data get(MinecraftServer server) {
            // computeIfAbsent creates empty data on the first call, which is why the zero check
            // below follows it.
            Data data = server.overworld().getDataStorage().computeIfAbsent(TYPE);
            if (data.migrationDeadline == 0) {
                data.migrationDeadline = now() + ITEM_LIFETIME; data.setDirty();
            }
            return data;
        }
        public CompoundTag save() {
            CompoundTag root = new CompoundTag(); root.putLong("MigrationDeadline", migrationDeadline);
            ListTag rows = new ListTag();
            // Writes one row for every kind, even with nothing set, keeping Kind, Initialized and
            // Rebuild; the other fields are optional.
            for (ChallengeKind kind : ChallengeKind.values()) {
                CompoundTag row = new CompoundTag(); row.putString("Kind", kind.name());
                if (sites.containsKey(kind)) row.putString("Site", sites.get(kind));
                row.putBoolean("Initialized", initialized.contains(kind));
                row.putBoolean("Rebuild", rebuild.contains(kind));
                Lease lease = live.get(kind);
                if (introducedDeadlines.containsKey(kind)) row.putLong("IntroducedDeadline", introducedDeadlines.get(kind));
                if (lease != null) {
                    row.putString("Serial", lease.serial.toString());
                    row.putBoolean("Legacy", lease.legacy);
                    if (kind == ChallengeKind.CONSTELLATION && lease.constellationStars >= 0) {
                        row.putInt("ConstellationLives", lease.constellationStars);
                        row.putInt("ConstellationMode", lease.constellationMode);
                    }
                    row.putLong("ItemDeadline", lease.deadline);
                    if (lease.equipped != null) row.putString("Equipped", lease.equipped.toString());
                }
                rows.add(row);
            }
            root.put("Relics", rows); return root;
        }
        public static Data load(CompoundTag root) {
            Data data = new Data(); data.migrationDeadline = root.getLongOr("MigrationDeadline", 0);
            ListTag rows = root.getListOrEmpty("Relics");
            // The try covers each row on its own: an unknown Kind name or an unparsable UUID
            // throws IllegalArgumentException and skips the rest of that row, keeping earlier rows
            // and any fields already read from it.
            for (int i = 0; i < rows.size(); i++) try {
                CompoundTag row = rows.getCompoundOrEmpty(i);
                ChallengeKind kind = ChallengeKind.valueOf(row.getStringOr("Kind", ""));
                if (row.contains("Site")) data.sites.put(kind, row.getStringOr("Site", ""));
                if (row.getBooleanOr("Initialized", false)) data.initialized.add(kind);
                if (row.getBooleanOr("Rebuild", false)) data.rebuild.add(kind);
                if (row.contains("IntroducedDeadline")) data.introducedDeadlines.put(kind, row.getLongOr("IntroducedDeadline", 0));
                if (row.contains("Serial")) {
                    Lease lease = new Lease(UUID.fromString(row.getStringOr("Serial", "")), null, row.getBooleanOr("Legacy", false));
                    lease.deadline = row.getLongOr("ItemDeadline", 0);
                    if (kind == ChallengeKind.CONSTELLATION && row.contains("ConstellationLives")) {
                        // Keeps the low five bits and forces bit 32, since & binds tighter than |:
                        // a stored 7 becomes 39, and a missing value falls back to 63. The mode is
                        // clamped to the range -1 to 4.
                        lease.constellationStars = row.getIntOr("ConstellationLives", 63) & 31 | 32;
                        lease.constellationMode = Math.clamp(row.getIntOr("ConstellationMode", 0), -1, 4);
                    }
                    if (row.contains("Equipped")) lease.equipped = UUID.fromString(row.getStringOr("Equipped", ""));
                    data.live.put(kind, lease);
                }
            } catch (IllegalArgumentException ignored) {}
            return data;
        }
    }
    /** Returns the saved site of a kind, or picks and saves the best in-range one when none is saved yet. */
    public static ChallengeData.Site canonical(MinecraftServer server, ChallengeKind kind, ChallengeData.Site candidate) {
        Data data = Data.get(server); ChallengeData trials = ChallengeData.get(server);
        String known = data.sites.get(kind);
        // With a saved key, the origin encoded in the key is authoritative, and trial data under
        // that key must agree or start-up fails.
        if (known != null) {
            BlockPos preserved = canonicalOrigin(kind, known);
            ChallengeData.Site site = trials.sites.get(known);
            if (site != null && (site.kind != kind || !site.origin.equals(preserved))) {
                throw new IllegalStateException("Crystalbound trial data disagrees with its saved location: " + known);
            }
            // When the trial data lacks the key, this looks for a same-kind site at that origin
            // under another key, then the candidate, then builds a new Site, and files the result
            // under the saved key.
            if (site == null) {
                site = trials.sites.values().stream()
                        .filter(trial -> trial.kind == kind && trial.origin.equals(preserved))
                        .findFirst()
                        .orElse(candidate != null && candidate.kind == kind
                                && candidate.origin.equals(preserved)
                                ? candidate : null);
                if (site == null) site = new ChallengeData.Site(kind, preserved);
                trials.sites.put(known, site);
                trials.setDirty();
            }
            remember(server, site);
            return site;
        }
        // With no saved key, this chooses among in-range sites of the kind: completed ones first,
        // then the one nearest 0,0 by squared distance in doubles. A completed site at (20000, 0)
        // beats an unfinished one at (10, 10). The candidate is used only when no site matches.
        ChallengeData.Site selected = trials.sites.values().stream()
                .filter(trial -> trial.kind == kind && inRange(trial.origin.getX(), trial.origin.getZ()))
                .min(Comparator.comparingInt((ChallengeData.Site trial) -> trial.completed ? 0 : 1)
                        .thenComparingDouble(trial -> (double) trial.origin.getX()
                                * trial.origin.getX() + (double) trial.origin.getZ()
                                * trial.origin.getZ()))
                .orElse(candidate);
        // The candidate is range-checked here too; when nothing qualifies, nothing is saved and
        // null is returned.
        if (selected != null && inRange(selected.origin.getX(), selected.origin.getZ())) {
            data.sites.put(kind, selected.key()); data.setDirty(); remember(server, selected); return selected;
        }
        return null;
    }
    /**
     * Expects "<kind id>:<packed BlockPos long>". Re-encoding with ChallengeData.key must
     * reproduce the key exactly, so any other spelling of the same number is rejected, and every
     * parse failure becomes an IllegalStateException.
     */
    private static BlockPos canonicalOrigin(ChallengeKind kind, String key) {
        try {
            String prefix = kind.id + ":";
            if (!key.startsWith(prefix)) throw new IllegalArgumentException("Wrong trial kind");
            BlockPos pos = BlockPos.of(Long.parseLong(key.substring(prefix.length())));
            if (!key.equals(ChallengeData.key(kind, pos))) {
                throw new IllegalArgumentException("Invalid packed location");
            }
            return pos;
        } catch (IllegalArgumentException malformed) {
            throw new IllegalStateException("Cannot preserve Crystalbound " + kind.id
                            + " trial: invalid saved location '" + key + "'",
                    malformed);
        }
    }
    /**
     * 894,010,000 is 29,900 squared, so this is a circle of radius 29,900 blocks around 0,0;
     * doubles keep the squares from overflowing int.
     */
    public static boolean inRange(int x, int z) { return (double) x * x + (double) z * z <= 894_010_000.0D; }
    /** True only when the site is the very instance saved as canonical for its kind. */
    public static boolean isCanonical(MinecraftServer server, ChallengeData.Site site) {
        // Compares references: an equal but different Site object is not canonical, while a site
        // that canonical selects and saves as the candidate is.
        return canonical(server, site.kind, site) == site;
    }
    /**
     * Returns whether a new crystal of the kind may be issued. Along the way it runs the kind's
     * one-time migration and expires any unheld lease past its deadline.
     */
    public static boolean available(MinecraftServer server, ChallengeKind kind) {
        boolean legacyAvailable = kind != ChallengeKind.GRAVITY || GravityLegacy.available(server);
        Data data = Data.get(server); long migration = migrationDeadline(data, kind);
        // initialized.add is true only the first time, so migration runs once per kind. Because of
        // short-circuiting, Gravity is not marked until its legacy check passes. A kind that
        // already has a lease or a pending rebuild is marked without a new lease.
        if (legacyAvailable && data.initialized.add(kind) && !data.live.containsKey(kind) && !data.rebuild.contains(kind)) {
            Set<UUID> owners = PowerData.get(server).equippedOwners(kind.power);
            // An existing holder gets the lease, using the first owner the set yields. Otherwise a
            // completed trial with nothing pending implies a crystal already exists, so an unheld
            // legacy lease stands in for it.
            if (!owners.isEmpty()) data.live.put(kind, new Lease(UUID.randomUUID(), owners.iterator().next(), false));
            else if (ChallengeData.get(server).sites.values().stream().anyMatch(site -> site.kind == kind && site.completed && site.pending == 0)) {
                data.live.put(kind, new Lease(UUID.randomUUID(), null, true));
            }
            data.setDirty();
        }
        Lease lease = data.live.get(kind);
        if (lease != null && lease.equipped == null) {
            // An unheld lease without a deadline takes the migration deadline. Once that has
            // passed, destroy removes the lease and the kind becomes available again.
            if (lease.deadline == 0) { lease.deadline = migration; data.setDirty(); }
            if (now() >= lease.deadline) destroy(server, kind, lease.serial);
        }
        return legacyAvailable && !data.live.containsKey(kind);
    }
    /** Constellation gets its own deadline, set the first time it is asked for; other kinds share the original one. */
    private static long migrationDeadline(Data data, ChallengeKind kind) {
        // Kinds other than Constellation return the shared deadline, which Data.get has already
        // set.
        if (kind != ChallengeKind.CONSTELLATION) return data.migrationDeadline;
        if (!data.introducedDeadlines.containsKey(kind)) {
            data.introducedDeadlines.put(kind, now() + ITEM_LIFETIME); data.setDirty();
        }
        return data.introducedDeadlines.get(kind);
    }
    public static void expire(MinecraftServer server) {
        // Legacy Gravity is expired first, so the loop below sees its updated state.
        if (GravityLegacy.expire(server)) legacyGravityChanged(server);
        for (ChallengeKind kind : ChallengeKind.values()) available(server, kind);
    }
    public static ItemStack claim(MinecraftServer server, ChallengeData.Site site, UUID player) {
        // Gravity and Tempo crystals never come from this path.
        if (site.kind == ChallengeKind.GRAVITY || site.kind == ChallengeKind.TEMPO) return ItemStack.EMPTY;
        // The conditions short-circuit in order, so site.claim runs only for the canonical site
        // while the kind is free.
        if (isCanonical(server, site) && available(server, site.kind) && site.claim(player)) {
            TrialOfferings.consumeAttempt(site);
            ChallengeData.get(server).setDirty();
            Data data = Data.get(server); Lease lease = new Lease(UUID.randomUUID(), null, false);
            // The fresh lease is unheld and lasts one item lifetime; the returned stack carries
            // its serial.
            lease.deadline = now() + ITEM_LIFETIME; data.live.put(site.kind, lease); data.setDirty();
            ItemStack stack = new ItemStack(CrystalItems.CRYSTALS.get(site.kind.power)); stamp(stack, lease); return stack;
        }
        return ItemStack.EMPTY;
    }
    public static boolean evolve(ServerPlayer player, ChallengeData.Site trial, Power source, Power result) {
        MinecraftServer server = player.level().getServer();
        ChallengeKind sourceKind = ChallengeKind.forPower(source), resultKind = ChallengeKind.forPower(result);
        // The player must be the recorded evolver and a participant of the active canonical trial
        // for the result kind, and that kind must be free.
        if (sourceKind == null || resultKind == null || trial.kind != resultKind || !trial.active
                || !trial.participants.contains(player.getUUID()) || !player.getUUID().equals(trial.evolver)
                || !isCanonical(server, trial) || !available(server, resultKind)) return false;
        // available runs on the source kind first so that an expired source lease is gone before
        // it is read.
        available(server, sourceKind); Data data = Data.get(server); Lease original = data.live.get(sourceKind);
        boolean legacySource = source == Power.GRAVITY && GravityLegacy.hasEquipped(player);
        // The player must hold the source through its lease, unless the source is a legacy Gravity
        // crystal equipped by this player.
        if (!legacySource && (original == null || !player.getUUID().equals(original.equipped))) return false;
        PowerState state = PowerService.state(player); int slot = -1;
        // The slot stays -1 when none of the three slots owns the source; state.evolve then
        // decides the outcome.
        for (int i = 0; i < 3; i++) if (state.owned(i) == source) { slot = i; break; }
        if (!state.evolve(slot, source, result)) return false;
        // The result kind gets a new lease held by the player and is marked initialized, so the
        // one-time migration in available never runs for it.
        data.live.put(resultKind, new Lease(UUID.randomUUID(), player.getUUID(), false));
        data.initialized.add(resultKind);
        if (legacySource) { GravityLegacy.severed(player); legacyGravityChanged(server); }
        else destroy(server, sourceKind, original.serial);
        TrialOfferings.resetCycle(trial);
        ChallengeData.get(server).setDirty(); data.setDirty(); PowerData.get(server).setDirty(); return true;
    }
    private static final String TOKEN = "CrystalboundRelic", EXPIRES = "CrystalboundRelicExpires";
    /**
     * One day in milliseconds, 86,400,000.
     */
    public static final long ITEM_LIFETIME = 24L * 60 * 60 * 1000;
    /**
     * An optional per-thread time source; when it is absent, now reads the system clock.
     */
    private static final ThreadLocal<LongSupplier> CLOCK = new ThreadLocal<>();
    public static final int MAX_DISTANCE = 30000;
    /** Current time in milliseconds; withClock can replace it for the current thread. */
    public static long now() { LongSupplier clock = CLOCK.get(); return clock == null ? System.currentTimeMillis() : clock.getAsLong(); }
    public static void withClock(LongSupplier clock, Runnable action) {
        LongSupplier old = CLOCK.get(); CLOCK.set(clock);
        // The previous clock is restored in finally, so nested calls and exceptions leave the
        // thread as it was.
        try { action.run(); } finally { if (old == null) CLOCK.remove(); else CLOCK.set(old); }
    }
    private static UUID token(ItemStack stack) {
        try {
            // A missing tag reads as an empty string, which UUID.fromString rejects, so untokened
            // stacks yield null.
            return UUID.fromString(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr(TOKEN, ""));
        } catch (IllegalArgumentException ignored) { return null; }
    }
    public static boolean isPhysicalReference(MinecraftServer server, ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof CrystalItems.PowerCrystal crystal)) return false;
        ChallengeKind kind = ChallengeKind.forPower(crystal.power);
        // available runs first so an expired lease no longer counts.
        if (kind == null) return false; available(server, kind);
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (kind == ChallengeKind.GRAVITY && tag.contains("CrystalboundLegacyGravity")) return GravityLegacy.isPhysicalReference(server, stack);
        Lease lease = Data.get(server).live.get(kind); UUID serial = token(stack);
        // A stack counts only while its serial matches an unheld lease that has not reached its
        // deadline.
        return serial != null && lease != null && lease.equipped == null && lease.serial.equals(serial) && now() < lease.deadline;
    }
    private static void stamp(ItemStack stack, Lease lease) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString(TOKEN, lease.serial.toString());
        // A zero deadline, as on a held lease, removes the expiry tag instead of writing 0.
        if (lease.deadline > 0) tag.putLong(EXPIRES, lease.deadline);
        else tag.remove(EXPIRES);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
    public static ItemStack created(MinecraftServer server, ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof CrystalItems.PowerCrystal crystal)) return stack;
        ChallengeKind kind = ChallengeKind.forPower(crystal.power);
        if (kind == null) return stack;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Any stack already carrying relic markers is checked by sanitize rather than issued a new
        // lease.
        if (tag.contains(TOKEN) || tag.contains("CrystalboundLegacyGravity") || tag.contains(EXPIRES)) { sanitize(server, stack); return stack; }
        // A count of 0 makes the stack empty when the kind already has a lease.
        if (!available(server, kind)) { stack.setCount(0); return stack; }
        Data data = Data.get(server); Lease lease = new Lease(UUID.randomUUID(), null, false);
        lease.deadline = now() + ITEM_LIFETIME; data.live.put(kind, lease); data.initialized.add(kind); data.setDirty(); stamp(stack, lease); return stack;
    }
    /**
     * Returns true when the stack was emptied or its custom data changed.
     */
    public static boolean sanitize(MinecraftServer server, ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof CrystalItems.PowerCrystal crystal)) return false;
        ChallengeKind kind = ChallengeKind.forPower(crystal.power); if (kind == null) return false;
        if (kind == ChallengeKind.GRAVITY) { Boolean handled = GravityLegacy.sanitize(server, stack); if (handled != null) return handled; }
        CustomData before = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        Data data = Data.get(server); available(server, kind); Lease lease = data.live.get(kind); UUID id = token(stack); CompoundTag tag = before.copyTag();
        // A token expires the stack unless it matches the current unheld lease; an untokened stack
        // expires once the migration deadline has passed. A stack whose lease is now held by a
        // player is therefore emptied.
        boolean expired = (tag.contains(TOKEN) && (id == null || lease == null || !lease.serial.equals(id) || lease.equipped != null))
                || id == null && now() >= migrationDeadline(data, kind);
        if (expired) { stack.setCount(0); return true; }
        // Before the deadline an untokened stack adopts an unheld legacy lease, creating one if
        // the kind has none. Otherwise it is left unchanged when another lease exists.
        if (id == null && (lease == null || (lease.legacy && lease.equipped == null))) {
            if (lease == null) { lease = new Lease(UUID.randomUUID(), null, true); lease.deadline = migrationDeadline(data, kind); data.live.put(kind, lease); data.initialized.add(kind); data.setDirty(); }
            stamp(stack, lease);
        } else if (id != null) stamp(stack, lease);
        return !before.equals(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY));
    }
    public static boolean bind(ServerPlayer player, ItemStack stack, Power power) {
        // sanitize may empty an expired or mismatched stack, which the next check refuses.
        sanitize(player.level().getServer(), stack);
        if (stack.isEmpty()) return false;
        if (power == Power.GRAVITY) { GravityLegacy.BindResult old = GravityLegacy.bind(player, stack); if (old.handled()) return old.accepted(); }
        // Powers without a trial kind bind with no lease.
        ChallengeKind kind = ChallengeKind.forPower(power); if (kind == null) return true;
        MinecraftServer server = player.level().getServer(); Data data = Data.get(server); available(server, kind);
        Lease lease = data.live.get(kind); UUID id = token(stack);
        // An untokened stack creates a lease when there is none or takes over an unheld legacy
        // lease; any other existing lease refuses it.
        if (id == null) {
            if (lease == null) { lease = new Lease(UUID.randomUUID(), null, false); data.live.put(kind, lease); }
            else if (lease.legacy && lease.equipped == null) lease.legacy = false;
            else return false;
        } else if (lease == null || !lease.serial.equals(id)) return false;
        // A lease already held by another player is never transferred.
        if (lease.equipped != null && !lease.equipped.equals(player.getUUID())) return false;
        // Holding the lease clears the deadline so expiry stops while it is equipped.
        lease.equipped = player.getUUID(); lease.deadline = 0; stamp(stack, lease); data.setDirty(); return true;
    }
    public static void severed(ServerPlayer player, Power power) {
        if (power == Power.GRAVITY && GravityLegacy.severed(player)) {
            legacyGravityChanged(player.level().getServer());
            return;
        }
        ChallengeKind kind = ChallengeKind.forPower(power); if (kind == null) return;
        Data data = Data.get(player.level().getServer()); Lease lease = data.live.get(kind);
        // Only the holder's own lease is destroyed; otherwise nothing changes.
        if (lease != null && player.getUUID().equals(lease.equipped)) destroy(player.level().getServer(), kind, lease.serial);
    }
    /**
     * Builds the crystal a player gets back when the power leaves them, or EMPTY when another
     * player holds the lease.
     */
    public static ItemStack unbound(ServerPlayer player, Power power) {
        if (power == Power.GRAVITY) { ItemStack old = GravityLegacy.unbound(player); if (old != null) return old; }
        ChallengeKind kind = ChallengeKind.forPower(power);
        ItemStack stack = new ItemStack(CrystalItems.CRYSTALS.get(power)); if (kind == null) return stack;
        Data data = Data.get(player.level().getServer()); Lease lease = data.live.get(kind);
        // With no lease, a new unheld one is made and falls through to the release step below.
        if (lease == null) { lease = new Lease(UUID.randomUUID(), null, false); data.live.put(kind, lease); data.initialized.add(kind); }
        if (lease.equipped != null && !lease.equipped.equals(player.getUUID())) return ItemStack.EMPTY;
        // When the lease is already an unheld item with a deadline, the stack reuses that serial
        // and deadline, unless the deadline has passed, in which case the lease is destroyed.
        if (lease.equipped == null && lease.deadline > 0) {
            if (now() >= lease.deadline) { destroy(player.level().getServer(), kind, lease.serial); return ItemStack.EMPTY; }
            stamp(stack, lease); return stack;
        }
        // Otherwise the lease is released: it is no longer held or legacy, and it gets a full item
        // lifetime from now.
        lease.equipped = null; lease.legacy = false; lease.deadline = now() + ITEM_LIFETIME;
        stamp(stack, lease); data.setDirty(); return stack;
    }
    /** Saves the owner's constellation stars and mode on the lease the owner holds. */
    public static void rememberConstellation(ServerPlayer player) {
        rememberConstellation(player.level().getServer(), player.getUUID());
    }
    public static void rememberConstellation(MinecraftServer server, UUID owner) {
        PowerState state = PowerData.get(server).player(owner);
        if (!state.owns(Power.CONSTELLATION)) return;
        Data data = Data.get(server); Lease lease = data.live.get(ChallengeKind.CONSTELLATION);
        if (lease == null || !owner.equals(lease.equipped)) return;
        // Uses the same normalisation as load: five low bits plus bit 32. Data is marked dirty
        // only when the mask or mode changed.
        int mask = state.constellationMask() & 31 | 32, mode = state.constellationMode();
        if (lease.constellationStars != mask || lease.constellationMode != mode) {
            lease.constellationStars = mask; lease.constellationMode = mode; data.setDirty();
        }
    }

    /** Restores the saved constellation stars and mode to the player holding the lease. */
    public static void restoreConstellationMemory(ServerPlayer player) {
        Data data = Data.get(player.level().getServer());
        Lease lease = data.live.get(ChallengeKind.CONSTELLATION);
        if (lease == null || !player.getUUID().equals(lease.equipped)) return;
        PowerState state = PowerService.state(player);
        // A lease with stars below zero has nothing saved, so the full mask 63 and mode 0 are
        // used.
        state.restoreConstellation(lease.constellationStars < 0
                        ? 63 : lease.constellationStars, new int[6]);
        state.restoreConstellationMode(lease.constellationStars < 0
                ? 0 : lease.constellationMode);
        // Saving again immediately stores the normalised values of the restored state on the
        // lease.
        rememberConstellation(player);
        PowerData.get(player.level().getServer()).setDirty();
    }
    public static void destroyed(ItemEntity item) {
        // A removal reason that does not destroy the entity, such as unloading, keeps the lease; a
        // null reason is treated as destruction.
        Entity.RemovalReason reason = item.getRemovalReason(); if (reason != null && !reason.shouldDestroy()) return;
        RelicItems.destroyedContents(item);
        destroyedPhysical(item);
    }
    /**
     * Non-crystal stacks are ignored.
     */
    static void destroyedContained(
            ItemEntity carrier, ItemStack stack) {
        if (!(stack.getItem()
                instanceof CrystalItems.PowerCrystal)) return;
        // This temporary entity only gives destroyedPhysical a level, a position and the stack; it
        // is never added to the level here.
        ItemEntity item = new ItemEntity(carrier.level(),
                carrier.getX(), carrier.getY(),
                carrier.getZ(), stack);
        destroyedPhysical(item);
    }
    private static void destroyedPhysical(ItemEntity item) {
        // Legacy Gravity stacks are handled entirely by GravityLegacy when it reports them.
        if (GravityLegacy.destroyed(item)) return;
        if (!(item.level() instanceof ServerLevel level)
                || !(item.getItem().getItem()
                instanceof CrystalItems.PowerCrystal crystal))
            return;
        ChallengeKind kind = ChallengeKind.forPower(crystal.power); if (kind == null) return;
        UUID id = token(item.getItem()); Data data = Data.get(level.getServer()); available(level.getServer(), kind);
        // An untokened crystal counts as the item of an unheld legacy lease.
        Lease lease = data.live.get(kind); if (id == null && lease != null && lease.legacy && lease.equipped == null) id = lease.serial;
        // Held leases are never ended by an item; destroy then checks that the serial matches.
        if (id != null && lease != null && lease.equipped == null) destroy(level.getServer(), kind, id);
    }
    public static void destroy(MinecraftServer server, ChallengeKind kind, UUID serial) {
        Data data = Data.get(server); Lease lease = data.live.get(kind);
        // A stale copy whose serial no longer matches the current lease cannot end it.
        if (lease == null || !lease.serial.equals(serial)) return;
        data.live.remove(kind); data.rebuild.add(kind);
        ChallengeData.Site site = canonical(server, kind, null);
        // Resets the canonical site's progress, stage, participants and root health so the trial
        // starts over after rebuild.
        if (site != null) { site.waiting = false; site.active = false; site.restored = false; site.completed = false; site.wave = 0; site.puzzle = 0; site.ticks = 0; site.lamps = 0; site.mask = 0; site.pending = 0; TrialOfferings.resetCycle(site); site.stage = -1; site.readyAt = 0; site.participants.clear(); Arrays.fill(site.roots, ChallengeData.ROOT_HEALTH); ChallengeData.get(server).setDirty(); }
        data.setDirty();
    }
    /**
     * When legacy Gravity becomes available and no Gravity lease exists, Gravity is marked
     * initialized and flagged for rebuild. Initialized skips the one-time migration in available.
     */
    public static void legacyGravityChanged(MinecraftServer server) {
        if (!GravityLegacy.available(server)) return;
        Data data = Data.get(server); if (data.live.containsKey(ChallengeKind.GRAVITY)) return;
        data.initialized.add(ChallengeKind.GRAVITY); data.rebuild.add(ChallengeKind.GRAVITY);
        ChallengeData.Site site = canonical(server, ChallengeKind.GRAVITY, null);
        // Unlike destroy, this leaves the wave, lamps and roots of the site unchanged.
        if (site != null) { site.waiting = false; site.active = false; site.restored = false; site.completed = false; site.puzzle = 0; site.ticks = 0; site.mask = 0; site.pending = 0; TrialOfferings.resetCycle(site); site.stage = -1; site.readyAt = 0; site.participants.clear(); ChallengeData.get(server).setDirty(); }
        data.setDirty();
    }
    public static void rebuild(MinecraftServer server, ChallengeData.Site site) {
        Data data = Data.get(server);
        // Runs only for a flagged canonical site and returns early while collision recovery is
        // needed, so the flag stays set for a later call.
        if (!data.rebuild.contains(site.kind) || !isCanonical(server, site)) return;
        ServerLevel level = server.getLevel(site.kind.dimension()); if (level == null) return;
        if (ExistingTrialCollisionRecovery.needsRecovery(level, site)) return;
        AABB bounds = ChallengeService.bounds(site);
        // Loads every chunk under the bounds plus a margin of one chunk on each side before
        // placing blocks.
        for (int x = ((int) bounds.minX >> 4) - 1; x <= ((int) bounds.maxX >> 4) + 1; x++)
            for (int z = ((int) bounds.minZ >> 4) - 1; z <= ((int) bounds.maxZ >> 4) + 1; z++) level.getChunk(x, z);
        // Flag 2 sends block changes to clients without neighbour updates.
        ChallengeLayout.build(site.kind, site.origin, (pos, state) -> level.setBlock(pos, state, 2));
        if (site.kind == ChallengeKind.USURPER) {
            VaultTrial.entrance(
                    VaultArchitecture.shaft(site.origin),
                    VaultArchitecture.entranceY(level, site),
                    (pos, state) -> level.setBlock(pos, state, 2));
            site.layoutVersion = 7;
            VaultArchitecture.vaultGate(level, site, false);
            VaultArchitecture.access(level, site);
            ChallengeData.get(server).setDirty();
        }
        // The Shadow exit portal is reopened only while some journey still points at this site.
        if (site.kind == ChallengeKind.SHADOW && ChallengeData.get(server).journeys.values().stream().anyMatch(j -> j.site().equals(site.key()))) ChallengePortals.openExit(level, site);
        // The flag is cleared last, after all building succeeded.
        data.rebuild.remove(site.kind); data.setDirty();
    }
    public static List<ItemStack> bonus(RandomSource random) {
        // Gives 3 to 6 diamonds, 4 to 8 ender pearls, and a 1-in-20 chance of one ancient debris.
        ArrayList<ItemStack> items = new ArrayList<>(); items.add(new ItemStack(Items.DIAMOND, 3 + random.nextInt(4))); items.add(new ItemStack(Items.ENDER_PEARL, 4 + random.nextInt(5)));
        if (random.nextInt(20) == 0) items.add(new ItemStack(Items.ANCIENT_DEBRIS)); return items;
    }
    public static void register() {
        ServerChunkEvents.CHUNK_LOAD.register(TrialSitePreservation::rememberLoaded);
        ServerLifecycleEvents.SERVER_STARTED.register(server -> { Data data = Data.get(server); GravityLegacy.prepare(server);
            // Fixes the canonical site of each kind. A lease whose holder no longer has the power
            // becomes an unheld legacy lease on the migration deadline.
            for (ChallengeKind kind : ChallengeKind.values()) { canonical(server, kind, null); Lease lease = data.live.get(kind);
                if (lease != null && lease.equipped != null && !PowerData.get(server).equippedOwners(kind.power).contains(lease.equipped)) { lease.equipped = null; lease.legacy = true; lease.deadline = migrationDeadline(data, kind); data.setDirty(); } }
            // Expiry runs after the leases are adjusted so their new deadlines apply at once.
            expire(server);
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> { if (server.getTickCount() % 20 == 0) expire(server); });
        RelicItems.register();
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // The static generation maps are cleared so a later server in the same process starts
            // without stale sites.
            GENERATION_SITES.clear();
            GENERATION_ENTRANCES.clear();
            ChallengeLandPlacement.clear();
        });
        // Only entities removed as KILLED count as destroyed crystals.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> { if (entity instanceof ItemEntity item && entity.getRemovalReason() == Entity.RemovalReason.KILLED) destroyed(item); });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> { ServerPlayer p = handler.getPlayer(); Data data = Data.get(server);
            for (ChallengeKind kind : ChallengeKind.values()) {
                // A joining player who owns a power gets a new lease when none exists, or takes
                // over an unheld legacy lease. Leases held by others, and unheld non-legacy ones,
                // are left as they are.
                if (PowerService.state(p).owns(kind.power) && (kind != ChallengeKind.GRAVITY || GravityLegacy.available(server))) { available(server, kind); Lease lease = data.live.get(kind); if (lease == null) { lease = new Lease(UUID.randomUUID(), p.getUUID(), false); data.live.put(kind, lease); } else if (lease.legacy && lease.equipped == null) { lease.equipped = p.getUUID(); lease.deadline = 0; lease.legacy = false; } data.setDirty(); }
            }
        });
    }

    private ChallengeRelics() {}
}
