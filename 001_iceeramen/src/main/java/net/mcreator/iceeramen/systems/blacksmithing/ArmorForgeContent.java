/*
 * Registers the armor forge: an animated root block that owns a tile entity, an invisible part
 * block that fills the other cells of the multiblock, the single-stack item that places it, and a
 * tile entity type tied to the root block. Registry suppliers and the tile entity builder share
 * lazily built block singletons. The injected holder fields are read later for identity checks and
 * client binding. Placing goes from the item into the structure service, and removing either block
 * kind hands its position and state to the same service. Client renderer setup lives in a nested
 * class reached through the distribution executor and the setup work queue.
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
	 * Lazily created by the synchronized getters below, so the block registry and the tile entity
	 * builder get the very same root and part instances.
	 */
	private static ArmorForgeRootBlock rootForRegistration;
	private static ArmorForgePartBlock partForRegistration;

	/**
	 * Filled by registry injection after registration, and null in any code that runs earlier; the
	 * item and the tile entity type reuse the root's registry name.
	 */
	@ObjectHolder("iceeramen:armor_forge")
	public static final Block ARMOR_FORGE_BLOCK = null;
	@ObjectHolder("iceeramen:armor_forge_part")
	public static final Block ARMOR_FORGE_PART_BLOCK = null;
	@ObjectHolder("iceeramen:armor_forge")
	public static final Item ARMOR_FORGE_ITEM = null;
	@ObjectHolder("iceeramen:armor_forge")
	public static final TileEntityType<ArmorForgeTileEntity> ARMOR_FORGE_TILE = null;

	public ArmorForgeContent(IceeramenModElements elements) {
		super(elements, 12241);
	}

	@Override
	public void initElements() {
		// The cast selects the static getter, not the field with the same name, so each supplier
		// returns the shared lazily built block when the registry asks for it.
		elements.blocks.add((Supplier<Block>) ArmorForgeContent::rootForRegistration);
		elements.blocks.add((Supplier<Block>) ArmorForgeContent::partForRegistration);
		elements.items.add(() -> new ArmorForgePlacementItem().setRegistryName("armor_forge"));
		// The type is valid only on the root instance from the getter, the same one handed to the
		// block registry, and it is built with a null data-fixer type.
		elements.tileEntities.add(() -> TileEntityType.Builder
				.func_223042_a(ArmorForgeTileEntity::new, rootForRegistration()).func_206865_a(null).setRegistryName("armor_forge"));
	}

	@Override
	@SuppressWarnings("Convert2MethodRef")
	@OnlyIn(Dist.CLIENT)
	public void clientLoad(FMLClientSetupEvent event) {
		// Binding is queued onto the setup work queue instead of running directly in the event
		// handler.
		event.enqueueWork(() -> ClientOnly.bindRenderer());
	}

	/**
	 * The null check matters because both holders are null before injection; without it, a null
	 * block would count as a forge block during that time.
	 */
	public static boolean isForgeBlock(Block block) {
		return block != null && (block == ARMOR_FORGE_BLOCK || block == ARMOR_FORGE_PART_BLOCK);
	}

	public static boolean isForgeBlock(BlockState state) {
		return state != null && isForgeBlock(state.func_177230_c());
	}

	/**
	 * Synchronized so concurrent registry suppliers cannot build two roots; the first call fixes
	 * both the instance and its registry name.
	 */
	private static synchronized ArmorForgeRootBlock rootForRegistration() {
		if (rootForRegistration == null)
			rootForRegistration = (ArmorForgeRootBlock) new ArmorForgeRootBlock().setRegistryName("armor_forge");
		return rootForRegistration;
	}

	private static synchronized ArmorForgePartBlock partForRegistration() {
		if (partForRegistration == null)
			partForRegistration = (ArmorForgePartBlock) new ArmorForgePartBlock().setRegistryName("armor_forge_part");
		return partForRegistration;
	}

	/**
	 * Every placement item gets a stack limit of one and uncommon rarity. The nested suppliers
	 * keep the client-only class from loading on a dedicated server, so the item renderer is
	 * attached only on the client.
	 */
	private static Item.Properties forgeItemProperties() {
		Item.Properties properties = new Item.Properties().func_200916_a(ItemGroup.field_78031_c).func_200917_a(1).func_208103_a(Rarity.UNCOMMON);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.attachItemRenderer(properties));
		return properties;
	}

	@OnlyIn(Dist.CLIENT)
	private static final class ClientOnly {
		@SuppressWarnings("Convert2MethodRef")
		private static void attachItemRenderer(Item.Properties properties) {
			properties.setISTER(() -> () -> ArmorForgeItemRenderer.INSTANCE);
		}

		private static void bindRenderer() {
			// Skipped while the holder is still null, which is the case until registry injection
			// has run.
			if (ARMOR_FORGE_TILE != null)
				ClientRegistry.bindTileEntityRenderer(ARMOR_FORGE_TILE, ArmorForgeTileRenderer::new);
			// Reload listening needs a reloadable manager; after each resource reload the model
			// renderer's cache is dropped so it is rebuilt from the new resources.
			IResourceManager resources = Minecraft.func_71410_x().func_195551_G();
			if (resources instanceof IReloadableResourceManager)
				((IReloadableResourceManager) resources).func_219534_a((IResourceManagerReloadListener) reloaded -> ArmorForgeModelRenderer.invalidateCache());
		}
	}

	/**
	 * Root of the structure at local origin; it owns the tile entity and the facing that orients
	 * the whole footprint.
	 */
	public static final class ArmorForgeRootBlock extends Block {
		public static final DirectionProperty FACING = BlockStateProperties.field_208157_J;
		private static final VoxelShape FURNACE_COLLISION = VoxelShapes.func_197868_b();

		private ArmorForgeRootBlock() {
			// Hardness 4, blast resistance 12 and a light level of 13 for every state.
			super(AbstractBlock.Properties.func_200945_a(Material.field_151573_f).func_200948_a(4, 12).func_235838_a_(state -> 13)
					.func_226896_b_().func_222380_e());
			// The default state faces north, which the footprint treats as the unrotated
			// orientation.
			func_180632_j(field_176227_L.func_177621_b().func_206870_a(FACING, Direction.NORTH));
		}

		@Override
		protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
			builder.func_206894_a(new Property[] {FACING});
		}

		@Override
		public boolean hasTileEntity(BlockState state) {
			return true;
		}

		@Override
		public TileEntity createTileEntity(BlockState state, IBlockReader world) {
			return new ArmorForgeTileEntity();
		}

		@Override
		public BlockRenderType func_149645_b(BlockState state) {
			// Drawn by the tile entity renderer instead of a baked block model.
			return BlockRenderType.ENTITYBLOCK_ANIMATED;
		}

		@Override
		public PushReaction func_149656_h(BlockState state) {
			// Pistons cannot push or pull this block or the part block, so single cells of the
			// multiblock cannot be moved away.
			return PushReaction.BLOCK;
		}

		@Override
		public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
			// Full-cube collision for every state, regardless of facing.
			return FURNACE_COLLISION;
		}

		@Override
		public void func_196243_a(BlockState state, World world, BlockPos pos, BlockState newState, boolean isMoving) {
			// Only a change of block type counts as removal; a state change on the same block,
			// such as a new facing, does not notify the service. The service runs before the super
			// call, which handles tile entity removal.
			if (state.func_177230_c() != newState.func_177230_c())
				ArmorForgeStructureService.onStructureBlockRemoved(world, pos, state);
			super.func_196243_a(state, world, pos, newState, isMoving);
		}
	}

	/**
	 * Invisible filler cell that keeps its root's offset in its own state, so any part can find
	 * the root without searching.
	 */
	public static final class ArmorForgePartBlock extends Block {
		/**
		 * X and Z store offset + 1, so 0..2 covers root offsets -1..1; Y stores the raw height
		 * 0..4. Every rotated offset of both footprints falls inside these ranges.
		 */
		public static final IntegerProperty ROOT_OFFSET_X = IntegerProperty.func_177719_a("root_offset_x", 0, 2);
		public static final IntegerProperty ROOT_OFFSET_Y = IntegerProperty.func_177719_a("root_offset_y", 0, 4);
		public static final IntegerProperty ROOT_OFFSET_Z = IntegerProperty.func_177719_a("root_offset_z", 0, 2);
		public static final BooleanProperty COLLIDING = BooleanProperty.func_177716_a("colliding");
		private static final VoxelShape FURNACE_COLLISION = VoxelShapes.func_197868_b();

		private ArmorForgePartBlock() {
			super(AbstractBlock.Properties.func_200945_a(Material.field_175972_I).func_200948_a(4, 12).func_226896_b_().func_222380_e());
			// Default stored offsets (1, 0, 1) decode to offset zero, which is the root's own
			// position.
			func_180632_j(field_176227_L.func_177621_b().func_206870_a(ROOT_OFFSET_X, 1).func_206870_a(ROOT_OFFSET_Y, 0)
					.func_206870_a(ROOT_OFFSET_Z, 1).func_206870_a(COLLIDING, false));
		}

		@Override
		protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
			builder.func_206894_a(new Property[] {ROOT_OFFSET_X, ROOT_OFFSET_Y, ROOT_OFFSET_Z, COLLIDING});
		}

		@Override
		public BlockRenderType func_149645_b(BlockState state) {
			return BlockRenderType.INVISIBLE;
		}

		@Override
		public PushReaction func_149656_h(BlockState state) {
			return PushReaction.BLOCK;
		}

		@Override
		public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
			// Only parts whose state has COLLIDING set block movement; the rest have an empty
			// collision shape.
			return state.func_177229_b(COLLIDING) ? FURNACE_COLLISION : VoxelShapes.func_197880_a();
		}

		BlockPos rootFrom(BlockPos partPos, BlockState state) {
			// Inverse of forPlacement, root = part - offset. Example: a part at root + (-1, 2, 1)
			// stores (0, 2, 2); adding (1 - 0, -2, 1 - 2) = (1, -2, -1) gives back the root.
			return partPos.func_177982_a(1 - state.func_177229_b(ROOT_OFFSET_X), -state.func_177229_b(ROOT_OFFSET_Y),
					1 - state.func_177229_b(ROOT_OFFSET_Z));
		}

		// Horizontal offsets are stored shifted by one so they fit the non-negative properties.
		BlockState forPlacement(int offsetX, int offsetY, int offsetZ, boolean colliding) {
			// An offset outside the property ranges makes the state setter throw
			// IllegalArgumentException.
			return func_176223_P().func_206870_a(ROOT_OFFSET_X, offsetX + 1).func_206870_a(ROOT_OFFSET_Y, offsetY)
					.func_206870_a(ROOT_OFFSET_Z, offsetZ + 1).func_206870_a(COLLIDING, colliding);
		}

		@Override
		public void func_196243_a(BlockState state, World world, BlockPos pos, BlockState newState, boolean isMoving) {
			// Same block-type check as the root, so removing any cell notifies the service with
			// this part's state, which still holds its root offsets.
			if (state.func_177230_c() != newState.func_177230_c())
				ArmorForgeStructureService.onStructureBlockRemoved(world, pos, state);
			super.func_196243_a(state, world, pos, newState, isMoving);
		}
	}

	public static final class ArmorForgePlacementItem extends Item {
		private ArmorForgePlacementItem() {
			super(forgeItemProperties());
		}

		@Override
		public ActionResultType func_195939_a(ItemUseContext context) {
			// The item does not place a block itself; the structure service decides the outcome
			// and returns the action result.
			return ArmorForgeStructureService.place(context);
		}
	}
}
