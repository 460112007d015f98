/*
 * A usable item opens a temporary rift three blocks ahead of the player, shown as a block display
 * turned to match the player's gravity. Each rift is recorded in saved data shared by the whole
 * server, keyed by the display's entity UUID. open checks every condition and then spawns the
 * rift. Each call to tick animates the rifts, removes expired ones, and sends players touching a
 * grown rift either into the Shadow realm or to a challenge site. protectReturn and
 * pruneReturnContacts keep a per-player set of rifts that must not transport that player yet.
 * TRAVEL adds a short per-player cooldown that is kept only in memory.
 */
package com.symetec.crystalbound.challenge;

import com.symetec.crystalbound.CrystalGameRules;
import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.power.GravityPhysics;
import com.symetec.crystalbound.power.NullArena;
import com.symetec.crystalbound.power.ShadowPower;
import com.symetec.crystalbound.power.ShadowRealms;
import com.bridaza.gravitychanger.util.RotationUtil;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ShadowRifts extends Item {
	public static Item ITEM;
	/**
	 * 600 ticks, which matches the 30 seconds promised in the open messages.
	 */
	public static final int LIFETIME = 20 * 30;
	/**
	 * DISPLAY_MARKER is used as the display's width and height, so its culling box covers the 2.4
	 * by 3.2 panel at full size.
	 */
	public static final float DISPLAY_MARKER = 5.125f, DARK_RADIUS = 15f;
	public static final String REALM_DESTINATION = "shadow_realm";
	/**
	 * Maps a player UUID to the overworld game time before which tick will not transport that
	 * player again. It is never saved, and clear empties it.
	 */
	private static final Map<UUID, Long> TRAVEL = new HashMap<>();

	private ShadowRifts(Properties properties) { super(properties); }

	public static void register() {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Crystalbound.id("shadow_rift"));
		ITEM = Registry.register(BuiltInRegistries.ITEM, key, new ShadowRifts(new Properties().setId(key).stacksTo(16).rarity(Rarity.EPIC).fireResistant()));

		// tick can only discard displays that are loaded, so a rift that expired while its chunk
		// was unloaded leaves its display behind. This hook removes such a display, or one with no
		// record, when it loads again.
		ServerEntityEvents.ENTITY_LOAD.register((e, level) -> {
			if (!e.entityTags().contains("cb:shadow_rift")) return;
			Rift r = Data.get(level.getServer()).rifts.get(e.getUUID());
			if (r == null || level.getServer().overworld().getGameTime() >= r.until) e.discard();
		});
	}

	@Override
	public InteractionResult use(Level level, Player user, InteractionHand hand) {
		// On the client nothing happens here; all checks and effects run on the server side.
		if (!(user instanceof ServerPlayer p)) return InteractionResult.SUCCESS;
		if (!open(p)) return InteractionResult.FAIL;
		// The stack shrinks only after open succeeds, and players with infinite materials keep
		// theirs.
		if (!p.hasInfiniteMaterials()) p.getItemInHand(hand).shrink(1);
		p.getCooldowns().addCooldown(new ItemStack(ITEM), 20);
		return InteractionResult.SUCCESS;
	}

	public static boolean open(ServerPlayer p) {
		// With the realm unlocked, the rift leads to the realm and skips both the trial permission
		// and the site lookup below.
		boolean realm = ShadowRealms.realmUnlocked(p.level().getServer());
		if (!realm && !ChallengeService.trialsAllowed(p)) return false;
		if (!p.isAlive() || p.isSpectator() || p.isPassenger() || ShadowPower.isShadow(p.level())) return false;
		if (NullArena.inside(p.level(), p.getBoundingBox().getCenter())) {
			ChallengeService.message(p, "A Null arena prevents the rift from opening.");
			return false;
		}
		if (ChallengeLocks.fields(p.level()).stream().anyMatch(b -> b.contains(p.getBoundingBox().getCenter()))) {
			ChallengeLocks.denied(p);
			return false;
		}

		Direction down = GravityPhysics.direction(p);
		// A unit vector pointing against the player's gravity, so it is not always world +Y.
		Vec3 up = Vec3.atLowerCornerOf(down.getOpposite().getUnitVec3i());
		Vec3 look = p.getLookAngle();
		// Project the look direction onto the plane perpendicular to the player's gravity
		Vec3 forward = look.subtract(up.scale(look.dot(up)));
		// Looking almost straight along gravity leaves a projection shorter than 0.1. The player's
		// own forward axis, turned into world space, is used instead.
		if (forward.lengthSqr() < 0.01) forward = RotationUtil.vecPlayerToWorld(0, 0, 1, down);
		// Snapping to the nearest axis keeps the rift and its box axis-aligned.
		Direction normal = Direction.getApproximateNearest(forward.x, forward.y, forward.z);
		double height = p.getDimensions(p.getPose()).height();
		// For a standing player 1.8 tall, the box center is 0.9 above the feet. Adding 1.65 - 0.9
		// = 0.75 puts the rift center 1.65 above the feet, three blocks along the normal.
		Vec3 center = p.getBoundingBox().getCenter().add(Vec3.atLowerCornerOf(normal.getUnitVec3i()).scale(3)).add(up.scale(1.65 - height / 2));
		// This rift is used only to measure the box; its expiry and site are filled in after the
		// checks.
		Rift provisional = new Rift(p.level().dimension().identifier().toString(), center, down, normal, 0, "");
		AABB box = provisional.box();
		// Every block the box touches must be loaded and outside challenge protection.
		for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
			if (!p.level().hasChunkAt(pos) || ChallengeProtection.contains(p.level(), pos)) {
				ChallengeService.message(p, "Open the rift in a clear space outside a trial structure.");
				return false;
			}
		}
		if (!p.level().getWorldBorder().isWithinBounds(box) || !p.level().noCollision(p, box)) {
			ChallengeService.message(p, "The rift needs a clear space about 3 blocks ahead of you.");
			return false;
		}
		ServerLevel destination = p.level().getServer().getLevel(ShadowPower.DIMENSION);
		if (destination == null) return false;
		// In trial mode the nearest SHADOW site to the player's block position becomes the rift's
		// destination.
		ChallengeData.Site site = realm ? null : ChallengeNetwork.locateSite(destination, ChallengeKind.SHADOW, p.blockPosition());
		if (!realm && site == null) {
			ChallengeService.message(p, "No Hollow Court could be found. The item was not consumed.");
			return false;
		}
		long now = p.level().getServer().overworld().getGameTime();
		if (!realm && (!ChallengeService.relicAccessAllowed(p, site) || site.spent() || site.active || site.pending > 0 || site.readyAt > now)) {
			ChallengeService.message(p, "The Court is busy or its unique Shadow Crystal still exists.");
			return false;
		}

		Display.BlockDisplay display = EntityTypes.BLOCK_DISPLAY.create(p.level(), EntitySpawnReason.EVENT);
		if (display == null) return false;
		// The site field holds either the realm marker or the site key, and tick reads it to pick
		// the destination.
		Rift r = new Rift(provisional.dimension, center, down, normal, now + LIFETIME, realm ? REALM_DESTINATION : site.key());
		display.setPos(center);
		display.setBlockState(ChallengeBlocks.PORTAL.defaultBlockState());
		display.addTag("cb:shadow_rift");
		display.setWidth(DISPLAY_MARKER);
		display.setHeight(DISPLAY_MARKER);
		display.setViewRange(2);
		display.setBrightnessOverride(new Brightness(15, 15));
		display.setTransformationInterpolationDuration(2);
		// The panel starts at zero width and height; tick grows it.
		transform(display, r, 0);
		Data data = Data.get(p.level().getServer());
		// The record must exist before the display is added, because adding it fires the load hook
		// above, which discards any tagged display without a record. If spawning fails, the record
		// is removed again.
		data.rifts.put(display.getUUID(), r);
		if (!p.level().addFreshEntity(display)) {
			data.rifts.remove(display.getUUID());
			return false;
		}
		data.setDirty();
		p.level().playSound(null, p.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.6f, 0.7f);
		ChallengeService.message(p, realm
				? "Rift opened for 30 seconds. Enter the Shadow realm to receive a return rift; the permanent exit is at X 0, Z 0."
				: "Rift opened for 30 seconds. Gather your group inside before starting the trial.");
		return true;
	}

	/**
	 * Builds a right-handed basis: x = up × normal, y = up, z = normal. A unit block is scaled to
	 * 2.4·growth by 3.2·growth by 0.2. The translation shifts it by half of each size, so at
	 * growth 1 it spans -1.2..1.2, -1.6..1.6 and -0.1..0.1 around the entity.
	 */
	private static void transform(Display.BlockDisplay display, Rift r, float growth) {
		Vec3 up = Vec3.atLowerCornerOf(r.down.getOpposite().getUnitVec3i());
		Vector3f y = up.toVector3f(), z = Vec3.atLowerCornerOf(r.normal.getUnitVec3i()).toVector3f();
		Vector3f x = y.cross(z, new Vector3f());
		Quaternionf rotation = new Quaternionf().setFromNormalized(new Matrix3f(x, y, z));
		Vector3f translation = new Vector3f(x).mul(-1.2f * growth).add(new Vector3f(y).mul(-1.6f * growth)).add(new Vector3f(z).mul(-0.1f));
		display.setTransformation(new Transformation(translation, rotation, new Vector3f(2.4f * growth, 3.2f * growth, 0.2f), new Quaternionf()));
		// A zero delay starts the two-tick interpolation now, matching tick's update every two
		// ticks.
		display.setTransformationInterpolationDelay(0);
	}

	// Remembers which rifts the player is already standing in, so they are not sent straight back through them
	public static void protectReturn(ServerPlayer player) {
		// Rebuilds the player's contact set from scratch, then stores it only if it differs, so
		// unchanged calls do not mark the data dirty.
		Data data = Data.get(player.level().getServer());
		long now = player.level().getServer().overworld().getGameTime();
		Set<UUID> contacts = new HashSet<>();
		String dimension = player.level().dimension().identifier().toString();
		data.rifts.forEach((id, rift) -> {
			// Only live rifts in the player's current dimension whose full box overlaps the player
			// count as contacts.
			if (now < rift.until && dimension.equals(rift.dimension) && rift.box().intersects(player.getBoundingBox())) contacts.add(id);
		});
		Set<UUID> previous = data.returnContacts.get(player.getUUID());
		if (contacts.isEmpty()) {
			if (previous != null) {
				data.returnContacts.remove(player.getUUID());
				data.setDirty();
			}
		} else if (!contacts.equals(previous)) {
			data.returnContacts.put(player.getUUID(), contacts);
			data.setDirty();
		}
	}

	/**
	 * Removes a contact when its rift is gone or expired, or when its player is online but is now
	 * in another dimension or outside the box. For offline players, contacts last until the rift
	 * expires.
	 */
	private static void pruneReturnContacts(MinecraftServer server, Data data, long now) {
		boolean changed = false;
		// Iterates over a copy so that emptied entries can be removed from the map inside the
		// loop.
		for (Map.Entry<UUID, Set<UUID>> entry : new ArrayList<>(data.returnContacts.entrySet())) {
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			changed |= entry.getValue().removeIf(id -> {
				Rift rift = data.rifts.get(id);
				// && binds tighter than ||, so the player checks apply only when the player is
				// online.
				return rift == null || now >= rift.until || player != null
						&& (!player.level().dimension().identifier().toString().equals(rift.dimension)
						|| !rift.box().intersects(player.getBoundingBox()));
			});
			if (entry.getValue().isEmpty()) {
				data.returnContacts.remove(entry.getKey());
				changed = true;
			}
		}
		if (changed) data.setDirty();
	}

	public static void tick(MinecraftServer server) {
		Data data = Data.get(server);
		long now = server.overworld().getGameTime();
		pruneReturnContacts(server, data, now);
		// A copy is iterated because expired rifts are removed from the map during the loop.
		for (Map.Entry<UUID, Rift> entry : new ArrayList<>(data.rifts.entrySet())) {
			Rift r = entry.getValue();
			ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(r.dimension)));
			// An expired rift loses its record even when its dimension is not loaded; the display
			// is then left to the load hook.
			if (now >= r.until) {
				if (level != null) {
					Entity e = level.getEntity(entry.getKey());
					if (e != null) e.discard();
					if (level.hasChunkAt(BlockPos.containing(r.center))) level.playSound(null, BlockPos.containing(r.center), SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, 0.7f, 0.5f);
				}
				data.rifts.remove(entry.getKey());
				data.setDirty();
				continue;
			}
			// Rifts in unloaded chunks still expire above but skip animation and travel.
			if (level == null || !level.hasChunkAt(BlockPos.containing(r.center))) continue;
			if (now % 2 == 0 && level.getEntity(entry.getKey()) instanceof Display.BlockDisplay d) transform(d, r, r.growth(now));
			if (now % 10 == 0) level.sendParticles(ParticleTypes.REVERSE_PORTAL, r.center.x, r.center.y, r.center.z, 6, 0.6, 1, 0.6, 0.025);

			boolean realm = ShadowRealms.realmUnlocked(server);
			ChallengeData.Site site = ChallengeData.get(server).sites.get(r.site);
			// Without the realm unlocked, a rift marked for the realm, a missing site, or the
			// extreme-trials rule being off makes the rift inert.
			if (!realm && (REALM_DESTINATION.equals(r.site) || site == null || !CrystalGameRules.allowExtremeTrials(level))) continue;
			// With normal +Z and up +Y, box() measures 2.4 by 3.2 by 0.6. At growth 0.5 the
			// contact half-sizes are 0.6 and 0.8 across the panel, and stay 0.3 along Z.
			float growth = r.growth(now);
			if (growth < 0.2f) continue;
			// Contact area shrinks with the rift's visible size, except along its normal
			AABB contact = new AABB(r.center, r.center).inflate(r.box().getXsize() * (r.normal.getAxis() == Direction.Axis.X ? 1 : growth) / 2,
					r.box().getYsize() * (r.normal.getAxis() == Direction.Axis.Y ? 1 : growth) / 2,
					r.box().getZsize() * (r.normal.getAxis() == Direction.Axis.Z ? 1 : growth) / 2);
			for (ServerPlayer p : level.getPlayers(candidate -> candidate.isAlive() && !candidate.isSpectator()
					&& !candidate.isPassenger() && contact.intersects(candidate.getBoundingBox()))) {
				// Skips a player who is still standing in this rift since arriving, who is not
				// ready for travel, or whose 20-tick cooldown has not passed.
				if (data.returnContacts.getOrDefault(p.getUUID(), Set.of()).contains(entry.getKey())
						|| !ChallengePortals.readyForTravel(p) || now < TRAVEL.getOrDefault(p.getUUID(), 0L)) continue;
				TRAVEL.put(p.getUUID(), now + 20);
				if (realm) ShadowRealms.enterRealm(p);
				else ChallengePortals.enter(p, site);
			}
		}
	}

	public static void clear() { TRAVEL.clear(); }

	/**
	 * until is the overworld game time at which the rift expires; dimension is the identifier
	 * string of its level.
	 */
	public record Rift(String dimension, Vec3 center, Direction down, Direction normal, long until, String site) {
		// Smoothstep ramp over the first and last 20 ticks of the rift's lifetime
		public float growth(long now) {
			// Five ticks after opening, t = 0.25, which gives 0.0625 × 2.5 ≈ 0.156, still below
			// tick's 0.2 travel threshold. At ten ticks, t = 0.5 and the result is 0.5.
			float t = Math.clamp(Math.min((now - (until - LIFETIME)) / 20f, (until - now) / 20f), 0, 1);
			return t * t * (3 - 2 * t);
		}

		/**
		 * Half-extents of 1.6 along up, 1.2 along the right vector and 0.3 along the normal. The
		 * absolute components of those vectors place each half-extent onto the world axes.
		 */
		public AABB box() {
			Vec3 up = Vec3.atLowerCornerOf(down.getOpposite().getUnitVec3i());
			Vec3 n = Vec3.atLowerCornerOf(normal.getUnitVec3i());
			Vec3 right = up.cross(n);
			return new AABB(center, center).inflate(Math.abs(up.x) * 1.6 + Math.abs(right.x) * 1.2 + Math.abs(n.x) * 0.3,
					Math.abs(up.y) * 1.6 + Math.abs(right.y) * 1.2 + Math.abs(n.y) * 0.3,
					Math.abs(up.z) * 1.6 + Math.abs(right.z) * 1.2 + Math.abs(n.z) * 0.3);
		}
	}

	public static final class Data extends SavedData {
		/**
		 * The codec turns the stored compound into Data through load and back through save.
		 */
		public static final SavedDataType<Data> TYPE = new SavedDataType<>(Crystalbound.id("shadow_rifts"), Data::new, CompoundTag.CODEC.xmap(Data::load, Data::save), null);
		public final Map<UUID, Rift> rifts = new HashMap<>();
		public final Map<UUID, Set<UUID>> returnContacts = new HashMap<>();

		/**
		 * Kept in the overworld's storage, so every dimension shares one set of rifts.
		 */
		public static Data get(MinecraftServer server) { return server.overworld().getDataStorage().computeIfAbsent(TYPE); }

		public CompoundTag save() {
			CompoundTag root = new CompoundTag();
			ListTag list = new ListTag();
			rifts.forEach((id, r) -> {
				CompoundTag t = new CompoundTag();
				t.putString("Entity", id.toString()); t.putString("Dimension", r.dimension); t.putDouble("X", r.center.x); t.putDouble("Y", r.center.y); t.putDouble("Z", r.center.z);
				// Directions are written as enum ordinals, and load reads them back by index.
				t.putInt("Down", r.down.ordinal()); t.putInt("Normal", r.normal.ordinal()); t.putLong("Until", r.until); t.putString("Site", r.site); list.add(t);
			});
			root.put("Rifts", list);
			ListTag guards = new ListTag();
			returnContacts.forEach((player, contacts) -> {
				CompoundTag t = new CompoundTag();
				t.putString("Player", player.toString());
				ListTag ids = new ListTag();
				for (UUID id : contacts) {
					CompoundTag value = new CompoundTag();
					value.putString("Entity", id.toString());
					ids.add(value);
				}
				t.put("Contacts", ids);
				guards.add(t);
			});
			root.put("ReturnContacts", guards);
			return root;
		}

		/**
		 * Entries whose UUID strings fail to parse throw IllegalArgumentException and are skipped.
		 * Direction ordinals are clamped into the six valid indices, so a bad value cannot go out
		 * of bounds.
		 */
		public static Data load(CompoundTag root) {
			Data data = new Data();
			ListTag list = root.getListOrEmpty("Rifts");
			for (int i = 0; i < list.size(); i++) {
				CompoundTag t = list.getCompoundOrEmpty(i);
				try {
					data.rifts.put(UUID.fromString(t.getStringOr("Entity", "")), new Rift(t.getStringOr("Dimension", Level.OVERWORLD.identifier().toString()),
							new Vec3(t.getDoubleOr("X", 0), t.getDoubleOr("Y", 0), t.getDoubleOr("Z", 0)),
							Direction.values()[Math.clamp(t.getIntOr("Down", 0), 0, 5)],
							Direction.values()[Math.clamp(t.getIntOr("Normal", 3), 0, 5)], t.getLongOr("Until", 0), t.getStringOr("Site", "")));
				} catch (IllegalArgumentException e) {}
			}
			ListTag guards = root.getListOrEmpty("ReturnContacts");
			for (int i = 0; i < guards.size(); i++) {
				CompoundTag t = guards.getCompoundOrEmpty(i);
				try {
					UUID player = UUID.fromString(t.getStringOr("Player", ""));
					Set<UUID> contacts = new HashSet<>();
					for (Tag value : t.getListOrEmpty("Contacts")) {
						if (!(value instanceof CompoundTag tag)) continue;
						try {
							contacts.add(UUID.fromString(tag.getStringOr("Entity", "")));
						} catch (IllegalArgumentException ignored) {}
					}
					// Empty sets are not stored, matching protectReturn, which removes the entry
					// rather than keep an empty set.
					if (!contacts.isEmpty()) data.returnContacts.put(player, contacts);
				} catch (IllegalArgumentException ignored) {}
			}
			return data;
		}
	}
}
