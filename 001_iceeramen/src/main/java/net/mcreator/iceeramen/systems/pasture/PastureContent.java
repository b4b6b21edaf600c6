/*
 * Registers the pasture's root and part blocks, its placement item, the root tile entity type and
 * three entity types through the mod's element lists, and supplies their attributes and client
 * renderers. Each block is created lazily once and shared by block registration and the tile
 * entity builder, so the tile type is bound to the same root instance that gets registered. The
 * @ObjectHolder fields are filled by Forge from the registries after registration, while the
 * entity types are built as constants when the class loads. Both block kinds report their own
 * removal to PastureService, and the item hands every use to PastureService.place.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.pasture.PastureClientBootstrap;
import net.mcreator.iceeramen.client.render.pasture.PastureItemRenderer;
import net.mcreator.iceeramen.client.render.pasture.PastureTileRenderer;
import net.minecraft.block.AbstractBlock;
import net.minecraft.block.Block;
import net.minecraft.block.BlockRenderType;
import net.minecraft.block.BlockState;
import net.minecraft.block.material.Material;
import net.minecraft.block.material.PushReaction;
import net.minecraft.client.renderer.entity.CowRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.SheepRenderer;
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
 * Registry boundary for the Pasture world-building system.
 * <p>
 * The root block is rendered by its tile entity renderer; the part blocks are invisible
 * collision/interaction blocks. Placement is handled by {@link PastureService}.
 */
@IceeramenModElements.ModElement.Tag
public final class PastureContent extends IceeramenModElements.ModElement {
    /**
     * Single cached instances, set on the first call to rootForRegistration or
     * partForRegistration, so block registration, the tile entity builder and rootBlock() all see
     * the same object.
     */
    private static PastureRootBlock registrationRoot;
    private static PasturePartBlock registrationPart;

    /**
     * The block and the item both use iceeramen:pasture, as separate entries in their own
     * registries.
     */
    @ObjectHolder("iceeramen:pasture")
    public static final Block PASTURE_BLOCK = null;
    @ObjectHolder("iceeramen:pasture_part")
    public static final Block PASTURE_PART_BLOCK = null;
    @ObjectHolder("iceeramen:pasture")
    public static final Item PASTURE_ITEM = null;
    /**
     * Stays null until Forge injects it, which is why bindClientComponents checks it before
     * binding a renderer.
     */
    @ObjectHolder("iceeramen:pasture_root")
    public static final TileEntityType<PastureTileEntity> PASTURE_TILE = null;

    /**
     * Built once at class load and reused by initElements, AttributeRegistration and ClientOnly.
     * The cast restores the generic type, which setRegistryName returns only as EntityType<?>.
     */
    public static final EntityType<ManagedPastureCowEntity> MANAGED_COW = (EntityType<ManagedPastureCowEntity>)EntityType.Builder
            .<ManagedPastureCowEntity>func_220322_a(ManagedPastureCowEntity::new, EntityClassification.MISC)
            .func_220321_a(0.9F, 1.4F).setTrackingRange(64).setUpdateInterval(3)
            .func_206830_a("managed_pasture_cow").setRegistryName("managed_pasture_cow");

    public static final EntityType<ManagedPastureSheepEntity> MANAGED_SHEEP = (EntityType<ManagedPastureSheepEntity>)EntityType.Builder
            .<ManagedPastureSheepEntity>func_220322_a(ManagedPastureSheepEntity::new, EntityClassification.MISC)
            .func_220321_a(0.9F, 1.3F).setTrackingRange(64).setUpdateInterval(3)
            .func_206830_a("managed_pasture_sheep").setRegistryName("managed_pasture_sheep");

    /**
     * The receiver type tracks further (96 against 64), updates less often (5 against 3) and has
     * velocity updates turned off, unlike the two animal types.
     */
    public static final EntityType<PastureDamageReceiverEntity> DAMAGE_RECEIVER = (EntityType<PastureDamageReceiverEntity>)EntityType.Builder
            .<PastureDamageReceiverEntity>func_220322_a(PastureDamageReceiverEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(5)
            .func_220321_a(0.25F, 0.25F).func_206830_a("pasture_damage_receiver")
            .setRegistryName("pasture_damage_receiver");

    /**
     * AttributeRegistration goes on the mod event bus in the constructor so it is already
     * listening when EntityAttributeCreationEvent is posted.
     */
    public PastureContent(IceeramenModElements elements) {
        super(elements, 12250);
        FMLJavaModLoadingContext.get().getModEventBus().register(new AttributeRegistration());
    }

    @Override
    public void initElements() {
        // The element system calls these suppliers at registration time. The block suppliers
        // return the cached instances rather than new ones, which keeps the tile entity type below
        // tied to the registered root block.
        elements.blocks.add(PastureContent::rootForRegistration);
        elements.blocks.add(PastureContent::partForRegistration);
        elements.items.add(() -> new PasturePlacementItem().setRegistryName("pasture"));
        // The builder receives the cached root block, so this tile type belongs to exactly the
        // block instance registered above.
        elements.tileEntities.add(() -> TileEntityType.Builder.<PastureTileEntity>func_223042_a(
                PastureTileEntity::new, rootForRegistration()).func_206865_a(null)
                .setRegistryName("pasture_root"));
        elements.entities.add(() -> MANAGED_COW);
        elements.entities.add(() -> MANAGED_SHEEP);
        elements.entities.add(() -> DAMAGE_RECEIVER);
    }

    /**
     * Entity renderers are registered right away, while tile renderer binding and
     * PastureClientBootstrap.register are queued with enqueueWork to run on the main thread.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public void clientLoad(FMLClientSetupEvent event) {
        ClientOnly.registerEntityRenderers();
        event.enqueueWork(() -> ClientOnly.bindClientComponents());
    }

    /**
     * Gives callers the root block without reading PASTURE_BLOCK, which is null until injection;
     * the instance is created here if no registration has run yet.
     */
    public static Block rootBlock() {
        return rootForRegistration();
    }

    private static PastureRootBlock rootForRegistration() {
        if (registrationRoot == null) {
            registrationRoot = (PastureRootBlock)new PastureRootBlock().setRegistryName("pasture");
        }
        return registrationRoot;
    }

    private static PasturePartBlock partForRegistration() {
        if (registrationPart == null) {
            registrationPart = (PasturePartBlock)new PasturePartBlock().setRegistryName("pasture_part");
        }
        return registrationPart;
    }

    /**
     * Called from each PasturePlacementItem constructor. On the client it also attaches
     * PastureItemRenderer, and DistExecutor keeps the ClientOnly reference from being loaded on a
     * dedicated server.
     */
    private static Item.Properties itemProperties() {
        Item.Properties properties = new Item.Properties().func_200916_a(ItemGroup.field_78031_c)
                .func_200917_a(1).func_208103_a(Rarity.RARE);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientOnly.attachItemRenderer(properties));
        return properties;
    }

    /**
     * Both managed animals share one attribute map. The receiver gets its own map, with 2048.0
     * where the animals have 10.0 and 0.0 where they have 0.2.
     */
    private static final class AttributeRegistration {
        @SubscribeEvent
        public void onAttributes(EntityAttributeCreationEvent event) {
            // One finished map object is put for both animal types.
            AttributeModifierMap attributes = MobEntity.func_233666_p_()
                    .func_233815_a_(Attributes.field_233818_a_, 10.0D)
                    .func_233815_a_(Attributes.field_233821_d_, 0.2D)
                    .func_233815_a_(Attributes.field_233819_b_, 16.0D)
                    .func_233815_a_(Attributes.field_233820_c_, 1.0D).func_233813_a_();
            event.put(MANAGED_COW, attributes);
            event.put(MANAGED_SHEEP, attributes);
            event.put(DAMAGE_RECEIVER, MobEntity.func_233666_p_()
                    .func_233815_a_(Attributes.field_233818_a_, 2048.0D)
                    .func_233815_a_(Attributes.field_233821_d_, 0.0D)
                    .func_233815_a_(Attributes.field_233819_b_, 1.0D)
                    .func_233815_a_(Attributes.field_233820_c_, 1.0D).func_233813_a_());
        }
    }

    /**
     * Holds every client-only class reference so the outer class can load on a server. It is
     * reached only from clientLoad and from the DistExecutor call in itemProperties.
     */
    @OnlyIn(Dist.CLIENT)
    private static final class ClientOnly {
        private static void attachItemRenderer(Item.Properties properties) {
            // The nested suppliers are the form setISTER takes; each item stack is drawn by the
            // same PastureItemRenderer.INSTANCE.
            properties.setISTER(() -> () -> PastureItemRenderer.INSTANCE);
        }

        /**
         * The managed animals reuse the vanilla cow and sheep renderers, and the receiver gets a
         * renderer that overrides nothing but the texture lookup.
         */
        private static void registerEntityRenderers() {
            RenderingRegistry.registerEntityRenderingHandler(MANAGED_COW,
                    manager -> new CowRenderer(manager));
            RenderingRegistry.registerEntityRenderingHandler(MANAGED_SHEEP,
                    manager -> new SheepRenderer(manager));
            RenderingRegistry.registerEntityRenderingHandler(DAMAGE_RECEIVER,
                    NoopReceiverRenderer::new);
        }

        /**
         * If injection left PASTURE_TILE null, renderer binding is skipped, but
         * PastureClientBootstrap.register still runs.
         */
        private static void bindClientComponents() {
            if (PASTURE_TILE != null) {
                ClientRegistry.bindTileEntityRenderer(PASTURE_TILE, PastureTileRenderer::new);
            }
            PastureClientBootstrap.register();
        }

        /**
         * Has no render override of its own and names a texture only because the abstract base
         * class requires one.
         */
        private static final class NoopReceiverRenderer
                extends EntityRenderer<PastureDamageReceiverEntity> {
            private NoopReceiverRenderer(EntityRendererManager manager) {
                super(manager);
            }

            @Override
            public ResourceLocation func_110775_a(PastureDamageReceiverEntity entity) {
                return new ResourceLocation("minecraft", "textures/misc/white.png");
            }
        }
    }

    /**
     * Root of a pasture. It keeps a FACING property, always owns a PastureTileEntity and uses
     * ENTITYBLOCK_ANIMATED, so its tile renderer draws it.
     */
    public static final class PastureRootBlock extends Block {
        public static final DirectionProperty FACING = BlockStateProperties.field_208157_J;

        private PastureRootBlock() {
            super(AbstractBlock.Properties.func_200945_a(Material.field_151575_d).func_200948_a(-1.0F, 3.6E6F)
                    .func_200942_a().func_226896_b_());
            // The default state faces NORTH. This relies on FACING having been added in
            // func_206840_a, or the state would not have the property.
            func_180632_j(field_176227_L.func_177621_b().func_206870_a(FACING, Direction.NORTH));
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
            return new PastureTileEntity();
        }

        @Override
        public BlockRenderType func_149645_b(BlockState state) {
            return BlockRenderType.ENTITYBLOCK_ANIMATED;
        }

        @Override
        public PushReaction func_149656_h(BlockState state) {
            return PushReaction.BLOCK;
        }

        @Override
        public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos,
                ISelectionContext context) {
            return VoxelShapes.func_197880_a();
        }

        /**
         * Called when this block's state is replaced. The check on the block itself means a change
         * to FACING alone does not count as removal. The service call runs before super, which is
         * where the base block drops the tile entity.
         */
        @Override
        public void func_196243_a(BlockState state, World world, BlockPos pos,
                BlockState newState, boolean moved) {
            if (state.func_177230_c() != newState.func_177230_c()) {
                PastureService.onRootRemoved(world, pos, state);
            }
            super.func_196243_a(state, world, pos, newState, moved);
        }
    }

    /**
     * Filler block around the root. It renders as INVISIBLE, returns the same func_197880_a shape
     * from both shape overrides, and reports its removal to PastureService.
     */
    public static final class PasturePartBlock extends Block {
        private PasturePartBlock() {
            super(AbstractBlock.Properties.func_200945_a(Material.field_175972_I).func_200948_a(-1.0F, 3.6E6F)
                    .func_200942_a().func_226896_b_().func_222380_e());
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
        public void func_196243_a(BlockState state, World world, BlockPos pos,
                BlockState newState, boolean moved) {
            // As in the root block, only a change to a different block counts as removal; a change
            // of state alone does not.
            if (state.func_177230_c() != newState.func_177230_c()) {
                PastureService.onPartRemoved(world, pos);
            }
            super.func_196243_a(state, world, pos, newState, moved);
        }
    }

    /**
     * All placement rules live in PastureService.place, and this item returns that call's result
     * unchanged.
     */
    public static final class PasturePlacementItem extends Item {
        /**
         * Private, so only the supplier in initElements constructs it.
         */
        private PasturePlacementItem() {
            super(itemProperties());
        }

        @Override
        public ActionResultType func_195939_a(ItemUseContext context) {
            return PastureService.place(context);
        }
    }
}
