/*
 * Starts the host with the client, joins a player holding a stone crystal, and sends the equip
 * action as the client would. It then ticks and prints the first slot, hand and messages, presses
 * the first slot key, and prints effects and the remaining cooldown. It only prints; StartTest
 * asserts the same path.
 */
package com.symetec.crystalbound;

import com.symetec.crystalbound.client.ClientPowers;
import com.symetec.crystalbound.client.CrystalboundClient;
import com.symetec.crystalbound.item.CrystalItems;
import com.symetec.crystalbound.network.PowerNetwork;
import com.symetec.crystalbound.power.Power;
import com.symetec.crystalbound.power.PowerService;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.impl.launch.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** The start: the mod from fabric.mod.json on the stand-in host, one player equips a crystal and presses the slot key. */
public final class StartExample {
    public static void main(String[] args) {
        Host host = Host.start(true);
        ServerPlayer player = host.join("Alex");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CrystalItems.CRYSTALS.get(Power.STONE)));
        System.out.println("Holding: " + player.getMainHandItem() + "; effects: " + player.getActiveEffects());

        // Equip into slot 1, as the power screen sends it.
        ClientPlayNetworking.send(new PowerNetwork.ActionPayload(1, 0, Power.STONE.ordinal()));
        // The server handles the client's payload only on a tick, so state is read after it.
        host.tick();
        // owned(0) is the first slot, the one the player's messages call slot 1; ClientPowers
        // shows the client's synced copy.
        System.out.println("Slot 1 holds " + PowerService.state(player).owned(0) + " (the client sees " + ClientPowers.power(0)
                + "); hand: " + player.getMainHandItem() + "; messages: " + player.getSystemMessages().stream().map(Component::getString).toList());

        // Press the slot 1 key.
        host.press(CrystalboundClient.ACTIVATION[0]);
        // The cooldown is measured in ticks against the overworld's current game time.
        System.out.println("After the slot key: effects " + player.getActiveEffects() + "; cooldown "
                + PowerService.state(player).remaining(Power.STONE, host.server.overworld().getGameTime()) + " ticks");
        host.stop();
    }
}
