package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client end of the shadow path append packet: hands the new points to the shadow entity they
 * belong to.
 */
@OnlyIn(Dist.CLIENT)
public final class NaraShadowPathClient {
	private NaraShadowPathClient() {
	}

	/**
	 * Ignored while no world is loaded, and when the id no longer names the same entity (the UUID
	 * differs) or names one that draws no shadow path.
	 */
	public static void apply(int entityId, UUID entityUuid, int firstPointIndex, float[] relativeX, float[] relativeZ) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71441_e == null)
			return;
		Entity entity = minecraft.field_71441_e.func_73045_a(entityId);
		if (entity instanceof NaraJutsuEntities.ShadowPathReceiver && entityUuid.equals(entity.func_110124_au())) {
			((NaraJutsuEntities.ShadowPathReceiver) entity).applyPathAppend(firstPointIndex, relativeX, relativeZ);
		}
	}
}
