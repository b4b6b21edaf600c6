/*
 * Registers the Doki VFX and spirit worm entity types as mod elements and, only on the client,
 * attaches their renderer registration handlers to the mod event bus.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.DokiSpiritWormRenderer;
import net.mcreator.iceeramen.entity.renderer.DokiVfxRenderer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Registers the Doki VFX and spirit worm entities and, on the client, their renderers.
 */
@IceeramenModElements.ModElement.Tag
public final class DokiEntities extends IceeramenModElements.ModElement {

    public DokiEntities(IceeramenModElements instance) {
        super(instance, 2646);
        // DistExecutor runs this only on the client, so a dedicated server never loads the
        // renderer classes.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> DokiEntities::registerClientRenderers);
    }

    private static void registerClientRenderers() {
        FMLJavaModLoadingContext.get().getModEventBus()
            .register(new DokiVfxRenderer.ModelRegisterHandler());
        FMLJavaModLoadingContext.get().getModEventBus()
            .register(new DokiSpiritWormRenderer.ModelRegisterHandler());
    }

    @Override
    public void initElements() {
        // Suppliers defer reading DokiVfx.VFX and DokiRevolt.WORM until the element system calls
        // them.
        elements.entities.add((Supplier<EntityType<?>>) () -> DokiVfx.VFX);
        elements.entities.add((Supplier<EntityType<?>>) () -> DokiRevolt.WORM);
    }
}
