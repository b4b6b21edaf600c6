/*
 * Builds and registers the entity types for the summoned creatures, the dragon-planet implosion
 * and the bird's egg, and gives the living ones their attributes. The static fields build each
 * type with the same settings except for size and id, and the static block gives each a registry
 * name in the iceeramen namespace. initElements hands every type to the shared element list as a
 * supplier. The constructor registers an AttributeRegistration instance on the mod event bus,
 * which supplies attribute maps for the mob types. It also asks ClientOnlyExecutor to run the
 * renderer's register method, naming that class only by a string.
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

/** Registers the summon entity types and their attributes. */
@IceeramenModElements.ModElement.Tag
public final class AnimalEntities extends IceeramenModElements.ModElement {
    /**
     * One tracking range, in chunks, shared by all eight types.
     */
    private static final int TRACKING_CHUNKS = 8;

    /**
     * Every type here uses the same chain: MISC classification, tracking range, an update interval
     * of 1, velocity updates, and a client factory that builds the entity from the spawn packet.
     * Only the size and the id string change.
     */
    public static final EntityType<WoodGolemEntity> WOOD_GOLEM = EntityType.Builder.func_220322_a(
            WoodGolemEntity::new, EntityClassification.MISC)
            .func_200706_c().setTrackingRange(TRACKING_CHUNKS).setUpdateInterval(1)
            .setShouldReceiveVelocityUpdates(true).setCustomClientFactory(WoodGolemEntity::new)
            .func_220321_a(0.6f, 1.8f)
            .func_206830_a("wood_golem_summon");

    public static final EntityType<DragonSageEntity> DRAGON_SAGE = EntityType.Builder.func_220322_a(
            DragonSageEntity::new, EntityClassification.MISC)
            .func_200706_c().setTrackingRange(TRACKING_CHUNKS).setUpdateInterval(1)
            .setShouldReceiveVelocityUpdates(true).setCustomClientFactory(DragonSageEntity::new)
            .func_220321_a(0.6f, 1.8f)
            .func_206830_a("dragon_sage_summon");

    /**
     * A 1.0 by 1.0 cube, unlike the 0.6 by 1.8 summons above.
     */
    public static final EntityType<DragonPlanetEntity> DRAGON_PLANET = EntityType.Builder.func_220322_a(
            DragonPlanetEntity::new, EntityClassification.MISC)
            .func_200706_c().setTrackingRange(TRACKING_CHUNKS).setUpdateInterval(1)
            .setShouldReceiveVelocityUpdates(true).setCustomClientFactory(DragonPlanetEntity::new)
            .func_220321_a(1.0f, 1.0f)
            .func_206830_a("dragon_planet_implosion");

    public static final EntityType<GamakichiEntity> GAMAKICHI = EntityType.Builder.func_220322_a(
            GamakichiEntity::new, EntityClassification.MISC)
            .func_200706_c().setTrackingRange(TRACKING_CHUNKS).setUpdateInterval(1)
            .setShouldReceiveVelocityUpdates(true).setCustomClientFactory(GamakichiEntity::new)
            .func_220321_a(0.6f, 1.8f)
            .func_206830_a("gamakichi_summon");

    public static final EntityType<GamabuntaEntity> GAMABUNTA = EntityType.Builder.func_220322_a(
            GamabuntaEntity::new, EntityClassification.MISC)
            .func_200706_c().setTrackingRange(TRACKING_CHUNKS).setUpdateInterval(1)
            .setShouldReceiveVelocityUpdates(true).setCustomClientFactory(GamabuntaEntity::new)
            .func_220321_a(0.6f, 1.8f)
            .func_206830_a("gamabunta_summon");

    public static final EntityType<MandaEntity> MANDA = EntityType.Builder.func_220322_a(
            MandaEntity::new, EntityClassification.MISC)
            .func_200706_c().setTrackingRange(TRACKING_CHUNKS).setUpdateInterval(1)
            .setShouldReceiveVelocityUpdates(true).setCustomClientFactory(MandaEntity::new)
            .func_220321_a(0.6f, 1.8f)
            .func_206830_a("manda_summon");

    /**
     * At 3.0 wide by 4.0 tall, the largest box here.
     */
    public static final EntityType<AnimalSummonEntity> SUMMON = EntityType.Builder.func_220322_a(
            AnimalSummonEntity::new, EntityClassification.MISC)
            .func_200706_c().setTrackingRange(TRACKING_CHUNKS).setUpdateInterval(1)
            .setShouldReceiveVelocityUpdates(true).setCustomClientFactory(AnimalSummonEntity::new)
            .func_220321_a(3.0f, 4.0f)
            .func_206830_a("animal_path_summon");

    /**
     * The egg's box is 0.65 wide by 0.9 tall. AnimalEggEntity sweeps this box along its motion to
     * look for hits.
     */
    public static final EntityType<AnimalEggEntity> EGG = EntityType.Builder.func_220322_a(
            AnimalEggEntity::new, EntityClassification.MISC)
            .func_200706_c().setTrackingRange(TRACKING_CHUNKS).setUpdateInterval(1)
            .setShouldReceiveVelocityUpdates(true).setCustomClientFactory(AnimalEggEntity::new)
            .func_220321_a(0.65f, 0.9f)
            .func_206830_a("animal_path_egg");

    static {
        // Each registry path repeats the id passed when the type was built, so a rename has to
        // change both strings.
        WOOD_GOLEM.setRegistryName("iceeramen", "wood_golem_summon");
        DRAGON_SAGE.setRegistryName("iceeramen", "dragon_sage_summon");
        DRAGON_PLANET.setRegistryName("iceeramen", "dragon_planet_implosion");
        MANDA.setRegistryName("iceeramen", "manda_summon");
        GAMABUNTA.setRegistryName("iceeramen", "gamabunta_summon");
        GAMAKICHI.setRegistryName("iceeramen", "gamakichi_summon");
        SUMMON.setRegistryName("iceeramen", "animal_path_summon");
        EGG.setRegistryName("iceeramen", "animal_path_egg");
    }

    public AnimalEntities(IceeramenModElements elements) {
        super(elements, 2015);
        // An instance is registered because attributes() is a non-static @SubscribeEvent method,
        // and the bus only finds such methods on a registered object.
        FMLJavaModLoadingContext.get().getModEventBus().register(new AttributeRegistration());
        // The renderer is named as a class-name string plus a method name, so this class holds no
        // direct reference to it.
        ClientOnlyExecutor.run("net.mcreator.iceeramen.entity.renderer.AnimalSummonRenderer", "register");
    }

    @Override
    public void initElements() {
        // The cast fixes the lambda's target type to a supplier of a generic entity type, the
        // element type of the shared list.
        elements.entities.add((Supplier<EntityType<?>>) () -> WOOD_GOLEM);
        elements.entities.add((Supplier<EntityType<?>>) () -> DRAGON_SAGE);
        elements.entities.add((Supplier<EntityType<?>>) () -> DRAGON_PLANET);
        elements.entities.add((Supplier<EntityType<?>>) () -> GAMAKICHI);
        elements.entities.add((Supplier<EntityType<?>>) () -> GAMABUNTA);
        elements.entities.add((Supplier<EntityType<?>>) () -> MANDA);
        elements.entities.add((Supplier<EntityType<?>>) () -> SUMMON);
        elements.entities.add((Supplier<EntityType<?>>) () -> EGG);
    }

    public static final class AttributeRegistration {
        @SubscribeEvent
        public void attributes(EntityAttributeCreationEvent event) {
            // Five entries share the values 1500, 0.32, 32 and 1.0. GAMAKICHI uses 1000 for the
            // first value, and SUMMON uses 1000 and 64. DRAGON_PLANET and EGG get no entry.
            event.put(WOOD_GOLEM, MobEntity.func_233666_p_()
                    .func_233815_a_(Attributes.field_233818_a_, 1500.0)
                    .func_233815_a_(Attributes.field_233821_d_, 0.32)
                    .func_233815_a_(Attributes.field_233819_b_, 32.0)
                    .func_233815_a_(Attributes.field_233820_c_, 1.0).func_233813_a_());
            event.put(DRAGON_SAGE, MobEntity.func_233666_p_()
                    .func_233815_a_(Attributes.field_233818_a_, 1500.0)
                    .func_233815_a_(Attributes.field_233821_d_, 0.32)
                    .func_233815_a_(Attributes.field_233819_b_, 32.0)
                    .func_233815_a_(Attributes.field_233820_c_, 1.0).func_233813_a_());
            event.put(GAMAKICHI, MobEntity.func_233666_p_()
                    .func_233815_a_(Attributes.field_233818_a_, 1000.0)
                    .func_233815_a_(Attributes.field_233821_d_, 0.32)
                    .func_233815_a_(Attributes.field_233819_b_, 32.0)
                    .func_233815_a_(Attributes.field_233820_c_, 1.0).func_233813_a_());
            event.put(GAMABUNTA, MobEntity.func_233666_p_()
                    .func_233815_a_(Attributes.field_233818_a_, 1500.0)
                    .func_233815_a_(Attributes.field_233821_d_, 0.32)
                    .func_233815_a_(Attributes.field_233819_b_, 32.0)
                    .func_233815_a_(Attributes.field_233820_c_, 1.0).func_233813_a_());
            event.put(MANDA, MobEntity.func_233666_p_()
                    .func_233815_a_(Attributes.field_233818_a_, 1500.0)
                    .func_233815_a_(Attributes.field_233821_d_, 0.32)
                    .func_233815_a_(Attributes.field_233819_b_, 32.0)
                    .func_233815_a_(Attributes.field_233820_c_, 1.0).func_233813_a_());
            // This is the only map whose third value is 64 rather than 32.
            event.put(SUMMON, MobEntity.func_233666_p_()
                    .func_233815_a_(Attributes.field_233818_a_, 1000.0)
                    .func_233815_a_(Attributes.field_233821_d_, 0.32)
                    .func_233815_a_(Attributes.field_233819_b_, 64.0)
                    .func_233815_a_(Attributes.field_233820_c_, 1.0).func_233813_a_());
        }
    }
}
