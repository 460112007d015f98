/*
 * Runs the server side of the crystal powers: it wires Fabric event listeners, handles the equip,
 * remove, shatter and activate requests for power slots, and keeps attribute modifiers in line
 * with what each player holds. Per-player PowerState is looked up from the server-wide PowerData
 * on each use, and edits are persisted by marking that data dirty. register installs the
 * listeners, and every call adds another set. The end-of-tick listener updates the power modules
 * first and then each online player. Cooldowns all use the overworld game time and apply only
 * while the crystalCooldowns game rule is on.
 */
package com.symetec.crystalbound.power;

import com.symetec.crystalbound.CrystalGameRules;
import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.challenge.ChallengeLocks;
import com.symetec.crystalbound.challenge.ChallengeRelics;
import com.symetec.crystalbound.challenge.ChallengeService;
import com.symetec.crystalbound.challenge.ConstellationRecoveryTrial;
import com.symetec.crystalbound.challenge.TempoTrial;
import com.symetec.crystalbound.compat.CloneVoiceRelay;
import com.symetec.crystalbound.item.CrystalItems;
import com.symetec.crystalbound.network.CloneNetwork;
import com.symetec.crystalbound.network.PowerNetwork;
import com.bridaza.gravitychanger.util.RotationUtil;

import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only service; every member is static and state lives in PowerData, not in this class.
 */
public final class PowerService {
    /**
     * Fixed modifier ids let attribute() tell whether a modifier is already present and remove it
     * by id. Attributes that carry several of them, such as movement speed (Fury, Tempo and the
     * burnout marker), use a separate id for each.
     */
    private static final Identifier ARMOR = Crystalbound.id("stone_armor");
    private static final Identifier HEALTH = Crystalbound.id("bloom_health");
    private static final Identifier SPEED = Crystalbound.id("focus_speed");
    private static final Identifier FURY_STRENGTH = Crystalbound.id("fury_strength");
    private static final Identifier FURY_SPEED = Crystalbound.id("fury_speed");
    private static final Identifier TEMPO_SPEED = Crystalbound.id("tempo_speed");
    private static final Identifier TEMPO_MINING = Crystalbound.id("tempo_mining");
    private static final Identifier TEMPO_ATTACK = Crystalbound.id("tempo_attack");
    private static final Identifier TEMPO_STEP = Crystalbound.id("tempo_step");
    private static final Identifier TEMPO_BURNOUT_CLOCK = Crystalbound.id("tempo_burnout_clock");
    private static final Identifier MINIATURE_SIZE = Crystalbound.id("miniature_size");
    private static final Identifier MINIATURE_BLOCK_REACH = Crystalbound.id("miniature_block_reach");
    private static final Identifier MINIATURE_ENTITY_REACH = Crystalbound.id("miniature_entity_reach");
    /**
     * Per-thread flag that is true only while hurtAdjustedFall re-applies rescaled fall damage, so
     * the ALLOW_DAMAGE listener lets that second hit through instead of rescaling it again.
     */
    private static final ThreadLocal<Boolean> MASS_DAMAGE = ThreadLocal.withInitial(() -> false);

    /**
     * Each helper goes through this lookup by UUID rather than keeping its own reference, so the
     * data always comes from the player's current server.
     */
    public static PowerState state(ServerPlayer player) {
        return PowerData.get(player.level().getServer()).player(player.getUUID());
    }

    /**
     * With the crystalCooldowns rule off this returns 0, so activate treats every power as ready.
     */
    public static long remainingCooldown(ServerPlayer player, Power power, long tick) {
        return CrystalGameRules.crystalCooldowns(player.level()) ? state(player).remaining(power, tick) : 0;
    }

    /**
     * Deadline overload for callers that keep their own absolute deadline tick. For deadline 1000,
     * tick 960 gives 40 and tick 1040 gives 0, because negatives are clamped.
     */
    public static long remainingCooldown(ServerPlayer player, long deadline, long tick) {
        return CrystalGameRules.crystalCooldowns(player.level()) ? Math.max(0, deadline - tick) : 0;
    }

    /**
     * Returns an absolute deadline. At tick 500 a duration of 100 gives 600, and a negative
     * duration gives 500. With the rule off it returns 0, which the deadline overload of
     * remainingCooldown reads as already expired for any non-negative tick.
     */
    public static long beginCooldown(ServerPlayer player, long tick, int duration) {
        return CrystalGameRules.crystalCooldowns(player.level()) ? tick + Math.max(0, duration) : 0;
    }

    /**
     * Starts the power's default cooldown through PowerState.activate. It does nothing while the
     * game rule is off.
     */
    public static void beginCooldown(ServerPlayer player, Power power, long tick) {
        if (CrystalGameRules.crystalCooldowns(player.level())) state(player).activate(power, tick);
    }

    /**
     * Stores an explicit deadline of tick plus a non-negative duration. activate uses this for
     * Kinetic after the default cooldown, with a length based on the energy spent.
     */
    public static void beginCooldown(ServerPlayer player, Power power, long tick, int duration) {
        if (CrystalGameRules.crystalCooldowns(player.level())) {
            state(player).restoreCooldown(power, tick + Math.max(0, duration));
        }
    }

    /**
     * Can only shorten. The current deadline is rebuilt as tick plus remaining, and the smaller
     * value is kept. With tick 100 and remaining 50 the current deadline is 150: a deadline of 120
     * becomes 120, while 200 leaves it at 150.
     */
    public static void shortenCooldown(ServerPlayer player, Power power, long deadline) {
        if (!CrystalGameRules.crystalCooldowns(player.level())) return;
        PowerState state = state(player);
        // Overworld game time is the same clock activate uses, so deadlines agree across
        // dimensions.
        long tick = player.level().getServer().overworld().getGameTime();
        state.restoreCooldown(power, Math.min(tick + state.remaining(power, tick), deadline));
    }

    /**
     * Marks the whole PowerData saved data dirty so the change is written out. The per-player
     * PowerState is not flagged on its own.
     */
    private static void dirty(ServerPlayer player) {
        PowerData.get(player.level().getServer()).setDirty();
    }

    /**
     * Prefixes the key, so "empty" becomes "message.crystalbound.empty". Passing false sends it to
     * chat rather than the action bar.
     */
    private static void message(ServerPlayer player, String key, Object... arguments) {
        player.sendSystemMessage(Component.translatable("message.crystalbound." + key, arguments), false);
    }

    /**
     * Installs all listeners. On each server tick the start-tick scans run first, then the module
     * ticks, then the per-player loop. Damage listeners decide whether damage lands (ALLOW_DAMAGE)
     * and react to damage that landed (AFTER_DAMAGE). Death, respawn and level change tear down or
     * reset runtime power state.
     */
    public static void register() {
        GravityInfluence.register();
        // Only non-player living entities are handled on load, because players go through the JOIN
        // listener below.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof LivingEntity living && !(entity instanceof ServerPlayer)) {
                GravityInfluence.loaded(living);
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> GravityInfluence.joined(handler.player));
        // START_SERVER_TICK listeners run before the END_SERVER_TICK block, so the Null arena
        // update and projectile scans happen ahead of that tick's per-player logic.
        ServerTickEvents.START_SERVER_TICK.register(NullArena::update);
        ServerLifecycleEvents.SERVER_STOPPING.register(AdventurePowers::clear);
        ServerLifecycleEvents.SERVER_STOPPING.register(WorldrootPower::clear);
        // Players whose tether or siphon forbids eating cannot start using food.
        UseItemCallback.EVENT.register((player, level, hand) -> {
            // The item in the hand being used must have a food component. FAIL cancels the use,
            // and PASS leaves the use to other handlers.
            if (player instanceof ServerPlayer serverPlayer
                    && (HarpoonTether.cannotEat(serverPlayer)
                    || TurretSocket.siphonDownside(state(serverPlayer)))
                    && player.getItemInHand(hand).has(DataComponents.FOOD)) {
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });
        // These clears run on SERVER_STOPPING. The group under SERVER_STOPPED runs later, once the
        // server has stopped.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> HarpoonTether.clear());
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> OrbitProjectiles.clear());
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> TimeStop.clear());
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> KineticPower.clear());
        // On disconnect, Kinetic is cancelled and the player's Constellation runtime is removed,
        // so nothing is left waiting for a player who is gone.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> KineticPower.cancel(handler.player));
        ServerLifecycleEvents.SERVER_STOPPING.register(TempoPower::clear);
        ServerLifecycleEvents.SERVER_STOPPING.register(ConstellationPower::clear);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ConstellationPower.remove(handler.player));
        ServerTickEvents.START_SERVER_TICK.register(CrystalProjectiles::scan);
        ServerTickEvents.START_SERVER_TICK.register(OrbitProjectiles::scan);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            EmberDash.clear();
            FuryLeap.clear();
            GravityPhysics.clear();
            GravityInfluence.clearRuntime();
            AetherFlight.clear();
            StarterPowers.clear();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(GraveMinions::clear);
        ServerLifecycleEvents.SERVER_STOPPING.register(SunPower::clear);
        // Module-wide ticks run once per server tick, before any per-player work.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            GravityInfluence.tick(server);
            AdventurePowers.tick(server);
            ShadowRealms.tick(server);
            TimeStop.tick(server);
            KineticPower.tick(server);
            TempoPower.tick(server);
            ConstellationPower.tick(server);
            StarterPowers.tick(server);
            EmberDash.tick(server);
            FuryLeap.tick(server);
            GraveMinions.tick(server);
            ClonePower.tick(server);
            CloneNetwork.tick(server);
            CloneVoiceRelay.tick(server);
            HarpoonTether.tick(server);
            OrbitProjectiles.tick(server);
            SunPower.tick(server);
            EvolutionPowers.tick(server);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Fracture ticks before the alive check, so it advances for dead players too.
                CrystalFracture.tick(player);
                // A dead player skips attributes, passives and downsides for this tick.
                if (!player.isAlive()) continue;
                PowerState state = state(player);
                // Tempo modifiers update every tick so ramp changes show at once. The full
                // applyAttributes, which also calls this, runs only every 20 ticks.
                tempoAttributes(player);
                TempoPower.syncPotionDurations(player);
                TurretSocket.migrateLegacy(player);
                ShadowPower.tick(player, state);
                // A time-stopped player skips the remaining power ticks.
                if (!TimeStop.impaired(player)) {
                    AetherFlight.tick(player, state);
                    StealthPower.tick(player, state);
                    enforceGravityHeightLimit(player, state);
                    CrystalDiscovery.scan(player);
                    // Once per second per player. The phase follows each player's own tickCount,
                    // so players are not all refreshed on the same tick.
                    if (player.tickCount % 20 == 0) applyAttributes(player);
                    // Spectators skip the siphon, Fury, Tide and Ember handling below, but still
                    // get flight, stealth, the height limit and discovery above.
                    if (player.isSpectator()) continue;

                    SiphonReserve.tick(player, state);
                    // Food already being eaten is interrupted as well.
                    if ((state.downside(Power.SIPHON) || TurretSocket.siphonDownside(state))
                            && player.isUsingItem() && player.getUseItem().has(DataComponents.FOOD)) {
                        player.stopUsingItem();
                    }
                    // Runs every tick, so forbidden gear is dropped again whenever it is put back
                    // on.
                    if (state.downside(Power.FURY)) dropForbiddenFuryEquipment(player);
                    // Tide keeps air full every tick. Night vision is reapplied at 220 ticks once
                    // a second while under water and below 220, so it stays at about 200 to 220.
                    // An effect at 150 ticks is reset to 220 at the next check. The two boolean
                    // arguments mark it ambient and hide its particles.
                    if (state.has(Power.TIDE)) {
                        player.setAirSupply(player.getMaxAirSupply());
                        var vision = player.getEffect(MobEffects.NIGHT_VISION);
                        if (player.isUnderWater() && player.tickCount % 20 == 0
                                && (vision == null || vision.getDuration() < 220)) {
                            CrystalEffects.apply(player, new MobEffectInstance(
                                    MobEffects.NIGHT_VISION, 220, 0, true, false));
                        }
                    }
                    // Ember clears burning every tick, and its fire-damage cancel is in
                    // ALLOW_DAMAGE below.
                    if (state.has(Power.EMBER)) player.clearFire();
                }
            }
        });
        // Returning false cancels the damage. The checks run in order, and the first match wins.
        // The Usurper freeze applies to any living entity, while the rest apply only to
        // non-spectator players.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (UsurperPower.frozen(entity)) return false;
            if (entity instanceof ServerPlayer player && !player.isSpectator()) {
                // A player's own Grave minions cannot hurt that player.
                if (GraveMinions.isOwnedBy(source.getEntity(), player)) return false;
                // Stealth breaks on any damage with a source entity, even when a later check
                // cancels the damage.
                if (source.getEntity() != null || source.getDirectEntity() != null) {
                    StealthPower.breakStealth(player);
                }
                PowerState state = state(player);
                // A borrowed Astral or Marionette body takes no damage while that power is active.
                if ((state.borrowed(Power.ASTRAL)
                        && !state.owns(Power.ASTRAL) && AstralProjection.active(player))
                        || (state.borrowed(Power.MARIONETTE)
                        && !state.owns(Power.MARIONETTE) && MarionetteControl.active(player)))
                    return false;
                // Several fall-damage exemptions follow. Each one cancels the fall before the
                // Gravity/Miniature rescaling, so a protected fall is never rescaled.
                if (ShadowRealms.arrivalSafe(player) && source.is(DamageTypeTags.IS_FALL)) return false;
                if ((TempoPower.active(player) || TempoTrial.protectedTravel(player))
                        && source.is(DamageTypeTags.IS_FALL)) return false;
                if (FuryLeap.isActive(player) && source.is(DamageTypeTags.IS_FALL)) return false;
                if (WorldrootPower.empowered(player) && source.is(DamageTypeTags.IS_FALL)) return false;
                // The original fall is cancelled and replaced with a rescaled hit. For a fall of
                // 4, the Gravity downside alone gives 12, Miniature alone 2, and both 6.
                // MASS_DAMAGE lets the re-entrant hit pass through here unchanged, which also
                // prevents endless recursion.
                if ((state.downside(Power.GRAVITY) || state.has(Power.MINIATURE))
                        && source.is(DamageTypeTags.IS_FALL) && !MASS_DAMAGE.get()) {
                    hurtAdjustedFall(player, source, fallDamage(amount, state.downside(Power.GRAVITY), state.has(Power.MINIATURE)));
                    return false;
                }
                // Ember fire immunity comes after the fall checks, so a fall on an Ember holder is
                // still handled above.
                if (state.has(Power.EMBER) && source.is(DamageTypeTags.IS_FIRE)) return false;
            }
            return true;
        });
        // Runs only for damage that passed ALLOW_DAMAGE. Telekinesis, Usurper, starter, evolution
        // and projectile hooks all see the same taken and blocked values.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            TelekinesisPower.afterDamage(entity, taken, blocked);
            if (entity instanceof ServerPlayer hurtPlayer) {
                UsurperPower.landedHit(hurtPlayer, source, taken, blocked);
            }
            StarterPowers.afterDamage(entity, source, taken, blocked);
            EvolutionPowers.afterDamage(entity, source, taken, blocked);
            CrystalProjectiles.afterDamage(entity, source, base, taken, blocked);
            // Any unblocked wound ends Marionette control.
            if (!blocked && taken > 0 && entity instanceof ServerPlayer marionetteTarget)
                MarionetteControl.stop(marionetteTarget);
            // Independent of Marionette: only an accepted wound can break Astral.
            if (!blocked && taken > 0 && entity instanceof ServerPlayer astralTarget)
                AstralProjection.stop(astralTarget);
        });
        // Any entity's death is reported to StarterPowers as an unblocked hit of 1.0.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            StarterPowers.afterDamage(entity, source, 1.0F, false);
            // The dying player's runtime powers are stopped, and the stored instability, sun
            // charge, siphon reserve and kinetic energy are zeroed. The save is flagged once after
            // those resets.
            if (entity instanceof ServerPlayer deadPlayer) {
                TelekinesisPower.dismiss(deadPlayer);
                ClonePower.cleanup(deadPlayer);
                UsurperPower.died(deadPlayer);
                GravityInfluence.died(deadPlayer);
                AdventurePowers.remove(deadPlayer);
                NullArena.remove(deadPlayer);
                StarterPowers.remove(deadPlayer);
                TimeStop.stop(deadPlayer, false);
                KineticPower.cancel(deadPlayer);
                TempoPower.stop(deadPlayer, false);
                ConstellationPower.remove(deadPlayer);
                StealthPower.clear(deadPlayer);
                AetherFlight.stop(deadPlayer);
                state(deadPlayer).restoreInstability(0.0F);
                state(deadPlayer).restoreSunCharge(0);
                state(deadPlayer).restoreSiphonReserve(0);
                SunPower.remove(deadPlayer);
                state(deadPlayer).consumeKineticEnergy();
                dirty(deadPlayer);
                // Gravity is reset after the dirty call, and that method flags and syncs again
                // only if gravity was not already down.
                resetGravityAfterDeath(deadPlayer);
                OrbitProjectiles.remove(deadPlayer);
                ShadowWraith.clearOwner(deadPlayer);
                state(deadPlayer).clearShadowReturn();
            }
            // Kill rewards go to a non-spectator player attacker, whether or not the victim was a
            // player.
            Entity attacker = source.getEntity();
            if (attacker instanceof ServerPlayer player && !player.isSpectator()) {
                PowerState state = state(player);
                // Only Grave holders collect soul charge from kills.
                if (!state.has(Power.GRAVE)) return;
                int gained = GraveMinions.soulReward(entity);
                // Save and client sync happen only when addSoulCharge reports a change, so a kill
                // worth 0 or a refused charge costs nothing.
                if (gained > 0 && state.addSoulCharge(gained)) {
                    dirty(player);
                    PowerNetwork.sync(player);
                }
            }
        });
        // The respawned entity gets downward gravity whatever the stored direction was. It is then
        // given fresh attributes and synced, and the save is flagged only if the direction
        // changed.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            GravityInfluence.clear(newPlayer, false);
            StealthPower.clear(newPlayer);
            ShadowWraith.clearOwner(newPlayer);
            PowerState state = state(newPlayer);
            if (state.gravityDirection() != Direction.DOWN) {
                state.setGravityDirection(Direction.DOWN);
                dirty(newPlayer);
            }
            newPlayer.setNoGravity(false);
            newPlayer.resetFallDistance();
            applyAttributes(newPlayer);
            PowerNetwork.sync(newPlayer);
            PowerNetwork.syncGravity(newPlayer);
        });
        // A dimension change ends powers whose runtime belongs to the old level, then reapplies
        // attributes and syncs state.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
            AdventurePowers.remove(player);
            NullArena.remove(player);
            StarterPowers.remove(player);
            TimeStop.stop(player, true);
            KineticPower.cancel(player);
            TempoPower.stop(player, true);
            ConstellationPower.remove(player);
            AetherFlight.stop(player);
            // Orbit projectiles survive a Shadow realm transfer.
            if (!ShadowRealms.transferring(player)) OrbitProjectiles.remove(player);
            applyAttributes(player);
            PowerNetwork.sync(player);
        });
    }

    /**
     * Excess Extreme crystals are returned first because that can change the state. The other
     * modules' modifiers follow, and then this class's own. With active false, for a dead player
     * or spectator, every modifier here is removed.
     */
    public static void applyAttributes(ServerPlayer player) {
        returnExcessExtremes(player);
        AdventurePowers.attributes(player);
        EvolutionPowers.attributes(player);
        UtilityPowers.attributes(player);
        ExtremePassives.attributes(player);
        ConstellationPower.attributes(player);
        tempoAttributes(player);
        PowerState state = state(player);
        boolean active = player.isAlive() && !player.isSpectator();
        // Stone adds 4 armor, Focus multiplies attack speed by 1.1, Fury adds 6 attack damage and
        // multiplies movement speed by 1.4. HEALTH is always passed false, so a leftover
        // bloom_health modifier is only ever removed.
        attribute(player, Attributes.ARMOR, ARMOR, active && state.has(Power.STONE), 4, AttributeModifier.Operation.ADD_VALUE);
        attribute(player, Attributes.MAX_HEALTH, HEALTH, false, 4, AttributeModifier.Operation.ADD_VALUE);
        attribute(player, Attributes.ATTACK_SPEED, SPEED, active && state.has(Power.FOCUS), 0.10, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        attribute(player, Attributes.ATTACK_DAMAGE, FURY_STRENGTH, active && state.has(Power.FURY), 6, AttributeModifier.Operation.ADD_VALUE);
        attribute(player, Attributes.MOVEMENT_SPEED, FURY_SPEED, active && state.has(Power.FURY),
                0.40, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        boolean miniature = active && state.has(Power.MINIATURE);
        // Miniature halves the player's scale; the reach modifiers are always removed.
        attribute(player, Attributes.SCALE, MINIATURE_SIZE, miniature, -0.5,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        attribute(player, Attributes.BLOCK_INTERACTION_RANGE, MINIATURE_BLOCK_REACH, false,
                -1.0, AttributeModifier.Operation.ADD_VALUE);
        attribute(player, Attributes.ENTITY_INTERACTION_RANGE, MINIATURE_ENTITY_REACH, false,
                -1.0, AttributeModifier.Operation.ADD_VALUE);
        // Clamps health after the max health has changed, since it may have dropped below the
        // current health.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    /**
     * Gives back pending Extreme crystals while the inventory has room. Whatever is left stays
     * pending for a later applyAttributes call.
     */
    private static void returnExcessExtremes(ServerPlayer player) {
        if (!player.isAlive()) return;
        PowerState state = state(player);
        // Iterates a copy because completeExtremeReturn changes the pending set during the loop.
        for (Power power : Set.copyOf(state.pendingExtremeReturns())) {
            // Fetched for each crystal because the previous one just filled a slot. A result of -1
            // means the inventory is full, which stops the loop.
            int slot = player.getInventory().getFreeSlot();
            if (slot < 0) break;
            // Shadow is held back until a needed exit from the shadow realm succeeds.
            if (power == Power.SHADOW && ShadowPower.isShadow(player.level())
                    && (state.shadowReturnDimension() != null || ShadowRealms.member(player))
                    && !ShadowReturns.restrictedDeparture(player)
                    && !ShadowPower.exit(player, state)) continue;
            if (power == Power.SHADOW) ShadowWraith.clearOwner(player);
            player.getInventory().setItem(slot, ChallengeRelics.unbound(player, power));
            state.completeExtremeReturn(power);
            player.getInventory().setChanged();
            dirty(player);
            message(player, "extreme_returned", Component.translatable(power.key()));
        }
    }

    /**
     * Only adds or removes. A modifier that is already present keeps its old amount, which is why
     * the Tempo helpers remove a changed one first. Transient modifiers are not saved with the
     * entity, so they must be reapplied, for example after respawn.
     */
    private static void attribute(ServerPlayer player, Holder<Attribute> attribute, Identifier id,
            boolean enabled, double amount, AttributeModifier.Operation operation) {
        var instance = player.getAttribute(attribute);
        if (instance == null) return;
        if (enabled && instance.getModifier(id) == null) {
            instance.addTransientModifier(new AttributeModifier(id, amount, operation));
        } else if (!enabled && instance.getModifier(id) != null) {
            instance.removeModifier(id);
        }
    }

    /** Applies Tempo's personal time bonuses to the player's attributes. */
    private static void tempoAttributes(ServerPlayer player) {
        // Ramp bonus is multiplier minus 1. A multiplier of 1.5 gives +0.5 ADD_MULTIPLIED_TOTAL,
        // which is ×1.5 on movement, mining and attack speed.
        boolean personalClock = TempoPower.personalTimeActive(player);
        double rampBonus = TempoPower.multiplier(player) - 1.0;
        tempoRampAttribute(player, Attributes.MOVEMENT_SPEED, TEMPO_SPEED, personalClock, rampBonus);
        tempoRampAttribute(player, Attributes.BLOCK_BREAK_SPEED, TEMPO_MINING, personalClock, rampBonus);
        tempoRampAttribute(player, Attributes.ATTACK_SPEED, TEMPO_ATTACK, personalClock, rampBonus);
        var step = player.getAttribute(Attributes.STEP_HEIGHT);
        // Step bonus is multiplier minus 0.6, added flat. A multiplier of 1.0 adds 0.4 and 1.5
        // adds 0.9.
        double stepBonus = TempoPower.multiplier(player) - 0.6;
        // Replace the step bonus when the multiplier has changed.
        if (step != null && step.getModifier(TEMPO_STEP) != null
                && Double.compare(step.getModifier(TEMPO_STEP).amount(), stepBonus) != 0) {
            step.removeModifier(TEMPO_STEP);
        }
        attribute(player, Attributes.STEP_HEIGHT, TEMPO_STEP, personalClock,
                stepBonus, AttributeModifier.Operation.ADD_VALUE);
        // A zero-amount modifier that marks Tempo burnout.
        attribute(player, Attributes.MOVEMENT_SPEED, TEMPO_BURNOUT_CLOCK,
                personalClock && TempoPower.burnout(player), 0.0,
                AttributeModifier.Operation.ADD_VALUE);
    }

    /** Replaces a Tempo multiplier modifier whose amount has changed. */
    private static void tempoRampAttribute(ServerPlayer player, Holder<Attribute> type,
            Identifier id, boolean enabled, double amount) {
        // Double.compare is exact, so any change in amount, however small, removes the old
        // modifier. attribute() then adds it back with the new amount if enabled. A disabled one
        // is removed here or by attribute().
        var instance = player.getAttribute(type);
        if (instance != null && instance.getModifier(id) != null
                && Double.compare(instance.getModifier(id).amount(), amount) != 0) {
            instance.removeModifier(id);
        }
        attribute(player, type, id, enabled, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Equipping goes through these guards in order: trial, Usurper freeze, suppression or Astral
     * projection, null power. After those it needs a held matching crystal, a successful
     * equipResult and a successful bind. The state changes only after all of them pass.
     */
    public static void equip(ServerPlayer player, int slot, Power expected) {
        if (state(player).inTrial()) return;
        if (UsurperPower.frozen(player)) return;
        if (state(player).suppressed() || AstralProjection.active(player)) return;
        if (expected == null) return;
        ItemStack crystal = ItemStack.EMPTY;
        // The main hand is checked first, so with matching crystals in both hands the main-hand
        // stack is the one used.
        for (ItemStack held : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (held.getItem() instanceof CrystalItems.PowerCrystal item && item.power == expected) {
                crystal = held;
                break;
            }
        }
        if (crystal.isEmpty()) {
            message(player, "hold_crystal");
            return;
        }
        PowerState state = state(player);
        PowerState.EquipResult result = state.equipResult(slot, expected);
        if (result != PowerState.EquipResult.SUCCESS) {
            // EXTREME_LIMIT and DUPLICATE map to their own keys. Any other failure result is
            // reported as "occupied".
            message(player, result == PowerState.EquipResult.EXTREME_LIMIT
                    ? "extreme_limit"
                    : result == PowerState.EquipResult.DUPLICATE ? "duplicate" : "occupied");
            return;
        }
        // The crystal must bind to this player before it can be equipped.
        if (!ChallengeRelics.bind(player, crystal, expected)) {
            ChallengeService.message(player, "This Extreme crystal is already bound, or is an obsolete copy.");
            return;
        }
        state.equip(slot, expected);
        if (expected == Power.CONSTELLATION) ChallengeRelics.restoreConstellationMemory(player);
        // Creative players keep non-Extreme crystals, while an Extreme crystal is always consumed.
        if (!player.getAbilities().instabuild || expected.rating == CrystalRating.EXTREME) {
            crystal.shrink(1);
        }
        state.discoverPower(expected);
        state.discoverSeverance();
        player.getInventory().setChanged();
        dirty(player);
        applyAttributes(player);
        // Miniature changes the scale modifier, so the hitbox is recalculated after
        // applyAttributes.
        if (expected == Power.MINIATURE) player.refreshDimensions();
        chime(player);
        // Slots are zero-based internally and shown one-based.
        message(player, "equipped", Component.translatable(expected.key()), slot + 1);
    }

    public static void remove(ServerPlayer player, int slot, Power expected) {
        remove(player, slot, expected, false);
    }

    /**
     * Removes the power without a Severance Shard; instead of returning the
     * crystal, this starts a fracture penalty.
     */
    public static void shatter(ServerPlayer player, int slot, Power expected) {
        remove(player, slot, expected, true);
    }

    /**
     * Shared by remove and shatter. The guards run first: Usurper lock, bound slot, suppression or
     * Astral, and a stale slot. Next comes the Shadow exit, then state removal, per-power
     * teardown, and finally the shard cost and crystal return, or the fracture penalty.
     */
    private static void remove(ServerPlayer player, int slot, Power expected, boolean shatter) {
        if (UsurperPower.frozen(player)) {
            message(player, "usurper.locked");
            return;
        }
        if (state(player).slotBound(slot)) {
            message(player, "usurper.locked");
            return;
        }
        if (state(player).suppressed() || AstralProjection.active(player)) return;
        if (expected == null || state(player).get(slot) != expected) {
            message(player, "changed");
            return;
        }
        ItemStack shard = ItemStack.EMPTY;
        // Takes the first Severance Shard by inventory index. The scan also runs when shattering,
        // but the shard is only used for a normal removal.
        for (int index = 0; index < player.getInventory().getContainerSize(); index++) {
            ItemStack stack = player.getInventory().getItem(index);
            if (stack.is(CrystalItems.SEVERANCE_SHARD)) {
                shard = stack;
                break;
            }
        }
        if (!shatter && shard.isEmpty()) {
            message(player, "need_shard");
            return;
        }
        // Removal aborts while the power is still equipped if leaving the shadow realm fails.
        if (expected == Power.SHADOW && ShadowPower.isShadow(player.level())
                && !ShadowReturns.restrictedDeparture(player)
                && !ShadowPower.exit(player, state(player))) {
            message(player, "shadow_travel_failed");
            return;
        }
        // Constellation memory is saved before the slot is cleared.
        if (expected == Power.CONSTELLATION) ChallengeRelics.rememberConstellation(player);
        // If the state refuses the removal, nothing is torn down and no shard is spent.
        if (!state(player).remove(slot, expected)) return;
        if (shatter) ChallengeRelics.severed(player, expected);
        StarterPowers.removed(player, expected);
        if (expected == Power.KINETIC) KineticPower.cancel(player);
        AdventurePowers.end(player, expected);
        if (expected == Power.NULL) NullArena.remove(player);
        if (expected == Power.GRAVITY) GravityPhysics.change(player, Direction.DOWN);
        if (expected == Power.SIPHON) HarpoonTether.remove(player);
        if (expected == Power.ORBIT) OrbitProjectiles.remove(player);
        if (expected == Power.SUN) SunPower.remove(player);
        if (expected == Power.AETHER) AetherFlight.stop(player);
        if (expected == Power.VEIL) StealthPower.clear(player);
        if (expected == Power.TIME) TimeStop.stop(player, true);
        if (expected == Power.TEMPO) TempoPower.stop(player, true);
        if (expected == Power.CONSTELLATION) ConstellationPower.remove(player);
        if (expected == Power.SHADOW) {
            if (ShadowPower.isShadow(player.level()) && !ShadowReturns.restrictedDeparture(player))
                ShadowPower.exit(player, state(player));
            ShadowWraith.clearOwner(player);
        }
        if (expected == Power.TURRET) {
            TurretPower.remove(player);
            TurretSocket.removeAfterTurretSeverance(player);
        }
        if (shatter) {
            CrystalFracture.start(player);
        } else {
            // Creative players keep the shard.
            if (!player.getAbilities().instabuild) shard.shrink(1);
            ItemStack returned = ChallengeRelics.unbound(player, expected);
            // When the inventory cannot take the returned crystal, it is dropped at the player
            // instead.
            if (!player.getInventory().add(returned)) {
                player.drop(returned, false, net.minecraft.util.Prediction.SERVER_ONLY);
            }
            // A normal removal clears any fracture penalty.
            CrystalFracture.clear(player);
        }
        player.getInventory().setChanged();
        dirty(player);
        applyAttributes(player);
        if (expected == Power.MINIATURE) player.refreshDimensions();
        chime(player);
        if (shatter) {
            ChallengeService.message(player, "Shattered " + Component.translatable(expected.key()).getString()
                    + ". Fracture penalty: " + ((state(player).fractureTicks() + 1199) / 1200) + " online minutes.");
        } else {
            message(player, "removed", Component.translatable(expected.key()), slot + 1);
        }
    }

    /**
     * The guards run in order, and some of them return silently. Toggle-style uses (re-activation,
     * Shadow dome, Clone, Telekinesis dismiss) come before the cooldown check and start no
     * cooldown. Every other power must be off cooldown. A switch case that fails or is passive
     * returns early, and everything that completes gets the cooldown, a save and usually the
     * chime.
     */
    public static void activate(ServerPlayer player, int slot, Power expected) {
        if (ConstellationRecoveryTrial.active(player)) return;
        if (TempoTrial.active(player)) return;
        if (state(player).suppressed()) {
            message(player, "null_suppressed");
            return;
        }
        // While projecting, only Astral and Marionette can be used.
        if (AstralProjection.active(player) && expected != Power.ASTRAL
                && expected != Power.MARIONETTE) return;
        if (TimeStop.stunned(player)) { message(player, "time_burnout"); return; }
        if (TimeStop.impaired(player)) return;
        PowerState state = state(player);
        if (!state.slotUsable(slot)) {
            message(player, "usurper.locked");
            return;
        }
        Power power = state.get(slot);
        if (power == null) {
            message(player, "empty");
            return;
        }
        if (power != expected) {
            message(player, "changed");
            return;
        }
        // The Tempo Trial's gravity launch is exempt from the Extreme lock.
        boolean tempoLaunch = power == Power.GRAVITY && TempoTrial.launchAdmission(player);
        if (power.rating == CrystalRating.EXTREME && ChallengeLocks.extremeUseBlocked(player)
                && !tempoLaunch) {
            player.sendSystemMessage(Component.literal(
                    "Extreme crystals cannot be used inside challenge facilities."), true);
            return;
        }
        // Using one of these mobility powers ends an active Comet.
        if (EvolutionPowers.comet(player) && (power == Power.EMBER || power == Power.FURY
                || power == Power.GRAPPLE)) EvolutionPowers.end(player, Power.COMET);
        // A true result means the press was used as a re-activation. It returns before any
        // cooldown is checked or started.
        if (AdventurePowers.reActivate(player, power)) return;
        if (power == Power.SHADOW && ShadowRealms.activeDome(player)) {
            ShadowRealms.endDome(player);
            return;
        }
        if (power == Power.CLONE) {
            ClonePower.activate(player);
            return;
        }
        if (power == Power.TELEKINESIS && TelekinesisPower.has(player)) {
            TelekinesisPower.dismiss(player);
            return;
        }
        long tick = player.level().getServer().overworld().getGameTime();
        long remaining = remainingCooldown(player, power, tick);
        if (remaining > 0) {
            // Remaining ticks are rounded up to seconds: 21 ticks show 2 and 20 show 1.
            message(player, "cooldown", (remaining + 19) / 20);
            return;
        }
        // Set only by the Kinetic case and used after the switch for its explicit cooldown.
        int kineticCooldown = 0;
        switch (power) {
            case CONSTELLATION -> {
                // Crouching in the overworld at Y 319 or higher opens the recovery trial instead
                // of switching mode, and starts no cooldown.
                if (player.isCrouching() && player.level().dimension() == Level.OVERWORLD
                        && player.getY() >= 319.0) {
                    ConstellationRecoveryTrial.open(player);
                    return;
                }
                if (!ConstellationPower.switchMode(player)) {
                    message(player, "constellation_empty");
                    return;
                }
            }
            case TELEKINESIS -> {
                if (!TelekinesisPower.activate(player)) {
                    message(player, TelekinesisPower.failureKey(player));
                    return;
                }
            }
            // A failed arm returns with no message and no cooldown.
            case USURPER -> { if (!UsurperPower.arm(player, slot)) return; }
            case POCKET -> {
                PocketMenu.open(player);
                return;
            }
            case SHATTER, SWAP, STITCH, BASTION -> {
                if (!UtilityPowers.activate(player, power)) return;
            }
            case SPRING, MOMENTUM, RICOCHET, MIRROR, MARIONETTE, OVERDRIVE, COMET, CATACLYSM,
                    WORLDROOT -> {
                if (!EvolutionPowers.activate(player, power)) return;
            }
            case STORM, FROST, MASON, GRAPPLE, BOND, ECHO, DETONATE, TITAN, PHOENIX, SINGULARITY,
                    ASTRAL, NULL -> {
                if (!AdventurePowers.activate(player, power)) return;
            }
            case HARVEST -> {
                if (HarvestPower.harvest(player) == 0) {
                    message(player, "harvest_empty");
                    return;
                }
            }
            case LANTERN -> {
                if (!StarterPowers.lantern(player)) {
                    message(player, "lantern_blocked");
                    return;
                }
            }
            case STATIC -> StarterPowers.armStatic(player);
            case BRAMBLE -> {
                if (!StarterPowers.bramble(player)) {
                    message(player, "bramble_surface");
                    return;
                }
            }
            case PROSPECTOR -> ProspectorPower.activate(player);
            case MEND -> {
                if (!StarterPowers.mend(player)) {
                    message(player, "mend_hunger");
                    return;
                }
            }
            case SHADOW -> {
                if (!ShadowRealms.activate(player)) {
                    message(player, "shadow_travel_failed");
                    return;
                }
            }
            case TIME -> {
                if (!TimeStop.beginActivation(player)) {
                    message(player, "time_active");
                    return;
                }
            }
            case TEMPO -> {
                if (!TempoPower.activate(player)) {
                    message(player, "tempo_unavailable");
                    return;
                }
                // Refreshes the Tempo modifiers immediately instead of waiting for the next tick.
                tempoAttributes(player);
            }
            case SUN -> {
                if (!SunPower.supernova(player)) {
                    message(player, "sun_not_full");
                    return;
                }
            }
            case AETHER -> {
                message(player, "aether_passive");
                return;
            }
            case MINIATURE -> {
                message(player, "miniature_passive");
                return;
            }
            case VEIL -> {
                message(player, "veil_passive");
                return;
            }
            case TURRET -> {
                if (!TurretPower.place(player)) {
                    message(player, "turret_ground");
                    return;
                }
            }
            case KINETIC -> {
                float spent = KineticPower.beginRelease(player);
                if (spent <= 0.0F) {
                    message(player, "kinetic_empty");
                    return;
                }
                // The cooldown length scales with the energy spent and is also stored on the
                // state.
                kineticCooldown = KineticPower.cooldownTicks(spent);
                state.restoreKineticCooldown(kineticCooldown);
            }
            case ORBIT -> {
                if (!OrbitProjectiles.fire(player)) {
                    message(player, "orbit_empty");
                    return;
                }
            }
            case SIPHON -> {
                if (!HarpoonTether.launch(player)) {
                    message(player, "siphon_active");
                    return;
                }
            }
            case EMBER -> {
                if (player.isPassenger() || player.getAbilities().flying) {
                    message(player, "dismount");
                    return;
                }
                // The dash velocity is computed in the player's gravity frame. A motion packet is
                // sent directly so the client moves at once.
                player.setDeltaMovement(emberDashVelocity(
                        player.getLookAngle(), GravityPhysics.direction(player)));
                player.syncVelocity = true;
                player.connection.send(new ClientboundSetEntityMotionPacket(player));
                EmberDash.start(player);
            }
            case TIDE -> {
                if (!player.isInWater()) {
                    message(player, "water_only");
                    return;
                }
                CrystalEffects.apply(player, new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 320, 0));
            }
            case STONE -> {
                CrystalEffects.apply(player, new MobEffectInstance(MobEffects.RESISTANCE, 160, 0));
                CrystalEffects.apply(player, new MobEffectInstance(MobEffects.REGENERATION, 160, 0));
                player.level().sendParticles(ParticleTypes.HEART, player.getX(),
                        player.getY() + 1.0, player.getZ(), 6, 0.4, 0.5, 0.4, 0.0);
            }
            case FOCUS -> CrystalEffects.apply(player, new MobEffectInstance(MobEffects.HASTE, 400, 1));
            case GRAVITY -> {
                if (player.isPassenger() || player.getAbilities().flying) {
                    message(player, "gravity_dismount");
                    return;
                }
                // Gravity snaps to the axis closest to the look direction. External gravity
                // influence is cleared first, so the chosen direction wins.
                Direction direction = GravityPhysics.closest(player.getLookAngle());
                GravityInfluence.clear(player, false);
                GravityPhysics.change(player, direction);
                // Turning gravity upward can start the Tempo Trial.
                if (direction == Direction.UP) {
                    TempoTrial.markInversion(player);
                    TempoTrial.tryBegin(player);
                }
                message(player, "gravity_shifted", Component.translatable("direction.crystalbound."
                        + direction.getName()));
            }
            case GAMBIT -> {
                if (!OreGambit.activate(player)) return;
            }
            case GRAVE -> {
                int charge = state.soulCharge();
                if (charge <= 0) { message(player, "grave_empty"); return; }
                // Only one summon may be active at a time. The whole charge goes into one summon
                // and is consumed only after summon succeeds.
                if (GraveMinions.activeCount(player.getUUID()) > 0) {
                    message(player, "grave_active");
                    return;
                }
                if (!GraveMinions.summon(player, charge)) {
                    message(player, "grave_blocked");
                    return;
                }
                state.consumeSoulCharge();
                message(player, "grave_summoned",
                        (GraveMinions.durationTicksForCharge(charge) + 19) / 20);
            }
            case FURY -> {
                if (player.isPassenger() || player.getAbilities().flying) {
                    message(player, "fury_dismount");
                    return;
                }
                FuryLeap.start(player);
            }
            default -> { }
        }
        // Stitch starts no cooldown here.
        if (power != Power.STITCH) beginCooldown(player, power, tick);
        // Kinetic gets a second cooldown call with its energy-based duration, after the default
        // one above.
        if (power == Power.KINETIC) beginCooldown(player, power, tick, kineticCooldown);
        dirty(player);
        // Prospector and Constellation do not play the chime.
        if (power != Power.PROSPECTOR && power != Power.CONSTELLATION) chime(player);
    }

    private static void chime(ServerPlayer player) {
        // A null player means no one is excluded, so the activating player hears the chime too.
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 1.1F);
    }

    /**
     * Prevents adjusting damage from looping back into the normal fall path.
     */
    private static void hurtAdjustedFall(ServerPlayer player, DamageSource source, float adjustedDamage) {
        // Zero or negative damage is skipped. The try/finally clears the flag even if hurt throws,
        // otherwise later falls on this thread would never be rescaled.
        if (adjustedDamage <= 0.0F) return;
        MASS_DAMAGE.set(true);
        try {
            player.hurt(source, adjustedDamage);
        } finally {
            MASS_DAMAGE.set(false);
        }
    }

    /**
     * Triples fall damage for the Gravity downside; negative input counts as zero.
     */
    public static float massDamage(float baseDamage) {
        // An input of 2 gives 6, and -2 gives 0.
        return Math.max(0.0F, baseDamage) * 3.0F;
    }

    /**
     * Applies the Gravity multiplier and Miniature's halving, each when active.
     */
    public static float fallDamage(float baseDamage, boolean gravity, boolean miniature) {
        // Base 4 with Gravity gives 12, and with Miniature as well gives 6. Miniature alone gives
        // 2. Negative input becomes 0 on both paths.
        float damage = gravity ? massDamage(baseDamage) : Math.max(0.0F, baseDamage);
        return miniature ? damage * 0.5F : damage;
    }

    /**
     * Restores downward gravity after death.
     */
    public static void resetGravityAfterDeath(ServerPlayer player) {
        PowerState state = state(player);
        // Already downward means no change, no dirty flag and no packets.
        if (state.gravityDirection() == Direction.DOWN) return;
        state.setGravityDirection(Direction.DOWN);
        player.setNoGravity(false);
        player.resetFallDistance();
        dirty(player);
        PowerNetwork.sync(player);
        PowerNetwork.syncGravity(player);
    }

    /** Resets upward gravity once the player rises above Y 400. */
    public static boolean enforceGravityHeightLimit(ServerPlayer player, PowerState state) {
        // Tries to begin the Tempo Trial every tick before checking the limit.
        TempoTrial.tryBegin(player);
        // Players in the Tempo Trial are exempt from the height limit.
        if (TempoTrial.heightExempt(player)) return false;
        // Only upward gravity above Y 400 is reset: Y 400.0 stays and 400.1 resets. Returns true
        // only when it resets.
        if (GravityPhysics.direction(player) != Direction.UP || player.getY() <= 400.0) return false;
        GravityInfluence.clear(player, false);
        GravityPhysics.change(player, Direction.DOWN);
        dirty(player);
        message(player, "gravity_height_reset");
        return true;
    }

    /** Drops held and worn items that the Fury downside forbids. */
    private static void dropForbiddenFuryEquipment(ServerPlayer player) {
        // Covers both hands and the four armor slots.
        for (EquipmentSlot slot : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.isEmpty() || !FuryLeap.rejectsEquipment(stack)) continue;
            // A copy is taken before the slot is emptied, and the copy is dropped as a server-only
            // drop.
            ItemStack dropped = stack.copy();
            player.setItemSlot(slot, ItemStack.EMPTY);
            player.drop(dropped, false, net.minecraft.util.Prediction.SERVER_ONLY);
        }
    }

    /**
     * Computes the Ember dash velocity, with a minimum upward component in the
     * player's gravity frame.
     */
    public static Vec3 emberDashVelocity(Vec3 worldLook, Direction gravityDirection) {
        // Work in the player's gravity frame so the dash follows the current surface.
        Vec3 localLook = RotationUtil.vecWorldToPlayer(worldLook.normalize(), gravityDirection);
        // Horizontal parts are scaled by 1.5 and the vertical part by 1.1, with at least 0.25
        // upward. A local look of (0.6, 0.8, 0) gives (0.9, 0.88, 0), and a look with y of -0.5
        // still gets y 0.25.
        return RotationUtil.vecPlayerToWorld(
                localLook.x * 1.5,
                Math.max(0.25, localLook.y * 1.1),
                localLook.z * 1.5,
                gravityDirection);
    }
}
