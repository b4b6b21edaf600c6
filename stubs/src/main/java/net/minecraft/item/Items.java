// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.Items, only the members the mod calls, and the game's other items
// that the mod names by id (its Builder Market table, rewards, facilities): a block's item is a BlockItem in the game's creative tab.
package net.minecraft.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.block.AbstractBlock;
import net.minecraft.block.BambooBlock;
import net.minecraft.block.Block;
import net.minecraft.block.ShulkerBoxBlock;
import net.minecraft.block.material.Material;
import net.minecraftforge.registries.IForgeRegistry;

public class Items {
	private static final Map<String, Item> BY_ID = new LinkedHashMap<>();
	public static final Item field_190931_a = make("air");
	public static final Item field_151015_O = make("wheat");
	public static final Item field_151112_aM = make("fishing_rod");
	public static final Item field_221603_aE = block("white_wool", ItemGroup.field_78030_b, 64);
	public static final Item field_151116_aA = make("leather");
	public static final Item field_222114_py = add("bamboo", new BlockItem(new BambooBlock(AbstractBlock.Properties.func_200945_a(Material.field_151576_e)),
			new Item.Properties().func_200916_a(ItemGroup.field_78026_f)));
	public static final Item field_151027_R = make("leather_boots");
	public static final Item field_151111_aL = make("compass");
	public static final Item field_151072_bj = make("blaze_rod");
	public static final Item field_151042_j = make("iron_ingot");
	public static final Item field_151134_bR = make("enchanted_book");
	public static final Item field_151059_bz = make("fire_charge");
	public static final Item field_151044_h = make("coal");
	public static final Item field_151043_k = make("gold_ingot");
	public static final Item field_151033_d = make("flint_and_steel");

	// Each word names an item; # stands for the six woods, % for crimson and warped, * for the sixteen colours, $ for the five corals.
	private static final String BUILDING_BLOCKS = "#_log #_wood stripped_#_log stripped_#_wood #_planks #_slab #_stairs %_stem %_hyphae stripped_%_stem stripped_%_hyphae "
			+ "%_nylium %_planks %_slab %_stairs *_wool *_terracotta *_glazed_terracotta *_concrete *_concrete_powder *_stained_glass "
			+ "$_coral_block dead_$_coral_block stone stone_slab stone_stairs smooth_stone smooth_stone_slab granite polished_granite "
			+ "diorite polished_diorite andesite polished_andesite granite_slab granite_stairs polished_granite_slab "
			+ "polished_granite_stairs diorite_slab diorite_stairs polished_diorite_slab polished_diorite_stairs andesite_slab "
			+ "andesite_stairs polished_andesite_slab polished_andesite_stairs grass_block dirt coarse_dirt podzol mycelium sand "
			+ "red_sand gravel clay cobblestone cobblestone_slab cobblestone_stairs mossy_cobblestone mossy_cobblestone_slab "
			+ "mossy_cobblestone_stairs bricks brick_slab brick_stairs stone_bricks mossy_stone_bricks cracked_stone_bricks "
			+ "chiseled_stone_bricks stone_brick_slab stone_brick_stairs mossy_stone_brick_slab mossy_stone_brick_stairs sandstone "
			+ "chiseled_sandstone cut_sandstone smooth_sandstone sandstone_slab cut_sandstone_slab smooth_sandstone_slab "
			+ "sandstone_stairs smooth_sandstone_stairs red_sandstone chiseled_red_sandstone cut_red_sandstone smooth_red_sandstone "
			+ "red_sandstone_slab cut_red_sandstone_slab smooth_red_sandstone_slab red_sandstone_stairs smooth_red_sandstone_stairs "
			+ "terracotta glass sponge wet_sponge ice packed_ice blue_ice snow_block pumpkin carved_pumpkin jack_o_lantern melon "
			+ "bookshelf obsidian crying_obsidian netherrack soul_sand soul_soil basalt polished_basalt glowstone magma_block "
			+ "nether_wart_block warped_wart_block shroomlight nether_bricks cracked_nether_bricks chiseled_nether_bricks "
			+ "red_nether_bricks nether_brick_slab nether_brick_stairs red_nether_brick_slab red_nether_brick_stairs blackstone "
			+ "blackstone_slab blackstone_stairs polished_blackstone polished_blackstone_slab polished_blackstone_stairs "
			+ "chiseled_polished_blackstone polished_blackstone_bricks cracked_polished_blackstone_bricks "
			+ "polished_blackstone_brick_slab polished_blackstone_brick_stairs end_stone end_stone_bricks end_stone_brick_slab "
			+ "end_stone_brick_stairs purpur_block purpur_pillar purpur_slab purpur_stairs quartz_block chiseled_quartz_block "
			+ "quartz_pillar quartz_bricks quartz_slab quartz_stairs smooth_quartz smooth_quartz_slab smooth_quartz_stairs prismarine "
			+ "prismarine_bricks dark_prismarine prismarine_slab prismarine_brick_slab dark_prismarine_slab prismarine_stairs "
			+ "prismarine_brick_stairs dark_prismarine_stairs sea_lantern iron_ore gold_ore hay_block";
	private static final String DECORATIONS = "#_leaves #_sapling #_fence %_fence %_fungus %_roots *_carpet *_stained_glass_pane *_shulker_box $_coral $_coral_fan "
			+ "dead_$_coral dead_$_coral_fan cobweb grass fern dead_bush seagrass sea_pickle tall_grass large_fern dandelion poppy "
			+ "blue_orchid allium azure_bluet red_tulip orange_tulip white_tulip pink_tulip oxeye_daisy cornflower lily_of_the_valley "
			+ "sunflower lilac rose_bush peony brown_mushroom red_mushroom brown_mushroom_block red_mushroom_block mushroom_stem "
			+ "nether_sprouts weeping_vines twisting_vines chorus_plant chorus_flower vine lily_pad cactus snow torch soul_torch "
			+ "end_rod lantern soul_lantern campfire soul_campfire chest ender_chest crafting_table furnace smoker blast_furnace "
			+ "ladder jukebox iron_bars chain glass_pane scaffolding flower_pot enchanting_table anvil chipped_anvil damaged_anvil "
			+ "shulker_box loom composter barrel cartography_table fletching_table grindstone smithing_table stonecutter bell "
			+ "bee_nest beehive skeleton_skull zombie_head creeper_head dragon_head nether_brick_fence cobblestone_wall "
			+ "mossy_cobblestone_wall brick_wall stone_brick_wall mossy_stone_brick_wall granite_wall diorite_wall andesite_wall "
			+ "sandstone_wall red_sandstone_wall nether_brick_wall red_nether_brick_wall blackstone_wall polished_blackstone_wall "
			+ "polished_blackstone_brick_wall end_stone_brick_wall prismarine_wall";
	private static final String OTHER_ITEMS = "gold_nugget cod salmon pufferfish tropical_fish potato carrot melon_seeds beetroot_seeds";

	static {
		blocks(BUILDING_BLOCKS, ItemGroup.field_78030_b, 64);
		blocks(DECORATIONS, ItemGroup.field_78031_c, 64);
		blocks("#_sign %_sign *_banner", ItemGroup.field_78031_c, 16);
		for (String id : OTHER_ITEMS.split(" "))
			make(id);
	}

	/** The game's items are in its item registry before any mod registers its own. */
	public static void registerAll(IForgeRegistry<Item> registry) { BY_ID.values().forEach(registry::register); }

	/**
	 * Each item made here is a bare Item with default properties: no tab, a stack of 64, no
	 * durability and no food. So fishing_rod and flint_and_steel take no damage, leather_boots is
	 * no armour, and cod, potato and carrot cannot be eaten, unlike the game.
	 */
	private static Item make(String name) { return add(name, new Item(new Item.Properties())); }
	private static Item add(String name, Item item) { BY_ID.put(name, item.setRegistryName("minecraft", name)); return item; }

	/** A shulker box stacks to one and its block is a ShulkerBoxBlock. */
	private static Item block(String name, ItemGroup group, int stack) {
		// Every block here gets the same material, whatever its name, so hardness, sound and tool
		// needs differ from the game's blocks.
		AbstractBlock.Properties properties = AbstractBlock.Properties.func_200945_a(Material.field_151576_e);
		boolean shulker = name.endsWith("shulker_box");
		// Only shulker boxes get their own block class. Signs, banners, torches and heads are
		// plain BlockItems over a plain Block here, while the game gives them item classes such as
		// SignItem and BannerItem that place a standing or wall block.
		return add(name, new BlockItem(shulker ? new ShulkerBoxBlock(properties) : new Block(properties),
				new Item.Properties().func_200916_a(group).func_200917_a(shulker ? 1 : stack)));
	}

	private static void blocks(String names, ItemGroup group, int stack) {
		for (String word : names.split(" ")) {
			String[] kinds = word.contains("#") ? new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak"}
					: word.contains("%") ? new String[] {"crimson", "warped"}
					: word.contains("$") ? new String[] {"tube", "brain", "bubble", "fire", "horn"}
					: word.contains("*") ? new String[] {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
							"light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"} : new String[] {""};
			for (String kind : kinds) {
				String name = word.replaceAll("[#%$*]", kind);
				if (!BY_ID.containsKey(name))
					block(name, group, stack);
			}
		}
	}
}
