/*
 * Builds four entity types and gives each a registry name that matches its build id. The
 * constructor subscribes the default-attribute handler on the mod event bus and asks for two
 * renderer classes to be registered by class-name string. `initElements` hands suppliers of the
 * four types to the shared element list. The humanoid path gets combat attributes, and the statue
 * gets high health with no movement.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public final class OuterPathEntities extends IceeramenModElements.ModElement {
	/**
	 * A fire-immune creature with a 0.6 by 1.8 hitbox. Unlike the other three types, it receives
	 * velocity updates, so clients follow its motion.
	 */
	public static final EntityType<PainPathEntity> PAIN = EntityType.Builder
			.<PainPathEntity>func_220322_a(PainPathEntity::new, EntityClassification.CREATURE).func_200706_c()
			.setTrackingRange(8).setUpdateInterval(2).setShouldReceiveVelocityUpdates(true)
			.setCustomClientFactory(PainPathEntity::new).func_220321_a(0.6f, 1.8f).func_206830_a("six_paths_pain");
	/**
	 * A 5 wide by 9 tall hitbox, classed as MISC and sent without velocity updates.
	 */
	public static final EntityType<GedoMazoEntity> GEDO = EntityType.Builder
			.<GedoMazoEntity>func_220322_a(GedoMazoEntity::new, EntityClassification.MISC).func_200706_c()
			.setTrackingRange(8).setUpdateInterval(2).setShouldReceiveVelocityUpdates(false)
			.setCustomClientFactory(GedoMazoEntity::new).func_220321_a(5f, 9f).func_206830_a("outer_path_gedo_mazo");
	/**
	 * Both chain types use a 0.1 hitbox and MISC classification, matching the two chain constants
	 * below.
	 */
	public static final EntityType<DemonStatueChainsEntity> CHAINS = EntityType.Builder
			.<DemonStatueChainsEntity>func_220322_a(DemonStatueChainsEntity::new, EntityClassification.MISC)
			.func_200706_c().setTrackingRange(8).setUpdateInterval(2)
			.setShouldReceiveVelocityUpdates(false).setCustomClientFactory(DemonStatueChainsEntity::new).func_220321_a(0.1f, 0.1f)
			.func_206830_a("demon_statue_chains");
	public static final EntityType<GedoDragonChainsEntity> DRAGON_CHAINS = EntityType.Builder
			.<GedoDragonChainsEntity>func_220322_a(GedoDragonChainsEntity::new, EntityClassification.MISC)
			.func_200706_c().setTrackingRange(8).setUpdateInterval(2)
			.setShouldReceiveVelocityUpdates(false).setCustomClientFactory(GedoDragonChainsEntity::new)
			.func_220321_a(0.1f, 0.1f).func_206830_a("gedo_dragon_chains");

	static {
		// These names must match the ids given to the builders above, so renaming one means
		// renaming both.
		PAIN.setRegistryName("iceeramen", "six_paths_pain");
		GEDO.setRegistryName("iceeramen", "outer_path_gedo_mazo");
		CHAINS.setRegistryName("iceeramen", "demon_statue_chains");
		DRAGON_CHAINS.setRegistryName("iceeramen", "gedo_dragon_chains");
	}

	public OuterPathEntities(IceeramenModElements elements) {
		super(elements, 2016);
		// An instance is registered because the attribute handler is a non-static method;
		// registering the class instead would not subscribe it.
		FMLJavaModLoadingContext.get().getModEventBus().register(new AttributesRegistration());
		ClientOnlyExecutor.run("net.mcreator.iceeramen.entity.renderer.OuterPathRenderer", "register");
		ClientOnlyExecutor.run("net.mcreator.iceeramen.entity.renderer.PainPathRenderer", "register");
	}

	@Override
	public void initElements() {
		// Each type is supplied through a lambda, which returns the same static instance built
		// above.
		elements.entities.add(() -> PAIN);
		elements.entities.add(() -> GEDO);
		elements.entities.add(() -> CHAINS);
		elements.entities.add(() -> DRAGON_CHAINS);
	}

	public static final class AttributesRegistration {
		@SubscribeEvent
		public void attributes(EntityAttributeCreationEvent event) {
			// Max health 100, attack damage 1, movement speed 0.3, follow range 64 and armor 0.
			event.put(PAIN,
					MobEntity.func_233666_p_().func_233815_a_(Attributes.field_233818_a_, 100.0)
							.func_233815_a_(Attributes.field_233823_f_, 1.0)
							.func_233815_a_(Attributes.field_233821_d_, 0.3)
							.func_233815_a_(Attributes.field_233819_b_, 64.0)
							.func_233815_a_(Attributes.field_233826_i_, 0.0).func_233813_a_());
			// Max health 2000, zero movement speed and full knockback resistance keep the statue
			// fixed in place.
			event.put(GEDO,
					MobEntity.func_233666_p_().func_233815_a_(Attributes.field_233818_a_, 2000.0)
							.func_233815_a_(Attributes.field_233821_d_, 0.0)
							.func_233815_a_(Attributes.field_233820_c_, 1.0).func_233813_a_());
		}
	}
}
