/*
 * Registers the pasture content: a root block carrying PastureTileEntity, a part block, a
 * placement item, the root's tile entity type, and entity types for managed cows, managed sheep
 * and a damage receiver. initElements hands suppliers to the shared element lists. The root block
 * is created once, so the block registry and the tile entity type refer to the same object. The
 * @ObjectHolder fields are filled by Forge after registration, while the three entity types are
 * built eagerly when the class loads. Removing either block and using the item are forwarded to
 * PastureService.
 */
package net.mcreator.iceeramen.systems.pasture;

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
public final class PastureContent extends IceeramenModElements.ModElement {
    /**
     * The client class is named only as a string, so this class has no direct link to it;
     * itemProperties invokes it through ClientOnlyExecutor.
     */
    private static final String CLIENT_REGISTRATION =
        "net.mcreator.iceeramen.client.pasture.PastureClientRegistration";

    /**
     * Lazily created instances that every supplier and rootBlock reuse.
     */
    private static PastureRootBlock registrationRoot;
    private static PasturePartBlock registrationPart;

    /**
     * Forge assigns these once matching registry entries exist. Until then, or if no entry exists,
     * they read null.
     */
    @ObjectHolder("iceeramen:pasture")
    public static final Block PASTURE_BLOCK = null;
    @ObjectHolder("iceeramen:pasture_part")
    public static final Block PASTURE_PART_BLOCK = null;
    /**
     * Same id as PASTURE_BLOCK, but it resolves in the item registry.
     */
    @ObjectHolder("iceeramen:pasture")
    public static final Item PASTURE_ITEM = null;
    @ObjectHolder("iceeramen:pasture_root")
    public static final TileEntityType<PastureTileEntity> PASTURE_TILE = null;

    /**
     * Built at class load rather than inside a supplier. The (Object) cast forces the builder's
     * result to the field's generic type.
     */
    public static final EntityType<ManagedPastureCowEntity> MANAGED_COW = (EntityType) (Object)
        EntityType.Builder.func_220322_a(ManagedPastureCowEntity::new, EntityClassification.MISC)
            .func_220321_a(0.9F, 1.4F).setTrackingRange(64).setUpdateInterval(3)
            .func_206830_a("managed_pasture_cow").setRegistryName("managed_pasture_cow");
    public static final EntityType<ManagedPastureSheepEntity> MANAGED_SHEEP = (EntityType) (Object)
        EntityType.Builder.func_220322_a(ManagedPastureSheepEntity::new, EntityClassification.MISC)
            .func_220321_a(0.9F, 1.3F).setTrackingRange(64).setUpdateInterval(3)
            .func_206830_a("managed_pasture_sheep").setRegistryName("managed_pasture_sheep");

    /**
     * Unlike the animals, the receiver gets no velocity updates and uses a wider tracking range
     * and a slower update interval.
     */
    public static final EntityType<PastureDamageReceiverEntity> DAMAGE_RECEIVER = (EntityType) (Object)
        EntityType.Builder.func_220322_a(PastureDamageReceiverEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(5)
            .func_220321_a(0.25F, 0.25F).func_206830_a("pasture_damage_receiver")
            .setRegistryName("pasture_damage_receiver");

    public PastureContent(IceeramenModElements elements) {
        super(elements, 12_250);
        // Attribute maps for the three mob types are supplied through EntityAttributeCreationEvent
        // on the mod bus, which this listener handles.
        FMLJavaModLoadingContext.get().getModEventBus().register(new AttributeRegistration());
    }

    @Override
    public void initElements() {
        // Registers through the lazy accessor, so the registered block is the same instance the
        // tile type below is built against.
        elements.blocks.add((Supplier<Block>) PastureContent::rootForRegistration);
        elements.blocks.add((Supplier<Block>) PastureContent::partForRegistration);
        elements.items.add((Supplier<Item>) () -> new PasturePlacementItem().setRegistryName("pasture"));
        // The tile type is built against rootForRegistration(), the same root object registered
        // above.
        elements.tileEntities.add((Supplier<TileEntityType<?>>) () -> (TileEntityType<?>) TileEntityType.Builder.func_223042_a(
            PastureTileEntity::new, rootForRegistration()).func_206865_a(null)
            .setRegistryName("pasture_root"));
        // These suppliers return the static instances that were already built.
        elements.entities.add((Supplier<EntityType<?>>) () -> MANAGED_COW);
        elements.entities.add((Supplier<EntityType<?>>) () -> MANAGED_SHEEP);
        elements.entities.add((Supplier<EntityType<?>>) () -> DAMAGE_RECEIVER);
    }

    /**
     * Returns the shared root instance and works before the ObjectHolder field is filled.
     */
    public static Block rootBlock() {
        return rootForRegistration();
    }

    /** Creates the root block once so every registration and lookup share the same instance. */
    private static PastureRootBlock rootForRegistration() {
        if (registrationRoot == null) {
            registrationRoot = (PastureRootBlock) new PastureRootBlock().setRegistryName("pasture");
        }
        return registrationRoot;
    }

    /**
     * Same lazy single-instance pattern as rootForRegistration, applied to the part block.
     */
    private static PasturePartBlock partForRegistration() {
        if (registrationPart == null) {
            registrationPart = (PasturePartBlock) new PasturePartBlock()
                .setRegistryName("pasture_part");
        }
        return registrationPart;
    }

    /**
     * Built on each construction of the placement item. The client hook receives the properties
     * before they reach the Item constructor.
     */
    private static Item.Properties itemProperties() {
        Item.Properties properties = new Item.Properties().func_200916_a(ItemGroup.field_78031_c)
            .func_200917_a(1).func_208103_a(Rarity.RARE);
        ClientOnlyExecutor.run(CLIENT_REGISTRATION, "attachItemRenderer",
            new Class[]{Item.Properties.class}, properties);
        return properties;
    }

    public static final class AttributeRegistration {
        @SubscribeEvent
        public void onAttributes(EntityAttributeCreationEvent event) {
            // One map is built and shared by cows and sheep, so both get identical values for all
            // four attributes.
            AttributeModifierMap map = MobEntity.func_233666_p_()
                .func_233815_a_(Attributes.field_233818_a_, 10.0D)
                .func_233815_a_(Attributes.field_233821_d_, 0.20D)
                .func_233815_a_(Attributes.field_233819_b_, 16.0D)
                .func_233815_a_(Attributes.field_233820_c_, 1.0D).func_233813_a_();
            event.put(MANAGED_COW, map);
            event.put(MANAGED_SHEEP, map);
            // The damage receiver sets the same four attributes with its own values, including
            // zero for the second.
            AttributeModifierMap receiver = MobEntity.func_233666_p_()
                .func_233815_a_(Attributes.field_233818_a_, 2048.0D)
                .func_233815_a_(Attributes.field_233821_d_, 0.0D)
                .func_233815_a_(Attributes.field_233819_b_, 1.0D)
                .func_233815_a_(Attributes.field_233820_c_, 1.0D).func_233813_a_();
            event.put(DAMAGE_RECEIVER, receiver);
        }
    }

    /**
     * Root of a pasture. It carries FACING, always creates a PastureTileEntity and renders as
     * ENTITYBLOCK_ANIMATED rather than through a block model.
     */
    public static final class PastureRootBlock extends Block {
        public static final DirectionProperty FACING = BlockStateProperties.field_208157_J;

        private PastureRootBlock() {
            super(AbstractBlock.Properties.func_200945_a(Material.field_151575_d)
                .func_200948_a(-1.0F, 3_600_000.0F).func_200942_a()
                .func_226896_b_());
            // Default state faces north.
            func_180632_j(field_176227_L.func_177621_b().func_206870_a(FACING, Direction.NORTH));
        }

        @Override
        protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {
            // FACING has to be added here, or the default state set in the constructor could not
            // hold it.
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

        /**
         * PushReaction.BLOCK stops pistons from moving the root.
         */
        @Override
        public PushReaction func_149656_h(BlockState state) { return PushReaction.BLOCK; }

        @Override
        public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos,
                                         ISelectionContext context) {
            return VoxelShapes.func_197880_a();
        }

        @Override
        public void func_196243_a(BlockState state, World world, BlockPos pos,
                                  BlockState newState, boolean moving) {
            // Compares the blocks of the old and new states, so a state change on the same block,
            // such as a new FACING, does not trigger removal handling. super still runs in every
            // case.
            if (state.func_177230_c() != newState.func_177230_c()) {
                PastureService.onRootRemoved(world, pos, state, newState);
            }
            super.func_196243_a(state, world, pos, newState, moving);
        }
    }

    /**
     * Filler block rendered as INVISIBLE, with both overridden shape methods returning the same
     * shape.
     */
    public static final class PasturePartBlock extends Block {
        private PasturePartBlock() {
            super(AbstractBlock.Properties.func_200945_a(Material.field_175972_I)
                .func_200948_a(-1.0F, 3_600_000.0F).func_200942_a()
                .func_226896_b_().func_222380_e());
        }

        @Override
        public BlockRenderType func_149645_b(BlockState state) {
            return BlockRenderType.INVISIBLE;
        }

        @Override
        public PushReaction func_149656_h(BlockState state) { return PushReaction.BLOCK; }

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
                                  BlockState newState, boolean moving) {
            // Same block-change guard as the root, but the removal is reported with only the world
            // and position.
            if (state.func_177230_c() != newState.func_177230_c()) {
                PastureService.onPartRemoved(world, pos);
            }
            super.func_196243_a(state, world, pos, newState, moving);
        }
    }

    /**
     * Private constructor, so only this class creates the item, from the supplier in initElements.
     */
    public static final class PasturePlacementItem extends Item {
        private PasturePlacementItem() { super(itemProperties()); }

        @Override
        public ActionResultType func_195939_a(ItemUseContext context) {
            // The whole use result comes from PastureService.place.
            return PastureService.place(context);
        }
    }
}
