/*
 * Two bare-fisted punches in combat mode are compared, from a caster without the lee clan unlock,
 * one with the Hyuga unlock and one without. The Hyuga punch must equal
 * TaijutsuFists.scaleBareFist applied to the clanless punch and the attack attribute read
 * beforehand.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

class TaijutsuFistsTest {
	@Test
	void aHyugaBareFistInCombatModeHitsAsAClanlessOneScaledByTheBareFistRule() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			JutsuCombatService.setCombatMode(caster, true);
			// The main hand is emptied so that both punches count as bare-fisted.
			caster.func_184611_a(Hand.MAIN_HAND, ItemStack.field_190927_a);
			ShinobiUnlockService.revokeUnlock(caster, "iceeramen:lee_clan");
			double attack = caster.func_110148_a(Attributes.field_233823_f_).func_111126_e();
			float hyuga = punch(caster);
			ShinobiUnlockService.revokeUnlock(caster, TaijutsuFists.HYUGA_CLAN_UNLOCK_ID);
			assertEquals(TaijutsuFists.scaleBareFist(punch(caster), attack), hyuga, 1e-4);
		} finally {
			caster.leave();
		}
	}

	/** A 1-damage punch at a bandit, as the game posts it. */
	private static float punch(TestCaster caster) {
		// Each call spawns a fresh bandit 2 blocks ahead and posts a 1-damage hurt event, so the
		// returned amount is whatever the listeners made of 1.
		LivingHurtEvent event = new LivingHurtEvent(caster.npcAhead("bandit", 2.0D), DamageSource.func_76365_a(caster), 1.0F);
		MinecraftForge.EVENT_BUS.post(event);
		return event.getAmount();
	}
}
