/*
 * Declares the seed merchant entity type, registers it and its spawn egg through the mod element
 * lists, and supplies its attribute set on the mod event bus. The type is a CREATURE with a 0.6 by
 * 1.8 size and a tracking range of 64. It updates every 3 ticks and receives no velocity updates.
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

@IceeramenModElements.ModElement.Tag
public final class SeedMarketContent extends IceeramenModElements.ModElement {

	public static final String MERCHANT_ID = "seed_merchant";
	public static final String MERCHANT_SPAWN_EGG_ID = MERCHANT_ID + "_spawn_egg";

	@SuppressWarnings("unchecked")
	public static final EntityType<SeedMerchantEntity> SEED_MERCHANT = (EntityType<SeedMerchantEntity>) EntityType.Builder
			.<SeedMerchantEntity>func_220322_a(SeedMerchantEntity::new, EntityClassification.CREATURE)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(64).setUpdateInterval(3)
			.func_220321_a(0.6f, 1.8f).func_206830_a(MERCHANT_ID).setRegistryName(MERCHANT_ID);

	@ObjectHolder("iceeramen:" + MERCHANT_SPAWN_EGG_ID)
	public static final Item SEED_MERCHANT_SPAWN_EGG = null;

	public SeedMarketContent(IceeramenModElements elements) {
		super(elements, 12260);
		// Registered on the mod bus in the constructor so that the attribute creation event is
		// received.
		FMLJavaModLoadingContext.get().getModEventBus().register(new AttributeRegistration());
	}

	@Override
	public void initElements() {
		elements.entities.add((Supplier<EntityType<?>>) () -> SEED_MERCHANT);
		elements.items.add(() -> new ForgeSpawnEggItem(() -> SEED_MERCHANT, 0x9E7E54, 0x8B9C90,
				new Item.Properties().func_200916_a(ItemGroup.field_78026_f)).setRegistryName(MERCHANT_SPAWN_EGG_ID));
	}

	private static final class AttributeRegistration {

		@SubscribeEvent
		public void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
			// Sets 20 health, 0 movement speed, 8 follow range and 1 knockback resistance.
			AttributeModifierMap attributes = MobEntity.func_233666_p_()
					.func_233815_a_(Attributes.field_233818_a_, 20.0D)
					.func_233815_a_(Attributes.field_233821_d_, 0.0D)
					.func_233815_a_(Attributes.field_233819_b_, 8.0D)
					.func_233815_a_(Attributes.field_233820_c_, 1.0D)
					.func_233813_a_();
			event.put(SEED_MERCHANT, attributes);
		}
	}
}
