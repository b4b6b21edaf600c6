/*
 * Picks the headband texture for a wearer: inside a client-side world it asks the client helper
 * for the wearer's record village and builds that village's texture path, otherwise it keeps the
 * given normal texture.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.Locale;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.chronicle.ChronicleRecordHeadbandClient;
import net.minecraft.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/** Swaps in a village headband texture while the client reports a record village for the wearer. */
public final class ChronicleRecordHeadband {

    private ChronicleRecordHeadband() {}

    public static String texture(@Nullable Entity wearer, String normal) {
        // Server worlds, entities with no world and a null wearer all keep the normal texture.
        if (wearer == null || wearer.field_70170_p == null || !wearer.field_70170_p.field_72995_K) return normal;
        // The double lambda keeps the client-only class from loading unless running on the client;
        // elsewhere this yields null.
        String village = DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> ChronicleRecordHeadbandClient.recordVillage(wearer));
        // For example, village "SAND" gives "iceeramen:textures/entities/headband_sand_1.png".
        return village == null || village.isEmpty() ? normal
                : "iceeramen:textures/entities/headband_" + village.toLowerCase(java.util.Locale.ROOT) + "_1.png";
    }
}
