/*
 * Registers six projectile entity types from the jutsu projectile holders with the mod's element
 * list and, on the client only, hooks each one's renderer model handler into the mod event bus.
 * The renderer hookup runs inside a DistExecutor client-only call so that a dedicated server never
 * touches renderer classes. Each entity is added as a Supplier lambda, which reads the static
 * field only when the supplier is called rather than when the element is built.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.AmatersuArrowRenderer;
import net.mcreator.iceeramen.entity.renderer.AmatersuFireballRenderer;
import net.mcreator.iceeramen.entity.renderer.InfernoStyleSusanooFlameControlRenderer;
import net.mcreator.iceeramen.entity.renderer.KakashiKamuiRenderer;
import net.mcreator.iceeramen.entity.renderer.KamuiRenderer;
import net.mcreator.iceeramen.entity.renderer.ShacklingStakesRenderer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class UchihaJutsuEntities extends IceeramenModElements.ModElement {
    public UchihaJutsuEntities(IceeramenModElements instance) {
        super(instance, 563);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> UchihaJutsuEntities::registerClientRenderers);
    }

    private static void registerClientRenderers() {
        FMLJavaModLoadingContext.get().getModEventBus().register(new AmatersuFireballRenderer.ModelRegisterHandler());
        FMLJavaModLoadingContext.get().getModEventBus().register(new AmatersuArrowRenderer.ModelRegisterHandler());
        FMLJavaModLoadingContext.get().getModEventBus().register(new InfernoStyleSusanooFlameControlRenderer.ModelRegisterHandler());
        FMLJavaModLoadingContext.get().getModEventBus().register(new KamuiRenderer.ModelRegisterHandler());
        FMLJavaModLoadingContext.get().getModEventBus().register(new KakashiKamuiRenderer.ModelRegisterHandler());
        FMLJavaModLoadingContext.get().getModEventBus().register(new ShacklingStakesRenderer.ModelRegisterHandler());
    }

    @Override
    public void initElements() {
        elements.entities.add((Supplier<EntityType<?>>) () -> AmaterasuProjectiles.AMATERASU_FIREBALL);
        elements.entities.add((Supplier<EntityType<?>>) () -> AmaterasuProjectiles.AMATERASU_ARROW);
        elements.entities.add((Supplier<EntityType<?>>) () -> FlameControlProjectiles.FLAME_CONTROL);
        elements.entities.add((Supplier<EntityType<?>>) () -> KamuiProjectiles.OBITO_KAMUI);
        elements.entities.add((Supplier<EntityType<?>>) () -> KamuiProjectiles.HATAKE_KAMUI);
        elements.entities.add((Supplier<EntityType<?>>) () -> ShacklingStakesProjectiles.SHACKLING_STAKES);
    }
}
