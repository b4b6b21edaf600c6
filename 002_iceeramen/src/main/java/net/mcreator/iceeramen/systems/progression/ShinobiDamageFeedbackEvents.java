/*
 * Handles every living-damage event at the lowest priority: it first hands the event to the frog
 * kumite, clan mission and boss systems, and only then reads the amount, so any change they make
 * shows in the feedback. Hits that survive are capped to the victim's health and traced back to a
 * player through ShinobiDamageFeedbackAttribution, using the victim's own world. That player is
 * sent a feedback packet with the victim id, the amount and a display type.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Locale;

import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.bosses.HourlySageBossSystem;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionRuntimeEvents;
import net.mcreator.iceeramen.systems.jutsu.FrogKumiteSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sends damage feedback to the responsible player at the lowest priority,
 * after other listeners have adjusted or cancelled the damage.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiDamageFeedbackEvents {
	private ShinobiDamageFeedbackEvents() {
	}
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDamage(LivingDamageEvent event) {
		if (event == null) {
			return;
		}
		FrogKumiteSystem.normalizeFinalDamage(event);
		ClanMissionRuntimeEvents.normalizeAndRecordFinalDamage(event);
		HourlySageBossSystem.recordFinalDamage(event);
		// The clan boss record is skipped once the hit has been cancelled.
		if (!event.isCanceled()) {
			EnhancedClanBossSystem.recordFinalDamage(event);
		}
		
		// Cancelled hits get no feedback, and neither do victims with no world or whose world has
		// field_72995_K set.
		if (event.isCanceled() || event.getEntityLiving() == null
				|| event.getEntityLiving().field_70170_p == null
				|| event.getEntityLiving().field_70170_p.field_72995_K) {
			return;
		}
		float damage = appliedDamageForFeedback(
				event.getAmount(), event.getEntityLiving().func_110143_aJ());
		if (damage <= 0.0F) {
			return;
		}
		DamageSource source = event.getSource();
		if (source == null) {
			return;
		}
		LivingEntity victim = event.getEntityLiving();
		ServerPlayerEntity attacker = resolveAttacker(source, victim);
		// Self-inflicted damage gets no feedback.
		if (attacker == null || attacker == victim) {
			return;
		}
		IceeMenuNetwork.sendDamageFeedback(attacker, victim.func_145782_y(), damage,
				classify(source, attacker).toId());
	}
	/** Caps the displayed damage at the target's current health; invalid values yield zero. */
	static float appliedDamageForFeedback(float eventAmount, float health) {
		// Zero, negative, NaN or infinite values give zero, so the caller returns early; for
		// example, an amount of 12 against 5 health shows 5.
		if (eventAmount <= 0.0F || !Float.isFinite(eventAmount)
				|| health <= 0.0F || !Float.isFinite(health)) {
			return 0.0F;
		}
		return Math.min(eventAmount, health);
	}
	private static ServerPlayerEntity resolveAttacker(DamageSource source, LivingEntity victim) {
		// Passing the victim lets a context bound by attack for this exact source/target pair name
		// the attacker when the vanilla source does not.
		return victim.field_70170_p instanceof ServerWorld
				? ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(
						source, victim, (ServerWorld) victim.field_70170_p) : null;
	}
	private static ShinobiDamageDisplayType classify(DamageSource source, ServerPlayerEntity attacker) {
		String type = source.func_76355_l() == null ? "" : source.func_76355_l().toLowerCase(Locale.ROOT);
		Entity immediate = source.func_76364_f();
		// PHYSICAL needs the attacker as both true and immediate source under a generic type, so
		// an arrow the attacker shoots counts as ABILITY unless its type starts with the mod
		// prefix.
		if (source.func_76346_g() == attacker && immediate == attacker
				&& ("player".equals(type) || "mob".equals(type))) {
			return ShinobiDamageDisplayType.PHYSICAL;
		}
		// Damage types prefixed with the mod id count as jutsu damage.
		if (type.startsWith("iceeramen_")) {
			return ShinobiDamageDisplayType.JUTSU;
		}
		return ShinobiDamageDisplayType.ABILITY;
	}
}
