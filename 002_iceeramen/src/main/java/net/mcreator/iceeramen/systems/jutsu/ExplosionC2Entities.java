/*
 * Registers the dragon, missile and mine entity types as a mod element. Each type is built once in
 * a static field with its own size, tracking range and update interval, and initElements() hands
 * suppliers of those fields to the shared element list. The constructor also attaches the dragon's
 * attribute registration to the mod event bus and asks ClientOnlyExecutor to run the renderer
 * registration by class and method name.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class ExplosionC2Entities extends IceeramenModElements.ModElement {
    /**
     * Used as the dragon's tracking range; the missile and mine pass 96 and 64 directly.
     */
    private static final int MOUNT_TRACKING_CHUNKS = 8;
    /**
     * Update interval 1 sends the dragon's state every tick, against 2 for missiles and 3 for
     * mines; velocity updates are on for all three.
     */
    public static final EntityType<ExplosionC2DragonEntity> DRAGON = (EntityType) EntityType.Builder
            .<ExplosionC2DragonEntity>func_220322_a(ExplosionC2DragonEntity::new, EntityClassification.MISC)
            .func_200706_c()
            .setTrackingRange(MOUNT_TRACKING_CHUNKS)
            .setUpdateInterval(1)
            .setShouldReceiveVelocityUpdates(true)
            .setCustomClientFactory(ExplosionC2DragonEntity::new)
            .func_220321_a(0.6f, 1.8f)
            .func_206830_a("explosion_c2_dragon")
            .setRegistryName("explosion_c2_dragon");
    public static final EntityType<ExplosionC2MissileEntity> MISSILE = (EntityType) EntityType.Builder
            .<ExplosionC2MissileEntity>func_220322_a(ExplosionC2MissileEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(true)
            .setTrackingRange(96)
            .setUpdateInterval(2)
            .setCustomClientFactory(ExplosionC2MissileEntity::new)
            .func_200706_c()
            .func_220321_a(0.9f, 0.9f)
            .func_206830_a("explosion_c2_missile")
            .setRegistryName("explosion_c2_missile");
    public static final EntityType<ExplosionC2MineEntity> MINE = (EntityType) EntityType.Builder
            .<ExplosionC2MineEntity>func_220322_a(ExplosionC2MineEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(true)
            .setTrackingRange(64)
            .setUpdateInterval(3)
            .setCustomClientFactory(ExplosionC2MineEntity::new)
            .func_200706_c()
            .func_220321_a(0.9f, 0.9f)
            .func_206830_a("explosion_c2_mine")
            .setRegistryName("explosion_c2_mine");

    public ExplosionC2Entities(IceeramenModElements instance) {
        super(instance, 2643);
        FMLJavaModLoadingContext.get().getModEventBus().register(new AttributeRegistration());
        // The renderer class and method are named as strings, so this class has no compile-time
        // link to the renderer class.
        ClientOnlyExecutor.run("net.mcreator.iceeramen.entity.renderer.ExplosionC2Renderers", "register");
    }

    @Override
    public void initElements() {
        elements.entities.add((Supplier<EntityType<?>>) () -> DRAGON);
        elements.entities.add((Supplier<EntityType<?>>) () -> MISSILE);
        elements.entities.add((Supplier<EntityType<?>>) () -> MINE);
    }

    public static final class AttributeRegistration {
        @SubscribeEvent
        public void attributes(EntityAttributeCreationEvent event) {
            // Only DRAGON gets an attribute map here: mob defaults with max health 600, movement
            // speed 0.3, follow range 16 and knockback resistance 1.0.
            event.put(DRAGON, MobEntity.func_233666_p_()
                    .func_233815_a_(Attributes.field_233818_a_, 600)
                    .func_233815_a_(Attributes.field_233821_d_, 0.3)
                    .func_233815_a_(Attributes.field_233819_b_, 16)
                    .func_233815_a_(Attributes.field_233820_c_, 1.0)
                    .func_233813_a_());
        }
    }
}
