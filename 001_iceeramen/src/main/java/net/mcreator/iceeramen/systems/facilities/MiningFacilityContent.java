/*
 * Defines and registers the mining facility content: one root block and one placement item per
 * MiningFacilityResource, a single invisible part block, output items for resources whose output
 * id is local, one tile entity type and a damage receiver entity type. initElements only queues
 * suppliers; root blocks come from a lazily filled cache, so the block registry and the tile
 * entity type get the same instances. Placement and removal of blocks are handed to
 * MiningFacilityService. Client-only code sits in a nested class reached only on the client, and a
 * mod-bus listener supplies the damage receiver's attributes.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.facilities.MiningFacilityClientBootstrap;
import net.mcreator.iceeramen.client.render.facilities.MiningFacilityDamageReceiverRenderer;
import net.mcreator.iceeramen.client.render.facilities.MiningFacilityItemRenderer;
import net.mcreator.iceeramen.client.render.facilities.MiningFacilityTileRenderer;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ObjectHolder;

/**
 * Registered as a mod element; its static holder fields are filled in by Forge after registration,
 * so they read null until then and stay null for any name that never gets registered.
 */
@IceeramenModElements.ModElement.Tag
public final class MiningFacilityContent extends IceeramenModElements.ModElement {
    // One root block per resource, created lazily and reused for registration and lookups.
    private static final Map<MiningFacilityResource, MiningFacilityRootBlock> ROOTS = new EnumMap<>(MiningFacilityResource.class);

    /**
     * Each facility name is used twice, here for the Block registry and below for the Item
     * registry, because the placement item and the root block share one registry path.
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

    /**
     * The part block has no resource; initElements registers exactly one instance of it, shared by
     * every facility.
     */
    @ObjectHolder("iceeramen:mining_facility_part")
    public static final Block FACILITY_PART_BLOCK = null;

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
     * These holders resolve only for outputs whose id is in the iceeramen namespace, since
     * initElements registers only those output items.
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

    /**
     * Read in bindDeferredClientComponents, which binds the renderer only when this is non-null.
     */
    @ObjectHolder("iceeramen:mining_facility")
    public static final TileEntityType<MiningFacilityTileEntity> FACILITY_TILE = null;

    /**
     * Built once when the class loads, so the one instance is handed to the registry in
     * initElements, bound to a renderer on the client and given attributes in
     * AttributeRegistration; the cast through Object only adjusts the generic type.
     */
    public static final EntityType<MiningFacilityDamageReceiverEntity> DAMAGE_RECEIVER = (EntityType<MiningFacilityDamageReceiverEntity>) (Object)
            EntityType.Builder.func_220322_a(MiningFacilityDamageReceiverEntity::new, EntityClassification.MISC)
                    .setShouldReceiveVelocityUpdates(false)
                    .setTrackingRange(96)
                    .setUpdateInterval(5)
                    .func_220321_a(0.25F, 0.25F)
                    .func_206830_a("mining_facility_damage_receiver")
                    .setRegistryName("mining_facility_damage_receiver");

    /**
     * Registers the attribute listener on the mod event bus here, so it is subscribed before the
     * attribute creation event fires; 12240 is passed through to the mod element base unchanged.
     */
    public MiningFacilityContent(IceeramenModElements elements) {
        super(elements, 12240);
        FMLJavaModLoadingContext.get().getModEventBus().register(new AttributeRegistration());
    }

    /**
     * Suppliers run later, when the registries are built; the cache behind rootForRegistration
     * means suppliers that run more than once still yield the same root block object.
     */
    @Override
    public void initElements() {
        for (MiningFacilityResource resource : MiningFacilityResource.values()) {
            // Each lambda captures its own loop resource, so each supplier builds or reuses the
            // root for that resource only.
            elements.blocks.add(() -> rootForRegistration(resource));
            // Unlike the root block, a new item is constructed on each supplier call; it takes the
            // same registry path as its block.
            elements.items.add(() -> (Item) new MiningFacilityPlacementItem(resource).setRegistryName(resource.getFacilityRegistryPath()));
        }
        elements.blocks.add(() -> (Block) new MiningFacilityPartBlock().setRegistryName("mining_facility_part"));

        // Outputs from another namespace are skipped here and are expected to exist already under
        // their own ids.
        for (MiningFacilityResource resource : MiningFacilityResource.values()) {
            String outputPath = localOutputRegistryPath(resource);
            if (outputPath != null) {
                elements.items.add(() -> (Item) new Item(outputItemProperties()).setRegistryName(outputPath));
            }
        }

        // Valid for every root block at once, in enum declaration order, so every facility
        // resource shares one tile entity type.
        elements.tileEntities.add(() -> (TileEntityType<?>) TileEntityType.Builder.func_223042_a(MiningFacilityTileEntity::new, rootBlocks()).func_206865_a(null)
                        .setRegistryName("mining_facility"));
        // Returns the prebuilt static rather than building a new type, keeping DAMAGE_RECEIVER
        // equal to the registered object.
        elements.entities.add(() -> DAMAGE_RECEIVER);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void clientLoad(FMLClientSetupEvent event) {
        ClientOnly.registerDamageReceiverRenderer();
        event.enqueueWork(ClientOnly::bindDeferredClientComponents);
    }

    /**
     * Gives null for null, for the part block and for any other block, so callers can use it as an
     * "is this a facility root" test.
     */
    public static MiningFacilityResource resourceOf(Block block) {
        return block instanceof MiningFacilityRootBlock ? ((MiningFacilityRootBlock) block).resource : null;
    }

    /**
     * Null-tolerant wrapper: a null resource yields null instead of the exception
     * rootForRegistration throws.
     */
    public static Block rootBlock(MiningFacilityResource resource) {
        return resource == null ? null : rootForRegistration(resource);
    }

    /**
     * Builds the array in enum order by going through the cache, so it holds the very objects
     * queued as blocks.
     */
    private static Block[] rootBlocks() {
        MiningFacilityResource[] resources = MiningFacilityResource.values();
        Block[] blocks = new Block[resources.length];
        for (int i = 0; i < resources.length; i++)
            blocks[i] = rootForRegistration(resources[i]);
        return blocks;
    }

    /**
     * Lazily creates and caches one root per resource: the first call for, say, the coal resource
     * builds the block and names it with that resource's facility path, and every later call
     * returns that same object. A null resource throws IllegalArgumentException.
     */
    private static MiningFacilityRootBlock rootForRegistration(MiningFacilityResource resource) {
        if (resource == null)
            throw new IllegalArgumentException("A mining facility resource is required for registration.");
        MiningFacilityRootBlock block = ROOTS.get(resource);
        if (block == null) {
            block = (MiningFacilityRootBlock) new MiningFacilityRootBlock(resource).setRegistryName(resource.getFacilityRegistryPath());
            ROOTS.put(resource, block);
        }
        return block;
    }

    /**
     * Parses the output id and keeps only its path when the namespace is iceeramen; for example
     * "iceeramen:aerogel" gives "aerogel", while an id from another namespace gives null and no
     * item is registered for it.
     */
    private static String localOutputRegistryPath(MiningFacilityResource resource) {
        ResourceLocation outputId = new ResourceLocation(resource.getOutputItemId());
        return "iceeramen".equals(outputId.func_110624_b()) ? outputId.func_110623_a() : null;
    }

    /**
     * Builds a fresh Properties on each call, giving every locally registered output item the same
     * group, a stack limit of 64 and uncommon rarity.
     */
    private static Item.Properties outputItemProperties() {
        return new Item.Properties().func_200916_a(ItemGroup.field_78026_f).func_200917_a(64).func_208103_a(Rarity.UNCOMMON);
    }

    /**
     * The renderer hook is attached only on the client, through DistExecutor and the nested
     * ClientOnly class, so a dedicated server never touches the client renderer classes.
     */
    private static Item.Properties facilityItemProperties() {
        Item.Properties properties = new Item.Properties().func_200916_a(ItemGroup.field_78031_c).func_200917_a(1).func_208103_a(Rarity.RARE);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.attachFacilityItemRenderer(properties));
        return properties;
    }

    /**
     * One instance per resource; it carries that resource so the service knows which facility to
     * place.
     */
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
         * All placement work, and the result returned to the game, comes from
         * MiningFacilityService.place with this item's resource.
         */
        @Override
        public ActionResultType func_195939_a(ItemUseContext context) {
            return MiningFacilityService.place(context, resource);
        }
    }

    /**
     * Holds its resource for resourceOf and exposes a FACING property; each placed root owns a
     * MiningFacilityTileEntity.
     */
    public static final class MiningFacilityRootBlock extends Block {
        public static final DirectionProperty FACING = BlockStateProperties.field_208157_J;
        private final MiningFacilityResource resource;

        private MiningFacilityRootBlock(MiningFacilityResource resource) {
            super(AbstractBlock.Properties.func_200945_a(Material.field_151573_f).func_200948_a(-1.0F, 3600000.0F).func_200942_a().func_226896_b_());
            this.resource = resource;
            // Sets the default facing to north; this requires FACING to be added in the state
            // container below, or the lookup of an unknown property throws.
            func_180632_j((BlockState) ((BlockState) this.field_176227_L.func_177621_b()).func_206870_a(FACING, Direction.NORTH));
        }

        /**
         * Adds FACING to the state container; the default state set in the constructor depends on
         * it.
         */
        @Override
        protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
            builder.func_206894_a(FACING);
        }

        @Override
        public boolean hasTileEntity(BlockState state) {
            return true;
        }

        /**
         * A new tile entity is created for each root placed in the world.
         */
        @Override
        public TileEntity createTileEntity(BlockState state, IBlockReader world) {
            return new MiningFacilityTileEntity();
        }

        /**
         * Makes the game skip the block model, so the facility is drawn only by the tile renderer
         * bound in ClientOnly.
         */
        @Override
        public BlockRenderType func_149645_b(BlockState state) {
            return BlockRenderType.ENTITYBLOCK_ANIMATED;
        }

        /**
         * PushReaction.BLOCK makes pistons unable to move the block, keeping the multiblock layout
         * in place.
         */
        @Override
        public PushReaction func_149656_h(BlockState state) {
            return PushReaction.BLOCK;
        }

        /**
         * Gives the empty shape for this one shape query; the root does not override the other
         * query, so that query keeps the inherited full cube.
         */
        @Override
        public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
            return VoxelShapes.func_197880_a();
        }

        /**
         * Runs only when the block type changes, not when only FACING changes. Calling the service
         * before super lets it see the old state while the tile entity is still present, since the
         * inherited handling removes the tile entity.
         */
        @Override
        public void func_196243_a(BlockState state, World world, BlockPos pos, BlockState newState, boolean isMoving) {
            if (state.func_177230_c() != newState.func_177230_c())
                MiningFacilityService.onRootRemoved(world, pos, state);
            super.func_196243_a(state, world, pos, newState, isMoving);
        }
    }

    /**
     * Filler block for the facility footprint, with no tile entity and no resource of its own.
     */
    public static final class MiningFacilityPartBlock extends Block {
        private MiningFacilityPartBlock() {
            super(AbstractBlock.Properties.func_200945_a(Material.field_175972_I)
                    .func_200948_a(-1.0F, 3600000.0F)
                    .func_200942_a()
                    .func_226896_b_()
                    .func_222380_e());
        }

        /**
         * Draws nothing, so only the root's tile renderer gives the facility its look.
         */
        @Override
        public BlockRenderType func_149645_b(BlockState state) {
            return BlockRenderType.INVISIBLE;
        }

        @Override
        public PushReaction func_149656_h(BlockState state) {
            return PushReaction.BLOCK;
        }

        /**
         * Both shape queries are overridden to return empty, unlike the root, which overrides only
         * one of them.
         */
        @Override
        public VoxelShape func_220053_a(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
            return VoxelShapes.func_197880_a();
        }

        @Override
        public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) {
            return VoxelShapes.func_197880_a();
        }

        /**
         * As with the root, this calls the service before super and only on a real block change;
         * onPartRemoved needs only the position.
         */
        @Override
        public void func_196243_a(BlockState state, World world, BlockPos pos, BlockState newState, boolean isMoving) {
            if (state.func_177230_c() != newState.func_177230_c())
                MiningFacilityService.onPartRemoved(world, pos);
            super.func_196243_a(state, world, pos, newState, isMoving);
        }
    }

    /**
     * Keeps every reference to renderer and client registry classes in one place, so the class is
     * loaded only from client-side paths.
     */
    @OnlyIn(Dist.CLIENT)
    private static final class ClientOnly {
        private static void attachFacilityItemRenderer(Item.Properties properties) {
            // The double supplier defers creation of the renderer; every facility item shares the
            // single MiningFacilityItemRenderer instance.
            properties.setISTER(() -> () -> MiningFacilityItemRenderer.INSTANCE);
        }

        private static void registerDamageReceiverRenderer() {
            RenderingRegistry.registerEntityRenderingHandler(DAMAGE_RECEIVER, MiningFacilityDamageReceiverRenderer::new);
        }

        /**
         * Runs from enqueueWork; if the tile type was never registered the binding is skipped, but
         * the client bootstrap still registers.
         */
        private static void bindDeferredClientComponents() {
            if (FACILITY_TILE != null)
                ClientRegistry.bindTileEntityRenderer(FACILITY_TILE, MiningFacilityTileRenderer::new);
            MiningFacilityClientBootstrap.register();
        }
    }

    /**
     * Subscribed on the mod bus by the constructor; it gives the damage receiver type the
     * attribute map that living entity types need.
     */
    public static final class AttributeRegistration {
        @SubscribeEvent
        public void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
            // Starts from the MobEntity attribute base and overrides four attributes, with the
            // values 2048, 1, 0 and 1 in that order.
            AttributeModifierMap.MutableAttribute attributes = MobEntity.func_233666_p_()
                    .func_233815_a_(Attributes.field_233818_a_, 2048.0)
                    .func_233815_a_(Attributes.field_233820_c_, 1.0)
                    .func_233815_a_(Attributes.field_233821_d_, 0.0)
                    .func_233815_a_(Attributes.field_233819_b_, 1.0);
            // Builds the map and puts it under DAMAGE_RECEIVER, the same instance that was
            // registered in initElements.
            event.put(DAMAGE_RECEIVER, attributes.func_233813_a_());
        }
    }
}
