/*
 * Registers the mining facility content: per MiningFacilityResource a facing-aware root block and
 * a placement item, one shared invisible part block, an output item for each resource whose output
 * id sits in the iceeramen namespace, a tile entity type bound to the root blocks, and a small
 * damage-receiving entity. Root blocks are created lazily and cached in ROOTS, so the block
 * registry and the tile entity type receive the same instances whichever supplier runs first.
 * Placement and removal are delegated to MiningFacilityService: the item forwards its use, and
 * both block kinds report their own removal. Entity attributes come from a mod-bus listener
 * registered in the constructor, and the ObjectHolder fields are filled by Forge after
 * registration.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.block.AbstractBlock;
import net.minecraft.block.Block;
import net.minecraft.block.BlockRenderType;
import net.minecraft.block.BlockState;
import net.minecraft.block.material.Material;
import net.minecraft.block.material.PushReaction;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.AttributeModifierMap;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemUseContext;
import net.minecraft.item.Rarity;
import net.minecraft.state.DirectionProperty;
import net.minecraft.state.StateContainer;
import net.minecraft.state.properties.BlockStateProperties;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityType;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.shapes.ISelectionContext;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.shapes.VoxelShapes;
import net.minecraft.world.IBlockReader;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public final class MiningFacilityContent extends IceeramenModElements.ModElement {
	public MiningFacilityContent(IceeramenModElements instance) {
		super(instance, 12240);
		// Entity attribute creation fires on the mod event bus, so the listener must be registered
		// there; otherwise DAMAGE_RECEIVER would be registered without attributes.
		FMLJavaModLoadingContext.get().getModEventBus().register(new AttributeRegistration());
	}

	/**
	 * Named as a string and invoked through ClientOnlyExecutor, so this class holds no direct
	 * class reference to the client package.
	 */
	private static final String CLIENT_REGISTRATION =
			"net.mcreator.iceeramen.client.facilities.MiningFacilityClientRegistration";
	// One root block per resource, shared by the block registry and the tile entity type.
	private static final Map<MiningFacilityResource, MiningFacilityRootBlock> ROOTS =
			new EnumMap<>(MiningFacilityResource.class);

	@Override
	public void initElements() {
		// The lambdas capture the loop variable, which is a fresh effectively final value on each
		// iteration, so every supplier keeps its own resource.
		for (MiningFacilityResource resource : MiningFacilityResource.values()) {
			elements.blocks.add(() -> rootForRegistration(resource));
			elements.items.add(() -> new MiningFacilityPlacementItem(resource).setRegistryName(resource.getFacilityRegistryPath()));
		}
		// A single part block is shared by facilities of every resource.
		elements.blocks.add(() -> new MiningFacilityPartBlock().setRegistryName("mining_facility_part"));
		for (MiningFacilityResource resource : MiningFacilityResource.values()) {
			String outputPath = localOutputRegistryPath(resource);
			// Outputs in another namespace get no item here; only ids under iceeramen need one.
			if (outputPath != null) {
				elements.items.add(() -> new Item(outputItemProperties()).setRegistryName(outputPath));
			}
		}
		// The valid blocks come from the ROOTS cache, so this type matches the block instances
		// that are actually registered; the null passed to the build step is the data-fixer type.
		elements.tileEntities.add(() -> (TileEntityType<?>) TileEntityType.Builder
				.func_223042_a(MiningFacilityTileEntity::new, rootBlocks()).func_206865_a(null)
				.setRegistryName("mining_facility"));
		// The same static instance is registered here and used as the key in the attribute event,
		// so both refer to one EntityType.
		elements.entities.add(() -> DAMAGE_RECEIVER);
	}

	public static MiningFacilityResource resourceOf(Block block) {
		// Yields null for the part block and for any other block, so callers can test and identify
		// a root block in one call.
		return block instanceof MiningFacilityRootBlock ? ((MiningFacilityRootBlock) block).resource : null;
	}

	public static Block rootBlock(MiningFacilityResource resource) {
		return resource == null ? null : rootForRegistration(resource);
	}

	/**
	 * The array follows the order of values().
	 */
	private static Block[] rootBlocks() {
		MiningFacilityResource[] resources = MiningFacilityResource.values();
		Block[] blocks = new Block[resources.length];
		for (int i = 0; i < resources.length; i++) {
			blocks[i] = rootForRegistration(resources[i]);
		}
		return blocks;
	}

	private static MiningFacilityRootBlock rootForRegistration(MiningFacilityResource resource) {
		// Failing here stops a null key from reaching the EnumMap and a null block from reaching
		// the registry.
		if (resource == null) {
			throw new IllegalArgumentException("A mining facility resource is required for registration.");
		}
		MiningFacilityRootBlock block = ROOTS.get(resource);
		// The registry name is set only when the block is first built; later calls return that
		// same named instance.
		if (block == null) {
			block = (MiningFacilityRootBlock) new MiningFacilityRootBlock(resource)
					.setRegistryName(resource.getFacilityRegistryPath());
			ROOTS.put(resource, block);
		}
		return block;
	}

	private static String localOutputRegistryPath(MiningFacilityResource resource) {
		ResourceLocation outputId = new ResourceLocation(resource.getOutputItemId());
		// An output id such as "iceeramen:aerogel" yields "aerogel", while "minecraft:coal", or a
		// bare "coal" that defaults to the minecraft namespace, yields null.
		return "iceeramen".equals(outputId.func_110624_b()) ? outputId.func_110623_a() : null;
	}

	private static Item.Properties outputItemProperties() {
		return new Item.Properties().func_200916_a(ItemGroup.field_78026_f).func_200917_a(64)
				.func_208103_a(Rarity.UNCOMMON);
	}

	private static Item.Properties facilityItemProperties() {
		Item.Properties properties = new Item.Properties().func_200916_a(ItemGroup.field_78031_c).func_200917_a(1)
				.func_208103_a(Rarity.RARE);
		// The hook receives the Properties object before it is returned, so anything it attaches
		// is in place when the Item constructor reads them.
		ClientOnlyExecutor.run(CLIENT_REGISTRATION, "attachFacilityItemRenderer",
				new Class<?>[] {Item.Properties.class}, properties);
		return properties;
	}

	public static final class MiningFacilityRootBlock extends Block {
		public static final DirectionProperty FACING = BlockStateProperties.field_208157_J;
		/**
		 * Kept so resourceOf can map a placed block back to its resource.
		 */
		private final MiningFacilityResource resource;

		private MiningFacilityRootBlock(MiningFacilityResource resource) {
			// A hardness of -1 makes the block unbreakable and 3600000F gives it very high blast
			// resistance; the following calls make it non-blocking and non-solid.
			super(AbstractBlock.Properties.func_200945_a(Material.field_151573_f).func_200948_a(-1.0F, 3600000F).func_200942_a()
					.func_226896_b_());
			this.resource = resource;
			// Every root block starts facing north; placement code can set another FACING value.
			this.func_180632_j(this.field_176227_L.func_177621_b().func_206870_a(FACING, Direction.NORTH));
		}

		@Override
		protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
			builder.func_206894_a(FACING);
		}

		@Override
		public boolean hasTileEntity(BlockState state) {
			return true;
		}

		@Override
		public TileEntity createTileEntity(BlockState state, IBlockReader world) {
			return new MiningFacilityTileEntity();
		}

		@Override
		public BlockRenderType func_149645_b(BlockState state) {
			// Drawn by its tile entity renderer instead of a baked block model.
			return BlockRenderType.ENTITYBLOCK_ANIMATED;
		}

		@Override
		public PushReaction func_149656_h(BlockState state) {
			// Pistons cannot push it, so a facility and its parts are never moved apart.
			return PushReaction.BLOCK;
		}

		@Override
		public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos,
				ISelectionContext context) {
			// An empty collision shape lets entities pass through; the outline shape is not
			// overridden.
			return VoxelShapes.func_197880_a();
		}

		@Override
		public void func_196243_a(BlockState state, World world, BlockPos pos, BlockState newState,
				boolean isMoving) {
			// Only a change of block counts as removal, so a state change such as a new FACING
			// value does not tear the facility down.
			if (state.func_177230_c() != newState.func_177230_c()) {
				MiningFacilityService.onRootRemoved(world, pos, state, newState);
			}
			super.func_196243_a(state, world, pos, newState, isMoving);
		}
	}

	public static final class MiningFacilityPlacementItem extends Item {
		private final MiningFacilityResource resource;

		private MiningFacilityPlacementItem(MiningFacilityResource resource) {
			super(facilityItemProperties());
			this.resource = resource;
		}

		public MiningFacilityResource resource() {
			return resource;
		}

		/**
		 * All placement logic, including checks and the result returned, lives in
		 * MiningFacilityService.place.
		 */
		@Override
		public ActionResultType func_195939_a(ItemUseContext context) {
			return MiningFacilityService.place(context, resource);
		}
	}

	public static final class MiningFacilityPartBlock extends Block {
		private MiningFacilityPartBlock() {
			// Same unbreakable, non-solid setup as the root block, plus no drops, so breaking a
			// part never yields an item.
			super(AbstractBlock.Properties.func_200945_a(Material.field_175972_I).func_200948_a(-1.0F, 3600000F).func_200942_a()
					.func_226896_b_().func_222380_e());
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
		public VoxelShape func_220053_a(BlockState state, IBlockReader world, BlockPos pos,
				ISelectionContext context) {
			return VoxelShapes.func_197880_a();
		}

		@Override
		public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos,
				ISelectionContext context) {
			return VoxelShapes.func_197880_a();
		}

		@Override
		public void func_196243_a(BlockState state, World world, BlockPos pos, BlockState newState,
				boolean isMoving) {
			// As for the root block, state-only changes are ignored; only replacement by another
			// block reports the part as removed.
			if (state.func_177230_c() != newState.func_177230_c()) {
				MiningFacilityService.onPartRemoved(world, pos);
			}
			super.func_196243_a(state, world, pos, newState, isMoving);
		}
	}

	public static final class AttributeRegistration {
		@SubscribeEvent
		public void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
			// Max health 2048, full knockback resistance, zero movement speed and a follow range
			// of 1 keep the receiver stationary and hard to kill.
			AttributeModifierMap.MutableAttribute attributes = MobEntity.func_233666_p_()
					.func_233815_a_(Attributes.field_233818_a_, 2048.0D)
					.func_233815_a_(Attributes.field_233820_c_, 1.0D)
					.func_233815_a_(Attributes.field_233821_d_, 0.0D)
					.func_233815_a_(Attributes.field_233819_b_, 1.0D);
			event.put(DAMAGE_RECEIVER, attributes.func_233813_a_());
		}
	}

	/**
	 * These holders stay null until Forge injects them after the registry events, so reading them
	 * earlier gives null.
	 */
	@ObjectHolder("iceeramen:coal_mining_facility")
	public static final Block COAL_FACILITY_BLOCK = null;
	@ObjectHolder("iceeramen:iron_mining_facility")
	public static final Block IRON_FACILITY_BLOCK = null;
	@ObjectHolder("iceeramen:gold_mining_facility")
	public static final Block GOLD_FACILITY_BLOCK = null;
	@ObjectHolder("iceeramen:chakra_mining_facility")
	public static final Block CHAKRA_FACILITY_BLOCK = null;
	@ObjectHolder("iceeramen:aerogel_mining_facility")
	public static final Block AEROGEL_FACILITY_BLOCK = null;
	@ObjectHolder("iceeramen:brimstone_mining_facility")
	public static final Block BRIMSTONE_FACILITY_BLOCK = null;
	@ObjectHolder("iceeramen:firewood_mining_facility")
	public static final Block FIREWOOD_FACILITY_BLOCK = null;
	@ObjectHolder("iceeramen:ironwood_mining_facility")
	public static final Block IRONWOOD_FACILITY_BLOCK = null;
	@ObjectHolder("iceeramen:pearlstone_mining_facility")
	public static final Block PEARLSTONE_FACILITY_BLOCK = null;
	@ObjectHolder("iceeramen:stormsteel_mining_facility")
	public static final Block STORMSTEEL_FACILITY_BLOCK = null;
	@ObjectHolder("iceeramen:mining_facility_part")
	public static final Block FACILITY_PART_BLOCK = null;
	/**
	 * Blocks and items live in separate registries, so one id can fill both a Block holder and an
	 * Item holder.
	 */
	@ObjectHolder("iceeramen:coal_mining_facility")
	public static final Item COAL_FACILITY_ITEM = null;
	@ObjectHolder("iceeramen:iron_mining_facility")
	public static final Item IRON_FACILITY_ITEM = null;
	@ObjectHolder("iceeramen:gold_mining_facility")
	public static final Item GOLD_FACILITY_ITEM = null;
	@ObjectHolder("iceeramen:chakra_mining_facility")
	public static final Item CHAKRA_FACILITY_ITEM = null;
	@ObjectHolder("iceeramen:aerogel_mining_facility")
	public static final Item AEROGEL_FACILITY_ITEM = null;
	@ObjectHolder("iceeramen:brimstone_mining_facility")
	public static final Item BRIMSTONE_FACILITY_ITEM = null;
	@ObjectHolder("iceeramen:firewood_mining_facility")
	public static final Item FIREWOOD_FACILITY_ITEM = null;
	@ObjectHolder("iceeramen:ironwood_mining_facility")
	public static final Item IRONWOOD_FACILITY_ITEM = null;
	@ObjectHolder("iceeramen:pearlstone_mining_facility")
	public static final Item PEARLSTONE_FACILITY_ITEM = null;
	@ObjectHolder("iceeramen:stormsteel_mining_facility")
	public static final Item STORMSTEEL_FACILITY_ITEM = null;
	/**
	 * Each of these is filled only if an item with that id is registered.
	 */
	@ObjectHolder("iceeramen:chakra_ore")
	public static final Item CHAKRA_ORE = null;
	@ObjectHolder("iceeramen:aerogel")
	public static final Item AEROGEL_ITEM = null;
	@ObjectHolder("iceeramen:brimstone")
	public static final Item BRIMSTONE_ITEM = null;
	@ObjectHolder("iceeramen:firewood")
	public static final Item FIREWOOD_ITEM = null;
	@ObjectHolder("iceeramen:ironwood")
	public static final Item IRONWOOD_ITEM = null;
	@ObjectHolder("iceeramen:pearlstone")
	public static final Item PEARLSTONE_ITEM = null;
	@ObjectHolder("iceeramen:stormsteel")
	public static final Item STORMSTEEL_ITEM = null;
	@ObjectHolder("iceeramen:mining_facility")
	public static final TileEntityType<MiningFacilityTileEntity> FACILITY_TILE = null;
	/**
	 * Built at class load instead of through an ObjectHolder, so the instance exists before
	 * registration; it has no velocity updates, a tracking range of 96, an update interval of 5
	 * and a 0.25 by 0.25 size.
	 */
	public static final EntityType<MiningFacilityDamageReceiverEntity> DAMAGE_RECEIVER =
			(EntityType) EntityType.Builder
					.func_220322_a(MiningFacilityDamageReceiverEntity::new,
							EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(5)
					.func_220321_a(0.25F, 0.25F)
					.func_206830_a("mining_facility_damage_receiver")
					.setRegistryName("mining_facility_damage_receiver");
}
