/*
 * Registers two Explosion Release blast entity types that share one entity class and differ only
 * in id and tracking range, 96 versus 192 blocks. Both are 1x1, get no velocity updates, update
 * every 10 ticks, and build client instances bound to their own type. The mod element constructor
 * registers the renderer's model handler on the client only, and initElements adds both types.
 * typeFor picks the massive type for any style that ExplosionBlastTimeline marks as massive.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.ExplosionBlastRenderer;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Registers the normal and massive Explosion Release blast entity types.
 */
@IceeramenModElements.ModElement.Tag
public class ExplosionBlastEntities extends IceeramenModElements.ModElement {
    /**
     * The client factory ignores the packet and binds the new instance to BLAST, so client copies
     * keep their own type.
     */
    public static final EntityType<ExplosionBlastEntity> BLAST =
            (EntityType<ExplosionBlastEntity>) EntityType.Builder
                    .<ExplosionBlastEntity>func_220322_a(ExplosionBlastEntity::new,
                            EntityClassification.MISC)
                    .setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
                    .setUpdateInterval(10)
                    .setCustomClientFactory((packet, world) ->
                            new ExplosionBlastEntity(ExplosionBlastEntities.BLAST, world))
                    .func_200706_c().func_220321_a(1.0F, 1.0F)
                    .func_206830_a("explosion_release_blast")
                    .setRegistryName("explosion_release_blast");

    public static final EntityType<ExplosionBlastEntity> MASSIVE_BLAST =
            (EntityType<ExplosionBlastEntity>) EntityType.Builder
                    .<ExplosionBlastEntity>func_220322_a(ExplosionBlastEntity::new,
                            EntityClassification.MISC)
                    .setShouldReceiveVelocityUpdates(false).setTrackingRange(192)
                    .setUpdateInterval(10)
                    .setCustomClientFactory((packet, world) ->
                            new ExplosionBlastEntity(ExplosionBlastEntities.MASSIVE_BLAST, world))
                    .func_200706_c().func_220321_a(1.0F, 1.0F)
                    .func_206830_a("explosion_release_blast_massive")
                    .setRegistryName("explosion_release_blast_massive");

    public ExplosionBlastEntities(IceeramenModElements instance) {
        // 2641 is this element's id in IceeramenModElements.
        super(instance, 2641);
        // DistExecutor runs the nested supplier only on the client, so the renderer handler is
        // never created on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                FMLJavaModLoadingContext.get().getModEventBus()
                        .register(new ExplosionBlastRenderer.ModelRegisterHandler()));
    }

    @Override
    public void initElements() {
        // Suppliers defer reading the static fields until registration asks for them.
        elements.entities.add((Supplier<EntityType<?>>) () -> BLAST);
        elements.entities.add((Supplier<EntityType<?>>) () -> MASSIVE_BLAST);
    }

    static EntityType<ExplosionBlastEntity> typeFor(ExplosionBlastProfile.Style style) {
        return ExplosionBlastTimeline.massive(style) ? MASSIVE_BLAST : BLAST;
    }
}
