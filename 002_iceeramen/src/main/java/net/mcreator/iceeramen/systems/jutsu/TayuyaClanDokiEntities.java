/*
 * Defines and registers the Doki entity type. The static DOKI type is built once when the class
 * loads, and initElements hands it to the shared element list. The constructor registers two
 * mod-bus handlers: one that supplies the Doki attribute map, and, on the client only, one from
 * the renderer class.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.DokiEntityRenderer;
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

/**
 * Registers the Doki entity type summoned by the Tayuya clan, its attributes and, on the client,
 * its renderer.
 */
@IceeramenModElements.ModElement.Tag
public final class TayuyaClanDokiEntities extends IceeramenModElements.ModElement {

	public static final double MOVEMENT_SPEED = 0.30D;

	/**
	 * Built once in a static initializer. The client factory refers back to DOKI itself, which
	 * works because the lambda only runs after the field has been assigned.
	 */
	public static final EntityType<DokiEntity> DOKI = (EntityType<DokiEntity>)(EntityType)EntityType.Builder
			.<DokiEntity>func_220322_a(DokiEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(2)
			.setCustomClientFactory((spawn, world) -> new DokiEntity(TayuyaClanDokiEntities.DOKI, world))
			.func_200706_c().func_220321_a(1.38F, 4.49F)
			.func_206830_a("tayuya_doki").setRegistryName("tayuya_doki");

	public TayuyaClanDokiEntities(IceeramenModElements instance) {
		super(instance, 2672);
		FMLJavaModLoadingContext.get().getModEventBus().register(new EntityAttributesRegisterHandler());
		// The nested supplier means the renderer handler is only created on the client, so the
		// renderer class is never touched on a dedicated server.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> FMLJavaModLoadingContext.get().getModEventBus()
						.register(new DokiEntityRenderer.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		// Handed over as a lambda, so the element list reads DOKI whenever it invokes the
		// supplier.
		elements.entities.add(() -> DOKI);
	}

	private static class EntityAttributesRegisterHandler {
		@SubscribeEvent
		public void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
			// Starts from the base mob attribute set and applies five values, reusing
			// MOVEMENT_SPEED from above.
			AttributeModifierMap.MutableAttribute dokiAttributes = MobEntity.func_233666_p_()
					.func_233815_a_(Attributes.field_233821_d_, MOVEMENT_SPEED)
					.func_233815_a_(Attributes.field_233818_a_, 150.0D)
					.func_233815_a_(Attributes.field_233826_i_, 0.0D)
					.func_233815_a_(Attributes.field_233820_c_, 0.85D)
					.func_233815_a_(Attributes.field_233819_b_, 40.0D);
			// A fresh map is built on each event and keyed to DOKI.
			event.put(DOKI, dokiAttributes.func_233813_a_());
		}
	}
}
