/*
 * Adds ten SixPathsProjectiles entity types to the mod's element lists and, on the client only,
 * subscribes ten matching renderer model handlers to the mod event bus. The constructor sets up
 * the client registration when the element is created, and initElements adds one supplier per type
 * to elements.entities. Each renderer handler matches one entity type by name, so adding a new
 * type means adding both a supplier and its handler.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.Cycle2Renderer;
import net.mcreator.iceeramen.entity.renderer.Cycle3Renderer;
import net.mcreator.iceeramen.entity.renderer.Cycle4Renderer;
import net.mcreator.iceeramen.entity.renderer.Cycle5Renderer;
import net.mcreator.iceeramen.entity.renderer.Cycle6Renderer;
import net.mcreator.iceeramen.entity.renderer.Cycle7Renderer;
import net.mcreator.iceeramen.entity.renderer.Cycle8Renderer;
import net.mcreator.iceeramen.entity.renderer.SixPathsCycleRenderer;
import net.mcreator.iceeramen.entity.renderer.TruthSeekingBlastRenderer;
import net.mcreator.iceeramen.entity.renderer.TruthSeekingShieldRenderer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class SixPathsJutsuEntities extends IceeramenModElements.ModElement {
	public SixPathsJutsuEntities(final IceeramenModElements instance) {
		super(instance, 525);
		// DistExecutor runs registerClientRenderers only on the client, so the renderer classes
		// are not touched on a dedicated server.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> SixPathsJutsuEntities::registerClientRenderers);
	}

	/**
	 * Each handler object is registered on the mod event bus, where Forge subscribes its annotated
	 * event methods.
	 */
	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new SixPathsCycleRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new Cycle2Renderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new Cycle3Renderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new Cycle4Renderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new Cycle5Renderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new Cycle6Renderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new Cycle7Renderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new Cycle8Renderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new TruthSeekingBlastRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new TruthSeekingShieldRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// The cast fixes each lambda as a Supplier<EntityType<?>>. Reading the static field inside
		// the supplier delays the read until the supplier is called, rather than doing it when
		// initElements runs.
		elements.entities.add((Supplier<EntityType<?>>) () -> SixPathsProjectiles.SIX_PATH_CYCLE);
		elements.entities.add((Supplier<EntityType<?>>) () -> SixPathsProjectiles.CYCLE_2);
		elements.entities.add((Supplier<EntityType<?>>) () -> SixPathsProjectiles.CYCLE_3);
		elements.entities.add((Supplier<EntityType<?>>) () -> SixPathsProjectiles.CYCLE_4);
		elements.entities.add((Supplier<EntityType<?>>) () -> SixPathsProjectiles.CYCLE_5);
		elements.entities.add((Supplier<EntityType<?>>) () -> SixPathsProjectiles.CYCLE_6);
		elements.entities.add((Supplier<EntityType<?>>) () -> SixPathsProjectiles.CYCLE_7);
		elements.entities.add((Supplier<EntityType<?>>) () -> SixPathsProjectiles.CYCLE_8);
		elements.entities.add((Supplier<EntityType<?>>) () -> SixPathsProjectiles.TRUTH_SEEKING_BLAST);
		elements.entities.add((Supplier<EntityType<?>>) () -> SixPathsProjectiles.TRUTH_SEEKING_SHIELD);
	}
}
