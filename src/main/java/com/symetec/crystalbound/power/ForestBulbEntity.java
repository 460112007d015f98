package com.symetec.crystalbound.power;

import com.symetec.crystalbound.Crystalbound;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A bulb the Forest Heart has placed, as an entity: interacting with it opens
 * forest travel from its node. Not saved; it follows its heart's data and is
 * discarded once the heart, its node or its eligibility is gone.
 *
 * <p>The model is two blocks tall, so its center sits one block above the
 * entity position.
 */
public final class ForestBulbEntity extends Entity {
    /**
     * Assigned by register(); it stays null until then.
     */
    public static EntityType<ForestBulbEntity> TYPE;

    /** Height of the bulb's center above the entity position — half the model's two blocks. */
    public static final double MODEL_CENTER_HEIGHT = 1.0;

    // The loaded ones, by owner and node, per level. Weak references, so entries for
    // entities that are gone don't keep them alive.
    private static final Map<Level, Map<String, WeakReference<ForestBulbEntity>>> LOADED = new WeakHashMap<>();

    public UUID owner;
    public String node = "";

    public ForestBulbEntity(EntityType<?> type, Level level) {
        super(type, level);
        // With no gravity and no physics, the bulb stays exactly where positionAt puts it.
        setNoGravity(true);
        noPhysics = true;
    }

    /** Registers the type and the server's load/unload tracking. */
    public static void register() {
        ResourceKey<EntityType<?>> key =
                ResourceKey.create(Registries.ENTITY_TYPE, Crystalbound.id("forest_bulb"));
        // noSave means the bulb is never written to disk, so after a reload it exists only if
        // something binds a new one. updateInterval(20) matches the once-a-second re-alignment in
        // tick().
        TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                EntityType.Builder.<ForestBulbEntity>of(ForestBulbEntity::new, MobCategory.MISC)
                        .sized(2.0F, 2.0F).clientTrackingRange(8).updateInterval(20)
                        .fireImmune().noSave().build(key));

        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof ForestBulbEntity bulb) track(bulb);
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            if (entity instanceof ForestBulbEntity bulb) untrack(bulb);
        });
    }

    /** Bind a fresh bulb to its owner and node, and put it on the spot. */
    public void bind(WorldrootPower.Heart heart, ForestTravel.Bulb bulb) {
        this.owner = heart.owner;
        this.node = bulb.id();
        // Alignment needs the server's heart data, so a client-side bulb keeps the position it was
        // given.
        if (level() instanceof ServerLevel server) bulb = ForestTravel.align(server, heart, bulb);
        positionAt(bulb);
        // Tracking here lets find() return the bulb straight away. The later load event puts it
        // again under the same key, replacing this entry with an equal one.
        track(this);
    }

    /** The bulb's center, one block above the entity position. */
    public Vec3 center() {
        return position().add(0.0, MODEL_CENTER_HEIGHT, 0.0);
    }

    /** Entity positions are the model's floor; the bulb's are its center. */
    private void positionAt(ForestTravel.Bulb bulb) {
        Vec3 at = bulb.center();
        // For example, a center at y 65.0 puts the entity at y 64.0.
        setPos(at.x, at.y - MODEL_CENTER_HEIGHT, at.z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(ValueInput input) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {}

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Only a server player opens travel; elsewhere the interaction just succeeds.
        return player instanceof ServerPlayer sp
                ? ForestTravel.open(sp, owner, node) == null
                        ? InteractionResult.FAIL : InteractionResult.SUCCESS
                : InteractionResult.SUCCESS;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;

        WorldrootPower.Heart heart =
                WorldrootPower.Data.get(level.getServer()).hearts.get(owner);
        // The bulb is discarded as soon as its heart, its node or the heart's eligibility is gone.
        boolean here = heart != null && heart.bulbs.containsKey(node)
                && ForestTravel.eligible(heart);
        if (!here) {
            discard();
            return;
        }

        // Re-align with the node once a second.
        if (tickCount % 20 == 0) {
            positionAt(ForestTravel.align(level, heart, heart.bulbs.get(node)));
        }
    }

    private static String key(ForestBulbEntity bulb) {
        // find() builds the same "owner:node" string by hand, so both must keep this format.
        return bulb.owner + ":" + bulb.node;
    }

    private static void track(ForestBulbEntity bulb) {
        // There is one entry per key, so a second bulb for the same owner and node replaces the
        // first.
        LOADED.computeIfAbsent(bulb.level(), level -> new HashMap<>())
                .put(key(bulb), new WeakReference<>(bulb));
    }

    private static void untrack(ForestBulbEntity bulb) {
        Map<String, WeakReference<ForestBulbEntity>> bulbs = LOADED.get(bulb.level());
        // This removes by identity, so untracking an old bulb never drops a newer one under the
        // same key. It also purges cleared references.
        if (bulbs != null) bulbs.values().removeIf(ref -> ref.get() == null || ref.get() == bulb);
    }

    /** The loaded bulb for a node — null when it isn't loaded or has been removed. */
    public static ForestBulbEntity find(Level level, UUID owner, String node) {
        Map<String, WeakReference<ForestBulbEntity>> bulbs = LOADED.get(level);
        WeakReference<ForestBulbEntity> ref = bulbs == null ? null : bulbs.get(owner + ":" + node);
        ForestBulbEntity bulb = ref == null ? null : ref.get();
        // A bulb that is removed but still referenced counts as not loaded.
        return bulb == null || bulb.isRemoved() ? null : bulb;
    }

    /** Every loaded bulb in a level that hasn't been removed. */
    public static List<ForestBulbEntity> loaded(Level level) {
        Map<String, WeakReference<ForestBulbEntity>> bulbs = LOADED.get(level);
        return bulbs == null ? List.of() : bulbs.values().stream()
                .map(Reference::get).filter(bulb -> bulb != null && !bulb.isRemoved()).toList();
    }

    @Override
    public void remove(RemovalReason reason) {
        // The unload event may untrack the bulb again afterwards; removeIf makes that harmless.
        untrack(this);
        super.remove(reason);
    }
}
