package com.symetec.crystalbound.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.loader.impl.launch.Host;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job S14, shadow gear: above netherite, repaired with shadow ingots, and never glinting when enchanted (ShadowGearFoilMixin). */
class ShadowGearTest {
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
    void shadowGearStatsRepairAndNoGlint() {
        ItemStack sword = new ItemStack(ShadowGear.GEAR.get("shadow_sword"));
        assertEquals(9.0, sword.get(DataComponents.ATTRIBUTE_MODIFIERS).compute(Attributes.ATTACK_DAMAGE, 1.0, EquipmentSlot.MAINHAND), 1e-6);
        assertEquals(2501, sword.getMaxDamage());
        ItemStack chest = new ItemStack(ShadowGear.GEAR.get("shadow_chestplate"));
        assertEquals(8.0, chest.get(DataComponents.ATTRIBUTE_MODIFIERS).compute(Attributes.ARMOR, 0.0, EquipmentSlot.CHEST), 1e-6);
        assertTrue(new ItemStack(ShadowGear.SHADOW_INGOT).is(ShadowGear.REPAIR));
        assertFalse(new ItemStack(Items.NETHERITE_INGOT).is(ShadowGear.REPAIR));

        var sharpness = host.server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(Enchantments.SHARPNESS).orElseThrow();
        sword.enchant(sharpness, 1);
        ItemStack diamond = new ItemStack(Items.DIAMOND_SWORD);
        diamond.enchant(sharpness, 1);
        assertTrue(diamond.hasFoil());
        assertFalse(sword.hasFoil());
    }
}
