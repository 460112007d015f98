/*
 * Runs the encounters of an Usurper vault challenge site. Sites whose vaultVersion is 2 or more
 * get a timed circle-defense mode. Version-1 sites instead get two duo puzzle phases, a crystal
 * choice and a boss fight against a mob that steals powers. Every method reads and writes fields
 * of a shared ChallengeData.Site and marks ChallengeData dirty after changes that must persist.
 * The tick handlers (tickDefense, platforms, patrol, ambient, mirrorHazard, bossTick) never
 * advance site.ticks; they treat it as elapsed time and act on particular tick values. An alarm
 * from 0 to 100, raised by mistake and lowered by reward, speeds up hazards and adds guards.
 */
package com.symetec.crystalbound.challenge;

import com.symetec.crystalbound.item.CrystalItems;
import com.symetec.crystalbound.power.AdventurePowers;
import com.symetec.crystalbound.power.ArrowFlight;
import com.symetec.crystalbound.power.CrystalProjectiles;
import com.symetec.crystalbound.power.GravityPhysics;
import com.symetec.crystalbound.power.HarpoonTether;
import com.symetec.crystalbound.power.Power;
import com.symetec.crystalbound.power.PowerService;
import com.symetec.crystalbound.power.UsurperPower;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class VaultEncounters {
    /**
     * Equals the vaultVersion at which defense() becomes true, so a site stamped with it runs the
     * defense mode.
     */
    public static final int VERSION = 2;
    /**
     * These four values match the site.vaultPhase numbers used below. 1 gives the mirror/grapple
     * loadout, 2 swap/siphon, 3 is set while crystals are being chosen and 4 is the boss fight;
     * the methods compare against literals rather than these names.
     */
    public static final int DUO_MIRROR = 1;
    public static final int DUO_SIPHON = 2;
    public static final int CHOOSING = 3;
    public static final int BOSS = 4;
    /**
     * Boss phases change at thirds of this value: 120, then 60.
     */
    public static final float BOSS_HEALTH = 180.0f;
    /**
     * Island centres as {x, z} offsets from the origin. Index 0 is the start island, which
     * platforms never collapses; fallen players return to its top at (11, 2, -10).
     */
    private static final int[][] ISLANDS = {{11,-10},{11,-23},{25,-21},{18,-10}};
    /**
     * Pad positions as {x, z} offsets, indexed [vaultVariant][pad], so vaultVariant must be 0, 1
     * or 2 and pad 0 to 2.
     */
    private static final int[][][] PADS = {{{12,14},{23,14},{18,24}},{{11,15},{24,13},{19,24}},{{13,12},{23,16},{16,24}}};
    /**
     * In ticks at 20 per second: 90 seconds of holding the circle, within an overall limit of 180
     * seconds.
     */
    public static final int DEFENSE_DURATION = 20 * 90;
    public static final int DEFENSE_LIMIT = 20 * 180;
    /**
     * Horizontal radius in blocks around the origin's block centre; inDefenseArea compares squared
     * distances, so 144.
     */
    public static final int DEFENSE_RADIUS = 12;

    private VaultEncounters() {
    }

    public static boolean modern(ChallengeData.Site site) {
        return site.vaultVersion >= 1;
    }

    public static boolean defense(ChallengeData.Site site) {
        return site.vaultVersion >= 2;
    }

    /**
     * Drops by 25 ticks for every full 600 ticks (30 s) elapsed, with a floor of 50. At 0 ticks
     * the result is 160, at 1200 it is 110, and at 3000 it is 160-125=35, which the floor raises
     * to 50. Negative input counts as 0.
     */
    public static int defenseInterval(int ticks) {
        return Math.max(50, 160 - Math.max(0, ticks) / 600 * 25);
    }

    /**
     * One tier per 30 seconds, capped at 4. For example, 1500 ticks gives 1500/600 = 2.
     */
    public static int defenseTier(int ticks) {
        return Math.clamp(ticks / 600, 0, 4);
    }

    /**
     * Six more guards per player on top of 12, capped at 48. One player gives 18, three give 30,
     * and six or more give 48; zero players is treated as one.
     */
    public static int defenseCap(int players) {
        return Math.min(48, 12 + Math.max(1, players) * 6);
    }

    /**
     * Measures from the centre of the origin block and accepts a vertical band from half a block
     * below the origin up to, but not including, 8 blocks above it. The player must also be alive,
     * not a spectator, a participant who is not eliminated, and in the site kind's dimension.
     */
    public static boolean inDefenseArea(ChallengeData.Site site, ServerPlayer player) {
        double dx = player.getX() - site.origin.getX() - 0.5;
        double dz = player.getZ() - site.origin.getZ() - 0.5;
        return player.isAlive()
                && !player.isSpectator()
                && site.participants.contains(player.getUUID())
                && !site.eliminated.contains(player.getUUID())
                && player.level().dimension().equals(site.kind.dimension())
                && dx * dx + dz * dz <= DEFENSE_RADIUS * DEFENSE_RADIUS
                && player.getY() >= site.origin.getY() - 0.5
                && player.getY() < site.origin.getY() + 8;
    }

    /**
     * Resets the progress counters so tickDefense starts from zero. Setting vaultNextShot to 1
     * makes the first guard wave spawn as soon as ticks reaches 1.
     */
    public static void beginDefense(ServerLevel level, ChallengeData.Site site, List<ServerPlayer> group) {
        site.stage = 0;
        site.waiting = false;
        site.wave = 0;
        site.puzzle = 0;
        site.ticks = 0;
        site.vaultNextShot = 1;
        site.boss = null;
        VaultArchitecture.vaultGate(level, site, false);
        VaultArchitecture.entranceGate(level, site, false);
        // Players are spread evenly by angle on an ellipse centred 8 blocks north of the origin, 8
        // wide on x and 3 on z. With two players, angles 0 and π place them at x=+8 and x=-8, both
        // at z=-8. The vertical offset is 0 under normal downward gravity and 3 otherwise.
        for (int i = 0; i < group.size(); i++) {
            ServerPlayer player = group.get(i);
            double angle = Math.PI * 2.0 * i / Math.max(1, group.size());
            VaultTrial.move(player, site.origin.offset(
                    (int) Math.round(Math.cos(angle) * 8.0),
                    GravityPhysics.direction(player) == net.minecraft.core.Direction.DOWN ? 0 : 3,
                    -8 + (int) Math.round(Math.sin(angle) * 3.0)));
        }
        VaultTrial.tell(level, site, "Defend the marked vault circle for 90 seconds within 3 minutes. One teammate inside keeps the timer advancing. Guards become stronger and arrive faster. The crystal vault opens when the defense finishes.");
        ChallengeData.get(level.getServer()).setDirty();
    }

    /**
     * Runs one defense tick. Progress, stored in site.puzzle, grows by one tick whenever at least
     * one group member is in the area. Completion is checked before the time limit, so reaching 90
     * seconds on the last tick still wins. An empty group returns at once, so neither completion
     * nor failure is evaluated then.
     */
    public static void tickDefense(ServerLevel level, ChallengeData.Site site, List<ServerPlayer> group) {
        if (group.isEmpty()) {
            return;
        }
        boolean held = group.stream().anyMatch(player -> inDefenseArea(site, player));
        if (held) {
            site.puzzle = Math.min(DEFENSE_DURATION, site.puzzle + 1);
        }
        if (site.puzzle >= DEFENSE_DURATION) {
            VaultTrial.tell(level, site, "Vault unlocked! The team earned ONE shared Usurper Crystal. Claim it inside the central vault.");
            ChallengeService.complete(level, site);
            return;
        }
        if (site.ticks >= DEFENSE_LIMIT) {
            ChallengeService.fail(level, site, "Containment failed: the vault circle was not defended for 90 seconds. Retry after 10 seconds.");
            return;
        }
        // Wave size is the larger of 2 and players plus tier, clipped to the room left under the
        // cap. With 2 players at tick 1200 (tier 2), 4 guards are requested and up to 24 minus the
        // current mob count are allowed. A negative allowance spawns nothing. spawnDefenseGuard
        // can also return null, so a wave may come out smaller.
        if (site.ticks >= site.vaultNextShot) {
            int requested = Math.max(2, group.size() + defenseTier(site.ticks));
            int allowed = defenseCap(group.size()) - site.mobs.size();
            for (int i = 0; i < Math.min(requested, allowed); i++) {
                spawnDefenseGuard(level, site, group, i);
            }
            site.wave++;
            site.vaultNextShot = site.ticks + defenseInterval(site.ticks);
        }
        // A guard keeps its target only while that target is a live participant who is not
        // eliminated; otherwise it switches to the group member nearest to it by squared distance.
        for (java.util.UUID id : site.mobs) {
            if (level.getEntity(id) instanceof Mob mob && mob.isAlive()) {
                net.minecraft.world.entity.LivingEntity current = mob.getTarget();
                if (!(current instanceof ServerPlayer player
                        && player.isAlive()
                        && site.participants.contains(player.getUUID())
                        && !site.eliminated.contains(player.getUUID()))) {
                    ServerPlayer nearest = group.stream()
                            .min(java.util.Comparator.comparingDouble(mob::distanceToSqr))
                            .orElse(null);
                    mob.setTarget(nearest);
                }
            }
        }
        // Once per second. The remaining time is rounded up: at tick 3581, (3600-3581+19)/20 = 1
        // second. The shown progress is capped at 90.
        if (site.ticks % 20 == 0) {
            VaultTrial.tell(level, site, (held ? "Vault defense " : "Return to the marked vault circle — ")
                    + Math.min(90, site.puzzle / 20) + "/90s • "
                    + Math.max(0, (DEFENSE_LIMIT - site.ticks + 19) / 20) + "s remaining • Guards "
                    + site.mobs.size());
            ChallengeData.get(level.getServer()).setDirty();
        }
    }

    /**
     * Tries up to 16 points on a circle of radius 29 around the origin, at the origin's height.
     * The wave number turns the start angle by about 137.5 degrees each time, the guard index by
     * 1.7 rad, and each retry by 0.53 rad. Returns null when the group is empty, the cap is
     * reached, no point qualifies or the spawn fails.
     */
    public static Mob spawnDefenseGuard(ServerLevel level, ChallengeData.Site site, List<ServerPlayer> group, int index) {
        if (group.isEmpty() || site.mobs.size() >= defenseCap(group.size())) {
            return null;
        }
        BlockPos spawn = null;
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = site.wave * 2.399963 + index * 1.7 + attempt * 0.53;
            BlockPos pos = site.origin.offset((int) Math.round(Math.cos(angle) * 29.0), 0,
                    (int) Math.round(Math.sin(angle) * 29.0));
            net.minecraft.world.phys.Vec3 feet = net.minecraft.world.phys.Vec3.atBottomCenterOf(pos);
            // The chunk must be loaded and the block below must have a sturdy top. A 0.7 by 1.95
            // box standing on the point must be free. No player may be within 8 blocks (squared
            // distance 64), so guards do not appear on top of the team.
            if (level.hasChunkAt(pos)
                    && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP)
                    && level.noCollision(new net.minecraft.world.phys.AABB(
                            feet.x - 0.35,
                            feet.y,
                            feet.z - 0.35,
                            feet.x + 0.35,
                            feet.y + 1.95,
                            feet.z + 0.35))
                    && group.stream().noneMatch(player -> player.position().distanceToSqr(feet) < 64.0)) {
                spawn = pos;
                break;
            }
        }
        if (spawn == null) {
            return null;
        }
        // Every third guard by (wave + index) is a skeleton archer and the rest are husks. For
        // example, wave 1 with index 2 gives 3 mod 3 = 0, an archer.
        boolean archer = Math.floorMod(site.wave + index, 3) == 0;
        Mob mob = VaultTrial.spawn(level, site, archer ? EntityTypes.SKELETON : EntityTypes.HUSK, spawn,
                "defender", index, false);
        if (mob == null) {
            return null;
        }
        int tier = defenseTier(site.ticks);
        equipDefense(mob, tier, archer);
        // Health grows with the tier, from 24 at tier 0 to 40 at tier 4. setHealth follows so the
        // guard starts full at the new maximum.
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(24 + tier * 4);
        mob.setHealth(mob.getMaxHealth());
        // Initial targets rotate through the group by (wave + index), spreading guards across
        // players; tickDefense later retargets only guards whose target is invalid.
        mob.setTarget(group.get(Math.floorMod(site.wave + index, group.size())));
        return mob;
    }

    /**
     * Tier selects the armor row: leather, chainmail, iron, iron, diamond. Tiers 2 and 3 therefore
     * wear the same armor. Drop chances are zeroed for every slot first, so neither armor nor
     * weapons drop. The weapon choice gets two independent 0–99 rolls from the mob's random
     * source.
     */
    public static void equipDefense(Mob mob, int tier, boolean archer) {
        tier = Math.clamp(tier, 0, 4);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            mob.setDropChance(slot, 0.0f);
        }
        net.minecraft.world.item.Item[][] sets = {
                {Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS},
                {Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS},
                {Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS},
                {Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS},
                {Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS}
        };
        EquipmentSlot[] slots = {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        };
        for (int i = 0; i < slots.length; i++) {
            mob.setItemSlot(slots[i], new ItemStack(sets[tier][i]));
            mob.setDropChance(slots[i], 0.0f);
        }
        TrialEquipment.weapon(mob, archer, mob.getRandom().nextInt(100), mob.getRandom().nextInt(100));
    }

    /**
     * Time limit in ticks for the current stage. Stage 0 (defense) is 3600, stages 1 and 2 are
     * 1800 (90 s), and stage 3 is 2400 (2 min). Any later stage is 2400 before vaultPhase 4 and
     * 7200 (6 min) during the boss.
     */
    public static int limit(ChallengeData.Site site) {
        return site.stage == 0 ? DEFENSE_LIMIT : site.stage == 1 ? 1800 : site.stage == 2 ? 1800 : site.stage == 3 ? 2400 : site.vaultPhase < 4 ? 2400 : 7200;
    }

    /**
     * Half the alarm is taken off 120 ticks, with a floor of 80. Alarm 40 gives 100 and alarm 100
     * gives 70, which the floor raises to 80.
     */
    public static int mirrorInterval(ChallengeData.Site site) {
        return Math.max(80, 120 - site.vaultAlarm / 2);
    }

    /**
     * The three offsets, relative to room 0, are rotated by vaultVariant. With variant 1, index 0
     * takes the second offset {0, 4, -7}.
     */
    public static BlockPos mirrorPosition(ChallengeData.Site site, int index) {
        int[][] offsets = {{-7,2,-7},{0,4,-7},{7,3,-7}};
        int[] value = offsets[Math.floorMod(index + site.vaultVariant, 3)];
        return VaultTrial.room(site, 0).offset(value[0], value[1], value[2]);
    }

    public static BlockPos swapPad(ChallengeData.Site site, int index) {
        int[] point = PADS[site.vaultVariant][index];
        return site.origin.offset(point[0], 0, point[1]);
    }

    /**
     * The entry is the pad whose index equals vaultVariant, moved 2 blocks toward negative z.
     * Variant 1 uses pad (24, 13), giving origin + (24, 0, 11).
     */
    public static BlockPos swapEntry(ChallengeData.Site site) {
        return swapPad(site, site.vaultVariant).offset(0, 0, -2);
    }

    public static BlockPos duoPrey(ChallengeData.Site site) {
        return site.origin.offset(18, 0, 20);
    }

    /**
     * The pad due next is the number of bits set in site.mask plus the variant, mod 3. With
     * variant 2 and one bit set, that is 3 mod 3 = pad 0.
     */
    public static int nextSwap(ChallengeData.Site site) {
        return Math.floorMod(Integer.bitCount(site.mask) + site.vaultVariant, 3);
    }

    /**
     * Open for 60 ticks out of every 100, from tick 30 through 89 of each cycle.
     */
    public static boolean swapOpen(ChallengeData.Site site) {
        return site.ticks % 100 >= 30 && site.ticks % 100 < 90;
    }

    /**
     * index must be 0 to 2, because the array has only three entries; counter checks this before
     * calling.
     */
    public static BlockPos counterNode(ChallengeData.Site site, int index) {
        int[][] points = {{5,58},{31,58},{18,72}};
        return site.origin.offset(points[index][0], 0, points[index][1]);
    }

    /**
     * Both handlers scan every site but act only on active Usurper sites that are modern and not
     * in defense mode, which are the version-1 vaults.
     */
    public static void register() {
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, block) -> {
            if (!(entity.level() instanceof ServerLevel level) || taken <= 0.0f) {
                return;
            }
            for (ChallengeData.Site site : ChallengeData.get(level.getServer()).sites.values()) {
                if (site.kind != ChallengeKind.USURPER || !site.active || !modern(site) || defense(site)) {
                    continue;
                }
                // Any damage to a participant from a source with an attacking entity adds 6 alarm.
                // Damage with no entity behind it, such as falling, does not.
                if (entity instanceof ServerPlayer player
                        && site.participants.contains(player.getUUID())
                        && source.getEntity() != null) {
                    mistake(level, site, 6);
                }
                // Once the boss drops to or below the current threshold in phase 0 or 1,
                // nextBossPhase resets its health to that threshold, so extra damage does not
                // carry over. In phase 0, a hit leaving 110 health sets it back to 120 and moves
                // to phase 1.
                if (entity.getUUID().equals(site.boss) && site.vaultBossPhase < 2 && entity.getHealth() <= threshold(site)) {
                    nextBossPhase(level, site, entity);
                }
            }
        });
        // Returning false cancels the death. A killing blow in boss phase 0 or 1 therefore
        // advances the phase instead; only in phase 2 can the boss die.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (!(entity.level() instanceof ServerLevel level)) {
                return true;
            }
            for (ChallengeData.Site site : ChallengeData.get(level.getServer()).sites.values()) {
                if (site.kind == ChallengeKind.USURPER && site.active && modern(site) && !defense(site) && entity.getUUID().equals(site.boss) && site.vaultBossPhase < 2) {
                    nextBossPhase(level, site, entity);
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * The alarm is clamped to 0–100, and the tick is recorded so ambient can grant a reward only
     * after 600 ticks with no mistakes. The warning appears only when the value moves into a
     * different band of 25. Going from 20 to 26 announces; going from 26 to 32 does not.
     */
    public static void mistake(ServerLevel level, ChallengeData.Site site, int amount) {
        int old = site.vaultAlarm;
        site.vaultAlarm = Math.clamp(old + amount, 0, 100);
        site.vaultLastMistake = site.ticks;
        if (old / 25 != site.vaultAlarm / 25) {
            VaultTrial.tell(level, site, "Vault alarm " + site.vaultAlarm + "/100 — faster hazards and extra guards. Clean objectives lower it.");
        }
        ChallengeData.get(level.getServer()).setDirty();
    }

    /**
     * Takes 10 off the alarm, never going below 0.
     */
    public static void reward(ServerLevel level, ChallengeData.Site site) {
        site.vaultAlarm = Math.max(0, site.vaultAlarm - 10);
        ChallengeData.get(level.getServer()).setDirty();
    }

    /**
     * Rebuilds the version-1 arena. Flag 2 in setBlock sends changes to clients without neighbour
     * block updates. The magma floor is laid before the 5×5 calcite under each pad, so the pads
     * overwrite magma rather than the reverse.
     */
    public static void prepare(ServerLevel level, ChallengeData.Site site) {
        clearMirrorWarnings(level, site);
        for (int x = 8; x <= 28; x++) {
            for (int z = 7; z <= 29; z++) {
                level.setBlock(site.origin.offset(x, -1, z), Blocks.MAGMA_BLOCK.defaultBlockState(), 2);
            }
        }
        for (int i = 0; i < 3; i++) {
            BlockPos pad = swapPad(site, i);
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    level.setBlock(pad.offset(x, -1, z), Blocks.CALCITE.defaultBlockState(), 2);
                }
            }
        }
        // Fills a quartz column under each mirror position, from the origin's height up to just
        // below it.
        for (int i = 0; i < 3; i++) {
            BlockPos at = mirrorPosition(site, i);
            for (int y = site.origin.getY(); y < at.getY(); y++) {
                level.setBlock(new BlockPos(at.getX(), y, at.getZ()), Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState(), 2);
            }
        }
        // Clears every chiseled quartz block in this zone before placing three 3-high pillars at x
        // = -23, -18 and -13. Their z is 15, 18 or 21, chosen by variant, so pillars from an
        // earlier variant do not remain.
        for (int x = -24; x <= -12; x++) {
            for (int z = 12; z <= 24; z++) {
                for (int y = 0; y < 4; y++) {
                    if (level.getBlockState(site.origin.offset(x, y, z)).is(Blocks.CHISELED_QUARTZ_BLOCK)) {
                        level.setBlock(site.origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            int x = -23 + i * 5;
            int z = 15 + Math.floorMod(i + site.vaultVariant, 3) * 3;
            for (int y = 0; y < 3; y++) {
                level.setBlock(site.origin.offset(x, y, z), Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState(), 2);
            }
        }
        // Clears two strips of blocks 6 above the origin, one running east–west and one
        // north–south, both north of the origin.
        for (int x = 8; x <= 28; x++) {
            for (int z = -21; z <= -15; z++) {
                level.setBlock(site.origin.offset(x, 6, z), Blocks.AIR.defaultBlockState(), 2);
            }
        }

        for (int x = 15; x <= 21; x++) {
            for (int z = -29; z <= -7; z++) {
                level.setBlock(site.origin.offset(x, 6, z), Blocks.AIR.defaultBlockState(), 2);
            }
        }
        restorePlatforms(level, site);
    }

    /**
     * Turns any orange concrete that mirrorHazard left on room 0's floor back into smooth quartz.
     * The 15×13 area covers every row mirrorHazard can mark.
     */
    public static void clearMirrorWarnings(ServerLevel level, ChallengeData.Site site) {
        BlockPos center = VaultTrial.room(site, 0);
        for (int x = -7; x <= 7; x++) {
            for (int z = -6; z <= 6; z++) {
                BlockPos at = center.offset(x, -1, z);
                if (level.getBlockState(at).is(Blocks.CONCRETE.pick(DyeColor.ORANGE))) {
                    level.setBlock(at, Blocks.SMOOTH_QUARTZ.defaultBlockState(), 2);
                }
            }
        }
    }

    /**
     * Fills the 3×3×3 cube around an island centre, one layer below and one above the origin's
     * height. The top layer is chiseled quartz and the lower two are obsidian, or all air when
     * present is false.
     */
    private static void platform(ServerLevel level, ChallengeData.Site site, int index, boolean present) {
        int[] p = ISLANDS[index];
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = -1; y <= 1; y++) {
                    level.setBlock(site.origin.offset(p[0] + x, y, p[1] + z), (present ? (y == 1 ? Blocks.CHISELED_QUARTZ_BLOCK : Blocks.OBSIDIAN) : Blocks.AIR).defaultBlockState(), 2);
                }
            }
        }
    }

    /**
     * Zeroes every collapse timer so platforms treats each island as standing again.
     */
    public static void restorePlatforms(ServerLevel level, ChallengeData.Site site) {
        for (int i = 0; i < ISLANDS.length; i++) {
            platform(level, site, i, true);
        }
        java.util.Arrays.fill(site.vaultCollapse, 0);
    }

    public static void platforms(ServerLevel level, ChallengeData.Site site, List<ServerPlayer> group) {
        // Collapse timer: 0 = standing, positive = tick it falls, negative = tick it returns
        for (int i = 1; i < ISLANDS.length; i++) {
            int[] p = ISLANDS[i];
            int timer = site.vaultCollapse[i];
            // Starting at index 1 keeps the start island permanent. A standing island arms when a
            // player is within 1.8 blocks of its centre on x and z and below 3.2 above the origin.
            // Stepping on at tick 100 makes it fall at tick 160, and it then returns at tick 360
            // (stored as -360).
            if (timer == 0 && group.stream().anyMatch(player -> Math.abs(player.getX() - site.origin.getX() - p[0] - 0.5) < 1.8 && Math.abs(player.getZ() - site.origin.getZ() - p[1] - 0.5) < 1.8 && player.getY() < site.origin.getY() + 3.2)) {
                site.vaultCollapse[i] = site.ticks + 60;
                VaultTrial.tell(level, site, "This island collapses in 3 seconds. Keep moving!");
            } else if (timer > 0) {
                if (site.ticks % 10 == 0) {
                    level.sendParticles(ParticleTypes.FLAME, site.origin.getX() + p[0] + 0.5, site.origin.getY() + 2, site.origin.getZ() + p[1] + 0.5, 6, 1.0, 0.0, 1.0, 0.01);
                }
                if (site.ticks >= timer) {
                    platform(level, site, i, false);
                    site.vaultCollapse[i] = -(site.ticks + 200);
                }
            } else if (timer < 0 && site.ticks >= -timer) {
                platform(level, site, i, true);
                site.vaultCollapse[i] = 0;
            }
        }
        // Falling more than 3 blocks below the origin counts as a 12-point mistake. It deals 6
        // magic damage, ends grappling and returns the player to the start island.
        for (ServerPlayer player : group) {
            if (player.getY() < site.origin.getY() - 3) {
                mistake(level, site, 12);
                player.hurtServer(level, player.damageSources().magic(), 6.0f);
                com.symetec.crystalbound.power.AdventurePowers.end(player, Power.GRAPPLE);
                VaultTrial.move(player, site.origin.offset(11, 2, -10));
            }
        }
    }

    /**
     * Moves mobs along set paths by direct repositioning instead of AI. Swap guards circle their
     * pad at radius 0.8, with each index offset by 29 ticks and the direction reversed in variant
     * 1. The guard for the next swap pad emits END_ROD particles while the swap window is open and
     * SMOKE otherwise.
     */
    public static void patrol(ServerLevel level, ChallengeData.Site site) {
        for (java.util.UUID id : site.mobs) {
            if (!(level.getEntity(id) instanceof Mob mob) || !mob.isAlive()) {
                continue;
            }
            int index = roleIndex(mob, "swap");
            if (index >= 0) {
                BlockPos pad = swapPad(site, index);
                double angle = (site.ticks + index * 29) / 35.0 * (site.vaultVariant == 1 ? -1 : 1);
                moveMob(level, mob, net.minecraft.world.phys.Vec3.atBottomCenterOf(pad).add(Math.sin(angle) * 0.8, 0.0, Math.cos(angle) * 0.8));
                if (index == nextSwap(site) && site.ticks % 10 == 0) {
                    level.sendParticles(swapOpen(site) ? ParticleTypes.END_ROD : ParticleTypes.SMOKE, mob.getX(), mob.getY() + 2.2, mob.getZ(), 4, 0.15, 0.1, 0.15, 0.01);
                }
            } else if (mob.entityTags().stream().anyMatch(tag -> tag.startsWith("cbvault:prey:"))) {
                double angle = (site.ticks + Math.floorMod(mob.getUUID().hashCode(), 80)) / 90.0;
                BlockPos center = site.stage == 3 ? VaultTrial.room(site, 3) : duoPrey(site);
                net.minecraft.world.phys.Vec3 desired = net.minecraft.world.phys.Vec3.atBottomCenterOf(center).add(Math.cos(angle) * (site.stage == 3 ? 6 : 1), 0.0, Math.sin(angle) * (site.stage == 3 ? 6 : 1));
                net.minecraft.world.phys.Vec3 d = desired.subtract(mob.position());
                moveMob(level, mob, mob.position().add(d.normalize().scale(Math.min(0.075, d.length()))));
            }
        }
    }

    /**
     * The move happens only if the shifted bounding box is free; otherwise the mob stays put that
     * tick. Zeroing velocity stops the mob's own momentum from carrying it off the path.
     */
    private static void moveMob(ServerLevel level, Mob mob, net.minecraft.world.phys.Vec3 at) {
        if (level.noCollision(mob, mob.getBoundingBox().move(at.subtract(mob.position())))) {
            mob.setPos(at);
            mob.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        }
    }

    /**
     * Returns the first i from 0 to 2 with a tag of the form cbvault:<role>:<i>, or -1 for null or
     * no match. Indices above 2 are never found.
     */
    public static int roleIndex(net.minecraft.world.entity.Entity mob, String role) {
        if (mob == null) {
            return -1;
        }
        for (int i = 0; i < 3; i++) {
            if (mob.entityTags().contains("cbvault:" + role + ":" + i)) {
                return i;
            }
        }
        return -1;
    }

    public static void ambient(ServerLevel level, ChallengeData.Site site, List<ServerPlayer> group) {
        // Every 600 ticks, if the last mistake was at least 600 ticks earlier, the alarm drops by
        // 10.
        if (site.ticks > 0 && site.ticks % 600 == 0 && site.ticks - site.vaultLastMistake >= 600) {
            reward(level, site);
        }
        // At alarm 75 or more, every 400 ticks, one extra husk may appear while fewer than two
        // alarm-tagged guards are found among site.mobs. It spawns 5 blocks east and 3 south of
        // the first group member and targets that member. The spawn needs a block below with a
        // collision shape and a free 0.6×2 space.
        if (site.vaultAlarm >= 75 && site.ticks % 400 == 0 && site.mobs.stream().filter(id -> level.getEntity(id) != null && level.getEntity(id).entityTags().contains("cbvault:alarm")).count() < 2) {
            BlockPos center = group.getFirst().blockPosition();
            BlockPos at = center.offset(5, 0, 3);
            if (!level.getBlockState(at.below()).getCollisionShape(level, at.below()).isEmpty() && level.noCollision(new net.minecraft.world.phys.AABB(at.getX() + 0.2, at.getY(), at.getZ() + 0.2, at.getX() + 0.8, at.getY() + 2, at.getZ() + 0.8))) {
                Mob guard = VaultTrial.spawn(level, site, EntityTypes.HUSK, at, "alarm", 0, false);
                if (guard != null) {
                    guard.addTag("cbvault:alarm");
                    guard.setTarget(group.getFirst());
                }
            }
        }
        // 400 ticks is 20 seconds. The warning fires once, on the exact tick, and not while the
        // site is waiting.
        if (!site.waiting && site.ticks == limit(site) - 400) {
            VaultTrial.tell(level, site, "Twenty seconds remain. Finish the objective!");
        }
    }

    /**
     * Each cycle of period ticks marks one floor row of room 0 orange at phase 60 and resets it at
     * phase 100 and again at 110. At 100, players standing on it take the hit. Because the alarm
     * is at most 100, the period runs from 200 at alarm 0 down to 150.
     */
    public static void mirrorHazard(ServerLevel level, ChallengeData.Site site, List<ServerPlayer> group) {
        int period = Math.max(120, 200 - site.vaultAlarm / 2);
        int phase = site.ticks % period;
        BlockPos center = VaultTrial.room(site, 0);
        // The row moves 3 steps per cycle through z = -6 to 6, offset by the variant. With variant
        // 0, cycle 2 gives 6 mod 13 - 6 = row 0.
        int line = Math.floorMod(site.ticks / period * 3 + site.vaultVariant, 13) - 6;
        if (phase == 60 || phase == 100 || phase == 110) {
            for (int x = -7; x <= 7; x++) {
                level.setBlock(center.offset(x, -1, line), phase == 60 ? Blocks.CONCRETE.pick(DyeColor.ORANGE).defaultBlockState() : Blocks.SMOOTH_QUARTZ.defaultBlockState(), 3);
            }
            if (phase == 100) {
                for (ServerPlayer player : group) {
                    // A player is hit if they are lower than 1 block above the origin and within
                    // 0.8 of the row's centre on z. Each hit adds 8 alarm and deals 4 magic
                    // damage.
                    if (player.getY() < site.origin.getY() + 1 && Math.abs(player.getZ() - center.getZ() - line - 0.5) < 0.8) {
                        mistake(level, site, 8);
                        player.hurtServer(level, player.damageSources().magic(), 4.0f);
                    }
                }
            }
        }
    }

    /**
     * Starts a duo phase. vaultPhase 0 becomes 1; any other value is kept, so duoComplete can set
     * 2 before calling. Progress counters are reset, and players lose tethers and active powers
     * before receiving the two-power loadout for the phase. Phase 1 players start on the first
     * island, and phase 2 players start at the swap entry.
     */
    public static void enterDuo(ServerLevel level, ChallengeData.Site site, List<ServerPlayer> group) {
        site.vaultPhase = site.vaultPhase == 0 ? 1 : site.vaultPhase;
        site.waiting = false;
        site.mask = 0;
        site.puzzle = 0;
        site.ticks = 0;
        site.vaultNextShot = VaultTrial.MIRROR_FIRE_PHASE;
        site.vaultShot = 0;
        site.vaultLastMistake = 0;
        restorePlatforms(level, site);
        for (ServerPlayer player : group) {
            HarpoonTether.remove(player);
            com.symetec.crystalbound.power.AdventurePowers.remove(player);
            CrystalProjectiles.end(player, Power.MIRROR);
            PowerService.state(player).trialLoadout(site.vaultPhase == 1 ? new Power[]{Power.MIRROR, Power.GRAPPLE} : new Power[]{Power.SWAP, Power.SIPHON});
            VaultTrial.move(player, site.vaultPhase == 1 ? site.origin.offset(11, 2, -10) : swapEntry(site));
            VaultTrial.refresh(player);
        }
        if (site.vaultPhase == 1) {
            // Builds two 3-high quartz pillars at (9, -27) and (25, -9). Each gets a mirror
            // skeleton 3 blocks above the origin, on top of its pillar, with health set to 8.
            for (int i = 0; i < 2; i++) {
                BlockPos at = site.origin.offset(i == 0 ? 9 : 25, 3, i == 0 ? -27 : -9);
                for (int y = 0; y < 3; y++) {
                    level.setBlock(at.atY(site.origin.getY() + y), Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState(), 2);
                }
                Mob mob = VaultTrial.spawn(level, site, EntityTypes.SKELETON, at, "mirror", i, true);
                if (mob != null) {
                    mob.setHealth(8.0f);
                }
            }
        } else {
            // Phase 2 puts one swap zombie on each pad and a 100-health husk prey on a 3×3 calcite
            // patch at duoPrey.
            for (int i = 0; i < 3; i++) {
                VaultTrial.spawn(level, site, EntityTypes.ZOMBIE, swapPad(site, i), "swap", i, true);
            }
            BlockPos at = duoPrey(site);
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    level.setBlock(at.offset(x, -1, z), Blocks.CALCITE.defaultBlockState(), 2);
                }
            }
            Mob prey = VaultTrial.spawn(level, site, EntityTypes.HUSK, at, "prey", 0, true);
            if (prey != null) {
                prey.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
                prey.setHealth(100.0f);
            }
        }
        VaultTrial.tell(level, site, VaultTrial.objective(site));
        ChallengeData.get(level.getServer()).setDirty();
    }

    /**
     * Removes every listed mob, then every projectile in the site bounds that carries the site's
     * mob tag, which includes the boss's mirror shots, and lowers the alarm. After phase 1 it goes
     * straight into phase 2. After phase 2 it sets phase 3 and waiting, clears loadouts, heals and
     * feeds players, and offers them crystal choices.
     */
    public static void duoComplete(ServerLevel level, ChallengeData.Site site, List<ServerPlayer> group) {
        for (java.util.UUID id : new ArrayList<>(site.mobs)) {
            Entity mob = level.getEntity(id);
            if (mob != null) {
                mob.discard();
            }
        }
        site.mobs.clear();
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, ChallengeService.bounds(site))) {
            if (projectile.entityTags().contains(site.mobTag())) {
                projectile.discard();
            }
        }
        reward(level, site);
        if (site.vaultPhase == 1) {
            site.vaultPhase = 2;
            enterDuo(level, site, group);
            return;
        }
        site.vaultPhase = 3;
        site.waiting = true;
        site.mask = 0;
        site.puzzle = 0;
        site.ticks = 0;
        for (ServerPlayer player : group) {
            HarpoonTether.remove(player);
            com.symetec.crystalbound.power.AdventurePowers.remove(player);
            PowerService.state(player).trialLoadout();
            VaultTrial.move(player, VaultTrial.room(site, 4).offset(0, 0, 6));
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(5.0f);
            VaultTrial.refresh(player);
            VaultNetwork.offer(player, site, true);
        }
        restorePlatforms(level, site);
        VaultTrial.tell(level, site, "Mastery complete. Choose TWO crystals. The Curator will steal one at a time.");
    }

    /**
     * Starts the boss fight. If the evoker cannot spawn, the challenge fails at once. Otherwise
     * the three seal nodes are placed unlit, the first power is stolen, and players are moved 6
     * blocks south of the boss spot.
     */
    public static void beginBoss(ServerLevel level, ChallengeData.Site site, List<ServerPlayer> group) {
        site.vaultPhase = 4;
        site.waiting = false;
        site.vaultExposeUntil = 0;
        site.vaultBossPhase = 0;
        site.vaultCounter = 0;
        site.ticks = 0;
        Mob boss = VaultTrial.spawn(level, site, EntityTypes.EVOKER, VaultTrial.room(site, 4), "curator", 0, true);
        if (boss == null) {
            ChallengeService.fail(level, site, "The Curator could not enter. Your crystals have been restored.");
            return;
        }
        site.boss = boss.getUUID();
        boss.setCustomName(net.minecraft.network.chat.Component.literal("The Curator of Stolen Powers"));
        boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(BOSS_HEALTH);
        boss.setHealth(BOSS_HEALTH);
        for (int i = 0; i < 3; i++) {
            level.setBlock(counterNode(site, i), ChallengeBlocks.NODES.get(site.kind).defaultBlockState().setValue(ChallengeBlocks.INDEX, i), 3);
        }
        steal(level, site, boss);
        for (ServerPlayer player : group) {
            VaultTrial.move(player, VaultTrial.room(site, 4).offset(0, 0, 6));
            VaultTrial.refresh(player);
            VaultNetwork.offer(player, site, false);
        }
    }

    /**
     * vaultStolen is an index into VaultTrial.POWERS, or negative when nothing is stolen.
     */
    public static Power stolenPower(ChallengeData.Site site) {
        return site.vaultStolen < 0 ? null : VaultTrial.POWERS[site.vaultStolen];
    }

    /**
     * Takes the choice mask of the first entry the vaultChoices map yields, or 3 when it is empty.
     * Bits 0–3 mark chosen powers; 1 << i binds tighter than &. Any mask without exactly two bits
     * falls back to powers 0 and 1. Phase 0 steals the first choice, phase 1 the second and phase
     * 2 the first again. A mask of 10 (bits 1 and 3) in phase 1 steals power 3.
     */
    private static void steal(ServerLevel level, ChallengeData.Site site, net.minecraft.world.entity.LivingEntity boss) {
        int mask = site.vaultChoices.values().stream().findFirst().orElse(3);
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            if ((mask & 1 << i) != 0) {
                selected.add(i);
            }
        }
        if (selected.size() != 2) {
            selected.clear();
            selected.add(0);
            selected.add(1);
        }
        site.vaultStolen = selected.get(site.vaultBossPhase % selected.size());
        site.vaultCounter = 0;
        site.vaultExposeUntil = 0;
        boss.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(CrystalItems.CRYSTALS.get(stolenPower(site))));
        for (int i = 0; i < 3; i++) {
            level.setBlock(counterNode(site, i), ChallengeBlocks.NODES.get(site.kind).defaultBlockState().setValue(ChallengeBlocks.INDEX, i), 3);
        }
        // Every site player loses the stolen power's benefits and gets a recomputed loadout.
        for (ServerPlayer player : VaultTrial.players(level, site)) {
            UsurperPower.stopBenefits(player, stolenPower(site), false);
            PowerService.state(player).trialLoadout(VaultTrial.loadout(site, player.getUUID()));
            VaultTrial.refresh(player);
        }
        VaultTrial.tell(level, site, "The Curator stole " + stolenPower(site).id() + ". Touch the two flashing seals in order to reclaim it.");
    }

    /**
     * Phase 0 gives 120, phase 1 gives 60 and phase 2 gives 0.
     */
    private static float threshold(ChallengeData.Site site) {
        return BOSS_HEALTH * (2 - site.vaultBossPhase) / 3.0f;
    }

    /**
     * The threshold is read before the phase increments, so health is set to the boundary just
     * crossed: phase 0 sets 120, then becomes phase 1.
     */
    private static void nextBossPhase(ServerLevel level, ChallengeData.Site site, net.minecraft.world.entity.LivingEntity boss) {
        float hp = threshold(site);
        site.vaultBossPhase++;
        boss.setHealth(hp);
        steal(level, site, boss);
        ChallengeData.get(level.getServer()).setDirty();
    }

    /**
     * The boss can be hurt only in phase 4, with nothing stolen and the exposure window still
     * open.
     */
    public static boolean canHurtBoss(ChallengeData.Site site) {
        return !defense(site) && modern(site) && site.vaultPhase == 4 && site.vaultStolen < 0 && site.vaultExposeUntil > site.ticks;
    }

    /**
     * The player must be within 4 blocks (squared 16) of the node's centre. The expected seal is
     * (boss phase + seals lit) mod 3: phase 0 needs 0 then 1, phase 1 needs 1 then 2, and phase 2
     * needs 2 then 0. A wrong or repeated touch adds 8 alarm. The second correct seal ends the
     * theft and exposes the boss for 200 ticks (10 s). Only the touching player's loadout is
     * refreshed here.
     */
    public static void counter(ServerPlayer player, ChallengeData.Site site, int index) {
        if (site.vaultPhase != 4 || site.vaultStolen < 0 || index < 0 || index > 2 || player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(counterNode(site, index))) > 16.0) {
            return;
        }
        int next = Math.floorMod(site.vaultBossPhase + Integer.bitCount(site.vaultCounter), 3);
        if (index != next) {
            mistake(player.level(), site, 8);
            ChallengeService.message(player, "Touch the flashing seal first.");
            return;
        }
        site.vaultCounter |= 1 << index;
        player.level().setBlock(counterNode(site, index), ChallengeBlocks.NODES.get(site.kind).defaultBlockState().setValue(ChallengeBlocks.INDEX, index).setValue(ChallengeBlocks.LIT, true), 3);
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.6f, 1.2f);
        if (Integer.bitCount(site.vaultCounter) == 2) {
            site.vaultStolen = -1;
            site.vaultExposeUntil = site.ticks + 200;
            reward(player.level(), site);
            PowerService.state(player).trialLoadout(VaultTrial.loadout(site, player.getUUID()));
            VaultTrial.refresh(player);
            ChallengeService.message(player, "Crystal reclaimed! The Curator is vulnerable for 10 seconds.");
        }
        ChallengeData.get(player.level().getServer()).setDirty();
    }

    /**
     * Does nothing while the boss is missing or dead. When exposure ends with nothing stolen,
     * steal runs again; in the same boss phase it takes the same power. Only the first group
     * member is targeted. The attack runs on a 120-tick cycle, with a particle line and a warning
     * from phase 40 to 59.
     */
    public static void bossTick(ServerLevel level, ChallengeData.Site site, List<ServerPlayer> group) {
        if (!(level.getEntity(site.boss) instanceof net.minecraft.world.entity.LivingEntity boss) || !boss.isAlive()) {
            return;
        }
        if (site.vaultStolen < 0 && site.ticks >= site.vaultExposeUntil) {
            steal(level, site, boss);
        }
        ServerPlayer player = group.getFirst();
        Power power = stolenPower(site);
        int phase = site.ticks % 120;
        if (power != null) {
            int next = Math.floorMod(site.vaultBossPhase + Integer.bitCount(site.vaultCounter), 3);
            if (site.ticks % 10 == 0) {
                net.minecraft.world.phys.Vec3 at = net.minecraft.world.phys.Vec3.atCenterOf(counterNode(site, next)).add(0.0, 1.0, 0.0);
                level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 5, 0.2, 0.2, 0.2, 0.01);
            }
            if (site.ticks % 5 == 0) {
                net.minecraft.core.particles.DustParticleOptions dust = new net.minecraft.core.particles.DustParticleOptions(power.color, 1.1f);
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4.0 + site.ticks * 0.06;
                    level.sendParticles(dust, boss.getX() + Math.cos(angle), boss.getY() + 1.2, boss.getZ() + Math.sin(angle), 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
            if (phase >= 40 && phase < 60 && site.ticks % 5 == 0) {
                line(level, boss.getBoundingBox().getCenter(), player.getBoundingBox().getCenter(), power.color);
                if (phase == 40) {
                    VaultTrial.tell(level, site, "Stolen " + power.id() + " attack incoming — move or take cover!");
                }
            }
            // The strike lands at phase 60 if AdventurePowers.clear holds between the boss's eyes
            // and the player. Mirror fires an arrow at speed 1.8. Grapple pulls the player toward
            // the boss at 1.15 with 0.2 lift. Swap trades places only if both bounding boxes fit
            // at the other's spot. Any other power drains 3 health into 2 boss healing.
            if (phase == 60 && AdventurePowers.clear(player, boss.getEyePosition(), player.getBoundingBox().getCenter())) {
                if (power == Power.MIRROR) {
                    shoot(level, site, boss, player, 1.8f);
                } else if (power == Power.GRAPPLE) {
                    AdventurePowers.velocity(player, boss.position().subtract(player.position()).normalize().scale(1.15).add(0, 0.2, 0));
                } else if (power == Power.SWAP) {
                    net.minecraft.world.phys.Vec3 old = player.position();
                    if (level.noCollision(player, player.getBoundingBox().move(boss.position().subtract(old))) && level.noCollision(boss, boss.getBoundingBox().move(old.subtract(boss.position())))) {
                        player.teleportTo(boss.getX(), boss.getY(), boss.getZ());
                        boss.setPos(old);
                        player.resetFallDistance();
                    }
                } else {
                    player.hurtServer(level, player.damageSources().magic(), 3.0f);
                    boss.heal(2.0f);
                    line(level, boss.getEyePosition(), player.getBoundingBox().getCenter(), 0xFF4444);
                }
            }
        }
        // Every 100 ticks, a player within 3 blocks (squared 9) takes 6 melee damage.
        if (site.ticks % 100 == 0 && player.distanceToSqr(boss) < 9.0) {
            player.hurtServer(level, player.damageSources().mobAttack(boss), 6.0f);
        }
    }

    /**
     * Aims with ArrowFlight.direction from the source's eyes to the player's centre and fires with
     * no spread. The site mob tag lets duoComplete remove leftover arrows, and pickup is
     * disallowed.
     */
    public static void shoot(ServerLevel level, ChallengeData.Site site, net.minecraft.world.entity.LivingEntity source, ServerPlayer player, float speed) {
        net.minecraft.world.phys.Vec3 at = source.getEyePosition();
        net.minecraft.world.phys.Vec3 d = ArrowFlight.direction(at, player.getBoundingBox().getCenter(), speed, false);
        Arrow arrow = new Arrow(level, at.x, at.y, at.z, new ItemStack(Items.ARROW), null);
        arrow.setOwner(source);
        arrow.setBaseDamage(4.0);
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        arrow.addTag(site.mobTag());
        arrow.addTag("cbvault:mirror-shot");
        arrow.shoot(d.x, d.y, d.z, speed, 0.0f);
        level.addFreshEntity(arrow);
        level.playSound(null, source.blockPosition(), SoundEvents.SKELETON_SHOOT, SoundSource.HOSTILE, 0.5f, 0.8f);
    }

    /**
     * Draws 13 evenly spaced dust points from a to b, both ends included.
     */
    private static void line(ServerLevel level, net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b, int color) {
        net.minecraft.core.particles.DustParticleOptions dust = new net.minecraft.core.particles.DustParticleOptions(color, 1.0f);
        for (int i = 0; i <= 12; i++) {
            net.minecraft.world.phys.Vec3 p = a.lerp(b, i / 12.0);
            level.sendParticles(dust, p.x, p.y, p.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }
}
