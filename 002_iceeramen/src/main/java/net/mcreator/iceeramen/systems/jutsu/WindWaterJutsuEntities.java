/*
 * Registers the breakthrough, vacuum wave and water dragon projectile entity types and, on the
 * client only, their renderer handlers, in the same pattern as the weapon projectile element.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.BreakthroughRenderer;
import net.mcreator.iceeramen.entity.renderer.VacuumWaveRenderer;
import net.mcreator.iceeramen.entity.renderer.WaterDragonRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class WindWaterJutsuEntities extends IceeramenModElements.ModElement {
	public WindWaterJutsuEntities(IceeramenModElements instance) {
		super(instance, 176);
		// The double lambda delays touching client renderer classes until the code is known to run
		// on the client.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new BreakthroughRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new VacuumWaveRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new WaterDragonRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Suppliers defer reading each static type field until the element list is consumed; the
		// order matches the renderer registrations above.
		this.elements.entities.add(() -> BreakthroughProjectiles.BREAKTHROUGH);
		this.elements.entities.add(() -> VacuumWaveProjectiles.VACUUM_WAVE);
		this.elements.entities.add(() -> WaterDragonProjectiles.WATER_DRAGON);
	}
}
