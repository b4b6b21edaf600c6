/*
 * Roots a living target in place for a set number of ticks. apply stores an end tick, the caster's
 * UUID, a provenance tag and an anchor position in the target's persistent NBT. On each
 * server-side update, onLivingUpdate checks isActive and then pins the target back to that anchor.
 * isActive drops the root first if the target has since become protected or its area suppressed.
 * Tailed beast raid entities skip the NBT slot and are rooted through CombatControlStatusSystem
 * under SOURCE_ID. Death, logout and dimension change erase the slot.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class CrowSubstitutionRootSystem {
	public static final int DURATION_TICKS = 60;
	public static final String SOURCE_ID = "itachi_crow_substitution_root";
	/**
	 * All six keys live in the target's persistent NBT and are always removed together by
	 * clearLegacySlot.
	 */
	private static final String UNTIL_KEY = "iceeramen_crow_substitution_root_until";
	private static final String CASTER_KEY = "iceeramen_crow_substitution_root_caster";
	private static final String PROVENANCE_KEY = "iceeramen_crow_substitution_root_provenance";
	private static final String X_KEY = "iceeramen_crow_substitution_root_x";
	private static final String Y_KEY = "iceeramen_crow_substitution_root_y";
	private static final String Z_KEY = "iceeramen_crow_substitution_root_z";

	private CrowSubstitutionRootSystem() {
	}

	/**
	 * Returns true even when a shorter root from another caster leaves the existing one in place.
	 * Example at tick 1000 with A's root until 1080: B asking 60 ticks gives 1060, nothing is
	 * rewritten but enforce still runs and true is returned. B asking 100 ticks gives 1100 and
	 * takes over.
	 */
	public static boolean apply(Entity caster, LivingEntity target, int durationTicks) {
		if (caster == null || target == null || durationTicks <= 0
				|| PretaChakraAbsorptionSystem.tryProtectTarget(target, caster, "itachi_crow_substitution")
				|| !UchihaJutsuCastHelper.isValidItachiCombatTarget(caster, target)) {
			return false;
		}
		if (target instanceof TailedBeastRaidEntity) {
			// Raid bosses are rooted at their current position by the shared control system, and
			// its result is returned as is.
			return CombatControlStatusSystem.tryRootAndSilenceFrom(caster, target, durationTicks, target.func_213303_ch(), SOURCE_ID);
		}
		if (!CombatControlStatusSystem.canApplyControlFrom(caster, target)) {
			return false;
		}
		if (JutsuEffectContext.isCurrentAreaSuppressed(target)) {
			return false;
		}
		// Runs before currentUntil is read, so a root whose provenance is now suppressed cannot
		// block or outlast a new one.
		clearProtectedAreaControls(target);
		CompoundNBT data = target.getPersistentData();
		long now = target.field_70170_p.func_82737_E();
		long requestedUntil = now + durationTicks;
		long currentUntil = data.func_74763_f(UNTIL_KEY);
		// The same caster may refresh an active root; anyone else only takes over by extending it
		boolean sameAuthorityRefresh = currentUntil > now && data.func_186855_b(CASTER_KEY) && caster.func_110124_au().equals(data.func_186857_a(CASTER_KEY));
		// With no stored end tick currentUntil reads as 0, so any positive duration takes
		// authority.
		boolean updatesAuthority = sameAuthorityRefresh || requestedUntil > currentUntil;
		// The wood clone interception is consulted only when authority changes hands. A
		// same-caster refresh never triggers it. A consumed attempt leaves the stored data
		// untouched.
		if (!sameAuthorityRefresh && updatesAuthority && YamatoWoodClonePassiveSystem.tryInterceptHardControl(caster, target, SOURCE_ID).consumesControlAttempt())
			return false;
		if (updatesAuthority) {
			// The anchor is re-captured on every authority update, so a refresh re-pins the target
			// where it stands now.
			Vector3d anchor = target.func_213303_ch();
			data.func_74772_a(UNTIL_KEY, requestedUntil);
			data.func_186854_a(CASTER_KEY, caster.func_110124_au());
			data.func_218657_a(PROVENANCE_KEY, JutsuControlProvenance.capture());
			data.func_74780_a(X_KEY, anchor.field_72450_a);
			data.func_74780_a(Y_KEY, anchor.field_72448_b);
			data.func_74780_a(Z_KEY, anchor.field_72449_c);
		}
		// Enforcing immediately stops the target on the cast tick instead of waiting for its next
		// update.
		enforce(target);
		return true;
	}

	/**
	 * Not a pure query: for living targets it may clear the slot when Preta protection or area
	 * suppression now applies. Non-living entities always return false.
	 */
	public static boolean isActive(Entity target) {
		if (target instanceof TailedBeastRaidEntity) {
			TailedBeastRaidEntity raid = (TailedBeastRaidEntity) target;
			return raid.raidRooted() && SOURCE_ID.equals(raid.raidRootSourceKey());
		}
		if (target instanceof LivingEntity)
			clearProtectedJutsuControl((LivingEntity) target);
		if (target instanceof LivingEntity)
			clearProtectedAreaControls((LivingEntity) target);
		return target instanceof LivingEntity && target.field_70170_p != null
				&& target.getPersistentData().func_74763_f(UNTIL_KEY) > target.field_70170_p.func_82737_E();
	}

	public static void clearProtectedAreaControls(LivingEntity target) {
		if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K)
			return;
		CompoundNBT data = target.getPersistentData();
		// Type 10 is the NBT compound tag, so a missing or mistyped provenance never triggers a
		// clear.
		if (data.func_150297_b(PROVENANCE_KEY, 10) && JutsuControlProvenance.isSuppressed(data.func_74775_l(PROVENANCE_KEY), target))
			clear(target);
	}

	static void clearForSubstitution(Entity target) {
		clear(target);
	}

	public static void clearForUnstoppable(Entity target) {
		clear(target);
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity target = event.getEntityLiving();
		if (target.field_70170_p == null || target.field_70170_p.field_72995_K)
			return;
		// Raid bosses keep their root in CombatControlStatusSystem, so any NBT slot here is stale
		if (target instanceof TailedBeastRaidEntity) {
			clearLegacySlot(target);
			return;
		}
		// A burst that blocks incoming control removes the root entirely rather than pausing it.
		if (CombatControlBurstSystem.blocksIncomingControl(target) || !isActive(target)) {
			clear(target);
			return;
		}
		enforce(target);
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		clear(event.getEntityLiving());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		clear(event.getPlayer());
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		clear(event.getPlayer());
	}

	public static void clearProtectedJutsuControl(LivingEntity target) {
		// Server-side only. The caster is resolved by UUID and may be null if not loaded; it is
		// still passed to tryProtectTarget.
		if (target != null && target.field_70170_p instanceof ServerWorld && PretaChakraAbsorptionSystem.isProtected(target)) {
			CompoundNBT data = target.getPersistentData();
			if (data.func_186855_b(CASTER_KEY) && data.func_74763_f(UNTIL_KEY) > target.field_70170_p.func_82737_E()) {
				Entity caster = data.func_186855_b(CASTER_KEY) ? ((ServerWorld) target.field_70170_p).func_217461_a(data.func_186857_a(CASTER_KEY)) : null;
				if (PretaChakraAbsorptionSystem.tryProtectTarget(target, caster, "itachi_crow_substitution"))
					clear(target);
			}
		}
	}

	/**
	 * Zeroes velocity and stops mob pathing. It teleports back only when squared distance from the
	 * anchor exceeds 1.0E-4, about 0.01 blocks, so a target already on its anchor is not
	 * teleported every tick.
	 */
	private static void enforce(LivingEntity target) {
		CompoundNBT data = target.getPersistentData();
		Vector3d anchor = new Vector3d(data.func_74769_h(X_KEY), data.func_74769_h(Y_KEY), data.func_74769_h(Z_KEY));
		target.func_213317_d(Vector3d.field_186680_a);
		target.field_70133_I = true;
		if (target.func_213303_ch().func_72436_e(anchor) > 1.0E-4D)
			target.func_70634_a(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c);
		if (target instanceof MobEntity)
			((MobEntity) target).func_70661_as().func_75499_g();
	}

	/**
	 * Raid bosses also lose the root held by CombatControlStatusSystem. The NBT keys are removed
	 * for every entity regardless.
	 */
	private static void clear(Entity target) {
		if (target == null)
			return;
		if (target instanceof TailedBeastRaidEntity)
			CombatControlStatusSystem.clearRootAndSilenceFrom(target, SOURCE_ID);
		clearLegacySlot(target);
	}

	private static void clearLegacySlot(Entity target) {
		CompoundNBT data = target.getPersistentData();
		data.func_82580_o(UNTIL_KEY);
		data.func_82580_o(CASTER_KEY);
		data.func_82580_o(PROVENANCE_KEY);
		data.func_82580_o(X_KEY);
		data.func_82580_o(Y_KEY);
		data.func_82580_o(Z_KEY);
	}
}
