/*
 * Runs a six-star observatory trial for a group of players at one challenge site, then a boss
 * fight. begin gives each player a Loan, which is a separate PowerState that starts with no stars.
 * It then records the run in the static RUNS and MEMBERS maps. tick moves the site through stages
 * 0 to 5, and each finished stage grants the star whose index equals that stage. Stage 6 is an
 * Astral Sovereign fight, in which the shield opens on a timer or when a thrown star lands nearby.
 * Hazard entities call back into hazardTick and touches, and death, disconnect and server-stopping
 * events remove players or clear every run.
 */
package com.symetec.crystalbound.challenge;

import com.symetec.crystalbound.power.AstralProjection;
import com.symetec.crystalbound.power.ConstellationPower;
import com.symetec.crystalbound.power.MarionetteControl;
import com.symetec.crystalbound.power.PowerService;
import com.symetec.crystalbound.power.PowerState;
import com.symetec.crystalbound.power.SunPower;
import com.symetec.crystalbound.power.TimeStop;
import com.symetec.crystalbound.power.UsurperPower;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ConstellationTrial {
	/**
	 * Counted in run.totalTicks, once per tick call. At 20 ticks per second this is 30 minutes;
	 * the stage timers below are compared against site.ticks instead.
	 */
	public static final int LIMIT = 36_000;
	/**
	 * Minimum length of stage 2. objective shows it as whole seconds rounded up: at site.ticks 790
	 * it prints (800 - 790 + 19) / 20 = 1s.
	 */
	public static final int SWEEP_STAGE_TICKS = 800;
	public static final int FINAL_STAGE_TICKS = 1200;
	/**
	 * The boss attacks first after 60 ticks. After that, each attack waits 80 ticks minus 10 per
	 * phase, so 80, 70 or 60.
	 */
	private static final int BOSS_FIRST_ATTACK = 60;
	private static final int BOSS_ATTACK_INTERVAL = 80;
	private static final int BOSS_PHASE_ACCELERATION = 10;
	/**
	 * A natural opening lasts 50 ticks, and an opening caused by a star impact lasts 60 ticks.
	 */
	private static final int BOSS_NATURAL_OPEN_TICKS = 50;
	private static final int BOSS_STAR_OPEN_TICKS = 60;
	/**
	 * Index i names the star earned for finishing stage i, and it is also bit i in the earned and
	 * constellation masks.
	 */
	private static final String[] STARS = {"Night Vision", "Sustenance", "Speed", "Strength", "Regeneration", "Ascendance"};
	/**
	 * A participant's borrowed constellation state. earned is the bitmask of stars won in this
	 * run, and readyAt is the cooldown deadline returned by PowerService.beginCooldown.
	 */
	private static final class Loan {
		final PowerState state = new PowerState();
		int earned;
		long readyAt;

		Loan() {
			// Starts with an empty mask and a 1200-tick recharge counter for each of the six
			// stars, so no star can be used until one is earned.
			state.restoreConstellation(0, new int[] {1200, 1200, 1200, 1200, 1200, 1200});
		}

		/**
		 * Adds star index to both earned and the live mask, and keeps the recharge array as it is.
		 * A star already earned returns early. For example, earned 0b001 plus index 1 becomes
		 * 0b011.
		 */
		void earn(int index) {
			final int bit = 1 << index;
			if ((earned & bit) != 0) return;
			earned |= bit;
			state.restoreConstellation(state.constellationMask() | bit, state.constellationRechargeTicks());
		}
	}

	/**
	 * In-memory state for one attempt at a site. serial holds site.run at creation, so a Run left
	 * from an earlier attempt is ignored by run(site). fragmentGuards maps each stage 1 guard to
	 * its fragment index. hazards holds the hazard entities this run spawned. openUntil is the
	 * site.ticks value when the boss shield closes again. bossAttack counts down to the next
	 * attack, and transitioning blocks a nested advance.
	 */
	private static final class Run {
		final String key;
		final int serial;
		final Map<UUID, Loan> loans = new HashMap<>();
		final Map<UUID, Integer> fragmentGuards = new HashMap<>();
		final Set<UUID> hazards = new HashSet<>();
		int totalTicks;
		int openUntil;
		int bossAttack;
		int bossPattern;
		boolean transitioning;

		Run(ChallengeData.Site site) {
			key = site.key();
			serial = site.run;
		}
	}

	/**
	 * RUNS maps a site key to its live Run, and MEMBERS maps a player UUID to the site key of that
	 * player's run. Both exist only in memory and are emptied by clear.
	 */
	private static final Map<String, Run> RUNS = new HashMap<>();
	private static final Map<UUID, String> MEMBERS = new HashMap<>();
	/**
	 * Cleared at the start of begin. begin or spawn then sets it to the reason admission failed.
	 */
	private static String lastAdmissionFailure = "";
	public static String lastAdmissionFailure() {
		return lastAdmissionFailure;
	}

	/**
	 * Death and disconnect both go to removeParticipant, and server stopping goes to clear, so no
	 * loan outlives its player or the server.
	 */
	public static void register() {
		AstralSovereignEntity.register();
		ConstellationHazardEntity.register();
		ConstellationTrialNetwork.register();
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			if (entity instanceof ServerPlayer player) removeParticipant(player);
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> removeParticipant(handler.player));
		ServerLifecycleEvents.SERVER_STOPPING.register(ConstellationTrial::clear);
	}

	public static AABB bounds(ChallengeData.Site site) {
		return ConstellationObservatory.bounds(site.origin);
	}

	/**
	 * Returns null when no run exists for the key, or when the stored run belongs to an earlier
	 * site.run serial.
	 */
	private static Run run(ChallengeData.Site site) {
		final Run run = RUNS.get(site.key());
		return run != null && run.serial == site.run ? run : null;
	}

	private static ChallengeData.Site site(ServerPlayer player) {
		final String key = MEMBERS.get(player.getUUID());
		return key == null ? null : ChallengeData.get(player.level().getServer()).sites.get(key);
	}

	/**
	 * The gate for almost every public accessor. It requires a matching run and an active
	 * constellation site. The player must be a participant who is not eliminated, hold a loan, and
	 * be alive, not a spectator and connected. The player must also be in the site's dimension
	 * with the bounding-box center inside the observatory bounds.
	 */
	public static boolean active(ServerPlayer player) {
		final ChallengeData.Site site = site(player);
		final Run run = site == null ? null : run(site);
		return run != null && site.active && site.kind == ChallengeKind.CONSTELLATION
				&& site.participants.contains(player.getUUID()) && !site.eliminated.contains(player.getUUID())
				&& run.loans.containsKey(player.getUUID()) && player.isAlive() && !player.isSpectator()
				&& !player.hasDisconnected() && player.level().dimension().equals(site.kind.dimension())
				&& bounds(site).contains(player.getBoundingBox().getCenter());
	}

	public static boolean isMember(ServerPlayer player, String key, int serial) {
		final ChallengeData.Site site = site(player);
		return active(player) && site.key().equals(key) && site.run == serial;
	}

	/**
	 * Returns null for an inactive player, so callers must handle null. The state and mask
	 * accessors below fall back to 0 in the same way.
	 */
	public static PowerState state(ServerPlayer player) {
		if (!active(player)) return null;
		return run(site(player)).loans.get(player.getUUID()).state;
	}

	public static int earnedMask(ServerPlayer player) {
		if (!active(player)) return 0;
		return run(site(player)).loans.get(player.getUUID()).earned;
	}

	/**
	 * Only active players read their loan's readyAt; everyone else gets 0.
	 */
	public static long remainingCooldown(ServerPlayer player, long now) {
		return active(player) ? PowerService.remainingCooldown(player, run(site(player)).loans.get(player.getUUID()).readyAt, now) : 0L;
	}

	/**
	 * Does nothing for inactive players, so their cooldown is never recorded on a loan.
	 */
	public static void beginCooldown(ServerPlayer player, long now, int ticks) {
		if (active(player)) run(site(player)).loans.get(player.getUUID()).readyAt = PowerService.beginCooldown(player, now, ticks);
	}

	/**
	 * Loaned effects may hit only an entity in the same level, with its center inside the bounds
	 * and carrying this site's mob tag. It must also be either a tracked mob or the site's boss,
	 * so unrelated entities nearby stay untouched.
	 */
	public static boolean loanEffectAllowed(ServerPlayer source, Entity target) {
		if (!active(source) || target == null || target.level() != source.level()) return false;
		final ChallengeData.Site site = site(source);
		return bounds(site).contains(target.getBoundingBox().getCenter()) && target.entityTags().contains(site.mobTag())
				&& (site.mobs.contains(target.getUUID()) || target.getUUID().equals(site.boss));
	}

	/**
	 * The point check accepts only positions inside the source's own site bounds and in the
	 * source's level.
	 */
	public static boolean loanEffectAllowed(ServerPlayer source, Level destination, Vec3 point) {
		return active(source) && source.level() == destination && bounds(site(source)).contains(point);
	}

	/**
	 * Named wrappers that delegate to the two loanEffectAllowed checks.
	 */
	public static boolean allowsTarget(ServerPlayer source, LivingEntity target) {
		return loanEffectAllowed(source, target);
	}

	public static boolean allowsPoint(ServerPlayer source, Level destination, Vec3 point) {
		return loanEffectAllowed(source, destination, point);
	}

	/**
	 * A stopped or stunned player cannot throw. The client is synced after any attempted throw,
	 * whether or not it fired.
	 */
	public static boolean fire(ServerPlayer player) {
		if (!active(player) || TimeStop.impaired(player) || TimeStop.stunned(player)) return false;
		final boolean fired = ConstellationPower.fire(player);
		ConstellationTrialNetwork.sync(player);
		return fired;
	}

	public static ConstellationTrialNetwork.Status snapshot(ServerPlayer player) {
		if (!active(player)) return ConstellationTrialNetwork.Status.INACTIVE;
		final ChallengeData.Site site = site(player);
		final Loan loan = run(site).loans.get(player.getUUID());
		// missing holds the earned stars that are now absent from the mask, which means stars
		// thrown and still recharging. The lowest such index is the one reported. Example: earned
		// 0b0111 and mask 0b0101 give missing 0b0010, so the counter at index 1 is shown.
		final int missing = loan.earned & ~loan.state.constellationMask();
		final int remaining = missing == 0 ? 0 : loan.state.constellationRechargeTicks()[Integer.numberOfTrailingZeros(missing)];
		return new ConstellationTrialNetwork.Status(true, site.stage, loan.earned, loan.state.constellationMask(), remaining, objective(site));
	}

	/**
	 * Every player in the group must be in this level, listed as a participant and not already in
	 * a run. No player may be riding, projecting, controlled or frozen. Any one failure rejects
	 * the whole group without changing state.
	 */
	public static boolean begin(ServerLevel level, ChallengeData.Site site, List<ServerPlayer> group) {
		lastAdmissionFailure = "";
		if (site.kind != ChallengeKind.CONSTELLATION || !site.active || group.isEmpty()
				|| group.stream().anyMatch(p -> p.level() != level || !site.participants.contains(p.getUUID())
				|| MEMBERS.containsKey(p.getUUID()) || p.isPassenger() || AstralProjection.active(p)
				|| MarionetteControl.active(p) || UsurperPower.frozen(p))) {
			lastAdmissionFailure = "invalid roster or concurrent session";
			return false;
		}
		// Drops any leftover run, hazards and powers for this key before the new Run replaces it.
		cleanup(level, site);
		final Run run = new Run(site);
		RUNS.put(site.key(), run);
		for (ServerPlayer player : group) {
			run.loans.put(player.getUUID(), new Loan());
			MEMBERS.put(player.getUUID(), site.key());
			// Each player's own constellation power is removed, so only the loan is used during
			// the trial.
			ConstellationPower.remove(player);
			ChallengeService.message(player, "Defeat the scouts to earn your first star. Use the trial star key to throw earned stars.");
		}
		enter(level, site, run, 0);
		// If stage 0 produced no scouts, the run is torn down and begin returns false. A specific
		// reason already recorded by spawn is kept.
		if (site.mobs.isEmpty()) {
			if (lastAdmissionFailure.isEmpty()) lastAdmissionFailure = "no accepted native scouts";
			cleanup(level, site);
			return false;
		}
		ConstellationTrialNetwork.sync(level.getServer());
		return true;
	}

	/**
	 * Participants in this level who are not eliminated and still pass active. Stars and messages
	 * go only to them.
	 */
	private static List<ServerPlayer> players(ServerLevel level, ChallengeData.Site site) {
		return level.getPlayers(p -> site.participants.contains(p.getUUID()) && !site.eliminated.contains(p.getUUID()) && active(p));
	}

	/**
	 * Each call counts toward the limit and drops loans whose players are offline or inactive. It
	 * fails when nobody is left, then prunes dead mobs and keeps the rest targeting and inside the
	 * arena. After that it runs the current stage's logic and syncs clients every 10 site ticks.
	 */
	public static void tick(ServerLevel level, ChallengeData.Site site, List<ServerPlayer> group) {
		final Run run = run(site);
		if (run == null) {
			ChallengeService.fail(level, site, "The interrupted observatory trial reset safely. A new attempt needs fresh offerings.");
			return;
		}
		if (!site.active) return;
		// The increment happens before the comparison, so the run fails on the 36000th call.
		if (++run.totalTicks >= LIMIT) {
			ChallengeService.fail(level, site, "The observatory trial expired. A new attempt needs fresh offerings.");
			return;
		}
		// Iterates over a copy because entries are removed during the loop. A player who is
		// offline, dead or outside the bounds loses the loan and membership for the rest of this
		// run.
		for (UUID id : List.copyOf(run.loans.keySet())) {
			final ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
			if (p == null || !active(p)) {
				if (p != null) ConstellationPower.remove(p);
				run.loans.remove(id);
				MEMBERS.remove(id);
			}
		}
		// The caller's group is filtered by active. The boss and hazard code relies on this list
		// being non-empty past this point.
		final List<ServerPlayer> inside = group.stream().filter(ConstellationTrial::active).toList();
		if (inside.isEmpty()) {
			ChallengeService.fail(level, site, "No surviving participants remain. The observatory is ready for another attempt.");
			return;
		}
		// An id whose entity is not loaded counts as gone, so an unloaded mob no longer blocks
		// stage progress.
		site.mobs.removeIf(id -> {
			final Entity entity = level.getEntity(id);
			return entity == null || entity.isRemoved() || !entity.isAlive();
		});
		for (UUID id : site.mobs) {
			// Each non-boss mob targets the nearest active player. A mob whose center leaves the
			// bounds, shrunk by one block on x and z, is moved back to a fixed spot 17.5 blocks
			// toward negative Z from the origin, with its velocity cleared.
			if (level.getEntity(id) instanceof Mob mob && !(mob instanceof AstralSovereignEntity)) {
				final ServerPlayer target = inside.stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
				if (target != null) mob.setTarget(target);
				if (!bounds(site).deflate(1, 0, 1).contains(mob.getBoundingBox().getCenter())) {
					mob.setPos(site.origin.getX() + 0.5, site.origin.getY(), site.origin.getZ() - 17.5);
					mob.setDeltaMovement(Vec3.ZERO);
				}
			}
		}
		switch (site.stage) {
			case 0 -> {
				// The 20-tick grace stops the stage from finishing on the same tick it begins.
				if (site.mobs.isEmpty() && site.ticks > 20) advance(level, site, run);
			}
			case 1 -> {
				// 7 means all three fragment bits are set. Until then, particles mark each
				// unrecovered fragment once every 20 ticks.
				if (site.puzzle == 7) advance(level, site, run);
				else if (site.ticks % 20 == 0) for (int i = 0; i < 3; i++) if ((site.puzzle & (1 << i)) == 0) {
					final BlockPos pos = fragment(site, i);
					level.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 1.25, pos.getZ() + 0.5, 3, 0.15, 0.2, 0.15, 0.01);
				}
			}
			case 2 -> {
				hazardStage(level, site, run, inside);
				if (site.ticks >= SWEEP_STAGE_TICKS && site.mobs.isEmpty()) advance(level, site, run);
			}
			case 3 -> {
				if (site.mobs.isEmpty() && site.ticks > 20) advance(level, site, run);
			}
			case 4 -> {
				// enter starts this stage at wave 1. Each wave cleared after 40 ticks spawns the
				// next: wave 2 is ranged and wave 3 is melee. Clearing wave 3 grants the star.
				if (site.mobs.isEmpty() && site.ticks >= 40) {
					if (site.wave >= 3) advance(level, site, run);
					else {
						++site.wave;
						site.ticks = 0;
						spawnWave(level, site, run, 5 + extra(run), site.wave % 2 == 0, 2);
						if (site.mobs.isEmpty()) {
							ChallengeService.fail(level, site, "The guardians could not materialize. The observatory reset; a new attempt needs fresh offerings.");
							return;
						}
						tell(inside, "Recovery wave " + site.wave + "/3. Keep your regeneration star, or throw it to break the group.");
					}
				}
			}
			case 5 -> {
				hazardStage(level, site, run, inside);
				if (site.ticks >= FINAL_STAGE_TICKS && site.mobs.isEmpty()) advance(level, site, run);
			}
			case 6 -> boss(level, site, run, inside);
			// Any stage outside 0 to 6 ends the site as a failure.
			default -> ChallengeService.fail(level, site, "The observatory reset an invalid encounter safely.");
		}
		if (site.active && site.ticks % 10 == 0) ConstellationTrialNetwork.sync(level.getServer());
	}

	/**
	 * Gives 2 extra mobs for each loan beyond the first, up to 12. Four players give 6, and eight
	 * give min(12, 14) = 12. It reads the current loan count, so waves shrink as players drop out.
	 */
	private static int extra(Run run) {
		return Math.min(12, Math.max(0, run.loans.size() - 1) * 2);
	}

	/**
	 * Hazards and per-stage counters are reset before spawning, so a new stage starts with no
	 * warnings, puzzle bits or guards from the previous one.
	 */
	private static void enter(ServerLevel level, ChallengeData.Site site, Run run, int stage) {
		clearHazards(level, site, run);
		site.stage = stage;
		site.puzzle = 0;
		site.ticks = 0;
		site.wave = 0;
		run.fragmentGuards.clear();
		switch (stage) {
			case 0 -> spawnWave(level, site, run, 4 + extra(run), false, 0);
			case 1 -> {
				// Each fragment gets 2 + min(2, extra) guards. For j = 0 to 3 the offsets are
				// (-3,-1), (3,-1), (-3,2) and (3,2) on x and z, and even j are ranged. Only guards
				// that actually spawned are recorded in fragmentGuards.
				for (int i = 0; i < 3; i++) for (int j = 0; j < 2 + Math.min(2, extra(run)); j++) {
					final BlockPos node = fragment(site, i);
					final Mob mob = spawn(level, site, run, node.offset(j % 2 == 0 ? -3 : 3, 0, j / 2 * 3 - 1), j % 2 == 0, 1);
					if (mob != null) run.fragmentGuards.put(mob.getUUID(), i);
				}
			}
			case 2 -> spawnWave(level, site, run, 5 + extra(run), true, 1);
			case 3 -> spawnWave(level, site, run, 4 + extra(run), false, 3);
			case 4 -> {
				site.wave = 1;
				spawnWave(level, site, run, 5 + extra(run), false, 2);
			}
			case 5 -> spawnWave(level, site, run, 7 + extra(run), true, 2);
			case 6 -> {
				final AstralSovereignEntity boss = AstralSovereignEntity.TYPE.create(level, EntitySpawnReason.EVENT);
				if (boss == null) {
					ChallengeService.fail(level, site, "The Sovereign could not materialize. The trial reset safely.");
					return;
				}
				// site.boss is set before the entity is added and cleared if the level rejects it,
				// so boss never refers to a missing Sovereign.
				boss.bind(site, run.loans.size());
				boss.setPos(site.origin.getX() + 0.5, site.origin.getY() + 1.55, site.origin.getZ() + 0.5);
				site.boss = boss.getUUID();
				run.bossAttack = BOSS_FIRST_ATTACK;
				run.openUntil = 0;
				if (!level.addFreshEntity(boss) || boss.isRemoved()) {
					site.boss = null;
					ChallengeService.fail(level, site, "The Sovereign could not materialize. The trial reset safely.");
					return;
				}
			}
		}
		// Stages 0 to 5 need at least one mob to spawn, or the site fails at once. Stage 6 checks
		// its boss above instead.
		if (stage < 6 && site.mobs.isEmpty()) {
			ChallengeService.fail(level, site, "The guardians could not materialize. The observatory reset; a new attempt needs fresh offerings.");
			return;
		}
		tell(players(level, site), objective(site));
		ChallengeData.get(level.getServer()).setDirty();
	}

	/**
	 * Finishing stage s grants star s to every active player and enters stage s + 1. For example,
	 * clearing stage 2 grants Speed and starts the guardians of stage 3. Stages outside 0 to 5
	 * grant nothing, and the transitioning flag ignores any nested call while enter runs.
	 */
	private static void advance(ServerLevel level, ChallengeData.Site site, Run run) {
		if (run.transitioning || site.stage < 0 || site.stage > 5) return;
		run.transitioning = true;
		try {
			final int earned = site.stage;
			for (ServerPlayer p : players(level, site)) {
				run.loans.get(p.getUUID()).earn(earned);
				// The passive is applied at once from the updated loan state, without waiting for
				// a later tick.
				ConstellationPower.passiveTick(p, run.loans.get(p.getUUID()).state);
				ChallengeService.message(p, "Star " + (earned + 1) + " earned: " + STARS[earned]
						+ ". Throwing it suspends its passive; it recovers in order.");
			}
			// The pitch rises by 0.12 per star, so the sound climbs through the six stars.
			level.playSound(null, site.origin, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.0F, 1.05F + earned * 0.12F);
			enter(level, site, run, earned + 1);
			ConstellationTrialNetwork.sync(level.getServer());
		} finally {
			run.transitioning = false;
		}
	}

	/**
	 * Fragments 0 to 2 are observatory nodes 4 to 6. cleanup turns off the same three nodes.
	 */
	public static BlockPos fragment(ChallengeData.Site site, int index) {
		return ConstellationObservatory.node(site.origin, index + 4);
	}

	/**
	 * Works only in stage 1, for an active player belonging to this exact site object, within 8
	 * blocks (64 squared) of the block center. It returns true when the position is a fragment
	 * that was handled with a message or recovery, and false for any other block and for a player
	 * who is too far away.
	 */
	public static boolean interact(ServerPlayer player, ChallengeData.Site site, BlockPos pos) {
		if (!active(player) || site(player) != site || site.stage != 1) return false;
		final Run run = run(site);
		for (int i = 0; i < 3; i++) if (pos.equals(fragment(site, i))) {
			if (player.getEyePosition().distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) > 64) return false;
			if ((site.puzzle & (1 << i)) != 0) {
				ChallengeService.message(player, "This guarded fragment was already recovered.");
				return true;
			}
			final int index = i;
			// A fragment stays locked while any guard mapped to its index is still tracked in
			// site.mobs and alive in the level.
			final boolean guarded = run.fragmentGuards.entrySet().stream().anyMatch(e -> e.getValue() == index && site.mobs.contains(e.getKey()) && levelEntityAlive(player.level(), e.getKey()));
			if (guarded) {
				ChallengeService.message(player, "Defeat this fragment's guardians before recovering it.");
				return true;
			}
			// The puzzle bit is set, the node is lit and the data is marked dirty. tick sees the
			// value 7 on its next pass and advances.
			site.puzzle |= 1 << i;
			ChallengeService.lightNode(player.level(), site, i + 4, true);
			tell(players(player.level(), site), "Guarded fragment recovered (" + Integer.bitCount(site.puzzle) + "/3).");
			player.level().playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.85F, 1.6F);
			ChallengeData.get(player.level().getServer()).setDirty();
			return true;
		}
		return false;
	}

	private static boolean levelEntityAlive(ServerLevel level, UUID id) {
		Entity e = level.getEntity(id);
		return e != null && e.isAlive() && !e.isRemoved();
	}

	/**
	 * Places count mobs evenly on a 19-block circle around the origin, turned by 0.4 radians. For
	 * i = 0 the offset is about (17.5, 7.4), rounded to whole blocks. In a ranged wave every third
	 * mob (i % 3 == 2) is still melee.
	 */
	private static void spawnWave(ServerLevel level, ChallengeData.Site site, Run run, int count, boolean ranged, int armor) {
		for (int i = 0; i < count; i++) {
			final double a = i * Math.PI * 2 / count + 0.4;
			final BlockPos at = site.origin.offset((int) Math.round(Math.cos(a) * 19), 0, (int) Math.round(Math.sin(a) * 19));
			spawn(level, site, run, at, ranged && i % 3 != 2, armor);
		}
	}

	private static Mob spawn(ServerLevel level, ChallengeData.Site site, Run run, BlockPos at, boolean ranged, int armor) {
		// The cast to Monster holds because both types created here are monsters.
		final Monster mob = (Monster) (ranged ? EntityTypes.SKELETON : EntityTypes.ZOMBIE).create(level, EntitySpawnReason.EVENT);
		if (mob == null) {
			lastAdmissionFailure = "native entity factory returned null";
			return null;
		}
		// Search outward in square rings around the requested spot for a safe standing position.
		boolean found = false;
		for (int r = 0; r <= 4 && !found; r++) {
			for (int dx = -r; dx <= r && !found; dx++) {
				for (int dz = -r; dz <= r && !found; dz++) {
					// Ring 0 tests only the requested cell. Each larger ring tests only cells on
					// its border, so no cell is tested twice. The loops stop at the first cell
					// that is inside the bounds, loaded, free of collisions and liquid, and above
					// a solid block.
					if (r <= 0 || Math.abs(dx) == r || Math.abs(dz) == r) {
						var candidate = at.offset(dx, 0, dz);
						mob.setPos(net.minecraft.world.phys.Vec3.atBottomCenterOf(candidate));
						if (bounds(site).deflate(1, 0, 1).contains(mob.getBoundingBox().getCenter())
								&& level.hasChunkAt(candidate) && level.noCollision(mob)
								&& !level.containsAnyLiquid(mob.getBoundingBox())
								&& level.getBlockState(candidate.below()).isSolid()) found = true;
					}
				}
			}
		}
		// The diagnostic describes the last position tried, where the mob was left.
		if (!found) {
			lastAdmissionFailure = "no safe scout spawn at " + at + "; box=" + mob.getBoundingBox()
					+ " floor=" + level.getBlockState(mob.blockPosition().below())
					+ " loaded=" + level.hasChunkAt(mob.blockPosition())
					+ " collision=" + level.noCollision(mob)
					+ " inside=" + bounds(site).deflate(1, 0, 1).contains(mob.getBoundingBox().getCenter());
			mob.discard();
			return null;
		}
		// This tag is what loanEffectAllowed requires and what cleanup searches for.
		mob.addTag(site.mobTag());
		mob.setPersistenceRequired();
		mob.setCanPickUpLoot(false);
		mob.setCustomName(net.minecraft.network.chat.Component.literal(ranged ? "Celestial archer" : "Celestial guardian"));
		// Tier 3 guardians get 40 health, a full tier-3 kit and a diamond sword. Other armored
		// mobs get 24 health and a random tier from 0 to 3. Unarmored mobs get 24 health, a
		// leather helmet, and a stone sword if they are melee.
		final float health = armor == 3 ? 40.0F : 24.0F;
		mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
		mob.setHealth(health);
		if (armor > 0) ChallengeService.equipGuardian(mob, armor == 3 ? 3 : level.getRandom().nextInt(4));
		else {
			mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
			mob.setDropChance(EquipmentSlot.HEAD, 0F);
		}
		if (ranged) TrialEquipment.weapon(mob, true, armor == 3 ? 90 : 45, 100);
		else {
			mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(armor == 3 ? Items.DIAMOND_SWORD : armor == 0 ? Items.STONE_SWORD : Items.IRON_SWORD));
			mob.setDropChance(EquipmentSlot.MAINHAND, 0F);
		}
		// Every slot is set to a zero drop chance, so no trial gear can be looted.
		for (EquipmentSlot slot : EquipmentSlot.values()) mob.setDropChance(slot, 0F);
		// The UUID is tracked before the entity is added, and removed again if the level rejects
		// or removes it.
		site.mobs.add(mob.getUUID());
		if (!level.addFreshEntity(mob) || mob.isRemoved()) {
			lastAdmissionFailure = "native scout admission rejected after tracking";
			site.mobs.remove(mob.getUUID());
			return null;
		}
		// Each new mob aims at the nearest active player straight away, not on the next tick.
		final ServerPlayer target = players(level, site).stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
		if (target != null) mob.setTarget(target);
		level.sendParticles(ParticleTypes.END_ROD, mob.getX(), mob.getY() + 1.0, mob.getZ(), 8, 0.4, 0.8, 0.4, 0.025);
		return mob;
	}

	private static void hazardStage(ServerLevel level, ChallengeData.Site site, Run run, List<ServerPlayer> players) {
		// Kind 1: rotating beam anchored at the observatory center.
		if (site.ticks % 140 == 40) warning(level, site, run, 1,
				net.minecraft.world.phys.Vec3.atBottomCenterOf(site.origin).add(0, 0.06, 0), (float)(site.ticks * 0.0037), 0.55F, 24.0F, net.minecraft.world.phys.Vec3.ZERO);
		// Star rain falls at site ticks 80, 240, 400 and every 160 ticks after.
		if (site.ticks % 160 == 80) {
			rain(level, site, run, players);
		}
	}

	private static void boss(ServerLevel level, ChallengeData.Site site, Run run, List<ServerPlayer> players) {
		// A missing or removed Sovereign fails the site. A dead one that is still present
		// completes it.
		if (!(level.getEntity(site.boss) instanceof AstralSovereignEntity boss) || boss.isRemoved()) {
			ChallengeService.fail(level, site, "The missing Sovereign reset the encounter safely.");
			return;
		}
		if (!boss.isAlive()) {
			ChallengeService.complete(level, site);
			return;
		}
		// The phase comes from the fraction of health lost, times 3, clamped to 0 to 2. It is 0
		// above two-thirds health, 1 down to one-third, and 2 below that.
		final int phase = Math.clamp((int)((1.0F - boss.getHealth() / boss.getMaxHealth()) * 3.0F), 0, 2);
		// A natural opening begins at site ticks 280, 640 and every 360 ticks after. Math.max
		// keeps the later end if a star opening is already running.
		if (site.ticks % 360 == 280) {
			run.openUntil = Math.max(run.openUntil, site.ticks + BOSS_NATURAL_OPEN_TICKS);
			tell(players, "The Sovereign's shield fades. Strike its exposed core!");
		}
		if (--run.bossAttack <= 0) {
			run.bossPattern++;
			// bossPattern starts at 0 and is incremented first, so attacks run in the order rain,
			// beam, volley, and then repeat.
			final int kind = Math.floorMod(run.bossPattern, 3);
			if (kind == 0) volley(level, site, run, players, boss); else if (kind == 1) rain(level, site, run, players);
			else warning(level, site, run, 1, net.minecraft.world.phys.Vec3.atBottomCenterOf(site.origin).add(0, .06, 0), (float)(site.ticks*.017), .65F, 24, net.minecraft.world.phys.Vec3.ZERO);
			run.bossAttack = BOSS_ATTACK_INTERVAL - phase * BOSS_PHASE_ACCELERATION;
			// visual receives the shield ticks left, the phase, the new countdown and the attack
			// kind just chosen.
			boss.visual(Math.max(0, run.openUntil - site.ticks), phase, run.bossAttack, kind);
		}
		else boss.visual(Math.max(0, run.openUntil - site.ticks), phase, run.bossAttack, boss.attackKind());
	}

	public static void starImpact(ServerPlayer owner, net.minecraft.world.phys.Vec3 center) {
		if (!active(owner)) return;
		final ChallengeData.Site site = site(owner);
		final Run run = run(site);
		// A star counts only during stage 6 against a living boss. It must land within 6 blocks
		// (36 squared) of the boss center, with the center visible from the point of impact.
		if (site.stage != 6 || !(owner.level().getEntity(site.boss) instanceof AstralSovereignEntity boss) || !boss.isAlive()
				|| boss.getBoundingBox().getCenter().distanceToSqr(center) > 36
				|| !SunPower.visible(owner, center, boss.getBoundingBox().getCenter())) return;
		run.openUntil = Math.max(run.openUntil, site.ticks + BOSS_STAR_OPEN_TICKS);
		boss.visual(run.openUntil - site.ticks, boss.phase(), run.bossAttack, boss.attackKind());
		owner.level().playSound(null, boss.blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 1.1F, 0.6F);
		owner.level().sendParticles(ParticleTypes.END_ROD, boss.getX(), boss.getY() + 0.9, boss.getZ(), 18, 0.9, 0.9, 0.9, 0.11);
	}

	private static void rain(ServerLevel level, ChallengeData.Site site, Run run, List<ServerPlayer> players) {
		// At most the first 8 players are marked. Each marker is clamped to within 23 blocks of
		// the origin on x and z, and placed at floor height plus 0.06.
		for (ServerPlayer p : players.stream().limit(8).toList()) {
			final net.minecraft.world.phys.Vec3 at = p.getBoundingBox().getCenter();
			final double x = Math.clamp(at.x, site.origin.getX() - 23, site.origin.getX() + 23);
			final double z = Math.clamp(at.z, site.origin.getZ() - 23, site.origin.getZ() + 23);
			// Kind 0: circular impact marker under the player.
			warning(level, site, run, 0,
					new net.minecraft.world.phys.Vec3(x, site.origin.getY() + 0.06, z), 0, 2.5F, 0, net.minecraft.world.phys.Vec3.ZERO);
		}
		level.playSound(null, site.origin, SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 0.7F, 1.4F);
	}

	private static void volley(ServerLevel level, ChallengeData.Site site, Run run, List<ServerPlayer> players, AstralSovereignEntity boss) {
		// The target rotates through the players using bossPattern. The list is never empty here
		// because tick returns earlier when no one is inside.
		final ServerPlayer target = players.get(Math.floorMod(run.bossPattern, players.size()));
		final net.minecraft.world.phys.Vec3 at = boss.getBoundingBox().getCenter();
		final net.minecraft.world.phys.Vec3 direction = target.getBoundingBox().getCenter().subtract(at).normalize();
		final double base = Math.atan2(direction.z, direction.x);
		// Seven projectiles fan out 0.22 radians apart, spanning plus or minus 0.66 radians around
		// the aim. Each keeps the target's vertical direction and starts 1.15 blocks from the boss
		// center.
		for (int i = -3; i <= 3; i++) {
			final double a = base + i * 0.22;
			final net.minecraft.world.phys.Vec3 flight = new net.minecraft.world.phys.Vec3(Math.cos(a), direction.y, Math.sin(a)).normalize();
			// Kind 2: moving projectile fanned toward the target.
			warning(level, site, run, 2, at.add(flight.scale(1.15)), 0, .42F, 0, flight);
		}
		level.playSound(null, boss.blockPosition(), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.HOSTILE, 0.9F, 0.7F);
	}

	/**
	 * The hazard is tracked in both site.warnings and run.hazards before it is added, and both
	 * entries are undone if the level rejects it. If the factory returns null, nothing happens.
	 */
	private static void warning(ServerLevel level, ChallengeData.Site site, Run run, int kind, net.minecraft.world.phys.Vec3 at, float angle, float radius, float length, net.minecraft.world.phys.Vec3 direction) {
		final ConstellationHazardEntity hazard = ConstellationHazardEntity.TYPE.create(level, EntitySpawnReason.EVENT);
		if (hazard == null) return;
		hazard.bind(site, kind, angle, radius, length, direction);
		hazard.setPos(at);
		site.warnings.add(hazard.getUUID());
		run.hazards.add(hazard.getUUID());
		if (!level.addFreshEntity(hazard) || hazard.isRemoved()) {
			site.warnings.remove(hazard.getUUID());
			run.hazards.remove(hazard.getUUID());
		}
	}

	/**
	 * Returns false when the hazard belongs to no active run with the same serial, or is no longer
	 * in run.hazards. Projectiles also return false when they hit something. Otherwise it returns
	 * true.
	 */
	public static boolean hazardTick(ServerLevel level, ConstellationHazardEntity hazard) {
		final ChallengeData.Site site = ChallengeData.get(level.getServer()).sites.get(hazard.siteKey());
		final Run run = site == null ? null : run(site);
		if (run == null || !site.active || site.run != hazard.trialRun() || !run.hazards.contains(hazard.getUUID())) return false;
		final List<ServerPlayer> group = players(level, site);
		if (hazard.kind() == 2) {
			final net.minecraft.world.phys.Vec3 from = hazard.position();
			final net.minecraft.world.phys.Vec3 to = from.add(hazard.getDeltaMovement());
			// A projectile moves by its delta each tick. It stops when the next position leaves
			// the bounds or a block collider lies along the way.
			if (!bounds(site).contains(to) || level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, hazard)).getType() != net.minecraft.world.phys.HitResult.Type.MISS) return false;
			// Only the first player whose box, grown by 0.25, contains or crosses the path takes 6
			// magic damage. The projectile then ends.
			for (ServerPlayer p : group) if (p.getBoundingBox().inflate(0.25).contains(from) || p.getBoundingBox().inflate(0.25).clip(from, to).isPresent()) {
				p.hurtServer(level, p.damageSources().magic(), 6.0F);
				return false;
			}
			hazard.setPos(to);
			return true;
		}
		// elapsed is negative during the warning time. A circle strikes once at elapsed 0 for 8
		// damage. A beam strikes at 0, 10, 20 and 30 for 6 damage each.
		final int elapsed = hazard.age() - hazard.warningTicks();
		if (elapsed < 0) return true;
		if (hazard.kind() == 0) {
			if (elapsed == 0) {
				for (ServerPlayer p : group) if (touches(hazard, p.getBoundingBox())) p.hurtServer(level, p.damageSources().magic(), 8.0F);
				level.sendParticles(ParticleTypes.END_ROD, hazard.getX(), hazard.getY() + 0.4, hazard.getZ(), 24, hazard.radius() * 0.7, 0.8, hazard.radius() * 0.7, 0.05);
				level.playSound(null, hazard.blockPosition(), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.HOSTILE, 0.8F, 0.8F);
			}
		} else if (elapsed <= 30 && elapsed % 10 == 0) {
			for (ServerPlayer p : group) if (touches(hazard, p.getBoundingBox())) p.hurtServer(level, p.damageSources().magic(), 6.0F);
		}
		return true;
	}

	/**
	 * The body must overlap the 3 blocks above the hazard. For a circle, the distance from its
	 * center to the nearest point of the box must be at most the radius. With radius 2.5, a box
	 * edge 2 blocks away gives 4 <= 6.25, so it hits. A beam tests a segment half a block up, of
	 * the given length at currentAngle, against the box grown by the radius.
	 */
	public static boolean touches(ConstellationHazardEntity hazard, AABB body) {
		final net.minecraft.world.phys.Vec3 at = hazard.position();
		if (body.minY > at.y + 3 || body.maxY < at.y) return false;
		if (hazard.kind() == 0) {
			final double x = Math.clamp(at.x, body.minX, body.maxX) - at.x;
			final double z = Math.clamp(at.z, body.minZ, body.maxZ) - at.z;
			return x * x + z * z <= hazard.radius() * hazard.radius();
		}
		final double a = hazard.currentAngle();
		final net.minecraft.world.phys.Vec3 end = at.add(Math.cos(a) * hazard.length(), .5, Math.sin(a) * hazard.length());
		return body.inflate(hazard.radius(), .6, hazard.radius()).contains(at.add(0, .5, 0)) || body.inflate(hazard.radius(), .6, hazard.radius()).clip(at.add(0, .5, 0), end).isPresent();
	}

	/**
	 * A completed site reports 1. During stage 6 with the boss loaded it reports the boss's
	 * remaining health fraction. Otherwise it reports stage / 6, so stage 3 gives 0.5.
	 */
	public static float progress(ServerLevel level, ChallengeData.Site site) {
		if (site.completed) return 1;
		if (site.stage == 6 && level != null && level.getEntity(site.boss) instanceof AstralSovereignEntity boss)
			return Math.clamp(boss.getHealth() / boss.getMaxHealth(), 0, 1);
		return Math.clamp(site.stage / 6.0F, 0, 1);
	}

	public static String objective(ChallengeData.Site site) {
		return switch (site.stage) {
			case 0 -> "Star 1/6: defeat the celestial scouts (" + site.mobs.size() + " remain)";
			case 1 -> "Star 2/6: recover the three guarded fragments (" + Integer.bitCount(site.puzzle & 7) + "/3)";
			case 2 -> "Star 3/6: dodge marked beams and stars; clear archers (" + Math.max(0, (SWEEP_STAGE_TICKS - site.ticks + 19) / 20) + "s)";
			case 3 -> "Star 4/6: defeat the armored guardians (" + site.mobs.size() + " remain)";
			case 4 -> "Star 5/6: clear recovery waves (" + site.wave + "/3)";
			case 5 -> "Star 6/6: survive the combined assault (" + Math.max(0, (FINAL_STAGE_TICKS - site.ticks + 19) / 20) + "s)";
			case 6 -> "Astral Sovereign: dodge stars; crack its shield with a star or wait for an opening";
			default -> "Earn six stars, then defeat the Astral Sovereign";
		};
	}

	private static void tell(Collection<ServerPlayer> players, String message) {
		for (ServerPlayer player : players) ChallengeService.message(player, message);
	}

	/**
	 * Hazard entities that are loaded are discarded. Unloaded ones are only dropped from tracking,
	 * and hazardTick then returns false for them because run.hazards no longer holds them.
	 */
	private static void clearHazards(ServerLevel level, ChallengeData.Site site, Run run) {
		for (UUID id : List.copyOf(run.hazards)) {
			final Entity e = level.getEntity(id);
			if (e != null) e.discard();
			site.warnings.remove(id);
		}
		run.hazards.clear();
	}

	private static void removeParticipant(ServerPlayer player) {
		// site is read before MEMBERS is changed because site(player) looks the player up there.
		// Players who are not in MEMBERS return without any change.
		final ChallengeData.Site site = site(player);
		final String key = MEMBERS.remove(player.getUUID());
		if (key == null) return;
		final Run run = RUNS.get(key);
		if (run != null) run.loans.remove(player.getUUID());
		ConstellationPower.remove(player);
		ConstellationTrialNetwork.sync(player);
		// Elimination and the fail on the last loan happen only while the site is still active.
		if (site == null || !site.active) return;
		site.eliminated.add(player.getUUID());
		ChallengeData.get(player.level().getServer()).setDirty();
		if (run != null && run.loans.isEmpty()) ChallengeService.fail(player.level(), site, "The observatory reset. A new attempt needs fresh offerings.");
	}

	public static void cleanup(ServerLevel level, ChallengeData.Site site) {
		// Removes the run and all memberships and strips loaned powers from online players. Among
		// entities tagged for this site within 4 blocks of the bounds, only the Sovereign and
		// hazards are discarded here. Fragment nodes 4 to 6 are turned off.
		final Run run = RUNS.remove(site.key());
		if (run != null) {
			clearHazards(level, site, run);
			for (UUID id : List.copyOf(run.loans.keySet())) {
				MEMBERS.remove(id);
				final ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
				if (player != null) {
					ConstellationPower.remove(player);
					ConstellationTrialNetwork.sync(player);
				}
			}
			run.loans.clear();
		}
		for (Entity e : level.getEntities((Entity)null, bounds(site).inflate(4), e -> e.entityTags().contains(site.mobTag()))) {
			if (e instanceof AstralSovereignEntity || e instanceof ConstellationHazardEntity) e.discard();
		}
		for (int i = 4; i <= 6; i++) ChallengeService.lightNode(level, site, i, false);
	}

	/**
	 * Active constellation sites are failed and inactive ones are cleaned up, in every loaded
	 * dimension. The static maps are then cleared in all cases.
	 */
	public static void clear(net.minecraft.server.MinecraftServer server) {
		for (ChallengeData.Site site : List.copyOf(ChallengeData.get(server).sites.values())) {
			if (site.kind != ChallengeKind.CONSTELLATION) continue;
			final ServerLevel level = server.getLevel(site.kind.dimension());
			if (level != null && site.active) ChallengeService.fail(level, site, "The observatory reset safely for server shutdown.");
			else if (level != null) cleanup(level, site);
		}
		RUNS.clear();
		MEMBERS.clear();
		ConstellationTrialNetwork.clear();
	}

	private ConstellationTrial() {}
}
