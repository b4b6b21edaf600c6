/*
 * Declares the crow clone entity type, adds eleven entity-type suppliers to the shared element
 * list, gives the crow clone its attribute map, and registers renderer handlers on the client. The
 * constructor puts the attribute handler on the mod event bus, and, only on the client dist, the
 * eleven renderer handlers as well. initElements contributes the types, most of them defined in
 * sibling classes in this package. CROW_CLONE is the one type both declared here and keyed in the
 * attribute event.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.CrowCloneEntity;
import net.mcreator.iceeramen.entity.renderer.AmaterasuFieldRenderer;
import net.mcreator.iceeramen.entity.renderer.AmaterasuFlameControlRenderer;
import net.mcreator.iceeramen.entity.renderer.AmatersuArrowRenderer;
import net.mcreator.iceeramen.entity.renderer.AmatersuFireballRenderer;
import net.mcreator.iceeramen.entity.renderer.CrowCloneRenderer;
import net.mcreator.iceeramen.entity.renderer.InfernoStyleSusanooFlameControlRenderer;
import net.mcreator.iceeramen.entity.renderer.KakashiKamuiRenderer;
import net.mcreator.iceeramen.entity.renderer.KamuiRenderer;
import net.mcreator.iceeramen.entity.renderer.PhoenixFlowerRenderer;
import net.mcreator.iceeramen.entity.renderer.ShacklingStakesRenderer;
import net.mcreator.iceeramen.entity.renderer.YasakaBeadRenderer;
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
 * General Uchiha jutsu entity registry: entity types, crow clone attributes and client renderers.
 */
@IceeramenModElements.ModElement.Tag
public class UchihaJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * Built once when the class loads, with the same id string passed to func_206830_a and
	 * setRegistryName. The custom client factory lets the client build CrowCloneEntity from spawn
	 * data. Tracking range 64 and update interval 2 apply together with velocity updates. The cast
	 * through Object only changes the static type.
	 */
	public static final EntityType<CrowCloneEntity> CROW_CLONE = (EntityType<CrowCloneEntity>) (Object) EntityType.Builder.func_220322_a(CrowCloneEntity::new, EntityClassification.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(2).setCustomClientFactory(CrowCloneEntity::new).func_220321_a(0.6f, 1.95f).func_206830_a("itachi_crow_clone").setRegistryName("itachi_crow_clone");

	public UchihaJutsuEntities(IceeramenModElements instance) {
		super(instance, 563);
		// Without this registration, the event never receives an attribute entry for CROW_CLONE.
		FMLJavaModLoadingContext.get().getModEventBus().register(new EntityAttributesRegisterHandler());
		// The supplier-of-Runnable form runs only on the physical client, so the renderer classes
		// referenced in registerClientRenderers are not loaded on a dedicated server.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	/**
	 * Reached only through the client branch in the constructor, and registers one handler object
	 * per renderer class on the mod event bus.
	 */
	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new AmatersuFireballRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new AmatersuArrowRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new AmaterasuFieldRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new AmaterasuFlameControlRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new YasakaBeadRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new InfernoStyleSusanooFlameControlRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new KamuiRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new KakashiKamuiRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new ShacklingStakesRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new CrowCloneRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new PhoenixFlowerRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Suppliers defer reading static fields such as AMATERASU_FIREBALL until the list is
		// consumed. The cast gives each lambda the element type the list holds.
		elements.entities.add((Supplier<EntityType<?>>) () -> AmaterasuProjectiles.AMATERASU_FIREBALL);
		elements.entities.add((Supplier<EntityType<?>>) () -> AmaterasuProjectiles.AMATERASU_ARROW);
		elements.entities.add((Supplier<EntityType<?>>) () -> AmaterasuProjectiles.AMATERASU_FIELD);
		elements.entities.add((Supplier<EntityType<?>>) () -> AmaterasuFlameControlSystem.ENTITY_TYPE);
		elements.entities.add((Supplier<EntityType<?>>) () -> YasakaBeadProjectiles.YASAKA_BEAD);
		elements.entities.add((Supplier<EntityType<?>>) () -> FlameControlProjectiles.FLAME_CONTROL);
		elements.entities.add((Supplier<EntityType<?>>) () -> KamuiProjectiles.OBITO_KAMUI);
		elements.entities.add((Supplier<EntityType<?>>) () -> KamuiProjectiles.HATAKE_KAMUI);
		elements.entities.add((Supplier<EntityType<?>>) () -> ShacklingStakesProjectiles.SHACKLING_STAKES);
		// The only type in this list declared in this class.
		elements.entities.add((Supplier<EntityType<?>>) () -> CROW_CLONE);
		elements.entities.add((Supplier<EntityType<?>>) () -> PhoenixFlowerProjectiles.PHOENIX_FLOWER);
	}

	/**
	 * Its one instance is created and registered in the constructor.
	 */
	private static class EntityAttributesRegisterHandler {
		@SubscribeEvent
		public void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
			// Starts from MobEntity's base attribute builder and chains five values; each call
			// returns the builder, which is reassigned.
			AttributeModifierMap.MutableAttribute attributes = MobEntity.func_233666_p_();
			attributes = attributes.func_233815_a_(Attributes.field_233821_d_, 0.32D);
			attributes = attributes.func_233815_a_(Attributes.field_233818_a_, 20.0D);
			attributes = attributes.func_233815_a_(Attributes.field_233826_i_, 0.0D);
			attributes = attributes.func_233815_a_(Attributes.field_233823_f_, 1.0D);
			attributes = attributes.func_233815_a_(Attributes.field_233819_b_, 32.0D);
			// The map is keyed by the same static CROW_CLONE instance that initElements supplies.
			event.put(CROW_CLONE, attributes.func_233813_a_());
		}
	}
}
