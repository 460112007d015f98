/*
 * One host, started with true, serves both tests. The first checks that initialisation registered
 * the mod's parts: game rules, blocks, the stone crystal item, the creative tab, entity types with
 * attributes, the pocket menu, the action payload and its receiver, recipe serializers, all recipe
 * files, event listeners and the spread-speed command. The second equips a stone crystal through
 * the client payload and checks that it is consumed, synced and announced. It then presses the
 * first slot key and checks for the resistance effect and a running cooldown.
 */
package com.symetec.crystalbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.symetec.crystalbound.client.ClientPowers;
import com.symetec.crystalbound.client.CrystalboundClient;
import com.symetec.crystalbound.item.CrystalItems;
import com.symetec.crystalbound.network.PowerNetwork;
import com.symetec.crystalbound.power.CloneEntity;
import com.symetec.crystalbound.power.Power;
import com.symetec.crystalbound.power.PowerService;
import java.io.IOException;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.launch.Host;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start (job S1) from fabric.mod.json on the stand-in host, and the start example's path (equip, then the slot key). */
class StartTest {
    private static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(true);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Counts ids in the mod's namespace, for registries where only the presence of some entries is
     * checked.
     */
    private static long own(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(Crystalbound.MOD_ID)).count();
    }

    @Test
    void onInitializeRegistersTheModsParts() throws IOException {
        // Each of the three rules must be registered under the mod's id.
        for (String rule : new String[] {"allow_end_portals", "allow_extreme_trials", "crystal_cooldowns"})
            assertTrue(BuiltInRegistries.GAME_RULE.containsKey(Crystalbound.id(rule)), rule);
        assertTrue(own(BuiltInRegistries.BLOCK) > 0);
        assertTrue(BuiltInRegistries.ITEM.containsKey(Crystalbound.id("stone_crystal")));
        assertFalse(CrystalItems.CRYSTALS.isEmpty());
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(Crystalbound.id("crystals")));
        assertTrue(own(BuiltInRegistries.ENTITY_TYPE) > 0);
        // A living entity type needs a default attribute supplier before it can be created.
        assertTrue(DefaultAttributes.hasSupplier(CloneEntity.TYPE));
        assertTrue(BuiltInRegistries.MENU.containsKey(Crystalbound.id("pocket")));
        // The serverbound channel and its receiver are both required for the action payload to
        // reach the server.
        assertTrue(PayloadTypeRegistry.serverboundPlay().contains(PowerNetwork.ACTION.id()));
        assertTrue(ServerPlayNetworking.hasReceiver(PowerNetwork.ACTION.id()));
        assertTrue(BuiltInRegistries.RECIPE_SERIALIZER.containsKey(Crystalbound.id("fury")));
        assertTrue(BuiltInRegistries.RECIPE_SERIALIZER.containsKey(Crystalbound.id("codex_shaped")));
        // The manager must hold as many recipes as there are recipe files, so a file that fails to
        // load lowers the count and fails the test.
        assertEquals(Host.data("recipe").size(), host.server.getRecipeManager().getRecipes().size(), "every recipe file read");
        // Only the presence of some listener is checked, not which one.
        assertFalse(ServerTickEvents.END_SERVER_TICK.listeners().isEmpty());
        assertFalse(ServerPlayConnectionEvents.JOIN.listeners().isEmpty());
        assertFalse(ServerLivingEntityEvents.ALLOW_DAMAGE.listeners().isEmpty());
        // The command must be registered at the root of the dispatcher.
        assertNotNull(host.commands.getRoot().getChild("worldroot_spread_speed"));
    }

    @Test
    void equipThenSlotKeyUsesThePower() {
        ServerPlayer player = host.join("Alex");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CrystalItems.CRYSTALS.get(Power.STONE)));
        // Sent as the client; the server handles it on the next tick.
        ClientPlayNetworking.send(new PowerNetwork.ActionPayload(1, 0, Power.STONE.ordinal()));
        host.tick();
        assertEquals(Power.STONE, PowerService.state(player).owned(0));
        // Equipping takes the crystal out of the hand.
        assertTrue(player.getMainHandItem().isEmpty(), "crystal consumed");
        // ClientPowers holds the client's copy of slot 0 after the sync.
        assertEquals(Power.STONE, ClientPowers.power(0), "synced to the client");
        assertEquals("Equipped Stone in slot 1.", player.getSystemMessages().getLast().getString());

        // ACTIVATION[0] is the key for the first slot.
        host.press(CrystalboundClient.ACTIVATION[0]);
        assertTrue(player.hasEffect(MobEffects.RESISTANCE));
        // A cooldown above zero at the current game time shows the power was used.
        assertTrue(PowerService.state(player).remaining(Power.STONE, host.server.overworld().getGameTime()) > 0, "cooldown");
    }
}
