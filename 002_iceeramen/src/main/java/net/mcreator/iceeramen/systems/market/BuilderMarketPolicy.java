/*
 * Builds, once at class initialization, a read-only lookup from item ids in the minecraft
 * namespace to a category string and a tier string, by parsing a fixed table of pipe-separated
 * rows. Static fields are set up in textual order: the table first, then the map parsed from it,
 * then an id set copied from the map's keys. A row without exactly three fields, or a repeated
 * item path, aborts class initialization, so code in the package either sees the complete table or
 * cannot load the class at all. A list of ids sorted by name is built from the set on each
 * request.
 */
package net.mcreator.iceeramen.systems.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

/**
 * Holder of static data that cannot be instantiated and is visible only inside its package;
 * callers read its static members through the class itself.
 */
final class BuilderMarketPolicy {
    // Each entry is "item_path|category|tier"; item paths are in the minecraft namespace.
    private static final String[] AUDITED_POLICIES = {
        "acacia_fence|shapes_trim|common", "acacia_leaves|plants|common", "acacia_log|wood|common", "acacia_planks|wood|common",
        "acacia_sapling|plants|basic", "acacia_sign|wood|common", "acacia_slab|shapes_trim|common", "acacia_stairs|shapes_trim|common",
        "acacia_wood|wood|common", "allium|plants|common", "andesite|stone_masonry|common", "andesite_slab|shapes_trim|common",
        "andesite_stairs|shapes_trim|common", "andesite_wall|shapes_trim|common", "anvil|utility_furnishings|luxury", "azure_bluet|plants|common",
        "barrel|utility_furnishings|refined", "basalt|nether_end_aquatic_luxury|refined", "bee_nest|utility_furnishings|refined",
        "beehive|utility_furnishings|refined", "bell|utility_furnishings|prestige", "birch_fence|shapes_trim|common", "birch_leaves|plants|common",
        "birch_log|wood|common", "birch_planks|wood|common", "birch_sapling|plants|basic", "birch_sign|wood|common", "birch_slab|shapes_trim|common",
        "birch_stairs|shapes_trim|common", "birch_wood|wood|common", "black_banner|utility_furnishings|refined", "black_carpet|colored_materials|common",
        "black_concrete|colored_materials|refined", "black_concrete_powder|colored_materials|refined", "black_glazed_terracotta|colored_materials|luxury",
        "black_shulker_box|shulker_boxes|shulker_box", "black_stained_glass|glass|refined", "black_stained_glass_pane|glass|refined",
        "black_terracotta|colored_materials|refined", "black_wool|colored_materials|common", "blackstone|nether_end_aquatic_luxury|luxury",
        "blackstone_slab|nether_end_aquatic_luxury|luxury", "blackstone_stairs|nether_end_aquatic_luxury|luxury", "blackstone_wall|nether_end_aquatic_luxury|luxury",
        "blast_furnace|utility_furnishings|refined", "blue_banner|utility_furnishings|refined", "blue_carpet|colored_materials|common",
        "blue_concrete|colored_materials|refined", "blue_concrete_powder|colored_materials|refined", "blue_glazed_terracotta|colored_materials|luxury",
        "blue_ice|nether_end_aquatic_luxury|showpiece", "blue_orchid|plants|common", "blue_shulker_box|shulker_boxes|shulker_box",
        "blue_stained_glass|glass|refined", "blue_stained_glass_pane|glass|refined", "blue_terracotta|colored_materials|refined",
        "blue_wool|colored_materials|common", "bookshelf|utility_furnishings|refined", "brain_coral|nether_end_aquatic_luxury|prestige",
        "brain_coral_block|nether_end_aquatic_luxury|prestige", "brain_coral_fan|nether_end_aquatic_luxury|prestige", "brick_slab|shapes_trim|common",
        "brick_stairs|shapes_trim|common", "brick_wall|shapes_trim|common", "bricks|stone_masonry|common", "brown_banner|utility_furnishings|refined",
        "brown_carpet|colored_materials|common", "brown_concrete|colored_materials|refined", "brown_concrete_powder|colored_materials|refined",
        "brown_glazed_terracotta|colored_materials|luxury", "brown_mushroom|plants|basic", "brown_mushroom_block|plants|refined",
        "brown_shulker_box|shulker_boxes|shulker_box", "brown_stained_glass|glass|refined", "brown_stained_glass_pane|glass|refined",
        "brown_terracotta|colored_materials|refined", "brown_wool|colored_materials|common", "bubble_coral|nether_end_aquatic_luxury|prestige",
        "bubble_coral_block|nether_end_aquatic_luxury|prestige", "bubble_coral_fan|nether_end_aquatic_luxury|prestige", "cactus|plants|basic",
        "campfire|lighting|refined", "cartography_table|utility_furnishings|refined", "carved_pumpkin|terrain|basic", "chain|utility_furnishings|refined",
        "chest|utility_furnishings|refined", "chipped_anvil|utility_furnishings|luxury", "chiseled_nether_bricks|nether_end_aquatic_luxury|refined",
        "chiseled_polished_blackstone|nether_end_aquatic_luxury|luxury", "chiseled_quartz_block|nether_end_aquatic_luxury|luxury",
        "chiseled_red_sandstone|stone_masonry|refined", "chiseled_sandstone|stone_masonry|refined", "chiseled_stone_bricks|stone_masonry|refined",
        "chorus_flower|nether_end_aquatic_luxury|prestige", "chorus_plant|nether_end_aquatic_luxury|prestige", "clay|terrain|basic",
        "coarse_dirt|terrain|basic", "cobblestone|stone_masonry|basic", "cobblestone_slab|shapes_trim|basic", "cobblestone_stairs|shapes_trim|basic",
        "cobblestone_wall|shapes_trim|basic", "cobweb|utility_furnishings|common", "composter|utility_furnishings|refined", "cornflower|plants|common",
        "cracked_nether_bricks|nether_end_aquatic_luxury|refined", "cracked_polished_blackstone_bricks|nether_end_aquatic_luxury|luxury",
        "cracked_stone_bricks|stone_masonry|refined", "crafting_table|utility_furnishings|refined", "creeper_head|utility_furnishings|prestige",
        "crimson_fence|nether_end_aquatic_luxury|luxury", "crimson_fungus|nether_end_aquatic_luxury|luxury", "crimson_hyphae|nether_end_aquatic_luxury|luxury",
        "crimson_nylium|nether_end_aquatic_luxury|luxury", "crimson_planks|nether_end_aquatic_luxury|luxury", "crimson_roots|nether_end_aquatic_luxury|luxury",
        "crimson_sign|nether_end_aquatic_luxury|luxury", "crimson_slab|nether_end_aquatic_luxury|luxury", "crimson_stairs|nether_end_aquatic_luxury|luxury",
        "crimson_stem|nether_end_aquatic_luxury|luxury", "crying_obsidian|nether_end_aquatic_luxury|showpiece", "cut_red_sandstone|stone_masonry|refined",
        "cut_red_sandstone_slab|shapes_trim|refined", "cut_sandstone|stone_masonry|common", "cut_sandstone_slab|shapes_trim|common",
        "cyan_banner|utility_furnishings|refined", "cyan_carpet|colored_materials|common", "cyan_concrete|colored_materials|refined",
        "cyan_concrete_powder|colored_materials|refined", "cyan_glazed_terracotta|colored_materials|luxury", "cyan_shulker_box|shulker_boxes|shulker_box",
        "cyan_stained_glass|glass|refined", "cyan_stained_glass_pane|glass|refined", "cyan_terracotta|colored_materials|refined",
        "cyan_wool|colored_materials|common", "damaged_anvil|utility_furnishings|luxury", "dandelion|plants|common", "dark_oak_fence|shapes_trim|common",
        "dark_oak_leaves|plants|common", "dark_oak_log|wood|common", "dark_oak_planks|wood|common", "dark_oak_sapling|plants|basic",
        "dark_oak_sign|wood|common", "dark_oak_slab|shapes_trim|common", "dark_oak_stairs|shapes_trim|common", "dark_oak_wood|wood|common",
        "dark_prismarine|nether_end_aquatic_luxury|prestige", "dark_prismarine_slab|nether_end_aquatic_luxury|prestige",
        "dark_prismarine_stairs|nether_end_aquatic_luxury|prestige", "dead_brain_coral|nether_end_aquatic_luxury|prestige",
        "dead_brain_coral_block|nether_end_aquatic_luxury|prestige", "dead_brain_coral_fan|nether_end_aquatic_luxury|prestige",
        "dead_bubble_coral|nether_end_aquatic_luxury|prestige", "dead_bubble_coral_block|nether_end_aquatic_luxury|prestige",
        "dead_bubble_coral_fan|nether_end_aquatic_luxury|prestige", "dead_bush|plants|basic", "dead_fire_coral|nether_end_aquatic_luxury|prestige",
        "dead_fire_coral_block|nether_end_aquatic_luxury|prestige", "dead_fire_coral_fan|nether_end_aquatic_luxury|prestige",
        "dead_horn_coral|nether_end_aquatic_luxury|prestige", "dead_horn_coral_block|nether_end_aquatic_luxury|prestige",
        "dead_horn_coral_fan|nether_end_aquatic_luxury|prestige", "dead_tube_coral|nether_end_aquatic_luxury|prestige",
        "dead_tube_coral_block|nether_end_aquatic_luxury|prestige", "dead_tube_coral_fan|nether_end_aquatic_luxury|prestige",
        "diorite|stone_masonry|common", "diorite_slab|shapes_trim|common", "diorite_stairs|shapes_trim|common", "diorite_wall|shapes_trim|common",
        "dirt|terrain|basic", "dragon_head|utility_furnishings|showpiece", "enchanting_table|utility_furnishings|prestige",
        "end_rod|lighting|luxury", "end_stone|nether_end_aquatic_luxury|prestige", "end_stone_brick_slab|nether_end_aquatic_luxury|prestige",
        "end_stone_brick_stairs|nether_end_aquatic_luxury|prestige", "end_stone_brick_wall|nether_end_aquatic_luxury|prestige",
        "end_stone_bricks|nether_end_aquatic_luxury|prestige", "ender_chest|utility_furnishings|prestige", "fern|plants|basic",
        "fire_coral|nether_end_aquatic_luxury|prestige", "fire_coral_block|nether_end_aquatic_luxury|prestige",
        "fire_coral_fan|nether_end_aquatic_luxury|prestige", "fletching_table|utility_furnishings|refined", "flower_pot|utility_furnishings|refined",
        "furnace|utility_furnishings|refined", "glass|glass|common", "glass_pane|glass|common", "glowstone|lighting|luxury",
        "granite|stone_masonry|common", "granite_slab|shapes_trim|common", "granite_stairs|shapes_trim|common", "granite_wall|shapes_trim|common",
        "grass|plants|basic", "grass_block|terrain|basic", "gravel|terrain|basic", "gray_banner|utility_furnishings|refined",
        "gray_carpet|colored_materials|common", "gray_concrete|colored_materials|refined", "gray_concrete_powder|colored_materials|refined",
        "gray_glazed_terracotta|colored_materials|luxury", "gray_shulker_box|shulker_boxes|shulker_box", "gray_stained_glass|glass|refined",
        "gray_stained_glass_pane|glass|refined", "gray_terracotta|colored_materials|refined", "gray_wool|colored_materials|common",
        "green_banner|utility_furnishings|refined", "green_carpet|colored_materials|common", "green_concrete|colored_materials|refined",
        "green_concrete_powder|colored_materials|refined", "green_glazed_terracotta|colored_materials|luxury", "green_shulker_box|shulker_boxes|shulker_box",
        "green_stained_glass|glass|refined", "green_stained_glass_pane|glass|refined", "green_terracotta|colored_materials|refined",
        "green_wool|colored_materials|common", "grindstone|stone_masonry|refined", "horn_coral|nether_end_aquatic_luxury|prestige",
        "horn_coral_block|nether_end_aquatic_luxury|prestige", "horn_coral_fan|nether_end_aquatic_luxury|prestige", "ice|terrain|common",
        "iron_bars|utility_furnishings|refined", "jack_o_lantern|lighting|refined", "jukebox|utility_furnishings|luxury", "jungle_fence|shapes_trim|common",
        "jungle_leaves|plants|common", "jungle_log|wood|common", "jungle_planks|wood|common", "jungle_sapling|plants|basic", "jungle_sign|wood|common",
        "jungle_slab|shapes_trim|common", "jungle_stairs|shapes_trim|common", "jungle_wood|wood|common", "ladder|utility_furnishings|refined",
        "lantern|lighting|refined", "large_fern|plants|basic", "light_blue_banner|utility_furnishings|refined", "light_blue_carpet|colored_materials|common",
        "light_blue_concrete|colored_materials|refined", "light_blue_concrete_powder|colored_materials|refined", "light_blue_glazed_terracotta|colored_materials|luxury",
        "light_blue_shulker_box|shulker_boxes|shulker_box", "light_blue_stained_glass|glass|refined", "light_blue_stained_glass_pane|glass|refined",
        "light_blue_terracotta|colored_materials|refined", "light_blue_wool|colored_materials|common", "light_gray_banner|utility_furnishings|refined",
        "light_gray_carpet|colored_materials|common", "light_gray_concrete|colored_materials|refined", "light_gray_concrete_powder|colored_materials|refined",
        "light_gray_glazed_terracotta|colored_materials|luxury", "light_gray_shulker_box|shulker_boxes|shulker_box", "light_gray_stained_glass|glass|refined",
        "light_gray_stained_glass_pane|glass|refined", "light_gray_terracotta|colored_materials|refined", "light_gray_wool|colored_materials|common",
        "lilac|plants|common", "lily_of_the_valley|plants|common", "lily_pad|plants|basic", "lime_banner|utility_furnishings|refined",
        "lime_carpet|colored_materials|common", "lime_concrete|colored_materials|refined", "lime_concrete_powder|colored_materials|refined",
        "lime_glazed_terracotta|colored_materials|luxury", "lime_shulker_box|shulker_boxes|shulker_box", "lime_stained_glass|glass|refined",
        "lime_stained_glass_pane|glass|refined", "lime_terracotta|colored_materials|refined", "lime_wool|colored_materials|common",
        "loom|utility_furnishings|refined", "magenta_banner|utility_furnishings|refined", "magenta_carpet|colored_materials|common",
        "magenta_concrete|colored_materials|refined", "magenta_concrete_powder|colored_materials|refined", "magenta_glazed_terracotta|colored_materials|luxury",
        "magenta_shulker_box|shulker_boxes|shulker_box", "magenta_stained_glass|glass|refined", "magenta_stained_glass_pane|glass|refined",
        "magenta_terracotta|colored_materials|refined", "magenta_wool|colored_materials|common", "magma_block|nether_end_aquatic_luxury|refined",
        "melon|terrain|basic", "mossy_cobblestone|stone_masonry|refined", "mossy_cobblestone_slab|shapes_trim|refined",
        "mossy_cobblestone_stairs|shapes_trim|refined", "mossy_cobblestone_wall|shapes_trim|refined", "mossy_stone_brick_slab|shapes_trim|refined",
        "mossy_stone_brick_stairs|shapes_trim|refined", "mossy_stone_brick_wall|shapes_trim|refined", "mossy_stone_bricks|stone_masonry|refined",
        "mushroom_stem|plants|refined", "mycelium|terrain|basic", "nether_brick_fence|nether_end_aquatic_luxury|refined",
        "nether_brick_slab|nether_end_aquatic_luxury|refined", "nether_brick_stairs|nether_end_aquatic_luxury|refined",
        "nether_brick_wall|nether_end_aquatic_luxury|refined", "nether_bricks|nether_end_aquatic_luxury|refined", "nether_sprouts|plants|refined",
        "nether_wart_block|nether_end_aquatic_luxury|luxury", "netherrack|nether_end_aquatic_luxury|basic", "oak_fence|shapes_trim|common",
        "oak_leaves|plants|common", "oak_log|wood|common", "oak_planks|wood|common", "oak_sapling|plants|basic", "oak_sign|wood|common",
        "oak_slab|shapes_trim|common", "oak_stairs|shapes_trim|common", "oak_wood|wood|common", "obsidian|nether_end_aquatic_luxury|luxury",
        "orange_banner|utility_furnishings|refined", "orange_carpet|colored_materials|common", "orange_concrete|colored_materials|refined",
        "orange_concrete_powder|colored_materials|refined", "orange_glazed_terracotta|colored_materials|luxury", "orange_shulker_box|shulker_boxes|shulker_box",
        "orange_stained_glass|glass|refined", "orange_stained_glass_pane|glass|refined", "orange_terracotta|colored_materials|refined",
        "orange_tulip|plants|common", "orange_wool|colored_materials|common", "oxeye_daisy|plants|common", "packed_ice|nether_end_aquatic_luxury|luxury",
        "peony|plants|common", "pink_banner|utility_furnishings|refined", "pink_carpet|colored_materials|common", "pink_concrete|colored_materials|refined",
        "pink_concrete_powder|colored_materials|refined", "pink_glazed_terracotta|colored_materials|luxury", "pink_shulker_box|shulker_boxes|shulker_box",
        "pink_stained_glass|glass|refined", "pink_stained_glass_pane|glass|refined", "pink_terracotta|colored_materials|refined", "pink_tulip|plants|common",
        "pink_wool|colored_materials|common", "podzol|terrain|basic", "polished_andesite|stone_masonry|common", "polished_andesite_slab|shapes_trim|common",
        "polished_andesite_stairs|shapes_trim|common", "polished_basalt|nether_end_aquatic_luxury|refined", "polished_blackstone|nether_end_aquatic_luxury|luxury",
        "polished_blackstone_brick_slab|nether_end_aquatic_luxury|luxury", "polished_blackstone_brick_stairs|nether_end_aquatic_luxury|luxury",
        "polished_blackstone_brick_wall|nether_end_aquatic_luxury|luxury", "polished_blackstone_bricks|nether_end_aquatic_luxury|luxury",
        "polished_blackstone_slab|nether_end_aquatic_luxury|luxury", "polished_blackstone_stairs|nether_end_aquatic_luxury|luxury",
        "polished_blackstone_wall|nether_end_aquatic_luxury|luxury", "polished_diorite|stone_masonry|common", "polished_diorite_slab|shapes_trim|common",
        "polished_diorite_stairs|shapes_trim|common", "polished_granite|stone_masonry|common", "polished_granite_slab|shapes_trim|common",
        "polished_granite_stairs|shapes_trim|common", "poppy|plants|common", "prismarine|nether_end_aquatic_luxury|prestige",
        "prismarine_brick_slab|nether_end_aquatic_luxury|prestige", "prismarine_brick_stairs|nether_end_aquatic_luxury|prestige",
        "prismarine_bricks|nether_end_aquatic_luxury|prestige", "prismarine_slab|nether_end_aquatic_luxury|prestige",
        "prismarine_stairs|nether_end_aquatic_luxury|prestige", "prismarine_wall|nether_end_aquatic_luxury|prestige", "pumpkin|terrain|basic",
        "purple_banner|utility_furnishings|refined", "purple_carpet|colored_materials|common", "purple_concrete|colored_materials|refined",
        "purple_concrete_powder|colored_materials|refined", "purple_glazed_terracotta|colored_materials|luxury", "purple_shulker_box|shulker_boxes|shulker_box",
        "purple_stained_glass|glass|refined", "purple_stained_glass_pane|glass|refined", "purple_terracotta|colored_materials|refined",
        "purple_wool|colored_materials|common", "purpur_block|nether_end_aquatic_luxury|prestige", "purpur_pillar|nether_end_aquatic_luxury|prestige",
        "purpur_slab|nether_end_aquatic_luxury|prestige", "purpur_stairs|nether_end_aquatic_luxury|prestige", "quartz_block|nether_end_aquatic_luxury|luxury",
        "quartz_bricks|nether_end_aquatic_luxury|luxury", "quartz_pillar|nether_end_aquatic_luxury|luxury", "quartz_slab|nether_end_aquatic_luxury|luxury",
        "quartz_stairs|nether_end_aquatic_luxury|luxury", "red_banner|utility_furnishings|refined", "red_carpet|colored_materials|common",
        "red_concrete|colored_materials|refined", "red_concrete_powder|colored_materials|refined", "red_glazed_terracotta|colored_materials|luxury",
        "red_mushroom|plants|basic", "red_mushroom_block|plants|refined", "red_nether_brick_slab|nether_end_aquatic_luxury|refined",
        "red_nether_brick_stairs|nether_end_aquatic_luxury|refined", "red_nether_brick_wall|nether_end_aquatic_luxury|refined",
        "red_nether_bricks|nether_end_aquatic_luxury|refined", "red_sand|terrain|refined", "red_sandstone|stone_masonry|refined",
        "red_sandstone_slab|shapes_trim|refined", "red_sandstone_stairs|shapes_trim|refined", "red_sandstone_wall|shapes_trim|refined",
        "red_shulker_box|shulker_boxes|shulker_box", "red_stained_glass|glass|refined", "red_stained_glass_pane|glass|refined",
        "red_terracotta|colored_materials|refined", "red_tulip|plants|common", "red_wool|colored_materials|common", "rose_bush|plants|common",
        "sand|terrain|basic", "sandstone|stone_masonry|common", "sandstone_slab|shapes_trim|common", "sandstone_stairs|shapes_trim|common",
        "sandstone_wall|shapes_trim|common", "scaffolding|utility_furnishings|refined", "sea_lantern|lighting|showpiece", "sea_pickle|lighting|prestige",
        "seagrass|plants|basic", "shroomlight|lighting|luxury", "shulker_box|shulker_boxes|shulker_box", "skeleton_skull|utility_furnishings|prestige",
        "smithing_table|utility_furnishings|refined", "smoker|utility_furnishings|refined", "smooth_quartz|nether_end_aquatic_luxury|luxury",
        "smooth_quartz_slab|nether_end_aquatic_luxury|luxury", "smooth_quartz_stairs|nether_end_aquatic_luxury|luxury",
        "smooth_red_sandstone|stone_masonry|refined", "smooth_red_sandstone_slab|shapes_trim|refined", "smooth_red_sandstone_stairs|shapes_trim|refined",
        "smooth_sandstone|stone_masonry|common", "smooth_sandstone_slab|shapes_trim|common", "smooth_sandstone_stairs|shapes_trim|common",
        "smooth_stone|stone_masonry|common", "smooth_stone_slab|shapes_trim|common", "snow|terrain|basic", "snow_block|terrain|basic",
        "soul_campfire|lighting|luxury", "soul_lantern|lighting|luxury", "soul_sand|nether_end_aquatic_luxury|refined",
        "soul_soil|nether_end_aquatic_luxury|refined", "soul_torch|lighting|luxury", "sponge|nether_end_aquatic_luxury|showpiece",
        "spruce_fence|shapes_trim|common", "spruce_leaves|plants|common", "spruce_log|wood|common", "spruce_planks|wood|common",
        "spruce_sapling|plants|basic", "spruce_sign|wood|common", "spruce_slab|shapes_trim|common", "spruce_stairs|shapes_trim|common",
        "spruce_wood|wood|common", "stone|stone_masonry|basic", "stone_brick_slab|shapes_trim|common", "stone_brick_stairs|shapes_trim|common",
        "stone_brick_wall|shapes_trim|common", "stone_bricks|stone_masonry|common", "stone_slab|shapes_trim|basic", "stone_stairs|shapes_trim|basic",
        "stonecutter|stone_masonry|refined", "stripped_acacia_log|wood|common", "stripped_acacia_wood|wood|common", "stripped_birch_log|wood|common",
        "stripped_birch_wood|wood|common", "stripped_crimson_hyphae|nether_end_aquatic_luxury|luxury", "stripped_crimson_stem|nether_end_aquatic_luxury|luxury",
        "stripped_dark_oak_log|wood|common", "stripped_dark_oak_wood|wood|common", "stripped_jungle_log|wood|common", "stripped_jungle_wood|wood|common",
        "stripped_oak_log|wood|common", "stripped_oak_wood|wood|common", "stripped_spruce_log|wood|common", "stripped_spruce_wood|wood|common",
        "stripped_warped_hyphae|nether_end_aquatic_luxury|luxury", "stripped_warped_stem|nether_end_aquatic_luxury|luxury",
        "sunflower|plants|common", "tall_grass|plants|basic", "terracotta|colored_materials|refined", "torch|lighting|common",
        "tube_coral|nether_end_aquatic_luxury|prestige", "tube_coral_block|nether_end_aquatic_luxury|prestige", "tube_coral_fan|nether_end_aquatic_luxury|prestige",
        "twisting_vines|plants|refined", "vine|plants|basic", "warped_fence|nether_end_aquatic_luxury|luxury", "warped_fungus|nether_end_aquatic_luxury|luxury",
        "warped_hyphae|nether_end_aquatic_luxury|luxury", "warped_nylium|nether_end_aquatic_luxury|luxury", "warped_planks|nether_end_aquatic_luxury|luxury",
        "warped_roots|nether_end_aquatic_luxury|luxury", "warped_sign|nether_end_aquatic_luxury|luxury", "warped_slab|nether_end_aquatic_luxury|luxury",
        "warped_stairs|nether_end_aquatic_luxury|luxury", "warped_stem|nether_end_aquatic_luxury|luxury", "warped_wart_block|nether_end_aquatic_luxury|luxury",
        "weeping_vines|plants|refined", "wet_sponge|nether_end_aquatic_luxury|showpiece", "white_banner|utility_furnishings|refined",
        "white_carpet|colored_materials|common", "white_concrete|colored_materials|refined", "white_concrete_powder|colored_materials|refined",
        "white_glazed_terracotta|colored_materials|luxury", "white_shulker_box|shulker_boxes|shulker_box", "white_stained_glass|glass|refined",
        "white_stained_glass_pane|glass|refined", "white_terracotta|colored_materials|refined", "white_tulip|plants|common",
        "white_wool|colored_materials|common", "yellow_banner|utility_furnishings|refined", "yellow_carpet|colored_materials|common",
        "yellow_concrete|colored_materials|refined", "yellow_concrete_powder|colored_materials|refined", "yellow_glazed_terracotta|colored_materials|luxury",
        "yellow_shulker_box|shulker_boxes|shulker_box", "yellow_stained_glass|glass|refined", "yellow_stained_glass_pane|glass|refined",
        "yellow_terracotta|colored_materials|refined", "yellow_wool|colored_materials|common", "zombie_head|utility_furnishings|prestige"
    };

    /**
     * Keyed by item id, with entries in the same order as the table rows, because entries() fills
     * a LinkedHashMap and wraps it read-only. This declaration must stay below the table: static
     * initializers run top to bottom, so if it moved above the array, entries() would loop over a
     * still-null array and throw a NullPointerException during class initialization.
     */
    static final Map<ResourceLocation, Entry> ENTRIES = entries();
    /**
     * Holds the same ids as the map's key set, copied into a LinkedHashSet so iteration keeps
     * table order, and wrapped read-only. It reads ENTRIES, so it must be declared after that
     * field; placed earlier it would see null and fail class initialization. Because it is a hash
     * set, checking whether an id is present takes constant time on average.
     */
    static final Set<ResourceLocation> ITEM_IDS = Collections.unmodifiableSet(new LinkedHashSet<>(ENTRIES.keySet()));

    /**
     * Private so no instance can be made; the class only groups its static tables.
     */
    private BuilderMarketPolicy() {
    }

    /**
     * Decodes each table row into one map entry and returns the map read-only. It runs once, from
     * the ENTRIES initializer, and any IllegalStateException it throws surfaces as an
     * ExceptionInInitializerError on first use of the class; later uses then fail with
     * NoClassDefFoundError, so one bad row disables every lookup rather than dropping only that
     * item.
     */
    private static Map<ResourceLocation, Entry> entries() {
        // LinkedHashMap rather than HashMap keeps insertion order, which both ENTRIES and ITEM_IDS
        // pass on to anything that iterates them.
        LinkedHashMap<ResourceLocation, Entry> result = new LinkedHashMap<>();
        // Rows are handled in array order, so the exception names the first bad row reached; the
        // partly filled map is discarded along with the failed initialization.
        for (String encoded : AUDITED_POLICIES) {
            // The argument is a regex, so the pipe is escaped; unescaped it would match the empty
            // string and split between every character. The limit of -1 keeps trailing empty
            // fields: "stone|stone_masonry|" splits into three fields with an empty tier and is
            // accepted, whereas the default limit would drop the trailing empty string, leaving
            // two fields and causing an exception.
            String[] fields = encoded.split("\\|", -1);
            // Exactly three fields are required: "sand|terrain" gives two and
            // "sand|terrain|basic|x" gives four, and both throw. Empty fields pass this check,
            // since only the count is tested.
            if (fields.length != 3) {
                throw new IllegalStateException("Malformed checked-in Builder Market policy: " + encoded);
            }
            // Each row's path is placed in the minecraft namespace, so a row cannot name an item
            // from another namespace; a lookup finds the entry only with the minecraft namespace
            // and the same path.
            ResourceLocation itemId = new ResourceLocation("minecraft", fields[0]);
            // put returns the value it replaced, so a non-null result means this path already
            // appeared in an earlier row; the check relies on ResourceLocation's equals and
            // hashCode.
            Entry previous = result.put(itemId, new Entry(fields[1], fields[2]));
            // A duplicate throws instead of letting the later row overwrite the earlier category
            // and tier without notice; the message shows the full id, for example minecraft:sand.
            if (previous != null) {
                throw new IllegalStateException("Duplicate checked-in Builder Market item: " + itemId);
            }
        }
        // Returned as an unmodifiable view over the local map; no other reference to that map
        // leaves this method, so its contents cannot change after initialization.
        return Collections.unmodifiableMap(result);
    }

    /**
     * Returns a new list sorted by the ids' string form, independent of table order. Each call
     * copies ITEM_IDS and sorts the copy, costing O(n log n), and repeated calls repeat that work.
     */
    static List<ResourceLocation> orderedItemIds() {
        // Copying the set into a new ArrayList gives a list that can be sorted without touching
        // the shared set.
        List<ResourceLocation> result = new ArrayList<>(ITEM_IDS);
        // String.compareTo compares UTF-16 code units, and every id here carries the same
        // minecraft: prefix, so the path decides the order. Underscore sorts below the lowercase
        // letters, so minecraft:stone_brick_slab comes before minecraft:stone_bricks: after the
        // shared stone_brick, '_' meets 's' and sorts first. Likewise minecraft:oak_leaves
        // precedes minecraft:oak_log because 'e' is below 'o'.
        result.sort((first, second) -> first.toString().compareTo(second.toString()));
        // Wrapped read-only so a caller cannot reorder or edit the list it receives, though each
        // call hands out its own copy anyway.
        return Collections.unmodifiableList(result);
    }

    /**
     * Value pair for one table row, stored in the map under that row's item id.
     */
    static final class Entry {
        /**
         * Second field of the row, kept as the raw string, for example stone_masonry or
         * shapes_trim; it is not checked against any fixed set of names and may be empty.
         */
        final String category;
        /**
         * Third field of the row, kept as the raw string, such as basic, common or refined; like
         * category it is only required to be present, so a trailing empty field becomes an empty
         * tier.
         */
        final String tier;

        /**
         * Private, yet the enclosing class can still call it, so entries() is the only place that
         * creates Entry values; both fields are final and are set only here.
         */
        private Entry(String category, String tier) {
            this.category = category;
            this.tier = tier;
        }
    }
}
