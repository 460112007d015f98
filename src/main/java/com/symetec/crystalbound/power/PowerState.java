/*
 * Holds one player's crystal state: three owned slots, plus overlays for theft (a stolen-slot
 * bitmask and one borrowed crystal) and for Trials (a separate loadout and cooldown array),
 * alongside per-power counters such as fracture, constellation stars, charges, stamina, sanity and
 * crystal knowledge. get and has resolve the active crystal by checking the Trial loadout first,
 * then the borrowed slot, then the owned slot, while owns and equipped only look at owned slots
 * and the borrow. equip, evolve and remove reject bound slots, stale expectations, duplicates and
 * a second Extreme crystal. The restore methods clamp loaded values into legal ranges. Most
 * runtime add, spend and tick methods return whether the value actually changed.
 */
package com.symetec.crystalbound.power;

import com.symetec.crystalbound.challenge.VaultTrial;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;

/** Mutable player crystal state. */
public final class PowerState {
    /**
     * Sizes both the owned slots and the Trial loadout; stolenSlots uses bit i for slot i.
     */
    public static final int SLOT_COUNT = 3;

    /**
     * equipResult checks its rules in a fixed order, so the first failing rule decides the result:
     * an occupied slot reports OCCUPIED even when the crystal would also be a DUPLICATE.
     */
    public enum EquipResult { SUCCESS, INVALID_SLOT, OCCUPIED, DUPLICATE, INVALID_POWER, EXTREME_LIMIT }

    /**
     * Indexed by fractureCount, capped at index 5; the last entry also bounds restored ticks.
     */
    private static final int[] FRACTURE_LENGTHS = {1_200, 6_000, 18_000, 36_000, 72_000, 144_000};
    /**
     * Ranges 0 to 6; counts 5 and 6 both select the last length.
     */
    private int fractureCount;
    private int fractureTicks;

    public int fractureCount() { return fractureCount; }
    public int fractureTicks() { return fractureTicks; }
    /** Length of the next fracture, capped at the sixth step. */
    public int nextFractureTicks() { return FRACTURE_LENGTHS[Math.min(fractureCount, 5)]; }
    /** Apply consequence 1-6 without letting overlapping shatters shorten each other. */
    public void shattered() {
        // The length is read before the count is incremented, so the first shatter uses 1_200.
        // With 5_000 ticks left at count 1, the result is max(5_000, 6_000) = 6_000; with 10_000
        // left, it stays 10_000.
        fractureTicks = Math.max(fractureTicks, nextFractureTicks());
        fractureCount = Math.min(6, fractureCount + 1);
    }
    /**
     * Stops at zero; the count never decays here and is reset only by clearFracture or
     * restoreFracture.
     */
    public void tickFracture() { if (fractureTicks > 0) fractureTicks--; }
    public void clearFracture() { fractureTicks = 0; fractureCount = 0; }
    /** Restores saved fracture state, clamped to valid ranges. */
    public void restoreFracture(int count, int ticks) {
        // For example, a saved count of 9 becomes 6, and negative ticks become 0.
        fractureCount = Math.clamp(count, 0, 6);
        fractureTicks = Math.clamp(ticks, 0, FRACTURE_LENGTHS[5]);
    }
    /**
     * Raw owned crystals by slot index; in this class only equip, evolve and remove write them.
     */
    private final Power[] slots = new Power[SLOT_COUNT];
    /** Bitmask of slots locked by Usurper theft; ignored during Trials. */
    private int stolenSlots;
    /**
     * -1 means no borrow. While it is set, get shows borrowedPower in this slot instead of the
     * owned USURPER.
     */
    private int borrowedSlot = -1;
    private Power borrowedPower;
    /** Non-null while a Trial loadout is active. */
    private Power[] trialPowers;
    /**
     * Trial cooldowns are indexed by ordinal and kept apart from readyAt, so Trial use never
     * touches normal cooldowns; clearTrial zeroes them.
     */
    private final long[] trialReadyAt = new long[Power.values().length];
    public boolean inTrial() { return trialPowers != null; }
    /**
     * Copies at most SLOT_COUNT powers into a fresh array; trailing slots stay null when fewer are
     * passed, and extra powers are ignored.
     */
    public void trialLoadout(Power... powers) { trialPowers = new Power[SLOT_COUNT]; System.arraycopy(powers, 0, trialPowers, 0, Math.min(powers.length, SLOT_COUNT)); }
    public void clearTrial() { trialPowers = null; Arrays.fill(trialReadyAt, 0); }
    /**
     * Ignores the Trial loadout and the borrow, returning the raw owned crystal.
     */
    public Power owned(int slot) { return validSlot(slot) ? slots[slot] : null; }
    public boolean owns(Power p) { if (p == null) return false; for (Power o : slots) if (o == p) return true; return false; }
    /**
     * Fails on a stale request (the slot no longer holds source), during a Trial, on a bound slot,
     * while any borrow is active, or when result is already equipped or awaiting an Extreme
     * return.
     */
    public boolean evolve(int slot, Power source, Power result) {
        if (!validSlot(slot) || source == null || result == null || slots[slot] != source || inTrial() || slotBound(slot) || borrowedSlot >= 0
            || equipped(result) || pendingExtremeReturns.contains(result)) return false;
        // The evolving slot itself is skipped, so an Extreme crystal may evolve into another
        // Extreme one.
        if (result.rating == CrystalRating.EXTREME)
            for (int i = 0; i < SLOT_COUNT; i++) if (i != slot && slots[i] != null && slots[i].rating == CrystalRating.EXTREME) return false;
        slots[slot] = result;
        // Evolving also teaches the result; whether it was new is not reported.
        discoverPower(result);
        return true;
    }
    /** A slot is unusable while its stolen-slot bit is set, except during Trials. */
    public boolean slotUsable(int slot) { return validSlot(slot) && (inTrial() || (stolenSlots & 1 << slot) == 0); }
    /** Bound slots cannot be removed or evolved. */
    public boolean slotBound(int slot) { return validSlot(slot) && (inTrial() || !slotUsable(slot) || slot == borrowedSlot); }
    public int stolenSlots() { return stolenSlots; }
    public int borrowedSlot() { return borrowedSlot; }
    public boolean borrowed(Power p) { return p != null && borrowedPower == p; }
    /** Downsides follow the Trial loadout during Trials and owned crystals otherwise. */
    public boolean downside(Power p) { return !suppressed && (inTrial() ? has(p) : owns(p)); }
    public void lockStolenSlot(int slot, boolean locked) {
        // Sets or clears one bit, leaving the others: locking slot 2 on 0 gives 4. Invalid slots
        // are ignored.
        if (validSlot(slot)) stolenSlots = locked ? stolenSlots | 1 << slot : stolenSlots & ~(1 << slot);
    }
    public void borrow(int slot, Power p) {
        // Silently ignored unless the slot holds USURPER; any earlier borrow is replaced, so at
        // most one exists.
        if (validSlot(slot) && slots[slot] == Power.USURPER && p != null) { borrowedSlot = slot; borrowedPower = p; }
    }
    public void clearBorrow() { borrowedSlot = -1; borrowedPower = null; }
    public void clearTheftAccess() { stolenSlots = 0; clearBorrow(); }
    /** Extreme crystals awaiting return; they block equipping the same crystal again. */
    private final EnumSet<Power> pendingExtremeReturns = EnumSet.noneOf(Power.class);
    public Set<Power> pendingExtremeReturns() { return Collections.unmodifiableSet(pendingExtremeReturns); }
    /**
     * Only an Extreme crystal that is not currently owned or borrowed is recorded; the EnumSet
     * ignores repeats.
     */
    public void deferExtremeReturn(Power core) { if (core != null && core.rating == CrystalRating.EXTREME && !equipped(core)) pendingExtremeReturns.add(core); }
    public void completeExtremeReturn(Power core) { pendingExtremeReturns.remove(core); }
    /**
     * Absolute tick at which each power is next usable, indexed by ordinal; 0 means ready.
     */
    private final long[] readyAt = new long[Power.values().length];
    /**
     * One bit per ingredient index; a BitSet allows indexes past 64, which are saved through
     * ingredientWords.
     */
    private BitSet knownIngredients = new BitSet();
    /**
     * One bit per Power ordinal.
     */
    private long knownPowers;
    private boolean knowsSeverance;
    /**
     * Reset to DOWN when the GRAVITY crystal is removed.
     */
    private Direction gravityDirection = Direction.DOWN;
    private int soulCharge;
    private int siphonReserve;
    private int sunCharge;
    private int stormCharge;
    /** Constellation stars as a six-bit mask, each with its own recharge timer. */
    private int constellationMask = ConstellationPower.FULL_MASK;
    /**
     * 0 while a star is present; otherwise the ticks left until it returns.
     */
    private final int[] constellationRechargeTicks = new int[ConstellationPower.STAR_COUNT];
    /**
     * Index of the selected mode star, or -1 when no mode star is available.
     */
    private int constellationMode;
    /** Fraction carried over from half-point nutrition. */
    private float constellationFoodRemainder;
    /**
     * Restored within 0 to 100.
     */
    private float instability;
    private long overdriveUntil;
    /**
     * Absolute ticks; restoreOverdrive keeps fatigueUntil at or after overdriveUntil.
     */
    private long fatigueUntil;
    public int constellationMode() { return constellationMode; }
    /** Falls back to the first available mode star if the given mode is invalid or missing. */
    public void restoreConstellationMode(int mode) {
        // Keeps the given mode only if it names a mode star that is present.
        if (mode >= 0 && mode < ConstellationPower.CORE && (constellationMask & 1 << mode) != 0) {
            constellationMode = mode;
            return;
        }
        int available = constellationMask & ConstellationPower.SPECIALIZED_MASK;
        // For example, if only mode bits 1 and 3 are present, available is 0b1010, so the lowest
        // trailing-zero index gives mode 1.
        constellationMode = available == 0 ? -1 : Integer.numberOfTrailingZeros(available);
    }
    /** Cycle only among mode stars that are not shattered. */
    public int cycleConstellationMode() {
        int start = constellationMode;
        // Starting at offset 1 tries the following stars first; at offset CORE it wraps back to
        // the current star, so a lone survivor stays selected.
        for (int offset = 1; offset <= ConstellationPower.CORE; offset++) {
            // floorMod makes a start of -1 search from star 0.
            int next = Math.floorMod(start + offset, ConstellationPower.CORE);
            if ((constellationMask & 1 << next) != 0) return constellationMode = next;
        }
        return constellationMode = -1;
    }
    /** Shatter only the selected mode star, switching to the next survivor. */
    public int shatterConstellationMode() {
        int old = constellationMode;
        // Returns -1 and changes nothing when no present mode star is selected.
        if (old < 0 || old >= ConstellationPower.CORE || (constellationMask & 1 << old) == 0) return -1;
        // & binds tighter than |, so this clears the old star's bit and then sets the CORE bit.
        constellationMask = constellationMask & ~(1 << old) | (1 << ConstellationPower.CORE);
        // The timer starts full, and tickConstellationRecharge counts it down.
        constellationRechargeTicks[old] = ConstellationPower.RECHARGE_TICKS;
        // Moves the selection to the next surviving mode star, or to -1.
        cycleConstellationMode();
        return old;
    }
    /** Restores a missing mode star. */
    public boolean recoverConstellationStar(int index) {
        if (index < 0 || index >= ConstellationPower.CORE || (constellationMask & 1 << index) != 0) return false;
        // Sets both the recovered star's bit and the CORE bit.
        constellationMask |= 1 << index | (1 << ConstellationPower.CORE);
        constellationRechargeTicks[index] = 0;
        // Revalidates the selection, so a mode of -1 adopts the lowest available star.
        restoreConstellationMode(constellationMode);
        return true;
    }
    public int missingConstellationStars() { return ~constellationMask & ConstellationPower.SPECIALIZED_MASK; }
    public float constellationFoodRemainder() { return constellationFoodRemainder; }
    /**
     * NaN or infinite values become 0; others are clamped to 0 to 0.5.
     */
    public void restoreConstellationFoodRemainder(float v) { constellationFoodRemainder = Float.isFinite(v) ? Math.clamp(v, 0, .5F) : 0; }
    /** Halves nutrition, carrying the fractional remainder to later calls. */
    public int halfConstellationNutrition(int wholePoints) {
        // Negative input counts as 0. Example: 3 points with remainder 0 gives 1.5, so 1 is
        // returned and 0.5 carried; another 3 gives 2.0, so 2 is returned and 0 carried.
        float total = Math.max(0, wholePoints) * .5F + constellationFoodRemainder;
        int food = (int) Math.floor(total);
        constellationFoodRemainder = total - food;
        return food;
    }
    public int constellationMask() { return constellationMask; }
    /**
     * A clone, so callers cannot write into the live timers.
     */
    public int[] constellationRechargeTicks() { return constellationRechargeTicks.clone(); }
    /** Timer of the first missing star, or 0 if none is missing. */
    public int constellationRechargeRemaining() {
        // Picks the lowest-index missing star, whether or not its recharge has been earned.
        for (int i = 0; i < ConstellationPower.STAR_COUNT; i++) if ((constellationMask & 1 << i) == 0) return constellationRechargeTicks[i];
        return 0;
    }
    public void restoreConstellation(int mask, int[] timers) {
        // Bits outside FULL_MASK are dropped. Present stars get 0, and missing stars take the
        // saved timer (or a full one when none is saved) clamped to 1 to RECHARGE_TICKS, so a
        // missing star keeps a positive timer.
        constellationMask = mask & ConstellationPower.FULL_MASK;
        for (int i = 0; i < ConstellationPower.STAR_COUNT; i++)
            constellationRechargeTicks[i] = (constellationMask & 1 << i) != 0 ? 0
                : Math.clamp(timers != null && i < timers.length ? timers[i] : ConstellationPower.RECHARGE_TICKS, 1, ConstellationPower.RECHARGE_TICKS);
    }
    /** Spends the first available star and returns its index, or -1 if none is left. */
    public int spendConstellationStar() {
        // Searches all STAR_COUNT bits, not only mode stars, and spends the lowest present one.
        for (int i = 0; i < ConstellationPower.STAR_COUNT; i++) if ((constellationMask & 1 << i) != 0) {
            constellationMask &= ~(1 << i);
            constellationRechargeTicks[i] = ConstellationPower.RECHARGE_TICKS;
            return i;
        }
        return -1;
    }
    /** Advances the recharge of the first missing star allowed by the mask. */
    public boolean tickConstellationRecharge() { return tickConstellationRecharge(ConstellationPower.FULL_MASK); }
    /**
     * Only the first missing star allowed by earnedMask ticks on each call, so stars recharge one
     * after another. For example, a timer at 1 drops to 0, the bit is restored and true is
     * returned; true means a star came back on this tick.
     */
    public boolean tickConstellationRecharge(int earnedMask) {
        for (int i = 0; i < ConstellationPower.STAR_COUNT; i++) {
            if ((earnedMask & 1 << i) == 0 || (constellationMask & 1 << i) != 0) continue;
            if (--constellationRechargeTicks[i] > 0) return false;
            constellationMask |= 1 << i;
            constellationRechargeTicks[i] = 0;
            return true;
        }
        return false;
    }
    public float instability() { return instability; }
    public void restoreInstability(float v) { instability = Float.isFinite(v) ? Math.clamp(v, 0, 100) : 0; }
    public long overdriveUntil() { return overdriveUntil; }
    public long fatigueUntil() { return fatigueUntil; }
    /**
     * A negative until becomes 0, and fatigue never ends before overdrive does.
     */
    public void restoreOverdrive(long until, long fatigue) { overdriveUntil = Math.max(0, until); fatigueUntil = Math.max(overdriveUntil, fatigue); }
    public int stormCharge() { return stormCharge; }
    public void restoreStormCharge(int v) { stormCharge = Math.clamp(v, 0, 1_200); }
    /**
     * Starts full.
     */
    private int sanity = ShadowPower.MAX_SANITY;
    /**
     * clearShadowReturn nulls only this field and leaves the coordinates in place, so a null
     * dimension is the sole marker for having no return point.
     */
    private String shadowReturnDimension;
    private double shadowReturnX;
    private double shadowReturnY;
    private double shadowReturnZ;
    private float shadowReturnYaw;
    private float shadowReturnPitch;
    private double shadowX;
    private double shadowY;
    private double shadowZ;
    /**
     * Set by setShadowPosition and never cleared in this class.
     */
    private boolean hasShadowPosition;
    public int sanity() { return sanity; }
    /** Returns whether the clamped sanity value actually changed. */
    public boolean changeSanity(int amount) { int prior = sanity; sanity = Math.clamp(sanity + amount, 0, ShadowPower.MAX_SANITY); return prior != sanity; }
    public void restoreSanity(int v) { sanity = Math.clamp(v, 0, ShadowPower.MAX_SANITY); }
    public String shadowReturnDimension() { return shadowReturnDimension; }
    public void setShadowReturn(String dimension, double x, double y, double z, float yaw, float pitch) {
        shadowReturnDimension = dimension;
        shadowReturnX = x;
        shadowReturnY = y;
        shadowReturnZ = z;
        shadowReturnYaw = yaw;
        shadowReturnPitch = pitch;
    }
    public void clearShadowReturn() { shadowReturnDimension = null; }
    public double shadowReturnX() { return shadowReturnX; }
    public double shadowReturnY() { return shadowReturnY; }
    public double shadowReturnZ() { return shadowReturnZ; }
    public float shadowReturnYaw() { return shadowReturnYaw; }
    public float shadowReturnPitch() { return shadowReturnPitch; }
    public boolean hasShadowPosition() { return hasShadowPosition; }
    public void setShadowPosition(double x, double y, double z) { hasShadowPosition = true; shadowX = x; shadowY = y; shadowZ = z; }
    public double shadowX() { return shadowX; }
    public double shadowY() { return shadowY; }
    public double shadowZ() { return shadowZ; }

    public enum TurretMode { ALL, HOSTILE, PLAYERS }

    private TurretMode turretMode = TurretMode.HOSTILE;
    /**
     * Keeps insertion order, holds at most 64 entries, and stores names cut to 32 characters.
     */
    private final Map<UUID, String> turretWhitelist = new LinkedHashMap<>();
    private UUID activeTurret;
    private Power turretSocket;
    public TurretMode turretMode() { return turretMode; }
    /**
     * Null falls back to HOSTILE.
     */
    public void setTurretMode(TurretMode mode) { turretMode = mode == null ? TurretMode.HOSTILE : mode; }
    public Map<UUID, String> turretWhitelist() { return Collections.unmodifiableMap(turretWhitelist); }
    public boolean turretWhitelisted(UUID player) { return turretWhitelist.containsKey(player); }
    /** Removes a listed player, otherwise adds them with the name capped at 32 characters. */
    public boolean toggleTurretWhitelist(UUID player, String name) {
        // Removal is tried first, so a listed player is removed even when name is null. true means
        // either added or removed; false means the list is full or the name is blank.
        if (turretWhitelist.remove(player) != null) return true;
        if (turretWhitelist.size() < 64 && name != null && !name.isBlank()) {
            turretWhitelist.put(player, name.length() > 32 ? name.substring(0, 32) : name);
            return true;
        }
        return false;
    }
    public void restoreTurretWhitelist(UUID player, String name) {
        // Invalid entries and entries past 64 are skipped without error.
        if (player != null && name != null && !name.isBlank() && turretWhitelist.size() < 64)
            turretWhitelist.put(player, name.length() > 32 ? name.substring(0, 32) : name);
    }
    public UUID activeTurret() { return activeTurret; }
    public void setActiveTurret(UUID turret) { activeTurret = turret; }
    public Power turretSocket() { return turretSocket; }
    /** The turret crystal cannot be socketed into itself. */
    public void setTurretSocket(Power crystal) { turretSocket = crystal == Power.TURRET ? null : crystal; }
    /**
     * Starts full.
     */
    private int aetherStamina = AetherFlight.CAPACITY;
    private boolean aetherExhausted;
    public int aetherStamina() { return aetherStamina; }
    public boolean aetherExhausted() { return aetherExhausted; }
    public void restoreAether(int v, boolean exhausted) {
        aetherStamina = Math.clamp(v, 0, AetherFlight.CAPACITY);
        // A full bar cannot be restored as exhausted.
        aetherExhausted = exhausted && aetherStamina < AetherFlight.CAPACITY;
    }
    public void spendAetherTick(int cost) {
        // Does nothing at 0, and a negative cost counts as 0. Reaching 0 sets exhaustion.
        if (aetherStamina > 0) { aetherStamina = Math.max(0, aetherStamina - Math.max(0, cost)); if (aetherStamina == 0) aetherExhausted = true; }
    }
    public void rechargeAetherTick() {
        // Recharges one point per call; exhaustion lifts only once stamina is full, not at the
        // first point regained.
        if (aetherStamina < AetherFlight.CAPACITY) aetherStamina++;
        if (aetherStamina == AetherFlight.CAPACITY) aetherExhausted = false;
    }
    public int sunCharge() { return sunCharge; }
    public void restoreSunCharge(int v) { sunCharge = Math.clamp(v, 0, SunPower.CAPACITY); }
    public boolean addSunCharge(int delta) {
        // delta is clamped to ±CAPACITY before adding, so for example Integer.MAX_VALUE cannot
        // wrap the sum, and the result is clamped again to 0 to CAPACITY.
        int old = sunCharge; restoreSunCharge(sunCharge + Math.clamp(delta, -SunPower.CAPACITY, SunPower.CAPACITY)); return old != sunCharge;
    }
    /** Empties the charge only when it is full. */
    public boolean consumeFullSunCharge() { if (sunCharge < SunPower.CAPACITY) return false; sunCharge = 0; return true; }
    /**
     * Starts at 800; restore keeps it within 100 to 800.
     */
    private int kineticCooldown = 800;
    /**
     * When true, has and downside return false; get and owns are unaffected.
     */
    private boolean suppressed;
    private float kineticEnergy;
    public float kineticEnergy() { return kineticEnergy; }
    public int kineticCooldown() { return kineticCooldown; }
    public void restoreKineticCooldown(int t) { kineticCooldown = Math.clamp(t, 100, 800); }
    public void restoreKineticEnergy(float v) { kineticEnergy = Float.isFinite(v) ? Math.clamp(v, 0, KineticPower.CAPACITY) : 0; }
    public boolean addKineticEnergy(float base) {
        // Only positive finite amounts are added; returns false when already at capacity.
        float old = kineticEnergy; if (Float.isFinite(base) && base > 0) restoreKineticEnergy(kineticEnergy + base); return old != kineticEnergy;
    }
    public float consumeKineticEnergy() { float e = kineticEnergy; kineticEnergy = 0; return e; }
    public static boolean validSlot(int slot) { return slot >= 0 && slot < SLOT_COUNT; }
    public Power get(int slot) {
        // Order: an invalid slot gives null, then the Trial loadout, then the borrowed slot, then
        // the owned crystal.
        return validSlot(slot) ? inTrial() ? trialPowers[slot] : slot == borrowedSlot ? borrowedPower : slots[slot] : null;
    }
    public boolean suppressed() { return suppressed; }
    public void setSuppressed(boolean s) { suppressed = s; }
    public boolean has(Power power) {
        if (suppressed || power == null) return false;
        // Outside Trials stolen slots are skipped; the borrowed slot contributes its borrowed
        // crystal through get.
        for (int i = 0; i < SLOT_COUNT; i++) if (slotUsable(i) && get(i) == power) return true;
        return false;
    }
    /** Owned in a slot or borrowed; the Trial loadout does not count. */
    public boolean equipped(Power power) {
        if (power == null) return false;
        return owns(power) || borrowedPower == power;
    }

    /** Checks whether equip would succeed without changing state. */
    public EquipResult equipResult(int slot, Power incoming) {
        if (!validSlot(slot)) return EquipResult.INVALID_SLOT;
        // During a Trial every slot reports OCCUPIED, so no equip can happen.
        if (inTrial()) return EquipResult.OCCUPIED;
        if (incoming == null) return EquipResult.INVALID_POWER;
        if (slots[slot] != null) return EquipResult.OCCUPIED;
        // DUPLICATE also covers a borrowed crystal or one awaiting an Extreme return.
        if (equipped(incoming) || pendingExtremeReturns.contains(incoming)) return EquipResult.DUPLICATE;
        if (incoming.rating == CrystalRating.EXTREME)
            for (Power equipped : slots) if (equipped != null && equipped.rating == CrystalRating.EXTREME) return EquipResult.EXTREME_LIMIT;
        return EquipResult.SUCCESS;
    }

    public EquipResult equip(int slot, Power incoming) {
        // Reuses equipResult, so the check and the write agree; state changes only on SUCCESS.
        EquipResult result = equipResult(slot, incoming);
        if (result != EquipResult.SUCCESS) return result;
        slots[slot] = incoming;
        return EquipResult.SUCCESS;
    }

    /** Removes only if the slot still holds the expected crystal. */
    public boolean remove(int slot, Power expected) {
        // A mismatched expected crystal marks a stale request. Stolen, borrowed and Trial slots
        // are bound and refuse removal.
        if (!validSlot(slot) || expected == null || slots[slot] != expected || slotBound(slot)) return false;
        slots[slot] = null;
        // Removing GRAVITY resets the direction so it does not linger.
        if (expected == Power.GRAVITY) gravityDirection = Direction.DOWN;
        return true;
    }
    public Direction gravityDirection() { return gravityDirection; }
    public void setGravityDirection(Direction direction) { gravityDirection = direction == null ? Direction.DOWN : direction; }
    public int soulCharge() { return soulCharge; }
    public int siphonReserve() { return siphonReserve; }
    public void restoreSiphonReserve(int charge) { siphonReserve = Math.clamp(charge, 0, SiphonReserve.CAPACITY); }
    /**
     * Accepts negative amounts; the result is clamped to 0 to CAPACITY.
     */
    public boolean addSiphonReserve(int charge) { int old = siphonReserve; restoreSiphonReserve(siphonReserve + charge); return old != siphonReserve; }
    /**
     * Negative amounts count as 0, so this only increases.
     */
    public boolean addSoulCharge(int amount) { int old = soulCharge; soulCharge = Math.clamp(soulCharge + Math.max(0, amount), 0, GraveMinions.SOUL_CAPACITY); return soulCharge != old; }
    public int consumeSoulCharge() { int charge = soulCharge; soulCharge = 0; return charge; }
    public void restoreSoulCharge(int charge) { soulCharge = Math.clamp(charge, 0, GraveMinions.SOUL_CAPACITY); }
    /**
     * Always reads the normal cooldown, even during a Trial; remaining is Trial-aware.
     */
    public long readyAt(Power power) { return readyAt[power.ordinal()]; }
    public void restoreCooldown(Power power, long tick) {
        // During a Trial the restored tick goes to the Trial array instead.
        if (inTrial()) trialReadyAt[power.ordinal()] = Math.max(0, tick);
        else readyAt[power.ordinal()] = Math.max(0, tick);
    }
    /**
     * Example: ready at 1_200 and now 1_000 gives 200; the result never goes below 0.
     */
    public long remaining(Power power, long now) { return Math.max(0, (inTrial() ? trialReadyAt[power.ordinal()] : readyAt(power)) - Math.max(0, now)); }
    public void activate(Power power, long now) {
        // The Trial cooldown length comes from VaultTrial.cooldownTicks, not from the power's own
        // cooldownTicks.
        if (inTrial()) trialReadyAt[power.ordinal()] = now + VaultTrial.cooldownTicks(power);
        else readyAt[power.ordinal()] = now + power.cooldownTicks;
    }
    /**
     * Out-of-range bits read as unknown.
     */
    public boolean knowsIngredient(int bit) { return bit >= 0 && bit < CrystalDiscovery.INGREDIENT_COUNT && knownIngredients.get(bit); }
    public boolean knowsSeverance() { return knowsSeverance; }
    public boolean knowsPower(Power p) { return (knownPowers & 1L << p.ordinal()) != 0; }
    /** Lowest 64 ingredient bits. */
    public long knownIngredients() { long[] w = ingredientWords(); return w.length == 0 ? 0 : w[0]; }
    /**
     * toLongArray omits trailing zero words, so the array length varies.
     */
    public long[] ingredientWords() { return knownIngredients.toLongArray(); }
    public long knownPowers() { return knownPowers; }

    public boolean discoverIngredient(int bit) {
        if (bit < 0 || bit >= CrystalDiscovery.INGREDIENT_COUNT) return false;
        // true only the first time a bit is learned.
        boolean changed = !knownIngredients.get(bit);
        knownIngredients.set(bit);
        return changed;
    }

    public boolean discoverSeverance() { boolean changed = !knowsSeverance; knowsSeverance = true; return changed; }

    public boolean discoverPower(Power p) {
        long old = knownPowers;
        // Sets the bit for the ordinal; returns whether it was new.
        knownPowers |= 1L << p.ordinal();
        return old != knownPowers;
    }

    /** Restores knowledge from a single ingredient word. */
    public void restoreKnowledge(long ingredients, long powers, boolean severance) { restoreKnowledge(new long[]{ingredients}, powers, severance); }

    /** Drops ingredient bits from 99 upward and bits for unknown powers. */
    public void restoreKnowledge(long[] ingredientWords, long powers, boolean severance) {
        // One bit per Power; for example, 10 powers give 0x3FF.
        long mask = (1L << Power.values().length) - 1;
        knownIngredients = BitSet.valueOf(ingredientWords);
        // length() is the highest set bit plus one, so this clears every bit from INGREDIENT_COUNT
        // up.
        if (knownIngredients.length() > CrystalDiscovery.INGREDIENT_COUNT) knownIngredients.clear(CrystalDiscovery.INGREDIENT_COUNT, knownIngredients.length());
        knownPowers = powers & mask;
        knowsSeverance = severance;
    }
}
