/*
 * Registers four clay jutsu entity types with the mod's element list and, on the client only,
 * registers their renderers' model handlers on the mod event bus. The constructor runs renderer
 * registration through DistExecutor, so the renderer classes are referenced only on the client.
 * initElements adds a supplier for each entity type.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.C1BirdsRenderer;
import net.mcreator.iceeramen.entity.renderer.C1SpiderAfterRenderer;
import net.mcreator.iceeramen.entity.renderer.C1SpidersRenderer;
import net.mcreator.iceeramen.entity.renderer.C2DragonRenderer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class ClayJutsuEntities extends IceeramenModElements.ModElement {
    public ClayJutsuEntities(IceeramenModElements instance) {
        super(instance, 965);
        // unsafeRunWhenOn calls registerClientRenderers only on the client dist, so a dedicated
        // server never runs it.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClayJutsuEntities::registerClientRenderers);
    }

    private static void registerClientRenderers() {
        FMLJavaModLoadingContext.get().getModEventBus().register(new C1BirdsRenderer.ModelRegisterHandler());
        FMLJavaModLoadingContext.get().getModEventBus().register(new C1SpidersRenderer.ModelRegisterHandler());
        FMLJavaModLoadingContext.get().getModEventBus().register(new C1SpiderAfterRenderer.ModelRegisterHandler());
        FMLJavaModLoadingContext.get().getModEventBus().register(new C2DragonRenderer.ModelRegisterHandler());
    }

    @Override
    public void initElements() {
        elements.entities.add((Supplier<EntityType<?>>) () -> C1BirdsProjectiles.C1_BIRDS);
        elements.entities.add((Supplier<EntityType<?>>) () -> C1SpidersProjectiles.C1_SPIDERS);
        elements.entities.add((Supplier<EntityType<?>>) () -> C1SpidersProjectiles.C1_SPIDER_AFTER);
        elements.entities.add((Supplier<EntityType<?>>) () -> C2DragonProjectiles.C2_DRAGON);
    }
}
