package net.mcreator.iceeramen.systems.weapons;

import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeHitContext;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Connects player melee kills to starter-katana progress.
 *
 * <p>Only the item held in the killer's main hand is credited, and each kill
 * is claimed once before it is counted. Players and shinobi NPCs qualify as
 * victims; shadow clones never do.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class StarterKatanaProgressionEvents {
	private static final String MELEE_CLAIM_ID = "starter_katana_tier_progression";

	private StarterKatanaProgressionEvents() {
	}

	/**
	 * LOWEST priority runs this after every other listener. Canceled events are not received by
	 * default, so a death that another handler cancels is never credited.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event == null || event.getEntityLiving() == null
				|| event.getEntityLiving().field_70170_p == null
				|| event.getEntityLiving().field_70170_p.field_72995_K) {
			return;
		}
		LivingEntity victim = event.getEntityLiving();
		// Only players and shinobi NPCs get past this test. The shadow-clone check below matters
		// only for clones that also pass it.
		if (!(victim instanceof ServerPlayerEntity)
				&& !(victim instanceof ShinobiNpcEntity.CustomEntity)) {
			return;
		}
		if (victim instanceof ShadowCloneEntity) {
			// Shadow clones never count as kills.
			return;
		}
		ShinobiMeleeHitContext hit = ShinobiMeleeHitContext.from(event.getSource(), victim);
		ServerPlayerEntity killer = hit == null ? null : hit.getPlayerAttacker();
		// claim runs last, so a kill with no player attacker, or a self-kill, never uses up the
		// claim.
		if (killer == null || killer == victim || !hit.claim(MELEE_CLAIM_ID)) {
			return;
		}
		// The held stack is passed on as it is. This handler does not check that it is a starter
		// katana.
		ItemStack katana = killer.func_184614_ca();
		StarterKatanaProgression.KillOutcome outcome =
				StarterKatanaProgression.recordQualifyingKill(katana);
		// Every outcome other than IGNORED, including any added later, triggers the inventory
		// call.
		if (outcome != StarterKatanaProgression.KillOutcome.IGNORED) {
			killer.field_71071_by.func_70296_d();
		}
	}
}
