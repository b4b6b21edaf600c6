/*
 * Registers the two Eighth Gate entity types with the mod's element list. On the client only, it
 * also adds the renderer's model registration handler to the mod event bus.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.MightGuyEighthGateRenderer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public final class MightGuyEighthGateEntities extends IceeramenModElements.ModElement {

	public MightGuyEighthGateEntities(IceeramenModElements instance) {
		super(instance, 2646);
		// The nested lambda keeps the renderer class from being loaded on a dedicated server.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new MightGuyEighthGateRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// The suppliers defer reading BODY and FX until the entity list is consumed.
		elements.entities.add((Supplier<EntityType<?>>) () -> MightGuyEighthGate.BODY);
		elements.entities.add((Supplier<EntityType<?>>) () -> MightGuyEighthGate.FX);
	}
}
