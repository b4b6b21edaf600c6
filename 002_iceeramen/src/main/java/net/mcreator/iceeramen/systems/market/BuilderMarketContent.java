/*
 * Creates the merchant's entity type as a static constant and adds it, with a spawn egg, to the
 * shared element lists in initElements. It supplies the merchant's attribute map when the mod bus
 * posts EntityAttributeCreationEvent. Forge fills the spawn egg field through ObjectHolder, using
 * the same id that initElements sets as the egg's registry name.
 */
package net.mcreator.iceeramen.systems.market;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.AttributeModifierMap;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ObjectHolder;

/**
 * Registers the Builder merchant entity, its spawn egg and its attributes.
 */
@IceeramenModElements.ModElement.Tag
public final class BuilderMarketContent extends IceeramenModElements.ModElement {
    public static final String MERCHANT_ID = "builder_merchant";
    public static final String MERCHANT_SPAWN_EGG_ID = MERCHANT_ID + "_spawn_egg";

    /**
     * CREATURE classification, no velocity updates, tracking range 64, update interval 3 and a 0.6
     * by 1.8 box, with MERCHANT_ID as both id and registry name.
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    public static final EntityType<BuilderMerchantEntity> BUILDER_MERCHANT = (EntityType<BuilderMerchantEntity>) EntityType.Builder
            .<BuilderMerchantEntity>func_220322_a(BuilderMerchantEntity::new, EntityClassification.CREATURE)
            .setShouldReceiveVelocityUpdates(false).setTrackingRange(64).setUpdateInterval(3).func_220321_a(0.6F, 1.8F)
            .func_206830_a(MERCHANT_ID).setRegistryName(MERCHANT_ID);

    /**
     * Stays null until Forge injects the registered egg. Any change to MERCHANT_SPAWN_EGG_ID must
     * keep this holder and the egg's registry name in step.
     */
    @ObjectHolder("iceeramen:" + MERCHANT_SPAWN_EGG_ID)
    public static final Item BUILDER_MERCHANT_SPAWN_EGG = null;

    public BuilderMarketContent(IceeramenModElements elements) {
        super(elements, 12262);
        // EntityAttributeCreationEvent is posted on the mod event bus, so the listener is
        // registered there and not on the Forge bus.
        FMLJavaModLoadingContext.get().getModEventBus().register(new AttributeRegistration());
    }

    @Override
    public void initElements() {
        elements.entities.add(() -> BUILDER_MERCHANT);
        // The egg receives the entity type through a supplier rather than the value itself.
        elements.items.add(() -> new ForgeSpawnEggItem(() -> BUILDER_MERCHANT, 0xB07824, 0x305E67,
                new Item.Properties().func_200916_a(ItemGroup.field_78026_f)).setRegistryName(MERCHANT_SPAWN_EGG_ID));
    }

    private static final class AttributeRegistration {
        @SubscribeEvent
        public void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
            // Starts from MobEntity.func_233666_p_, sets four attributes to 20, 0, 8 and 1, then
            // stores the finished map under BUILDER_MERCHANT.
            AttributeModifierMap attributes = MobEntity.func_233666_p_()
                    .func_233815_a_(Attributes.field_233818_a_, 20.0D)
                    .func_233815_a_(Attributes.field_233821_d_, 0.0D)
                    .func_233815_a_(Attributes.field_233819_b_, 8.0D)
                    .func_233815_a_(Attributes.field_233820_c_, 1.0D)
                    .func_233813_a_();
            event.put(BUILDER_MERCHANT, attributes);
        }
    }
}
