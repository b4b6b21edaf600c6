/*
 * Registers the Susanoo pilot proxy entity type and its attributes, and sets up optional
 * integration at startup. SUSANOO_PILOT is built once, statically, and handed to the mod's element
 * list through a supplier. Its attribute values are delivered on the mod event bus by the nested
 * AttributeRegistration listener. When the epicfight mod is loaded, a compatibility class is
 * looked up by name and its static register() method is invoked reflectively, and each failure is
 * logged rather than rethrown.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.AttributeModifierMap;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public final class SusanooPilotEntities extends IceeramenModElements.ModElement {

    /**
     * Referenced only as a string, so this class links without that compat class on the classpath.
     */
    private static final String EPIC_FIGHT_COMPAT =
            "net.mcreator.iceeramen.compat.epicfight.EpicFightSusanooPilotCompat";

    /**
     * The raw cast through Object fits the builder's result to the field's generic type. The
     * custom client factory lets the client construct the entity from spawn data. Velocity updates
     * are turned off, with position updates every tick within a tracking range of 192.
     */
    public static final EntityType<SusanooPilotEntity> SUSANOO_PILOT =
            (EntityType) (Object) EntityType.Builder.func_220322_a(
                            SusanooPilotEntity::new, EntityClassification.MISC)
                    .func_200706_c()
                    .setShouldReceiveVelocityUpdates(false)
                    .setTrackingRange(192)
                    .setUpdateInterval(1)
                    .setCustomClientFactory(SusanooPilotEntity::new)
                    .func_220321_a(0.6F, 1.8F)
                    .func_206830_a("susanoo_pilot")
                    .setRegistryName("susanoo_pilot");

    public SusanooPilotEntities(IceeramenModElements elements) {
        super(elements, 10021);
        // The attribute listener is registered on the mod bus, where EntityAttributeCreationEvent
        // is posted.
        FMLJavaModLoadingContext.get().getModEventBus().register(
                new AttributeRegistration());
        // With epicfight loaded, register() is called here during construction and again from the
        // work queued in init, so it is invoked twice.
        if (ModList.get().isLoaded("epicfight")) {
            registerEpicFightCompat();
        }
    }

    @Override
    public void initElements() {
        // The supplier defers reading SUSANOO_PILOT until the element list asks for it.
        elements.entities.add((Supplier<EntityType<?>>) () -> SUSANOO_PILOT);
    }

    @Override
    public void init(FMLCommonSetupEvent event) {
        // enqueueWork runs the movement-exclusion setup on the main thread after parallel setup,
        // whether or not epicfight is present.
        event.enqueueWork(
                SusanooPilotPerformantCompatibility::ensureMainThreadMovementExclusion);
        if (!ModList.get().isLoaded("epicfight")) {
            return;
        }
        event.enqueueWork(SusanooPilotEntities::registerEpicFightCompat);
    }

    private static void registerEpicFightCompat() {
        try {
            Class<?> compat = Class.forName(EPIC_FIGHT_COMPAT);
            Method register = compat.getMethod("register");
            // A null receiver is used because register() is called as a static method.
            register.invoke(null);
        } catch (ClassNotFoundException missingCompat) {
            IceeramenMod.LOGGER.error(
                    "Epic Fight is loaded but the Susanoo pilot bridge is absent.",
                    missingCompat);
        } catch (NoSuchMethodException invalidCompat) {
            IceeramenMod.LOGGER.error(
                    "Epic Fight Susanoo pilot bridge has no register() entrypoint.",
                    invalidCompat);
        } catch (IllegalAccessException invalidCompat) {
            IceeramenMod.LOGGER.error(
                    "Epic Fight Susanoo pilot bridge register() is inaccessible.",
                    invalidCompat);
        } catch (InvocationTargetException integrationFailure) {
            // The reflective wrapper is unwrapped, so the log shows the exception thrown inside
            // register().
            IceeramenMod.LOGGER.error(
                    "Epic Fight Susanoo pilot bridge failed to initialize.",
                    integrationFailure.getCause());
        } catch (LinkageError integrationFailure) {
            IceeramenMod.LOGGER.error(
                    "Epic Fight Susanoo pilot bridge could not link.",
                    integrationFailure);
        } catch (Throwable integrationFailure) {
            IceeramenMod.LOGGER.error(
                    "Epic Fight Susanoo pilot bridge failed unexpectedly.",
                    integrationFailure);
        }
    }

    private static final class AttributeRegistration {

        @SubscribeEvent
        public void onEntityAttributeCreation(
                EntityAttributeCreationEvent event) {
            // Starts from MobEntity's base attribute map and sets five values on it.
            AttributeModifierMap.MutableAttribute attributes =
                    MobEntity.func_233666_p_()
                            .func_233815_a_(Attributes.field_233818_a_, 1.0D)
                            .func_233815_a_(Attributes.field_233821_d_, 0.115D)
                            .func_233815_a_(Attributes.field_233820_c_, 1.0D)
                            .func_233815_a_(Attributes.field_233819_b_, 1.0D)
                            .func_233815_a_(Attributes.field_233823_f_, 1.0D);
            event.put(SUSANOO_PILOT, attributes.func_233813_a_());
        }
    }
}
