// Stand-in for Minecraft's vanilla item constants (the ones the mod names), registered in the item registry.
package net.minecraft.world.item;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.DeathProtection;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers each listed item under its vanilla id in the item registry when the class loads, so id
 * lookups elsewhere find them. Many entries are plain Items where Minecraft uses a dedicated item
 * class, and several lack components Minecraft gives them.
 */
public final class Items {
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item AMETHYST_BLOCK = register("amethyst_block", p -> new BlockItem(Blocks.AMETHYST_BLOCK, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item AMETHYST_SHARD = register("amethyst_shard", Item::new, new Item.Properties());
    public static final Item ANCIENT_DEBRIS = register("ancient_debris", p -> new BlockItem(Blocks.ANCIENT_DEBRIS, p), new Item.Properties().useBlockDescriptionPrefix().fireResistant());
    public static final Item ARROW = register("arrow", Item::new, new Item.Properties());
    public static final Item BEACON = register("beacon", Item::new, new Item.Properties().rarity(Rarity.RARE));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", Item::new, new Item.Properties());
    public static final Item BLAZE_POWDER = register("blaze_powder", Item::new, new Item.Properties());
    public static final Item BLAZE_ROD = register("blaze_rod", Item::new, new Item.Properties());
    public static final Item BONE = register("bone", Item::new, new Item.Properties());
    /**
     * Bone block, chest, dispenser, hay block, note block, observer, lodestone, TNT, the copper
     * sets and similar blocks here are plain Items, whereas Minecraft registers them as block
     * items that place their block.
     */
    public static final Item BONE_BLOCK = register("bone_block", Item::new, new Item.Properties());
    public static final Item BONE_MEAL = register("bone_meal", BoneMealItem::new, new Item.Properties());
    public static final Item BOW = register("bow", BowItem::new, new Item.Properties().durability(384));
    public static final Item BRICK = register("brick", Item::new, new Item.Properties());
    public static final Item BRUSH = register("brush", BrushItem::new, new Item.Properties().durability(64));
    /**
     * Minecraft's bundle uses a bundle item class and a bundle contents component; this one is a
     * plain single-stack Item with neither.
     */
    public static final Item BUNDLE = register("bundle", Item::new, new Item.Properties().stacksTo(1));
    /**
     * Minecraft's carrot also plants the carrot crop, and its potato, seeds, cocoa beans, sweet
     * berries, kelp and vine place blocks too; all are plain Items here.
     */
    public static final Item CARROT = register("carrot", Item::new, new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.6F).build()));
    public static final Item CHAINMAIL_BOOTS = register("chainmail_boots", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.CHAINMAIL, ArmorType.BOOTS));
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.CHAINMAIL, ArmorType.CHESTPLATE));
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.CHAINMAIL, ArmorType.HELMET));
    public static final Item CHAINMAIL_LEGGINGS = register("chainmail_leggings", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.CHAINMAIL, ArmorType.LEGGINGS));
    public static final Item CHEST = register("chest", Item::new, new Item.Properties());
    /**
     * Lacks the random-teleport consume effect Minecraft's chorus fruit has; only the food values
     * are set.
     */
    public static final Item CHORUS_FRUIT = register("chorus_fruit", Item::new, new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.3F).alwaysEdible().build()));
    public static final Item CLOCK = register("clock", Item::new, new Item.Properties());
    public static final Item COAL = register("coal", Item::new, new Item.Properties());
    public static final Item COCOA_BEANS = register("cocoa_beans", Item::new, new Item.Properties());
    public static final Item COMPASS = register("compass", Item::new, new Item.Properties());
    public static final CopperItems COPPER_BLOCK = copper("copper_block");
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new, new Item.Properties().durability(465));
    public static final Item CRYING_OBSIDIAN = register("crying_obsidian", p -> new BlockItem(Blocks.CRYING_OBSIDIAN, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item DIAMOND = register("diamond", Item::new, new Item.Properties());
    public static final Item DIAMOND_BLOCK = register("diamond_block", Item::new, new Item.Properties());
    public static final Item DIAMOND_BOOTS = register("diamond_boots", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.DIAMOND, ArmorType.BOOTS));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.DIAMOND, ArmorType.CHESTPLATE));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.DIAMOND, ArmorType.HELMET));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.DIAMOND, ArmorType.LEGGINGS));
    public static final Item DIAMOND_SWORD = register("diamond_sword", Item::new, new Item.Properties().sword(ToolMaterial.DIAMOND, 3.0F, -2.4F));
    public static final Item DISPENSER = register("dispenser", Item::new, new Item.Properties());
    public static final Item DRAGON_EGG = register("dragon_egg", Item::new, new Item.Properties().rarity(Rarity.EPIC));
    public static final Item ECHO_SHARD = register("echo_shard", Item::new, new Item.Properties());
    /**
     * Lacks the glider component Minecraft's elytra carries; only durability, rarity and chest
     * equipping are set.
     */
    public static final Item ELYTRA = register("elytra", Item::new, new Item.Properties().durability(432).rarity(Rarity.EPIC).equippable(EquipmentSlot.CHEST));
    public static final Item EMERALD_BLOCK = register("emerald_block", p -> new BlockItem(Blocks.EMERALD_BLOCK, p), new Item.Properties().useBlockDescriptionPrefix());
    /**
     * Has no stored enchantments component or glint override, both of which Minecraft's enchanted
     * book sets by default.
     */
    public static final Item ENCHANTED_BOOK = register("enchanted_book", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    /**
     * Ender eye, ender pearl, end crystal, wind charge, arrow and firework rocket are plain Items
     * here, without the item classes that give Minecraft's versions their use behaviour.
     */
    public static final Item ENDER_EYE = register("ender_eye", Item::new, new Item.Properties());
    public static final Item ENDER_PEARL = register("ender_pearl", Item::new, new Item.Properties().stacksTo(16));
    public static final Item END_CRYSTAL = register("end_crystal", Item::new, new Item.Properties().rarity(Rarity.RARE));
    public static final Item FEATHER = register("feather", Item::new, new Item.Properties());
    public static final Item FERMENTED_SPIDER_EYE = register("fermented_spider_eye", Item::new, new Item.Properties());
    public static final Item FIREWORK_ROCKET = register("firework_rocket", Item::new, new Item.Properties());
    public static final Item FIRE_CHARGE = register("fire_charge", FireChargeItem::new, new Item.Properties());
    public static final Item FLINT = register("flint", Item::new, new Item.Properties());
    public static final Item GHAST_TEAR = register("ghast_tear", Item::new, new Item.Properties());
    public static final Item GLISTERING_MELON_SLICE = register("glistering_melon_slice", Item::new, new Item.Properties());
    public static final Item GLOWSTONE = register("glowstone", p -> new BlockItem(Blocks.GLOWSTONE, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item GLOW_INK_SAC = register("glow_ink_sac", Item::new, new Item.Properties());
    public static final Item GOLDEN_APPLE = register("golden_apple", Item::new, new Item.Properties().rarity(Rarity.RARE).food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).alwaysEdible().build(), Consumable.builder().onConsume(new ApplyStatusEffectsConsumeEffect(List.of(new MobEffectInstance(MobEffects.REGENERATION, 100, 1), new MobEffectInstance(MobEffects.ABSORPTION, 2400, 0)))).build()));
    public static final Item GOLDEN_BOOTS = register("golden_boots", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.GOLD, ArmorType.BOOTS));
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.GOLD, ArmorType.CHESTPLATE));
    public static final Item GOLDEN_HELMET = register("golden_helmet", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.GOLD, ArmorType.HELMET));
    public static final Item GOLDEN_LEGGINGS = register("golden_leggings", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.GOLD, ArmorType.LEGGINGS));
    public static final Item GOLD_BLOCK = register("gold_block", p -> new BlockItem(Blocks.GOLD_BLOCK, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item GOLD_INGOT = register("gold_ingot", Item::new, new Item.Properties());
    public static final Item GUNPOWDER = register("gunpowder", Item::new, new Item.Properties());
    public static final Item HAY_BLOCK = register("hay_block", Item::new, new Item.Properties());
    public static final Item HEART_OF_THE_SEA = register("heart_of_the_sea", Item::new, new Item.Properties().rarity(Rarity.UNCOMMON));
    /**
     * Lacks the glass-bottle remainder and the poison-removing consume effect Minecraft's honey
     * bottle has.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle", Item::new, new Item.Properties().stacksTo(16).food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.1F).build(), Consumable.builder().consumeSeconds(2.0F).animation(ItemUseAnimation.DRINK).build()));
    public static final Item INK_SAC = register("ink_sac", Item::new, new Item.Properties());
    public static final Item IRON_BLOCK = register("iron_block", p -> new BlockItem(Blocks.IRON_BLOCK, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item IRON_BOOTS = register("iron_boots", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.IRON, ArmorType.BOOTS));
    public static final Item IRON_CHAIN = register("iron_chain", p -> new BlockItem(Blocks.IRON_CHAIN, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.IRON, ArmorType.CHESTPLATE));
    public static final Item IRON_HELMET = register("iron_helmet", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.IRON, ArmorType.HELMET));
    public static final Item IRON_INGOT = register("iron_ingot", Item::new, new Item.Properties());
    public static final Item IRON_LEGGINGS = register("iron_leggings", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.IRON, ArmorType.LEGGINGS));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", Item::new, new Item.Properties().pickaxe(ToolMaterial.IRON, 1.0F, -2.8F));
    public static final Item IRON_SWORD = register("iron_sword", Item::new, new Item.Properties().sword(ToolMaterial.IRON, 3.0F, -2.4F));
    public static final Item KELP = register("kelp", Item::new, new Item.Properties());
    public static final Item LANTERN = register("lantern", Item::new, new Item.Properties());
    public static final Item LAPIS_BLOCK = register("lapis_block", p -> new BlockItem(Blocks.LAPIS_BLOCK, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", Item::new, new Item.Properties());
    /**
     * Water, lava and powder snow buckets are plain Items with no bucket remainder, while
     * Minecraft uses bucket item classes that place their contents.
     */
    public static final Item LAVA_BUCKET = register("lava_bucket", Item::new, new Item.Properties().stacksTo(1));
    public static final Item LEATHER_BOOTS = register("leather_boots", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.LEATHER, ArmorType.BOOTS));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.LEATHER, ArmorType.CHESTPLATE));
    public static final Item LEATHER_HELMET = register("leather_helmet", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.LEATHER, ArmorType.HELMET));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.LEATHER, ArmorType.LEGGINGS));
    public static final CopperItems LIGHTNING_ROD = copper("lightning_rod");
    /**
     * Splash and lingering potions are plain Items here, lacking Minecraft's throwable potion
     * classes.
     */
    public static final Item LINGERING_POTION = register("lingering_potion", Item::new, new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY));
    public static final Item LODESTONE = register("lodestone", Item::new, new Item.Properties());
    public static final Item MAGMA_CREAM = register("magma_cream", Item::new, new Item.Properties());
    public static final Item MANGROVE_PROPAGULE = register("mangrove_propagule", Item::new, new Item.Properties());
    /**
     * Has only the drink animation; Minecraft's milk bucket also clears all status effects on
     * drinking and leaves an empty bucket.
     */
    public static final Item MILK_BUCKET = register("milk_bucket", Item::new, new Item.Properties().stacksTo(1).component(DataComponents.CONSUMABLE, Consumable.builder().animation(ItemUseAnimation.DRINK).build()));
    public static final Item MOSS_BLOCK = register("moss_block", p -> new BlockItem(Blocks.MOSS_BLOCK, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item NAUTILUS_SHELL = register("nautilus_shell", Item::new, new Item.Properties());
    public static final Item NETHERITE_BLOCK = register("netherite_block", p -> new BlockItem(Blocks.NETHERITE_BLOCK, p), new Item.Properties().useBlockDescriptionPrefix().fireResistant());
    public static final Item NETHERITE_BOOTS = register("netherite_boots", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.NETHERITE, ArmorType.BOOTS).fireResistant());
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.NETHERITE, ArmorType.CHESTPLATE).fireResistant());
    public static final Item NETHERITE_HELMET = register("netherite_helmet", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.NETHERITE, ArmorType.HELMET).fireResistant());
    public static final Item NETHERITE_INGOT = register("netherite_ingot", Item::new, new Item.Properties().fireResistant());
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", Item::new, new Item.Properties().humanoidArmor(ArmorMaterials.NETHERITE, ArmorType.LEGGINGS).fireResistant());
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", Item::new, new Item.Properties().fireResistant());
    public static final Item NETHERITE_SWORD = register("netherite_sword", Item::new, new Item.Properties().sword(ToolMaterial.NETHERITE, 3.0F, -2.4F).fireResistant());
    public static final Item NETHER_STAR = register("nether_star", Item::new, new Item.Properties().rarity(Rarity.RARE));
    public static final Item NETHER_WART = register("nether_wart", p -> new BlockItem(Blocks.NETHER_WART, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item NOTE_BLOCK = register("note_block", Item::new, new Item.Properties());
    public static final Item OAK_SAPLING = register("oak_sapling", Item::new, new Item.Properties());
    public static final Item OBSERVER = register("observer", Item::new, new Item.Properties());
    public static final Item OBSIDIAN = register("obsidian", p -> new BlockItem(Blocks.OBSIDIAN, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane", Item::new, new Item.Properties());
    public static final Item POTATO = register("potato", Item::new, new Item.Properties().food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.3F).build()));
    public static final Item POWDER_SNOW_BUCKET = register("powder_snow_bucket", Item::new, new Item.Properties().stacksTo(1));
    public static final Item PRISMARINE_CRYSTALS = register("prismarine_crystals", Item::new, new Item.Properties());
    public static final Item QUARTZ = register("quartz", Item::new, new Item.Properties());
    public static final Item RABBIT_FOOT = register("rabbit_foot", Item::new, new Item.Properties());
    public static final Item RABBIT_HIDE = register("rabbit_hide", Item::new, new Item.Properties());
    public static final Item RAW_COPPER = register("raw_copper", Item::new, new Item.Properties());
    public static final Item RAW_COPPER_BLOCK = register("raw_copper_block", Item::new, new Item.Properties());
    public static final Item RAW_GOLD = register("raw_gold", Item::new, new Item.Properties());
    public static final Item RAW_GOLD_BLOCK = register("raw_gold_block", Item::new, new Item.Properties());
    public static final Item RAW_IRON = register("raw_iron", Item::new, new Item.Properties());
    public static final Item RAW_IRON_BLOCK = register("raw_iron_block", Item::new, new Item.Properties());
    public static final Item RECOVERY_COMPASS = register("recovery_compass", Item::new, new Item.Properties());
    public static final Item REDSTONE = register("redstone", Item::new, new Item.Properties());
    public static final Item REDSTONE_BLOCK = register("redstone_block", p -> new BlockItem(Blocks.REDSTONE_BLOCK, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item ROOTED_DIRT = register("rooted_dirt", p -> new BlockItem(Blocks.ROOTED_DIRT, p), new Item.Properties().useBlockDescriptionPrefix());
    /**
     * No hunger chance on eating, unlike Minecraft; the spider eye below likewise has no poison
     * effect.
     */
    public static final Item ROTTEN_FLESH = register("rotten_flesh", Item::new, new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.1F).build()));
    public static final Item SCAFFOLDING = register("scaffolding", p -> new BlockItem(Blocks.SCAFFOLDING, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item SEA_PICKLE = register("sea_pickle", Item::new, new Item.Properties());
    public static final Item SHEARS = register("shears", Item::new, new Item.Properties().durability(238));
    public static final Item SHIELD = register("shield", Item::new, new Item.Properties().durability(336).equippable(EquipmentSlot.OFFHAND).component(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks(0.25F, 1.0F, List.of(new BlocksAttacks.DamageReduction(90.0F, Optional.empty(), 0.0F, 1.0F)), new BlocksAttacks.ItemDamageFunction(3.0F, 1.0F, 1.0F), Optional.empty(), Optional.of(SoundEvents.SHIELD_BLOCK), Optional.empty())));
    public static final Item SHULKER_SHELL = register("shulker_shell", Item::new, new Item.Properties());
    public static final Item SLIME_BALL = register("slime_ball", Item::new, new Item.Properties());
    public static final Item SNOW_BLOCK = register("snow_block", Item::new, new Item.Properties());
    public static final Item SOUL_SAND = register("soul_sand", Item::new, new Item.Properties());
    public static final Item SPIDER_EYE = register("spider_eye", Item::new, new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.8F).build()));
    public static final Item SPLASH_POTION = register("splash_potion", Item::new, new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY));
    public static final Item SPYGLASS = register("spyglass", Item::new, new Item.Properties().stacksTo(1));
    public static final Item STONE_BRICKS = register("stone_bricks", p -> new BlockItem(Blocks.STONE_BRICKS, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item STONE_SWORD = register("stone_sword", Item::new, new Item.Properties().sword(ToolMaterial.STONE, 3.0F, -2.4F));
    public static final Item STRING = register("string", Item::new, new Item.Properties());
    public static final Item SUGAR = register("sugar", Item::new, new Item.Properties());
    public static final Item SWEET_BERRIES = register("sweet_berries", Item::new, new Item.Properties().food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1F).build()));
    public static final Item TNT = register("tnt", Item::new, new Item.Properties());
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", Item::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON).component(DataComponents.DEATH_PROTECTION, DeathProtection.TOTEM_OF_UNDYING));
    public static final Item TRIDENT = register("trident", Item::new, new Item.Properties().durability(250).rarity(Rarity.RARE));
    public static final Item VINE = register("vine", Item::new, new Item.Properties());
    public static final Item WATER_BUCKET = register("water_bucket", Item::new, new Item.Properties().stacksTo(1));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", Item::new, new Item.Properties());
    public static final Item WIND_CHARGE = register("wind_charge", Item::new, new Item.Properties());
    public static final Item WITHER_ROSE = register("wither_rose", p -> new BlockItem(Blocks.WITHER_ROSE, p), new Item.Properties().useBlockDescriptionPrefix());
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull", Item::new, new Item.Properties().rarity(Rarity.RARE));
    public static final Item WOODEN_SWORD = register("wooden_sword", Item::new, new Item.Properties().sword(ToolMaterial.WOOD, 3.0F, -2.4F));

    static {
        // Binds the swords tag in code, whereas Minecraft fills tags from data, where this tag
        // also holds the golden sword; it is the only tag this class binds.
        tag(ItemTags.SWORDS, WOODEN_SWORD, STONE_SWORD, IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD);
    }

    private Items() {}

    private static void tag(TagKey<Item> tag, Item... items) {
        for (Item item : items) {
            if (BuiltInRegistries.ITEM.wrapAsHolder(item) instanceof Holder.Reference<Item> reference) reference.addTag(tag);
        }
    }

    private static CopperItems copper(String name) {
        String base = name.equals("copper_block") ? "copper" : name;
        return new CopperItems(
                new WeatheringCopperItems(register(name, Item::new, new Item.Properties()),
                        register("exposed_" + base, Item::new, new Item.Properties()),
                        register("weathered_" + base, Item::new, new Item.Properties()),
                        register("oxidized_" + base, Item::new, new Item.Properties())),
                new WeatheringCopperItems(register("waxed_" + name, Item::new, new Item.Properties()),
                        register("waxed_exposed_" + base, Item::new, new Item.Properties()),
                        register("waxed_weathered_" + base, Item::new, new Item.Properties()),
                        register("waxed_oxidized_" + base, Item::new, new Item.Properties())));
    }

    /**
     * Unlike Minecraft's registration, does not record block items in the block-to-item lookup.
     */
    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
