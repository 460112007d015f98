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
import net.minecraft.server.level.ServerPlayer;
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
        assertTrue(CrystalGameRules.allowEndPortals(host.server.overworld()));
        assertTrue(ChallengeService.trialsAllowed(player));
        host.server.getGameRules().set(CrystalGameRules.ALLOW_END_PORTALS, false, host.server);
        host.server.getGameRules().set(CrystalGameRules.ALLOW_EXTREME_TRIALS, false, host.server);
        // EndPortalRuleMixin's target (EndPortalBlock.entityInside) is absent from the stand-in; this is the check it makes.
        assertFalse(CrystalGameRules.allowEndPortals(host.server.overworld()));
        assertFalse(ChallengeService.trialsAllowed(player));
        assertEquals("Extreme trials are disabled by this world's gamerule.", player.getOverlayMessages().getLast().getString());
        host.server.getGameRules().set(CrystalGameRules.ALLOW_END_PORTALS, true, host.server);
        host.server.getGameRules().set(CrystalGameRules.ALLOW_EXTREME_TRIALS, true, host.server);
    }

    @Test
    void worldrootSpreadSpeedCommandReadsAndSetsForOperators() throws CommandSyntaxException {
        CommandSourceStack op = new CommandSourceStack(host.server, host.server.overworld(), null, Vec3.ZERO, 2);
        assertEquals(900, host.commands.execute("worldroot_spread_speed", op));
        assertEquals("Worldroot spreads one chunk every 900 seconds (default: 900).", op.successes().getLast().getString());
        assertEquals(60, host.commands.execute("worldroot_spread_speed 60", op));
        assertEquals(1200, WorldrootPower.Data.get(host.server).growthTicks);
        assertEquals(60, host.commands.execute("worldroot_spread_speed", op));
        assertThrows(CommandSyntaxException.class, () -> host.commands.execute("worldroot_spread_speed 0", op));
        CommandSourceStack player = new CommandSourceStack(host.server, host.server.overworld(), null, Vec3.ZERO, 0);
        assertThrows(CommandSyntaxException.class, () -> host.commands.execute("worldroot_spread_speed 5", player));
        assertEquals(1200, WorldrootPower.Data.get(host.server).growthTicks);
    }
}
