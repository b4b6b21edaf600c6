/*
 * Runs last in the LivingDamageEvent chain, after other handlers have adjusted the amount. For
 * uncancelled hits on phased raid bosses, it replaces the final damage with
 * TailedBeastRaidRules.clampToPhase, fed the raid profile, current phase, current health and
 * maximum health.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Clamps final damage on phased raid bosses to their current phase. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TailedBeastRaidCombatEvents {
	private TailedBeastRaidCombatEvents() {}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void finalDamage(LivingDamageEvent event) {
		if (event.isCanceled() || !(event.getEntityLiving() instanceof TailedBeastRaidEntity))
			return;
		TailedBeastRaidEntity raid = (TailedBeastRaidEntity) event.getEntityLiving();
		if (!raid.usesPhases())
			return;
		event.setAmount(TailedBeastRaidRules.clampToPhase(raid.raidProfile(), raid.phase()
				, raid.func_110143_aJ(), raid.func_110138_aP(), event.getAmount()));
	}
}
