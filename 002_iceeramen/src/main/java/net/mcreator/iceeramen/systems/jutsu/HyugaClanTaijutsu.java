/*
 * Starts the two Hyuga moves, Revolving Heaven and Sixty-Four Palms, from a jutsu cast context on
 * the server. Each cast runs the same way: `canStart` gates on authorization, blocking states and
 * engine readiness, then chakra is checked for affordability, then the move is started in
 * `HyugaNejiMoves`, and only then is chakra spent and the lockout and cooldown applied. If
 * spending fails after the start, the move is cancelled and nothing else is written. Callbacks
 * from the move engine clear the lockout when a move ends or misses. Logout and dimension change
 * cancel any running move.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-authoritative Hyuga payload performers bound to jutsu requirement definitions.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class HyugaClanTaijutsu {

	public static final String REVOLVING_HEAVEN_REQUIREMENT_ID = "hyuga_revolving_heaven";
	public static final String REVOLVING_HEAVEN_UNLOCK_ID = "iceeramen:hyuga_revolving_heaven_unlock";
	public static final String REVOLVING_HEAVEN_NAME = "Eight Trigrams Palms Revolving Heaven";
	public static final double REVOLVING_HEAVEN_CHAKRA_COST = 60.0D;
	public static final int REVOLVING_HEAVEN_COOLDOWN_TICKS = 480;
	public static final float REVOLVING_HEAVEN_PUSH_DAMAGE = 10.0F;
	public static final int REVOLVING_HEAVEN_DURATION_TICKS = 24;
	public static final double REVOLVING_HEAVEN_RADIUS = 3.0D;

	public static final String SIXTY_FOUR_PALMS_REQUIREMENT_ID = "hyuga_sixty_four_palms";
	public static final String SIXTY_FOUR_PALMS_UNLOCK_ID = "iceeramen:hyuga_sixty_four_palms_unlock";
	public static final String SIXTY_FOUR_PALMS_NAME = "Eight Trigrams Sixty-Four Palms";
	public static final double SIXTY_FOUR_PALMS_CHAKRA_COST = 80.0D;
	public static final int SIXTY_FOUR_PALMS_COOLDOWN_TICKS = 600;
	public static final float SIXTY_FOUR_PALMS_VOLLEY_DAMAGE = 4.0F;
	public static final float SIXTY_FOUR_PALMS_FINISH_DAMAGE = 40.0F;
	public static final double SIXTY_FOUR_PALMS_RANGE = 4.0D;
	/**
	 * The last volley entry is counted at finish damage instead of volley damage. For example,
	 * eight volleys would give 4 × 7 + 40 = 68.
	 */
	public static final float SIXTY_FOUR_PALMS_TOTAL_DAMAGE = SIXTY_FOUR_PALMS_VOLLEY_DAMAGE
			* (HyugaNejiMoves.VOLLEYS.length - 1) + SIXTY_FOUR_PALMS_FINISH_DAMAGE;
	/**
	 * The move lasts the engine's strike ticks plus 16 more, so changing `STRIKE_TICKS` changes
	 * the duration too.
	 */
	public static final int SIXTY_FOUR_PALMS_DURATION_TICKS = 16 + HyugaNejiMoves.STRIKE_TICKS;

	private HyugaClanTaijutsu() {
	}

	public static boolean castRevolvingHeaven(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, REVOLVING_HEAVEN_NAME,
				REVOLVING_HEAVEN_REQUIREMENT_ID);
		ServerPlayerEntity player = cast.getPlayer();
		// `hasMoveChakra` only tests whether the cost can be paid. The actual spend happens later,
		// after the move has started.
		if (!canStart(player, REVOLVING_HEAVEN_REQUIREMENT_ID)
				|| !JutsuCombatService.hasMoveChakra(player, REVOLVING_HEAVEN_CHAKRA_COST, "Revolving Heaven affordability"))
			return false;
		// Only a started field touches shared lockout/cooldown; a cancelled start leaves no mutation.
		if (!HyugaNejiMoves.castPlayerRevolvingHeaven(player, REVOLVING_HEAVEN_REQUIREMENT_ID,
				REVOLVING_HEAVEN_PUSH_DAMAGE))
			return false;
		// The move is already running here, so a failed spend must cancel it. Otherwise it would
		// play out without costing chakra, lockout or cooldown.
		if (!cast.spendChakra(REVOLVING_HEAVEN_CHAKRA_COST)) {
			HyugaNejiMoves.cancelPlayer(player, true);
			return false;
		}
		// Lockout and cooldown come after a successful spend. Moving them earlier would leave them
		// stamped on a cast that was rolled back.
		JutsuLockoutSystem.activateJutsuLockout(player, REVOLVING_HEAVEN_REQUIREMENT_ID, REVOLVING_HEAVEN_NAME);
		cast.setCooldown(REVOLVING_HEAVEN_COOLDOWN_TICKS);
		return true;
	}

	public static boolean castSixtyFourPalms(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, SIXTY_FOUR_PALMS_NAME,
				SIXTY_FOUR_PALMS_REQUIREMENT_ID);
		ServerPlayerEntity player = cast.getPlayer();
		if (!canStart(player, SIXTY_FOUR_PALMS_REQUIREMENT_ID)
				|| !JutsuCombatService.hasMoveChakra(player, SIXTY_FOUR_PALMS_CHAKRA_COST, "Sixty-Four Palms affordability"))
			return false;
		// Targeting denials happen before any chakra or cooldown is spent.
		LivingEntity target = LeeClanTaijutsu.acquireTarget(player, SIXTY_FOUR_PALMS_RANGE);
		if (target == null) {
			// The player gets a specific reason, and the context's generic failure message is
			// suppressed so the two messages don't both show.
			fail(cast, player, "Sixty-Four Palms: no enemy in sight within " + (int) SIXTY_FOUR_PALMS_RANGE + " blocks.");
			return false;
		}
		if (!HyugaNejiMoves.canPlayerSixtyFourPalms(player, target)) {
			fail(cast, player, "Sixty-Four Palms: the target must stand inside your trigram field (" + (int) SIXTY_FOUR_PALMS_RANGE + " blocks).");
			return false;
		}
		if (!HyugaNejiMoves.castPlayerSixtyFourPalms(player, target, SIXTY_FOUR_PALMS_REQUIREMENT_ID,
				SIXTY_FOUR_PALMS_VOLLEY_DAMAGE, SIXTY_FOUR_PALMS_FINISH_DAMAGE))
			return false;
		if (!cast.spendChakra(SIXTY_FOUR_PALMS_CHAKRA_COST)) {
			HyugaNejiMoves.cancelPlayer(player, true);
			return false;
		}
		JutsuLockoutSystem.activateJutsuLockout(player, SIXTY_FOUR_PALMS_REQUIREMENT_ID, SIXTY_FOUR_PALMS_NAME);
		cast.setCooldown(SIXTY_FOUR_PALMS_COOLDOWN_TICKS);
		return true;
	}

	private static boolean canStart(ServerPlayerEntity player, String requirementId) {
		// The `&&` order matters: `readyPlayer` is reached only after every cheaper block check
		// has passed.
		return isOwnerAuthorized(player, requirementId)
				&& !DeepForestEmergenceCastHelper.isCastingAnchored(player)
				&& !CombatControlStatusSystem.isJutsuSilenced(player)
				&& !JutsuCombatService.blocksJutsuForLiveExclusiveLockout(player, requirementId)
				&& !ChidoriInputNetwork.hasActiveHeldTechnique(player)
				&& !UzumakiJutsuEntities.hasActiveRasengan(player)
				// Asking the engine first means a refused start never spends chakra or stamps a cooldown.
				&& HyugaNejiMoves.readyPlayer(player);
	}

	static boolean isOwnerAuthorized(@Nullable LivingEntity owner, String requirementId) {
		// Only a live server player with a non-null `field_71135_a` can be authorized. Every other
		// entity is refused.
		if (!(owner instanceof ServerPlayerEntity) || !owner.func_70089_S() || owner.field_70128_L
				|| owner.func_175149_v() || ((ServerPlayerEntity) owner).field_71135_a == null)
			return false;
		// A copy grant skips the unlock check entirely.
		if (JutsuCopyAuthority.grants(owner, requirementId))
			return true;
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		// An unregistered requirement id is refused. A definition with no use unlocks passes the
		// loop and is authorized.
		if (requirement == null)
			return false;
		// Every use unlock of the definition is required.
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
			if (!JutsuRequirementHelper.hasUnlock(owner, unlock.getId()))
				return false;
		}
		return true;
	}

	private static void fail(JutsuCastContext cast, ServerPlayerEntity player, String message) {
		// Sends the text to the player with the `true` flag, then marks the cast so it adds no
		// message of its own.
		player.func_146105_b(new StringTextComponent(message), true);
		cast.suppressFailureMessage();
	}

	/** True for the two Hyuga requirement ids. */
	static boolean isHyugaMove(@Nullable String requirementId) {
		// The constants are the receivers of `equals`, so a null id returns false without
		// throwing.
		return REVOLVING_HEAVEN_REQUIREMENT_ID.equals(requirementId)
				|| SIXTY_FOUR_PALMS_REQUIREMENT_ID.equals(requirementId);
	}

	/** Clears the jutsu lockout when a Hyuga move ends. */
	static void onMoveEnded(ServerPlayerEntity player, @Nullable String requirementId) {
		// Non-Hyuga ids are ignored, so this callback never clears another jutsu's lockout.
		if (isHyugaMove(requirementId))
			JutsuLockoutSystem.clearJutsuLockout(player, requirementId);
	}

	/** Clears the lockout and tells the player when the Palms target left the trigram field. */
	static void onPalmsMissed(ServerPlayerEntity player, @Nullable String requirementId) {
		onMoveEnded(player, requirementId);
		player.func_146105_b(new StringTextComponent(
				"Sixty-Four Palms: the target slipped out of the trigram field."), true);
	}

	/**
	 * True when {@code player} holds a Hyuga lockout for a move the engine is not currently running.
	 */
	public static boolean isStaleLockout(ServerPlayerEntity player, String activeRequirement) {
		// A null or non-Hyuga active requirement stops at the first test. If the engine reports no
		// move or a different move, the lockout counts as stale.
		return isHyugaMove(activeRequirement)
				&& !activeRequirement.equals(HyugaNejiMoves.playerMoveRequirement(player));
	}

	/** Cancels the player's running Hyuga move. */
	public static void interrupt(ServerPlayerEntity player) {
		// Interrupting and tearing down both cancel with `false`. Only the failed chakra spend
		// after a start passes `true`.
		HyugaNejiMoves.cancelPlayer(player, false);
	}

	/** World/lifecycle teardown: the player's move no longer exists anywhere. */
	public static void forceEnd(ServerPlayerEntity player) {
		HyugaNejiMoves.cancelPlayer(player, false);
	}

	// --------------------------------------------------------------- lifecycle

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Only server-side players hold engine state, so other player instances are skipped.
		if (event.getPlayer() instanceof ServerPlayerEntity)
			forceEnd((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		// A move is not carried across dimensions. It is cancelled in the same way as on logout.
		if (event.getPlayer() instanceof ServerPlayerEntity)
			forceEnd((ServerPlayerEntity) event.getPlayer());
	}
}
