/*
 * Joins a player, deals 3 generic damage, and checks that the mixin accessor reads 3.0 back as
 * lastHurt and that a written 7.5 reads back.
 */
package com.symetec.crystalbound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bridaza.gravitychanger.mixin.ConstellationDamageAccessor;
import net.fabricmc.loader.impl.launch.Host;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The mod's accessor mixin applied by the stand-in loader's agent: LivingEntity's lastHurt read and written through it. */
class AccessorMixinTest {
    @Test
    void constellationDamageAccessorReadsAndWritesLastHurt() {
        Host host = Host.start(false);
        ServerPlayer player = host.join("Steve");
        player.hurtServer(player.level(), player.damageSources().generic(), 3.0F);
        // This cast succeeds only if the mixin added the accessor interface to the player's class;
        // otherwise it throws ClassCastException.
        ConstellationDamageAccessor accessor = (ConstellationDamageAccessor) player;
        assertEquals(3.0F, accessor.crystalbound$getLastHurt());
        accessor.crystalbound$setLastHurt(7.5F);
        assertEquals(7.5F, accessor.crystalbound$getLastHurt());
        host.stop();
    }
}
