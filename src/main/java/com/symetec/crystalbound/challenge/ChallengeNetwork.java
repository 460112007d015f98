/*
 * Handles the server side of trial networking: it registers the payload types, answers client
 * requests, and pushes location hints and HUD state to players. A request carrying a valid
 * trial-kind index runs locate, which applies a per-player cooldown, finds or recovers a site,
 * records it as discovered and sends a hint snapshot. Any other index only resends the snapshot.
 * HUD status is rebuilt per player from the active sites and sent when it changes or on every
 * twentieth server tick. Two static maps keyed by player UUID hold the shared state, and clear
 * empties both.
 */
package com.symetec.crystalbound.challenge;

import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.challenge.ChallengeData.Site;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;

public final class ChallengeNetwork {
    public static final Type<Snapshot> SNAPSHOT = new Type<>(Crystalbound.id("challenge_snapshot_v2"));
    public static final Type<Request> REQUEST = new Type<>(Crystalbound.id("challenge_request"));
    public static final Type<Locks> LOCKS = new Type<>(Crystalbound.id("challenge_locks"));
    public static final Type<HudStatus> HUD = new Type<>(Crystalbound.id("challenge_hud_v1"));
    /**
     * Overworld game time before which locate refuses a player. Entries are only overwritten or
     * dropped by clear, not on disconnect.
     */
    private static final Map<UUID, Long> SEARCH_COOLDOWN = new HashMap<>();
    /**
     * Last HudStatus sent to each player, compared in syncHud to skip unchanged sends.
     */
    private static final Map<UUID, HudStatus> HUD_SENT = new HashMap<>();

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(HUD, HudStatus.CODEC);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Dropping the cached status first makes the following syncHud see a change, because
            // equals against null is false, so a joining player gets a HUD packet at once.
            HUD_SENT.remove(handler.player.getUUID());
            syncHud(handler.player);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            HUD_SENT.remove(handler.player.getUUID()));

        PayloadTypeRegistry.serverboundPlay().register(REQUEST, Request.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SNAPSHOT, Snapshot.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LOCKS, Locks.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(REQUEST, (payload, context) -> {
            ServerPlayer player = context.player();
            // The client's kind index is bounds-checked against the enum. Out-of-range values such
            // as -1 fall through to a plain snapshot resend.
            if (payload.kind() >= 0 && payload.kind() < ChallengeKind.values().length)
                locate(player, ChallengeKind.values()[payload.kind()]);
            else sync(player);
        });
    }

    public static void locate(ServerPlayer player, ChallengeKind kind) {
        MinecraftServer server = player.level().getServer();
        // Overworld game time is the clock for the cooldown whatever dimension the trial is in.
        long now = server.overworld().getGameTime();
        if (now < SEARCH_COOLDOWN.getOrDefault(player.getUUID(), 0L)) {
            ChallengeService.message(player, "The locator is recharging. Try again in a moment.");
            sync(player);
            return;
        }
        // The cooldown is charged before the kind is handled, so the Shadow message, a missing
        // dimension or a failed search all use it up. For example, a call at time 1000 blocks
        // further searches until 1600, which is 600 ticks or 30 seconds at 20 ticks per second.
        SEARCH_COOLDOWN.put(player.getUUID(), now + 600L);
        if (kind == ChallengeKind.SHADOW) {
            ChallengeService.message(player, "Craft a Shadow Rift and use it to open a 30-second entrance. The Codex lists its recipe.");
            sync(player);
            return;
        }
        ServerLevel level = server.getLevel(kind.dimension());
        // An unavailable dimension returns without any message or sync.
        if (level == null) return;
        Site site = locateSite(level, kind, player.blockPosition());
        if (site == null) {
            ChallengeService.message(player, "The unique trial site could not be generated in this world.");
            return;
        }
        ChallengeData.get(server).discover(player.getUUID(), site);
        sync(player);
        ChallengeService.message(player, lead(site));
    }

    /**
     * Resolution order: Constellation is delegated to its own placement. An existing canonical
     * site for the kind is reused, and for Time and Gravity collision recovery runs first and the
     * canonical site is read again. Otherwise the nearest structure of the kind's tag is searched
     * from the world origin, and the site is taken from a Usurper vault piece or from an anchor
     * block in the found chunk's centre column. Returns null when nothing is found.
     */
    public static Site locateSite(ServerLevel level, ChallengeKind kind, BlockPos origin) {
        if (kind == ChallengeKind.CONSTELLATION)
            return ConstellationTrialPlacement.locate(level);
        ChallengeData data = ChallengeData.get(level.getServer());
        Site known = ChallengeRelics.canonical(level.getServer(), kind, null);
        if (known != null && (kind == ChallengeKind.TIME || kind == ChallengeKind.GRAVITY)) {
            ExistingTrialCollisionRecovery.recover(level, known.origin);
            known = ChallengeRelics.canonical(level.getServer(), kind, null);
        }
        if (known != null)
            return known;
        // The search is centred on BlockPos.ZERO, not on the player, so every caller resolves to
        // the same structure. The false argument keeps already-known structures eligible.
        BlockPos located = level.findNearestMapStructure(
            kind.structureTag(), BlockPos.ZERO, 2000, false
        );
        if (located == null)
            return null;
        // Loading the chunk makes its structure starts available to locatedVaultSite below.
        ChunkAccess locatedChunk = level.getChunk(located);
        // Shifting right by 4 floors to chunk coordinates, negatives included: X -17 gives chunk
        // -2.
        ChunkPos chunk = new ChunkPos(located.getX() >> 4, located.getZ() >> 4);
        // Recovery may itself create the canonical site, so it is re-read before any scan of the
        // chunk.
        if (kind == ChallengeKind.TIME || kind == ChallengeKind.GRAVITY) {
            ExistingTrialCollisionRecovery.recover(level, located);
            known = ChallengeRelics.canonical(level.getServer(), kind, null);
            if (known != null)
                return known;
        }
        if (kind == ChallengeKind.USURPER) {
            Site vault = locatedVaultSite(level, locatedChunk);
            if (vault != null) return vault;
        }
        // Scans the chunk's middle column from the minimum build height up to just below the
        // maximum. The first block matching the kind's anchor becomes the site origin.
        for (int y = level.getMinY(); y < level.getMaxY(); y++) {
            BlockPos pos = new BlockPos(chunk.getMiddleBlockX(), y, chunk.getMiddleBlockZ());
            if (level.getBlockState(pos).is(ChallengeBlocks.ANCHORS.get(kind)))
                return ChallengeRelics.canonical(level.getServer(), kind, data.site(kind, pos));
        }
        return null;
    }

    /**
     * Walks every valid structure start in the chunk and returns a site for the first Usurper
     * challenge piece, using the piece's own origin rather than the searched position. Returns
     * null if there is none.
     */
    private static Site locatedVaultSite(ServerLevel level, ChunkAccess chunk) {
        for (StructureStart start : chunk.getAllStarts().values()) {
            if (!start.isValid())
                continue;
            for (StructurePiece piece : start.getPieces()) {
                if (!(piece instanceof ChallengeStructure.Piece vault) || vault.kind != ChallengeKind.USURPER)
                    continue;
                return ChallengeRelics.canonical(
                    level.getServer(),
                    vault.kind,
                    ChallengeData.get(level.getServer()).site(vault.kind, vault.origin)
                );
            }
        }
        return null;
    }

    /**
     * Builds exactly one hint row per ChallengeKind in enum order. Snapshot's decoder reads that
     * same fixed count, so the two must stay in step.
     */
    public static void sync(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, SNAPSHOT)) return;
        ChallengeData data = ChallengeData.get(player.level().getServer());
        Map<ChallengeKind, String> known = data.discoveries.getOrDefault(player.getUUID(), Map.of());
        List<String> hints = new ArrayList<>();
        for (ChallengeKind kind : ChallengeKind.values()) {
            Site site = data.sites.get(known.get(kind));
            if (site == null) {
                hints.add("Undiscovered — use Locate for a lead.");
            } else {
                String line = lead(site) + " " + ChallengeService.objective(site);
                long remaining = site.readyAt - player.level().getServer().overworld().getGameTime();
                // A cooldown is shown only while the site is idle: not active, nothing pending and
                // not spent.
                if (remaining > 0L && !site.active && site.pending == 0 && !site.spent())
                    line += site.kind == ChallengeKind.USURPER
                        ? " Ready again in " + ((remaining + 19L) / 20L) + " seconds."
                        : " Ready again in " + ((remaining + 1199L) / 1200L) + " minutes.";
                hints.add(line);
            }
        }
        ServerPlayNetworking.send(player, new Snapshot(hints));
    }

    /**
     * Snaps a position down to a 1000-block grid cell. floorDiv keeps negative coordinates
     * correct: X -1 maps to the cell from -1000 to -1, and X 1500 to the cell from 1000 to 1999.
     */
    public static SearchArea searchArea(BlockPos pos) {
        return new SearchArea(
            Math.floorDiv(pos.getX(), SearchArea.SIZE) * SearchArea.SIZE,
            Math.floorDiv(pos.getZ(), SearchArea.SIZE) * SearchArea.SIZE
        );
    }

    /**
     * The lead names only the grid cell that holds the origin, never the exact coordinates.
     */
    public static String lead(Site site) {
        SearchArea area = searchArea(site.origin);
        return site.kind.title + ": search between (X " + area.minX()
            + ", Z " + area.minZ() + ") and (X "
            + area.maxX() + ", Z " + area.maxZ() + ") in "
            + site.kind.dimension().identifier()
            + " (1,000 x 1,000 blocks).";
    }

    /**
     * An inclusive square of SIZE blocks on X and Z whose corner is a multiple of SIZE.
     */
    public record SearchArea(int minX, int minZ) {
        public static final int SIZE = 1_000;

        public int maxX() { return minX + SIZE - 1; }
        public int maxZ() { return minZ + SIZE - 1; }

        public boolean contains(BlockPos pos) {
            return pos.getX() >= minX && pos.getX() <= maxX()
                && pos.getZ() >= minZ && pos.getZ() <= maxZ();
        }
    }

    /**
     * Dead, spectating or disconnected players get an inactive status for their current dimension.
     * Otherwise the first site in key order is chosen that is active, not Tempo, in the player's
     * dimension, lists the player as a participant who is not eliminated, has its origin chunk
     * loaded, and encloses the player's bounding box. Sorting by key keeps the choice stable when
     * several sites match.
     */
    public static HudStatus hudStatus(ServerPlayer player) {
        String dimension = player.level().dimension().identifier().toString();
        if (!player.isAlive() || player.isSpectator() || player.hasDisconnected())
            return HudStatus.inactive(dimension);
        return ChallengeData.get(player.level().getServer()).sites.values().stream()
            .filter(s -> s.active)
            .filter(s -> s.kind != ChallengeKind.TEMPO)
            .filter(s -> s.kind.dimension().equals(player.level().dimension()))
            .filter(s -> s.participants.contains(player.getUUID()))
            .filter(s -> !s.eliminated.contains(player.getUUID()))
            .filter(s -> player.level().hasChunkAt(s.origin))
            .filter(s -> TrialChains.inside(s, player.getBoundingBox()))
            .sorted(Comparator.comparing(Site::key))
            .findFirst()
            .map(s -> siteHud(player.level(), s))
            .orElseGet(() -> HudStatus.inactive(dimension));
    }

    /**
     * Builds the gauges for one site by kind. Most kinds add one gauge and Worldroot adds four,
     * which is the HudStatus maximum. Clone can add none when its boss entity is not loaded.
     */
    private static HudStatus siteHud(ServerLevel level, Site s) {
        ArrayList<Gauge> gauges = new ArrayList<>();
        switch (s.kind) {
            case SHADOW -> {
                // Regent health is shown only in stage 3 and once a positive maximum is recorded.
                // Otherwise the chamber count is shown, with the label clamped to 0..3 and the
                // Gauge constructor clamping the ratio.
                if (s.stage == 3 && s.regentMaxHealth > 0.0F)
                    gauges.add(health("Hollow Regent", s.regentHealth, s.regentMaxHealth, -5339425));
                else
                    gauges.add(new Gauge("Chambers cleared: " + Math.clamp(s.stage, 0, 3) + " / 3",
                        s.stage / 3.0F, -5339425));
            }
            case TIME -> {
                if (s.stage < 2) {
                    // Stage 0 counts the set bits in the low four bits of mask, so mask 0b1011
                    // shows 3 seals. Stage 1 uses puzzle instead.
                    int done = s.stage == 0 ? Integer.bitCount(s.mask & 0xF) : s.puzzle;
                    gauges.add(new Gauge("Clock seals: " + Math.clamp(done, 0, 4) + " / 4",
                        done / 4.0F, -8403218));
                } else {
                    // Survival lasts 1200 ticks. At 300 ticks the label reads 45s remaining and
                    // progress is 0.25.
                    gauges.add(new Gauge("Survival: " + seconds(Math.max(0, 1_200 - s.ticks)) + " remaining",
                        s.ticks / 1_200.0F, -8403218));
                }
            }
            case CATACLYSM -> {
                // Before stage 4, ticks wrap modulo the blast interval to time each repeating
                // blast. From stage 4 on, ticks count up against the final delay.
                int limit = s.stage >= 4 ? ChallengeService.REACTOR_FINAL_DELAY : ChallengeService.REACTOR_BLAST_INTERVAL;
                int ticks = s.stage >= 4 ? s.ticks : Math.floorMod(s.ticks, limit);
                String label;
                // Once the final delay is reached, a further 40-tick stabilizing countdown is
                // shown. The ratio is then above 1, which Gauge clamps to 1.
                if (s.stage >= 4 && ticks >= limit) {
                    label = "Surge passed - stabilizing "
                        + seconds(Math.max(0, limit + 40 - ticks));
                } else {
                    label = (s.stage >= 4 ? "Final surge in " : "Pressure - blast in ")
                        + seconds(Math.max(0, limit - ticks));
                }
                gauges.add(new Gauge(label, (float) ticks / limit, -21915));
            }
            case WORLDROOT -> {
                // Each of the first four roots gets a gauge measured against the shared
                // ROOT_HEALTH maximum.
                for (int i = 0; i < 4; i++) gauges.add(health("Root " + (i + 1),
                    s.roots[i], ChallengeData.ROOT_HEALTH, -8528490));
            }
            case GRAVITY -> {
                gauges.add(new Gauge("Pylons: " + s.puzzle + " / 18", s.puzzle / 18.0F, -4416277));
            }
            case CLONE -> {
                // The boss is looked up by UUID in this level. If it is missing or not living, no
                // gauge is added.
                Entity entity = s.boss == null ? null : level.getEntity(s.boss);
                if (entity instanceof LivingEntity boss)
                    gauges.add(health("Reflection", boss.getHealth(), boss.getMaxHealth(), -1000742));
            }
            case CONSTELLATION -> {
                Entity entity = s.boss == null ? null : level.getEntity(s.boss);
                if (s.stage == 6 && entity instanceof AstralSovereignEntity boss)
                    gauges.add(health(boss.exposed()
                            ? "Astral Sovereign - exposed"
                            : "Astral Sovereign - shielded",
                        boss.getHealth(), boss.getMaxHealth(), -800644));
                else
                    gauges.add(new Gauge("Stars earned: " + Math.clamp(s.stage, 0, 6) + " / 6",
                        s.stage / 6.0F, -800644));
            }
            case USURPER -> {
                Entity entity = s.boss == null ? null : level.getEntity(s.boss);
                // The guardian's health is shown only for a modern encounter in vault phase 4 with
                // the boss present. A defense phase counts down the time left from puzzle, and any
                // other state shows generic progress.
                if (VaultEncounters.modern(s) && s.vaultPhase == 4 && entity instanceof LivingEntity boss)
                    gauges.add(health("Vault guardian", boss.getHealth(),
                        boss.getMaxHealth(), -1853829));
                else if (VaultEncounters.defense(s))
                    gauges.add(new Gauge("Vault unlocks in "
                            + seconds(Math.max(0, VaultEncounters.DEFENSE_DURATION - s.puzzle)),
                        VaultTrial.progress(level, s), -1853829));
                else
                    gauges.add(new Gauge("Trial progress", VaultTrial.progress(level, s), -1853829));
            }
        }
        // kind travels as the enum ordinal, so client and server must share the same ChallengeKind
        // order.
        return new HudStatus(level.dimension().identifier().toString(), s.key(), s.kind.ordinal(),
            s.kind.title, ChallengeService.objective(s), gauges);
    }

    /**
     * A non-positive maximum yields progress 0. This avoids a NaN or infinite ratio, which the
     * Gauge constructor would reject.
     */
    private static Gauge health(String name, float health, float maximum, int color) {
        return new Gauge(
            name + ": " + number(health) + " / " + number(maximum),
            maximum > 0.0F ? health / maximum : 0.0F,
            color
        );
    }

    /**
     * Whole values print without decimals, so 20.0 prints as 20. Others get one decimal, so 12.34
     * prints as 12.3. Locale.ROOT keeps the dot separator whatever the server's locale.
     */
    private static String number(float value) {
        return value == Math.round(value) ? Integer.toString(Math.round(value))
            : String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    /**
     * Rounds ticks up to whole seconds: 0 gives 0s, 1 to 20 give 1s and 21 gives 2s.
     */
    private static String seconds(int ticks) {
        return ((ticks + 19) / 20) + "s";
    }

    public static void syncHud(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            syncHud(player);
    }

    public static void syncHud(ServerPlayer player) {
        // Players whose client did not register the HUD channel are skipped, and their cache entry
        // is left untouched.
        if (!ServerPlayNetworking.canSend(player, HUD)) return;
        HudStatus status = hudStatus(player);
        // Send on change, and resend once per second regardless
        if (!status.equals(HUD_SENT.get(player.getUUID()))
            || player.level().getServer().getTickCount() % 20 == 0) {
            // Record equality compares every component, including each gauge's label, progress and
            // colour. Any change in progress therefore counts as a change.
            HUD_SENT.put(player.getUUID(), status);
            ServerPlayNetworking.send(player, status);
        }
    }

    /**
     * Empties both static maps, resetting all cooldowns and forcing a fresh HUD send for every
     * player.
     */
    public static void clear() {
        SEARCH_COOLDOWN.clear();
        HUD_SENT.clear();
    }

    private ChallengeNetwork() {
    }

    public record HudStatus(
        String dimension, String site, int kind, String title,
        String objective, List<Gauge> gauges
    ) implements CustomPacketPayload {
        /**
         * Copies gauges into an immutable list, then enforces the same limits the codec reads
         * with. This keeps encoded packets decodable. kind may be -1 to mark an inactive status.
         */
        public HudStatus {
            gauges = List.copyOf(gauges);
            if (dimension.length() > 256 || site.length() > 256
                || kind < -1 || kind >= ChallengeKind.values().length
                || title.length() > 256 || objective.length() > 2_048
                || gauges.size() > 4)
                throw new IllegalArgumentException("Trial HUD");
        }

        /**
         * An inactive status, as built by inactive(), has an empty site and kind -1.
         */
        public boolean active() { return !site.isEmpty() && kind >= 0; }

        public static HudStatus inactive(String dimension) {
            return new HudStatus(dimension, "", -1, "", "", List.of());
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, HudStatus> CODEC =
            new StreamCodec<>() {
                // Fields are read in exactly the order encode writes them.
                @Override public HudStatus decode(RegistryFriendlyByteBuf b) {
                    String dimension = b.readUtf(256);
                    String site = b.readUtf(256);
                    int kind = b.readVarInt();
                    String title = b.readUtf(256);
                    String objective = b.readUtf(2_048);
                    int count = b.readVarInt();
                    // The gauge count is checked before any gauge is read, matching the
                    // constructor's limit of 4.
                    if (count < 0 || count > 4) throw new IllegalArgumentException("Trial gauge count");
                    ArrayList<Gauge> gauges = new ArrayList<>();
                    for (int i = 0; i < count; i++)
                        gauges.add(new Gauge(b.readUtf(256), b.readFloat(), b.readInt()));
                    return new HudStatus(dimension, site, kind, title, objective, gauges);
                }

                @Override public void encode(RegistryFriendlyByteBuf b, HudStatus s) {
                    b.writeUtf(s.dimension, 256);
                    b.writeUtf(s.site, 256);
                    b.writeVarInt(s.kind);
                    b.writeUtf(s.title, 256);
                    b.writeUtf(s.objective, 2_048);
                    b.writeVarInt(s.gauges.size());
                    for (Gauge gauge : s.gauges) {
                        b.writeUtf(gauge.label, 256);
                        b.writeFloat(gauge.progress);
                        b.writeInt(gauge.color);
                    }
                }
            };

        @Override public Type<HudStatus> type() { return HUD; }
    }

    /**
     * Rejects labels over 256 characters and any NaN or infinite progress, then clamps progress
     * into 0..1, so 1.3 becomes 1.0.
     */
    public record Gauge(String label, float progress, int color) {
        public Gauge {
            if (label.length() > 256 || !Float.isFinite(progress))
                throw new IllegalArgumentException("Trial gauge");
            progress = Math.clamp(progress, 0.0F, 1.0F);
        }
    }

    /**
     * Carries a dimension, two box lists and a list of barriers. Each barrier pairs its bounds
     * with a circular flag.
     */
    public record Locks(
        String dimension,
        List<AABB> areas,
        List<AABB> protectedAreas,
        List<TrialChains.Barrier> barriers
    )
        implements CustomPacketPayload {
        /**
         * Derives one non-circular barrier from each area.
         */
        public Locks(String dimension, List<AABB> areas, List<AABB> protectedAreas) {
            this(dimension, areas, protectedAreas,
                areas.stream().map(b -> new TrialChains.Barrier(b, false)).toList());
        }

        /**
         * Uses the same boxes as both the areas and the protected areas.
         */
        public Locks(String dimension, List<AABB> areas) {
            this(dimension, areas, areas);
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, Locks> CODEC =
            new StreamCodec<>() {
                // Reads a count capped at 256 and then six doubles per box, min X, Y, Z followed
                // by max X, Y, Z. The result is an immutable list.
                private List<AABB> boxes(RegistryFriendlyByteBuf b) {
                    int n = b.readVarInt();
                    if (n < 0 || n > 256)
                        throw new IllegalArgumentException("Trial area count");
                    List<AABB> boxes = new ArrayList<>();
                    for (int i = 0; i < n; i++)
                        boxes.add(new AABB(
                            b.readDouble(), b.readDouble(), b.readDouble(),
                            b.readDouble(), b.readDouble(), b.readDouble()
                        ));
                    return List.copyOf(boxes);
                }

                // Writes the count and then each box's corners in the order the reader above
                // expects.
                private void boxes(RegistryFriendlyByteBuf b, List<AABB> boxes) {
                    b.writeVarInt(boxes.size());
                    for (AABB a : boxes) {
                        b.writeDouble(a.minX);
                        b.writeDouble(a.minY);
                        b.writeDouble(a.minZ);
                        b.writeDouble(a.maxX);
                        b.writeDouble(a.maxY);
                        b.writeDouble(a.maxZ);
                    }
                }

                // Decoding order is dimension, areas, protected areas, then barriers. Each
                // barrier's six bounds are followed by its circular flag.
                @Override public Locks decode(RegistryFriendlyByteBuf b) {
                    String dimension = b.readUtf(256);
                    List<AABB> areas = boxes(b);
                    List<AABB> protectedAreas = boxes(b);
                    int n = b.readVarInt();
                    if (n < 0 || n > 256)
                        throw new IllegalArgumentException("Trial barrier count");
                    ArrayList<TrialChains.Barrier> barriers = new ArrayList<>();
                    for (int i = 0; i < n; i++)
                        barriers.add(new TrialChains.Barrier(new AABB(
                            b.readDouble(), b.readDouble(), b.readDouble(),
                            b.readDouble(), b.readDouble(), b.readDouble()
                        ), b.readBoolean()));
                    return new Locks(dimension, areas, protectedAreas, List.copyOf(barriers));
                }

                @Override public void encode(RegistryFriendlyByteBuf b, Locks s) {
                    b.writeUtf(s.dimension, 256);
                    boxes(b, s.areas);
                    boxes(b, s.protectedAreas);
                    b.writeVarInt(s.barriers.size());
                    for (TrialChains.Barrier barrier : s.barriers) {
                        AABB a = barrier.bounds();
                        b.writeDouble(a.minX);
                        b.writeDouble(a.minY);
                        b.writeDouble(a.minZ);
                        b.writeDouble(a.maxX);
                        b.writeDouble(a.maxY);
                        b.writeDouble(a.maxZ);
                        b.writeBoolean(barrier.circular());
                    }
                }
            };

        @Override public Type<Locks> type() {
            return LOCKS;
        }
    }

    /**
     * kind is a ChallengeKind ordinal to locate, or any out-of-range value to request only a
     * snapshot refresh.
     */
    public record Request(int kind) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = new StreamCodec<>() {
            @Override public Request decode(RegistryFriendlyByteBuf b) { return new Request(b.readVarInt()); }
            @Override public void encode(RegistryFriendlyByteBuf b, Request r) { b.writeVarInt(r.kind); }
        };
        @Override public Type<Request> type() { return REQUEST; }
    }

    /**
     * The hint list is written without a length prefix. The decoder reads one string per
     * ChallengeKind, so a list of any other size would misalign the stream.
     */
    public record Snapshot(List<String> hints) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = new StreamCodec<>() {
            @Override public Snapshot decode(RegistryFriendlyByteBuf b) {
                List<String> rows = new ArrayList<>();
                for (int i = 0; i < ChallengeKind.values().length; i++) rows.add(b.readUtf(2_048));
                return new Snapshot(rows);
            }
            @Override public void encode(RegistryFriendlyByteBuf b, Snapshot s) {
                for (String row : s.hints) b.writeUtf(row, 2_048);
            }
        };
        @Override public Type<Snapshot> type() { return SNAPSHOT; }
    }
}
