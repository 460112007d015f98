/*
 * One host is started before both tests and stopped after them, so world state changed in one test
 * carries into the other. The first test turns allow_end_portals and allow_extreme_trials off
 * while a player stands in an end portal, and checks that the player stays put and trials are
 * refused with a message. It then turns both rules back on and checks the portal carries the
 * player to the End. The second test reads and sets the spread speed through the command, as an
 * operator and as a non-operator.
 */
package com.symetec.crystalbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.symetec.crystalbound.challenge.ChallengeService;
import com.symetec.crystalbound.power.WorldrootPower;
import net.fabricmc.loader.impl.launch.Host;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job S16: the allow_end_portals and allow_extreme_trials game rules (crystal_cooldowns: CrystalSlotsTest) and /worldroot_spread_speed. */
class CrystalGameRulesTest {
    private static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(false);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void rulesGateEndPortalsAndTrials() {
        ServerPlayer player = host.join("Alex");
        // Flag 3 updates neighbours and also sends the block change to clients.
        host.server.overworld().setBlock(new BlockPos(0, 64, 0), Blocks.END_PORTAL.defaultBlockState(), 3);
        // Trials are allowed before the rules are switched off.
        assertTrue(ChallengeService.trialsAllowed(player));
        host.server.getGameRules().set(CrystalGameRules.ALLOW_END_PORTALS, false, host.server);
        host.server.getGameRules().set(CrystalGameRules.ALLOW_EXTREME_TRIALS, false, host.server);
        player.teleportTo(0.5, 64, 0.5); // the player steps into the end portal
        // The ticks let the server handle contact with the portal; while the rule is false the
        // player must stay in the overworld.
        host.tick(3);
        assertEquals(Level.OVERWORLD, player.level().dimension(), "the portal is closed");
        assertFalse(ChallengeService.trialsAllowed(player));
        // The refusal is shown as the player's most recent overlay message.
        assertEquals("Extreme trials are disabled by this world's gamerule.", player.getOverlayMessages().getLast().getString());
        host.server.getGameRules().set(CrystalGameRules.ALLOW_END_PORTALS, true, host.server);
        host.server.getGameRules().set(CrystalGameRules.ALLOW_EXTREME_TRIALS, true, host.server);
        host.tick(3);
        // The player never moved off the portal, so re-enabling the rule and ticking is enough to
        // send them to the End.
        assertEquals(Level.END, player.level().dimension(), "the portal is open again");
    }

    @Test
    void worldrootSpreadSpeedCommandReadsAndSetsForOperators() throws CommandSyntaxException {
        // Permission level 2 makes this source an operator; it has no entity attached.
        CommandSourceStack op = new CommandSourceStack(host.server, host.server.overworld(), null, Vec3.ZERO, 2);
        // execute returns the command's result, here the current speed in seconds, which defaults
        // to 900.
        assertEquals(900, host.commands.execute("worldroot_spread_speed", op));
        assertEquals("Worldroot spreads one chunk every 900 seconds (default: 900).", op.successes().getLast().getString());
        assertEquals(60, host.commands.execute("worldroot_spread_speed 60", op));
        // The stored value is in ticks: 60 seconds × 20 = 1200.
        assertEquals(1200, WorldrootPower.Data.get(host.server).growthTicks);
        assertEquals(60, host.commands.execute("worldroot_spread_speed", op));
        // Zero is rejected at parse time, so the accepted range starts above 0.
        assertThrows(CommandSyntaxException.class, () -> host.commands.execute("worldroot_spread_speed 0", op));
        CommandSourceStack player = new CommandSourceStack(host.server, host.server.overworld(), null, Vec3.ZERO, 0);
        // A level-0 source cannot run the setter, and the next line confirms the value is still
        // 1200.
        assertThrows(CommandSyntaxException.class, () -> host.commands.execute("worldroot_spread_speed 5", player));
        assertEquals(1200, WorldrootPower.Data.get(host.server).growthTicks);
    }
}
