/*
 * Turns a damage source and its target into a melee hit record (attacker, target, framework), and
 * lets several handlers share one hit without each acting on it twice. from filters the source
 * through isDirectCandidate, then asks the Epic Fight adapter, and otherwise falls back to the
 * vanilla damage type. The result, including a null rejection, is cached per source object, target
 * and game tick. claim keeps a per-world set of (attacker, target, consumer) keys that is replaced
 * whenever that world's tick moves on.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.systems.integration.EpicFightMeleeDamageAdapter;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class ShinobiMeleeHitContext {
	public enum Framework {
		VANILLA,
		EPIC_FIGHT
	}

	/**
	 * Holds one claim set per world and is locked by synchronizing on this map; the weak keys let
	 * an entry go once its world is no longer referenced.
	 */
	private static final Map<World, TickClaims> CLAIMS = new WeakHashMap<>();
	/**
	 * Holds the latest classification for each source object, so repeat lookups for the same hit
	 * in the same tick skip the adapter and the type checks.
	 */
	private static final Map<DamageSource, CachedClassification> CLASSIFICATIONS = new WeakHashMap<>();

	private final LivingEntity attacker;
	private final LivingEntity target;
	private final Framework framework;

	private ShinobiMeleeHitContext(LivingEntity attacker, LivingEntity target, Framework framework) {
		this.attacker = attacker;
		this.target = target;
		this.framework = framework;
	}

	public static ShinobiMeleeHitContext from(LivingHurtEvent event) {
		if (event == null) {
			return null;
		}
		return from(event.getSource(), event.getEntityLiving());
	}

	public static ShinobiMeleeHitContext from(DamageSource source, LivingEntity target) {
		if (!isDirectCandidate(source)) {
			return null;
		}
		long tick = target != null && target.field_70170_p != null ? target.field_70170_p.func_82737_E()
				: Long.MIN_VALUE;
		synchronized (CLASSIFICATIONS) {
			CachedClassification cached = CLASSIFICATIONS.get(source);
			// The target is compared by identity and the tick by value, so a source object reused
			// on another entity, or in a later tick, is classified again.
			if (cached != null && cached.target == target && cached.tick == tick) {
				return cached.context;
			}
		}

		ShinobiMeleeHitContext context;
		EpicFightMeleeDamageAdapter.Result epicFight = EpicFightMeleeDamageAdapter.classify(source);
		// Epic Fight's answer comes first: a rejection ends the check, and a basic attack credits
		// the adapter's owner instead of the source's true source.
		if (epicFight.getStatus() == EpicFightMeleeDamageAdapter.Result.Status.REJECTED) {
			context = null;
		} else if (epicFight.getStatus() == EpicFightMeleeDamageAdapter.Result.Status.BASIC_ATTACK) {
			context = new ShinobiMeleeHitContext(epicFight.getOwner(), target, Framework.EPIC_FIGHT);
		} else {
			// Any other status falls back to the damage type, so "Player" or "mob_" match after
			// normalize while "mob_attack" becomes "mobattack" and does not.
			String type = normalize(source.func_76355_l());
			Entity trueSource = source.func_76346_g();
			context = trueSource instanceof LivingEntity
					&& ("player".equals(type) || "mob".equals(type)) ?
							new ShinobiMeleeHitContext((LivingEntity) trueSource, target, Framework.VANILLA) : null;
		}
		// The result is stored even when it is null, so a rejected source is not checked again
		// within the same tick.
		synchronized (CLASSIFICATIONS) {
			CLASSIFICATIONS.put(source, new CachedClassification(target, tick, context));
		}
		return context;
	}

	public LivingEntity getAttacker() {
		return attacker;
	}

	public ServerPlayerEntity getPlayerAttacker() {
		return attacker instanceof ServerPlayerEntity ? (ServerPlayerEntity) attacker : null;
	}

	public LivingEntity getTarget() {
		return target;
	}

	public Framework getFramework() {
		return framework;
	}

	public boolean canApplyOffensiveEffects() {
		return ShinobiMeleeCombatPolicy.canUseOffensiveEffects(attacker);
	}

	/**
	 * Returns true when the caller may act on this hit, and false when the same consumer already
	 * claimed this attacker and target in the current world tick. Example: two calls with "x" in
	 * tick 100 return true, then false; a call in tick 101 starts a new set and returns true.
	 */
	public boolean claim(String consumerId) {
		// Without a consumer id, a target or an attacker world there is nothing to key on, so the
		// claim is always granted.
		if (consumerId == null || consumerId.isEmpty() || target == null || attacker.field_70170_p == null) {
			return true;
		}
		World world = attacker.field_70170_p;
		long tick = world.func_82737_E();
		synchronized (CLAIMS) {
			TickClaims tickClaims = CLAIMS.get(world);
			// Replacing the whole set on a new tick means claims never outlive their tick and each
			// world keeps only one small set.
			if (tickClaims == null || tickClaims.tick != tick) {
				tickClaims = new TickClaims(tick);
				CLAIMS.put(world, tickClaims);
			}
			return tickClaims.claims
					.add(new ClaimKey(attacker.func_145782_y(), target.func_145782_y(), consumerId));
		}
	}

	/**
	 * Accepts only hits that have a true source, pass all four flag checks, are not one of the
	 * listed shared source constants and do not carry this mod's own type prefix.
	 */
	private static boolean isDirectCandidate(DamageSource source) {
		if (source == null || source.func_76346_g() == null || source.func_76352_a()
				|| source.func_94541_c() || source.func_82725_o() || source.func_76347_k()) {
			return false;
		}
		if (source == DamageSource.field_76380_i || source == DamageSource.field_76379_h
				|| source == DamageSource.field_76367_g || source == DamageSource.field_76369_e
				|| source == DamageSource.field_76366_f || source == DamageSource.field_76372_a
				|| source == DamageSource.field_76370_b || source == DamageSource.field_76371_c
				|| source == DamageSource.field_190095_e || source == DamageSource.field_180137_b
				|| source == DamageSource.field_76376_m || source == DamageSource.field_82727_n
				|| source == DamageSource.field_82728_o || source == DamageSource.field_82729_p
				|| source == DamageSource.field_188407_q) {
			return false;
		}
		if (normalize(source.func_76355_l()).startsWith("iceeramen")) {
			return false;
		}
		// A hit carried by a separate projectile entity is not melee; a direct entity that is
		// absent, is the true source itself, or is not a projectile still counts.
		Entity immediate = source.func_76364_f();
		return immediate == null || immediate == source.func_76346_g()
				|| !(immediate instanceof ProjectileEntity);
	}

	private static String normalize(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
				.replace(".", "").replace("_", "");
	}

	private static final class TickClaims {
		private final long tick;
		private final Set<ClaimKey> claims = new HashSet<>();

		private TickClaims(long tick) {
			this.tick = tick;
		}
	}

	private static final class ClaimKey {
		private final int attacker;
		private final int target;
		private final String consumer;

		private ClaimKey(int attacker, int target, String consumer) {
			this.attacker = attacker;
			this.target = target;
			this.consumer = consumer;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof ClaimKey)) {
				return false;
			}
			ClaimKey key = (ClaimKey) other;
			return attacker == key.attacker && target == key.target
					&& consumer.equals(key.consumer);
		}

		@Override
		public int hashCode() {
			int result = attacker;
			result = 31 * result + target;
			return 31 * result + consumer.hashCode();
		}
	}

	private static final class CachedClassification {
		private final LivingEntity target;
		private final long tick;
		private final ShinobiMeleeHitContext context;

		private CachedClassification(LivingEntity target, long tick,
				ShinobiMeleeHitContext context) {
			this.target = target;
			this.tick = tick;
			this.context = context;
		}
	}
}
