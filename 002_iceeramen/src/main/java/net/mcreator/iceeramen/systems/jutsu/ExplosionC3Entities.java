/*
 * Declares the C3 statue entity type and hands it to the mod's element system. STATUE is built
 * once as a static field. The constructor, on the client only, registers the statue renderer's
 * model handler on the mod event bus, and initElements adds a supplier of STATUE to the element's
 * entity list.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.ExplosionC3StatueRenderer;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class ExplosionC3Entities extends IceeramenModElements.ModElement {
    /**
     * The type gets a 1×1 block size, a 192-block tracking range and a 10-tick update interval,
     * with velocity updates off.
     */
    public static final EntityType<ExplosionC3StatueEntity> STATUE = (EntityType) EntityType.Builder
            .<ExplosionC3StatueEntity>func_220322_a(ExplosionC3StatueEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false)
            .setTrackingRange(192)
            .setUpdateInterval(10)
            .setCustomClientFactory(ExplosionC3StatueEntity::new)
            .func_200706_c().func_220320_c().func_220321_a(1f, 1f).func_206830_a("explosion_c3_statue")
            .setRegistryName("explosion_c3_statue");

    public ExplosionC3Entities(IceeramenModElements instance) {
        super(instance, 2644);
        // DistExecutor runs this only on the client, so a dedicated server never touches the
        // renderer class.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            FMLJavaModLoadingContext.get().getModEventBus().register(
                    new ExplosionC3StatueRenderer.ModelRegisterHandler());
        });
    }

    @Override
    public void initElements() {
        elements.entities.add(() -> STATUE);
    }
}
