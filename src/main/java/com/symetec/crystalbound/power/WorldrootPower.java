/*
 * Runs the Worldroot power. A player plants one Forest Heart per player, which claims a square of
 * chunks that grows over time. Inside that land the player can summon three Bogged followers, and
 * hitting the heart raises guardian Bogged around it. `register` must run first because it creates
 * the `HEART` block and hooks the block-attack and entity-load events. `tick`, called once per
 * server tick, then handles the clock, heart recovery and respawning, companion targeting and
 * queued root cleanup. Hearts live in `Data`, a saved-data object on the overworld, while the
 * companions are kept only in memory in `COMPANIONS`.
 */
package com.symetec.crystalbound.power;

import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.block.ForestRootBlock;
import com.symetec.crystalbound.block.ForestShellBlock;
import com.symetec.crystalbound.challenge.ChallengeLocks;
import com.symetec.crystalbound.challenge.ChallengeProtection;
import com.symetec.crystalbound.network.ForestTravelNetwork;
import com.bridaza.gravitychanger.mixin.MobAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WorldrootPower {
	/**
	 * Null until `register` runs. After that it is the block that `defend`, `tick` and `destroy`
	 * look for at a heart's position.
	 */
	public static Block HEART;
	/**
	 * The default number of ticks per step of territory radius. Saved settings may replace it
	 * through `Data.growthTicks`.
	 */
	public static final long GROWTH_TICKS = 18000L;
	/**
	 * The persisted state of one planted heart, keyed in `Data.hearts` by its owner's UUID.
	 */
	public static final class Heart {
		/**
		 * `live` and `wards` are not written by `Data.save`, so they hold nothing after a load
		 * until they are set again. `lastDefense` stores the earliest tick at which `defend` may
		 * run again, not the last time it ran. `missingTicks` counts consecutive loaded ticks with
		 * no heart entity.
		 */
		public final UUID owner; public final String dimension; public final BlockPos pos; public long planted; public int growthTicks = (int) GROWTH_TICKS; public int gravity = Direction.DOWN.ordinal(); public UUID entity; public float health = 200f; private int missingTicks; public ForestArena.State arena; public transient ForestHeartEntity live; public final long[] wardRegrow = new long[4]; public final transient ForestWardEntity[] wards = new ForestWardEntity[4]; public long lastDefense; public final Set<Long> decorated = new HashSet<>(); public final Set<BlockPos> roots = new HashSet<>(); public final Set<UUID> attackers = new HashSet<>(); public final Map<String, Integer> rootHeights = new HashMap<>(); public int bulbCursor; public final Map<String, ForestTravel.Bulb> bulbs = new HashMap<>(); public final Set<String> prunedBranches = new HashSet<>(); public int rootLayout = 4; public final Map<String, Vec3> rootNodes = new HashMap<>(); public final Map<String, ForestPortals.Branch> branches = new HashMap<>();
		/**
		 * The position is made immutable because it is kept as a map key and compared with
		 * `equals` for the life of the heart.
		 */
		public Heart(UUID owner, String dim, BlockPos pos, long planted){this.owner=owner;this.dimension=dim;this.pos=pos.immutable();this.planted=planted;arena=new ForestArena.State(planted);}
		/**
		 * The radius is the number of whole `growthTicks` periods since planting, as an int. For
		 * example, with 18000 growth ticks, 40000 elapsed ticks give a radius of 2. A negative
		 * elapsed time gives 0.
		 */
		public int radius(long now){return Math.clamp((now-planted)/growthTicks,0,1_000_000);}
		/**
		 * Counts the main square, (2r+1)², plus the square of every branch that has started and is
		 * not cut. For example, radius 2 with no branches gives 25 chunks.
		 */
		public long chunks(long now){long width=2L*radius(now)+1L;return width*width+branches.values().stream().filter(b->b.cutAt<0&&now>=b.started).mapToLong(b->{long w=2L*b.radius(now)+1L;return w*w;}).sum();}
		/**
		 * `&&` binds tighter than `||`. A position is therefore inside if it is in the heart's
		 * dimension and within `radius` chunks by the larger of the X and Z chunk distances, or if
		 * any uncut branch contains it.
		 */
		public boolean contains(Level l,BlockPos p,long now){return l.dimension().identifier().toString().equals(dimension) && Math.max(Math.abs((p.getX()>>4)-(pos.getX()>>4)),Math.abs((p.getZ()>>4)-(pos.getZ()>>4)))<=radius(now) || branches.values().stream().anyMatch(b->b.cutAt<0&&b.contains(l,p,now));}
	}
	/**
	 * `guardian` separates heart defenders, which stay near the heart, from followers, which track
	 * their owner. `formationIndex` is passed on to `SummonNavigation` for placement.
	 */
	private record Companion(Mob mob,UUID owner,boolean guardian,int formationIndex){}
	/**
	 * Keyed by mob UUID. It is not saved, so companions do not survive a restart. `clear` empties
	 * it, and `tick` drops dead or removed mobs from it.
	 */
	private static final Map<UUID,Companion> COMPANIONS=new HashMap<>();
	/**
	 * A tag prefix. It is followed by the owner's UUID and put on projectiles and primed TNT fired
	 * by companions.
	 */
	private static final String SHOT_OWNER="cbforest:owner:";
	public static void register(){
		ResourceKey<Block> key=ResourceKey.create(Registries.BLOCK,Crystalbound.id("forest_heart"));
		SummonNavigation.register();
		HEART=Registry.register(BuiltInRegistries.BLOCK,key,new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.ROOTED_DIRT).setId(key).strength(4f,8f)));
		ForestHeartEntity.register(); ForestBulbEntity.register(); ForestTravelNetwork.register(); ForestWardEntity.register(); ForestRootEntity.register(); ForestRootBlock.register(); ForestShellBlock.register();
		WorldrootDebug.register();
		ForestArena.registerRepairs();
		// Left-clicking a heart block triggers `defend`. The callback always returns `PASS`, so
		// normal block-attack handling goes on.
		AttackBlockCallback.EVENT.register((p,l,h,pos,dir)->{if(p instanceof ServerPlayer sp&&l.getBlockState(pos).is(HEART)) defend(sp,pos);return InteractionResult.PASS;});
		// When an entity loads, a projectile or primed TNT whose owner is a companion is tagged
		// with the companion owner's UUID. `ownedSource` uses this tag once the shooter is gone.
		ServerEntityEvents.ENTITY_LOAD.register((e,l)->{Entity source=e instanceof net.minecraft.world.entity.projectile.Projectile p?p.getOwner():e instanceof net.minecraft.world.entity.item.PrimedTnt t?t.getOwner():null;Companion c=source==null?null:COMPANIONS.get(source.getUUID());if(c!=null)e.addTag(SHOT_OWNER+c.owner);});
	}
	/**
	 * Only one heart per player can exist because hearts are keyed by the owner's UUID, so `count`
	 * returns only 0 or 1.
	 */
	public static Heart heart(ServerPlayer p){return Data.get(p.level().getServer()).hearts.get(p.getUUID());}
	public static int count(ServerPlayer p){return heart(p)==null?0:1;}
	/**
	 * Game time minus the ticks that passed with nobody online. Territory growth and cooldowns
	 * measured with this clock stand still while the server is empty.
	 */
	public static long now(MinecraftServer server){return ShadowRealms.now(server)-Data.get(server).pausedTicks;}
	public static boolean near(ServerPlayer p){Heart h=heart(p);return h!=null&&h.contains(p.level(),p.blockPosition(),now(p.level().getServer()));}
	public static boolean rooted(ServerPlayer p){return empowered(p);}
	/**
	 * Requires the player to be alive and not a spectator, to have the Worldroot power, to be on
	 * their own land, and not to be impaired or blocked by a challenge lock.
	 */
	public static boolean empowered(ServerPlayer p){return p.isAlive()&&!p.isSpectator()&&PowerService.state(p).has(Power.WORLDROOT)&&near(p)&&!TimeStop.impaired(p)&&!ChallengeLocks.extremeUseBlocked(p);}
	public static boolean allowsHealing(ServerPlayer p){return true;}
	/**
	 * Works in two modes. With an existing heart it summons followers; without one it tries to
	 * plant a heart. It returns false on every failure.
	 */
	public static boolean activate(ServerPlayer p){
		if(ChallengeLocks.extremeUseBlocked(p))return false;
		// Spawns exactly three followers with formation indexes 6, 7 and 8, all at a tier based on
		// the player's position. If any spawn fails, the ones already made are discarded and
		// unregistered, so the player never ends up with a partial group.
		Heart h=heart(p); if(h!=null){if(!near(p))return EvolutionPowers.fail(p,"Return to your territory to summon rootbound Bogged.");if(COMPANIONS.values().stream().anyMatch(c->!c.guardian&&c.owner.equals(p.getUUID())&&c.mob.isAlive()))return EvolutionPowers.fail(p,"Your three rootbound Bogged are already defending you.");List<Mob> added=new ArrayList<>();int tier=summonTier(h,p.level(),p.blockPosition(),now(p.level().getServer()));for(int i=0;i<3;i++){Mob m=bogged(p.level(),p.blockPosition(),tier,false,null,p,6+i);if(m==null){for(Mob old:added){SummonNavigation.forget(old);old.discard();COMPANIONS.remove(old.getUUID());}return false;}COMPANIONS.put(m.getUUID(),new Companion(m,p.getUUID(),false,6+i));added.add(m);}return true;}
		// Planting needs solid footing, so players who are riding or in Aether flight are refused.
		if(!p.onGround()||p.isPassenger()||AetherFlight.active(p))return EvolutionPowers.fail(p,"Stand on solid ground to plant your Forest Heart.");
		// Removes the part of the look vector that lies along gravity. This leaves a direction
		// flat to the player's own gravity, so the heart is placed ahead of them whichever way
		// "down" points.
		Direction down=GravityPhysics.direction(p); Vec3 dv=Vec3.atLowerCornerOf(down.getUnitVec3i()); Vec3 forward=p.getLookAngle().subtract(dv.scale(p.getLookAngle().dot(dv))).normalize();
		// The first candidate spot is four blocks ahead of the centre of the player's bounding
		// box.
		BlockPos pos=BlockPos.containing(p.getBoundingBox().getCenter().add(forward.scale(4)));
		// Moves the spot up to four blocks along gravity while it is air with nothing solid below,
		// so a spot over a small dip still finds ground.
		for(int i=0;i<4&&p.level().hasChunkAt(pos)&&p.level().getBlockState(pos).isAir()&&!p.level().getBlockState(pos.relative(down)).isSolid();i++)pos=pos.relative(down);
		// The final spot must be loaded, air, resting on a solid block, outside challenge
		// protection and inside the world border.
		if(!p.level().hasChunkAt(pos)||!p.level().getBlockState(pos).isAir()||!p.level().getBlockState(pos.relative(down)).isSolid()||ChallengeProtection.contains(p.level(),pos)||!p.level().getWorldBorder().isWithinBounds(pos))return EvolutionPowers.fail(p,"The Forest Heart needs supported, clear space nearby.");
		if(!p.level().getBiome(pos).is(BiomeTags.IS_FOREST))return EvolutionPowers.fail(p,"Plant your Forest Heart in a forest biome.");
		Data d=Data.get(p.level().getServer());
		// Checks the new position against the current territory, including branches, of every
		// existing heart.
		for(Heart other:d.hearts.values())if(other.contains(p.level(),pos,now(p.level().getServer())))return EvolutionPowers.fail(p,"Another Forest Heart claims this land.");
		// The heart takes the server-wide growth rate at the moment of planting. Later changes to
		// `Data.growthTicks` do not affect it.
		h=new Heart(p.getUUID(),p.level().dimension().identifier().toString(),pos,now(p.level().getServer())); h.gravity=down.ordinal(); h.growthTicks=d.growthTicks;
		// The 3×3×3 box around the heart centre must be free of collisions. The tiny deflate lets
		// the box touch neighbouring block faces without counting as a collision.
		AABB box=heartBox(h); if(!(p.level().getWorldBorder().isWithinBounds(box)&&p.level().noCollision(null,box.deflate(1.0E-3))))return EvolutionPowers.fail(p,"The Forest Heart needs three blocks of clear space in every direction.");
		// 1024 is 32 squared. Heart centres in the same dimension must be at least 32 blocks
		// apart.
		for(Heart other:d.hearts.values())if(other.dimension.equals(h.dimension)&&heartCenter(other).distanceToSqr(heartCenter(h))<1024.0)return EvolutionPowers.fail(p,"Forest Hearts need at least 32 blocks between their arenas.");
		// The heart is put in the map before the entity is spawned and removed again if spawning
		// fails, so no heart is stored without an entity.
		d.hearts.put(p.getUUID(),h); if(!spawnHeart(p.level(),h)){d.hearts.remove(p.getUUID());return false;}d.setDirty();burst(p.level(),Vec3.atCenterOf(pos),24);PowerService.applyAttributes(p);return true;
	}
	/**
	 * The thresholds are the chunk counts of squares 3, 5, 9 and 15 wide. Radius 1 gives 9 chunks
	 * and tier 1; radius 7 gives 225 chunks and tier 4.
	 */
	public static int landTier(long n){return n<9?0:n<25?1:n<81?2:n<225?3:4;}
	/**
	 * One tier is lost for every half-radius of chunk distance from the heart. For example, with
	 * 25 chunks (tier 2) and radius 2, a point 1 chunk away gives 2 − floor(2·1/2) = 1. The result
	 * is clamped to 0–4 because `bogged` uses it as an armour index.
	 */
	public static int summonTier(Heart h,BlockPos p,long now){double distance=Math.max(Math.abs((p.getX()>>4)-(h.pos.getX()>>4)),Math.abs((p.getZ()>>4)-(h.pos.getZ()>>4)));return Math.clamp(landTier(h.chunks(now))-(int)Math.floor(2*distance/Math.max(1,h.radius(now))),0,4);}
	/**
	 * Starts at 0 and keeps the best tier found. The main square counts only in the heart's own
	 * dimension. Each uncut branch that contains the point measures distance from its own centre
	 * and uses its own radius, but every branch uses the heart's total land tier.
	 */
	public static int summonTier(Heart h,Level level,BlockPos p,long now){int tier=0;if(h.dimension.equals(level.dimension().identifier().toString()))tier=summonTier(h,p,now);for(ForestPortals.Branch branch:h.branches.values())if(branch.cutAt<0&&branch.contains(level,p,now)){double distance=Math.max(Math.abs((p.getX()>>4)-(branch.pos.getX()>>4)),Math.abs((p.getZ()>>4)-(branch.pos.getZ()>>4)));tier=Math.max(tier,Math.clamp(landTier(h.chunks(now))-(int)Math.floor(2*distance/Math.max(1,branch.radius(now))),0,4));}return tier;}
	/**
	 * The count is 2 plus the whole square root of the chunk count, kept between 3 and 15. For
	 * example, 25 chunks gives 7 defenders, and 0 chunks gives 3.
	 */
	public static int defenders(long n){return Math.clamp(2+(int)Math.sqrt(n),3,15);}
	/**
	 * True only for followers, never guardians, that belong to the given player.
	 */
	public static boolean owned(Entity e,ServerPlayer p){Companion c=e==null?null:COMPANIONS.get(e.getUUID());return c!=null&&c.owner.equals(p.getUUID())&&!c.guardian;}
	public static boolean bound(Entity e){return e!=null&&COMPANIONS.containsKey(e.getUUID());}
	/**
	 * True only when both entities are companions and share an owner. A companion paired with its
	 * own owner returns false.
	 */
	public static boolean friendly(Entity a,Entity b){Companion x=a==null?null:COMPANIONS.get(a.getUUID()),y=b==null?null:COMPANIONS.get(b.getUUID());return x!=null&&y!=null&&x.owner.equals(y.owner);}
	public static boolean protectsStructure(UUID owner,DamageSource source){return owner!=null&&(ownedSource(owner,source.getEntity())||ownedSource(owner,source.getDirectEntity()));}
	/**
	 * Follows the owner chain of projectiles and primed TNT for at most four hops. It stops early
	 * if an entity is its own owner. When the next owner is missing, removed or dead, the tag
	 * added at load stands in for that link.
	 */
	private static boolean ownedSource(UUID owner,Entity source){for(int depth=0;source!=null&&depth<4;depth++){Companion c=COMPANIONS.get(source.getUUID());if(c!=null&&c.owner.equals(owner))return true;Entity next=source instanceof net.minecraft.world.entity.projectile.Projectile p?p.getOwner():source instanceof net.minecraft.world.entity.item.PrimedTnt t?t.getOwner():null;if((next==null||next.isRemoved()||next instanceof LivingEntity living&&!living.isAlive())&&source.entityTags().contains(SHOT_OWNER+owner))return true;if(next==source)break;source=next;}return false;}
	/**
	 * Guardians keep acting while their owner is offline or away. Followers need an owner who is
	 * online and empowered. Either kind is silenced inside a null arena or under an extreme-use
	 * lock.
	 */
	public static boolean silenced(Entity e){Companion c=e==null?null:COMPANIONS.get(e.getUUID());if(c==null||!(e.level() instanceof ServerLevel l))return false;ServerPlayer p=l.getServer().getPlayerList().getPlayer(c.owner);return ChallengeLocks.extremeUseBlocked(e)||NullArena.inside(l,e.getBoundingBox().getCenter())||!c.guardian&&(p==null||!empowered(p));}
	/**
	 * There is a 200-tick cooldown per heart. Only the missing guardians are spawned, placed on a
	 * circle of radius 4 at equal angles; spawning stops at the first failure. For example, with
	 * 25 chunks: 7 defenders, tier 2, 40 health each, and a Power 6, Punch 3 bow.
	 */
	public static void defend(ServerPlayer attacker,BlockPos pos){Data d=Data.get(attacker.level().getServer());Heart h=d.hearts.values().stream().filter(v->v.pos.equals(pos)&&v.dimension.equals(attacker.level().dimension().identifier().toString())).findFirst().orElse(null);if(h==null)return;long now=now(attacker.level().getServer());if(h.lastDefense>now)return;h.lastDefense=now+200;d.setDirty();long count=COMPANIONS.values().stream().filter(c->c.guardian&&c.owner.equals(h.owner)&&c.mob.isAlive()).count();int max=defenders(h.chunks(now));int tier=landTier(h.chunks(now));for(int i=(int)count;i<max;i++){double a=i*Math.PI*2/max;Mob m=bogged(attacker.level(),pos.offset((int)Math.round(Math.cos(a)*4),0,(int)Math.round(Math.sin(a)*4)),tier,true,h);if(m==null)break;m.setTarget(attacker);m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(20+10*tier);m.setHealth(m.getMaxHealth());COMPANIONS.put(m.getUUID(),new Companion(m,h.owner,true,i));}}
	private static Mob bogged(ServerLevel l,BlockPos pos,int tier,boolean guardian){return bogged(l,pos,tier,guardian,null);}
	private static Mob bogged(ServerLevel l,BlockPos pos,int tier,boolean guardian,Heart heart){return bogged(l,pos,tier,guardian,heart,null,0);}
	/**
	 * There are three placement modes: heart guardians search the arena, owner-less mobs use the
	 * surface height plus up to 5 blocks, and followers use `SummonNavigation`. The target
	 * selector is emptied so that only `tick` chooses targets.
	 */
	private static Mob bogged(ServerLevel l,BlockPos pos,int tier,boolean guardian,Heart heart,ServerPlayer owner,int formationIndex){var m=EntityTypes.BOGGED.create(l,EntitySpawnReason.MOB_SUMMONED);if(m==null)return null;if(heart!=null){if(!guardianPosition(l,heart,m,pos))return null;}else if(owner==null){if(!l.hasChunkAt(pos))return null;int y=l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,pos.getX(),pos.getZ());boolean found=false;for(int dy=0;dy<6;dy++){m.setPos(pos.getX()+.5,y+dy,pos.getZ()+.5);if(l.noCollision(m,m.getBoundingBox())){found=true;break;}}if(!found)return null;}else if(!SummonNavigation.placeFollower(owner,m,formationIndex)){m.discard();return null;}m.setPersistenceRequired();m.setCanPickUpLoot(false);((MobAccessor)m).crystalbound$getTargetSelector().removeAllGoals(g->true);
		// Indexed by tier 0–4. Tiers 0 and 1 share leather.
		Item[][] sets={{Items.LEATHER_HELMET,Items.LEATHER_CHESTPLATE,Items.LEATHER_LEGGINGS,Items.LEATHER_BOOTS},{Items.LEATHER_HELMET,Items.LEATHER_CHESTPLATE,Items.LEATHER_LEGGINGS,Items.LEATHER_BOOTS},{Items.IRON_HELMET,Items.IRON_CHESTPLATE,Items.IRON_LEGGINGS,Items.IRON_BOOTS},{Items.DIAMOND_HELMET,Items.DIAMOND_CHESTPLATE,Items.DIAMOND_LEGGINGS,Items.DIAMOND_BOOTS},{Items.NETHERITE_HELMET,Items.NETHERITE_CHESTPLATE,Items.NETHERITE_LEGGINGS,Items.NETHERITE_BOOTS}};
		EquipmentSlot[] slots={EquipmentSlot.HEAD,EquipmentSlot.CHEST,EquipmentSlot.LEGS,EquipmentSlot.FEET};
		// Tier 0 gets only the helmet; every higher tier gets the full set.
		for(int i=0;i<4;i++)if(tier>0||i==0)m.setItemSlot(slots[i],new ItemStack(sets[tier][i]));
		ItemStack bow=new ItemStack(Items.BOW);
		// Only guardians get enchantments, and the levels scale with tier. Flame is added from
		// tier 3 upward.
		if(guardian){Registry<Enchantment> reg=l.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);bow.enchant(reg.getOrThrow(Enchantments.POWER),2+tier*2);bow.enchant(reg.getOrThrow(Enchantments.PUNCH),1+tier);if(tier>=3)bow.enchant(reg.getOrThrow(Enchantments.FLAME),1);}
		m.setItemSlot(EquipmentSlot.MAINHAND,bow);
		// The weapon goal is re-checked after the bow is equipped. Drop chance is zero for every
		// slot, so killing summoned mobs yields none of their gear.
		m.reassessWeaponGoal();for(EquipmentSlot slot:EquipmentSlot.VALUES)m.setDropChance(slot,0);
		if(!l.addFreshEntity(m)){SummonNavigation.forget(m);m.discard();return null;}
		burst(l,m.getBoundingBox().getCenter(),14);return m;}
	/**
	 * Tries the preferred column first, then rings of radius 4 to 12 in steps of 2, each with 16
	 * spokes 22.5° apart; `LinkedHashSet` removes duplicates but keeps this order. In each column,
	 * vertical offsets alternate 0, +0.5, −0.5, +1 and so on out to ±14. A spot counts only if a
	 * 0.6-block drop lands it on ground. The landing must be inside the arena, off the heart core,
	 * loaded, dry, free of collisions and clear of living entities.
	 */
	private static boolean guardianPosition(ServerLevel l,Heart h,Mob mob,BlockPos preferred){BlockPos center=ForestArena.center(h);LinkedHashSet<BlockPos> columns=new LinkedHashSet<>();columns.add(preferred.atY(center.getY()-1));for(int radius=4;radius<=12;radius+=2)for(int spoke=0;spoke<16;spoke++){double a=Math.PI*spoke/8.0;columns.add(center.offset((int)Math.round(Math.cos(a)*radius),-1,(int)Math.round(Math.sin(a)*radius)));}Vec3 down=new Vec3(0,-.6,0);AABB core=heartBox(h).inflate(.05);for(BlockPos column:columns)for(int step=0;step<=56;step++){double offset=step==0?0.0:((step+1)/2)*0.5*(step%2==1?1:-1);mob.setPos(column.getX()+.5,column.getY()+offset,column.getZ()+.5);AABB body=mob.getBoundingBox();if(!ForestArena.inside(h,l,body)||body.intersects(core)||!guardianLoaded(l,body.expandTowards(down))||!l.noCollision(mob,body.deflate(1.0E-3))||l.containsAnyLiquid(body))continue;Vec3 movement=Entity.collideBoundingBox(mob,down,body,l,l.getEntityCollisions(mob,body.expandTowards(down)));if(movement.y<=down.y+1.0E-6)continue;Vec3 feet=mob.position().add(movement).add(0,.002,0);AABB landing=body.move(feet.subtract(mob.position()));if(!ForestArena.inside(h,l,landing)||landing.intersects(core)||!guardianLoaded(l,landing)||!l.noCollision(mob,landing.deflate(1.0E-3))||l.containsAnyLiquid(landing)||!l.getEntitiesOfClass(LivingEntity.class,landing.inflate(.1),LivingEntity::isAlive).isEmpty())continue;mob.setPos(feet);mob.setDeltaMovement(Vec3.ZERO);mob.resetFallDistance();return true;}return false;}
	/**
	 * Every block the box covers must be within build height and loaded, and the box must lie
	 * inside the world border.
	 */
	private static boolean guardianLoaded(ServerLevel l,AABB area){for(BlockPos pos:BlockPos.betweenClosed(BlockPos.containing(area.minX,area.minY,area.minZ),BlockPos.containing(area.maxX,area.maxY,area.maxZ)))if(!l.isInsideBuildHeight(pos)||!l.hasChunkAt(pos))return false;return l.getWorldBorder().isWithinBounds(area);}
	/**
	 * The clock is advanced first so that every later step in this tick uses the updated `now`.
	 */
	public static void tick(MinecraftServer s){Data d=Data.get(s);d.advanceClock(ShadowRealms.now(s),!s.getPlayerList().getPlayers().isEmpty());long now=now(s);ForestPortals.tick(s,d);ForestArena.expire(s,d,now);
		for(ServerPlayer p:s.getPlayerList().getPlayers()) if(empowered(p)) ExtremePassives.sustainForest(p);
		// Loops over a copy so the heart map can change during the loop. Hearts whose dimension is
		// not loaded are skipped. Any heart block at the position is cleared because an entity
		// represents the heart. If that entity is missing for 20 loaded ticks in a row, it is
		// spawned again. Tracked roots are cleared every 20 ticks.
		for(Heart h:List.copyOf(d.hearts.values())){ServerLevel l=s.getLevel(ResourceKey.create(Registries.DIMENSION,Identifier.parse(h.dimension)));if(l==null)continue;ForestArena.migrate(h,d);if(!TimeStop.contains(l,h.pos))recoverHeart(s,h,now);ForestArena.tick(s,h,now);ForestArena.repair(s,h,now);ForestWards.tick(s,h,now);if(l.hasChunkAt(h.pos)){if(l.getBlockState(h.pos).is(HEART))l.setBlock(h.pos,Blocks.AIR.defaultBlockState(),3);if(h.live!=null&&!h.live.isRemoved()||h.entity!=null&&l.getEntity(h.entity)!=null)h.missingTicks=0;else{h.live=null;if(++h.missingTicks>=20){spawnHeart(l,h);h.missingTicks=0;d.setDirty();}}}if(now%20==0)upgradeRoots(l,h.pos,h.roots);}
		ForestTravel.tick(s,d,now);
		ForestRoots.tick(s,d,now);
		// A companion is discarded once its mob is gone or its owner's heart no longer exists. A
		// follower is also discarded when its owner is offline, dead, a spectator, without
		// Worldroot equipped, off their land, or in another level. A frozen mob only has its
		// navigation stopped.
		for(var entry:List.copyOf(COMPANIONS.entrySet())){Companion c=entry.getValue();ServerPlayer owner=s.getPlayerList().getPlayer(c.owner);var m=c.mob;if(!m.isAlive()||m.isRemoved()||!d.hearts.containsKey(c.owner)||!c.guardian&&(owner==null||!owner.isAlive()||owner.isSpectator()||!PowerService.state(owner).equipped(Power.WORLDROOT)||!near(owner)||m.level()!=owner.level())){SummonNavigation.forget(m);m.discard();COMPANIONS.remove(entry.getKey());continue;}if(TimeStop.pauseEntity(m)){SummonNavigation.stop(m);continue;}if(silenced(m)){SummonNavigation.forget(m);continue;}
			// A guardian drops its target when that target dies, changes level, moves more than 16
			// blocks (256 squared) from the heart centre, or is not an allowed target. The owner
			// passed to `avoidOwner` may be null.
			if(c.guardian){var target=m.getTarget();if(target!=null&&(!target.isAlive()||target.level()!=m.level()||target.getBoundingBox().getCenter().distanceToSqr(heartCenter(d.hearts.get(c.owner)))>256||!ChallengeLocks.extremeEffectAllowed(m,target)))m.setTarget(null);target=m.getTarget();if(target!=null)SummonNavigation.combat(null,m,target,c.formationIndex,1.15);else SummonNavigation.guard(m,heartCenter(d.hearts.get(c.owner)),c.formationIndex,1.15);SummonNavigation.avoidOwner(m,owner);continue;}
			// The target is whatever the owner hit within the last 300 ticks, otherwise whoever
			// last hurt the owner. Allies, the owner itself, the owner's grave minions and blocked
			// targets are rejected.
			LivingEntity target=owner.getLastHurtMob();if(target==null||!target.isAlive()||owner.getLastHurtMobTimestamp()<owner.tickCount-300)target=owner.getLastHurtByMob();if(target==null||!target.isAlive()||target==owner||owner.isAlliedTo(target)||GraveMinions.isOwnedBy(target,owner)||!ChallengeLocks.extremeEffectAllowed(owner,target)||NullArena.crystalBlocked(owner,target))target=null;m.setTarget(target);target=m.getTarget();if(target==null)SummonNavigation.idleFollow(owner,m,c.formationIndex,1.15);else SummonNavigation.combat(owner,m,target,c.formationIndex,1.15);}
		// Each dimension may check at most 512 positions and clear at most 128 root blocks per
		// tick. A position that is not loaded or is time-stopped is removed and added again, which
		// moves it to the end of the `LinkedHashSet` queue. An emptied dimension entry is removed.
		for(var cleanup:List.copyOf(d.retired.entrySet())){ServerLevel l=s.getLevel(ResourceKey.create(Registries.DIMENSION,Identifier.parse(cleanup.getKey())));if(l==null)continue;int checked=0,changed=0;for(BlockPos p:List.copyOf(cleanup.getValue())){if(checked++>=512||changed>=128)break;cleanup.getValue().remove(p);if(!l.hasChunkAt(p)||TimeStop.contains(l,p)){cleanup.getValue().add(p);continue;}if(ForestRootBlock.isRoot(l.getBlockState(p))){l.setBlock(p,Blocks.AIR.defaultBlockState(),3);changed++;}d.setDirty();}if(cleanup.getValue().isEmpty())d.retired.remove(cleanup.getKey());}}
	/**
	 * The block centre of `pos`, moved one block against the heart's stored gravity. With gravity
	 * `DOWN`, the centre sits one block above `pos`.
	 */
	public static Vec3 heartCenter(Heart h){return Vec3.atCenterOf(h.pos).add(Vec3.atLowerCornerOf(Direction.values()[Math.clamp(h.gravity,0,5)].getOpposite().getUnitVec3i()));}
	/**
	 * Attackers who leave, die, become spectators, change dimension or move 16 or more blocks away
	 * are dropped. With no attackers left, the heart regains 4 health every 20 ticks up to 200, so
	 * 180 becomes 184. The new value is copied to the live entity.
	 */
	public static void recoverHeart(MinecraftServer s,Heart h,long now){boolean changed=h.attackers.removeIf(id->{var p=s.getPlayerList().getPlayer(id);return p==null||!p.isAlive()||p.isSpectator()||!p.level().dimension().identifier().toString().equals(h.dimension)||p.getBoundingBox().getCenter().distanceToSqr(heartCenter(h))>=256.0;});if(h.attackers.isEmpty()&&h.health<200&&now%20==0){h.health=Math.min(200.0f,h.health+4.0f);if(h.live!=null&&!h.live.isRemoved())h.live.setHealth(h.health);changed=true;}if(changed)Data.get(s).setDirty();}
	/**
	 * A 3×3×3 cube centred on `heartCenter`. Planting and guardian placement use it as the solid
	 * core.
	 */
	public static AABB heartBox(Heart h){var c=heartCenter(h);return new AABB(c.x-1.5,c.y-1.5,c.z-1.5,c.x+1.5,c.y+1.5,c.z+1.5);}
	/**
	 * The entity's feet are placed 1.5 blocks below the centre, at the bottom of `heartBox`. It
	 * fails if the centre chunk is not loaded.
	 */
	public static boolean spawnHeart(ServerLevel l,Heart h){var c=heartCenter(h);if(!l.hasChunkAt(BlockPos.containing(c)))return false;var e=ForestHeartEntity.TYPE.create(l,EntitySpawnReason.MOB_SUMMONED);if(e==null)return false;e.bind(h);e.setPos(c.x,c.y-1.5,c.z);return l.addFreshEntity(e);}
	/**
	 * Prefers the cached live entity. Otherwise it looks up the stored UUID in the heart's
	 * dimension and returns null if that dimension or entity is missing.
	 */
	public static ForestHeartEntity entity(ServerPlayer p){Heart h=heart(p);if(h==null)return null;if(h.live!=null&&!h.live.isRemoved())return h.live;ServerLevel l=p.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION,Identifier.parse(h.dimension)));return l==null||h.entity==null?null:l.getEntity(h.entity) instanceof ForestHeartEntity e?e:null;}
	/**
	 * Picks the axis with the larger difference, with ties going to Z, and points from `p` toward
	 * `origin`. For example, origin (10,0,0) and p (0,0,3) give `EAST`.
	 */
	static Direction toward(BlockPos origin,BlockPos p){return Math.abs(origin.getX()-p.getX())>Math.abs(origin.getZ()-p.getZ())?origin.getX()>p.getX()?Direction.EAST:Direction.WEST:origin.getZ()>p.getZ()?Direction.SOUTH:Direction.NORTH;}
	/**
	 * Each loaded position that is not time-stopped is cleared to air if it holds mangrove roots
	 * or a forest root, then dropped from the set even if it held something else. Positions that
	 * are not loaded stay for a later pass.
	 */
	static void upgradeRoots(ServerLevel l,BlockPos origin,Set<BlockPos> roots){var it=roots.iterator();while(it.hasNext()){BlockPos p=it.next();if(!l.hasChunkAt(p)||TimeStop.contains(l,p))continue;BlockState state=l.getBlockState(p);if(state.is(Blocks.MANGROVE_ROOTS)||state.is(ForestRootBlock.BLOCK))l.setBlock(p,Blocks.AIR.defaultBlockState(),3);it.remove();Data.get(l.getServer()).setDirty();}}
	/**
	 * Removes the heart entity, block, wards, record, roots and travel data. The heart's roots,
	 * arena blocks and branch roots are queued in `retired`, where `tick` clears them gradually.
	 * The owner's attributes are then recomputed.
	 */
	public static void destroy(ServerLevel l,BlockPos pos){Data d=Data.get(l.getServer());for(Heart h:List.copyOf(d.hearts.values()))if(h.pos.equals(pos)&&h.dimension.equals(l.dimension().identifier().toString())){if(h.live!=null&&!h.live.isRemoved())h.live.discard();else if(h.entity!=null&&l.getEntity(h.entity)!=null)l.getEntity(h.entity).discard();if(l.getBlockState(h.pos).is(HEART))l.setBlock(h.pos,Blocks.AIR.defaultBlockState(),3);ForestWards.remove(h);d.hearts.remove(h.owner);ForestRoots.remove(l.getServer(),h.owner);ForestTravel.remove(l.getServer(),h.owner);d.retired.computeIfAbsent(h.dimension,k->new LinkedHashSet<>()).addAll(h.roots);d.retired.get(h.dimension).addAll(h.arena.blocks);for(ForestPortals.Branch b:h.branches.values())d.retired.computeIfAbsent(b.dimension,k->new LinkedHashSet<>()).addAll(b.roots);d.setDirty();var p=l.getServer().getPlayerList().getPlayer(h.owner);if(p!=null)PowerService.applyAttributes(p);}}
	/**
	 * Moves a companion record onto a replacement entity, keeping owner, role and formation, and
	 * carries the old target over if it is in the same level. The old entry stays until `tick`
	 * sees its mob removed.
	 */
	public static void transferred(Entity old,Entity moved){Companion c=old==null?null:COMPANIONS.get(old.getUUID());if(c!=null&&moved instanceof Mob m){SummonNavigation.forget(c.mob);SummonNavigation.forget(m);((MobAccessor)m).crystalbound$getTargetSelector().removeAllGoals(g->true);if(old instanceof Mob previous){var target=previous.getTarget();if(target!=null&&target.level()==m.level())m.setTarget(target);}COMPANIONS.put(m.getUUID(),new Companion(m,c.owner,c.guardian,c.formationIndex));}}
	/**
	 * Discards only this player's followers; guardians are kept.
	 */
	public static void remove(ServerPlayer p){for(var e:List.copyOf(COMPANIONS.entrySet()))if(e.getValue().owner.equals(p.getUUID())&&!e.getValue().guardian){SummonNavigation.forget(e.getValue().mob);e.getValue().mob.discard();COMPANIONS.remove(e.getKey());}}
	/**
	 * Discards every companion, followers and guardians alike, and clears travel state. Hearts are
	 * not touched.
	 */
	public static void clear(MinecraftServer s){COMPANIONS.values().forEach(c->{SummonNavigation.forget(c.mob);c.mob.discard();});COMPANIONS.clear();ForestTravel.clear();}
	private static void burst(ServerLevel l,Vec3 p,int n){l.sendParticles(ParticleTypes.HAPPY_VILLAGER,p.x,p.y,p.z,n,.5,.6,.5,.03);}

	public static final class Data extends SavedData {
		/**
		 * Serialised through `CompoundTag` with `load` and `save`.
		 */
		public static final SavedDataType<Data> TYPE=new SavedDataType<>(Crystalbound.id("forest_hearts"),Data::new,CompoundTag.CODEC.xmap(Data::load,Data::save),null);
		/**
		 * Keyed by `Placed.key()`, so the same key replaces an earlier placement.
		 */
		public final Map<String, ForestArena.Placed> placed=new HashMap<>();
		/**
		 * Retired root positions are grouped by dimension id. `lastTick` is not saved, so after a
		 * load it is −1 and the first `advanceClock` call counts one elapsed tick.
		 */
		public final Map<UUID,Heart> hearts=new HashMap<>();public final Map<String,Set<BlockPos>> retired=new HashMap<>();public int growthTicks=(int)GROWTH_TICKS;public long pausedTicks;private long lastTick=-1L;
		// Ticks that pass with nobody online are added to pausedTicks so heart growth stands still meanwhile.
		public void advanceClock(long rawTime,boolean online){long elapsed=lastTick<0L?1L:Math.max(0L,rawTime-lastTick);lastTick=rawTime;if(!online&&elapsed>0){pausedTicks+=elapsed;setDirty();}}
		/**
		 * Always stored in the overworld's data storage, whichever dimension the hearts are in.
		 */
		public static Data get(MinecraftServer s){return s.overworld().getDataStorage().computeIfAbsent(TYPE);}
		/**
		 * Positions are written as packed longs, and the entity UUID only when one is set. `live`,
		 * `wards` and `missingTicks` are not written, so they restart after a load.
		 */
		public CompoundTag save(){CompoundTag root=new CompoundTag();root.putLong("PausedTicks",pausedTicks);root.putInt("GrowthTicks",growthTicks);var list=new ListTag();for(Heart h:hearts.values()){CompoundTag t=new CompoundTag();t.putString("Owner",h.owner.toString());t.putString("Dimension",h.dimension);t.putLong("Pos",h.pos.asLong());t.putLong("Planted",h.planted);t.putInt("GrowthTicks",h.growthTicks);t.putInt("Gravity",h.gravity);t.putFloat("Health",h.health);if(h.entity!=null)t.putString("Entity",h.entity.toString());t.put("Arena",h.arena.save());t.putLongArray("WardRegrow",h.wardRegrow);t.putLong("Defense",h.lastDefense);ListTag attackers=new ListTag();for(UUID id:h.attackers)attackers.add(StringTag.valueOf(id.toString()));t.put("Attackers",attackers);t.putLongArray("Decorated",h.decorated.stream().mapToLong(Long::longValue).toArray());t.putLongArray("Roots",h.roots.stream().mapToLong(BlockPos::asLong).toArray());ListTag branches=new ListTag();h.branches.values().forEach(b->branches.add(b.save()));t.put("Branches",branches);ListTag heights=new ListTag();h.rootHeights.forEach((key,y)->{CompoundTag n=new CompoundTag();n.putString("Key",key);n.putInt("Y",y);heights.add(n);});t.put("RootHeights",heights);t.putInt("RootLayout",h.rootLayout);ListTag nodes=new ListTag();h.rootNodes.forEach((key,p)->{CompoundTag n=new CompoundTag();n.putString("Key",key);n.putDouble("X",p.x);n.putDouble("Y",p.y);n.putDouble("Z",p.z);nodes.add(n);});t.put("RootNodes",nodes);t.putInt("BulbCursor",h.bulbCursor);ListTag bulbs=new ListTag();h.bulbs.values().forEach(b->bulbs.add(b.save()));t.put("Bulbs",bulbs);ListTag cuts=new ListTag();h.prunedBranches.forEach(k->cuts.add(StringTag.valueOf(k)));t.put("PrunedBranches",cuts);list.add(t);}root.put("Hearts",list);var old=new ListTag();retired.forEach((dim,ps)->{CompoundTag t=new CompoundTag();t.putString("Dimension",dim);t.putLongArray("Roots",ps.stream().mapToLong(BlockPos::asLong).toArray());old.add(t);});root.put("Retired",old);ListTag placements=new ListTag();for(ForestArena.Placed e:placed.values()){CompoundTag t=new CompoundTag();t.putString("Dimension",e.dimension());t.putLong("Pos",e.pos().asLong());t.putString("Block",e.block());t.putLong("Expires",e.expires());placements.add(t);}root.put("Placements",placements);return root;}
		/**
		 * A malformed owner or entity UUID throws and skips that whole heart, but a bad attacker
		 * id skips only that attacker. Growth ticks are kept at 20 or more so `radius` never
		 * divides by zero. Health is clamped to 1–200. Bulbs outside spokes 0–7 or with no mile
		 * are dropped. A heart saved without `RootLayout` loads with layout 2.
		 */
		public static Data load(CompoundTag root){Data d=new Data();d.pausedTicks=root.getLongOr("PausedTicks",0L);d.growthTicks=Math.clamp(root.getIntOr("GrowthTicks",(int)GROWTH_TICKS),20,Integer.MAX_VALUE);var list=root.getListOrEmpty("Hearts");for(int i=0;i<list.size();i++)try{var t=list.getCompoundOrEmpty(i);UUID id=UUID.fromString(t.getStringOr("Owner",""));Heart h=new Heart(id,t.getStringOr("Dimension","minecraft:overworld"),BlockPos.of(t.getLongOr("Pos",0L)),t.getLongOr("Planted",0L));h.growthTicks=Math.clamp(t.getIntOr("GrowthTicks",d.growthTicks),20,Integer.MAX_VALUE);h.gravity=Math.clamp(t.getIntOr("Gravity",Direction.DOWN.ordinal()),0,5);h.health=Math.clamp(t.getFloatOr("Health",200f),1f,200f);if(t.contains("Entity"))h.entity=UUID.fromString(t.getStringOr("Entity",""));h.arena=ForestArena.State.load(t.getCompoundOrEmpty("Arena"),-1L);long[] regrow=t.getLongArray("WardRegrow").orElse(new long[0]);System.arraycopy(regrow,0,h.wardRegrow,0,Math.min(4,regrow.length));h.lastDefense=t.getLongOr("Defense",0L);for(var attackerTag:t.getListOrEmpty("Attackers"))try{h.attackers.add(UUID.fromString(attackerTag.asString().orElse("")));}catch(IllegalArgumentException ignored){}for(long n:t.getLongArray("Decorated").orElse(new long[0]))h.decorated.add(n);for(long n:t.getLongArray("Roots").orElse(new long[0]))h.roots.add(BlockPos.of(n));var branches=t.getListOrEmpty("Branches");for(int n=0;n<branches.size();n++){var branch=ForestPortals.Branch.load(branches.getCompoundOrEmpty(n));h.branches.put(branch.id,branch);}for(var n:t.getListOrEmpty("RootHeights")){var c=(CompoundTag)n;h.rootHeights.put(c.getStringOr("Key",""),c.getIntOr("Y",h.pos.getY()-3));}h.rootLayout=t.getIntOr("RootLayout",2);for(var n:t.getListOrEmpty("RootNodes")){var c=(CompoundTag)n;h.rootNodes.put(c.getStringOr("Key",""),new Vec3(c.getDoubleOr("X",0),c.getDoubleOr("Y",0),c.getDoubleOr("Z",0)));}h.bulbCursor=Math.max(0,t.getIntOr("BulbCursor",0));for(var tag:t.getListOrEmpty("Bulbs")){var b=ForestTravel.Bulb.load((CompoundTag)tag);if(b.spoke()>=0&&b.spoke()<8&&b.mile()>0)h.bulbs.put(b.id(),b);}for(var tag:t.getListOrEmpty("PrunedBranches"))tag.asString().ifPresent(h.prunedBranches::add);d.hearts.put(id,h);}catch(IllegalArgumentException ignored){}list=root.getListOrEmpty("Retired");for(int i=0;i<list.size();i++){var t=list.getCompoundOrEmpty(i);var set=d.retired.computeIfAbsent(t.getStringOr("Dimension","minecraft:overworld"),k->new LinkedHashSet<>());for(long n:t.getLongArray("Roots").orElse(new long[0]))set.add(BlockPos.of(n));}for(var n:root.getListOrEmpty("Placements")){var e=(CompoundTag)n;var p=new ForestArena.Placed(e.getStringOr("Dimension","minecraft:overworld"),BlockPos.of(e.getLongOr("Pos",0L)),e.getStringOr("Block","minecraft:air"),e.getLongOr("Expires",0L));d.placed.put(p.key(),p);}return d;}
	}
	/**
	 * Everything here is static, so instances are never created.
	 */
	private WorldrootPower(){}
}
