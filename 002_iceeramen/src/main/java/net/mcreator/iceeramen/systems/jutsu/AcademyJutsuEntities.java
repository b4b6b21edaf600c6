/*
 * Registers the academy clone entity type and its attribute map with the mod's element system, and
 * hooks up client-side rendering. The constructor subscribes two handlers on the mod event bus:
 * one for attributes, and on the client only, one for the model. initElements then hands the
 * shared static type to the element registry.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.AcademyCloneEntity;
import net.mcreator.iceeramen.entity.renderer.AcademyCloneRenderer;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.AttributeModifierMap;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public final class AcademyJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * A single static type instance is shared by initElements and the attribute handler, so both
	 * refer to the same registered type.
	 */
	public static final EntityType<AcademyCloneEntity> ACADEMY_CLONE = (EntityType<AcademyCloneEntity>) EntityType.Builder
			.<AcademyCloneEntity>func_220322_a(AcademyCloneEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(2)
			.setCustomClientFactory(AcademyCloneEntity::new).func_200706_c().func_220321_a(0.6F, 1.8F).func_206830_a("academy_clone")
			.setRegistryName("academy_clone");

	public AcademyJutsuEntities(IceeramenModElements instance) {
		super(instance, 2621);
		FMLJavaModLoadingContext.get().getModEventBus().register(new EntityAttributesRegisterHandler());
		// DistExecutor keeps the renderer handler from being created on a dedicated server, where
		// client rendering classes are absent.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> FMLJavaModLoadingContext.get().getModEventBus().register(new AcademyCloneRenderer.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		elements.entities.add(() -> ACADEMY_CLONE);
	}

	private static class EntityAttributesRegisterHandler {
		@SubscribeEvent
		public void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
			// Starts from the mob base attribute set and overrides four values on top of it.
			AttributeModifierMap.MutableAttribute attributes = MobEntity.func_233666_p_();
			attributes = attributes.func_233815_a_(Attributes.field_233821_d_, 0.34D);
			attributes = attributes.func_233815_a_(Attributes.field_233818_a_, 1.0D);
			attributes = attributes.func_233815_a_(Attributes.field_233826_i_, 0.0D);
			attributes = attributes.func_233815_a_(Attributes.field_233819_b_, 16.0D);
			// Living entity types need an attribute map supplied through this event. Without this
			// put, ACADEMY_CLONE would have none.
			event.put(ACADEMY_CLONE, attributes.func_233813_a_());
		}
	}
}
