/*
 * Starts the Frog Call for a caster in the "sage_imperfect_toad" mode and tracks the one
 * controller entity each caster may own. A player cast goes through the requirement context,
 * refuses if a live controller already exists, spends chakra, spawns the controller and stores its
 * entity id in the caster's persistent data; the NPC cast does the same without chakra, using slot
 * 0. That stored id is the shared state: it is checked before every start, cleared when the
 * matching controller reports its end, and used to cancel the controller on death, logout or a
 * dimension change. Damage and slowness scale linearly with Genjutsu up to 60.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SageJutsuCastHelper {
	public static final String FROG_CALL_REQUIREMENT_ID = "sage_art_frog_call";
	public static final double FROG_CALL_CHAKRA_COST = 100.0;
	/**
	 * 12 * 40 = 480 ticks.
	 */
	public static final int FROG_CALL_COOLDOWN_TICKS = 12 * 40;
	/**
	 * Half the player cooldown: 480 / 2 = 240 ticks.
	 */
	public static final int FROG_CALL_NPC_COOLDOWN_TICKS = FROG_CALL_COOLDOWN_TICKS / 2;
	/**
	 * 6 * 20 = 120 ticks.
	 */
	public static final int FROG_CALL_DURATION_TICKS = 6 * 20;
	public static final int FROG_CALL_PULSE_INTERVAL_TICKS = 4;
	public static final int FROG_CALL_SLOW_REFRESH_TICKS = 6;
	public static final int FROG_CALL_SHAKE_REFRESH_TICKS = 4;
	public static final float FROG_CALL_SHAKE_STRENGTH = 0.34f;
	public static final int FROG_CALL_SOUND_INTERVAL_TICKS = 12;
	public static final float FROG_CALL_SOUND_VOLUME = 1.0f;
	public static final float FROG_CALL_SOUND_MIN_PITCH = 0.9700000f;
	public static final float FROG_CALL_SOUND_MAX_PITCH = 1.0300000f;
	public static final int FROG_CALL_VISUAL_TAIL_TICKS = 25;
	public static final double FROG_CALL_RANGE = 12.0;
	public static final double FROG_CALL_START_RADIUS = 0.25;
	public static final double FROG_CALL_END_RADIUS = 4.0;

	/**
	 * The value stored under this key is a world-local entity id, so it is looked up again in the
	 * caster's current world.
	 */
	private static final String ACTIVE_CONTROLLER_KEY = "iceeramen_sage_frog_call_controller";

	private SageJutsuCastHelper() {
	}

	public static boolean castFrogCall(JutsuCastContext context) {
		// Every refusal check runs before chakra is spent, so a refused cast costs nothing.
		JutsuCastContext cast = JutsuCastContext.require(context, "Sage Art: Frog Call cast", FROG_CALL_REQUIREMENT_ID);
		ServerPlayerEntity player = cast.getPlayer();
		if (!canStartFrogCall(player) || hasActiveController(player))
			return false;
		if (!cast.spendChakra(FROG_CALL_CHAKRA_COST))
			return false;

		SageJutsuEntities.FrogCallController controller = new SageJutsuEntities.FrogCallController(
				SageJutsuEntities.FROG_CALL, player.field_70170_p);
		controller.configure(player, cast.getSlot());
		((ServerWorld) player.field_70170_p).func_217376_c(controller);
		// The id is recorded only after the controller is in the world, so a later check can
		// resolve it to a live entity.
		player.getPersistentData().func_74768_a(ACTIVE_CONTROLLER_KEY, controller.func_145782_y());
		return true;
	}

	/** 2 damage at 0 Genjutsu, 3 at 30, and 4 at 60. */
	public static float getFrogCallDamageForGenjutsu(double genjutsu) {
		// Out-of-range input is clamped first: −10 gives 2 and 90 gives 4. For 45: 2 + 2 × 45 / 60
		// = 3.5.
		double clamped = Math.max(0.0, Math.min(60.0, genjutsu));
		return (float) (2.0 + (2.0 * clamped / 60.0));
	}

	/** 15% slowness at 0 Genjutsu, 32.5% at 30, and 50% at 60. */
	public static double getFrogCallSlowForGenjutsu(double genjutsu) {
		// For 45: 0.15 + 0.35 × 0.75 = 0.4125. Values below 0 or above 60 give 0.15 or 0.5.
		double clamped = Math.max(0.0, Math.min(60.0, genjutsu));
		return 0.15 + (0.35 * clamped / 60.0);
	}

	/**
	 * Deterministically varies successive loops by ±3% around the frog's base pitch.
	 */
	public static float getFrogCallLoopPitch(int controllerId, int loopIndex) {
		// floorMod keeps the step in 0..12 even for a negative id, and a negative loop index
		// counts as 0. Because 5 and 13 share no factor, consecutive loops visit all 13 steps
		// before repeating. For id 7 and loop 2: (7 + 10) mod 13 = 4.
		int pitchStep = Math.floorMod(controllerId + Math.max(0, loopIndex) * 5, 13);
		// Dividing by 12 maps step 0 to the minimum pitch and step 12 to the maximum. Step 4 gives
		// 0.97 + 0.06 × 4/12 = 0.99.
		float progress = pitchStep / 12.0f;
		return FROG_CALL_SOUND_MIN_PITCH
				+ (FROG_CALL_SOUND_MAX_PITCH - FROG_CALL_SOUND_MIN_PITCH) * progress;
	}

	public static boolean castFrogCallNpc(LivingEntity caster) {
		// The ServerWorld test guards the cast on the next line. The player path has no such test
		// and casts directly.
		if (!canStartFrogCall(caster) || hasActiveController(caster) || !(caster.field_70170_p instanceof ServerWorld))
			return false;
		SageJutsuEntities.FrogCallController controller = new SageJutsuEntities.FrogCallController(
				SageJutsuEntities.FROG_CALL, caster.field_70170_p);
		controller.configure(caster, 0);
		((ServerWorld) caster.field_70170_p).func_217376_c(controller);
		caster.getPersistentData().func_74768_a(ACTIVE_CONTROLLER_KEY, controller.func_145782_y());
		return true;
	}

	public static boolean canStartFrogCall(LivingEntity caster) {
		// A missing caster or world, a client-side world, or a dead caster all refuse the start.
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K || !caster.func_70089_S())
			return false;
		if (!SageModeSystem.isActiveMode(caster, "sage_imperfect_toad"))
			return false;
		// Only players need the unlock. Any other living caster passes once the mode check
		// succeeds.
		return !(caster instanceof ServerPlayerEntity)
				|| ShinobiUnlockService.hasUnlock(caster, "iceeramen:sage_art_frog_call_unlock");
	}

	/**
	 * This is looser than canStartFrogCall: the unlock and client-side checks are not repeated, so
	 * only death or leaving the mode ends a running call here.
	 */
	public static boolean canContinueFrogCall(LivingEntity caster) {
		return caster != null && caster.func_70089_S()
				&& SageModeSystem.isActiveMode(caster, "sage_imperfect_toad");
	}

	public static void onFrogCallEnded(LivingEntity caster, int slot, int controllerId) {
		if (caster == null)
			return;
		CompoundNBT data = caster.getPersistentData();
		// The key is cleared only when it still holds this controller's id, so a late end report
		// from an older controller cannot erase a newer one's record.
		if (data.func_74762_e(ACTIVE_CONTROLLER_KEY) == controllerId)
			data.func_82580_o(ACTIVE_CONTROLLER_KEY);
		// Only players get the cooldown, and only when the requirement is registered. A missing
		// registry entry silently skips it.
		if (caster instanceof ServerPlayerEntity) {
			JutsuRequirement requirement = JutsuRequirementRegistry.get(FROG_CALL_REQUIREMENT_ID);
			if (requirement != null)
				JutsuCombatService.setModernCooldown((ServerPlayerEntity) caster, slot, requirement,
						FROG_CALL_COOLDOWN_TICKS);
		}
	}

	private static boolean hasActiveController(LivingEntity caster) {
		// A missing key reads as 0, so any id ≤ 0 means no controller.
		int id = caster.getPersistentData().func_74762_e(ACTIVE_CONTROLLER_KEY);
		if (id <= 0)
			return false;
		Entity entity = caster.field_70170_p.func_73045_a(id);
		// An id that resolves to nothing, to another entity type, or to a dead controller is
		// treated as stale. The key is then removed so the next start can proceed.
		if (entity instanceof SageJutsuEntities.FrogCallController && entity.func_70089_S())
			return true;
		caster.getPersistentData().func_82580_o(ACTIVE_CONTROLLER_KEY);
		return false;
	}

	private static void cancelOwned(LivingEntity caster) {
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K)
			return;
		int id = caster.getPersistentData().func_74762_e(ACTIVE_CONTROLLER_KEY);
		// Unlike hasActiveController, this does not require the controller to be alive before
		// cancelling it.
		Entity entity = id <= 0 ? null : caster.field_70170_p.func_73045_a(id);
		if (entity instanceof SageJutsuEntities.FrogCallController) {
			((SageJutsuEntities.FrogCallController) entity).cancelAndCommitCooldown();
		} else {
			// No matching controller was found, so only the stale key is dropped.
			caster.getPersistentData().func_82580_o(ACTIVE_CONTROLLER_KEY);
		}
	}

	public static void cancelFrogCallForOwner(LivingEntity caster) {
		cancelOwned(caster);
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		cancelOwned(event.getEntityLiving());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		cancelOwned(event.getPlayer());
	}

	@SubscribeEvent
	public static void onDimensionChange(EntityTravelToDimensionEvent event) {
		// Only living entities can own a controller, so other travelling entities are ignored.
		if (event.getEntity() instanceof LivingEntity)
			cancelOwned((LivingEntity) event.getEntity());
	}
}
