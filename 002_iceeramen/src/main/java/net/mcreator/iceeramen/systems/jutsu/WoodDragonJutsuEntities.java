/*
 * Adds three Wood Dragon entity types to the mod's element list and, on the client only, hooks
 * each matching renderer's model handler onto the mod event bus. The constructor schedules the
 * client renderer hookup, and initElements later adds suppliers for the entity types.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.WoodDragonForHashiramaNPCRenderer;
import net.mcreator.iceeramen.entity.renderer.WoodDragonPlayerRenderer;
import net.mcreator.iceeramen.entity.renderer.WoodDragonRenderer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class WoodDragonJutsuEntities extends IceeramenModElements.ModElement {

	public WoodDragonJutsuEntities(IceeramenModElements instance) {
		super(instance, 1915);

		// The nested lambda runs only on the physical client, so a dedicated server never loads
		// the renderer classes.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new WoodDragonRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new WoodDragonForHashiramaNPCRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new WoodDragonPlayerRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Each cast lambda reads its static field only when the supplier is called, not when it is
		// added.
		elements.entities.add((Supplier<EntityType<?>>) () -> WoodDragonProjectiles.REGULAR_WOOD_DRAGON);
		elements.entities.add((Supplier<EntityType<?>>) () -> WoodDragonProjectiles.HASHIRAMA_WOOD_DRAGON);
		elements.entities.add((Supplier<EntityType<?>>) () -> WoodDragonPlayerEntity.TYPE);
	}

}
