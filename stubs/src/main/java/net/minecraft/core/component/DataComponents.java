// Stand-in for Minecraft's vanilla data component types (registered into the data component type registry).
package net.minecraft.core.component;

public final class DataComponents {
    private DataComponents() {}

    /**
     * Each type here is built with no codecs, unlike Minecraft, where these types are given their
     * save and network codecs.
     */
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> CUSTOM_DATA = DataComponentType.register("custom_data", b -> b);
    public static final DataComponentType<net.minecraft.network.chat.Component> CUSTOM_NAME = DataComponentType.register("custom_name", b -> b);
    public static final DataComponentType<net.minecraft.network.chat.Component> ITEM_NAME = DataComponentType.register("item_name", b -> b);
    public static final DataComponentType<Integer> MAX_STACK_SIZE = DataComponentType.register("max_stack_size", b -> b);
    public static final DataComponentType<Integer> MAX_DAMAGE = DataComponentType.register("max_damage", b -> b);
    public static final DataComponentType<Integer> DAMAGE = DataComponentType.register("damage", b -> b);
    public static final DataComponentType<net.minecraft.util.Unit> UNBREAKABLE = DataComponentType.register("unbreakable", b -> b);
    public static final DataComponentType<net.minecraft.world.item.component.ItemContainerContents> CONTAINER = DataComponentType.register("container", b -> b);
    public static final DataComponentType<net.minecraft.world.item.component.Consumable> CONSUMABLE = DataComponentType.register("consumable", b -> b);
    public static final DataComponentType<net.minecraft.world.item.component.BundleContents> BUNDLE_CONTENTS = DataComponentType.register("bundle_contents", b -> b);
    public static final DataComponentType<net.minecraft.world.item.component.BlocksAttacks> BLOCKS_ATTACKS = DataComponentType.register("blocks_attacks", b -> b);
    public static final DataComponentType<net.minecraft.world.item.component.ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = DataComponentType.register("attribute_modifiers", b -> b);
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = DataComponentType.register("food", b -> b);
    public static final DataComponentType<net.minecraft.world.item.component.ChargedProjectiles> CHARGED_PROJECTILES = DataComponentType.register("charged_projectiles", b -> b);
    public static final DataComponentType<net.minecraft.world.item.equipment.Equippable> EQUIPPABLE = DataComponentType.register("equippable", b -> b);
    public static final DataComponentType<net.minecraft.world.item.component.DeathProtection> DEATH_PROTECTION = DataComponentType.register("death_protection", b -> b);
    public static final DataComponentType<net.minecraft.world.item.component.Weapon> WEAPON = DataComponentType.register("weapon", b -> b);
    public static final DataComponentType<net.minecraft.world.item.alchemy.PotionContents> POTION_CONTENTS = DataComponentType.register("potion_contents", b -> b);
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = DataComponentType.register("enchantment_glint_override", b -> b);
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> BLOCK_ENTITY_DATA = DataComponentType.register("block_entity_data", b -> b);
}
