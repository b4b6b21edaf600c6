/*
 * Declares these entities to the mod's element loader. On the client only, the constructor
 * subscribes each renderer's handler object on the mod event bus. initElements adds one
 * entity-type supplier per entity to the shared entities list. Both places list eleven entries.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.RasenshurikenGreenMultiRenderer;
import net.mcreator.iceeramen.entity.renderer.RasenshurikenInkRenderer;
import net.mcreator.iceeramen.entity.renderer.RasenshurikenPinkMultiRenderer;
import net.mcreator.iceeramen.entity.renderer.RasenshurikenRenderer;
import net.mcreator.iceeramen.entity.renderer.RasenshurikenboilmultiRenderer;
import net.mcreator.iceeramen.entity.renderer.RasenshurikenlavamultiRenderer;
import net.mcreator.iceeramen.entity.renderer.RasenshurikenmagnetmultiRenderer;
import net.mcreator.iceeramen.entity.renderer.RasenshurikenmatatabimultiRenderer;
import net.mcreator.iceeramen.entity.renderer.RasenshurikenwatermultiRenderer;
import net.mcreator.iceeramen.entity.renderer.SuperTailedBeastRasenshurikenRenderer;
import net.mcreator.iceeramen.entity.renderer.UzumakiRasenshurikenRenderer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The Tag annotation marks the class as a mod element for IceeramenModElements.
 */
@IceeramenModElements.ModElement.Tag
public class RasenshurikenJutsuEntities extends IceeramenModElements.ModElement {
	public RasenshurikenJutsuEntities(IceeramenModElements instance) {
		super(instance, 2509);
		// The nested lambda runs only on the client dist, so the renderer classes it names are not
		// loaded on a dedicated server.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
			// Each register call subscribes the given object's event methods on the mod bus. The
			// Uzumaki renderer supplies a Registration object, the others a ModelRegisterHandler,
			// and all are registered the same way.
			FMLJavaModLoadingContext.get().getModEventBus().register(new UzumakiRasenshurikenRenderer.Registration());
			FMLJavaModLoadingContext.get().getModEventBus().register(new RasenshurikenRenderer.ModelRegisterHandler());
			FMLJavaModLoadingContext.get().getModEventBus().register(new RasenshurikenGreenMultiRenderer.ModelRegisterHandler());
			FMLJavaModLoadingContext.get().getModEventBus().register(new RasenshurikenInkRenderer.ModelRegisterHandler());
			FMLJavaModLoadingContext.get().getModEventBus().register(new RasenshurikenPinkMultiRenderer.ModelRegisterHandler());
			FMLJavaModLoadingContext.get().getModEventBus().register(new RasenshurikenwatermultiRenderer.ModelRegisterHandler());
			FMLJavaModLoadingContext.get().getModEventBus().register(new RasenshurikenboilmultiRenderer.ModelRegisterHandler());
			FMLJavaModLoadingContext.get().getModEventBus().register(new RasenshurikenmatatabimultiRenderer.ModelRegisterHandler());
			FMLJavaModLoadingContext.get().getModEventBus().register(new RasenshurikenmagnetmultiRenderer.ModelRegisterHandler());
			FMLJavaModLoadingContext.get().getModEventBus().register(new RasenshurikenlavamultiRenderer.ModelRegisterHandler());
			FMLJavaModLoadingContext.get().getModEventBus().register(new SuperTailedBeastRasenshurikenRenderer.ModelRegisterHandler());
		});
	}

	/**
	 * Entities are added as suppliers, so each static EntityType field is read only when get is
	 * called, not while initElements runs. A field still null at that point yields null.
	 */
	@Override
	public void initElements() {
		// The cast gives each lambda its Supplier<EntityType<?>> target type.
		elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenController.TYPE);
		elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.RASENSHURIKEN);
		elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.GREEN_MULTI);
		elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.INK_MULTI);
		elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.PINK_MULTI);
		elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.WATER_MULTI);
		elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.BOIL_MULTI);
		elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.MATATABI_MULTI);
		elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.MAGNET_MULTI);
		elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.LAVA_MULTI);
		// This is the last of eleven entity types, the same count as the renderer handlers
		// registered in the constructor.
		elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.SUPER_TAILED_BEAST);
	}
}
