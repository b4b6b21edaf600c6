/*
 * Registers the Chibaku Tensei sphere entity type and its attributes with the mod's element
 * system. SPHERE is built once statically and handed to the element list in initElements; its
 * attributes come from a mod-bus listener that the constructor registers, and the constructor also
 * passes a renderer class and method name to ClientOnlyExecutor.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public final class ChibakuEntities extends IceeramenModElements.ModElement {
	/**
	 * A MISC entity, 1.2 by 1.2, with tracking range 12, updates every tick and no velocity
	 * updates, using the same constructor on client and server.
	 */
	public static final EntityType<ChibakuEntity> SPHERE = (EntityType) EntityType.Builder
			.<ChibakuEntity>func_220322_a(ChibakuEntity::new, EntityClassification.MISC).func_200706_c()
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(12).setUpdateInterval(1)
			.setCustomClientFactory(ChibakuEntity::new).func_220321_a(1.2F, 1.2F).func_206830_a("chibaku_tensei")
			.setRegistryName("chibaku_tensei");

	public ChibakuEntities(IceeramenModElements elements) {
		super(elements, 2013);
		// EntityAttributeCreationEvent is posted on the mod event bus, so the handler must be
		// registered there to be called.
		FMLJavaModLoadingContext.get().getModEventBus().register(new AttributesHandler());
		ClientOnlyExecutor.run("net.mcreator.iceeramen.client.render.rinnegan.ChibakuRenderer",
				"register");
	}

	@Override
	public void initElements() {
		elements.entities.add((Supplier<EntityType<?>>) () -> SPHERE);
	}

	public static final class AttributesHandler {
		@SubscribeEvent
		public void register(EntityAttributeCreationEvent event) {
			// Standard mob attributes with max health raised to 800, movement speed 0 and
			// knockback resistance 1.
			event.put(SPHERE, MobEntity.func_233666_p_().func_233815_a_(Attributes.field_233818_a_, 800.0D)
					.func_233815_a_(Attributes.field_233821_d_, 0.0D)
					.func_233815_a_(Attributes.field_233820_c_, 1.0D).func_233813_a_());
		}
	}
}
