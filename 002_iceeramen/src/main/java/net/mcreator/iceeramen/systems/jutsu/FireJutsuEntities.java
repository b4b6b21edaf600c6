/*
 * Registers the four fire jutsu entity types with the mod element list and, on the client, their
 * renderers. The constructor decides on the renderer step through DistExecutor. initElements adds
 * one supplier per entity type, and each supplier reads its projectile class's static field only
 * when called.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.AshPileBurningRenderer;
import net.mcreator.iceeramen.entity.renderer.DestroyerFlameWaveRenderer;
import net.mcreator.iceeramen.entity.renderer.FlintYaguraRenderer;
import net.mcreator.iceeramen.entity.renderer.GreatFireballRenderer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Fire release projectiles: Great Fireball, Destroyer Flame and the Asuma/Saru fire jutsu.
 */
@IceeramenModElements.ModElement.Tag
public class FireJutsuEntities extends IceeramenModElements.ModElement {

	public FireJutsuEntities(IceeramenModElements instance) {
		super(instance, 708);
		// Renderer handlers are registered only on the client dist. A dedicated server never runs
		// this.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	/**
	 * Each renderer's ModelRegisterHandler is a new instance put on the mod event bus, so the
	 * renderers are tied to that bus's events rather than run here.
	 */
	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new GreatFireballRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new DestroyerFlameWaveRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new FlintYaguraRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new AshPileBurningRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Each lambda reads the static field when the supplier is called, not when initElements
		// runs, so the projectile classes initialize at that later point.
		this.elements.entities.add((Supplier<EntityType<?>>) () -> GreatFireballProjectiles.GREAT_FIREBALL);
		this.elements.entities.add((Supplier<EntityType<?>>) () -> DestroyerFlameProjectiles.DESTROYER_FLAME_WAVE);
		this.elements.entities.add((Supplier<EntityType<?>>) () -> FlintYaguraProjectiles.FLINT_YAGURA);
		this.elements.entities.add((Supplier<EntityType<?>>) () -> AshPileBurningProjectiles.ASH_PILE_BURNING);
	}
}
