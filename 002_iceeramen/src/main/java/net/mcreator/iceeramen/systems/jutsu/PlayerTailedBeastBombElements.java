/*
 * Registers the tailed beast bomb entity type with the mod's element list and, on client setup,
 * its renderer.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.EntityType;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@IceeramenModElements.ModElement.Tag
public final class PlayerTailedBeastBombElements extends IceeramenModElements.ModElement {
	public PlayerTailedBeastBombElements(IceeramenModElements elements) {
		super(elements, 10_031);
	}

	@Override
	public void initElements() {
		// The supplier delays reading TYPE until the list is processed.
		elements.entities.add((Supplier<EntityType<?>>) () -> PlayerTailedBeastBombEntity.TYPE);
	}

	@Override
	public void clientLoad(FMLClientSetupEvent event) {
		// The renderer is named only by class and method strings, so this class holds no
		// compile-time reference to client code.
		net.mcreator.iceeramen.util.ClientOnlyExecutor.run(
				"net.mcreator.iceeramen.client.render.mode.PlayerTailedBeastBombRenderer", "register");
	}
}
