/*
 * Registers the armor forge as four entries handed to the element registry as suppliers: a facing
 * root block that owns a tile entity, an invisible part block whose state records where its root
 * lies, a placement item and the tile entity type. Placing the forge is left to
 * ArmorForgeStructureService, and both blocks notify that service when they are replaced by a
 * different block. On the client, setup binds the tile renderer and adds a resource reload
 * listener that clears the forge model cache.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.render.blacksmithing.ArmorForgeItemRenderer;
import net.mcreator.iceeramen.client.render.blacksmithing.ArmorForgeModelRenderer;
import net.mcreator.iceeramen.client.render.blacksmithing.ArmorForgeTileRenderer;
import net.minecraft.block.AbstractBlock;
import net.minecraft.block.Block;
import net.minecraft.block.BlockRenderType;
import net.minecraft.block.BlockState;
import net.minecraft.block.material.Material;
import net.minecraft.block.material.PushReaction;
import net.minecraft.client.Minecraft;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemUseContext;
import net.minecraft.item.Rarity;
import net.minecraft.resources.IReloadableResourceManager;
import net.minecraft.resources.IResourceManager;
import net.minecraft.resources.IResourceManagerReloadListener;
import net.minecraft.state.BooleanProperty;
import net.minecraft.state.DirectionProperty;
import net.minecraft.state.IntegerProperty;
import net.minecraft.state.Property;
import net.minecraft.state.StateContainer;
import net.minecraft.state.properties.BlockStateProperties;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityType;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.shapes.ISelectionContext;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.shapes.VoxelShapes;
import net.minecraft.world.IBlockReader;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public final class ArmorForgeContent extends IceeramenModElements.ModElement {
	/**
	 * Shared block instances created lazily by the getters below, so the registered block and the
	 * block the tile entity type accepts are the same object.
	 */
	private static ArmorForgeRootBlock rootForRegistration;
	private static ArmorForgePartBlock partForRegistration;

	/**
	 * Forge fills these from the registries once the entries exist, so they are null before that;
	 * the renderer binding checks for this.
	 */
	@ObjectHolder("iceeramen:armor_forge") public static final Block ARMOR_FORGE_BLOCK = null;
	@ObjectHolder("iceeramen:armor_forge_part") public static final Block ARMOR_FORGE_PART_BLOCK = null;
	@ObjectHolder("iceeramen:armor_forge") public static final Item ARMOR_FORGE_ITEM = null;
	@ObjectHolder("iceeramen:armor_forge") public static final TileEntityType<ArmorForgeTileEntity> ARMOR_FORGE_TILE = null;

	public ArmorForgeContent(IceeramenModElements elements) { super(elements, 12241); }

	@Override
	public void initElements() {
		// These method references resolve to the static getters, not the fields, so each block is
		// built when the registry asks for it.
		elements.blocks.add(ArmorForgeContent::rootForRegistration);
		elements.blocks.add(ArmorForgeContent::partForRegistration);
		elements.items.add(() -> new ArmorForgePlacementItem().setRegistryName("armor_forge"));
		// The type is built with the root block taken from the same getter, so its valid block is
		// the registered root; the null passed to build means no data fixer type.
		elements.tileEntities.add(
				() -> TileEntityType.Builder.func_223042_a(ArmorForgeTileEntity::new, rootForRegistration()).func_206865_a(null).setRegistryName("armor_forge")
		);
	}

	/**
	 * enqueueWork runs the renderer binding on the main thread rather than on the parallel setup
	 * thread.
	 */
	@Override
	@OnlyIn(Dist.CLIENT)
	public void clientLoad(FMLClientSetupEvent event) { event.enqueueWork(ClientOnly::bindRenderer); }

	/**
	 * The null check stops a null block from equalling the holders while they are still unfilled.
	 */
	public static boolean isForgeBlock(Block block) {
		return block != null && (block == ARMOR_FORGE_BLOCK || block == ARMOR_FORGE_PART_BLOCK);
	}

	public static boolean isForgeBlock(BlockState state) { return state != null && isForgeBlock(state.func_177230_c()); }

	/**
	 * Synchronized so that concurrent first calls still yield one instance; later calls return the
	 * cached block.
	 */
	private static synchronized ArmorForgeRootBlock rootForRegistration() {
		if (rootForRegistration == null) rootForRegistration = (ArmorForgeRootBlock) new ArmorForgeRootBlock().setRegistryName("armor_forge");
		return rootForRegistration;
	}

	private static synchronized ArmorForgePartBlock partForRegistration() {
		if (partForRegistration == null) partForRegistration = (ArmorForgePartBlock) new ArmorForgePartBlock()
				.setRegistryName("armor_forge_part");
		return partForRegistration;
	}

	/**
	 * Properties for the placement item, with a stack size of one and uncommon rarity.
	 * DistExecutor attaches the renderer hook only on the client, so ClientOnly and the renderer
	 * classes are never loaded on a server.
	 */
	private static Item.Properties forgeItemProperties() {
		Item.Properties p = new Item.Properties().func_200916_a(ItemGroup.field_78031_c).func_200917_a(1)
				.func_208103_a(Rarity.UNCOMMON);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.attachItemRenderer(p));
		return p;
	}

	@OnlyIn(Dist.CLIENT)
	private static final class ClientOnly {
		private static void attachItemRenderer(Item.Properties properties) {
			properties.setISTER(() -> () -> ArmorForgeItemRenderer.INSTANCE);
		}

		/**
		 * Binding is skipped while the tile entity type holder is still null. The listener is
		 * added only if the resource manager supports reloading, and it clears the model
		 * renderer's cache on every reload.
		 */
		private static void bindRenderer() {
			if (ARMOR_FORGE_TILE != null)
				ClientRegistry.bindTileEntityRenderer(ARMOR_FORGE_TILE, ArmorForgeTileRenderer::new);
			IResourceManager resources = Minecraft.func_71410_x().func_195551_G();
			if (resources instanceof IReloadableResourceManager) {
				((IReloadableResourceManager) resources)
						.func_219534_a((IResourceManagerReloadListener) resourceManager -> ArmorForgeModelRenderer.invalidateCache());
			}
		}
	}

	/**
	 * Root of the structure: it stores the facing, owns the tile entity and has no baked model,
	 * since the animated entity render type leaves drawing to the tile renderer. Pistons cannot
	 * push it, and it collides as a full cube.
	 */
	public static final class ArmorForgeRootBlock extends Block {
		public static final DirectionProperty FACING = BlockStateProperties.field_208157_J;
		private static final VoxelShape FURNACE_COLLISION = VoxelShapes.func_197868_b();

		private ArmorForgeRootBlock() {
			super(AbstractBlock.Properties.func_200945_a(Material.field_151573_f)
					.func_200948_a(4F, 12F)
					.func_235838_a_(state -> 13)
					.func_226896_b_()
					.func_222380_e());
			// The default state faces north.
			func_180632_j(field_176227_L.func_177621_b().func_206870_a(FACING, Direction.NORTH));
		}

		@Override
		protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) { builder.func_206894_a(FACING); }

		@Override
		public boolean hasTileEntity(BlockState state) { return true; }

		@Override
		public TileEntity createTileEntity(BlockState state, IBlockReader world) { return new ArmorForgeTileEntity(); }

		@Override
		public BlockRenderType func_149645_b(BlockState state) { return BlockRenderType.ENTITYBLOCK_ANIMATED; }

		@Override
		public PushReaction func_149656_h(BlockState state) { return PushReaction.BLOCK; }

		@Override
		public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
			return FURNACE_COLLISION;
		}

		/**
		 * This runs only when the block type changes, so a facing change alone is not treated as
		 * removal. The service is told before the superclass handling runs.
		 */
		@Override
		public void func_196243_a(BlockState state, World world, BlockPos pos, BlockState newState, boolean isMoving) {
			if (state.func_177230_c() != newState.func_177230_c()) {
				ArmorForgeStructureService.onStructureBlockRemoved(world, pos, state);
			}
			super.func_196243_a(state, world, pos, newState, isMoving);
		}
	}

	/**
	 * Invisible filler block for the structure. Its state stores the offset back to the root and
	 * whether it blocks movement. Parts can sit up to one block to either side of the root
	 * horizontally and zero to four blocks above it.
	 */
	public static final class ArmorForgePartBlock extends Block {
		public static final IntegerProperty ROOT_OFFSET_X = IntegerProperty.func_177719_a("root_offset_x", 0, 2);
		public static final IntegerProperty ROOT_OFFSET_Y = IntegerProperty.func_177719_a("root_offset_y", 0, 4);
		public static final IntegerProperty ROOT_OFFSET_Z = IntegerProperty.func_177719_a("root_offset_z", 0, 2);
		public static final BooleanProperty COLLIDING = BooleanProperty.func_177716_a("colliding");
		private static final VoxelShape FURNACE_COLLISION = VoxelShapes.func_197868_b();

		private ArmorForgePartBlock() {
			super(AbstractBlock.Properties.func_200945_a(Material.field_175972_I)
					.func_200948_a(4F, 12F)
					.func_226896_b_()
					.func_222380_e());
			// The default offsets of 1, 0, 1 decode to zero, so rootFrom on a default state
			// returns the part's own position.
			func_180632_j(field_176227_L.func_177621_b().func_206870_a(ROOT_OFFSET_X,
					1).func_206870_a(ROOT_OFFSET_Y, 0).func_206870_a(ROOT_OFFSET_Z, 1).func_206870_a(COLLIDING, false));
		}

		@Override
		protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
			builder.func_206894_a(ROOT_OFFSET_X, ROOT_OFFSET_Y, ROOT_OFFSET_Z, COLLIDING);
		}

		@Override
		public BlockRenderType func_149645_b(BlockState state) { return BlockRenderType.INVISIBLE; }

		@Override
		public PushReaction func_149656_h(BlockState state) { return PushReaction.BLOCK; }

		@Override
		public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
			// Parts placed with collision get a full cube, and all others have an empty collision
			// shape.
			return state.func_177229_b(COLLIDING) ? FURNACE_COLLISION : VoxelShapes.func_197880_a();
		}

		/**
		 * Undoes the shift applied in forPlacement and subtracts the part's offset. Example: a
		 * part at the root plus (-1, 2, 1) is stored as (0, 2, 2), so this adds (1, -2, -1) and
		 * lands on the root.
		 */
		BlockPos rootFrom(BlockPos partPos, BlockState state) {
			return partPos.func_177982_a(1 - state.func_177229_b(ROOT_OFFSET_X), -state.func_177229_b(ROOT_OFFSET_Y),
					1 - state.func_177229_b(ROOT_OFFSET_Z));
		}

		// Horizontal offsets are stored shifted by one so that -1..1 fits the 0..2 property range.
		BlockState forPlacement(int x, int y, int z, boolean collision) {
			// x and z must lie in -1..1 and y in 0..4; any other value makes the state's with call
			// throw IllegalArgumentException.
			return func_176223_P().func_206870_a(ROOT_OFFSET_X,
					x + 1).func_206870_a(ROOT_OFFSET_Y, y).func_206870_a(ROOT_OFFSET_Z, z + 1).func_206870_a(COLLIDING, collision);
		}

		@Override
		public void func_196243_a(BlockState state, World world, BlockPos pos, BlockState newState, boolean isMoving) {
			// As with the root, only a change to a different block reports this part's removal,
			// passing the state from which the root can be found.
			if (state.func_177230_c() != newState.func_177230_c()) {
				ArmorForgeStructureService.onStructureBlockRemoved(world, pos, state);
			}
			super.func_196243_a(state, world, pos, newState, isMoving);
		}
	}

	/**
	 * Using the item on a block hands placement entirely to the structure service, which supplies
	 * the action result.
	 */
	public static final class ArmorForgePlacementItem extends Item {
		private ArmorForgePlacementItem() { super(ArmorForgeContent.forgeItemProperties()); }

		@Override
		public ActionResultType func_195939_a(ItemUseContext context) { return ArmorForgeStructureService.place(context); }
	}
}
