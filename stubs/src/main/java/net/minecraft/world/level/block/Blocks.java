// Stand-in for Minecraft's block constants: each block built and registered under its minecraft: id.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.levelgen.feature.HugeFungusFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    /**
     * Most blocks here are a plain Block with a flat strength of 1.5 and resistance of 6.0, while
     * in Minecraft many differ, such as dirt at 0.5 and glowstone at 0.3.
     */
    public static final Block AMETHYST_BLOCK = register("amethyst_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block BARRIER = register("barrier", Block::new, Properties.of().strength(-1.0F, 3600000.8F).noOcclusion().noLootTable());
    public static final Block BEDROCK = register("bedrock", Block::new, Properties.of().strength(-1.0F, 3600000.0F).noLootTable());
    public static final Block BLUE_ICE = register("blue_ice", Block::new, Properties.of().strength(1.5F, 6.0F));
    /**
     * This is a plain Block, so it neither grows nor hurts entities, unlike Minecraft's cactus,
     * which is a CactusBlock with strength 0.4.
     */
    public static final Block CACTUS = register("cactus", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CALCITE = register("calcite", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CHISELED_POLISHED_BLACKSTONE = register("chiseled_polished_blackstone", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CHISELED_QUARTZ_BLOCK = register("chiseled_quartz_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CHISELED_TUFF_BRICKS = register("chiseled_tuff_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block COAL_ORE = register("coal_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", Block::new, Properties.of().strength(50.0F, 1200.0F).lightLevel(s -> 10));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DIAMOND_ORE = register("diamond_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block DIRT = register("dirt", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block EMERALD_BLOCK = register("emerald_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block EMERALD_ORE = register("emerald_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block END_STONE = register("end_stone", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block END_STONE_BRICKS = register("end_stone_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block FROSTED_ICE = register("frosted_ice", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block GLOWSTONE = register("glowstone", Block::new, Properties.of().strength(1.5F, 6.0F).lightLevel(s -> 15));
    public static final Block GOLD_BLOCK = register("gold_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block GOLD_ORE = register("gold_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    /**
     * This is a plain Block with no SNOWY property and no spreading, unlike Minecraft's
     * GrassBlock.
     */
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block GRAVEL = register("gravel", Block::new, Properties.of().strength(1.5F, 6.0F));
    /**
     * Sand and gravel are plain Blocks here, so neither falls, unlike Minecraft, where both are
     * falling blocks.
     */
    public static final Block SAND = register("sand", Block::new, Properties.of().strength(0.5F));
    public static final Block SUSPICIOUS_SAND = register("suspicious_sand", p -> new BrushableBlock(SAND, p), Properties.of().strength(0.25F));
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel", p -> new BrushableBlock(GRAVEL, p), Properties.of().strength(0.25F));
    public static final Block ICE = register("ice", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block IRON_BLOCK = register("iron_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block IRON_ORE = register("iron_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block LAPIS_BLOCK = register("lapis_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block LAPIS_ORE = register("lapis_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, Properties.of().strength(1.5F, 6.0F).lightLevel(s -> 3));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block MOSS_BLOCK = register("moss_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block NETHERITE_BLOCK = register("netherite_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block NETHERRACK = register("netherrack", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block OBSIDIAN = register("obsidian", Block::new, Properties.of().strength(50.0F, 1200.0F));
    public static final Block PACKED_ICE = register("packed_ice", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block POLISHED_DIORITE = register("polished_diorite", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block PRISMARINE_BRICKS = register("prismarine_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block PURPUR_BLOCK = register("purpur_block", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block QUARTZ_BRICKS = register("quartz_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block REINFORCED_DEEPSLATE = register("reinforced_deepslate", Block::new, Properties.of().strength(55.0F, 1200.0F));
    public static final Block ROOTED_DIRT = register("rooted_dirt", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block SEA_LANTERN = register("sea_lantern", Block::new, Properties.of().strength(1.5F, 6.0F).lightLevel(s -> 15));
    public static final Block SHROOMLIGHT = register("shroomlight", Block::new, Properties.of().strength(1.5F, 6.0F).lightLevel(s -> 15));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block STONE = register("stone", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block TINTED_GLASS = register("tinted_glass", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block TUFF_BRICKS = register("tuff_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block COPPER_ORE = register("copper_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
    /**
     * The three air blocks are plain Blocks here, while Minecraft builds them as AirBlock, which
     * has an invisible render shape.
     */
    public static final Block AIR = register("air", Block::new, Properties.of().air().noCollision().replaceable().noLootTable());
    public static final Block CAVE_AIR = register("cave_air", Block::new, Properties.of().air().noCollision().replaceable().noLootTable());
    public static final Block VOID_AIR = register("void_air", Block::new, Properties.of().air().noCollision().replaceable().noLootTable());
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), Properties.of().noCollision().replaceable().strength(100.0F));
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), Properties.of().noCollision().replaceable().strength(100.0F).lightLevel(s -> 15));
    /**
     * Fire and soul fire are plain Blocks here, so they neither spread nor burn out, unlike
     * Minecraft's FireBlock and SoulFireBlock.
     */
    public static final Block FIRE = register("fire", Block::new, Properties.of().noCollision().replaceable().instabreak().lightLevel(s -> 15));
    public static final Block SOUL_FIRE = register("soul_fire", Block::new, Properties.of().noCollision().replaceable().instabreak().lightLevel(s -> 10));
    public static final Block NETHER_PORTAL = register("nether_portal", NetherPortalBlock::new, Properties.of().noCollision().strength(-1.0F).lightLevel(s -> 11));
    public static final Block END_PORTAL = register("end_portal", EndPortalBlock::new, Properties.of().noCollision().strength(-1.0F, 3600000.0F).lightLevel(s -> 15));
    public static final Block TRIAL_SPAWNER = register("trial_spawner", TrialSpawnerBlock::new, Properties.of().strength(50.0F));
    public static final Block CRAFTER = register("crafter", CrafterBlock::new, Properties.of().strength(1.5F, 3.5F));
    public static final Block REDSTONE_BLOCK = register("redstone_block", PoweredBlock::new, Properties.of().strength(5.0F, 6.0F));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", p -> new AmethystClusterBlock(7.0F, 3.0F, p), Properties.of().noOcclusion().strength(1.5F).sound(SoundType.AMETHYST).lightLevel(s -> 5));
    public static final Block SMALL_AMETHYST_BUD = register("small_amethyst_bud", p -> new AmethystClusterBlock(3.0F, 4.0F, p), Properties.of().noOcclusion().strength(1.5F).sound(SoundType.AMETHYST).lightLevel(s -> 1));
    public static final Block WHEAT = register("wheat", CropBlock::new, Properties.of().noCollision().randomTicks().instabreak());
    public static final Block CARROTS = register("carrots", CropBlock::new, Properties.of().noCollision().randomTicks().instabreak());
    public static final Block POTATOES = register("potatoes", CropBlock::new, Properties.of().noCollision().randomTicks().instabreak());
    public static final Block BEETROOTS = register("beetroots", BeetrootBlock::new, Properties.of().noCollision().randomTicks().instabreak());
    public static final Block COCOA = register("cocoa", CocoaBlock::new, Properties.of().randomTicks().strength(0.2F, 3.0F).noOcclusion());
    public static final Block NETHER_WART = register("nether_wart", NetherWartBlock::new, Properties.of().noCollision().randomTicks().instabreak());
    /**
     * It has random ticks but is a plain Block, so nothing happens on them, unlike Minecraft's
     * SweetBerryBushBlock, which has an AGE property and grows.
     */
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", Block::new, Properties.of().noCollision().randomTicks());
    public static final Block POWDER_SNOW = register("powder_snow", PowderSnowBlock::new, Properties.of().strength(0.25F).noCollision());
    public static final Block REDSTONE_ORE = register("redstone_ore", RedStoneOreBlock::new, Properties.of().requiresCorrectToolForDrops().randomTicks().strength(3.0F, 3.0F));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", RedStoneOreBlock::new, Properties.of().requiresCorrectToolForDrops().randomTicks().strength(4.5F, 3.0F));
    public static final Block OAK_LOG = register("oak_log", RotatedPillarBlock::new, Properties.of().strength(2.0F).sound(SoundType.WOOD));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", RotatedPillarBlock::new, Properties.of().strength(2.0F).sound(SoundType.WOOD));
    public static final Block STRIPPED_DARK_OAK_LOG = register("stripped_dark_oak_log", RotatedPillarBlock::new, Properties.of().strength(2.0F).sound(SoundType.WOOD));
    public static final Block BASALT = register("basalt", RotatedPillarBlock::new, Properties.of().strength(1.25F, 4.2F));
    public static final Block POLISHED_BASALT = register("polished_basalt", RotatedPillarBlock::new, Properties.of().strength(1.25F, 4.2F));
    public static final Block QUARTZ_PILLAR = register("quartz_pillar", RotatedPillarBlock::new, Properties.of().strength(0.8F));
    public static final Block PURPUR_PILLAR = register("purpur_pillar", RotatedPillarBlock::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block OAK_LEAVES = register("oak_leaves", LeavesBlock::new, Properties.of().strength(0.2F).randomTicks().noOcclusion());
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", LeavesBlock::new, Properties.of().strength(0.2F).randomTicks().noOcclusion());
    public static final Block AZALEA_LEAVES = register("azalea_leaves", LeavesBlock::new, Properties.of().strength(0.2F).randomTicks().noOcclusion());
    public static final Block OAK_SAPLING = register("oak_sapling", p -> new SaplingBlock(new TreeFeature(OAK_LOG.defaultBlockState(), OAK_LEAVES.defaultBlockState()), p),
            Properties.of().noCollision().instabreak());
    public static final Block CRIMSON_NYLIUM = register("crimson_nylium", Block::new, Properties.of().strength(0.4F));
    public static final Block CRIMSON_STEM = register("crimson_stem", RotatedPillarBlock::new, Properties.of().strength(2.0F));
    public static final Block NETHER_WART_BLOCK = register("nether_wart_block", Block::new, Properties.of().strength(1.0F));
    public static final Block CRIMSON_FUNGUS = register("crimson_fungus", p -> new FungusBlock(new HugeFungusFeature(CRIMSON_STEM.defaultBlockState(),
            NETHER_WART_BLOCK.defaultBlockState()), CRIMSON_NYLIUM, p), Properties.of().noCollision().instabreak());
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", Block::new, Properties.of().strength(0.7F).noOcclusion().sound(SoundType.WOOD));
    public static final Block DEAD_BUSH = register("dead_bush", Block::new, Properties.of().noCollision().instabreak().replaceable());
    public static final Block WITHER_ROSE = register("wither_rose", Block::new, Properties.of().noCollision().instabreak());
    public static final Block SCAFFOLDING = register("scaffolding", Block::new, Properties.of().noCollision().instabreak());
    /**
     * The light level is a fixed 15 and the block has no LIT state, while Minecraft's
     * CampfireBlock gives light only while it is lit.
     */
    public static final Block CAMPFIRE = register("campfire", Block::new, Properties.of().strength(2.0F).lightLevel(s -> 15).noOcclusion());
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", Block::new, Properties.of().strength(2.0F).lightLevel(s -> 10).noOcclusion());
    public static final Block SOUL_LANTERN = register("soul_lantern", Block::new, Properties.of().strength(3.5F).lightLevel(s -> 10).noOcclusion());
    public static final Block REDSTONE_TORCH = register("redstone_torch", RedstoneTorchBlock::new, Properties.of().noCollision().instabreak().lightLevel(s -> s.getValue(RedstoneTorchBlock.LIT) ? 7 : 0));
    public static final Block IRON_BARS = register("iron_bars", Block::new, Properties.of().strength(5.0F, 6.0F).noOcclusion());
    public static final Block IRON_CHAIN = register("iron_chain", Block::new, Properties.of().strength(5.0F, 6.0F).noOcclusion());
    public static final Block DEEPSLATE_BRICK_STAIRS = register("deepslate_brick_stairs", p -> new StairBlock(DEEPSLATE_BRICKS.defaultBlockState(), p), Properties.ofLegacyCopy(DEEPSLATE_BRICKS));
    public static final Block POLISHED_DEEPSLATE_STAIRS = register("polished_deepslate_stairs", p -> new StairBlock(POLISHED_DEEPSLATE.defaultBlockState(), p), Properties.ofLegacyCopy(POLISHED_DEEPSLATE));
    public static final Block SMOOTH_QUARTZ_STAIRS = register("smooth_quartz_stairs", p -> new StairBlock(SMOOTH_QUARTZ.defaultBlockState(), p), Properties.ofLegacyCopy(SMOOTH_QUARTZ));
    public static final Block SMOOTH_QUARTZ_SLAB = register("smooth_quartz_slab", SlabBlock::new, Properties.ofLegacyCopy(SMOOTH_QUARTZ));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", SlabBlock::new, Properties.ofLegacyCopy(STONE_BRICKS));
    public static final Block DEEPSLATE_TILE_WALL = register("deepslate_tile_wall", WallBlock::new, Properties.ofLegacyCopy(DEEPSLATE_TILES));
    public static final ColorSet<Block> CONCRETE = new ColorSet<>(c -> register(c.getName() + "_concrete", Block::new, Properties.of().strength(1.8F)));
    public static final ColorSet<Block> STAINED_GLASS = new ColorSet<>(c -> register(c.getName() + "_stained_glass", Block::new, Properties.of().strength(0.3F).noOcclusion()));
    /**
     * A lit candle always gives 3 here, while Minecraft gives 3 for each candle in the block.
     */
    public static final ColorSet<Block> DYED_CANDLE = new ColorSet<>(c -> register(c.getName() + "_candle", CandleBlock::new, Properties.of().strength(0.1F).noOcclusion().lightLevel(s -> s.getValue(CandleBlock.LIT) ? 3 : 0)));
    public static final WeatheringCopperBlocks CUT_COPPER = WeatheringCopperBlocks.create("cut_copper", n -> register(n, Block::new, Properties.of().strength(3.0F, 6.0F)));
    public static final WeatheringCopperBlocks COPPER_GRATE = WeatheringCopperBlocks.create("copper_grate", n -> register(n, Block::new, Properties.of().strength(3.0F, 6.0F).noOcclusion()));

    static {
        // The tags are set in code, and only on these three blocks each, while in Minecraft the
        // tags come from data-pack tag files and cover every log and leaf block.
        tag(net.minecraft.tags.BlockTags.LOGS, OAK_LOG, DARK_OAK_LOG, STRIPPED_DARK_OAK_LOG);
        tag(net.minecraft.tags.BlockTags.LEAVES, OAK_LEAVES, DARK_OAK_LEAVES, AZALEA_LEAVES);
    }

    private static void tag(net.minecraft.tags.TagKey<Block> tag, Block... blocks) {
        for (Block block : blocks) {
            if (BuiltInRegistries.BLOCK.wrapAsHolder(block) instanceof net.minecraft.core.Holder.Reference<Block> ref) ref.addTag(tag);
        }
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }

    private Blocks() {}
}
