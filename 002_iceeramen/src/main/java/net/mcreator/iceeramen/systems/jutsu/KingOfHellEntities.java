/*
 * Defines the King of Hell entity type and wires it into mod startup. The constructor hooks the
 * attribute handler onto the mod event bus and asks the client-only executor to register the
 * renderer. initElements hands the same static type to the shared entity list through a supplier.
 * The attribute event then gives that type its stats, so the handler and the supplier both read
 * the one KING_OF_HELL field.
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

/**
 * Registers the King of Hell entity type, its attributes and its client renderer.
 */
@IceeramenModElements.ModElement.Tag
public final class KingOfHellEntities extends IceeramenModElements.ModElement {

    /**
     * A 3 wide, 4.5 tall misc entity, synced to clients within tracking range 8 every 10 ticks,
     * with no velocity updates sent.
     */
    public static final EntityType<KingOfHellEntity> KING_OF_HELL = (EntityType) EntityType.Builder
            .<KingOfHellEntity>func_220322_a(KingOfHellEntity::new, EntityClassification.MISC)
            .func_200706_c()
            .setShouldReceiveVelocityUpdates(false)
            .setTrackingRange(8)
            .setUpdateInterval(10)
            .setCustomClientFactory(KingOfHellEntity::new)
            .func_220321_a(3f, 4.5f)
            .func_206830_a("king_of_hell")
            .setRegistryName("king_of_hell");

    public KingOfHellEntities(IceeramenModElements elements) {
        super(elements, 2011);
        FMLJavaModLoadingContext.get().getModEventBus().register(new AttributesHandler());
        ClientOnlyExecutor.run("net.mcreator.iceeramen.entity.renderer.KingOfHellRenderer", "register");
    }

    @Override
    public void initElements() {
        elements.entities.add((Supplier<EntityType<?>>) () -> KING_OF_HELL);
    }

    public static final class AttributesHandler {
        @SubscribeEvent
        public void register(EntityAttributeCreationEvent event) {
            // 1000 max health, zero movement speed and full knockback resistance keep the entity
            // in place under hits.
            event.put(KING_OF_HELL, MobEntity.func_233666_p_()
                    .func_233815_a_(Attributes.field_233818_a_, 1000.0D)
                    .func_233815_a_(Attributes.field_233821_d_, 0.0D)
                    .func_233815_a_(Attributes.field_233820_c_, 1.0D)
                    .func_233813_a_());
        }
    }
}
