/*
 * Registers the earth spikes and lightning ball entity types with the mod's element list. On the
 * client only, it registers their renderer handlers on the mod event bus. Renderer registration is
 * wrapped in DistExecutor so that it runs only on the client dist.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.EarthSpikesRenderer;
import net.mcreator.iceeramen.entity.renderer.LightningBallRenderer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class EarthLightningJutsuEntities extends IceeramenModElements.ModElement {

	public EarthLightningJutsuEntities(IceeramenModElements instance) {
		super(instance, 707);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new EarthSpikesRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new LightningBallRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Each supplier reads its static field only when it is called, so EARTH_SPIKES and
		// LIGHTNING_BALL do not need to be set yet when initElements runs.
		this.elements.entities.add((Supplier<EntityType<?>>) () -> EarthSpikesProjectiles.EARTH_SPIKES);
		this.elements.entities.add((Supplier<EntityType<?>>) () -> LightningBallProjectiles.LIGHTNING_BALL);
	}
}
