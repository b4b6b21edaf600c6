/*
 * Registers the three Black Lightning projectile entity types in the mod's element list. On the
 * client only, it registers each type's renderer model handler on the mod event bus.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.LightningBoltHitRenderer;
import net.mcreator.iceeramen.entity.renderer.LightningBoltRenderer;
import net.mcreator.iceeramen.entity.renderer.ThunderCloudInnerWaveRenderer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class BlackLightningJutsuEntities extends IceeramenModElements.ModElement {
	public BlackLightningJutsuEntities(IceeramenModElements instance) {
		super(instance, 976);
		// DistExecutor keeps the renderer classes from loading on a dedicated server.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new LightningBoltRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new LightningBoltHitRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new ThunderCloudInnerWaveRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Each supplier reads its BlackLightningProjectiles field only when invoked, not when
		// initElements runs.
		elements.entities.add((Supplier<EntityType<?>>) () -> BlackLightningProjectiles.LIGHTNING_BOLT);
		elements.entities.add((Supplier<EntityType<?>>) () -> BlackLightningProjectiles.LIGHTNING_BOLT_HIT);
		elements.entities.add((Supplier<EntityType<?>>) () -> BlackLightningProjectiles.THUNDER_CLOUD_INNER_WAVE);
	}
}
