/*
 * Tracks Uzumaki Chains tethers per target and runs the four-chain extraction ritual from the
 * server tick. attach records a tether, and tryBegin looks for four sealing-ready, live chains
 * whose owners resolve to the same hunt. When it finds them, it asks TailedBeastHuntService to
 * begin sealing, applies root and silence under CONTROL_SOURCE and records a Ritual. onTick drops
 * dead tethers, then either ticks the ritual (validation, countdown, completion) or retries
 * tryBegin and pulls the target toward pulling chains. abort rolls back hunt state, control and
 * chains. TETHERS, RITUALS and MOVEMENT are shared static maps keyed by the target's UUID.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntService;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;

/** Server-side four-owner Chains extraction for jinchuriki targets. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class UzumakiChainsSealingSystem {
	/**
	 * Root and silence are applied for SEALING_TICKS + 2 ticks; the announced 60 seconds is 1200 /
	 * 20, matching the countdown's division by 20.
	 */
	public static final int SEALING_TICKS = 1200;
	/**
	 * Fraction of func_110138_aP that func_110143_aJ must not exceed; with func_110138_aP at 20
	 * the limit is 2.0.
	 */
	public static final float HEALTH_THRESHOLD = 0.1F;

	/**
	 * Root+silence source used for the extraction control.
	 */
	private static final String CONTROL_SOURCE = "uzumaki_chains_extraction";
	/**
	 * LinkedHashMap keeps onTick visiting targets in the order they were first tethered. An entry
	 * is removed together with its MOVEMENT entry once its list is empty.
	 */
	private static final Map<UUID, List<UzumakiJutsuEntities.UzumakiChainsEntity>> TETHERS = new LinkedHashMap<>();
	/**
	 * At most one ritual per target; the presence of a key is what isSealing reports and what
	 * makes attach reject new chains.
	 */
	private static final Map<UUID, Ritual> RITUALS = new HashMap<>();
	/**
	 * Last sampled position and time per target, from which pull derives the target's observed
	 * velocity.
	 */
	private static final Map<UUID, MotionSample> MOVEMENT = new HashMap<>();
	/**
	 * Holds a single marked target per thread; nested guards stack by remembering the previous
	 * value rather than keeping a list.
	 */
	private static final ThreadLocal<LivingEntity> NONLETHAL_TARGET = new ThreadLocal<>();

	private UzumakiChainsSealingSystem() {
	}

	public static boolean isSealing(LivingEntity target) {
		return target != null && RITUALS.containsKey(target.func_110124_au());
	}

	/**
	 * Removes a leftover Chains root/silence from a target that is no longer being
	 * sealed. Only the Chains source is removed.
	 */
	public static void clearOrphanedControl(LivingEntity target) {
		// A target still present in RITUALS keeps its control, so an active seal is never stripped
		// here.
		if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K
				|| isSealing(target))
			return;
		CombatControlStatusSystem.clearRootAndSilenceFrom(target, CONTROL_SOURCE);
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// Clears a Chains root/silence that the logging-in player carries without an active
		// ritual.
		clearOrphanedControl(event.getPlayer());
	}

	/**
	 * Checks that all four chains of the ritual on this target are still ready and
	 * live, and that the source is the ritual's first owner.
	 */
	public static boolean hasVerifiedSealingCohort(LivingEntity source,
			LivingEntity target) {
		Ritual ritual = target == null ? null : RITUALS.get(target.func_110124_au());
		// The source must be the very same object as owner 0, compared by reference, and the
		// cohort must hold exactly four chains.
		if (ritual == null || source != ritual.owners.get(0)
				|| ritual.chains.size() != 4)
			return false;
		for (UzumakiJutsuEntities.UzumakiChainsEntity chain : ritual.chains)
			if (!chain.isSealReady() || !chain.isLiveTether())
				return false;
		return true;
	}

	/**
	 * Whether a hit from the caster lands on a low-health player that is a valid
	 * Chains sealing candidate.
	 */
	public static boolean isLowHealthHuntHit(LivingEntity caster, LivingEntity target) {
		// Requires func_110143_aJ above zero and at most a tenth of func_110138_aP, so with
		// func_110138_aP 20 only values in (0, 2.0] pass before the hunt lookup runs.
		return caster instanceof ServerPlayerEntity && target instanceof ServerPlayerEntity
				&& target.func_110143_aJ() > 0.0F
				&& target.func_110143_aJ() <= target.func_110138_aP() * HEALTH_THRESHOLD
				&& TailedBeastHuntService.resolveChainsSealingCandidate(
						(ServerPlayerEntity) caster, (ServerPlayerEntity) target) != null;
	}

	/**
	 * Marks the target as nonlethal for the scope of the returned guard when
	 * requested or while it is being sealed.
	 */
	public static DamageGuard protectImpact(LivingEntity target, boolean nonlethal) {
		// Meant for try-with-resources: the guard is enabled when asked or when the target is
		// already sealing, and closing it restores the prior marker.
		return new DamageGuard(target, nonlethal || isSealing(target));
	}

	/**
	 * Scoped marker that makes {@link #softenSealingImpact} clamp damage to the
	 * target until closed, restoring the previous marker afterwards.
	 */
	public static final class DamageGuard implements AutoCloseable {
		/**
		 * Captured before any overwrite, so closing even a disabled guard puts back exactly what
		 * was there.
		 */
		private final LivingEntity previous;

		private DamageGuard(LivingEntity target, boolean enabled) {
			previous = NONLETHAL_TARGET.get();
			if (enabled)
				NONLETHAL_TARGET.set(target);
		}

		@Override
		public void close() {
			// remove() is used instead of set(null) when there was no earlier marker, which frees
			// this thread's slot.
			if (previous == null)
				NONLETHAL_TARGET.remove();
			else
				NONLETHAL_TARGET.set(previous);
		}
	}

	/**
	 * LOWEST priority runs after other handlers, so the clamp applies to the final amount. Damage
	 * is capped at min(0.1, 1% of func_110143_aJ): at 5 the cap is 0.05, at 50 it is 0.1. The
	 * target is matched by reference.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void softenSealingImpact(LivingDamageEvent event) {
		if (event.getEntityLiving() == NONLETHAL_TARGET.get() && event.getAmount() > 0.0F)
			event.setAmount(Math.min(event.getAmount(), Math.min(0.1F,
					event.getEntityLiving().func_110143_aJ() * 0.01F)));
	}

	/**
	 * computeIfAbsent creates the list before the ritual check, so a rejected chain can leave an
	 * empty list, which onTick later removes.
	 */
	public static void attach(UzumakiJutsuEntities.UzumakiChainsEntity chain,
			ServerPlayerEntity target) {
		List<UzumakiJutsuEntities.UzumakiChainsEntity> active = TETHERS
				.computeIfAbsent(target.func_110124_au(), key -> new ArrayList<>());
		if (RITUALS.containsKey(target.func_110124_au())) {
			chain.finishTether(false);
			return;
		}
		// One caster contributes at most one live tether; a newer one replaces the older.
		for (UzumakiJutsuEntities.UzumakiChainsEntity older : new ArrayList<>(active)) {
			// Owners are compared by UUID. The copied list allows removal while looping.
			if (older != chain && chain.getJutsuOwnerUuid().equals(older.getJutsuOwnerUuid())) {
				active.remove(older);
				older.finishTether(false, false);
			}
		}
		// Guards against the same chain being listed twice when attach is called again for it.
		if (!active.contains(chain))
			active.add(chain);
		// putIfAbsent keeps the earliest sample, so an existing sample is not reset by a second
		// chain.
		MOVEMENT.putIfAbsent(target.func_110124_au(), new MotionSample(target));
		tryBegin(target, active);
	}

	/**
	 * Drops the chain from its target's list and aborts the target's ritual only if this chain
	 * belongs to that ritual's cohort.
	 */
	public static void detached(UzumakiJutsuEntities.UzumakiChainsEntity chain) {
		LivingEntity target = chain.getTargetLiving();
		if (target == null)
			return;
		UUID id = target.func_110124_au();
		List<UzumakiJutsuEntities.UzumakiChainsEntity> active = TETHERS.get(id);
		if (active != null)
			active.remove(chain);
		Ritual ritual = RITUALS.get(id);
		if (ritual != null && ritual.chains.contains(chain))
			abort(ritual);
	}

	/**
	 * The cohort is taken in list order, skipping chains that are not ready or live, that have no
	 * candidate, or whose huntId differs from the first accepted candidate's. For example, with
	 * A(hunt 1), B(hunt 2), C(1), D(1), E(1), the cohort is A, C, D, E, and B is released later
	 * on.
	 */
	private static void tryBegin(ServerPlayerEntity target,
			List<UzumakiJutsuEntities.UzumakiChainsEntity> active) {
		if (isSealing(target) || target.func_110143_aJ() > target.func_110138_aP() * HEALTH_THRESHOLD)
			return;
		List<UzumakiJutsuEntities.UzumakiChainsEntity> cohort = new ArrayList<>();
		List<ServerPlayerEntity> owners = new ArrayList<>();
		TailedBeastHuntService.ChainsSealingCandidate candidate = null;
		for (UzumakiJutsuEntities.UzumakiChainsEntity chain : active) {
			if (!chain.isSealReady() || !chain.isLiveTether())
				continue;
			ServerPlayerEntity owner = chain.getOwnerPlayer();
			TailedBeastHuntService.ChainsSealingCandidate next = TailedBeastHuntService
			.resolveChainsSealingCandidate(owner, target);
			if (next == null || (candidate != null && !candidate.huntId.equals(next.huntId)))
				continue;
			candidate = next;
			cohort.add(chain);
			owners.add(owner);
			if (cohort.size() == 4)
				break;
		}
		// Nothing is recorded unless there are exactly four chains and the hunt service accepts
		// the start.
		if (cohort.size() != 4
				|| !TailedBeastHuntService.beginChainsSealing(candidate, target, owners))
			return;
		// The ritual is registered before control is requested, which is why the failure branch
		// below must remove it again.
		Ritual ritual = new Ritual(candidate, target, cohort, owners);
		RITUALS.put(target.func_110124_au(), ritual);
		// Owner 0 becomes the control owner that tickRitual, clearControl and
		// hasVerifiedSealingCohort all check against.
		if (!CombatControlStatusSystem.tryRootAndSilenceFromVerifiedChainsCohort(
				owners.get(0), target, SEALING_TICKS + 2, target.func_213303_ch(),
				CONTROL_SOURCE)) {
			// Control could not be applied: roll back the ritual and release the cohort.
			RITUALS.remove(target.func_110124_au());
			TailedBeastHuntService.cancelChainsSealing(candidate, target);
			for (UzumakiJutsuEntities.UzumakiChainsEntity chain : cohort)
				chain.finishTether(false);
			return;
		}
		for (UzumakiJutsuEntities.UzumakiChainsEntity chain : cohort)
			chain.beginSealing(candidate.beastId);
		// Tethers outside the cohort are released so that only the four ritual chains remain on
		// the target.
		for (UzumakiJutsuEntities.UzumakiChainsEntity extra : new ArrayList<>(active))
			if (!cohort.contains(extra))
				extra.finishTether(false);
		announce(ritual, "Four Uzumaki Chains locked. Maintain all four tethers for "
				+ "60 seconds to extract the beast.");
	}

	@SubscribeEvent
	public static void onTick(TickEvent.ServerTickEvent event) {
		// Running only in the END phase makes this happen once per server tick.
		if (event.phase != TickEvent.Phase.END)
			return;
		// Iterates a snapshot because entries are removed from TETHERS inside the loop.
		for (Map.Entry<UUID, List<UzumakiJutsuEntities.UzumakiChainsEntity>> entry : new ArrayList<>(
				TETHERS
				.entrySet())) {
			List<UzumakiJutsuEntities.UzumakiChainsEntity> active = entry.getValue();
			for (UzumakiJutsuEntities.UzumakiChainsEntity chain : new ArrayList<>(active))
				if (!chain.isLiveTether()) {
					active.remove(chain);
					chain.finishTether(false);
				}
			Ritual ritual = RITUALS.get(entry.getKey());
			if (ritual != null)
				tickRitual(ritual);
			else if (!active.isEmpty()
					&& active.get(0).getTargetLiving() instanceof ServerPlayerEntity) {
				ServerPlayerEntity target = (ServerPlayerEntity) active.get(0).getTargetLiving();
				tryBegin(target, active);
				if (!isSealing(target))
					pull(target, active);
			}
			if (active.isEmpty()) {
				TETHERS.remove(entry.getKey());
				MOVEMENT.remove(entry.getKey());
			}
		}
	}

	/**
	 * The sample is updated on every call, even when the target is rooted or stunned, so the next
	 * observed velocity spans only the ticks since this call.
	 */
	private static void pull(ServerPlayerEntity target,
			List<UzumakiJutsuEntities.UzumakiChainsEntity> active) {
		MotionSample sample = MOVEMENT.computeIfAbsent(target.func_110124_au(),
				key -> new MotionSample(target));
		long now = target.field_70170_p.func_82737_E();
		Vector3d observed = NamikazeKunaiHomingGeometry.observedVelocity(sample.position,
				target.func_213303_ch(), now - sample.tick);
		sample.position = target.func_213303_ch();
		sample.tick = now;
		if (CombatControlStatusSystem.isMovementRooted(target)
				|| CombatControlStatusSystem.isFullyStunned(target))
			return;
		List<UzumakiJutsuEntities.UzumakiChainsEntity> pulling = new ArrayList<>();
		// Only chains in state 5 pull. Each one adds a pullImpulse toward its owner, computed with
		// the number of pulling chains, and the sum passes through packetSafeMotion before being
		// applied.
		for (UzumakiJutsuEntities.UzumakiChainsEntity chain : active)
			if (chain.getState() == 5)
				pulling.add(chain);
		if (pulling.isEmpty())
			return;
		double speed = target.func_233637_b_(Attributes.field_233821_d_);
		Vector3d impulse = Vector3d.field_186680_a;
		for (UzumakiJutsuEntities.UzumakiChainsEntity chain : pulling)
			impulse = impulse.func_178787_e(UzumakiChainsLassoGeometry.pullImpulse(target.func_213303_ch(),
					chain.getOwnerLiving().func_213303_ch(), observed, speed, pulling.size()));
		target.func_213317_d(UzumakiChainsLassoGeometry.packetSafeMotion(target.func_213322_ci(),
				impulse));
		target.field_70133_I = true;
	}

	/**
	 * Aborts when hunt validation fails, when the control from owner 0 is no longer in place, or
	 * when any chain is dead or not in state 6.
	 */
	private static void tickRitual(Ritual ritual) {
		if (!TailedBeastHuntService.validateChainsSealingParticipants(ritual.candidate,
				ritual.target, ritual.owners)
				|| !CombatControlStatusSystem.isRootAndSilenceRefreshFrom(
						ritual.owners.get(0), ritual.target, CONTROL_SOURCE)) {
			abort(ritual);
			return;
		}
		for (UzumakiJutsuEntities.UzumakiChainsEntity chain : ritual.chains)
			if (!chain.isLiveTether() || chain.getState() != 6) {
				abort(ritual);
				return;
			}
		int remaining = TailedBeastHuntService
				.getChainsSealingRemainingTicks(ritual.candidate, ritual.target);
		if (remaining > 0) {
			// Announces only on whole seconds: at 1200 remaining it prints (1200 + 19) / 20 = 60s,
			// and at 1190 nothing is printed.
			if (remaining % 20 == 0)
				announce(ritual, "Beast extraction: "
						+ ((remaining + 19) / 20) + "s remaining.");
			return;
		}
		if (!TailedBeastHuntService.completeChainsSealing(ritual.candidate, ritual.target,
				ritual.owners)) {
			abort(ritual);
			return;
		}
		// Removing the ritual first makes any later abort on it return at its null check, and
		// makes detached find no ritual for this target.
		RITUALS.remove(ritual.target.func_110124_au());
		clearControl(ritual);
		TailedBeastModeSystem.forceEndUnless(ritual.target, "");
		for (UzumakiJutsuEntities.UzumakiChainsEntity chain : ritual.chains)
			chain.finishTether(true);
	}

	/**
	 * Idempotent: the remove result guards against a second rollback or announcement for the same
	 * ritual.
	 */
	private static void abort(Ritual ritual) {
		if (RITUALS.remove(ritual.target.func_110124_au()) == null)
			return;
		TailedBeastHuntService.cancelChainsSealing(ritual.candidate, ritual.target);
		clearControl(ritual);
		for (UzumakiJutsuEntities.UzumakiChainsEntity chain : ritual.chains)
			chain.finishTether(false);
		announce(ritual, "Beast extraction interrupted. The jinchuriki retains the beast.");
	}

	/**
	 * Clears by owner 0's UUID plus source, which is narrower than clearOrphanedControl's
	 * source-only clear.
	 */
	private static void clearControl(Ritual ritual) {
		CombatControlStatusSystem.clearRootAndSilenceFrom(ritual.target,
				ritual.owners.get(0).func_110124_au(), CONTROL_SOURCE);
	}

	private static void announce(Ritual ritual, String text) {
		ritual.target.func_146105_b(new StringTextComponent(text), true);
		for (ServerPlayerEntity owner : ritual.owners)
			owner.func_146105_b(new StringTextComponent(text), true);
	}

	@SubscribeEvent
	public static void stopping(FMLServerStoppingEvent event) {
		// Rituals are aborted from a copy because abort removes them from RITUALS; every remaining
		// tether is then finished before both maps are emptied.
		for (Ritual ritual : new ArrayList<>(RITUALS.values()))
			abort(ritual);
		for (List<UzumakiJutsuEntities.UzumakiChainsEntity> active : new ArrayList<>(
				TETHERS.values()))
			for (UzumakiJutsuEntities.UzumakiChainsEntity chain : new ArrayList<>(active))
				chain.finishTether(false);
		TETHERS.clear();
		MOVEMENT.clear();
		NONLETHAL_TARGET.remove();
	}

	private static final class MotionSample {
		Vector3d position;
		long tick;

		MotionSample(ServerPlayerEntity target) {
			position = target.func_213303_ch();
			tick = target.field_70170_p.func_82737_E();
		}
	}

	/**
	 * chains and owners are parallel by index, since tryBegin adds to both together. The
	 * constructor copies both lists so that later edits to tryBegin's lists cannot alter the
	 * ritual.
	 */
	private static final class Ritual {
		final TailedBeastHuntService.ChainsSealingCandidate candidate;
		final ServerPlayerEntity target;
		final List<UzumakiJutsuEntities.UzumakiChainsEntity> chains;
		final List<ServerPlayerEntity> owners;

		Ritual(TailedBeastHuntService.ChainsSealingCandidate candidate,
				ServerPlayerEntity target,
				List<UzumakiJutsuEntities.UzumakiChainsEntity> chains,
				List<ServerPlayerEntity> owners) {
			this.candidate = candidate;
			this.target = target;
			this.chains = new ArrayList<>(chains);
			this.owners = new ArrayList<>(owners);
		}
	}
}
