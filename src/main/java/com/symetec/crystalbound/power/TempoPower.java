/*
 * Runs a timed speed-up ability and its aftereffects on the server. Activation stores a burst
 * keyed by player UUID. A burst ramps the player's personal multiplier from 1 to 20, and the
 * server's world rate from 1 to 40, over 800 ticks. Ending a burst can give its downside recipient
 * a burnout that decelerates toward 0.5. tick(server) ends bursts that are no longer valid, runs
 * collision damage and particles, and expires burnouts. It then replays the random and
 * block-entity ticks that queueChunk and queueBlockEntity collected, and resyncs the clock. All
 * state is static and shared, separated per server by instance identity.
 */
package com.symetec.crystalbound.power;

import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.challenge.ChallengeLocks;
import com.symetec.crystalbound.challenge.CloneTrial;
import com.symetec.crystalbound.challenge.TempoTrial;
import com.bridaza.gravitychanger.util.RotationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TempoPower {
	/**
	 * The ramp reaches full speed at 800 ticks, and the burst then holds it for the remaining 100
	 * of its 900 ticks.
	 */
	public static final int RAMP_TICKS = 800;
	public static final int PEAK_TICKS = 100;
	public static final int DURATION_TICKS = 900;
	public static final int TIME_MULTIPLIER = 40;
	public static final int COOLDOWN_SECONDS = 360;
	public static final int BURNOUT_TICKS = 300;
	public static final int DECELERATION_TICKS = 200;
	public static final double BURNOUT_MIN_MULTIPLIER = 0.5;
	public static final double MOVEMENT_MULTIPLIER = 20.0;
	public static final double MINING_MULTIPLIER = 20.0;
	public static final double ATTACK_MULTIPLIER = 20.0;
	public static final double STEP_HEIGHT = 20.0;
	public static final int RANDOM_WORK_BUDGET = 8192;
	public static final int BLOCK_ENTITY_WORK_BUDGET = 2048;

	/**
	 * started and until are overworld game times, with until = started + DURATION_TICKS.
	 */
	private record Burst(UUID owner, MinecraftServer server, long started, long until) {
	}

	/**
	 * Holds the collision state for one burst: last tick's bounding box, its level for spotting
	 * dimension changes, and target UUIDs mapped to the tick they were last hit.
	 */
	private static final class Impact {
		AABB previous;
		ServerLevel level;
		final Map<UUID, Long> hits = new HashMap<>();

		Impact(ServerPlayer player) {
			previous = player.getBoundingBox();
			level = player.level();
		}
	}

	/**
	 * The burnout's start is derived as until - BURNOUT_TICKS; startingMultiplier is the personal
	 * multiplier at the moment the burst ended.
	 */
	private record Burnout(MinecraftServer server, long until, double startingMultiplier) {
	}

	/**
	 * desired is how many extra random ticks to run in one chunk section this tick.
	 */
	private record RandomWork(ServerLevel level, LevelChunk chunk, int section, int desired) {
	}

	private record EntityWork(ServerLevel level, TickingBlockEntity ticker) {
	}

	private static final Map<UUID, Burst> ACTIVE = new HashMap<>();
	private static final Map<UUID, Burnout> BURNOUT = new HashMap<>();
	private static final Map<UUID, Impact> IMPACTS = new HashMap<>();
	private static final Map<MinecraftServer, Integer> CLOCK_RATES = new HashMap<>();
	// Extra ticks queued during a server tick and replayed under a fixed budget.
	private static final List<RandomWork> RANDOM_WORK = new ArrayList<>();
	private static final List<EntityWork> ENTITY_WORK = new ArrayList<>();
	/**
	 * The cursors persist between ticks, so a budget-limited lap resumes where the previous tick
	 * stopped instead of always favouring the first jobs.
	 */
	private static int randomCursor;
	private static int entityCursor;
	/**
	 * Set while block entities are replayed, so ticks made by the replay itself are not queued
	 * again.
	 */
	private static boolean replaying;

	/**
	 * Every timer reads overworld game time, so a player in another dimension still counts against
	 * the same clock.
	 */
	private static long now(MinecraftServer server) {
		return server.overworld().getGameTime();
	}

	/**
	 * The validity checks without the time-stop impairment. tick only finishes bursts that fail
	 * these checks, so a time-stopped owner keeps the burst, which just reports inactive until it
	 * expires.
	 */
	private static boolean validBase(Burst burst) {
		ServerPlayer player = burst.server.getPlayerList().getPlayer(burst.owner);
		return now(burst.server) < burst.until
				&& player != null
				&& player.isAlive()
				&& !player.isSpectator()
				&& PowerService.state(player).has(Power.TEMPO)
				&& !TempoTrial.active(player)
				&& !ChallengeLocks.extremeUseBlocked(player)
				&& !NullArena.inside(player.level(), player.getBoundingBox().getCenter());
	}

	private static boolean valid(Burst burst) {
		return validBase(burst)
				&& !TimeStop.impaired(burst.server.getPlayerList().getPlayer(burst.owner));
	}

	/**
	 * Refuses while a burst or burnout already applies. Otherwise it stores the burst and a fresh
	 * impact state, reapplies attributes, records the clock rate and plays the start sound.
	 */
	public static boolean activate(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		if (!player.isAlive()
				|| player.isSpectator()
				|| !PowerService.state(player).has(Power.TEMPO)
				|| ChallengeLocks.extremeUseBlocked(player)
				|| TimeStop.impaired(player)
				|| TempoTrial.active(player)
				|| active(player)
				|| burnout(player)) {
			return false;
		}
		ACTIVE.put(player.getUUID(), new Burst(
				player.getUUID(),
				server,
				now(server),
				now(server) + DURATION_TICKS));
		IMPACTS.put(player.getUUID(), new Impact(player));
		PowerService.applyAttributes(player);
		syncClock(server);
		player.level().playSound(
				null,
				player.getX(),
				player.getY(),
				player.getZ(),
				SoundEvents.BEACON_ACTIVATE,
				SoundSource.PLAYERS,
				1.5f,
				1.7f);
		return true;
	}

	public static boolean active(ServerPlayer player) {
		Burst burst = ACTIVE.get(player.getUUID());
		return burst != null
				&& valid(burst);
	}

	/**
	 * True if any valid burst belongs to this exact server instance.
	 */
	public static boolean accelerated(MinecraftServer server) {
		for (Burst burst : ACTIVE.values()) {
			if (burst.server == server && valid(burst)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear ramp clamped to [1, 20]; for example, elapsed 400 gives progress 0.5 and 1 + 19 × 0.5
	 * = 10.5. A negative elapsed gives 1.
	 */
	public static double multiplierAt(long elapsed) {
		double progress = Math.clamp(elapsed / (double) RAMP_TICKS, 0.0, 1.0);
		return 1.0 + (MOVEMENT_MULTIPLIER - 1.0) * progress;
	}

	/**
	 * The same ramp toward 40; elapsed 400 gives 1 + 39 × 0.5 = 20.5.
	 */
	public static double worldMultiplierAt(long elapsed) {
		double progress = Math.clamp(elapsed / (double) RAMP_TICKS, 0.0, 1.0);
		return 1.0 + (TIME_MULTIPLIER - 1.0) * progress;
	}

	public static double burnoutMultiplierAt(long elapsed) {
		return burnoutMultiplierAt(elapsed, MOVEMENT_MULTIPLIER);
	}

	/**
	 * Decelerates linearly from startingMultiplier to 0.5 over 200 ticks; start 20 at elapsed 100
	 * gives 20 − 19.5 × 0.5 = 10.25. It then stays at 0.5 until the 300-tick burnout ends.
	 */
	public static double burnoutMultiplierAt(long elapsed, double startingMultiplier) {
		if (elapsed >= DECELERATION_TICKS) {
			return BURNOUT_MIN_MULTIPLIER;
		}
		double progress = Math.clamp(elapsed / (double) DECELERATION_TICKS, 0.0, 1.0);
		return startingMultiplier + (BURNOUT_MIN_MULTIPLIER - startingMultiplier) * progress;
	}

	/**
	 * Server players are checked for suppression and time stop; any other player defers to
	 * TempoMovement.clientAllowed.
	 */
	private static boolean personalAllowed(net.minecraft.world.entity.LivingEntity entity) {
		return entity instanceof Player player
				&& player.isAlive()
				&& !player.isSpectator()
				&& !ChallengeLocks.extremeUseBlocked(player)
				&& !NullArena.inside(player.level(), player.getBoundingBox().getCenter())
				&& (player instanceof ServerPlayer server
						? !PowerService.state(server).suppressed()
								&& !TimeStop.impaired(server)
						: TempoMovement.clientAllowed.test(player));
	}

	/**
	 * Server players consult the burst and burnout maps; other entities are judged by whether the
	 * tempo_speed modifier is present.
	 */
	public static boolean personalTimeActive(net.minecraft.world.entity.LivingEntity entity) {
		if (!personalAllowed(entity)) {
			return false;
		}
		if (entity instanceof ServerPlayer player) {
			return active(player) || burnout(player);
		}
		AttributeInstance attribute = entity.getAttribute(Attributes.MOVEMENT_SPEED);
		return attribute != null && attribute.getModifier(Crystalbound.id("tempo_speed")) != null;
	}

	/**
	 * A valid burst takes priority over burnout. Burnout elapsed time is measured from until −
	 * BURNOUT_TICKS.
	 */
	public static double multiplier(net.minecraft.world.entity.LivingEntity entity) {
		if (!personalTimeActive(entity)) {
			return 1.0;
		}
		if (entity instanceof ServerPlayer player) {
			Burst burst = ACTIVE.get(player.getUUID());
			if (burst != null && valid(burst)) {
				return multiplierAt(now(burst.server) - burst.started);
			}
			Burnout penalty = BURNOUT.get(player.getUUID());
			return penalty == null
					? 1.0
					: burnoutMultiplierAt(
							now(penalty.server) - (penalty.until - BURNOUT_TICKS),
							penalty.startingMultiplier);
		}
		// The attribute is known to be present because personalTimeActive required the modifier.
		// The multiplier is rebuilt as 1 + amount, so amount 9.5 gives 10.5, clamped to [0.5, 20].
		AttributeModifier modifier = entity.getAttribute(Attributes.MOVEMENT_SPEED)
				.getModifier(Crystalbound.id("tempo_speed"));
		return Math.clamp(1.0 + modifier.amount(), BURNOUT_MIN_MULTIPLIER, MOVEMENT_MULTIPLIER);
	}

	/**
	 * Server players use the burnout map; other entities use the presence of the
	 * tempo_burnout_clock modifier.
	 */
	public static boolean burnout(net.minecraft.world.entity.LivingEntity entity) {
		if (entity instanceof ServerPlayer player) {
			return burnout(player);
		}
		AttributeInstance attribute = entity.getAttribute(Attributes.MOVEMENT_SPEED);
		return attribute != null
				&& attribute.getModifier(Crystalbound.id("tempo_burnout_clock")) != null;
	}

	/**
	 * Takes the highest world multiplier among valid bursts on this server, skipping owners inside
	 * a clone trial, and never drops below 1.
	 */
	public static double serverSpeed(MinecraftServer server) {
		double result = 1.0;
		for (Burst burst : ACTIVE.values()) {
			if (burst.server == server && valid(burst)
					&& !CloneTrial.active(server.getPlayerList().getPlayer(burst.owner))) {
				result = Math.max(result, worldMultiplierAt(now(server) - burst.started));
			}
		}
		return result;
	}

	/**
	 * The tiny epsilon keeps a floating result just under a whole number from flooring one step
	 * low; 20.5 still floors to 20.
	 */
	public static int serverMultiplier(MinecraftServer server) {
		return (int) Math.floor(serverSpeed(server) + 1.0E-9);
	}

	/**
	 * Uses validBase, so a time-stopped owner still speeds a domain. The owner is non-null here
	 * because validBase already checked it.
	 */
	public static double domainSpeed(ServerLevel level, Predicate<ServerPlayer> inside) {
		double result = 1.0;
		for (Burst burst : ACTIVE.values()) {
			if (burst.server == level.getServer() && validBase(burst)) {
				ServerPlayer player = burst.server.getPlayerList().getPlayer(burst.owner);
				if (player.level() == level && inside.test(player)) {
					result = Math.max(result, worldMultiplierAt(now(burst.server) - burst.started));
				}
			}
		}
		return result;
	}

	/**
	 * Without the downside, only this player's burnout speed counts. With it, the method also
	 * takes the multiplier of every valid burst whose downside is redirected to this player.
	 */
	public static double potionSpeed(ServerPlayer player) {
		if (!PowerService.state(player).downside(Power.TEMPO)) {
			return burnout(player) && personalAllowed(player) ? multiplier(player) : 1.0;
		}
		MinecraftServer server = player.level().getServer();
		double result = burnout(player) && personalAllowed(player) ? multiplier(player) : 1.0;
		for (Burst burst : ACTIVE.values()) {
			if (burst.server == server && valid(burst)) {
				ServerPlayer caster = server.getPlayerList().getPlayer(burst.owner);
				ServerPlayer recipient = UsurperPower.downsideRecipient(caster, Power.TEMPO);
				if (recipient != null && recipient.getUUID().equals(player.getUUID())) {
					result = Math.max(result, multiplierAt(now(server) - burst.started));
				}
			}
		}
		return result;
	}

	/**
	 * Every 20 ticks, while the potion speed differs from 1, this resends each potion effect so
	 * the client receives its current state.
	 */
	public static void syncPotionDurations(ServerPlayer player) {
		if (player.tickCount % 20 != 0 || potionSpeed(player) == 1.0) {
			return;
		}
		for (MobEffectInstance effect : player.getActiveEffects()) {
			if (TimeStop.isPotionEffect(effect)) {
				player.connection.send(new ClientboundUpdateMobEffectPacket(
						player.getId(),
						effect,
						false));
			}
		}
	}

	@Deprecated
	public static void tickBurnoutFood(MinecraftServer server) {
	}

	/**
	 * The burnout must belong to the player's current server and not yet have reached its end
	 * time.
	 */
	public static boolean burnout(ServerPlayer player) {
		Burnout penalty = BURNOUT.get(player.getUUID());
		return penalty != null
				&& penalty.server == player.level().getServer()
				&& now(penalty.server) < penalty.until;
	}

	/**
	 * Ticks left in the burst, or 0 when there is no burst or it is not valid.
	 */
	public static int remaining(ServerPlayer player) {
		Burst burst = ACTIVE.get(player.getUUID());
		return burst == null
				|| !valid(burst)
						? 0
						: (int) Math.max(0, burst.until - now(burst.server));
	}

	public static boolean canAccelerate(ServerLevel level, BlockPos pos) {
		return !level.isOutsideBuildHeight(pos)
				&& level.hasChunkAt(pos)
				&& level.shouldTickBlocksAt(pos)
				&& TimeStop.canAdvance(level, pos)
				&& !NullArena.inside(level, Vec3.atCenterOf(pos))
				&& !ChallengeLocks.trialArea(level, Vec3.atCenterOf(pos));
	}

	/**
	 * Ceiling division of the native delay by the integer rate, never below 1. For example, delay
	 * 10 at rate 4 gives (10 + 3) / 4 = 3. The long arithmetic avoids int overflow.
	 */
	public static int scheduledDelay(ServerLevel level, BlockPos pos, int nativeDelay) {
		if (nativeDelay <= 0
				|| !level.tickRateManager().runsNormally()
				|| !accelerated(level.getServer())
				|| !canAccelerate(level, pos)) {
			return nativeDelay;
		}
		int rate = serverMultiplier(level.getServer());
		return (int) Math.max(1L, (nativeDelay + (long) rate - 1L) / rate);
	}

	public static float clockRate(MinecraftServer server, float nativeRate) {
		return nativeRate * serverMultiplier(server);
	}

	/**
	 * Queues rate − 1 extra random ticks per randomly ticking section, since the normal tick
	 * already ran one. Speed 3 at rate 40 gives 117, capped at Integer.MAX_VALUE.
	 */
	public static void queueChunk(ServerLevel level, LevelChunk chunk, int randomTickSpeed) {
		if (randomTickSpeed <= 0
				|| !accelerated(level.getServer())) {
			return;
		}
		int desired = (int) Math.min(
				Integer.MAX_VALUE,
				(long) randomTickSpeed * (serverMultiplier(level.getServer()) - 1));
		if (desired <= 0) {
			return;
		}
		for (int section = 0; section < chunk.getSections().length; section++) {
			if (chunk.getSections()[section].isRandomlyTicking()) {
				RANDOM_WORK.add(new RandomWork(level, chunk, section, desired));
			}
		}
	}

	/**
	 * Nothing is queued at rate 1, when there would be zero extra steps.
	 */
	public static void queueBlockEntity(ServerLevel level, TickingBlockEntity ticker) {
		if (replaying || serverMultiplier(level.getServer()) <= 1) {
			return;
		}
		ENTITY_WORK.add(new EntityWork(level, ticker));
	}

	public static void tick(MinecraftServer server) {
		boolean changed = false;
		// Iterates over copies because finish removes entries from ACTIVE.
		for (Burst burst : new ArrayList<>(ACTIVE.values())) {
			if (burst.server == server && !validBase(burst)) {
				ServerPlayer owner = server.getPlayerList().getPlayer(burst.owner);
				// Burnout is applied only when the owner is online and alive.
				finish(burst, owner, owner != null && owner.isAlive());
				changed = true;
			}
		}
		for (Burst burst : new ArrayList<>(ACTIVE.values())) {
			// The identity check skips a burst that the first loop removed or a new activation
			// replaced.
			if (burst.server == server
					&& ACTIVE.get(burst.owner) == burst
					&& valid(burst)) {
				ServerPlayer player = server.getPlayerList().getPlayer(burst.owner);
				if (player != null) {
					impacts(player);
					if (active(player) && player.tickCount % 2 == 0) {
						particles(player);
					}
				}
			}
		}
		// Expired burnouts are dropped and attributes reapplied so the penalty stops affecting the
		// player. The two-argument remove leaves a newer burnout under the same UUID untouched.
		for (Map.Entry<UUID, Burnout> entry : new ArrayList<>(BURNOUT.entrySet())) {
			Burnout penalty = entry.getValue();
			if (penalty.server == server && now(server) >= penalty.until) {
				BURNOUT.remove(entry.getKey(), penalty);
				ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
				if (player != null) {
					PowerService.applyAttributes(player);
				}
			}
		}
		// The finally block clears this server's queues even if replay throws or acceleration
		// ended, so stale jobs never carry over to the next tick.
		try {
			if (accelerated(server) && server.tickRateManager().runsNormally()) {
				replayRandom(server);
				replayEntities(server);
			}
		} finally {
			RANDOM_WORK.removeIf(work -> work.level.getServer() == server);
			ENTITY_WORK.removeIf(work -> work.level.getServer() == server);
			replaying = false;
		}
		// The clock is rebroadcast when bursts ended or the integer rate differs from the last one
		// sent.
		int rate = serverMultiplier(server);
		if (changed || CLOCK_RATES.getOrDefault(server, 1) != rate) {
			syncClock(server);
		}
	}

	/**
	 * Round-robin over this server's jobs, one random tick per visit and one budget unit each. It
	 * stops when 8192 ticks have run or a full lap made no progress. For example, 100 jobs wanting
	 * 117 each ask for 11,700, but only 8192 run.
	 */
	private static void replayRandom(MinecraftServer server) {
		List<RandomWork> jobs = RANDOM_WORK.stream()
				.filter(job -> job.level.getServer() == server)
				.toList();
		if (jobs.isEmpty()) {
			return;
		}
		int count = jobs.size();
		int budget = RANDOM_WORK_BUDGET;
		int[] done = new int[count];
		int cursor = Math.floorMod(randomCursor, count);
		int visitedWithoutWork = 0;
		while (budget > 0 && visitedWithoutWork < count) {
			RandomWork job = jobs.get(cursor);
			if (done[cursor] < job.desired
					&& job.level.hasChunk(job.chunk.getPos().x(), job.chunk.getPos().z())
					&& job.level.shouldTickBlocksAt(job.chunk.getPos().pack())) {
				visitedWithoutWork = 0;
				done[cursor]++;
				budget--;
				randomTick(job);
			} else {
				visitedWithoutWork++;
			}
			cursor = (cursor + 1) % count;
		}
		randomCursor = cursor;
	}

	/**
	 * Picks a random position inside the 16×16×16 section starting at the section's minimum
	 * corner, then ticks the block state and fluid there if they tick randomly.
	 */
	private static void randomTick(RandomWork job) {
		ChunkPos chunkPos = job.chunk.getPos();
		int minY = SectionPos.sectionToBlockCoord(job.chunk.getSectionYFromSectionIndex(job.section));
		BlockPos pos = job.level.getBlockRandomPos(
				chunkPos.getMinBlockX(),
				minY,
				chunkPos.getMinBlockZ(),
				15);
		if (!canAccelerate(job.level, pos)) {
			return;
		}
		BlockState state = job.level.getBlockState(pos);
		if (state.isRandomlyTicking()) {
			state.randomTick(job.level, pos, job.level.getRandom());
		}
		FluidState fluid = job.level.getFluidState(pos);
		if (fluid.isRandomlyTicking()) {
			fluid.randomTick(job.level, pos, job.level.getRandom());
		}
	}

	/**
	 * Gives each queued block entity up to rate − 1 extra ticks, capped at 2048 in total. It uses
	 * the same lap-without-progress stop as random ticks.
	 */
	private static void replayEntities(MinecraftServer server) {
		List<EntityWork> jobs = ENTITY_WORK.stream()
				.filter(job -> job.level.getServer() == server)
				.toList();
		if (jobs.isEmpty()) {
			return;
		}
		int count = jobs.size();
		int cursor = Math.floorMod(entityCursor, count);
		int budget = BLOCK_ENTITY_WORK_BUDGET;
		int steps = serverMultiplier(server) - 1;
		int[] done = new int[count];
		int visitedWithoutWork = 0;
		// This is set before ticking and is reset by tick's finally block.
		replaying = true;
		while (budget > 0 && visitedWithoutWork < count) {
			EntityWork job = jobs.get(cursor);
			if (done[cursor] < steps
					&& !job.ticker.isRemoved()
					&& job.level.shouldTickBlocksAt(job.ticker.getPos())
					&& canAccelerate(job.level, job.ticker.getPos())) {
				visitedWithoutWork = 0;
				done[cursor]++;
				budget--;
				job.ticker.tick();
			} else {
				visitedWithoutWork++;
			}
			cursor = (cursor + 1) % count;
		}
		entityCursor = cursor;
	}

	/**
	 * When burnout is not applied, any existing burnout is cleared too. Without a burst, only the
	 * attributes are refreshed.
	 */
	public static void stop(ServerPlayer owner, boolean applyBurnout) {
		if (!applyBurnout) {
			BURNOUT.remove(owner.getUUID());
		}
		Burst burst = ACTIVE.get(owner.getUUID());
		if (burst == null) {
			PowerService.applyAttributes(owner);
			return;
		}
		finish(burst, owner, applyBurnout);
		syncClock(burst.server);
	}

	/**
	 * The ending multiplier is captured before removal. The identity remove makes a second finish
	 * of the same burst do nothing. Burnout goes to the downside recipient, who may be a player
	 * other than the owner.
	 */
	private static void finish(Burst burst, ServerPlayer owner, boolean applyBurnout) {
		double endingMultiplier = multiplierAt(now(burst.server) - burst.started);
		if (!ACTIVE.remove(burst.owner, burst)) {
			return;
		}
		IMPACTS.remove(burst.owner);
		if (owner != null) {
			owner.level().playSound(
					null,
					owner.getX(),
					owner.getY(),
					owner.getZ(),
					SoundEvents.BEACON_DEACTIVATE,
					SoundSource.PLAYERS,
					1.0f,
					1.3f);
			if (applyBurnout && owner.isAlive()) {
				ServerPlayer recipient = UsurperPower.downsideRecipient(owner, Power.TEMPO);
				if (recipient != null && recipient.isAlive()) {
					BURNOUT.put(
							recipient.getUUID(),
							new Burnout(
									burst.server,
									now(burst.server) + BURNOUT_TICKS,
									endingMultiplier));
					PowerService.applyAttributes(recipient);
				}
			}
			PowerService.applyAttributes(owner);
		}
	}

	/**
	 * Records the rate that tick later compares against, then broadcasts a full clock sync to
	 * every player.
	 */
	private static void syncClock(MinecraftServer server) {
		CLOCK_RATES.put(server, serverMultiplier(server));
		server.getPlayerList().broadcastAll((Packet<?>) server.clockManager().createFullSyncPacket());
	}

	/**
	 * Drops every burst, impact, burnout and queued job tied to this server, resets the cursors,
	 * and refreshes all players' attributes.
	 */
	public static void clear(MinecraftServer server) {
		ACTIVE.entrySet().removeIf(entry -> {
			if (entry.getValue().server != server) {
				return false;
			}
			IMPACTS.remove(entry.getKey());
			return true;
		});
		BURNOUT.entrySet().removeIf(entry -> entry.getValue().server == server);
		RANDOM_WORK.removeIf(work -> work.level.getServer() == server);
		ENTITY_WORK.removeIf(work -> work.level.getServer() == server);
		randomCursor = entityCursor = 0;
		replaying = false;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			PowerService.applyAttributes(player);
		}
		CLOCK_RATES.remove(server);
	}

	/**
	 * Gives no damage below speed 10. From 10 to 15 it rises 1.6 per unit, from 2 to 10; above
	 * that it rises 2 per unit, capped at 20 damage from speed 20. Speed 12.5 gives 2 + 2.5 × 1.6
	 * = 6.
	 */
	public static float impactDamage(double speed) {
		if (speed < 10.0) {
			return 0.0f;
		}
		if (speed <= 15.0) {
			return (float) (2.0 + (speed - 10.0) * 1.6);
		}
		return (float) (10.0 + (Math.min(speed, 20.0) - 15.0) * 2.0);
	}

	/**
	 * Sweeps the box between last tick's and this tick's body, and damages eligible living
	 * entities the player passed through.
	 */
	private static void impacts(ServerPlayer player) {
		Impact state = IMPACTS.computeIfAbsent(player.getUUID(), ignored -> new Impact(player));
		AABB body = player.getBoundingBox();
		AABB previous = state.previous;
		state.previous = body;
		// Boxes in different levels cannot be compared, so a level change only resets state and
		// forgets past hits.
		if (state.level != player.level()) {
			state.level = player.level();
			state.hits.clear();
			return;
		}
		Vec3 delta = body.getCenter().subtract(previous.getCenter());
		// Horizontal motion is measured in the player's gravity frame. Moves under 0.05 blocks and
		// jumps over 32 blocks in one tick are ignored.
		Vec3 local = RotationUtil.vecWorldToPlayer(delta, GravityPhysics.direction(player));
		float damage = impactDamage(multiplier(player));
		if (damage <= 0.0f
				|| !TempoMovement.eligible(player)
				|| local.horizontalDistanceSqr() < 0.0025
				|| delta.lengthSqr() > 1024.0) {
			return;
		}
		long tick = now(player.level().getServer());
		// Pruning hits older than 20 ticks lets each target be struck at most once per 20 ticks.
		state.hits.entrySet().removeIf(e -> tick - e.getValue() >= 20);
		AABB sweep = previous.minmax(body).inflate(0.05);
		for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, sweep)) {
			// Stops the sweep as soon as the burst is no longer active, even partway through the
			// targets.
			if (!active(player)) {
				return;
			}
			if (!TempoTargeting.eligible(player, target)
					|| TimeStop.slowed(target)
					|| state.hits.containsKey(target.getUUID())) {
				continue;
			}
			// The target box is grown by half the player's size, so a segment between the two
			// player centres that touches it means the bodies overlapped along the path.
			AABB expanded = target.getBoundingBox().inflate(
					body.getXsize() / 2.0,
					body.getYsize() / 2.0,
					body.getZsize() / 2.0);
			if ((expanded.contains(previous.getCenter())
					|| !expanded.clip(previous.getCenter(), body.getCenter()).isEmpty())
					&& AdventurePowers.clear(
							player,
							previous.getCenter(),
							target.getBoundingBox().getCenter())) {
				// The hit is recorded before damage is dealt, so a rejected hurt still blocks
				// retries for 20 ticks.
				state.hits.put(target.getUUID(), tick);
				if (target.hurtServer(
						player.level(),
						player.damageSources().playerAttack(player),
						damage)) {
					Vec3 at = target.getBoundingBox().getCenter();
					player.level().sendParticles(
							new DustParticleOptions(Power.TEMPO.color, 0.8f),
							at.x,
							at.y,
							at.z,
							8,
							0.25,
							0.35,
							0.25,
							0.03);
				}
			}
		}
	}

	/**
	 * Emits three dust points 120° apart near the feet, turning 0.35 radians per tick in the
	 * player's gravity frame. The third point uses a lighter colour. tick calls this every other
	 * tick.
	 */
	private static void particles(ServerPlayer player) {
		Direction gravity = GravityPhysics.direction(player);
		Vec3 center = player.getBoundingBox().getCenter();
		double scale = Math.max(0.25, player.getScale());
		double feet = -player.getDimensions(player.getPose()).height() / 2.0f + 0.08 * scale;
		Vec3 velocity = RotationUtil.vecPlayerToWorld(0.0, 0.025 * scale, 0.0, gravity);
		for (int i = 0; i < 3; i++) {
			double angle = player.tickCount * 0.35 + i * Math.PI * 2.0 / 3.0;
			Vec3 at = center.add(RotationUtil.vecPlayerToWorld(
					Math.cos(angle) * 0.28 * scale,
					feet,
					Math.sin(angle) * 0.28 * scale,
					gravity));
			DustParticleOptions dust = new DustParticleOptions(i == 2 ? 0xE8FFFA : Power.TEMPO.color, (float) (0.65 * scale));
			player.level().sendParticles(dust, at.x, at.y, at.z, 0, velocity.x, velocity.y, velocity.z, 1.0);
		}
	}

	private TempoPower() {
	}
}
