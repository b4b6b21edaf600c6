/*
 * Registers the Ao kit effect entity type. initElements adds a supplier for AoKitFx.FX to the
 * shared entity list, so the type is read only when that list is used. On the client only, the
 * constructor also registers the renderer's model handler on the mod event bus.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.AoKitFxRenderer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public final class AoKitEntities extends IceeramenModElements.ModElement {

	public AoKitEntities(IceeramenModElements instance) {
		super(instance, 2671);
		// DistExecutor runs this only on the client, so the renderer classes are not loaded on a
		// dedicated server.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
			FMLJavaModLoadingContext.get().getModEventBus()
					.register(new AoKitFxRenderer.ModelRegisterHandler());
		});
	}

	@Override
	public void initElements() {
		elements.entities.add((Supplier<EntityType<?>>) () -> AoKitFx.FX);
	}
}
