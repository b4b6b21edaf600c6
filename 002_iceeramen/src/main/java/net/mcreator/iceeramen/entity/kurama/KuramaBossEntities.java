/*
 * Registers three entity types with the mod's element system, the boss, its bomb projectile and a
 * visual-effect entity, and supplies the boss's attribute map. The constructor registers the
 * attribute listener on the mod event bus, and initElements hands the element system suppliers
 * that read the static type fields. Only KURAMA_BOSS receives attributes in this code.
 */
package net.mcreator.iceeramen.entity.kurama;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.AttributeModifierMap;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public final class KuramaBossEntities extends IceeramenModElements.ModElement {
	/**
	 * The raw EntityType cast matches the builder result to the declared field type. Tracking
	 * range 160 and update interval 1 keep far clients updated every tick, and the custom client
	 * factory lets client spawns use the same constructor reference.
	 */
	public static final EntityType<KuramaBossEntity> KURAMA_BOSS = (EntityType) EntityType.Builder
			.<KuramaBossEntity>func_220322_a(KuramaBossEntity::new, EntityClassification.MONSTER)
			.setShouldReceiveVelocityUpdates(true).setTrackingRange(160).setUpdateInterval(1)
			.setCustomClientFactory(KuramaBossEntity::new)
			.func_220321_a(8.4375f, 6.046875f).func_206830_a("kurama_boss").setRegistryName("kurama_boss");

	/**
	 * Uses the same tracking and velocity settings as the boss, with the MISC classification and a
	 * 2.25 box.
	 */
	public static final EntityType<TailedBeastBombEntity> TAILED_BEAST_BOMB = (EntityType) EntityType.Builder
			.<TailedBeastBombEntity>func_220322_a(TailedBeastBombEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true).setTrackingRange(160).setUpdateInterval(1)
			.setCustomClientFactory(TailedBeastBombEntity::new)
			.func_220321_a(2.25f, 2.25f).func_206830_a("tailed_beast_bomb").setRegistryName("tailed_beast_bomb");

	/**
	 * Unlike the other two types, velocity updates are switched off.
	 */
	public static final EntityType<KuramaBossVfxEntity> KURAMA_BOSS_VFX = (EntityType) EntityType.Builder
			.<KuramaBossVfxEntity>func_220322_a(KuramaBossVfxEntity::new, EntityClassification.MISC)
			.func_200706_c().setShouldReceiveVelocityUpdates(false).setTrackingRange(160).setUpdateInterval(1)
			.setCustomClientFactory(KuramaBossVfxEntity::new)
			.func_220321_a(1.0f, 1.0f).func_206830_a("kurama_boss_vfx").setRegistryName("kurama_boss_vfx");

	public KuramaBossEntities(IceeramenModElements elements) {
		super(elements, 12020);
		// Registered during construction so the listener is in place before the attribute creation
		// event fires. Without it the boss type would have no attributes registered.
		FMLJavaModLoadingContext.get().getModEventBus().register(new AttributeRegistration());
	}

	@Override
	public void initElements() {
		// The lambdas defer reading the static fields until the element system asks for the types.
		elements.entities.add((Supplier<EntityType<?>>) () -> KURAMA_BOSS);
		elements.entities.add((Supplier<EntityType<?>>) () -> TAILED_BEAST_BOMB);
		elements.entities.add((Supplier<EntityType<?>>) () -> KURAMA_BOSS_VFX);
	}

	private static final class AttributeRegistration {
		@SubscribeEvent
		public void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
			// Starts from the shared mob defaults and overrides seven values.
			AttributeModifierMap.MutableAttribute attributes = MobEntity.func_233666_p_()
					.func_233815_a_(Attributes.field_233818_a_, 1000.0D)
					.func_233815_a_(Attributes.field_233826_i_, 12.0D)
					.func_233815_a_(Attributes.field_233827_j_, 4.0D)
					.func_233815_a_(Attributes.field_233820_c_, 1.0D)
					.func_233815_a_(Attributes.field_233821_d_, 0.494D)
					.func_233815_a_(Attributes.field_233819_b_, 128.0D)
					.func_233815_a_(Attributes.field_233823_f_, KuramaBossTuning.scaleOutgoingDamage(18.0F));
			event.put(KURAMA_BOSS, attributes.func_233813_a_());
		}
	}
}
