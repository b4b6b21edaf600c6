/*
 * Raises melee damage from empty-handed players holding either taijutsu clan unlock. onLivingHurt
 * runs on the server at HIGH priority and builds a melee context from the hurt event. It scales
 * the amount only when the hit qualifies and no other handler has claimed the "taijutsu_fists"
 * key, using scaleBareFist with the player's attack-damage attribute.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Scales empty-handed melee damage for Hyuga and Lee clan players. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TaijutsuFists {
	public static final float BARE_FIST_DAMAGE = 7.0F;
	public static final String HYUGA_CLAN_UNLOCK_ID = "iceeramen:hyuga";

	private TaijutsuFists() {}

	public static boolean isTaijutsuClan(Entity entity) {
		return ShinobiUnlockService.hasUnlock(entity, "iceeramen:lee_clan")
				|| ShinobiUnlockService.hasUnlock(entity, HYUGA_CLAN_UNLOCK_ID);
	}

	/**
	 * Multiplies by (base + 6) / base with base at least 1: base 1 turns a 1-point hit into 7, and
	 * base 4 turns 4 into 10.
	 */
	public static float scaleBareFist(float hurt, double baseAttackDamage) {
		double base = Math.max(1.0D, baseAttackDamage);
		return (float) (hurt * (base + 6.0D) / base);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onLivingHurt(LivingHurtEvent event) {
		// Canceled events, non-positive amounts and client-side worlds are ignored.
		if (event.isCanceled() || event.getAmount() <= 0.0F || event.getEntityLiving() == null
				|| event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.field_72995_K) {
			return;
		}
		ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
		final ServerPlayerEntity player = melee == null ? null : melee.getPlayerAttacker();
		// The hit qualifies only with an empty main hand, when offensive effects are allowed, when
		// it is not a frog kumite punch and when the player has a clan unlock. The claim comes
		// last, so the key is taken only when scaling will happen.
		if (player != null && player.func_184614_ca().func_190926_b()
				&& melee.canApplyOffensiveEffects()
				&& !FrogKumiteSystem.isPunch(event.getSource(), event.getEntityLiving())
				&& isTaijutsuClan(player)
				&& melee.claim("taijutsu_fists")) {
			final ModifiableAttributeInstance attack =
					player.func_110148_a(Attributes.field_233823_f_);
			// A missing attack attribute is treated as base 1.
			event.setAmount(scaleBareFist(event.getAmount(),
					attack == null ? 1.0D : attack.func_111126_e()));
		}
	}
}
