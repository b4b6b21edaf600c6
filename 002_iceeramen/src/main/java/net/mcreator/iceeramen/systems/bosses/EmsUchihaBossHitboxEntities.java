/*
 * Registers the Susanoo hitbox entity type in the mod's element list and supplies its attribute
 * map on the mod event bus. The type is built once, when the class loads, with a client factory,
 * tracking range 64 and update interval 1. The constructor subscribes the attribute listener, so
 * the creation event attaches attributes to that same type instance.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.EmsUchihaSusanooHitboxEntity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.AttributeModifierMap;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Registers the entity type behind the EMS Susanoo hitbox and its attributes.
 */
@IceeramenModElements.ModElement.Tag
public final class EmsUchihaBossHitboxEntities extends IceeramenModElements.ModElement {
	/**
	 * The registration supplier and the attribute listener both refer to this one instance, so
	 * both register the same type.
	 */
	public static final EntityType<EmsUchihaSusanooHitboxEntity> SUSANOO_HITBOX =
			(EntityType<EmsUchihaSusanooHitboxEntity>) EntityType.Builder
					.<EmsUchihaSusanooHitboxEntity>func_220322_a(
							EmsUchihaSusanooHitboxEntity::new,
							EntityClassification.MISC)
					.func_200706_c()
					.setShouldReceiveVelocityUpdates(false)
					.setTrackingRange(64)
					.setUpdateInterval(1)
					.setCustomClientFactory(EmsUchihaSusanooHitboxEntity::new)
					.func_220321_a(2.52F, 7.56F)
					.func_206830_a("ems_uchiha_susanoo_hitbox")
					.setRegistryName("ems_uchiha_susanoo_hitbox");

	public EmsUchihaBossHitboxEntities(IceeramenModElements instance) {
		super(instance, 12249);
		// The listener method is not static, so an instance is registered; without this line the
		// creation event never reaches the attribute code.
		FMLJavaModLoadingContext.get().getModEventBus().register(new AttributeRegistration());
	}

	@Override
	public void initElements() {
		// The supplier returns the already built static type rather than creating a new one.
		elements.entities.add((Supplier<EntityType<?>>) () -> SUSANOO_HITBOX);
	}

	@Override
	public void init(FMLCommonSetupEvent event) {
	}

	private static final class AttributeRegistration {
		@SubscribeEvent
		public void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
			// Starts from the base mob attribute map and overrides five attributes with fixed
			// values, then builds it and stores it under SUSANOO_HITBOX.
			AttributeModifierMap.MutableAttribute attributes = MobEntity.func_233666_p_()
					.func_233815_a_(Attributes.field_233818_a_, 1D)
					.func_233815_a_(Attributes.field_233820_c_, 1D)
					.func_233815_a_(Attributes.field_233821_d_, 0D)
					.func_233815_a_(Attributes.field_233819_b_, 1D)
					.func_233815_a_(Attributes.field_233823_f_, 0D);
			event.put(SUSANOO_HITBOX, attributes.func_233813_a_());
		}
	}
}
