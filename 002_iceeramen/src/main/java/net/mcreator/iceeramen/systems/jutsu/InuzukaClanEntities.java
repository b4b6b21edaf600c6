/*
 * Registers two clan entity types and wires their attributes and renderers into mod loading. The
 * types are built as static fields, and initElements hands suppliers for them, plus
 * FangOverFangProjectiles.FANG_OVER_FANG, to the shared element list. The constructor adds the
 * attribute handler to the mod event bus on every side and adds the two renderer handlers only on
 * the client. When EntityAttributeCreationEvent fires, the handler maps each of the two types to
 * its finished attribute set.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.InuzukaBeastCloneEntity;
import net.mcreator.iceeramen.entity.renderer.FangOverFangRenderer;
import net.mcreator.iceeramen.entity.renderer.InuzukaClanRenderers;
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
public final class InuzukaClanEntities extends IceeramenModElements.ModElement
{
	/**
	 * Both types use MISC classification, tracking range 64 and update interval 2; they differ
	 * only in ids and sizes, 0.5 by 0.6 here and 0.6 by 1.8 for the clone.
	 */
	public static final EntityType<AkamaruNinkenEntity> AKAMARU_NINKEN = (EntityType) EntityType.Builder.<AkamaruNinkenEntity>func_220322_a(AkamaruNinkenEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(2)
			.setCustomClientFactory(AkamaruNinkenEntity::new)
			.func_200706_c().func_220321_a(0.5F, 0.6F).func_206830_a("inuzuka_akamaru_ninken")
			.setRegistryName("inuzuka_akamaru_ninken");
	public static final EntityType<InuzukaBeastCloneEntity> BEAST_HUMAN_CLONE = (EntityType) EntityType.Builder.<InuzukaBeastCloneEntity>func_220322_a(InuzukaBeastCloneEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(2)
			.setCustomClientFactory(InuzukaBeastCloneEntity::new)
			.func_200706_c().func_220321_a(0.6F, 1.8F).func_206830_a("inuzuka_beast_human_clone")
			.setRegistryName("inuzuka_beast_human_clone");

	public InuzukaClanEntities(IceeramenModElements instance)
	{
		super(instance, 2622);
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new EntityAttributesRegisterHandler());
		// DistExecutor with a nested supplier keeps the renderer handler classes from loading on a
		// dedicated server; each client handler is registered in its own call.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> FMLJavaModLoadingContext.get().getModEventBus()
						.register(new InuzukaClanRenderers.ModelRegisterHandler()));
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> FMLJavaModLoadingContext.get().getModEventBus()
						.register(new FangOverFangRenderer.ModelRegisterHandler()));
	}

	@Override
	public void initElements()
	{
		// Suppliers rather than values, so the list reads the static fields only when it asks for
		// them; the third entry gets no attribute entry in the handler below.
		this.elements.entities.add((Supplier<EntityType<?>>) () -> AKAMARU_NINKEN);
		this.elements.entities.add((Supplier<EntityType<?>>) () -> BEAST_HUMAN_CLONE);
		this.elements.entities.add((Supplier<EntityType<?>>) () -> FangOverFangProjectiles.FANG_OVER_FANG);
	}

	private static class EntityAttributesRegisterHandler
	{
		@SubscribeEvent
		public void onEntityAttributeCreation(EntityAttributeCreationEvent event)
		{
			// Starts from the MobEntity base map and overrides four attributes; the clone sets the
			// same four and differs only in the first value (0.33 against 0.36) and the second
			// (100 against 60).
			AttributeModifierMap.MutableAttribute ninkenAttributes = MobEntity
					.func_233666_p_()
					.func_233815_a_(Attributes.field_233821_d_, 0.36D)
					.func_233815_a_(Attributes.field_233818_a_, 60.0D)
					.func_233815_a_(Attributes.field_233826_i_, 0.0D)
					.func_233815_a_(Attributes.field_233819_b_, 32.0D);
			// func_233813_a_ turns the mutable builder into the map stored for that type, and each
			// of the two living types gets its entry from this one handler.
			event.put(AKAMARU_NINKEN, ninkenAttributes.func_233813_a_());

			AttributeModifierMap.MutableAttribute beastCloneAttributes = MobEntity
					.func_233666_p_()
					.func_233815_a_(Attributes.field_233821_d_, 0.33D)
					.func_233815_a_(Attributes.field_233818_a_, 100.0D)
					.func_233815_a_(Attributes.field_233826_i_, 0.0D)
					.func_233815_a_(Attributes.field_233819_b_, 32.0D);
			event.put(BEAST_HUMAN_CLONE, beastCloneAttributes.func_233813_a_());
		}
	}
}
