/*
 * Casts the Phantom Sound Chains flute phrase for a player and supplies the callbacks that phrase
 * needs. cast runs the gate checks, a chakra affordability test and a listener scan, then starts
 * the phrase in TayuyaPhantomSoundChains with the FrontEnd callbacks. Chakra is spent and the
 * cooldown set only after the phrase has started. While the phrase plays, it calls FrontEnd: holds
 * decides whether the phrase keeps going, catchListeners opens one genjutsu session per chosen
 * listener with a contest-scaled hold, and onBroken reports an interruption. The event handlers
 * stop a playing phrase when its player logs out, changes dimension or dies.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.item.ArmorStandEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Demonic Flute: Phantom Sound Chains — a player phrase played through
 * {@link TayuyaPhantomSoundChains} that catches up to three nearby listeners in a genjutsu session.
 * The phrase is interrupted on logout, dimension change and death.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TayuyaClanSoundChains {

	public static final String REQUIREMENT_ID = TayuyaClanMath.PHANTOM_SOUND_CHAINS_ID;
	public static final String NAME = TayuyaClanMath.PHANTOM_SOUND_CHAINS_NAME;

	/**
	 * One callback object is shared by every phrase; FrontEnd has no fields, so it keeps no
	 * per-caster data.
	 */
	private static final TayuyaPhantomSoundChains.PlayerPhrase FRONT_END = new FrontEnd();

	private TayuyaClanSoundChains() {
	}

	public static boolean cast(JutsuCastContext context) {
		// From here on, the context returned by require is used, not the argument.
		JutsuCastContext cast = JutsuCastContext.require(context, NAME, REQUIREMENT_ID);
		ServerPlayerEntity owner = cast.getPlayer();
		if (!canStart(owner)) {
			return false;
		}
		if (!JutsuCombatService.hasMoveChakra(owner, TayuyaClanMath.SOUND_CHAINS_CHAKRA_COST,
				"Phantom Sound Chains affordability")) {
			return false;
		}
		// This scan only checks that at least one listener exists. Listeners are picked again in
		// catchListeners, so the entities caught can differ from the ones seen here.
		if (pickListeners(owner, (ServerWorld)owner.field_70170_p, TayuyaClanMath.SOUND_CHAINS_RADIUS)
				.isEmpty()) {
			tell(owner, "No one close enough to hear the flute.");
			cast.suppressFailureMessage();
			return false;
		}
		// The phrase starts before any chakra is spent, so a refused start costs nothing.
		if (!TayuyaPhantomSoundChains.startPlayerPhrase(owner, TayuyaClanMath.SOUND_CHAINS_RIFF_TICKS,
				TayuyaClanMath.SOUND_CHAINS_RADIUS, FRONT_END)) {
			return false;
		}
		// If spending fails after the phrase has started, the phrase is interrupted rather than
		// left running unpaid.
		if (!cast.spendChakra(TayuyaClanMath.SOUND_CHAINS_CHAKRA_COST)) {
			TayuyaPhantomSoundChains.interrupt(owner);
			return false;
		}
		// Reached only on success: 24 * 20 = 480 ticks.
		cast.setCooldown(TayuyaClanMath.SOUND_CHAINS_COOLDOWN_TICKS);
		return true;
	}

	/** {@code true} while the player's flute phrase is playing. */
	public static boolean isPlaying(@Nullable ServerPlayerEntity player) {
		return TayuyaPhantomSoundChains.hasPlayerPhrase(player);
	}

	/** Stops the player's flute phrase, if one is playing. */
	public static void interrupt(@Nullable ServerPlayerEntity player) {
		// A null player, or one with no phrase, is ignored, so interrupt is only called for an
		// active phrase.
		if (player != null && TayuyaPhantomSoundChains.hasPlayerPhrase(player)) {
			TayuyaPhantomSoundChains.interrupt(player);
		}
	}

	/**
	 * Every condition must pass. The ServerWorld test is what makes the cast in cast valid, and
	 * the last test forbids a second phrase while one is playing.
	 */
	private static boolean canStart(ServerPlayerEntity owner) {
		return KurenaiGenjutsuCastHelper.isOwnerAuthorized(owner, REQUIREMENT_ID)
				&& owner.field_70170_p instanceof ServerWorld
				&& !DeepForestEmergenceCastHelper.isCastingAnchored(owner)
				&& !CombatControlStatusSystem.isJutsuSilenced(owner)
				&& !CombatControlStatusSystem.isFullyStunned(owner)
				&& !JutsuCombatService.blocksJutsuForLiveExclusiveLockout(owner, REQUIREMENT_ID)
				&& !ChidoriInputNetwork.hasActiveHeldTechnique(owner)
				&& !UzumakiJutsuEntities.hasActiveRasengan(owner)
				&& !TayuyaPhantomSoundChains.hasPlayerPhrase(owner);
	}

	/**
	 * Legal listeners within reach and line of effect, nearest first, capped at
	 * {@link TayuyaClanMath#SOUND_CHAINS_MAX_TARGETS}.
	 */
	static List<LivingEntity> pickListeners(ServerPlayerEntity owner, ServerWorld world, double radius) {
		// The origin is raised by 0.8 of the owner's height, while each candidate is measured from
		// 0.5 of its own height. A candidate whose midpoint is 12.0 from the origin is in reach;
		// one at 12.01 is not.
		Vector3d origin = owner.func_213303_ch()
				.func_72441_c(0.0D, owner.func_213302_cg() * 0.8D, 0.0D);
		// The box query is a coarse cube. The filter narrows it to living entities that are not
		// the owner or an armor stand, are within spherical reach, are legal victims and have line
		// of effect.
		List<LivingEntity> near = world.func_175647_a(LivingEntity.class,
				new AxisAlignedBB(origin, origin).func_186662_g(radius),
				entity -> entity != owner && !(entity instanceof ArmorStandEntity)
						&& TayuyaClanMath.inSoundChainsReach(entity.func_213303_ch()
								.func_72441_c(0.0D, entity.func_213302_cg() * 0.5D, 0.0D).func_72438_d(origin))
						&& KurenaiGenjutsuCastHelper.isLegalVictim(owner, entity)
						&& JutsuRadialCombat.hasAreaLineOfEffect(world, origin, entity));
		List<LivingEntity> sorted = new ArrayList<LivingEntity>(near);
		// Sorted by distance to the owner entity itself, not to the raised origin.
		sorted.sort(Comparator.comparingDouble(candidate -> candidate.func_70068_e(owner)));
		if (sorted.size() > TayuyaClanMath.SOUND_CHAINS_MAX_TARGETS) {
			// Copied out of the subList view so the result does not share storage with sorted.
			// With five candidates, the three nearest are kept.
			sorted = new ArrayList<LivingEntity>(sorted.subList(0, TayuyaClanMath.SOUND_CHAINS_MAX_TARGETS));
		}
		return sorted;
	}

	private static void tell(ServerPlayerEntity owner, String message) {
		// The true flag shows the message on the action bar instead of in chat.
		owner.func_146105_b(new StringTextComponent(message).func_240699_a_(TextFormatting.GRAY), true);
	}

	private static final class FrontEnd implements TayuyaPhantomSoundChains.PlayerPhrase {
		@Override
		public boolean holds(ServerPlayerEntity caster) {
			// Re-checks a subset of canStart's gates for a phrase that is already playing.
			return KurenaiGenjutsuCastHelper.isOwnerAuthorized(caster, REQUIREMENT_ID)
					&& !CombatControlStatusSystem.isJutsuSilenced(caster)
					&& !CombatControlStatusSystem.isFullyStunned(caster);
		}

		@Override
		public boolean isOpponent(LivingEntity caster, @Nullable Entity target) {
			// Any caster that is not a ServerPlayerEntity yields false.
			return target instanceof LivingEntity && target != caster && caster instanceof ServerPlayerEntity
					&& JutsuRadialCombat.canAffectHostileTarget(caster, (LivingEntity)target);
		}

		@Override
		public int catchListeners(ServerPlayerEntity caster, ServerWorld world, double radius) {
			int caught = 0;
			for (LivingEntity listener : pickListeners(caster, world, radius)) {
				// The hold is 50 ticks times the contest multiplier, clamped to 0.6–1.4. A
				// multiplier of 0.5 gives 30 ticks, 1.2 gives 60, and a non-finite value counts as
				// 1.0, giving 50.
				int hold = TayuyaClanMath.soundChainsHoldTicks(
						GenjutsuContestSystem.getMultiplier(caster, listener));
				GenjutsuSessions.Request request = new GenjutsuSessions.Request(caster, listener,
						REQUIREMENT_ID, GenjutsuSessions.Kind.ILLUSION, hold)
						.screen(GenjutsuReleaseRules.Screen.PHANTOM_SOUND_CHAINS)
						.pressRange(TayuyaClanMath.SOUND_CHAINS_PRESS_MIN,
								TayuyaClanMath.SOUND_CHAINS_PRESS_MAX);
				GenjutsuSessions.Started started = GenjutsuSessions.start(request);
				// Only STARTED counts. Any other outcome leaves that listener uncaught with no
				// message of its own.
				if (started.outcome == GenjutsuSessions.Outcome.STARTED) {
					caught++;
				}
			}
			// One message covers both cases: every session start failed, or no listener remained
			// in reach.
			if (caught == 0) {
				tell(caster, "The melody finds no hold.");
			}
			return caught;
		}

		@Override
		public void onBroken(LivingEntity caster, boolean wind) {
			// Non-player casters get no message.
			if (caster instanceof ServerPlayerEntity) {
				tell((ServerPlayerEntity)caster, wind ? "A gust blew the melody away." : "The riff was cut off.");
			}
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			interrupt((ServerPlayerEntity)event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			interrupt((ServerPlayerEntity)event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		// Cancelled deaths are skipped, so the phrase keeps playing if the death does not go
		// through.
		if (event == null || event.isCanceled() || !(event.getEntityLiving() instanceof ServerPlayerEntity)) {
			return;
		}
		interrupt((ServerPlayerEntity)event.getEntityLiving());
	}
}
