/*
 * Adds the two storm projectile entity types to the mod's element list. On the client only, it
 * also registers their renderer handlers on the mod event bus.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.BlackHuntingRenderer;
import net.mcreator.iceeramen.entity.renderer.LaserCircusRenderer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class StormJutsuEntities extends IceeramenModElements.ModElement {
	public StormJutsuEntities(IceeramenModElements instance) {
		super(instance, 378);
		// The nested lambda form of unsafeRunWhenOn runs registerClientRenderers only when running
		// on Dist.CLIENT.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new LaserCircusRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new BlackHuntingRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// The suppliers delay reading the static fields. StormJutsuProjectiles is therefore
		// initialised, and its types built, when a supplier is called rather than when this
		// element is constructed.
		elements.entities.add((Supplier<EntityType<?>>) () -> StormJutsuProjectiles.LASER_CIRCUS);
		elements.entities.add((Supplier<EntityType<?>>) () -> StormJutsuProjectiles.BLACK_HUNTING);
	}
}
