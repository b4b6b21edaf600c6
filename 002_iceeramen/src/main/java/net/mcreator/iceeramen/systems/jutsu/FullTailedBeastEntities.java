/*
 * Adds the full tailed beast body entity type to the mod's entity list during element setup and,
 * during client setup, registers its renderer by class name through the client-only executor.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.EntityType;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registers the full tailed beast body entity and, on the client, its renderer.
 */
@IceeramenModElements.ModElement.Tag
public final class FullTailedBeastEntities extends IceeramenModElements.ModElement {
	public FullTailedBeastEntities(IceeramenModElements elements) {
		super(elements, 10033);
	}

	@Override
	public void initElements() {
		// The supplier defers reading `TYPE` until the entity list is consumed.
		elements.entities.add((Supplier<EntityType<?>>) () -> FullTailedBeastBodyEntity.TYPE);
	}

	@Override
	public void clientLoad(FMLClientSetupEvent event) {
		ClientOnlyExecutor.run("net.mcreator.iceeramen.client.render.mode.FullTailedBeastBodyRenderer", "register");
	}
}
