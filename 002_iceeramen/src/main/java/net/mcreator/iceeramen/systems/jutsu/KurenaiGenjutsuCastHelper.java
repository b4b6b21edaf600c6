/*
 * Casts two player genjutsu, False Surroundings and Tree Binding Death, and cancels any pending
 * genjutsu when the player logs out, changes dimension or dies. Both casts use the same gate:
 * resolve the cast context, pass canStart and the chakra affordability check, then aim for a
 * target that passes isLegalVictim. False Surroundings spends chakra and sets the cooldown before
 * scheduling the illusion. Tree Binding opens the session first and charges only if that consumed
 * the cast. PlayerStriker supplies the player-side callbacks that the shared tree-binding sequence
 * calls: vanish with a lockout, re-check the hold, reappear, and strike from behind.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.AcademyCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.Hand;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the three static handlers at the end of the class with Forge, so pending genjutsu is
 * interrupted without any caller doing it.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KurenaiGenjutsuCastHelper {
	public static final String FALSE_SURROUNDINGS_REQUIREMENT_ID = "kurenai_false_surroundings";
	public static final String FALSE_SURROUNDINGS_UNLOCK_ID = "iceeramen:kurenai_false_surroundings_unlock";
	public static final String FALSE_SURROUNDINGS_NAME = "False Surroundings";
	public static final double FALSE_SURROUNDINGS_CHAKRA_COST = 55.0D;
	public static final int FALSE_SURROUNDINGS_COOLDOWN_TICKS = 400;
	public static final double FALSE_SURROUNDINGS_RANGE = 20.0D;
	/**
	 * Passed as the hold range to scheduleFalseSurroundings, and it is wider than the 20-block
	 * range used to find a target.
	 */
	public static final double FALSE_SURROUNDINGS_HOLD_RANGE = 28.0D;
	public static final int FALSE_SURROUNDINGS_TELL_TICKS = 20;
	public static final int FALSE_SURROUNDINGS_TICKS = 50;
	public static final String TREE_BINDING_REQUIREMENT_ID = "kurenai_tree_binding_death";
	public static final String TREE_BINDING_UNLOCK_ID = "iceeramen:kurenai_tree_binding_death_unlock";
	public static final String TREE_BINDING_NAME = "Demonic Illusion: Tree Binding Death";
	public static final double TREE_BINDING_CHAKRA_COST = 85.0D;
	public static final int TREE_BINDING_COOLDOWN_TICKS = 560;
	public static final double TREE_BINDING_RANGE = 16.0D;
	public static final int TREE_BINDING_HOLD_TICKS = 64;
	public static final int TREE_BINDING_STRIKE_DELAY_TICKS = 40;
	public static final float TREE_BINDING_STRIKE_DAMAGE = 13.0F;
	/**
	 * Added to the vanish length in PlayerStriker.vanish, so stealth outlasts the requested ticks.
	 */
	public static final int VANISH_GRACE_TICKS = 10;
	public static final double LOCK_ASSIST = 0.22D;
	public static final double HITBOX_SCALE = 3.0D;
	/**
	 * Has no fields, so a single instance serves every Tree Binding cast.
	 */
	private static final NpcGenjutsuMoves.TreeBindingStriker PLAYER_STRIKER = new PlayerStriker();

	private KurenaiGenjutsuCastHelper() {
	}

	/**
	 * Uses the 40-tick base and the already scaled hold; castTreeBindingDeath passes its
	 * contest-scaled hold here.
	 */
	public static int strikeDelay(int holdTicks) {
		return NpcGenjutsuMoves.strikeDelay(TREE_BINDING_STRIKE_DELAY_TICKS, holdTicks);
	}

	/**
	 * Checks come before any cost: canStart, a chakra check that does not spend, then the target
	 * search. Chakra and cooldown are taken only once a target is found.
	 */
	public static boolean castFalseSurroundings(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, FALSE_SURROUNDINGS_NAME,
				FALSE_SURROUNDINGS_REQUIREMENT_ID);
		ServerPlayerEntity owner = cast.getPlayer();
		if (!canStart(owner, FALSE_SURROUNDINGS_REQUIREMENT_ID))
			return false;
		if (!JutsuCombatService.hasMoveChakra(owner, FALSE_SURROUNDINGS_CHAKRA_COST,
				"False Surroundings affordability"))
			return false;
		LivingEntity target = AimedTargetingSupport.findTarget(owner, FALSE_SURROUNDINGS_RANGE,
				LOCK_ASSIST, HITBOX_SCALE, candidate -> isLegalVictim(owner, candidate));
		if (target == null) {
			tell(owner, "No one in your sight to catch in the illusion.");
			// The specific reason was just shown, so the context's generic failure message is
			// suppressed.
			cast.suppressFailureMessage();
			return false;
		}
		if (!cast.spendChakra(FALSE_SURROUNDINGS_CHAKRA_COST))
			return false;
		cast.setCooldown(FALSE_SURROUNDINGS_COOLDOWN_TICKS);
		// The 50-tick base is scaled by the genjutsu contest between owner and target.
		int ticks = GenjutsuContestSystem.scaleDuration(owner, target, FALSE_SURROUNDINGS_TICKS);
		// The predicate re-runs holdsIllusion on the caster and rejects any caster that is not a
		// player.
		NpcGenjutsuMoves.scheduleFalseSurroundings(owner, target, FALSE_SURROUNDINGS_REQUIREMENT_ID,
				FALSE_SURROUNDINGS_TELL_TICKS, ticks, 0, FALSE_SURROUNDINGS_HOLD_RANGE,
				caster -> caster instanceof ServerPlayerEntity
						&& holdsIllusion((ServerPlayerEntity) caster, FALSE_SURROUNDINGS_REQUIREMENT_ID));
		// Height 1.8 gives an origin 1.08 above the feet and 0.54 as the size argument; the last
		// argument XORs the two entity ids.
		NpcGenjutsuMoves.sendDrift(owner,
				owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.60D, 0.0D),
				owner.func_213302_cg() * 0.30F, 1, owner.func_145782_y() ^ target.func_145782_y());
		return true;
	}

	/**
	 * Unlike False Surroundings, the session opens before chakra is spent, because its outcome
	 * decides whether the cast costs anything.
	 */
	public static boolean castTreeBindingDeath(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, TREE_BINDING_NAME,
				TREE_BINDING_REQUIREMENT_ID);
		ServerPlayerEntity owner = cast.getPlayer();
		if (!canStart(owner, TREE_BINDING_REQUIREMENT_ID))
			return false;
		if (!JutsuCombatService.hasMoveChakra(owner, TREE_BINDING_CHAKRA_COST, "Tree Binding Death affordability"))
			return false;
		// canStart already required a ServerWorld, so this cast holds.
		ServerWorld world = (ServerWorld) owner.field_70170_p;
		LivingEntity target = AimedTargetingSupport.findTarget(owner, TREE_BINDING_RANGE, LOCK_ASSIST,
				HITBOX_SCALE, candidate -> isLegalVictim(owner, candidate));
		if (target == null) {
			tell(owner, "No one in your sight to catch in the illusion.");
			cast.suppressFailureMessage();
			return false;
		}
		int hold = GenjutsuContestSystem.scaleDuration(owner, target, TREE_BINDING_HOLD_TICKS);
		GenjutsuSessions.Started started = NpcGenjutsuMoves.openTreeBinding(owner, target,
				TREE_BINDING_REQUIREMENT_ID, hold, 0);
		// An unconsumed cast leaves chakra and cooldown untouched and reports the target by
		// display name.
		if (!started.consumedCast()) {
			tell(owner,
					"The illusion finds no hold on " + target.func_145748_c_().getString() + ".");
			cast.suppressFailureMessage();
			return false;
		}
		// If the spend fails after a session started, the session is ended so the target is not
		// left held for free.
		if (!cast.spendChakra(TREE_BINDING_CHAKRA_COST)) {
			if (started.outcome == GenjutsuSessions.Outcome.STARTED)
				GenjutsuSessions.end(target, GenjutsuSessions.EndReason.ENDED);
			return false;
		}
		cast.setCooldown(TREE_BINDING_COOLDOWN_TICKS);
		// A consumed cast that did not reach STARTED still pays chakra and cooldown but schedules
		// no tree or strike, only a drift keyed by the owner's id.
		if (started.outcome != GenjutsuSessions.Outcome.STARTED) {
			NpcGenjutsuMoves.sendDrift(owner,
					owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.60D, 0.0D),
					owner.func_213302_cg() * 0.35F, 1, owner.func_145782_y());
			return true;
		}
		NpcGenjutsuMoves.growTreeAndVanish(world, owner, target, started.sessionId, hold,
				strikeDelay(hold), PLAYER_STRIKER);
		return true;
	}

	public static boolean isVanished(@Nullable ServerPlayerEntity player) {
		return NpcGenjutsuMoves.isVanished(player);
	}

	/**
	 * A null player, or one with nothing pending, is a no-op.
	 */
	public static void interrupt(@Nullable ServerPlayerEntity player) {
		if (player != null && NpcGenjutsuMoves.hasPendingGenjutsu(player))
			NpcGenjutsuMoves.cancelPending(player);
	}

	/**
	 * Beyond authorization and a server world, this refuses while another technique holds the
	 * player: anchored Deep Forest Emergence, silence, an exclusive lockout, a held Chidori, an
	 * active Rasengan or a pending genjutsu. The last check stops two genjutsu from stacking.
	 */
	private static boolean canStart(ServerPlayerEntity owner, String requirementId) {
		return isOwnerAuthorized(owner, requirementId)
				&& owner.field_70170_p instanceof ServerWorld
				&& !DeepForestEmergenceCastHelper.isCastingAnchored(owner)
				&& !CombatControlStatusSystem.isJutsuSilenced(owner)
				&& !JutsuCombatService.blocksJutsuForLiveExclusiveLockout(owner, requirementId)
				&& !ChidoriInputNetwork.hasActiveHeldTechnique(owner)
				&& !UzumakiJutsuEntities.hasActiveRasengan(owner)
				&& !NpcGenjutsuMoves.hasPendingGenjutsu(owner);
	}

	/**
	 * Only a living, non-removed, non-spectator server player with a network connection qualifies.
	 * Copy authority grants at once; otherwise the requirement must exist, list at least one use
	 * unlock, and every listed unlock must be held. An empty list denies rather than passing by
	 * default.
	 */
	static boolean isOwnerAuthorized(@Nullable LivingEntity owner, String requirementId) {
		if (!(owner instanceof ServerPlayerEntity) || !owner.func_70089_S() || owner.field_70128_L
				|| owner.func_175149_v() || ((ServerPlayerEntity) owner).field_71135_a == null)
			return false;
		if (JutsuCopyAuthority.grants(owner, requirementId))
			return true;
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		if (requirement == null || requirement.getUseUnlocks().isEmpty())
			return false;
		for (JutsuRequirement.UnlockRequirement unlock : requirement.getUseUnlocks()) {
			if (!JutsuRequirementHelper.hasUnlock(owner, unlock.getId()))
				return false;
		}
		return true;
	}

	/**
	 * Used as the ongoing hold check for both moves, so losing authorization or being silenced
	 * fails it mid-illusion.
	 */
	static boolean holdsIllusion(ServerPlayerEntity owner, String requirementId) {
		return isOwnerAuthorized(owner, requirementId)
				&& !CombatControlStatusSystem.isJutsuSilenced(owner);
	}

	/**
	 * Rejects null, self, academy clones and dead targets, and private encounter NPCs the owner
	 * cannot track. After that, every combat, fight-legality and control check must pass, and the
	 * target must not already be in, or immune to, a genjutsu session or held by shackling stakes.
	 */
	static boolean isLegalVictim(ServerPlayerEntity owner, LivingEntity target) {
		if (target == null || target == owner || target instanceof AcademyCloneEntity
				|| !target.func_70089_S())
			return false;
		if (target instanceof ShinobiNpcEntity.CustomEntity && NpcEncounterPrivacy.isPrivate(target)
				&& !NpcEncounterPrivacy.canTrack(owner, target))
			return false;
		return UchihaJutsuCastHelper.isValidItachiCombatTarget(owner, target)
				&& NpcGenjutsuMoves.isFightLegalTarget(owner, target)
				&& YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, target)
				&& !GenjutsuSessions.isActive(target)
				&& !GenjutsuSessions.isImmune(target)
				&& !ShacklingStakesStatusSystem.isActive(target)
				&& CombatControlStatusSystem.canApplyControlFrom(owner, target)
				&& JutsuRadialCombat.canAffectHostileTarget(owner, target);
	}

	/**
	 * Narrower than isLegalVictim because the target is already held; strike runs it again at
	 * strike time.
	 */
	static boolean isLegalStrikeTarget(ServerPlayerEntity owner, LivingEntity target) {
		return JutsuRadialCombat.canAffectHostileTarget(owner, target)
				&& YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, target);
	}

	/**
	 * Sent as a gray status message with the overlay flag set rather than as chat.
	 */
	private static void tell(ServerPlayerEntity owner, String message) {
		owner.func_146105_b(new StringTextComponent(message).func_240699_a_(
				net.minecraft.util.text.TextFormatting.GRAY), true);
	}

	private static final class PlayerStriker implements NpcGenjutsuMoves.TreeBindingStriker {
		@Override
		public void vanish(LivingEntity caster, int ticks) {
			if (!(caster instanceof ServerPlayerEntity))
				return;
			ServerPlayerEntity owner = (ServerPlayerEntity) caster;
			// Stealth lasts max(1, ticks) + 10 ticks, for example 0 gives 11 and 60 gives 70; the
			// lockout is tied to this requirement so reappear can clear it.
			StatusController.applyStealth(owner, Math.max(1, ticks) + VANISH_GRACE_TICKS, 0,
					TREE_BINDING_REQUIREMENT_ID);
			CrowConcealmentSyncSystem.refresh(owner);
			JutsuLockoutSystem.activateJutsuLockout(owner, TREE_BINDING_REQUIREMENT_ID, TREE_BINDING_NAME);
		}

		/**
		 * Players need no per-tick action while holding.
		 */
		@Override
		public void hold(LivingEntity caster) {
		}

		@Override
		public boolean holdsIllusion(LivingEntity caster) {
			return caster instanceof ServerPlayerEntity
					&& KurenaiGenjutsuCastHelper.holdsIllusion((ServerPlayerEntity) caster,
							TREE_BINDING_REQUIREMENT_ID);
		}

		@Override
		public void reappear(LivingEntity caster) {
			// Skips client worlds and players without a world.
			if (!(caster instanceof ServerPlayerEntity) || caster.field_70170_p == null
					|| caster.field_70170_p.field_72995_K)
				return;
			ServerPlayerEntity owner = (ServerPlayerEntity) caster;
			// Only stealth sourced from this jutsu is cleared, so stealth from another source
			// survives.
			if (StatusController.isActiveFromSource(owner, "stealth", TREE_BINDING_REQUIREMENT_ID))
				StatusController.clear(owner, "stealth");
			CrowConcealmentSyncSystem.refresh(owner);
			JutsuLockoutSystem.clearJutsuLockout(owner, TREE_BINDING_REQUIREMENT_ID);
		}

		@Override
		public void released(LivingEntity caster, @Nullable Entity victim) {
			if (caster instanceof ServerPlayerEntity && victim instanceof LivingEntity
					&& GenjutsuSessions.isImmune(victim))
				tell((ServerPlayerEntity) caster,
						victim.func_145748_c_().getString() + " saw through the illusion.");
		}

		@Override
		public void strike(ServerWorld world, LivingEntity caster, LivingEntity target,
				int sessionId) {
			if (!(caster instanceof ServerPlayerEntity))
				return;
			ServerPlayerEntity owner = (ServerPlayerEntity) caster;
			// A target that stopped being hostile-legal ends the session without damage.
			if (!isLegalStrikeTarget(owner, target)) {
				GenjutsuSessions.end(target, GenjutsuSessions.EndReason.ENDED);
				return;
			}
			float yaw = NpcGenjutsuMoves.yawToward(owner, target);
			// Step out behind the target when possible, facing it; otherwise turn in place.
			Vector3d spot = owner.func_184218_aH() ? null
					: BehindTargetSpot.find(world, target, owner, 1.6D);
			// Yaw comes from atan2(dz, dx) in degrees minus 90, which is Minecraft's convention: a
			// target straight down +z from the spot gives atan2(1, 0) = 90, so yaw 0, facing +z.
			if (spot != null) {
				yaw = (float) Math.toDegrees(Math.atan2(target.func_226281_cx_() - spot.field_72449_c,
						target.func_226277_ct_() - spot.field_72450_a)) - 90.0F;
				// Moves through the connection so the client accepts the new position; pitch is
				// kept.
				owner.field_71135_a.func_147364_a(spot.field_72450_a, spot.field_72448_b,
						spot.field_72449_c, yaw, owner.field_70125_A);
			} else
				owner.field_71135_a.func_147364_a(owner.func_226277_ct_(), owner.func_226278_cu_(),
						owner.func_226281_cx_(), yaw, owner.field_70125_A);
			owner.field_70759_as = yaw;
			// Zeroing fall distance stops the step-out from carrying built-up fall damage.
			owner.field_70143_R = 0.0F;
			NpcGenjutsuMoves.sendStepOutPetals(owner, sessionId);
			owner.func_184609_a(Hand.MAIN_HAND);
			// Deals 13 damage with the damage type derived for this requirement, then the session
			// is ended in every case.
			ShinobiDamageFeedbackAttribution.attack(owner, target,
					ElementalJutsuDamage.forRequirement(TREE_BINDING_REQUIREMENT_ID, owner),
					TREE_BINDING_STRIKE_DAMAGE);
			GenjutsuSessions.end(target, GenjutsuSessions.EndReason.ENDED);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			interrupt((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			interrupt((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		// Cancelled deaths are ignored, so a player saved from death keeps pending genjutsu.
		if (event != null && !event.isCanceled()
				&& event.getEntityLiving() instanceof ServerPlayerEntity)
			interrupt((ServerPlayerEntity) event.getEntityLiving());
	}
}
