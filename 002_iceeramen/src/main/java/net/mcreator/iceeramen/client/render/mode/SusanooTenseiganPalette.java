/*
 * Holds fixed RGB components on a 0–1 scale for the primary and pale tints of a Susanoo in
 * Tenseigan chakra mode, and decides per entity whether they apply.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.progression.TenseiganAppearanceSettings;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class SusanooTenseiganPalette {
	static final float PRIMARY_RED = 0.278F;
	static final float PRIMARY_GREEN = 0.796F;
	static final float PRIMARY_BLUE = 0.659F;
	static final float PALE_RED = 0.957F;
	static final float PALE_GREEN = 0.996F;
	static final float PALE_BLUE = 0.992F;

	private SusanooTenseiganPalette() {
	}

	/**
	 * False for null; otherwise it needs the tenseigan_chakra_mode status active and the entity's
	 * TCM Susanoo color setting on, checked in that order.
	 */
	static boolean isOverrideActive(LivingEntity entity) {
		return entity != null
				&& StatusController.isActive(entity, "tenseigan_chakra_mode")
				&& TenseiganAppearanceSettings.useTcmSusanooColor(entity);
	}
}
