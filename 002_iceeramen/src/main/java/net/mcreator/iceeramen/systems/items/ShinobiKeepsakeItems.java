/*
 * Registers six village flag blocks, a normal and a protected flag item for each village, one tile
 * entity type shared by the flags, and normal and protected writable and signed scroll items. It
 * also offers static lookups that classify these objects and map between them. initElements only
 * queues suppliers. The block supplier and the tile entity supplier both take blocks from one
 * cache, so they reach the same VillageFlagBlock for each village. The @ObjectHolder fields are
 * null until registry injection, so before then lookups either fall back to that cache or return
 * null, and client renderer work goes through ClientOnly.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.render.item.ShinobiKeepsakeItemRenderer;
import net.mcreator.iceeramen.client.render.item.ShinobiVillageFlagTileRenderer;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Rarity;
import net.minecraft.state.IntegerProperty;
import net.minecraft.tileentity.TileEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public final class ShinobiKeepsakeItems extends IceeramenModElements.ModElement {
	/**
	 * Order here sets the order of registration and of the blocks handed to the tile entity type.
	 * Each entry is lowercase and needs a matching case in blockForVillage and itemForVillage to
	 * be resolvable.
	 */
	private static final String[] VILLAGES = {"leaf", "sand", "rain", "mist", "cloud", "stone"};
	/**
	 * Keyed by lowercase village and filled lazily by flagBlockForRegistration. Nothing removes
	 * entries, so each village keeps one block instance for the whole run.
	 */
	private static final Map<String, VillageFlagBlock> FLAG_BLOCKS_BY_VILLAGE = new LinkedHashMap<>();

	/**
	 * Holder fields read as null until registry injection, which is why the lookups below
	 * null-check them or may return null.
	 */
	@ObjectHolder("iceeramen:leaf_village_flag")
	public static final Item LEAF_VILLAGE_FLAG = null;
	@ObjectHolder("iceeramen:sand_village_flag")
	public static final Item SAND_VILLAGE_FLAG = null;
	@ObjectHolder("iceeramen:rain_village_flag")
	public static final Item RAIN_VILLAGE_FLAG = null;
	@ObjectHolder("iceeramen:mist_village_flag")
	public static final Item MIST_VILLAGE_FLAG = null;
	@ObjectHolder("iceeramen:cloud_village_flag")
	public static final Item CLOUD_VILLAGE_FLAG = null;
	@ObjectHolder("iceeramen:stone_village_flag")
	public static final Item STONE_VILLAGE_FLAG = null;

	/**
	 * Protected variants are built with hiddenProperties and are the stacks listed by
	 * hiddenJeiStacks.
	 */
	@ObjectHolder("iceeramen:protected_leaf_village_flag")
	public static final Item PROTECTED_LEAF_VILLAGE_FLAG = null;
	@ObjectHolder("iceeramen:protected_sand_village_flag")
	public static final Item PROTECTED_SAND_VILLAGE_FLAG = null;
	@ObjectHolder("iceeramen:protected_rain_village_flag")
	public static final Item PROTECTED_RAIN_VILLAGE_FLAG = null;
	@ObjectHolder("iceeramen:protected_mist_village_flag")
	public static final Item PROTECTED_MIST_VILLAGE_FLAG = null;
	@ObjectHolder("iceeramen:protected_cloud_village_flag")
	public static final Item PROTECTED_CLOUD_VILLAGE_FLAG = null;
	@ObjectHolder("iceeramen:protected_stone_village_flag")
	public static final Item PROTECTED_STONE_VILLAGE_FLAG = null;

	@ObjectHolder("iceeramen:leaf_village_flag_block")
	public static final Block LEAF_VILLAGE_FLAG_BLOCK = null;
	@ObjectHolder("iceeramen:sand_village_flag_block")
	public static final Block SAND_VILLAGE_FLAG_BLOCK = null;
	@ObjectHolder("iceeramen:rain_village_flag_block")
	public static final Block RAIN_VILLAGE_FLAG_BLOCK = null;
	@ObjectHolder("iceeramen:mist_village_flag_block")
	public static final Block MIST_VILLAGE_FLAG_BLOCK = null;
	@ObjectHolder("iceeramen:cloud_village_flag_block")
	public static final Block CLOUD_VILLAGE_FLAG_BLOCK = null;
	@ObjectHolder("iceeramen:stone_village_flag_block")
	public static final Block STONE_VILLAGE_FLAG_BLOCK = null;
	/**
	 * One type covers all six flag blocks; it is built in initElements over the cached blocks from
	 * flagBlocks().
	 */
	@ObjectHolder("iceeramen:village_flag")
	public static final TileEntityType<VillageFlagTileEntity> VILLAGE_FLAG_TILE_ENTITY = null;

	@ObjectHolder("iceeramen:shinobi_scroll")
	public static final Item SHINOBI_SCROLL = null;
	@ObjectHolder("iceeramen:protected_shinobi_scroll")
	public static final Item PROTECTED_SHINOBI_SCROLL = null;
	@ObjectHolder("iceeramen:signed_shinobi_scroll")
	public static final Item SIGNED_SHINOBI_SCROLL = null;
	@ObjectHolder("iceeramen:protected_signed_shinobi_scroll")
	public static final Item PROTECTED_SIGNED_SHINOBI_SCROLL = null;

	public ShinobiKeepsakeItems(IceeramenModElements elements) {
		super(elements, 9910);
	}

	@Override
	public void initElements() {
		// Each village queues one block and two items, named village + "_village_flag" with a
		// "protected_" prefix for the protected one. For example, "rain" gives rain_village_flag
		// and protected_rain_village_flag, matching the holder names above.
		for (String village : VILLAGES) {
			// Going through the cache means the tile entity supplier below gets this exact
			// instance, whichever supplier runs first.
			elements.blocks.add(() -> flagBlockForRegistration(village));
			elements.items.add(() -> new VillageFlagItem(village, false).setRegistryName(village + "_village_flag"));
			elements.items.add(() -> new VillageFlagItem(village, true).setRegistryName("protected_" + village + "_village_flag"));
		}
		// flagBlocks() returns the cached instances in VILLAGES order, so the type lists the same
		// objects that the block suppliers register.
		elements.tileEntities.add(() -> TileEntityType.Builder.func_223042_a(VillageFlagTileEntity::new, flagBlocks()).func_206865_a(null)
				.setRegistryName("village_flag"));

		elements.items.add(() -> new ShinobiWritableScrollItem(false).setRegistryName("shinobi_scroll"));
		elements.items.add(() -> new ShinobiWritableScrollItem(true).setRegistryName("protected_shinobi_scroll"));
		elements.items.add(() -> new ShinobiWrittenScrollItem(false).setRegistryName("signed_shinobi_scroll"));
		elements.items.add(() -> new ShinobiWrittenScrollItem(true).setRegistryName("protected_signed_shinobi_scroll"));
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public void clientLoad(FMLClientSetupEvent event) {
		// Binding is deferred with enqueueWork and is skipped in bindVillageFlagRenderer if the
		// type holder is still null.
		event.enqueueWork(ClientOnly::bindVillageFlagRenderer);
	}

	/**
	 * Tests the item's class rather than the holder fields, so it covers both variants and works
	 * before injection; a null item gives false.
	 */
	public static boolean isVillageFlag(Item item) {
		return villageFromFlag(item) != null;
	}

	public static boolean isProtectedVillageFlag(Item item) {
		return item instanceof VillageFlagItem && ((VillageFlagItem) item).isProtectedVariant();
	}

	public static String villageFromFlag(Item item) {
		return item instanceof VillageFlagItem ? ((VillageFlagItem) item).village() : null;
	}

	/**
	 * Matching ignores case, so "Leaf" is lowered to "leaf". While a holder is still null, the
	 * cached instance from flagBlockForRegistration is returned instead, which is the object that
	 * was registered. Unknown names give null.
	 */
	public static Block blockForVillage(String village) {
		if (village == null)
			return null;
		switch (village.toLowerCase(Locale.ROOT)) {
			case "leaf":
				return LEAF_VILLAGE_FLAG_BLOCK != null ? LEAF_VILLAGE_FLAG_BLOCK : flagBlockForRegistration("leaf");
			case "sand":
				return SAND_VILLAGE_FLAG_BLOCK != null ? SAND_VILLAGE_FLAG_BLOCK : flagBlockForRegistration("sand");
			case "rain":
				return RAIN_VILLAGE_FLAG_BLOCK != null ? RAIN_VILLAGE_FLAG_BLOCK : flagBlockForRegistration("rain");
			case "mist":
				return MIST_VILLAGE_FLAG_BLOCK != null ? MIST_VILLAGE_FLAG_BLOCK : flagBlockForRegistration("mist");
			case "cloud":
				return CLOUD_VILLAGE_FLAG_BLOCK != null ? CLOUD_VILLAGE_FLAG_BLOCK : flagBlockForRegistration("cloud");
			case "stone":
				return STONE_VILLAGE_FLAG_BLOCK != null ? STONE_VILLAGE_FLAG_BLOCK : flagBlockForRegistration("stone");
			default:
				return null;
		}
	}

	public static Item itemForVillage(String village) {
		return itemForVillage(village, false);
	}

	/**
	 * Unlike blockForVillage there is no fallback, so this gives null before injection as well as
	 * for unknown names. For example, ("SAND", true) gives PROTECTED_SAND_VILLAGE_FLAG.
	 */
	public static Item itemForVillage(String village, boolean protectedVariant) {
		if (village == null)
			return null;
		switch (village.toLowerCase(Locale.ROOT)) {
			case "leaf":
				return protectedVariant ? PROTECTED_LEAF_VILLAGE_FLAG : LEAF_VILLAGE_FLAG;
			case "sand":
				return protectedVariant ? PROTECTED_SAND_VILLAGE_FLAG : SAND_VILLAGE_FLAG;
			case "rain":
				return protectedVariant ? PROTECTED_RAIN_VILLAGE_FLAG : RAIN_VILLAGE_FLAG;
			case "mist":
				return protectedVariant ? PROTECTED_MIST_VILLAGE_FLAG : MIST_VILLAGE_FLAG;
			case "cloud":
				return protectedVariant ? PROTECTED_CLOUD_VILLAGE_FLAG : CLOUD_VILLAGE_FLAG;
			case "stone":
				return protectedVariant ? PROTECTED_STONE_VILLAGE_FLAG : STONE_VILLAGE_FLAG;
			default:
				return null;
		}
	}

	/**
	 * A class test, so it answers for every segment and for both PROTECTED states of a flag block.
	 */
	public static String villageFromFlagBlock(Block block) {
		return block instanceof VillageFlagBlock ? ((VillageFlagBlock) block).village() : null;
	}

	/**
	 * The scroll checks compare identity against the holder fields, while the flag checks above
	 * test the item's class.
	 */
	public static boolean isWritableScroll(Item item) {
		return item == SHINOBI_SCROLL || item == PROTECTED_SHINOBI_SCROLL;
	}

	public static boolean isSignedScroll(Item item) {
		return item == SIGNED_SHINOBI_SCROLL || item == PROTECTED_SIGNED_SHINOBI_SCROLL;
	}

	public static boolean isScroll(Item item) {
		return isWritableScroll(item) || isSignedScroll(item);
	}

	public static boolean isProtectedScroll(Item item) {
		return item == PROTECTED_SHINOBI_SCROLL || item == PROTECTED_SIGNED_SHINOBI_SCROLL;
	}

	/**
	 * True for the unprotected flags and the two unprotected scrolls, false for every protected
	 * variant. For example, MIST_VILLAGE_FLAG gives true and PROTECTED_SHINOBI_SCROLL gives false.
	 */
	public static boolean isNormalForcedDeathDrop(Item item) {
		return (isVillageFlag(item) && !isProtectedVillageFlag(item)) || item == SHINOBI_SCROLL || item == SIGNED_SHINOBI_SCROLL;
	}

	/**
	 * Collects the six protected flags and the two protected scrolls. Holders still null are
	 * skipped by addHiddenStack, so the list holds at most eight stacks.
	 */
	public static List<ItemStack> hiddenJeiStacks() {
		List<ItemStack> hidden = new ArrayList<>();
		addHiddenStack(hidden, PROTECTED_LEAF_VILLAGE_FLAG);
		addHiddenStack(hidden, PROTECTED_SAND_VILLAGE_FLAG);
		addHiddenStack(hidden, PROTECTED_RAIN_VILLAGE_FLAG);
		addHiddenStack(hidden, PROTECTED_MIST_VILLAGE_FLAG);
		addHiddenStack(hidden, PROTECTED_CLOUD_VILLAGE_FLAG);
		addHiddenStack(hidden, PROTECTED_STONE_VILLAGE_FLAG);
		addHiddenStack(hidden, PROTECTED_SHINOBI_SCROLL);
		addHiddenStack(hidden, PROTECTED_SIGNED_SHINOBI_SCROLL);
		return hidden;
	}

	/**
	 * Maps a writable scroll to its signed form and keeps its protection. Signed scrolls and any
	 * other item give null.
	 */
	public static Item signedScrollFor(Item item) {
		if (item == PROTECTED_SHINOBI_SCROLL)
			return PROTECTED_SIGNED_SHINOBI_SCROLL;
		if (item == SHINOBI_SCROLL)
			return SIGNED_SHINOBI_SCROLL;
		return null;
	}

	private static void addHiddenStack(List<ItemStack> hidden, Item item) {
		if (item != null)
			hidden.add(new ItemStack(item));
	}

	private static Block[] flagBlocks() {
		Block[] blocks = new Block[VILLAGES.length];
		for (int i = 0; i < VILLAGES.length; i++) {
			blocks[i] = flagBlockForRegistration(VILLAGES[i]);
		}
		return blocks;
	}

	/**
	 * Lowercases the key, then creates and caches the block on the first request. Later calls with
	 * any casing of the same name return that same instance.
	 */
	private static VillageFlagBlock flagBlockForRegistration(String village) {
		String normalized = village.toLowerCase(Locale.ROOT);
		VillageFlagBlock block = FLAG_BLOCKS_BY_VILLAGE.get(normalized);
		if (block == null) {
			block = (VillageFlagBlock) new VillageFlagBlock(normalized).setRegistryName(normalized + "_village_flag_block");
			FLAG_BLOCKS_BY_VILLAGE.put(normalized, block);
		}
		return block;
	}

	/**
	 * Passes ShinobiWeaponsTabElement.tab, 1 and Rarity.UNCOMMON. hiddenProperties passes null in
	 * place of the tab and matches it otherwise.
	 */
	private static Item.Properties visibleProperties() {
		return keepsakeRenderer(new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_200917_a(1).func_208103_a(Rarity.UNCOMMON));
	}

	private static Item.Properties hiddenProperties() {
		return keepsakeRenderer(new Item.Properties().func_200916_a(null).func_200917_a(1).func_208103_a(Rarity.UNCOMMON));
	}

	/**
	 * Attaches the item renderer only on the client dist and returns the same Properties object on
	 * either side. The nested supplier keeps ClientOnly from loading on a dedicated server.
	 */
	private static Item.Properties keepsakeRenderer(Item.Properties properties) {
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.attachRenderer(properties));
		return properties;
	}

	public static final class VillageFlagBlock extends Block {
		public static final net.minecraft.state.DirectionProperty FACING = net.minecraft.state.properties.BlockStateProperties.field_208157_J;
		/**
		 * A flag is four stacked segments, 0 at the base up to 3 at the top. Only segment 0 gets a
		 * tile entity and is drawn.
		 */
		public static final IntegerProperty SEGMENT = IntegerProperty.func_177719_a("segment", 0, 3);
		/**
		 * A protected state resists pistons and entity destruction, as the two overrides below
		 * show.
		 */
		public static final net.minecraft.state.BooleanProperty PROTECTED = net.minecraft.state.BooleanProperty.func_177716_a("protected");
		/**
		 * Boxes are in sixteenths of a block. A span of -16 to 32 reaches one full block past each
		 * side along the flag's width, while 5 to 11 keeps it 6 units thick across. The TOP
		 * variants stop at a height of 12 instead of 16.
		 */
		private static final net.minecraft.util.math.shapes.VoxelShape NORTH_SOUTH_SHAPE = func_208617_a(-16.0D, 0.0D, 5.0D, 32.0D, 16.0D, 11.0D);
		private static final net.minecraft.util.math.shapes.VoxelShape EAST_WEST_SHAPE = func_208617_a(5.0D, 0.0D, -16.0D, 11.0D, 16.0D, 32.0D);
		private static final net.minecraft.util.math.shapes.VoxelShape NORTH_SOUTH_TOP_SHAPE = func_208617_a(-16.0D, 0.0D, 5.0D, 32.0D, 12.0D,
				11.0D);
		private static final net.minecraft.util.math.shapes.VoxelShape EAST_WEST_TOP_SHAPE = func_208617_a(5.0D, 0.0D, -16.0D, 11.0D, 12.0D, 32.0D);
		private final String village;

		private VillageFlagBlock(String village) {
			super(net.minecraft.block.AbstractBlock.Properties.func_200945_a(net.minecraft.block.material.Material.field_151575_d).func_200942_a()
					.func_226896_b_().func_200943_b(0.2F));
			this.village = village.toLowerCase(Locale.ROOT);
			// The default state faces NORTH, is the base segment and is unprotected.
			this.func_180632_j(
					this.field_176227_L.func_177621_b()
							.func_206870_a(FACING, net.minecraft.util.Direction.NORTH).func_206870_a(SEGMENT, 0).func_206870_a(PROTECTED, false));
		}

		public String village() {
			return village;
		}

		@Override
		protected void func_206840_a(net.minecraft.state.StateContainer.Builder<Block, net.minecraft.block.BlockState> builder) {
			builder.func_206894_a(FACING, SEGMENT, PROTECTED);
		}

		@Override
		public net.minecraft.block.material.PushReaction func_149656_h(net.minecraft.block.BlockState state) {
			// Protected states report BLOCK; unprotected ones keep the inherited reaction.
			return state.func_177229_b(PROTECTED) ? net.minecraft.block.material.PushReaction.BLOCK : super.func_149656_h(state);
		}

		@Override
		public boolean canEntityDestroy(net.minecraft.block.BlockState state, net.minecraft.world.IBlockReader world, net.minecraft.util.math.BlockPos pos,
				net.minecraft.entity.Entity entity) {
			return !state.func_177229_b(PROTECTED) && super.canEntityDestroy(state, world, pos, entity);
		}

		// Only the base segment carries the tile entity that renders the whole flag
		@Override
		public boolean hasTileEntity(net.minecraft.block.BlockState state) {
			return state.func_177229_b(SEGMENT) == 0;
		}

		@Override
		public net.minecraft.tileentity.TileEntity createTileEntity(net.minecraft.block.BlockState state, net.minecraft.world.IBlockReader world) {
			// Agrees with hasTileEntity: segments 1 to 3 return null.
			return state.func_177229_b(SEGMENT) == 0 ? new VillageFlagTileEntity() : null;
		}

		@Override
		public net.minecraft.block.BlockRenderType func_149645_b(net.minecraft.block.BlockState state) {
			// The base uses ENTITYBLOCK_ANIMATED so that its tile renderer draws. Segments 1 to 3
			// are INVISIBLE and add only shape and state.
			return state.func_177229_b(SEGMENT) == 0 ? net.minecraft.block.BlockRenderType.ENTITYBLOCK_ANIMATED : net.minecraft.block.BlockRenderType.INVISIBLE;
		}

		@Override
		public net.minecraft.util.math.shapes.VoxelShape func_220053_a(net.minecraft.block.BlockState state,
				net.minecraft.world.IBlockReader world, net.minecraft.util.math.BlockPos pos,
				net.minecraft.util.math.shapes.ISelectionContext context) {
			net.minecraft.util.Direction facing = state.func_177229_b(FACING);
			// Only segment 3 takes the shorter box; segments 0 to 2 use the full 16-high box.
			boolean top = state.func_177229_b(SEGMENT).intValue() == 3;
			// WEST and EAST use the box that is long along z. NORTH, SOUTH and any other value
			// fall through to the box that is long along x.
			switch (facing) {
				case WEST:
				case EAST:
					return top ? EAST_WEST_TOP_SHAPE : EAST_WEST_SHAPE;
				case NORTH:
				case SOUTH:
				default:
					return top ? NORTH_SOUTH_TOP_SHAPE : NORTH_SOUTH_SHAPE;
			}
		}

		@Override
		public net.minecraft.util.math.shapes.VoxelShape func_220071_b(net.minecraft.block.BlockState state,
				net.minecraft.world.IBlockReader world, net.minecraft.util.math.BlockPos pos,
				net.minecraft.util.math.shapes.ISelectionContext context) {
			return net.minecraft.util.math.shapes.VoxelShapes.func_197880_a();
		}

		@Override
		public void func_196243_a(net.minecraft.block.BlockState state, net.minecraft.world.World world, net.minecraft.util.math.BlockPos pos,
				net.minecraft.block.BlockState newState, boolean isMoving) {
			// The structure removal runs only when the block itself changes, so a state-only
			// change on the same block, such as toggling PROTECTED, leaves the other segments
			// alone. super is called in every case.
			if (state.func_177230_c() != newState.func_177230_c())
				ShinobiKeepsakeRuntime.removeFlagStructure(world, pos, state);
			super.func_196243_a(state, world, pos, newState, isMoving);
		}
	}

	public static final class VillageFlagItem extends Item {
		private final String village;
		private final boolean protectedVariant;

		private VillageFlagItem(String village, boolean protectedVariant) {
			// Protected flags take the hidden properties; both variants get the keepsake renderer
			// on the client.
			super(protectedVariant ? hiddenProperties() : visibleProperties());
			this.village = village.toLowerCase(Locale.ROOT);
			this.protectedVariant = protectedVariant;
		}

		public String village() {
			return village;
		}

		public boolean isProtectedVariant() {
			return protectedVariant;
		}

		@Override
		public net.minecraft.util.ActionResultType func_195939_a(net.minecraft.item.ItemUseContext context) {
			// All use-on-block behaviour is delegated to ShinobiKeepsakeRuntime.placeVillageFlag,
			// and its result is returned as is.
			return ShinobiKeepsakeRuntime.placeVillageFlag(context);
		}
	}

	public static final class VillageFlagTileEntity extends net.minecraft.tileentity.TileEntity {
		public VillageFlagTileEntity() {
			// Reads the holder when constructed, so flag tile entities should only be created
			// after the type has been injected.
			super(VILLAGE_FLAG_TILE_ENTITY);
		}
	}

	/**
	 * isProtectedScroll compares holders instead of reading protectedVariant, so this field is
	 * exposed only through isProtectedVariant.
	 */
	public static final class ShinobiWritableScrollItem extends net.minecraft.item.WritableBookItem {
		private final boolean protectedVariant;

		private ShinobiWritableScrollItem(boolean protectedVariant) {
			super(protectedVariant ? hiddenProperties() : visibleProperties());
			this.protectedVariant = protectedVariant;
		}

		public boolean isProtectedVariant() {
			return protectedVariant;
		}
	}

	public static final class ShinobiWrittenScrollItem extends net.minecraft.item.WrittenBookItem {
		private final boolean protectedVariant;

		private ShinobiWrittenScrollItem(boolean protectedVariant) {
			super(protectedVariant ? hiddenProperties() : visibleProperties());
			this.protectedVariant = protectedVariant;
		}

		public boolean isProtectedVariant() {
			return protectedVariant;
		}

		@Override
		public net.minecraft.util.ActionResult<net.minecraft.item.ItemStack> func_77659_a(net.minecraft.world.World world,
				net.minecraft.entity.player.PlayerEntity player, net.minecraft.util.Hand hand) {
			// The method has no world-side check, so the same steps run on client and server. The
			// held stack is returned with SUCCESS.
			net.minecraft.item.ItemStack stack = player.func_184586_b(hand);
			player.func_184814_a(stack, hand);
			player.func_71029_a(net.minecraft.stats.Stats.field_75929_E.func_199076_b(this));
			return new net.minecraft.util.ActionResult(net.minecraft.util.ActionResultType.SUCCESS, stack);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static final class ClientOnly {
		private static void attachRenderer(Item.Properties properties) {
			// Every keepsake item built through keepsakeRenderer shares the single
			// ShinobiKeepsakeItemRenderer.INSTANCE.
			properties.setISTER(() -> () -> ShinobiKeepsakeItemRenderer.INSTANCE);
		}

		private static void bindVillageFlagRenderer() {
			// Guards against a tile entity type holder that was never injected, so the binding is
			// skipped instead of run with null.
			if (VILLAGE_FLAG_TILE_ENTITY != null) {
				ClientRegistry.bindTileEntityRenderer(VILLAGE_FLAG_TILE_ENTITY, ShinobiVillageFlagTileRenderer::new);
			}
		}
	}
}
