/*
 * Keeps a non-physical entity that stands for one grown root as a curve held in synced entity
 * data, with every point stored relative to the entity's position. configure fills that data from
 * a ForestRootCurve, and curve() rebuilds the absolute curve from it. On the server, tick hands
 * the root to ForestRoots every 20 clock ticks and discards it once its owner's heart or branch is
 * gone. A static per-level registry of weak references is fed by the load and unload events,
 * configure and remove, and serves find, loaded and colliders. colliders gives movers the cached
 * box slices of the grown part of each root.
 */
package com.symetec.crystalbound.power;

import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.challenge.ChallengeLocks;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class ForestRootEntity extends Entity {
   public static EntityType<ForestRootEntity> TYPE;
   /**
    * defineId hands out ids in the order these initializers run, so this declaration order fixes
    * the ids of the fields.
    */
   private static final EntityDataAccessor<Vector3fc> OFFSET = vector();
   private static final EntityDataAccessor<Vector3fc> C1 = vector();
   private static final EntityDataAccessor<Vector3fc> C2 = vector();
   private static final EntityDataAccessor<Vector3fc> CENTER = vector();
   private static final EntityDataAccessor<Float> R0 = scalar();
   private static final EntityDataAccessor<Float> R1 = scalar();
   private static final EntityDataAccessor<Float> ARC = scalar();
   private static final EntityDataAccessor<Float> EXCLUSION = scalar();
   private static final EntityDataAccessor<Float> GROWTH = scalar();
   private static final EntityDataAccessor<Boolean> PRUNABLE = SynchedEntityData.defineId(ForestRootEntity.class, EntityDataSerializers.BOOLEAN);
   /**
    * Levels are weak keys; each inner map goes from a root key, or "client:" plus the entity id,
    * to a weak reference. Every access below locks on this map.
    */
   private static final Map<Level, Map<String, WeakReference<ForestRootEntity>>> LOADED = new WeakHashMap<>();
   public UUID forestOwner;
   public String branch = "";
   public String path = "";
   public String key = "";
   public int required;
   /**
    * Unscaled radii from configure. updateGrowth multiplies these rather than the current radii,
    * so repeated calls do not compound.
    */
   private float baseR0;
   private float baseR1;
   /**
    * Cache for collisionSlices, cleared on every synced data change.
    */
   private List<VoxelShape> slices;

   private static EntityDataAccessor<Vector3fc> vector() {
      return SynchedEntityData.defineId(ForestRootEntity.class, EntityDataSerializers.VECTOR3);
   }

   private static EntityDataAccessor<Float> scalar() {
      return SynchedEntityData.defineId(ForestRootEntity.class, EntityDataSerializers.FLOAT);
   }

   public ForestRootEntity(EntityType<?> t, Level l) {
      super(t, l);
      this.setNoGravity(true);
      this.noPhysics = true;
   }

   public static void register() {
      ResourceKey<EntityType<?>> k = ResourceKey.create(Registries.ENTITY_TYPE, Crystalbound.id("forest_root"));
      // noSave and the empty save methods mean roots are never written with the chunk. Clients
      // track them within 10 chunks and get position updates every 20 ticks.
      TYPE = Registry.register(
         BuiltInRegistries.ENTITY_TYPE,
         k,
         EntityType.Builder.of(ForestRootEntity::new, MobCategory.MISC)
            .sized(0.1F, 0.1F)
            .clientTrackingRange(10)
            .updateInterval(20)
            .fireImmune()
            .noSave()
            .build(k)
      );
      // Keeps the registry in step with server entities that are loaded or unloaded outside
      // configure and remove.
      ServerEntityEvents.ENTITY_LOAD.register((e, l) -> {
         if (e instanceof ForestRootEntity r) {
            track(r);
         }
      });
      ServerEntityEvents.ENTITY_UNLOAD.register((e, l) -> {
         if (e instanceof ForestRootEntity r) {
            untrack(r);
         }
      });
   }

   @Override
   protected void defineSynchedData(SynchedEntityData.Builder b) {
      for (EntityDataAccessor<Vector3fc> f : List.of(OFFSET, C1, C2, CENTER)) {
         b.define(f, new Vector3f());
      }

      b.define(R0, 0.1F);
      b.define(R1, 0.1F);
      b.define(ARC, 0.0F);
      b.define(EXCLUSION, 0.0F);
      b.define(GROWTH, 0.0F);
      b.define(PRUNABLE, false);
   }

   @Override
   protected void readAdditionalSaveData(ValueInput v) {
   }

   @Override
   protected void addAdditionalSaveData(ValueOutput v) {
   }

   public void configure(UUID owner, String network, String route, int needed, ForestRootCurve curve, float progress) {
      // Whether the root can be sheared depends on the network and the parsed route.
      this.entityData.set(PRUNABLE, ForestRoots.shearable(network, ForestRoots.parse(route)));
      this.forestOwner = owner;
      this.branch = network;
      this.path = route;
      this.required = needed;
      this.key = ForestRoots.key(owner, network, route);
      this.baseR0 = curve.startRadius();
      this.baseR1 = curve.endRadius();
      // Position becomes the curve's end point, and it must be set before the offsets below are
      // taken from it. For example, to=(10,64,10) and from=(8,64,10) give OFFSET=(-2,0,0).
      this.setPos(curve.to());
      this.entityData.set(OFFSET, curve.from().subtract(this.position()).toVector3f());
      this.entityData.set(C1, curve.control1().subtract(this.position()).toVector3f());
      this.entityData.set(C2, curve.control2().subtract(this.position()).toVector3f());
      this.entityData.set(CENTER, curve.shellCenter().subtract(this.position()).toVector3f());
      this.entityData.set(R0, this.baseR0);
      this.entityData.set(R1, this.baseR1);
      this.entityData.set(ARC, curve.arch());
      this.entityData.set(EXCLUSION, curve.exclusion());
      this.entityData.set(GROWTH, progress);
      // The box needs the data set above. track registers the entity under its new key; an earlier
      // "client:" entry stays until untrack.
      this.setBoundingBox(this.makeBoundingBox(this.position()));
      track(this);
   }

   /**
    * Constructor order is from, to, control1, control2, start radius, end radius, arch, shell
    * center, exclusion.
    */
   public ForestRootCurve curve() {
      Vec3 p = this.position();
      return new ForestRootCurve(
         p.add(new Vec3(this.entityData.get(OFFSET))),
         p,
         p.add(new Vec3(this.entityData.get(C1))),
         p.add(new Vec3(this.entityData.get(C2))),
         this.entityData.get(R0),
         this.entityData.get(R1),
         this.entityData.get(ARC),
         p.add(new Vec3(this.entityData.get(CENTER))),
         this.entityData.get(EXCLUSION)
      );
   }

   public Vec3 start() {
      return this.position().add(new Vec3(this.entityData.get(OFFSET)));
   }

   /**
    * Vector from the start point to the entity position, which is the curve's end.
    */
   public Vec3 span() {
      return this.position().subtract(this.start());
   }

   public float width() {
      return this.entityData.get(R1);
   }

   public float growth() {
      return this.entityData.get(GROWTH);
   }

   public Vec3 point(double t) {
      return this.curve().point(t);
   }

   public double radius(double t) {
      return this.curve().radius(t);
   }

   public void updateGrowth(float progress, float vitality) {
      this.entityData.set(GROWTH, progress);
      // With base 0.4 and vitality 0.5, the radius becomes 0.2.
      this.entityData.set(R0, this.baseR0 * vitality);
      this.entityData.set(R1, this.baseR1 * vitality);
   }

   @Override
   protected AABB makeBoundingBox(Vec3 pos) {
      // entityData can still be null while the base Entity is being built, so the default box is
      // used then.
      if (this.entityData == null) {
         return super.makeBoundingBox(pos);
      } else {
         ForestRootCurve c = this.curve();
         AABB box = new AABB(c.from(), c.from());

         // Samples only the grown part: with growth 0.5 the 48th sample is at t=0.5. The box
         // starts at from.
         for(int i = 1; i <= 48; ++i) {
            Vec3 p = c.point(this.growth() * i / 48.0);
            box = box.minmax(new AABB(p, p));
         }

         // Inflated by the larger end radius plus a 0.05 margin so the thickness fits inside.
         return box.inflate(Math.max(c.startRadius(), c.endRadius()) + 0.05);
      }
   }

   @Override
   public void onSyncedDataUpdated(EntityDataAccessor<?> f) {
      super.onSyncedDataUpdated(f);
      // Any synced change can move the curve, so the slices are dropped and the box rebuilt. The
      // null check covers updates that arrive before entityData is assigned.
      this.slices = null;
      if (this.entityData != null) {
         this.setBoundingBox(this.makeBoundingBox(this.position()));
      }
   }

   @Override
   public void tick() {
      super.tick();
      if (this.level() instanceof ServerLevel l) {
         WorldrootPower.Heart h = WorldrootPower.Data.get(l.getServer()).hearts.get(this.forestOwner);
         // An empty branch ties the root only to the heart. Otherwise the branch must still exist,
         // or the root is discarded.
         if (h != null && (this.branch.isEmpty() || h.branches.containsKey(this.branch))) {
            long now = WorldrootPower.now(l.getServer());
            // Uses the WorldrootPower clock, not the entity's own age, and skips the refresh while
            // TimeStop pauses this entity.
            if (now % 20L == 0L && !TimeStop.pauseEntity(this)) {
               ForestRoots.refresh(l, h, this, now);
            }
         } else {
            this.discard();
         }
      }
   }

   @Override
   public boolean isPickable() {
      // Only prunable roots can be targeted by the cursor.
      return this.entityData.get(PRUNABLE);
   }

   public InteractionResult interact(Player p, InteractionHand hand, Vec3 hit) {
      // Needs a prunable root and shears in that hand. The client answers SUCCESS without calling
      // shear; the server returns shear's outcome.
      if (!this.entityData.get(PRUNABLE) || !p.getItemInHand(hand).is(Items.SHEARS)) {
         return InteractionResult.PASS;
      } else {
         if (p instanceof ServerPlayer sp) {
            return ForestRoots.shear(sp, this, hand) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
         } else {
            return InteractionResult.SUCCESS;
         }
      }
   }

   @Override
   public boolean isAttackable() {
      return false;
   }

   public boolean hurtServer(ServerLevel l, DamageSource src, float amount) {
      return false;
   }

   @Override
   public boolean shouldRenderAtSqrDistance(double d) {
      // 25600 is 160 squared, so the root renders within 160 blocks.
      return d < 25600.0;
   }

   @Override
   public void remove(Entity.RemovalReason r) {
      // Drops the registry entries before the base removal runs.
      untrack(this);
      super.remove(r);
   }

   public List<VoxelShape> collisionSlices() {
      if (this.slices != null) {
         return this.slices;
      } else {
         ForestRootCurve c = this.curve();
         ArrayList<VoxelShape> result = new ArrayList<>();
         // Length is estimated from the control polygon plus twice the arch, and gives about 8
         // slices per block of grown length, with at least 12. Length 5 at growth 1 gives 40;
         // length 3 at growth 0.5 gives ceil(12)=12.
         double length = c.from().distanceTo(c.control1())
            + c.control1().distanceTo(c.control2())
            + c.control2().distanceTo(c.to())
            + (c.arch() * 2.0F);
         int n = Math.max(12, (int)Math.ceil(length * this.growth() * 8.0));

         for(int i = 0; i < n; ++i) {
            double t = this.growth() * i / n;
            double u = this.growth() * (i + 1) / n;
            Vec3 a = c.point(t);
            Vec3 b = c.point(u);
            // Each slice is the box between two neighbouring curve points, widened by 0.9 of the
            // radius at their midpoint.
            result.add(Shapes.create(new AABB(a, b).inflate(c.radius((t + u) * 0.5) * 0.9)));
         }

         // The list is kept unmodifiable and cached until the next data change.
         return this.slices = List.copyOf(result);
      }
   }

   public static void track(ForestRootEntity e) {
      synchronized (LOADED) {
         // Entities without a key, such as client copies or roots not yet configured, are filed
         // under their numeric id.
         String id = e.key.isEmpty() ? "client:" + e.getId() : e.key;
         (LOADED.computeIfAbsent(e.level(), k -> new HashMap<>())).put(id, new WeakReference<>(e));
      }
   }

   public static void untrack(ForestRootEntity e) {
      synchronized (LOADED) {
         Map<String, WeakReference<ForestRootEntity>> m = LOADED.get(e.level());
         if (m != null) {
            // Removal goes by identity, not key, so an entity filed under both a "client:" id and
            // its key leaves both entries; cleared references are swept too.
            m.values().removeIf(r -> r.get() == null || r.get() == e);
         }
      }
   }

   public static ForestRootEntity find(Level l, String key) {
      synchronized (LOADED) {
         Map<String, WeakReference<ForestRootEntity>> m = LOADED.get(l);
         if (m == null) {
            return null;
         } else {
            WeakReference<ForestRootEntity> r = m.get(key);
            ForestRootEntity e = r == null ? null : r.get();
            // A removed entity counts as absent even if it is still referenced.
            return e != null && !e.isRemoved() ? e : null;
         }
      }
   }

   public static List<ForestRootEntity> loaded(Level l) {
      synchronized (LOADED) {
         Map<String, WeakReference<ForestRootEntity>> m = LOADED.get(l);
         if (m == null) {
            return List.of();
         } else {
            // Prunes stale entries first; distinct is needed because one entity can sit under two
            // ids.
            m.values().removeIf(r -> r.get() == null || r.get().isRemoved());
            return m.values().stream().map(Reference::get).filter(Objects::nonNull).distinct().toList();
         }
      }
   }

   public static List<VoxelShape> colliders(Level l, Entity mover, AABB area) {
      // Roots never collide with roots, nor with noPhysics or spectator movers. A null mover still
      // gets colliders.
      if (mover instanceof ForestRootEntity || mover != null && (mover.noPhysics || mover.isSpectator())) {
         return List.of();
      } else {
         List<ForestRootEntity> roots = loaded(l);
         // Movers for which ChallengeLocks.extremeUseBlocked holds pass through roots.
         if (!roots.isEmpty() && (mover == null || !ChallengeLocks.extremeUseBlocked(mover))) {
            ArrayList<VoxelShape> out = new ArrayList<>();

            for(ForestRootEntity e : roots) {
               // The whole-root box is tested first, so slices are built and tested only for roots
               // near the area.
               if (e.getBoundingBox().intersects(area)) {
                  for(VoxelShape shape : e.collisionSlices()) {
                     if (shape.bounds().intersects(area)) {
                        out.add(shape);
                     }
                  }
               }
            }

            return out;
         } else {
            return List.of();
         }
      }
   }
}
