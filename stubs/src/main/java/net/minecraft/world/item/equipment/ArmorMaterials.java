// Stand-in for Minecraft's vanilla armor materials.
package net.minecraft.world.item.equipment;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;

public interface ArmorMaterials {
    ArmorMaterial LEATHER = of(5, 1, 2, 3, 1, 15, SoundEvents.ARMOR_EQUIP_LEATHER, 0.0F, 0.0F, "leather");
    ArmorMaterial CHAINMAIL = of(15, 1, 4, 5, 2, 12, SoundEvents.ARMOR_EQUIP_GENERIC, 0.0F, 0.0F, "chainmail");
    ArmorMaterial IRON = of(15, 2, 5, 6, 2, 9, SoundEvents.ARMOR_EQUIP_IRON, 0.0F, 0.0F, "iron");
    ArmorMaterial GOLD = of(7, 1, 3, 5, 2, 25, SoundEvents.ARMOR_EQUIP_GENERIC, 0.0F, 0.0F, "gold");
    ArmorMaterial DIAMOND = of(33, 3, 6, 8, 3, 10, SoundEvents.ARMOR_EQUIP_DIAMOND, 2.0F, 0.0F, "diamond");
    ArmorMaterial NETHERITE = of(37, 3, 6, 8, 3, 15, SoundEvents.ARMOR_EQUIP_NETHERITE, 3.0F, 0.1F, "netherite");

    private static ArmorMaterial of(int durability, int boots, int leggings, int chestplate, int helmet, int enchantment,
                                    Holder<SoundEvent> sound, float toughness, float knockback, String name) {
        // The body slot reuses the chestplate defense here, unlike Minecraft, where body armor has
        // its own values (the horse armor ones, such as 11 for diamond).
        return new ArmorMaterial(durability, Map.of(ArmorType.BOOTS, boots, ArmorType.LEGGINGS, leggings,
                ArmorType.CHESTPLATE, chestplate, ArmorType.HELMET, helmet, ArmorType.BODY, chestplate),
                enchantment, sound, toughness, knockback,
                TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("repairs_" + name + "_armor")),
                ResourceKey.create(EquipmentAssets.ROOT_ID, Identifier.withDefaultNamespace(name)));
    }
}
