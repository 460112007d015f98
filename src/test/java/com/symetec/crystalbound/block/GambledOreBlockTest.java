package com.symetec.crystalbound.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.fabricmc.loader.impl.launch.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Gambled ores (job S14): broken by a player, they drop their source ore's experience, and none where the source has none. */
class GambledOreBlockTest {
    private static List<ExperienceOrb> breakOre(ServerPlayer player, Block ore, BlockPos pos) {
        player.level().setBlock(pos, ore.defaultBlockState(), 3);
        assertTrue(player.gameMode.destroyBlock(pos));
        return player.level().getEntitiesOfClass(ExperienceOrb.class, new AABB(pos).inflate(1), orb -> true);
    }

    @Test
    void brokenGambledOreDropsItsSourcesExperience() {
        Host host = Host.start(false);
        ServerPlayer player = host.join("Steve");
        List<ExperienceOrb> orbs = breakOre(player, GambitBlocks.ALL.get("gambled_diamond_ore"), new BlockPos(0, 64, 2));
        assertEquals(1, orbs.size());
        int xp = orbs.getFirst().getValue();
        assertTrue(xp >= 3 && xp <= 7, "diamond ore's 3-7, was " + xp);
        assertTrue(breakOre(player, GambitBlocks.ALL.get("gambled_iron_ore"), new BlockPos(8, 64, 2)).isEmpty(), "iron ore drops none");
        host.stop();
    }
}
