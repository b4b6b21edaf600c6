/*
 * Mod element that adds the paper shuriken entity type to the mod's entity list and, on the client
 * only, registers the paper shuriken renderer's model handler on the mod event bus.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.PaperShurikenRenderer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class PaperJutsuEntities extends IceeramenModElements.ModElement {
	public PaperJutsuEntities(IceeramenModElements instance) {
		super(instance, 2507);
		// The nested supplier keeps renderer code from running on a dedicated server.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new PaperShurikenRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// The supplier reads PAPER_SHURIKEN only when the list is consumed, not when this element
		// is built.
		elements.entities.add((Supplier<EntityType<?>>) () -> PaperShurikenProjectiles.PAPER_SHURIKEN);
	}
}
