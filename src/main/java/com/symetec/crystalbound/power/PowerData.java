/*
 * Keeps power state for every player, plus two sets of ore positions, as Minecraft saved data in
 * the overworld's data storage. get calls LegacyPowerData.prepare and then looks up TYPE, whose
 * codec turns the root tag into a PowerData through load and back through save. save writes each
 * player with encode and adds a UUID field, and load reads each entry back with decode, so a field
 * added to encode needs a matching read in decode. Ore positions are stored as strings that join
 * the dimension id and the packed block position. The mark and clear methods call setDirty only
 * when a set actually changes.
 */
package com.symetec.crystalbound.power;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PowerData extends SavedData {
  /**
   * The codec maps the whole root compound: decoding calls load, and encoding calls save on a
   * fresh CompoundTag each time.
   */
  public static final SavedDataType<PowerData> TYPE = new SavedDataType<>(
Identifier.withDefaultNamespace("crystalbound_powers"), PowerData::new, CompoundTag.CODEC.xmap(PowerData::load, data -> data.save(new CompoundTag())), null);

  /**
   * Keyed by player UUID; entries are created on first access through player().
   */
  private final Map<UUID, PowerState> players = new HashMap<>();
  /** Ore positions already spent by the Gambit. */
  private final Set<String> spentOres = new HashSet<>();
  /** Ore positions placed by players. */
  private final Set<String> playerPlacedOres = new HashSet<>();

  /**
   * prepare runs before computeIfAbsent on every call, so it always comes before the first load of
   * TYPE from disk.
   */
  public static PowerData get(MinecraftServer server) {
    LegacyPowerData.prepare(server);
    return server.overworld().getDataStorage().computeIfAbsent(TYPE);
  }

  /**
   * A player counts as an owner if they hold the power or have it waiting in pending extreme
   * returns. The TreeSet returns owners sorted by UUID, so the order does not depend on HashMap
   * iteration.
   */
  public Set<UUID> equippedOwners(Power power) {
    Set<UUID> owners = new TreeSet<>();
    players.forEach((uuid, state) -> {
      if (state.owns(power) || state.pendingExtremeReturns().contains(power)) {
        owners.add(uuid);
      }
    });
    return owners;
  }

  public boolean discoveredByAnyone(Power power) {
    // Each power is one bit of a 64-bit mask at its ordinal, so ordinals 0 to 63 fit; for example,
    // ordinal 3 tests the bit with value 8.
    long bit = 1L << power.ordinal();
    return players.values().stream().anyMatch(state -> (state.knownPowers() & bit) != 0);
  }

  /**
   * The first call for a UUID stores an empty PowerState; this does not mark the data dirty.
   */
  public PowerState player(UUID uuid) {
    return players.computeIfAbsent(uuid, ignored -> new PowerState());
  }

  /**
   * Applies to every stored player state and does not call setDirty.
   */
  public void clearTheftAccess() {
    players.values().forEach(PowerState::clearTheftAccess);
  }

  /**
   * Joins the dimension id, a "|" and the packed BlockPos long, so the same coordinates in two
   * dimensions give different keys. Both ore sets use this format, so one position can appear in
   * both.
   */
  private static String spentKey(ServerLevel level, BlockPos pos) {
    return level.dimension().identifier() + "|" + pos.asLong();
  }

  public boolean isSpentOre(ServerLevel level, BlockPos pos) {
    return spentOres.contains(spentKey(level, pos));
  }

  public void markSpentOre(ServerLevel level, BlockPos pos) {
    // Set.add returns false for a key that is already present, so marking a position twice dirties
    // the data only once.
    if (spentOres.add(spentKey(level, pos))) {
      setDirty();
    }
  }

  public void clearSpentOre(ServerLevel level, BlockPos pos) {
    if (spentOres.remove(spentKey(level, pos))) {
      setDirty();
    }
  }

  public boolean isPlayerPlacedOre(ServerLevel level, BlockPos pos) {
    return playerPlacedOres.contains(spentKey(level, pos));
  }

  public void markPlayerPlacedOre(ServerLevel level, BlockPos pos) {
    if (playerPlacedOres.add(spentKey(level, pos))) {
      setDirty();
    }
  }

  public void clearPlayerPlacedOre(ServerLevel level, BlockPos pos) {
    if (playerPlacedOres.remove(spentKey(level, pos))) {
      setDirty();
    }
  }

  /**
   * A missing UUID gives "", and UUID.fromString rejects both that and malformed text. The catch
   * also covers decode, so an entry that throws IllegalArgumentException is dropped rather than
   * failing the whole load. The Version number written by save is not read here.
   */
  public static PowerData load(CompoundTag root) {
    PowerData data = new PowerData();
    var list = root.getListOrEmpty("Players");
    for (int i = 0; i < list.size(); i++) {
      CompoundTag entry = list.getCompoundOrEmpty(i);
      try {
        UUID uuid = UUID.fromString(entry.getStringOr("UUID", ""));
        PowerState state = decode(entry);
        data.players.put(uuid, state);
        // Mark dirty so states with pending extreme returns are saved right away.
        if (!state.pendingExtremeReturns().isEmpty()) {
          data.setDirty();
        }
      } catch (IllegalArgumentException ignored) {
      }
    }
    var spent = root.getListOrEmpty("SpentGambitOres");
    for (int i = 0; i < spent.size(); i++) {
      // Entries with a missing or empty Key are skipped, so blank keys never enter the set.
      String key = spent.getCompoundOrEmpty(i).getStringOr("Key", "");
      if (!key.isEmpty()) {
        data.spentOres.add(key);
      }
    }
    var placed = root.getListOrEmpty("PlayerPlacedOres");
    for (int i = 0; i < placed.size(); i++) {
      String key = placed.getCompoundOrEmpty(i).getStringOr("Key", "");
      if (!key.isEmpty()) {
        data.playerPlacedOres.add(key);
      }
    }
    return data;
  }

  /**
   * The order is: equip slots, queue pending returns, migrate legacy slot ids, restore cooldowns,
   * knowledge and the remaining fields, and finally mark equipped and pending powers as
   * discovered. Missing keys fall back to the defaults given in each getter call.
   */
  public static PowerState decode(CompoundTag tag) {
    PowerState state = new PowerState();
    for (int slot = 0; slot < PowerState.SLOT_COUNT; slot++) {
      Power saved = Power.byId(tag.getStringOr("Slot" + slot, ""));
      if (state.equip(slot, saved) == PowerState.EquipResult.EXTREME_LIMIT) {
        // Powers over the extreme limit are kept for a later return instead of being dropped.
        state.deferExtremeReturn(saved);
      }
    }
    var pending = tag.getListOrEmpty("PendingExtremeReturns");
    for (int i = 0; i < pending.size(); i++) {
      state.deferExtremeReturn(Power.byId(pending.getCompoundOrEmpty(i).getStringOr("Power", "")));
    }
    // Migrate the old "gale" and "bloom" slot ids to Ember and Stone.
    for (int slot = 0; slot < PowerState.SLOT_COUNT; slot++) {
      // Reads the raw slot string again so that the legacy ids can be caught by name. The equip
      // result is ignored here, so a migrated power that hits the extreme limit is not deferred in
      // this pass.
      String old = tag.getStringOr("Slot" + slot, "");
      if (old.equals("gale")) {
        state.equip(slot, Power.EMBER);
      }
      if (old.equals("bloom")) {
        state.equip(slot, Power.STONE);
      }
    }
    CompoundTag cooldowns = tag.getCompoundOrEmpty("Cooldowns");
    for (Power power : Power.values()) {
      state.restoreCooldown(power, cooldowns.getLongOr(power.id(), 0L));
    }
    // Keeps the later of the new-id and old-id ready times; for example, an Ember time of 100 and
    // a gale time of 250 restore 250.
    state.restoreCooldown(Power.EMBER, Math.max(state.readyAt(Power.EMBER), cooldowns.getLongOr("gale", 0L)));
    state.restoreCooldown(Power.STONE, Math.max(state.readyAt(Power.STONE), cooldowns.getLongOr("bloom", 0L)));
    // Knowledge falls back in steps: use the KnownIngredientWords array if present, otherwise
    // build one word from KnownIngredients64, otherwise from the 32-bit KnownIngredients. Widening
    // the 32-bit value as unsigned keeps the high bit: an int of -1 becomes 4294967295, not -1L
    // with all 64 bits set. KnownPowers uses the same 64-bit-then-32-bit fallback.
    state.restoreKnowledge(
        tag.getLongArray("KnownIngredientWords").orElseGet(
                () -> new long[] { tag.getLongOr("KnownIngredients64", Integer.toUnsignedLong(tag.getIntOr("KnownIngredients", 0))) }),
        tag.getLongOr("KnownPowers64", Integer.toUnsignedLong(tag.getIntOr("KnownPowers", 0))),
        tag.getBooleanOr("KnowsSeverance", false));
    state.restoreFracture(tag.getIntOr("FractureCount", 0), tag.getIntOr("FractureTicks", 0));
    state.restoreSoulCharge(tag.getIntOr("SoulCharge", 0));
    state.restoreSunCharge(tag.getIntOr("SunCharge", 0));
    state.restoreSiphonReserve(tag.getIntOr("SiphonReserve", 0));
    state.restoreKineticEnergy(tag.getFloatOr("KineticEnergy", 0.0F));
    // A missing value defaults to 16 * 50 = 800.
    state.restoreKineticCooldown(tag.getIntOr("KineticCooldown", 16 * 50));
    state.restoreAether(tag.getIntOr("AetherStamina", AetherFlight.CAPACITY), tag.getBooleanOr("AetherExhausted", false));
    state.restoreSanity(tag.getIntOr("Sanity", ShadowPower.MAX_SANITY));
    state.restoreStormCharge(tag.getIntOr("StormCharge", 0));
    // A missing star mask defaults to the full mask, and missing recharge ticks to an empty array.
    state.restoreConstellation(
        tag.getIntOr("ConstellationStars", ConstellationPower.FULL_MASK),
        tag.getIntArray("ConstellationRechargeTicks").orElse(new int[0]));
    // Star bit 5 is always granted, also for older saves.
    state.restoreConstellation(state.constellationMask() | (1 << ConstellationPower.CORE), state.constellationRechargeTicks());
    state.restoreConstellationMode(tag.getIntOr("ConstellationMode", 0));
    state.restoreConstellationFoodRemainder(tag.getFloatOr("ConstellationFoodRemainder", 0.0F));
    state.restoreInstability(tag.getFloatOr("Instability", 0.0F));
    state.restoreOverdrive(tag.getLongOr("OverdriveUntil", 0), tag.getLongOr("FatigueUntil", 0));
    String returnDimension = tag.getStringOr("ShadowReturnDimension", "");
    // A blank or missing dimension leaves no return point set; a missing Y defaults to 80.
    if (!returnDimension.isBlank()) {
      state.setShadowReturn(returnDimension, tag.getDoubleOr("ShadowReturnX", 0.0), tag.getDoubleOr("ShadowReturnY", 80.0), tag.getDoubleOr("ShadowReturnZ", 0.0), tag.getFloatOr("ShadowReturnYaw", 0.0F), tag.getFloatOr("ShadowReturnPitch", 0.0F));
    }
    if (tag.getBooleanOr("HasShadowPosition", false)) {
      state.setShadowPosition(tag.getDoubleOr("ShadowX", 0.0), tag.getDoubleOr("ShadowY", 80.0), tag.getDoubleOr("ShadowZ", 0.0));
    }
    int mode = tag.getIntOr("TurretMode", PowerState.TurretMode.HOSTILE.ordinal());
    // A missing value means HOSTILE. An out-of-range ordinal leaves the mode the new PowerState
    // started with.
    if (mode >= 0 && mode < PowerState.TurretMode.values().length) {
      state.setTurretMode(PowerState.TurretMode.values()[mode]);
    }
    try {
      // A missing or malformed turret UUID leaves the active turret unset.
      state.setActiveTurret(UUID.fromString(tag.getStringOr("ActiveTurret", "")));
    } catch (IllegalArgumentException ignored) {
    }
    state.setTurretSocket(Power.byId(tag.getStringOr("TurretSocket", "")));
    var whitelist = tag.getListOrEmpty("TurretWhitelist");
    for (int i = 0; i < whitelist.size(); i++) {
      CompoundTag entry = whitelist.getCompoundOrEmpty(i);
      // A whitelist entry with a bad UUID is skipped alone; the other entries still load.
      try {
        state.restoreTurretWhitelist(UUID.fromString(entry.getStringOr("UUID", "")), entry.getStringOr("Name", ""));
      } catch (IllegalArgumentException ignored) {
      }
    }
    // The direction is restored only while Gravity is held, even though encode always writes it. A
    // name that matches no Direction leaves the current direction unchanged.
    if (state.has(Power.GRAVITY)) {
      String savedDirection = tag.getStringOr("GravityDirection", "down");
      for (Direction direction : Direction.values()) {
        if (direction.getName().equals(savedDirection)) {
          state.setGravityDirection(direction);
        }
      }
    }
    // Equipped and pending powers count as discovered, along with Severance.
    for (int slot = 0; slot < PowerState.SLOT_COUNT; slot++) {
      Power equipped = state.get(slot);
      if (equipped != null) {
        state.discoverPower(equipped);
        state.discoverSeverance();
      }
    }
    for (Power power : state.pendingExtremeReturns()) {
      state.discoverPower(power);
      state.discoverSeverance();
    }
    return state;
  }

  /**
   * Slots are written only when owned. Shadow return, active turret and turret socket are left out
   * when null, and decode reads them back as unset. The legacy keys KnownIngredients, KnownPowers,
   * gale and bloom are never written; decode reads them only as fallbacks.
   */
  public static CompoundTag encode(PowerState state) {
    CompoundTag tag = new CompoundTag();
    for (int slot = 0; slot < PowerState.SLOT_COUNT; slot++) {
      Power power = state.owned(slot);
      if (power != null) {
        tag.putString("Slot" + slot, power.id());
      }
    }
    ListTag pending = new ListTag();
    for (Power power : state.pendingExtremeReturns()) {
      CompoundTag entry = new CompoundTag();
      entry.putString("Power", power.id());
      pending.add(entry);
    }
    tag.put("PendingExtremeReturns", pending);
    CompoundTag cooldowns = new CompoundTag();
    for (Power power : Power.values()) {
      // Every Power gets an entry, including zero ready times, so decode restores each cooldown by
      // id.
      cooldowns.putLong(power.id(), state.readyAt(power));
    }
    tag.put("Cooldowns", cooldowns);
    tag.putLongArray("KnownIngredientWords", state.ingredientWords());
    tag.putLong("KnownPowers64", state.knownPowers());
    tag.putBoolean("KnowsSeverance", state.knowsSeverance());
    tag.putString("GravityDirection", state.gravityDirection().getName());
    tag.putInt("FractureCount", state.fractureCount());
    tag.putInt("FractureTicks", state.fractureTicks());
    tag.putInt("SoulCharge", state.soulCharge());
    tag.putInt("SunCharge", state.sunCharge());
    tag.putInt("SiphonReserve", state.siphonReserve());
    tag.putFloat("KineticEnergy", state.kineticEnergy());
    tag.putInt("KineticCooldown", state.kineticCooldown());
    tag.putInt("AetherStamina", state.aetherStamina());
    tag.putBoolean("AetherExhausted", state.aetherExhausted());
    tag.putInt("Sanity", state.sanity());
    tag.putInt("StormCharge", state.stormCharge());
    tag.putInt("ConstellationStars", state.constellationMask());
    tag.putIntArray("ConstellationRechargeTicks", state.constellationRechargeTicks());
    tag.putInt("ConstellationMode", state.constellationMode());
    tag.putFloat("ConstellationFoodRemainder", state.constellationFoodRemainder());
    tag.putFloat("Instability", state.instability());
    tag.putLong("OverdriveUntil", state.overdriveUntil());
    tag.putLong("FatigueUntil", state.fatigueUntil());
    if (state.shadowReturnDimension() != null) {
      tag.putString("ShadowReturnDimension", state.shadowReturnDimension());
      tag.putDouble("ShadowReturnX", state.shadowReturnX());
      tag.putDouble("ShadowReturnY", state.shadowReturnY());
      tag.putDouble("ShadowReturnZ", state.shadowReturnZ());
      tag.putFloat("ShadowReturnYaw", state.shadowReturnYaw());
      tag.putFloat("ShadowReturnPitch", state.shadowReturnPitch());
    }
    // The flag is always written so that decode can tell a missing position from one at the
    // default coordinates.
    tag.putBoolean("HasShadowPosition", state.hasShadowPosition());
    if (state.hasShadowPosition()) {
      tag.putDouble("ShadowX", state.shadowX());
      tag.putDouble("ShadowY", state.shadowY());
      tag.putDouble("ShadowZ", state.shadowZ());
    }
    tag.putInt("TurretMode", state.turretMode().ordinal());
    if (state.activeTurret() != null) {
      tag.putString("ActiveTurret", state.activeTurret().toString());
    }
    if (state.turretSocket() != null) {
      tag.putString("TurretSocket", state.turretSocket().id());
    }
    ListTag whitelist = new ListTag();
    state.turretWhitelist().forEach((uuid, name) -> {
      CompoundTag entry = new CompoundTag();
      entry.putString("UUID", uuid.toString());
      entry.putString("Name", name);
      whitelist.add(entry);
    });
    tag.put("TurretWhitelist", whitelist);
    return tag;
  }

  /**
   * Players are written in HashMap order. The UUID is added to the compound encode returns, so the
   * "UUID" key must stay out of encode's own fields, or it would be overwritten here.
   */
  public CompoundTag save(CompoundTag root) {
    ListTag list = new ListTag();
    players.forEach((uuid, state) -> {
      CompoundTag entry = encode(state);
      entry.putString("UUID", uuid.toString());
      list.add(entry);
    });
    ListTag spent = new ListTag();
    for (String key : spentOres) {
      CompoundTag entry = new CompoundTag();
      entry.putString("Key", key);
      spent.add(entry);
    }
    // The version number 11 is written on every save.
    root.putInt("Version", 11);
    root.put("Players", list);
    root.put("SpentGambitOres", spent);
    ListTag placed = new ListTag();
    for (String key : playerPlacedOres) {
      CompoundTag entry = new CompoundTag();
      entry.putString("Key", key);
      placed.add(entry);
    }
    root.put("PlayerPlacedOres", placed);
    return root;
  }
}
