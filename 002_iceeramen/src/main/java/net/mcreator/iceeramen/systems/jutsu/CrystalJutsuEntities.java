/*
 * Registers the Crimson Fruit entity type as a mod element and, on the client only, adds its
 * renderer's model registration handler to the mod event bus.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.CrimsonFruitRenderer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class CrystalJutsuEntities extends IceeramenModElements.ModElement {
    public CrystalJutsuEntities(IceeramenModElements instance) {
        super(instance, 2504);
        // DistExecutor keeps the renderer class from being loaded on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
    }

    private static void registerClientRenderers() {
        FMLJavaModLoadingContext.get().getModEventBus().register(new CrimsonFruitRenderer.ModelRegisterHandler());
    }

    @Override
    public void initElements() {
        // The supplier returns the type built in CrystalJutsuProjectiles.
        elements.entities.add((Supplier<EntityType<?>>) () -> CrystalJutsuProjectiles.CRIMSON_FRUIT);
    }
}
