/*
 * Moves the ring-generated positions of challenge structures so that overworld kinds sit on dry,
 * non-ocean ground and different kinds keep apart. A generator is bound to a structure state with
 * bindGenerator; coordinate then captures that state's ring futures in a Cohort, and install swaps
 * each ring future for one that waits for every raw ring, runs relocateAll and publishes the plan
 * to PLANS for plannedGeneration. relocateAll reserves remembered positions first, then places
 * each remaining kind in enum order: the initial chunk, then square rings out to SEARCH_LIMIT
 * blocks, then seeded random samples. Terrain objects cache column surfaces and per-candidate
 * results and are shared per RandomState and generator.
 */
package com.symetec.crystalbound.challenge;

import com.symetec.crystalbound.Crystalbound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

public final class ChallengeLandPlacement {
    public static final TagKey<Biome> LAND = TagKey.create(Registries.BIOME, Crystalbound.id("trial_land"));
    /**
     * Largest half-width, in blocks, of the square rings that choose and legacyChoose search
     * around the initial position.
     */
    public static final int SEARCH_LIMIT = 8192;
    /**
     * Blocks of gap that Footprint.separated adds to one box before testing overlap with another.
     */
    public static final int CLEARANCE = 16;
    /**
     * Minimum distance in blocks between the centres of two different kinds in the same dimension,
     * compared squared in separatedTrials.
     */
    public static final int MIN_SEPARATION = 5000;
    /**
     * Cap on positions tried by the ring search, counting the initial one.
     */
    private static final int MAX_CANDIDATES = 8192;

    /**
     * Inclusive block offsets of a structure's box from its centre column.
     */
    public record Footprint(int minX, int minZ, int maxX, int maxZ) {
        public boolean contains(int dx, int dz) {
            return dx >= minX && dx <= maxX && dz >= minZ && dz <= maxZ;
        }

        /**
         * True when the two boxes, each shifted to its centre and one grown by clearance, fail to
         * overlap on at least one axis; long arithmetic keeps sums near the int limits from
         * wrapping. Example on x: this box at x=0 with maxX 49, other at ox=110 with minX -41
         * gives 0+49+16=65 < 69, so they are separated; at ox=100 the test is 65 < 59 and fails.
         */
        public boolean separated(int x, int z, Footprint other, int ox, int oz, int clearance) {
            return (long) x + maxX + clearance < (long) ox + other.minX
                    || (long) ox + other.maxX + clearance < (long) x + minX
                    || (long) z + maxZ + clearance < (long) oz + other.minZ
                    || (long) oz + other.maxZ + clearance < (long) z + minZ;
        }
    }
    /**
     * TEMPO gets a 21×21 box; every other kind spans x -41..49 and z -41..42, with USURPER
     * starting at z -61 and SHADOW and USURPER reaching z 89.
     */
    public static Footprint footprint(ChallengeKind kind) {
        return switch (kind) {
            case TEMPO -> new Footprint(-10, -10, 10, 10);
            default -> new Footprint(
                    -41, kind == ChallengeKind.USURPER ? -61 : -41, 49,
                    kind == ChallengeKind.SHADOW || kind == ChallengeKind.USURPER ? 89 : 42);
        };
    }

    /**
     * A kind never conflicts with itself or with a kind in another dimension; otherwise both the
     * centre distance and the box clearance must hold. Example: centres 3000 and 4000 blocks apart
     * give 25,000,000, which just meets 5000 squared.
     */
    public static boolean separatedTrials(
            ChallengeKind kind, int x, int z, ChallengeKind other, int ox, int oz) {
        if (kind == other || !kind.dimension().equals(other.dimension())) return true;
        double dx = (double) x - ox, dz = (double) z - oz;
        return dx * dx + dz * dz >= (double) MIN_SEPARATION * MIN_SEPARATION
                && footprint(kind).separated(x, z, footprint(other), ox, oz, CLEARANCE);
    }

    /**
     * Second ocean tag that ocean checks besides the vanilla IS_OCEAN tag.
     */
    private static final TagKey<Biome> COMMON_OCEAN =
            TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("c", "is_ocean"));

    @FunctionalInterface
    public interface ColumnSource {
        NoiseColumn column(int x, int z);
    }

    /**
     * Surface height of a column and whether ChallengeTerrainSampler judged it dry.
     */
    private record Surface(int y, boolean dry) {}

    /**
     * Centre block of a kind that is already remembered or placed; later candidates must keep
     * clear of it.
     */
    private record Reservation(ChallengeKind kind, int x, int z) {}

    /**
     * Key for memoising the full dry scan of one kind at one centre.
     */
    private record Candidate(ChallengeKind kind, int x, int z) {}

    /**
     * Generator bound to a structure state, with height limits built from its minimum Y and
     * generation depth.
     */
    private record Generator(ChunkGenerator generator, LevelHeightAccessor height) {}

    /**
     * A Terrain is reused only for the same generator instance and the same minimum Y and height.
     */
    private record TerrainCache(ChunkGenerator generator, int minY, int height, Terrain terrain) {}

    /**
     * Everything coordinate captured for one structure state so install can run again: raw holds
     * the original ring futures, rings is the live map whose entries install overwrites, and
     * revision counts installs so only the newest one publishes.
     */
    private record Cohort(
            long seed,
            BiomeSource source,
            RandomState random,
            Map<ChallengeKind, ConcentricRingsStructurePlacement> placements,
            Map<ChallengeKind, CompletableFuture<List<ChunkPos>>> raw,
            Map<ConcentricRingsStructurePlacement, CompletableFuture<List<ChunkPos>>> rings,
            Terrain terrain,
            AtomicLong revision
    ) {}

    /**
     * Weak keys let an entry go once its structure state is no longer referenced elsewhere.
     */
    private static final Map<ChunkGeneratorStructureState, Generator> GENERATORS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ChunkGeneratorStructureState, Cohort> COHORTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /// Latest published plans, keyed weakly by RandomState.
    private static final Map<RandomState, Map<ChallengeKind, List<ChunkPos>>> PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /// Up to four terrain caches per RandomState, for the 16 most recently used states.
    private static final Map<RandomState, List<TerrainCache>> TERRAIN_CACHES =
            Collections.synchronizedMap(new LinkedHashMap<RandomState, List<TerrainCache>>(16, 0.75f, true) {
                // With access order on, the least recently used RandomState is evicted when a 17th
                // is added.
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<RandomState, List<TerrainCache>> eldest) {
                    return size() > 16;
                }
            });

    /**
     * Must run before coordinate for the same state; without it the cohort has no Terrain and land
     * checks fall back to biome-only landFootprint.
     */
    public static void bindGenerator(ChunkGeneratorStructureState state, ChunkGenerator generator) {
        GENERATORS.put(state, new Generator(generator, LevelHeightAccessor.create(generator.getMinY(), generator.getGenDepth())));
    }

    public static boolean ocean(Holder<Biome> biome) {
        return biome.is(BiomeTags.IS_OCEAN) || biome.is(COMMON_OCEAN);
    }

    /**
     * Only overworld kinds are held to land rules; every other kind passes the footprint checks.
     */
    public static boolean landTrial(ChallengeKind kind) {
        return kind.dimension() == Level.OVERWORLD;
    }

    /**
     * Probes the biome of every 4-block quart cell covering the box at quart Y 16 (block 64).
     * Example: TEMPO at x=0 covers quarts -3..2 on each axis, 36 lookups in all.
     */
    public static boolean landFootprint(ChallengeKind kind, int x, int z, BiomeResolver resolver) {
        if (!landTrial(kind)) return true;
        Footprint bounds = footprint(kind);
        for (int qx = QuartPos.fromBlock(x + bounds.minX()); qx <= QuartPos.fromBlock(x + bounds.maxX()); qx++) {
            for (int qz = QuartPos.fromBlock(z + bounds.minZ()); qz <= QuartPos.fromBlock(z + bounds.maxZ()); qz++) {
                if (ocean(resolver.getNoiseBiome(qx, 16, qz))) return false;
            }
        }
        return true;
    }

    public static boolean dryFootprint(
            ChallengeKind kind, int x, int z, BiomeResolver resolver,
            ChunkGenerator generator, LevelHeightAccessor height, RandomState random) {
        // Non-overworld kinds return early, before any Terrain is looked up or built.
        return !landTrial(kind) || dryFootprint(kind, x, z, resolver, terrain(generator, height, random));
    }

    public static boolean dryFootprint(
            ChallengeKind kind, int x, int z, BiomeResolver resolver,
            LevelHeightAccessor height, ColumnSource columns) {
        // Builds a fresh Terrain on each call, so surface and candidate caches are not kept
        // between calls.
        if (!landTrial(kind)) return true;
        return dryFootprint(kind, x, z, resolver, new Terrain(height, columns));
    }

    /**
     * surfaces is bounded to 32768 columns; candidates has no bound and lives as long as the
     * Terrain.
     */
    private static final class Terrain {
        final LevelHeightAccessor height;
        final ColumnSource columns;
        final ChallengeTerrainSampler nativeSampler;
        final Map<Candidate, Boolean> candidates = new HashMap<>();
        /// Bounded LRU cache of sampled column surfaces.
        final Map<Long, Surface> surfaces = new LinkedHashMap<>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Surface> eldest) {
                return size() > 32768;
            }
        };

        Terrain(LevelHeightAccessor height, ColumnSource columns) {
            this(height, columns, null);
        }

        Terrain(
                LevelHeightAccessor height, ColumnSource columns,
                ChallengeTerrainSampler nativeSampler) {
            this.height = height;
            this.columns = columns;
            this.nativeSampler = nativeSampler;
        }

        /**
         * On a miss with a native sampler, one call fills the whole 16×16 tile it returns and then
         * reads the requested column back from the map; without one, a single column is sampled.
         */
        Surface surface(int x, int z) {
            // x goes in the high 32 bits and z in the low; masking z stops a negative z from
            // sign-extending over x. Example: x=1, z=-1 gives 0x1_FFFFFFFF.
            long key = (long) x << 32 ^ (z & 0xffff_ffffL);
            Surface known = surfaces.get(key);
            if (known != null) return known;
            if (nativeSampler != null) {
                var tile = nativeSampler.sampleTile(x, z);
                for (int dx = 0; dx < 16; dx++) {
                    for (int dz = 0; dz < 16; dz++) {
                        var sampled = tile.surface(tile.minX() + dx, tile.minZ() + dz);
                        // Because & binds tighter than ^, this packs the key exactly as the line
                        // that builds key does.
                        surfaces.put((long) (tile.minX() + dx) << 32 ^ (tile.minZ() + dz) & 0xffff_ffffL,
                                new Surface(sampled.y(), sampled.dry()));
                    }
                }
                return surfaces.get(key);
            }
            var sampled = ChallengeTerrainSampler.columnSurface(columns.column(x, z), height);
            Surface result = new Surface(sampled.y(), sampled.dry());
            surfaces.put(key, result);
            return result;
        }
    }

    private static Terrain terrain(
            ChunkGenerator generator, LevelHeightAccessor height, RandomState random) {
        // Only noise-based generators get cached, native-sampled terrain; any other generator gets
        // a new uncached Terrain on each call.
        if (generator instanceof NoiseBasedChunkGenerator nativeGenerator) {
            // Collections.synchronizedMap locks on the wrapper itself, so holding it makes the
            // lookup and the list changes atomic with respect to other map calls.
            synchronized (TERRAIN_CACHES) {
                List<TerrainCache> caches = TERRAIN_CACHES.computeIfAbsent(random, ignored -> new ArrayList<>());
                for (TerrainCache cached : caches) {
                    if (cached.generator == generator
                            && cached.minY == height.getMinY() && cached.height == height.getHeight()) return cached.terrain;
                }
                // Height limits are rebuilt from the two numbers so the cached Terrain does not
                // hold the caller's accessor.
                LevelHeightAccessor limits = LevelHeightAccessor.create(height.getMinY(), height.getHeight());
                Terrain terrain = new Terrain(
                        limits, (x, z) -> generator.getBaseColumn(x, z, limits, random),
                        new ChallengeTerrainSampler(nativeGenerator, limits, random));
                // At most four Terrains per RandomState; the oldest one added is dropped first.
                if (caches.size() >= 4) caches.removeFirst();
                caches.add(new TerrainCache(generator, height.getMinY(), height.getHeight(), terrain));
                return terrain;
            }
        }
        return new Terrain(height, (x, z) -> generator.getBaseColumn(x, z, height, random));
    }

    private static boolean dryFootprint(ChallengeKind kind, int x, int z, BiomeResolver resolver, Terrain terrain) {
        // The caches are shared between world-gen workers; each check holds the terrain lock.
        synchronized (terrain) {
            // Order of checks: quart biomes at Y 64, then biomes at the actual surface of nine
            // columns, then the memoised full scan; the first two steps are not memoised.
            if (!landFootprint(kind, x, z, resolver)) return false;
            Footprint bounds = footprint(kind);
            // Check the surface biome at the centre and edge columns before the full scan.
            for (int dx : new int[] { 0, bounds.minX(), bounds.maxX() })
                for (int dz : new int[] { 0, bounds.minZ(), bounds.maxZ() }) {
                    Surface surface = terrain.surface(x + dx, z + dz);
                    // Tests the biome at the sampled surface height, which can differ from the
                    // fixed Y used by landFootprint.
                    if (ocean(resolver.getNoiseBiome(
                            QuartPos.fromBlock(x + dx), QuartPos.fromBlock(surface.y), QuartPos.fromBlock(z + dz))))
                        return false;
                }
            Candidate key = new Candidate(kind, x, z);
            Boolean known = terrain.candidates.get(key);
            if (known != null) return known;
            boolean result = scanDryFootprint(kind, x, z, terrain);
            terrain.candidates.put(key, result);
            return result;
        }
    }

    /**
     * Probes the centre, edge and corner columns first for a quick rejection, then checks every
     * column of the box. Example: TEMPO scans 21×21=441 columns, most other kinds 91×84=7644.
     */
    private static boolean scanDryFootprint(ChallengeKind kind, int x, int z, Terrain terrain) {
        Footprint b = footprint(kind);
        for (int dx : new int[] { 0, b.minX(), b.maxX() })
            for (int dz : new int[] { 0, b.minZ(), b.maxZ() }) {
                Surface surface = terrain.surface(x + dx, z + dz);
                if (!surface.dry) return false;
            }
        int lowest = Integer.MAX_VALUE, highest = Integer.MIN_VALUE;
        for (int dx = b.minX(); dx <= b.maxX(); dx++)
        for (int dz = b.minZ(); dz <= b.maxZ(); dz++) {
            Surface surface = terrain.surface(x + dx, z + dz);
            if (!surface.dry) return false;
            // CONSTELLATION also needs a flat site: its surface heights may spread at most 18
            // blocks. Example: lowest 60 and highest 79 differ by 19 and fail.
            if (kind == ChallengeKind.CONSTELLATION) {
                lowest = Math.min(lowest, surface.y);
                highest = Math.max(highest, surface.y);
                if (highest - lowest > 18) return false;
            }
        }
        return true;
    }

    public static void coordinate(ChunkGeneratorStructureState state, long seed, BiomeSource source,
            RandomState random, Map<ChallengeKind, ConcentricRingsStructurePlacement> placements,
            Map<ConcentricRingsStructurePlacement, CompletableFuture<List<ChunkPos>>> rings) {
        // Returns without touching rings when no placement is given or none of them has a ring
        // future yet.
        if (placements.isEmpty()) return;
        EnumMap<ChallengeKind, CompletableFuture<List<ChunkPos>>> nativeFutures =
                new EnumMap<>(ChallengeKind.class);
        placements.forEach((kind, placement) -> {
            CompletableFuture<List<ChunkPos>> future = rings.get(placement);
            if (future != null) nativeFutures.put(kind, future);
        });
        if (nativeFutures.isEmpty()) return;
        Generator generator = GENERATORS.get(state);
        Terrain terrain = generator == null
                ? null : terrain(generator.generator, generator.height, random);
        // Placements are copied into an EnumMap so later changes to the caller's map do not alter
        // the cohort.
        Cohort cohort = new Cohort(seed, source, random,
                new EnumMap<>(placements), nativeFutures, rings, terrain, new AtomicLong());
        COHORTS.put(state, cohort);
        install(cohort);
    }

    /**
     * Snapshot of the positions ChallengeRelics remembers for this seed; kinds with no remembered
     * position are left out.
     */
    private static EnumMap<ChallengeKind, BlockPos> remembered(long seed) {
        EnumMap<ChallengeKind, BlockPos> snapshot = new EnumMap<>(ChallengeKind.class);
        for (ChallengeKind kind : ChallengeKind.values()) {
            BlockPos pos = ChallengeRelics.rememberedGeneration(seed, kind);
            if (pos != null) snapshot.put(kind, pos);
        }
        return snapshot;
    }

    /**
     * Each call bumps the revision and takes the remembered snapshot now, not when the rings
     * finish.
     */
    private static void install(Cohort cohort) {
        long revision = cohort.revision.incrementAndGet();
        EnumMap<ChallengeKind, BlockPos> saved = remembered(cohort.seed);
        CompletableFuture<Map<ChallengeKind, List<ChunkPos>>> planned =
                CompletableFuture.allOf(cohort.raw.values().toArray(CompletableFuture[]::new))
                        .thenApply(ignored -> {
                            EnumMap<ChallengeKind, List<ChunkPos>> raw = new EnumMap<>(ChallengeKind.class);
                            // join does not block here because allOf has already completed.
                            cohort.raw.forEach((kind, future) -> raw.put(kind, future.join()));
                            // Only the latest revision publishes its plan.
                            Map<ChallengeKind, List<ChunkPos>> result;
                            // Locking on the cohort runs relocateAll for one cohort at a time and
                            // makes the revision test and publish atomic with the swap of ring
                            // futures below.
                            synchronized (cohort) {
                                result = relocateAll(cohort.seed, raw, cohort.source, cohort.random,
                                        cohort.terrain, saved, false);
                                // A superseded revision still hands its result to the futures
                                // built from it, but it no longer publishes to PLANS.
                                if (cohort.revision.get() == revision) PLANS.put(cohort.random, result);
                            }
                            return result;
                        });
        synchronized (cohort) {
            // Each ring entry is replaced by a future that yields only its own kind's list, and
            // only when no newer install has started.
            if (cohort.revision.get() == revision) cohort.placements.forEach((kind, placement) -> {
                if (cohort.raw.containsKey(kind)) cohort.rings.put(placement,
                        planned.thenApply(result -> result.get(kind)));
            });
        }
    }

    public static void refreshReservations(ChunkGeneratorStructureState state) {
        // Does nothing unless coordinate has registered a cohort for this state; otherwise it
        // re-snapshots remembered positions and replaces the ring futures again.
        Cohort cohort = COHORTS.get(state);
        if (cohort != null) install(cohort);
    }

    /// Union of the legacy plans, with and without remembered positions, and the raw ring positions.
    public static java.util.Map<ChallengeKind, List<ChunkPos>> legacyCandidates(ChunkGeneratorStructureState state) {
        Cohort cohort = COHORTS.get(state);
        if (cohort == null) return Map.of();
        // Blocks the calling thread until every raw ring future has completed.
        CompletableFuture.allOf(cohort.raw.values().toArray(CompletableFuture[]::new)).join();
        EnumMap<ChallengeKind, List<ChunkPos>> raw = new EnumMap<>(ChallengeKind.class);
        cohort.raw.forEach((kind, future) -> raw.put(kind, future.join()));
        java.util.Map<ChallengeKind, List<ChunkPos>> result;
        synchronized (cohort) {
            EnumMap<ChallengeKind, BlockPos> reservations = remembered(cohort.seed);
            EnumMap<ChallengeKind, BlockPos> legacyAnchors = new EnumMap<>(ChallengeKind.class);
            result = new EnumMap<>(ChallengeKind.class);
            // Two legacy passes: one anchored on remembered positions, one with no anchors.
            for (var anchors : List.of(reservations, legacyAnchors)) {
                Map<ChallengeKind, List<ChunkPos>> plan = relocateAll(
                        cohort.seed, raw, cohort.source, cohort.random, cohort.terrain, anchors, true);
                plan.forEach((kind, positions) -> {
                    LinkedHashSet<ChunkPos> all = new LinkedHashSet<>(
                            result.getOrDefault(kind, List.of()));
                    all.addAll(positions);
                    result.put(kind, List.copyOf(all));
                });
            }
            // Raw positions are merged last; the LinkedHashSet drops duplicates and keeps the
            // first-seen order, so relocated positions come before raw ones.
            raw.forEach((kind, positions) -> {
                LinkedHashSet<ChunkPos> all = new LinkedHashSet<>(result.getOrDefault(kind, List.of()));
                all.addAll(positions);
                result.put(kind, List.copyOf(all));
            });
        }
        return Collections.unmodifiableMap(result);
    }

    /// Remembered positions are reserved first, then the remaining kinds are placed in order.
    public static Map<ChallengeKind, List<ChunkPos>> relocateAll(long seed,
            Map<ChallengeKind, List<ChunkPos>> positions, BiomeSource source,
            RandomState random, ChunkGenerator generator, LevelHeightAccessor height) {
        Terrain terrain = generator == null ? null : terrain(generator, height, random);
        return relocateAll(seed, positions, source, random, terrain, remembered(seed), false);
    }

    private static Map<ChallengeKind, List<ChunkPos>> relocateAll(long seed,
            Map<ChallengeKind, List<ChunkPos>> positions, BiomeSource source,
            RandomState random, Terrain terrain, Map<ChallengeKind, BlockPos> saved, boolean legacy) {
        EnumMap<ChallengeKind, List<ChunkPos>> result = new EnumMap<>(ChallengeKind.class);
        ArrayList<Reservation> reserved = new ArrayList<>();

        // All remembered positions are reserved before placing anything, so a kind placed early
        // still keeps clear of a remembered kind that comes later in enum order.
        for (ChallengeKind kind : ChallengeKind.values()) {
            BlockPos remembered = saved.get(kind);
            if (remembered != null) reserved.add(new Reservation(kind, remembered.getX(), remembered.getZ()));
        }

        BiomeResolver resolver = source.createCachingResolver(random);
        // Decided once from every biome the source can produce.
        boolean allOcean = source.possibleBiomes().stream().allMatch(ChallengeLandPlacement::ocean);
        for (ChallengeKind kind : ChallengeKind.values()) {
            List<ChunkPos> raw = positions.get(kind);
            // Kinds missing from positions are missing from the result as well.
            if (raw == null) continue;
            BlockPos remembered = saved.get(kind);
            if (remembered != null) {
                // A remembered position wins over whatever the rings produced.
                result.put(kind, List.of(ChunkPos.containing(remembered)));
                continue;
            }
            // Only single-position lists are relocated; empty lists and lists with two or more
            // entries pass through unchanged.
            if (raw.size() != 1) {
                result.put(kind, raw);
                continue;
            }

            ChunkPos initial = raw.getFirst();
            // SHADOW is pulled radially onto a 10000-block circle when its ring centre lies
            // outside 8000–12000 blocks. Example: middle block (3000, 4000) has radius 5000 and
            // moves to (6000, 8000); a centre within 1 block of the origin goes to (10000, 0).
            if (kind == ChallengeKind.SHADOW) {
                double x = initial.getMiddleBlockX(), z = initial.getMiddleBlockZ(), radius = Math.hypot(x, z);
                if (radius < 8000.0 || radius > 12000.0) {
                    if (radius < 1.0) { x = 10000.0; z = 0.0; radius = x; }
                    initial = ChunkPos.containing(BlockPos.containing(
                            x * 10000.0 / radius, 0,
                            z * 10000.0 / radius));
                }
            }
            // No land trial can be placed in a world whose biomes are all ocean.
            if (landTrial(kind) && allOcean) {
                result.put(kind, List.of());
                continue;
            }
            ChunkPos selected = legacy
                    ? legacyChoose(kind, initial, resolver, terrain, reserved)
                    : choose(seed, kind, initial, resolver, terrain, reserved);
            // A kind with no suitable spot gets an empty list and reserves nothing.
            if (selected == null) {
                result.put(kind, List.of());
            } else {
                result.put(kind, List.of(selected));
                // Reservations use the chunk's middle block, matching the centres tested by
                // suitable.
                reserved.add(new Reservation(kind, selected.getMiddleBlockX(), selected.getMiddleBlockZ()));
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Tries the initial chunk first, then the perimeter of growing squares. Example: at distance
     * 64 with stride 64 each side tests along -64 and 0, giving 8 candidates; rings step 64 up to
     * 1024 blocks, then 256 up to 8192, for at most 5233 positions, below MAX_CANDIDATES.
     */
    private static ChunkPos choose(long seed, ChallengeKind kind, ChunkPos initial, BiomeResolver resolver,
            Terrain terrain, List<Reservation> reserved) {
        if (suitable(kind, initial, resolver, terrain, reserved)) return initial;
        int attempted = 1;
        for (int distance = 64; distance <= SEARCH_LIMIT && attempted < MAX_CANDIDATES;
             distance += distance < 1024 ? 64 : 256) {
            int stride = distance <= 1024 ? 64 : 256;
            for (int side = 0; side < 4 && attempted < MAX_CANDIDATES; side++)
            for (int along = -distance; along < distance && attempted < MAX_CANDIDATES; along += stride) {
                int dx = switch (side) {
                    case 0 -> along;
                    case 1 -> distance;
                    case 2 -> -along;
                    default -> -distance;
                };
                int dz = switch (side) {
                    case 0 -> -distance;
                    case 1 -> along;
                    case 2 -> distance;
                    default -> -along;
                };
                // Dividing the block offset by 16 gives a chunk offset; every distance and along
                // value here is a multiple of 64, so nothing is truncated.
                ChunkPos candidate = new ChunkPos(initial.x() + dx / 16, initial.z() + dz / 16);
                attempted++;
                if (suitable(kind, candidate, resolver, terrain, reserved)) return candidate;
            }
        }

        // Fall back to seeded random samples spread over a disc around the origin.
        Random search = new Random(seed ^ ((long) kind.id.hashCode() << 32) ^ 0x747269616c356bL);
        for (int attempt = 0; attempt < 2048; attempt++) {
            double angle = search.nextDouble() * Math.PI * 2.0;
            // Taking the square root of the random draw spreads samples evenly by area over a disc
            // of radius 29900 blocks.
            double radius = Math.sqrt(search.nextDouble()) * 29900.0;
            ChunkPos candidate = ChunkPos.containing(BlockPos.containing(
                    Math.cos(angle) * radius, 0, Math.sin(angle) * radius));
            if (suitable(kind, candidate, resolver, terrain, reserved)) return candidate;
        }
        return null;
    }

    /**
     * Checks in order: allowed range, separation from every reservation, then the land test, which
     * is dry when a Terrain exists and biome-only otherwise.
     */
    private static boolean suitable(ChallengeKind kind, ChunkPos pos, BiomeResolver resolver,
            Terrain terrain, List<Reservation> reserved) {
        int x = pos.getMiddleBlockX(), z = pos.getMiddleBlockZ();
        if (!ChallengeRelics.inRange(x, z)) return false;
        for (Reservation other : reserved) {
            if (!separatedTrials(kind, x, z, other.kind, other.x, other.z)) return false;
        }
        return !landTrial(kind)
                || (terrain == null
                ? landFootprint(kind, x, z, resolver) : dryFootprint(kind, x, z, resolver, terrain));
    }

    // Legacy rule: footprints only need clearance from other reservations in the same
    // dimension, with no minimum distance and no random fallback search.
    private static ChunkPos legacyChoose(ChallengeKind kind, ChunkPos initial, BiomeResolver resolver,
            Terrain terrain, List<Reservation> reserved) {
        // Same ring schedule as choose, but without the random fallback and using legacySuitable.
        if (legacySuitable(kind, initial, resolver, terrain, reserved)) return initial;
        int attempted = 1;
        for (int distance = 64; distance <= SEARCH_LIMIT && attempted < MAX_CANDIDATES;
             distance += distance < 1024 ? 64 : 256) {
            int stride = distance <= 1024 ? 64 : 256;
            for (int side = 0; side < 4 && attempted < MAX_CANDIDATES; side++)
            for (int along = -distance; along < distance && attempted < MAX_CANDIDATES; along += stride) {
                int dx = switch (side) {
                    case 0 -> along; case 1 -> distance; case 2 -> -along; default -> -distance;
                };
                int dz = switch (side) {
                    case 0 -> -distance; case 1 -> along; case 2 -> distance; default -> -along;
                };
                ChunkPos candidate = new ChunkPos(initial.x() + dx / 16, initial.z() + dz / 16);
                attempted++;
                if (legacySuitable(kind, candidate, resolver, terrain, reserved)) return candidate;
            }
        }
        return null;
    }

    private static boolean legacySuitable(ChallengeKind kind, ChunkPos pos, BiomeResolver resolver,
            Terrain terrain, List<Reservation> reserved) {
        int x = pos.getMiddleBlockX(), z = pos.getMiddleBlockZ();
        // Differs from suitable only in dropping MIN_SEPARATION; box clearance still applies
        // within a dimension.
        if (!ChallengeRelics.inRange(x, z)) return false;
        for (Reservation other : reserved) {
            if (other.kind != kind && other.kind.dimension().equals(kind.dimension())
                    && !footprint(kind).separated(x, z, footprint(other.kind), other.x, other.z, CLEARANCE))
                return false;
        }
        return !landTrial(kind) || (terrain != null
                ? dryFootprint(kind, x, z, resolver, terrain)
                : landFootprint(kind, x, z, resolver));
    }

    /// Relocates the positions of a single kind.
    public static List<ChunkPos> relocate(ChallengeKind kind, long seed, List<ChunkPos> positions, BiomeSource source, RandomState random) {
        // Runs with no generator, so the land test is biome-only, while remembered positions for
        // the seed still take precedence.
        return relocateAll(seed, Map.of(kind, positions), source, random, null, null).get(kind);
    }

    /**
     * Returns the middle block, at Y 0, of the first planned chunk, or null when no plan has been
     * published for this RandomState or the kind's list is missing or empty.
     */
    public static BlockPos plannedGeneration(RandomState random, ChallengeKind kind) {
        Map<ChallengeKind, List<ChunkPos>> plan = PLANS.get(random);
        List<ChunkPos> positions = plan == null ? null : plan.get(kind);
        return positions == null || positions.isEmpty() ? null
                : new BlockPos(positions.getFirst().getMiddleBlockX(), 0, positions.getFirst().getMiddleBlockZ());
    }

    /**
     * After clearing, refreshReservations does nothing until coordinate registers the state again.
     */
    public static void clear() { GENERATORS.clear(); COHORTS.clear(); PLANS.clear(); TERRAIN_CACHES.clear(); }

    private ChallengeLandPlacement() {}
}
