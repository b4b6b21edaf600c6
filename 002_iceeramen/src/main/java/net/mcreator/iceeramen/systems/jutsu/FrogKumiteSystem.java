/*
 * Turns bare-handed hits by an attacker in perfect toad sage mode into Frog Kumite punches with a
 * fixed damage curve, and spawns an impact on qualifying hits. Hurt events at highest priority
 * replace a punch's damage through isPunch and damageForHit, and normalizeFinalDamage applies the
 * same amount at the final damage stage for its caller. Per-hit inputs come from two weak maps:
 * the hand recorded for an Epic Fight damage source, and the strength captured between
 * beginVanillaPunch and endVanillaPunch. Damage events at lowest priority spawn the impact for
 * vanilla melee hits, limited by a cooldown tick kept in the attacker's persistent data.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class FrogKumiteSystem {
	public static final float PUNCH_DAMAGE = 15F;
	public static final float PRETA_DAMAGE_MULTIPLIER = 2F;
	public static final float EPIC_FIGHT_PUNCH_SPEED = 1.5F;
	/**
	 * Weak keys let entries disappear once the damage source or player is no longer referenced,
	 * and the synchronized wrapper serializes each map call.
	 */
	private static final Map<DamageSource, Hand> EPIC_HANDS =
			Collections.synchronizedMap(new WeakHashMap<>());
	private static final Map<PlayerEntity, Float> VANILLA_STRENGTH =
			Collections.synchronizedMap(new WeakHashMap<>());
	public static final double BONUS_REACH = 2D;
	public static final double BASE_SURVIVAL_ATTACK_REACH = 3D;
	public static final double BASE_CREATIVE_ATTACK_REACH = 6D;
	public static final float MIN_ATTACK_COOLDOWN = 0.9F;
	public static final int VANILLA_SHOCKWAVE_COOLDOWN_TICKS = 10;
	private static final String LAST_VANILLA_SHOCKWAVE_TICK_KEY =
			"iceeramen_frog_kumite_shockwave_tick";

	private FrogKumiteSystem() {
	}

	public static void recordEpicFightHand(DamageSource source, Hand hand) {
		if (source != null && hand != null) {
			EPIC_HANDS.put(source, hand);
		}
	}

	public static void beginVanillaPunch(PlayerEntity player) {
		// The captured value is clamped to 0..1 in damageForHit, and the entry stays until
		// endVanillaPunch removes it or the player is collected.
		VANILLA_STRENGTH.put(player, player.func_184825_o(0.5F));
	}

	public static void endVanillaPunch(PlayerEntity player) {
		VANILLA_STRENGTH.remove(player);
	}

	public static boolean isPunch(DamageSource source, LivingEntity target) {
		ShinobiMeleeHitContext hit = ShinobiMeleeHitContext.from(source, target);
		// Hits with no resolvable context, or hits resolved on a client world, never count as
		// punches.
		if (hit == null || hit.getAttacker().field_70170_p == null
				|| hit.getAttacker().field_70170_p.field_72995_K) {
			return false;
		}
		Hand hand;
		if (hit.getFramework() == ShinobiMeleeHitContext.Framework.EPIC_FIGHT) {
			// An Epic Fight hit with no recorded hand yields null, which isEligible rejects.
			hand = EPIC_HANDS.get(source);
		} else {
			hand = Hand.MAIN_HAND;
		}
		return isEligible(hit.getAttacker(), hand);
	}

	public static float damageForHit(DamageSource source, LivingEntity target) {
		float strength = 1F;
		ShinobiMeleeHitContext hit = ShinobiMeleeHitContext.from(source, target);
		if (hit != null && hit.getFramework() == ShinobiMeleeHitContext.Framework.VANILLA
				&& hit.getAttacker() instanceof PlayerEntity) {
			Float captured = VANILLA_STRENGTH.get(hit.getAttacker());
			if (captured != null) {
				strength = MathHelper.func_76131_a(captured, 0F, 1F);
			}
		}
		// Strength 1 gives 15 × (0.2 + 0.8) = 15, strength 0.5 gives 15 × (0.2 + 0.2) = 6, and
		// strength 0 gives 3. Epic Fight hits and vanilla hits with no captured value keep
		// strength 1 and deal 15.
		float damage = PUNCH_DAMAGE * (0.2F + strength * strength * 0.8F);
		// A target protected by PretaChakraAbsorptionSystem takes double, so the half-strength
		// punch deals 12.
		return damage * (PretaChakraAbsorptionSystem.isProtected(target) ? PRETA_DAMAGE_MULTIPLIER : 1F);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPunchHurt(LivingHurtEvent event) {
		// The amount is replaced rather than scaled, so earlier changes to a punch's damage are
		// overwritten. Zero or negative amounts are left alone.
		if (event.isCanceled() || event.getAmount() <= 0F
				|| !isPunch(event.getSource(), event.getEntityLiving())) {
			return;
		}
		event.setAmount(damageForHit(event.getSource(), event.getEntityLiving()));
	}

	public static void normalizeFinalDamage(LivingDamageEvent event) {
		if (event != null && !event.isCanceled()
				&& isPunch(event.getSource(), event.getEntityLiving())) {
			event.setAmount(damageForHit(event.getSource(), event.getEntityLiving()));
		}
	}

	public static boolean isEligible(LivingEntity attacker, Hand hand) {
		if (attacker == null || hand == null || !attacker.func_70089_S()) {
			return false;
		}
		// A client world uses a lighter test: only an empty hand and the toad status with an
		// amplifier above 0.
		if (attacker.field_70170_p != null && attacker.field_70170_p.field_72995_K) {
			return attacker.func_184586_b(hand).func_190926_b()
					&& StatusController.isActive(attacker, "sage_perfect_toad")
					&& StatusController.getAmplifier(attacker, "sage_perfect_toad") > 0;
		}
		if (!ShinobiMeleeCombatPolicy.canUseOffensiveEffects(attacker)
				|| !SageModeSystem.isActiveMode(attacker, "sage_perfect_toad")) {
			return false;
		}
		ItemStack held = attacker.func_184586_b(hand);
		// Only an empty hand punches, so any held item disqualifies the hit.
		if (held == null || !held.func_190926_b()) {
			return false;
		}
		// Non-player attackers skip the unlock check, while server players need the frog_kumite
		// unlock.
		return !(attacker instanceof ServerPlayerEntity)
				|| ShinobiUnlockService.hasUnlock(attacker,
						"iceeramen:frog_kumite_unlock");
	}

	public static boolean tryExtendedPlayerAttack(ServerPlayerEntity player, LivingEntity target) {
		return false;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onVanillaLivingDamage(LivingDamageEvent event) {
		// Runs after other damage handlers, and only on the server side for positive damage.
		if (event == null || event.getAmount() <= 0 || event.getEntityLiving() == null
				|| event.getEntityLiving().field_70170_p.field_72995_K) {
			return;
		}
		DamageSource source = event.getSource();
		if (source == null || isEpicFightDamageSource(source)) {
			return;
		}
		// The immediate and true source must be the same living entity, so damage delivered
		// through another entity does not trigger the impact.
		if (!(source.func_76346_g() instanceof LivingEntity)
				|| source.func_76364_f() != source.func_76346_g()) {
			return;
		}
		LivingEntity attacker = (LivingEntity) source.func_76346_g();
		if (isVanillaMeleeDamageSource(source, attacker)) {
			// Vanilla hits always use the main hand and go through the cooldown path.
			trySpawnHitShockwave(attacker, event.getEntityLiving(), Hand.MAIN_HAND, false);
		}
	}

	public static boolean trySpawnHitShockwave(LivingEntity attacker, LivingEntity target,
			Hand hand, boolean epicFightRegulated) {
		// The cooldown check comes last and applies only to hits not regulated by Epic Fight, so
		// the cooldown tick is stamped only for hits that pass every other test.
		if (attacker == null || target == null || hand == null
				|| attacker.field_70170_p == null || attacker.field_70170_p.field_72995_K
				|| attacker.field_70170_p != target.field_70170_p
				|| !isEligible(attacker, hand)
				|| !ChidoriTechniqueSupport.isValidTarget(attacker, target)
				|| !epicFightRegulated && !consumeVanillaShockwaveCooldown(attacker)) {
			return false;
		}
		net.mcreator.iceeramen.systems.jutsu.SageJutsuEntities.spawnFrogKumiteImpact(
				attacker, target);
		return true;
	}

	/**
	 * Walks the class and its superclasses matching a package prefix, so subclasses of Epic Fight
	 * sources are detected too. A null source gives false.
	 */
	static boolean isEpicFightDamageSource(DamageSource source) {
		Class<?> type = source == null ? null : source.getClass();
		while (type != null) {
			if (type.getName().startsWith("yesman.epicfight.")) {
				return true;
			}
			type = type.getSuperclass();
		}
		return false;
	}

	private static boolean isVanillaMeleeDamageSource(DamageSource source,
			LivingEntity attacker) {
		// Player attackers must deal "player" damage and other living attackers "mob" damage.
		String damageType = source.func_76355_l();
		return attacker instanceof PlayerEntity
				? "player".equals(damageType) : "mob".equals(damageType);
	}

	/**
	 * With a 10-tick cooldown and a stored tick of 100, tick 105 is refused without updating,
	 * while tick 110 passes and stores 110. If the current tick is before the stored one, the hit
	 * passes and resets the stamp.
	 */
	private static boolean consumeVanillaShockwaveCooldown(LivingEntity attacker) {
		long now = attacker.field_70170_p.func_82737_E();
		if (attacker.getPersistentData().func_74764_b(LAST_VANILLA_SHOCKWAVE_TICK_KEY)) {
			long previous = attacker.getPersistentData()
					.func_74763_f(LAST_VANILLA_SHOCKWAVE_TICK_KEY);
			if (now >= previous && now - previous < VANILLA_SHOCKWAVE_COOLDOWN_TICKS) {
				return false;
			}
		}
		attacker.getPersistentData().func_74772_a(LAST_VANILLA_SHOCKWAVE_TICK_KEY, now);
		return true;
	}

}
