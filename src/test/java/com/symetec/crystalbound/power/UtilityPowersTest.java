package com.symetec.crystalbound.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.symetec.crystalbound.item.CrystalItems;
import com.symetec.crystalbound.network.PowerNetwork;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.impl.launch.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job S7, the powers that UtilityPowers.activate dispatches: each equipped (ActionPayload 1), activated (ActionPayload 3), ticked. */
class UtilityPowersTest {
    private static Host host;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        host = Host.start(true);
        player = host.join("Alex");
        for (int x = -12; x <= 12; x++)
            for (int z = -12; z <= 12; z++) player.level().setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Back on the floor at the origin, looking along +Z; slot 1 emptied. */
    @BeforeEach
    void reset() {
        player.snapTo(0.5, 64, 0.5, 0, 0);
        player.setOnGround(true);
        takeOut();
        for (var entity : player.level().getAllEntities()) if (entity != player) entity.discard();
    }

    /** Takes the crystal out of slot 1 with a severance shard (ActionPayload 2). */
    private static void takeOut() {
        Power held = PowerService.state(player).get(0);
        if (held != null) {
            player.getInventory().add(new ItemStack(CrystalItems.SEVERANCE_SHARD));
            send(2, held);
        }
    }

    private static void send(int action, Power power) {
        ClientPlayNetworking.send(new PowerNetwork.ActionPayload(action, 0, power.ordinal()));
        host.tick();
    }

    /** Equips the power's crystal into slot 1 from the main hand. */
    private static void equip(Power power) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CrystalItems.CRYSTALS.get(power)));
        send(1, power);
        assertEquals(power, PowerService.state(player).get(0));
    }

    private static void use(Power power) {
        equip(power);
        send(3, power);
    }

    private static boolean cooling(Power power) {
        return PowerService.state(player).remaining(power, host.server.overworld().getGameTime()) > 0;
    }

    private static Monster zombie(double x, double y, double z) {
        Monster mob = (Monster) EntityTypes.ZOMBIE.create(player.level(), EntitySpawnReason.EVENT);
        mob.snapTo(x, y, z);
        player.level().addFreshEntity(mob);
        return mob;
    }

    @Test
    void shatterFracturesOnTheNextMeleeHit() {
        Monster mob = zombie(0.5, 64, 2);
        use(Power.SHATTER);
        assertTrue(UtilityPowers.shatterReady(player));
        player.attack(mob);
        assertTrue(mob.hasEffect(UtilityPowers.FRACTURED));
        assertFalse(UtilityPowers.shatterReady(player), "spent");
    }

    @Test
    void swapTradesPlacesWithTheTarget() {
        Monster mob = zombie(0.5, 64, 6.5);
        use(Power.SWAP);
        assertEquals(6.5, player.getZ(), 1e-6);
        assertEquals(0.5, mob.getZ(), 1e-6);
    }

    @Test
    void stitchBuildsABridgeWhereTheHarpoonLands() {
        player.level().setBlock(new BlockPos(0, 65, 2), Blocks.STONE.defaultBlockState(), 3);
        use(Power.STITCH);
        // the harpoon's first 2-block step meets the wall (the stand-in's projectiles do not fly on their own)
        assertNotNull(StitchBridge.bridge(player));
        assertTrue(cooling(Power.STITCH), "the cooldown starts when the harpoon lands");
        player.level().setBlock(new BlockPos(0, 65, 2), Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void bastionShieldsFromShotsAndBlasts() {
        use(Power.BASTION);
        assertTrue(UtilityPowers.bastion(player));
        var shot = new net.minecraft.world.entity.projectile.arrow.Arrow(player.level(), zombie(0.5, 64, 9.5), new ItemStack(Items.ARROW), null);
        shot.snapTo(0.5, 65, 8);
        player.level().addFreshEntity(shot);
        assertTrue(UtilityPowers.blocksPath(shot, player.getBoundingBox().getCenter()));
        assertEquals(5, UtilityPowers.blastDamage(player, player.damageSources().source(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, com.symetec.crystalbound.Crystalbound.id("cataclysm_blast"))), 10), 1e-6);
    }
}
