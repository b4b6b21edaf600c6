/*
 * Registers the wood clone entity type as a mod element. It builds the EntityType, adds it to the
 * element's entity list, supplies the type's attribute defaults through a handler on the mod event
 * bus, and starts the client renderer registration. The attribute handler is subscribed in the
 * constructor, so the element must be built before that registration event fires.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.YamatoWoodCloneEntity;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.AttributeModifierMap;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public final class YamatoWoodCloneEntities extends IceeramenModElements.ModElement {
	/**
	 * The renderer is named by a string, so this class holds no compile-time link to the renderer
	 * class.
	 */
	private static final String CLIENT_RENDERER = "net.mcreator.iceeramen.entity.renderer.YamatoWoodCloneRenderer";
	/**
	 * Built once when the class loads: velocity updates are off, the tracking range is 64, updates
	 * go out every 2 ticks, and the box is 0.6 by 1.8. The double cast through Object bridges the
	 * builder's generic type.
	 */
	public static final EntityType<YamatoWoodCloneEntity> WOOD_CLONE = (EntityType<YamatoWoodCloneEntity>) (Object) EntityType.Builder.func_220322_a(YamatoWoodCloneEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(64).setUpdateInterval(2).setCustomClientFactory(YamatoWoodCloneEntity::new)
			.func_220321_a(.6f, 1.8f).func_206830_a("yamato_wood_clone").setRegistryName("yamato_wood_clone");

	public YamatoWoodCloneEntities(IceeramenModElements instance) {
		super(instance, 2013);
		FMLJavaModLoadingContext.get().getModEventBus().register(new EntityAttributesRegisterHandler());
		ClientOnlyExecutor.run(CLIENT_RENDERER, "register");
	}

	@Override
	public void initElements() {
		// The supplier hands back the type that was already built rather than creating a new one.
		elements.entities.add((Supplier<EntityType<?>>) () -> WOOD_CLONE);
	}

	private static final class EntityAttributesRegisterHandler {
		@SubscribeEvent
		public void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
			// Starts from the mob defaults, sets one attribute to 50 and four to 0, then builds
			// the map for WOOD_CLONE.
			AttributeModifierMap.MutableAttribute attributes = MobEntity.func_233666_p_();
			attributes = attributes.func_233815_a_(Attributes.field_233818_a_, 50);
			attributes = attributes.func_233815_a_(Attributes.field_233826_i_, 0);
			attributes = attributes.func_233815_a_(Attributes.field_233821_d_, 0);
			attributes = attributes.func_233815_a_(Attributes.field_233823_f_, 0);
			attributes = attributes.func_233815_a_(Attributes.field_233819_b_, 0);
			event.put(WOOD_CLONE, attributes.func_233813_a_());
		}
	}
}
