/*
 * Registers the ten Rasenshuriken projectile entity types with the mod's element system, and on
 * the client also registers a model handler for each of the ten matching renderers. The
 * constructor schedules the client-only renderer hookup, while initElements later adds one
 * supplier per entity type to the shared entity list. Each renderer handler and each supplier is
 * listed in the same order, one per RasenshurikenProjectiles constant, so a new variant needs an
 * entry in both places.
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
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class RasenshurikenJutsuEntities extends IceeramenModElements.ModElement {
    public RasenshurikenJutsuEntities(IceeramenModElements instance) {
        // 2509 is the element's sort key within IceeramenModElements and should stay unique among
        // elements.
        super(instance, 2509);

        // The supplier-of-runnable form keeps the renderer classes from being loaded on a
        // dedicated server, where they would fail to resolve.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
    }

    /**
     * Each handler is registered on the mod event bus, not the game bus, because model and
     * renderer setup events are fired there during loading.
     */
    private static void registerClientRenderers() {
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
    }

    @Override
    public void initElements() {
        // Suppliers defer reading the RasenshurikenProjectiles fields until the element system
        // asks for them, so the constants need not be set when this method runs.
        elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.RASENSHURIKEN);
        elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.GREEN_MULTI);
        elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.INK_MULTI);
        elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.PINK_MULTI);
        elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.WATER_MULTI);
        elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.BOIL_MULTI);
        elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.MATATABI_MULTI);
        elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.MAGNET_MULTI);
        elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.LAVA_MULTI);
        elements.entities.add((Supplier<EntityType<?>>) () -> RasenshurikenProjectiles.SUPER_TAILED_BEAST);
    }
}
