/*
 * Server-side state for clones. The authoritative records live in one SavedData on the overworld,
 * keyed by owner and then clone id, and a static LOADED map caches which in-world body belongs to
 * each clone id. Commands such as spawn, configure, dismiss, recall, assemble and disband change
 * an Allocation and then create, retire or update bodies. Bodies report back through seen,
 * released and unloaded, and a body counts only while its UUID equals the allocation's entity
 * field. refreshOwner lowers the owner's maximum health by the sum of all clones' normal
 * allocations; it runs after spawn, configure, dismiss and release, and from tick for every online
 * player. A second static map keeps each pilot's latest controls and expires them after
 * INPUT_TICKS.
 */
package com.symetec.crystalbound.power;

import com.bridaza.gravitychanger.util.RotationUtil;
import com.symetec.crystalbound.Crystalbound;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Clone power: clones are bodies funded by the owner's maximum health. Each clone's allocation is kept in
 * saved data; a loaded body holds a lease on it (as TelekinesisPower's companions do) and reports itself each tick.
 * A helicopter is a formation: its leader is the only loaded body and carries the others as pooled members.
 */
public final class ClonePower {
    /**
     * Id of the max-health modifier. refreshOwner keeps at most one modifier under this id.
     */
    private static final Identifier ALLOCATED = Crystalbound.id("clone_allocation");
    /** Health the owner always keeps. */
    private static final float OWNER_RESERVE = 1F;
    /**
     * Smallest normal allocation a clone may have. It is also the allocation of each new
     * helicopter member and the floor applied when loading.
     */
    private static final float MIN_NORMAL = 1F;
    /**
     * tick drops input older than this many ticks, so a pilot who stops sending stops steering.
     */
    private static final int INPUT_TICKS = 10;
    /**
     * Clone id to live body. It is only a cache: loaded checks every entry against the lease, and
     * the map is cleared when the server stops.
     */
    private static final Map<UUID, CloneEntity> LOADED = new HashMap<>();
    /**
     * Owner UUID to that owner's latest controls, stamped with overworld game time.
     */
    private static final Map<UUID, Input> INPUT = new HashMap<>();

    /** Opens the clone screen for an owner; set by CloneNetwork. */
    public static Consumer<ServerPlayer> openUi = player -> {};

    /**
     * Outcome of helicopter creation, assembly and disbanding, reported back to the caller.
     */
    public enum TransformationResult {
        SUCCESS, UNAVAILABLE, NOT_ENOUGH_FOLLOWERS, NO_SPACE, NO_HELICOPTER, BUSY, NOT_ENOUGH_HEALTH, COOLDOWN
    }

    /**
     * One row per clone for the owner's view. entityId is -1 when no leased body is loaded.
     */
    public record Summary(UUID cloneId, int entityId, CloneEntity.Mode mode, float health, float allocatedHealth,
                          boolean anchored, boolean carried, String dimension, UUID formationLeader,
                          int formationRole, CloneEntity.Mode formationMode) {}

    private record Input(Vec3 controls, long tick) {}

    /** The authoritative record of one clone. */
    public static final class Allocation {
        public final UUID id;
        /** The body currently holding the lease, or null while the clone is pooled or stored. */
        public UUID entity;
        public CloneEntity.Mode mode = CloneEntity.Mode.HUMANOID;
        /**
         * normal is the share taken from the owner's maximum health; health is what the clone
         * still has of it, kept between 0 and normal.
         */
        public float normal;
        public float health;
        public UUID formationLeader;
        /**
         * -1 outside a formation. Role 0 is the leader, whose own id is its formationLeader.
         */
        public int formationRole = -1;
        public CloneEntity.Mode formationMode = CloneEntity.Mode.HUMANOID;
        public Direction gravity = Direction.DOWN;
        public boolean anchored;
        public boolean carried;
        /**
         * Identifier text of the last dimension seen recorded for the body; empty until then.
         */
        public String dimension = "";
        /**
         * Stored look, filled when a body unloads, is pooled into a formation, or is recalled from
         * another level. createBody restores it when it is not empty.
         */
        public CompoundTag appearance = new CompoundTag();

        public Allocation(UUID id, float normal) {
            this.id = id;
            this.normal = normal;
            this.health = normal;
        }

        /**
         * UUIDs are stored as strings and enums as ordinals. A missing entity or leader is left
         * out rather than written empty.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putString("Id", id.toString());
            if (entity != null) t.putString("Entity", entity.toString());
            t.putInt("Mode", mode.ordinal());
            t.putFloat("Normal", normal);
            t.putFloat("Health", health);
            if (formationLeader != null) t.putString("FormationLeader", formationLeader.toString());
            t.putInt("FormationRole", formationRole);
            t.putInt("FormationMode", formationMode.ordinal());
            t.putInt("Gravity", gravity.ordinal());
            t.putBoolean("Anchored", anchored);
            t.putBoolean("Carried", carried);
            t.putString("Dimension", dimension);
            // Copied, so the saved tag shares no state with the live allocation.
            t.put("Appearance", appearance.copy());
            return t;
        }

        static Allocation load(CompoundTag t) {
            // An empty or malformed Id throws IllegalArgumentException, which Data.load catches at
            // the owner row. Normal is floored at MIN_NORMAL.
            Allocation a = new Allocation(UUID.fromString(t.getStringOr("Id", "")), Math.max(MIN_NORMAL, t.getFloatOr("Normal", MIN_NORMAL)));
            a.entity = uuid(t.getStringOr("Entity", ""));
            a.mode = CloneEntity.Mode.byIndex(t.getIntOr("Mode", 0));
            // Health defaults to full and is clamped into 0 to normal.
            a.health = Math.clamp(t.getFloatOr("Health", a.normal), 0F, a.normal);
            a.formationLeader = uuid(t.getStringOr("FormationLeader", ""));
            a.formationRole = t.getIntOr("FormationRole", -1);
            a.formationMode = CloneEntity.Mode.byIndex(t.getIntOr("FormationMode", 0));
            // Out-of-range gravity ordinals are clamped; ordinal 0 is DOWN.
            a.gravity = Direction.values()[Math.clamp(t.getIntOr("Gravity", 0), 0, Direction.values().length - 1)];
            a.anchored = t.getBooleanOr("Anchored", false);
            a.carried = t.getBooleanOr("Carried", false);
            a.dimension = t.getStringOr("Dimension", "");
            a.appearance = t.getCompoundOrEmpty("Appearance");
            return a;
        }
    }

    public static final class Data extends SavedData {
        /**
         * Saved through a codec that passes the whole compound through load and save.
         */
        public static final SavedDataType<Data> TYPE = new SavedDataType<>(
                Crystalbound.id("clones"), Data::new,
                CompoundTag.CODEC.xmap(Data::load, d -> d.save(new CompoundTag())), null);
        /** Owner to that owner's clones, in creation order. */
        public final Map<UUID, Map<UUID, Allocation>> owners = new HashMap<>();
        /**
         * Owners who turned automatic hostile targeting on.
         */
        public final Set<UUID> enabledAutomaticHostiles = new HashSet<>();

        public static Data get(MinecraftServer server) {
            // Always the overworld's storage, so all dimensions share one record.
            return server.overworld().getDataStorage().computeIfAbsent(TYPE);
        }

        public Map<UUID, Allocation> clones(UUID owner) {
            // Adds an empty LinkedHashMap on first use, which keeps clones in creation order.
            // Lookups that must not add an entry use owners.get instead.
            return owners.computeIfAbsent(owner, id -> new LinkedHashMap<>());
        }

        public static Data load(CompoundTag tag) {
            Data d = new Data();
            ListTag owners = tag.getListOrEmpty("Owners");
            for (int i = 0; i < owners.size(); ++i) {
                // A bad owner UUID or clone Id throws IllegalArgumentException. Loading stops for
                // that row at the failing entry and continues with the next owner.
                try {
                    CompoundTag row = owners.getCompoundOrEmpty(i);
                    Map<UUID, Allocation> clones = d.clones(UUID.fromString(row.getStringOr("Owner", "")));
                    ListTag list = row.getListOrEmpty("Clones");
                    for (int j = 0; j < list.size(); ++j) {
                        Allocation a = Allocation.load(list.getCompoundOrEmpty(j));
                        clones.put(a.id, a);
                    }
                } catch (IllegalArgumentException ignored) {}
            }
            ListTag hostiles = tag.getListOrEmpty("AutomaticHostiles");
            for (int i = 0; i < hostiles.size(); ++i) {
                UUID id = uuid(hostiles.getStringOr(i, ""));
                if (id != null) d.enabledAutomaticHostiles.add(id);
            }
            return d;
        }

        public CompoundTag save(CompoundTag tag) {
            ListTag owners = new ListTag();
            this.owners.forEach((owner, clones) -> {
                // Owners with no clones are left out, so empty maps added by clones() are not
                // written.
                if (clones.isEmpty()) return;
                CompoundTag row = new CompoundTag();
                row.putString("Owner", owner.toString());
                ListTag list = new ListTag();
                for (Allocation a : clones.values()) list.add(a.save());
                row.put("Clones", list);
                owners.add(row);
            });
            tag.put("Owners", owners);
            ListTag hostiles = new ListTag();
            for (UUID id : enabledAutomaticHostiles) hostiles.add(StringTag.valueOf(id.toString()));
            tag.put("AutomaticHostiles", hostiles);
            return tag;
        }
    }

    public static void register() {
        CloneEntity.register();
        // A clone never harms its owner or the owner's allies.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
                !CloneCombatBrain.friendlyDamage(source.getEntity(), entity));
        // A disconnecting player's steering input is dropped.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> INPUT.remove(handler.player.getUUID()));
        // The static maps outlive a server instance, so they are emptied when it stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            LOADED.clear();
            INPUT.clear();
        });
    }

    public static void tick(MinecraftServer server) {
        // Overworld game time is the clock for input freshness, the same one input stamps with.
        long now = server.overworld().getGameTime();
        // Example: input stamped at tick 100 is kept through tick 110 and removed at tick 111.
        INPUT.values().removeIf(input -> now - input.tick() > INPUT_TICKS);
        // Prunes bodies that left the world without calling unloaded or released.
        LOADED.values().removeIf(Entity::isRemoved);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) refreshOwner(player);
    }

    public static void activate(ServerPlayer player) {
        openUi.accept(player);
    }

    /** Removes every clone of the player and gives its health back. */
    public static void cleanup(ServerPlayer player) {
        // The owner's whole entry is removed. Loaded bodies are retired. Bodies not loaded lose
        // their allocation, so leased is false for them when they next load.
        Data data = Data.get(player.level().getServer());
        Map<UUID, Allocation> clones = data.owners.remove(player.getUUID());
        if (clones != null) {
            for (Allocation a : clones.values()) {
                CloneEntity body = LOADED.remove(a.id);
                if (body != null && !body.isRemoved()) body.retireForAssembly();
            }
            data.setDirty();
        }
        INPUT.remove(player.getUUID());
        // With no allocations left, this removes the max-health modifier and returns the health.
        refreshOwner(player);
    }

    public static void input(ServerPlayer player, float forward, float sideways, boolean up, boolean down) {
        // Controls are packed as (sideways, up minus down, forward), so pressing up and down
        // together gives 0.
        INPUT.put(player.getUUID(), new Input(new Vec3(sideways, (up ? 1 : 0) - (down ? 1 : 0), forward),
                player.level().getServer().overworld().getGameTime()));
    }

    /** The pilot's latest controls: x turns, y climbs, z drives forward. */
    public static Vec3 vehicleInput(ServerPlayer player) {
        Input input = INPUT.get(player.getUUID());
        return input == null ? Vec3.ZERO : input.controls();
    }

    public static void clearVehicleInput(ServerPlayer player) {
        INPUT.remove(player.getUUID());
    }

    public static void setAutomaticHostiles(ServerPlayer player, boolean enabled) {
        Data data = Data.get(player.level().getServer());
        // Marks dirty only if the set actually changed.
        if (enabled ? data.enabledAutomaticHostiles.add(player.getUUID())
                : data.enabledAutomaticHostiles.remove(player.getUUID())) data.setDirty();
    }

    public static boolean automaticHostiles(ServerPlayer player) {
        return Data.get(player.level().getServer()).enabledAutomaticHostiles.contains(player.getUUID());
    }

    /** Creates a humanoid clone with {@code normal} of the owner's maximum health and some of its absorption. */
    public static boolean spawn(ServerPlayer owner, float normal, float temporary) {
        // available already reflects existing clones, because the modifier lowers getMaxHealth.
        // Example: max 20 with a clone of 6 gives max 14, so at most 13 more can be spent.
        if (normal < MIN_NORMAL || normal > available(owner) || temporary < 0F) return false;
        Data data = Data.get(owner.level().getServer());
        Allocation a = new Allocation(UUID.randomUUID(), normal);
        // The clone starts with the owner's gravity.
        a.gravity = GravityPhysics.direction(owner);
        // Registered before the body is made, because createBody leases it and seen looks the
        // allocation up in the data. It is removed again if creation fails.
        data.clones(owner.getUUID()).put(a.id, a);
        CloneEntity body = createBody(owner, a, owner.position());
        if (body == null) {
            data.clones(owner.getUUID()).remove(a.id);
            return false;
        }
        // Temporary health comes out of the owner's absorption, capped by what the owner has.
        float taken = Math.min(temporary, owner.getAbsorptionAmount());
        if (taken > 0F) {
            owner.setAbsorptionAmount(owner.getAbsorptionAmount() - taken);
            body.setTemporaryHealth(taken);
        }
        data.setDirty();
        // Lowers the owner's maximum health by the new allocation.
        refreshOwner(owner);
        body.spawnBurst();
        return true;
    }

    public static boolean configure(ServerPlayer owner, UUID cloneId, float normal, float temporary,
                                    CloneEntity.Mode mode) {
        Allocation a = Data.get(owner.level().getServer()).clones(owner.getUUID()).get(cloneId);
        // The clone's current normal counts as free when resizing, so a clone of 6 with 5
        // available can grow to 11. Formation members are refused.
        if (a == null || a.formationLeader != null || normal < MIN_NORMAL
                || normal > available(owner) + a.normal) return false;
        // Growing adds the increase to current health; shrinking only caps it. Example: health 4
        // of 6 raised to 10 gives 8, and lowered to 3 gives 3.
        a.health = Math.min(normal, a.health + Math.max(0F, normal - a.normal));
        a.normal = normal;
        // Helicopter mode cannot be set here; it becomes humanoid instead.
        a.mode = mode == CloneEntity.Mode.HELICOPTER ? CloneEntity.Mode.HUMANOID : mode;
        CloneEntity body = loaded(a);
        if (body != null) {
            body.applyAllocation(a);
            float taken = Math.min(temporary, owner.getAbsorptionAmount());
            if (taken > 0F) {
                owner.setAbsorptionAmount(owner.getAbsorptionAmount() - taken);
                body.setTemporaryHealth(body.temporaryHealth() + taken);
            }
        }
        Data.get(owner.level().getServer()).setDirty();
        refreshOwner(owner);
        return true;
    }

    /** Ends a clone and gives its health back; formation members go with their helicopter only. */
    public static boolean dismiss(ServerPlayer owner, UUID cloneId) {
        Data data = Data.get(owner.level().getServer());
        Allocation a = data.clones(owner.getUUID()).get(cloneId);
        // Refused for every formation allocation, leader included, since a leader's
        // formationLeader is its own id.
        if (a == null || a.formationLeader != null) return false;
        CloneEntity body = loaded(a);
        if (body != null) body.retireForAssembly();
        // Removed from LOADED even when the cached body no longer held the lease.
        LOADED.remove(cloneId);
        data.clones(owner.getUUID()).remove(cloneId);
        data.setDirty();
        refreshOwner(owner);
        return true;
    }

    /** Brings a clone back beside its owner, making a new body where the old one is out of reach. */
    public static boolean recall(ServerPlayer owner, UUID cloneId) {
        Allocation a = Data.get(owner.level().getServer()).clones(owner.getUUID()).get(cloneId);
        // Allowed for free clones and for formation leaders; refused for pooled members and for a
        // carried clone.
        if (a == null || a.formationLeader != null && !Objects.equals(a.formationLeader, a.id) || a.carried) return false;
        a.anchored = false;
        CloneEntity body = loaded(a);
        // In the owner's level the existing body is moved beside the owner and stopped.
        if (body != null && body.level() == owner.level()) {
            body.setAnchored(false);
            body.setPos(owner.position());
            body.setDeltaMovement(Vec3.ZERO);
            seen(body);
            return true;
        }
        // A body in another level is retired after its look is saved. createBody then gives the
        // lease to a new body beside the owner, and it does the same when no body is loaded at
        // all.
        if (body != null) {
            a.appearance = appearance(body);
            body.retireForAssembly();
        }
        return createBody(owner, a, owner.position()) != null;
    }

    public static boolean anchor(ServerPlayer owner, UUID cloneId, boolean anchored) {
        Allocation a = Data.get(owner.level().getServer()).clones(owner.getUUID()).get(cloneId);
        if (a == null || a.formationLeader != null || a.carried) return false;
        a.anchored = anchored;
        CloneEntity body = loaded(a);
        if (body != null) body.setAnchored(anchored);
        Data.get(owner.level().getServer()).setDirty();
        return true;
    }

    /** Makes a helicopter straight from free health: one health for each body of the formation. */
    public static TransformationResult createHelicopterResult(ServerPlayer owner) {
        MinecraftServer server = owner.level().getServer();
        long now = server.overworld().getGameTime();
        // Requires the Clone power and no running cooldown.
        if (!PowerService.state(owner).has(Power.CLONE)) return TransformationResult.UNAVAILABLE;
        if (PowerService.remainingCooldown(owner, Power.CLONE, now) > 0) return TransformationResult.COOLDOWN;
        int size = CloneFormation.size(CloneEntity.Mode.HELICOPTER);
        // Needs MIN_NORMAL of free health per member, because each member is a fresh allocation of
        // exactly that.
        if (available(owner) < size * MIN_NORMAL) return TransformationResult.NOT_ENOUGH_HEALTH;
        Data data = Data.get(server);
        Map<UUID, Allocation> clones = data.clones(owner.getUUID());
        List<Allocation> members = new ArrayList<>();
        for (int role = 0; role < size; role++) {
            Allocation a = new Allocation(UUID.randomUUID(), MIN_NORMAL);
            a.gravity = GravityPhysics.direction(owner);
            members.add(a);
        }
        // The first member is the leader, at role 0.
        UUID leaderId = members.getFirst().id;
        for (int role = 0; role < size; role++) {
            Allocation a = members.get(role);
            a.formationLeader = leaderId;
            a.formationRole = role;
            a.formationMode = CloneEntity.Mode.HELICOPTER;
            clones.put(a.id, a);
        }
        members.getFirst().mode = CloneEntity.Mode.HELICOPTER;
        // Only the leader gets a body; the other members stay as allocations with no entity.
        CloneEntity leader = createBody(owner, members.getFirst(), owner.position());
        // On failure all member allocations are removed. The result is UNAVAILABLE when no body
        // could be made and NO_SPACE when the formation's block space is not clear.
        if (leader == null || !leader.formationBlockSpaceClear(owner.level())) {
            if (leader != null) leader.retireForAssembly();
            for (Allocation a : members) clones.remove(a.id);
            LOADED.remove(leaderId);
            return leader == null ? TransformationResult.UNAVAILABLE : TransformationResult.NO_SPACE;
        }
        CloneEntity.MemberAppearance look = leader.appearance();
        // Every member takes the leader's look, with its own id and health.
        leader.setVehicleMembers(members.stream().map(a -> new CloneEntity.MemberAppearance(a.id, look.name(),
                look.profile(), look.equipment(), a.normal, a.health, look.combat())).toList());
        data.setDirty();
        // The cooldown starts only after success.
        PowerService.beginCooldown(owner, Power.CLONE, now);
        refreshOwner(owner);
        leader.spawnBurst();
        return TransformationResult.SUCCESS;
    }

    /** Assembles the owner's following humanoid clones around the one nearest the owner. */
    public static TransformationResult assembleFollowingResult(ServerPlayer owner, CloneEntity.Mode mode) {
        List<CloneEntity> followers = followers(owner);
        // Quick count check before assembling around the follower nearest the owner.
        if (followers.size() < CloneFormation.size(mode)) return TransformationResult.NOT_ENOUGH_FOLLOWERS;
        return assembleAround(owner, followers.getFirst(), mode);
    }

    public static boolean assemble(ServerPlayer owner, UUID cloneId, CloneEntity.Mode mode) {
        // The chosen clone must itself be one of the owner's followers.
        CloneEntity leader = followers(owner).stream().filter(c -> cloneId.equals(c.cloneId())).findFirst().orElse(null);
        return leader != null && assembleAround(owner, leader, mode) == TransformationResult.SUCCESS;
    }

    private static TransformationResult assembleAround(ServerPlayer owner, CloneEntity leader, CloneEntity.Mode mode) {
        int size = CloneFormation.size(mode);
        List<CloneEntity> bodies = new ArrayList<>(followers(owner));
        bodies.remove(leader);
        // The other bodies are sorted by distance to the leader, not to the owner.
        bodies.sort(Comparator.comparingDouble(leader::distanceToSqr));
        // Needs size - 1 other followers; a size below 1 is refused.
        if (size < 1 || bodies.size() < size - 1) return TransformationResult.NOT_ENOUGH_FOLLOWERS;
        bodies = new ArrayList<>(bodies.subList(0, size - 1));
        bodies.addFirst(leader);
        Allocation head = allocation(leader);
        head.formationLeader = head.id;
        head.formationRole = 0;
        head.formationMode = mode;
        head.mode = mode;
        // The leader takes formation mode before the space test and is set back to humanoid if the
        // space is blocked.
        leader.applyAllocation(head);
        if (!leader.formationBlockSpaceClear(owner.level())) {
            head.formationLeader = null;
            head.formationRole = -1;
            head.formationMode = CloneEntity.Mode.HUMANOID;
            head.mode = CloneEntity.Mode.HUMANOID;
            leader.applyAllocation(head);
            return TransformationResult.NO_SPACE;
        }
        List<CloneEntity.MemberAppearance> looks = new ArrayList<>();
        for (int role = 0; role < size; role++) {
            CloneEntity body = bodies.get(role);
            Allocation a = allocation(body);
            a.formationLeader = head.id;
            a.formationRole = role;
            a.formationMode = mode;
            looks.add(body.appearance());
            // Every member except the leader saves its look, loses its lease and LOADED entry, and
            // has its body retired, leaving only its allocation.
            if (role > 0) {
                a.appearance = appearance(body);
                a.entity = null;
                LOADED.remove(a.id);
                body.retireForAssembly();
            }
        }
        // Member looks are passed in role order, leader first.
        leader.setVehicleMembers(looks);
        // Reapplied after the members' allocations have been updated.
        leader.applyAllocation(head);
        Data.get(owner.level().getServer()).setDirty();
        // Records the leader's state and spreads its health share over the members.
        seen(leader);
        return TransformationResult.SUCCESS;
    }

    public static TransformationResult disbandNearestResult(ServerPlayer owner) {
        // Nearest formation leader of the owner in the owner's level.
        CloneEntity nearest = list(owner).stream()
                .filter(c -> c.isFormationLeader() && c.level() == owner.level())
                .min(Comparator.comparingDouble(owner::distanceToSqr)).orElse(null);
        if (nearest == null) return TransformationResult.NO_HELICOPTER;
        // BUSY when the helicopter is ridden or carried.
        if (nearest.isVehicle() || nearest.carried()) return TransformationResult.BUSY;
        return disband(owner, nearest.cloneId()) ? TransformationResult.SUCCESS : TransformationResult.UNAVAILABLE;
    }

    /** Splits a helicopter back into humanoid clones standing where it was. */
    public static boolean disband(ServerPlayer owner, UUID leaderId) {
        Map<UUID, Allocation> clones = Data.get(owner.level().getServer()).clones(owner.getUUID());
        Allocation head = clones.get(leaderId);
        CloneEntity leader = head == null ? null : loaded(head);
        // Only a loaded, leased leader that is neither ridden nor carried can disband.
        if (leader == null || !leader.isFormationLeader() || leader.isVehicle() || leader.carried()) return false;
        Vec3 at = leader.position();
        for (Allocation a : List.copyOf(clones.values())) {
            if (!leaderId.equals(a.formationLeader)) continue;
            a.formationLeader = null;
            a.formationRole = -1;
            a.formationMode = CloneEntity.Mode.HUMANOID;
            a.mode = CloneEntity.Mode.HUMANOID;
            // Every member takes the leader's current gravity.
            a.gravity = leader.gravityDirection();
            // Each pooled member gets a new body at the leader's position, keeping its stored
            // health; the leader keeps its body as a humanoid.
            if (a != head) createBody(owner, a, at);
        }
        leader.setVehicleMembers(List.of());
        leader.applyAllocation(head);
        Data.get(owner.level().getServer()).setDirty();
        return true;
    }

    public static List<Summary> summaries(ServerPlayer owner) {
        List<Summary> rows = new ArrayList<>();
        for (Allocation a : Data.get(owner.level().getServer()).clones(owner.getUUID()).values()) {
            CloneEntity body = loaded(a);
            rows.add(new Summary(a.id, body == null ? -1 : body.getId(), a.mode, a.health, a.normal, a.anchored,
                    a.carried, a.dimension, a.formationLeader, a.formationRole, a.formationMode));
        }
        return rows;
    }

    /** Maximum health the owner can still give to clones. */
    public static float available(ServerPlayer owner) {
        // Example: a current maximum of 20 leaves 19 to give. Never negative.
        return Math.max(0F, owner.getMaxHealth() - OWNER_RESERVE);
    }

    public static int eligibleFollowers(ServerPlayer owner) {
        return followers(owner).size();
    }

    public static int helicopterCount(ServerPlayer owner) {
        // Counts role-0 allocations of helicopter formations, whether or not their body is loaded.
        return (int) Data.get(owner.level().getServer()).clones(owner.getUUID()).values().stream()
                .filter(a -> a.formationRole == 0 && a.formationMode == CloneEntity.Mode.HELICOPTER).count();
    }

    /** The owner's loaded clone bodies. */
    public static List<CloneEntity> list(ServerPlayer owner) {
        List<CloneEntity> bodies = new ArrayList<>();
        for (Allocation a : Data.get(owner.level().getServer()).clones(owner.getUUID()).values()) {
            CloneEntity body = loaded(a);
            if (body != null) bodies.add(body);
        }
        return bodies;
    }

    public static boolean owned(Entity entity, ServerPlayer owner) {
        // Ownership is the clone's ownerId matching the player's UUID.
        return owner != null && entity instanceof CloneEntity clone && owner.getUUID().equals(clone.ownerId());
    }

    /** Lifts one of the owner's free humanoid clones to carry it. */
    public static boolean pickup(ServerPlayer owner, CloneEntity clone) {
        Allocation a = allocation(clone);
        // Only a leased humanoid of this owner, outside any formation, not ridden, and only when
        // the owner carries nothing else.
        if (!owned(clone, owner) || a == null || !leased(clone) || carried(owner) != null || clone.inFormation()
                || clone.mode() != CloneEntity.Mode.HUMANOID || clone.isVehicle()) return false;
        a.carried = true;
        a.anchored = false;
        clone.setAnchored(false);
        clone.setCarried(true);
        Data.get(owner.level().getServer()).setDirty();
        return true;
    }

    public static CloneEntity carried(ServerPlayer owner) {
        // First carried body found among the loaded clones.
        for (CloneEntity body : list(owner)) if (body.carried()) return body;
        return null;
    }

    /** Sets the carried clone down on the clicked block face, anchored there. */
    public static boolean place(ServerPlayer owner, BlockHitResult hit) {
        CloneEntity body = carried(owner);
        if (body == null) return false;
        Direction gravity = GravityPhysics.direction(owner);
        // Centre of the block space on the clicked side. Feet go half a block below it along the
        // owner's gravity, which puts them on the clicked face.
        Vec3 face = Vec3.atCenterOf(hit.getBlockPos().relative(hit.getDirection()));
        Vec3 feet = face.add(RotationUtil.vecPlayerToWorld(0, -0.5, 0, gravity));
        return setDown(owner, body, feet, gravity);
    }

    /** Sets the carried clone down on top of another clone. */
    public static boolean placeOnClone(ServerPlayer owner, CloneEntity target, Vec3 hitLocation) {
        CloneEntity body = carried(owner);
        if (body == null || target == body || target.level() != owner.level()) return false;
        Direction gravity = target.gravityDirection();
        // The point on top of the target, half its height above the box centre along the target's
        // gravity.
        Vec3 top = target.getBoundingBox().getCenter()
                .add(RotationUtil.vecPlayerToWorld(0, target.getBbHeight() / 2.0, 0, gravity));
        return setDown(owner, body, top, gravity);
    }

    private static boolean setDown(ServerPlayer owner, CloneEntity body, Vec3 feet, Direction gravity) {
        // The spot must be within 8 blocks of the owner's eyes.
        if (feet.distanceToSqr(owner.getEyePosition()) > 8 * 8) return false;
        var box = RotationUtil.makeBoxFromDimensions(body.getDimensions(body.getPose()), gravity, feet);
        // The box is built for the body's size under the new gravity and shrunk slightly, so flush
        // contact with the surface does not count as a collision.
        if (!owner.level().noCollision(body, box.deflate(1.0E-5))) return false;
        Allocation a = allocation(body);
        a.carried = false;
        a.anchored = true;
        a.gravity = gravity;
        body.setCarried(false);
        body.setGravityDirection(gravity);
        body.setPos(feet);
        body.setAnchored(true);
        Data.get(owner.level().getServer()).setDirty();
        seen(body);
        return true;
    }

    public static Allocation allocation(CloneEntity clone) {
        // Null on the client, for a body missing its owner or clone id, or when the allocation no
        // longer exists.
        if (!(clone.level() instanceof ServerLevel level) || clone.ownerId() == null || clone.cloneId() == null) return null;
        Map<UUID, Allocation> clones = Data.get(level.getServer()).owners.get(clone.ownerId());
        return clones == null ? null : clones.get(clone.cloneId());
    }

    /** Whether this body holds its clone's lease; a body without one discards itself. */
    public static boolean leased(CloneEntity clone) {
        Allocation a = allocation(clone);
        // Holding the lease means this body's UUID is the one stored in the allocation.
        return a != null && clone.getUUID().equals(a.entity);
    }

    /** A leased body reports its state to the allocation. */
    public static void seen(CloneEntity clone) {
        Allocation a = allocation(clone);
        // Bodies without the lease report nothing.
        if (a == null || !clone.getUUID().equals(a.entity)) return;
        LOADED.put(a.id, clone);
        a.dimension = clone.level().dimension().identifier().toString();
        a.gravity = clone.gravityDirection();
        if (clone.isFormationLeader()) {
            // The vehicle's health is shared over its members in proportion to what each gave.
            float maximum = vehicleMaximum(clone);
            // Example: members of normal 1, 1 and 2 give a maximum of 4. A leader at 3 health
            // gives share 0.75, so the members' health becomes 0.75, 0.75 and 1.5.
            float share = maximum <= 0F ? 0F : Math.clamp(clone.getHealth() / maximum, 0F, 1F);
            for (Allocation member : formation(clone)) member.health = member.normal * share;
        } else {
            a.health = Math.clamp(clone.getHealth(), 0F, a.normal);
        }
        Data.get(((ServerLevel) clone.level()).getServer()).setDirty();
    }

    /** The body died or was destroyed: the clone ends, with its helicopter's members if it led one. */
    public static void released(CloneEntity clone) {
        Allocation a = allocation(clone);
        if (a == null || !clone.getUUID().equals(a.entity)) return;
        MinecraftServer server = ((ServerLevel) clone.level()).getServer();
        Map<UUID, Allocation> clones = Data.get(server).owners.get(clone.ownerId());
        // A leader's formation includes its own allocation, so removing a.id afterwards changes
        // nothing further.
        if (clone.isFormationLeader()) for (Allocation member : formation(clone)) clones.remove(member.id);
        clones.remove(a.id);
        // Removed only if LOADED still maps the id to this body.
        LOADED.remove(a.id, clone);
        Data.get(server).setDirty();
        // An offline owner's modifier is updated by tick once they are online again.
        ServerPlayer owner = server.getPlayerList().getPlayer(clone.ownerId());
        if (owner != null) refreshOwner(owner);
    }

    /** The body left the loaded world; its clone stays, stored with its appearance. */
    public static void unloaded(CloneEntity clone) {
        Allocation a = allocation(clone);
        // The look is saved only by the leased body. The LOADED entry is removed only if it points
        // at this body.
        if (a != null && clone.getUUID().equals(a.entity)) a.appearance = appearance(clone);
        if (a != null) LOADED.remove(a.id, clone);
    }

    public static float vehicleMaximum(CloneEntity leader) {
        float sum = 0F;
        // Includes the leader's own allocation.
        for (Allocation member : formation(leader)) sum += member.normal;
        return sum;
    }

    public static float vehicleHealth(CloneEntity leader) {
        float sum = 0F;
        for (Allocation member : formation(leader)) sum += member.health;
        return sum;
    }

    /** Whether every role of the leader's formation is filled. */
    public static boolean formationReady(CloneEntity leader) {
        return leased(leader) && leader.isFormationLeader()
                && formation(leader).size() == CloneFormation.size(leader.formationMode());
    }

    public static CloneEntity leader(CloneEntity member) {
        // Null when the member has no leader id, or the leader is not in LOADED or has been
        // removed.
        CloneEntity leader = member.formationLeaderId() == null ? null : LOADED.get(member.formationLeaderId());
        return leader == null || leader.isRemoved() ? null : leader;
    }

    /** Keeps the pooled members of a formation with their leader. */
    public static void updateFormation(CloneEntity leader) {
        // Pooled members, and the leader's own allocation, follow the leader's gravity and
        // dimension and cannot stay anchored.
        for (Allocation member : formation(leader)) {
            member.gravity = leader.gravityDirection();
            member.anchored = false;
            member.dimension = leader.level().dimension().identifier().toString();
        }
    }

    /** Where a following clone walks: a slot behind its owner, or where it stands when already close. */
    public static Vec3 destination(ServerPlayer owner, CloneEntity clone) {
        Direction gravity = GravityPhysics.direction(owner);
        List<CloneEntity> followers = followers(owner);
        // Slot is the clone's rank among followers, nearest first; a clone not in the list gets
        // slot 0.
        int slot = Math.max(0, followers.indexOf(clone));
        double yaw = Math.toRadians(owner.getYRot());
        // Slots alternate sides, and each pair steps further out and back. Slot 0 is side 1 and
        // back 2; slot 1 is side -1 and back 2; slot 2 is side 1.6 and back 2.8.
        double side = (slot % 2 == 0 ? 1 : -1) * (1.0 + (slot / 2) * 0.6);
        double back = 2.0 + (slot / 2) * 0.8;
        // The offset is turned by the owner's yaw; at yaw 0 it is (side, 0, -back), behind the
        // owner. It is then converted from the owner's gravity frame to world space.
        Vec3 local = new Vec3(Math.sin(yaw) * back + Math.cos(yaw) * side, 0.0,
                -Math.cos(yaw) * back + Math.sin(yaw) * side);
        Vec3 goal = owner.position().add(RotationUtil.vecPlayerToWorld(local, gravity));
        // Within one block of the goal the clone keeps its own position, so small offsets do not
        // move it.
        return goal.distanceToSqr(clone.position()) < 1.0 ? clone.position() : goal;
    }

    /** Whom a clone may fight for its owner. */
    public static boolean validTarget(ServerPlayer owner, LivingEntity target) {
        return target != null && target != owner && target.isAlive() && !target.isRemoved()
                && !target.isSpectator() && !target.isInvulnerable() && target.level() == owner.level()
                && !owned(target, owner) && !GraveMinions.isOwnedBy(target, owner) && !owner.isAlliedTo(target)
                && (!(target instanceof Player player) || owner.canHarmPlayer(player))
                && !NullArena.crystalBlocked(owner, target);
    }

    /** The owner's free humanoid bodies beside the owner, nearest first. */
    private static List<CloneEntity> followers(ServerPlayer owner) {
        List<CloneEntity> bodies = new ArrayList<>();
        for (CloneEntity body : list(owner)) {
            // Followers are alive humanoids in the owner's level that are not anchored, carried or
            // in a formation.
            if (body.level() == owner.level() && body.isAlive() && body.mode() == CloneEntity.Mode.HUMANOID
                    && !body.anchored() && !body.carried() && !body.inFormation()) bodies.add(body);
        }
        bodies.sort(Comparator.comparingDouble(owner::distanceToSqr));
        return bodies;
    }

    private static List<Allocation> formation(CloneEntity leader) {
        UUID id = leader.cloneId();
        if (id == null || !(leader.level() instanceof ServerLevel level) || leader.ownerId() == null) return List.of();
        Map<UUID, Allocation> clones = Data.get(level.getServer()).owners.get(leader.ownerId());
        if (clones == null) return List.of();
        // The leader's own allocation is included, since its formationLeader is its own id.
        return clones.values().stream().filter(a -> id.equals(a.formationLeader)).toList();
    }

    private static CloneEntity loaded(Allocation a) {
        CloneEntity body = LOADED.get(a.id);
        // A stale entry counts only if the body is still in the world and holds the lease.
        return body == null || body.isRemoved() || !body.getUUID().equals(a.entity) ? null : body;
    }

    /** Makes a new body for an allocation at a position in the owner's level; it takes the lease. */
    private static CloneEntity createBody(ServerPlayer owner, Allocation a, Vec3 at) {
        ServerLevel level = owner.level();
        CloneEntity body = CloneEntity.TYPE.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (body == null) return null;
        // The lease is set before the body is added and cleared if adding fails.
        a.entity = body.getUUID();
        body.setPos(at);
        body.setYRot(owner.getYRot());
        // bind is used when no look is stored; otherwise bindStored restores the saved look.
        if (a.appearance.isEmpty()) body.bind(owner, a);
        else body.bindStored(owner.getUUID(), a);
        if (!level.addFreshEntity(body)) {
            a.entity = null;
            return null;
        }
        // Records the body in LOADED and saves its state.
        seen(body);
        return body;
    }

    private static CompoundTag appearance(CloneEntity clone) {
        // Any runtime error gives an empty tag, so the next body made for the clone goes through
        // bind.
        try {
            return clone.appearanceTag();
        } catch (RuntimeException e) {
            return new CompoundTag();
        }
    }

    /** The owner's maximum health gives up what the clones hold. */
    private static void refreshOwner(ServerPlayer owner) {
        AttributeInstance max = owner.getAttribute(Attributes.MAX_HEALTH);
        if (max == null) return;
        Map<UUID, Allocation> clones = Data.get(owner.level().getServer()).owners.get(owner.getUUID());
        float held = 0F;
        // Sums normal over every allocation, pooled members included. Example: clones of 6 and 3
        // give a modifier of -9, so a base of 20 becomes 11.
        if (clones != null) for (Allocation a : clones.values()) held += a.normal;
        AttributeModifier current = max.getModifier(ALLOCATED);
        // No change when the existing modifier already matches the sum.
        if (current != null && current.amount() == -held) return;
        max.removeModifier(ALLOCATED);
        if (held > 0F) max.addTransientModifier(new AttributeModifier(ALLOCATED, -held, AttributeModifier.Operation.ADD_VALUE));
        // Current health is capped at the lowered maximum.
        if (owner.getHealth() > owner.getMaxHealth()) owner.setHealth(owner.getMaxHealth());
    }

    private static UUID uuid(String text) {
        try {
            // An empty or malformed string gives null.
            return text.isEmpty() ? null : UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private ClonePower() {}
}
