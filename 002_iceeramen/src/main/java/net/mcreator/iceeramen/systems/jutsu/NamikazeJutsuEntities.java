/*
 * Registers the Namikaze jutsu entity types with the mod element system and, on the client side
 * only, adds model-register handlers for their renderers to the mod event bus. The constructor
 * does the renderer hookup, and initElements later adds suppliers for the two entity types.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.FlyingThunderGodKunaiRenderer;
import net.mcreator.iceeramen.entity.renderer.TeleportationSealMarkerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public final class NamikazeJutsuEntities extends IceeramenModElements.ModElement
{
	public NamikazeJutsuEntities(IceeramenModElements instance)
	{
		// The second argument is passed through to the ModElement superclass unchanged.
		super(instance, 2540);
		// The nested supplier means the renderer classes are only touched when running on
		// Dist.CLIENT.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers()
	{
		FMLJavaModLoadingContext.get().getModEventBus().register(
				new FlyingThunderGodKunaiRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(
				new TeleportationSealMarkerRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements()
	{
		// Suppliers delay reading each TYPE field until the element system asks for it.
		elements.entities
				.add(() -> TeleportationSealMarkerEntity.TYPE);
		elements.entities
				.add(() -> FlyingThunderGodKunaiProjectile.TYPE);
	}
}
