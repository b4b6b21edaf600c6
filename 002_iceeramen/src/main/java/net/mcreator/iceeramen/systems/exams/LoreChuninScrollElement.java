/*
 * Builds and registers the lore Chunin scroll entity type with the mod's element list. It is a
 * MISC entity created through LoreChuninScrollEntity constructors for both server and client, with
 * tracking range 64, update interval 10 and no velocity updates. initElements hands the prebuilt
 * TYPE to the entity list.
 */
package net.mcreator.iceeramen.systems.exams;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;

/** Mod element registering the lore Chunin scroll entity type. */
@IceeramenModElements.ModElement.Tag
public final class LoreChuninScrollElement extends IceeramenModElements.ModElement {
    public static final EntityType<LoreChuninScrollEntity> TYPE =
            EntityType.Builder.<LoreChuninScrollEntity>func_220322_a(LoreChuninScrollEntity::new, EntityClassification.MISC)
                    .setShouldReceiveVelocityUpdates(false)
                    .setTrackingRange(64)
                    .setUpdateInterval(10)
                    .setCustomClientFactory(LoreChuninScrollEntity::new)
                    .func_220321_a(1.6F, 1.25F)
                    .func_206830_a("lore_chunin_scroll");

    static {
        // The registry name is set once, when the class loads, before initElements supplies the
        // type.
        TYPE.setRegistryName("lore_chunin_scroll");
    }

    public LoreChuninScrollElement(IceeramenModElements elements) {
        super(elements, 9993);
    }

    @Override
    public void initElements() {
        elements.entities.add(() -> TYPE);
    }

}
