/*
 * Lets a shinobi NPC drop a smoke cloud at its target's feet. canCastNpc is the gate: both
 * entities alive in the same server world, the caster owning no active mist and not silenced, and
 * the target in sight between MIN_RANGE and MAX_RANGE blocks. castNpc checks that gate again
 * before acting, then asks HiddenMistEntities to place the cloud, and adds the particle burst,
 * sound and bark only once placement succeeds.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Smoke bomb thrown by shinobi NPCs: a smoke cloud burst at the target's feet.
 */
public final class InuzukaSmokeBomb {

	public static final String NPC_JUTSU_ID = "npc_smoke_bomb";

	public static final float RADIUS = 6F;
	public static final int LIFETIME_TICKS = 160;
	public static final int TINT = 0xB4B0A8;
	public static final double MIN_RANGE = 4.0;
	public static final double MAX_RANGE = 14.0;
	public static final int COOLDOWN_TICKS = 520;
	private static final ResourceLocation SUBSTITUTION_SOUND = new ResourceLocation("iceeramen", "substitution");

	private InuzukaSmokeBomb() {
	}

	/** Whether the NPC may throw a smoke bomb at the target now. */
	public static boolean canCastNpc(@Nullable ShinobiNpcEntity.CustomEntity caster,
			@Nullable LivingEntity target) {
		if (caster == null || target == null || !(caster.field_70170_p instanceof ServerWorld)
				|| !caster.func_70089_S() || !target.func_70089_S() || target.field_70170_p != caster.field_70170_p
				|| HiddenMistEntities.ownsActiveMist(caster)
				|| CombatControlStatusSystem.isJutsuSilenced(caster)) {
			return false;
		}
		// The square root gives a true block distance for the range check; for example, a target 3
		// blocks away fails MIN_RANGE and one 10 blocks away passes.
		double distance = Math.sqrt(caster.func_70068_e(target));
		return distance >= MIN_RANGE && distance <= MAX_RANGE && caster.func_70685_l(target);
	}

	/** The NPC cast: a smoke cloud at the target's feet with a burst and sound. */
	public static boolean castNpc(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		if (!canCastNpc(caster, target)) {
			return false;
		}
		Vector3d at = new Vector3d(target.func_226277_ct_(), target.func_226278_cu_(), target.func_226281_cx_());
		// If the cloud can't be placed, the cast returns false with no burst, sound or bark.
		if (!HiddenMistEntities.castNpcAt(caster, at, RADIUS, LIFETIME_TICKS, TINT)) {
			return false;
		}
		// The seed changes with both the caster's id and its tick age, so repeated casts give
		// different bursts.
		InuzukaStoryVisuals.burstFor(caster, 14, at, new Vector3d(0, 1, 0), 1F, 0,
				caster.func_145782_y() * 31 + caster.field_70173_aa);
		InuzukaStoryVisuals.playFor(caster, IceeramenModElements.sounds.get(SUBSTITUTION_SOUND),
				at.func_72441_c(0, 0.6, 0), 0.75F, 1F);
		net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime.bark(caster, "smoke");
		return true;
	}
}
