/*
 * Returns the record village from the tracker tag of the client-side story data, and only for the
 * local player entity. Any other entity, or a missing client or player, always gets null.
 */
package net.mcreator.iceeramen.client.chronicle;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ChronicleRecordHeadbandClient {

	private ChronicleRecordHeadbandClient() {
	}

	@Nullable
	public static String recordVillage(Entity entity) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc == null || mc.field_71439_g == null || entity != mc.field_71439_g)
			return null;
		String village = IceeMenuClientState.getStory().func_74775_l("tracker").func_74779_i("record_village");
		// An empty village string is turned into null, so callers only have to test for one absent
		// case.
		return village.isEmpty() ? null : village;
	}

}
