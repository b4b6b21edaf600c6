/*
 * beginHit/endHit and beginEpicFightPhase/endEpicFightPhase are called in pairs around an attack.
 * Each begin pushes a scope that snapshots the attacker, the tick and the weapon that progress
 * should go to. recordCanonicalDeath and recordScopedDeath search those scopes and credit a kill
 * through LegendaryWeaponProgression.recordQualifyingKill, then synchronizeProgressionOutcome
 * pushes any change to the client. Pending deaths are kept in a lock-guarded map keyed by attacker
 * UUID, and they can be cleared for every player by expirePendingDeaths or for one player by
 * clear.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;
import net.minecraft.world.World;

/**
 * Credits legendary weapon kills to the weapon that caused them.
 *
 * Item hits and Epic Fight phases are tracked on nested per-thread stacks, so
 * an inner hit never consumes an outer one. Credit is granted only while the
 * weapon is still held and equal to its pre-hit snapshot. Deaths reported
 * outside any active scope are held as pending and credited by the next hit
 * on the same target within the same world and game tick.
 */
public final class LegendaryWeaponKillTracker {
	/**
	 * Shared by all threads and guarded by synchronizing on the map itself. Each list is pruned
	 * whenever a death is added, so it only holds deaths from one world and one tick.
	 */
	private static final Map<UUID, List<PendingDeath>> PENDING_DEATHS =
			new HashMap<>();

	/**
	 * The newest hit is at the head. endHit only pops the head when it matches the call.
	 */
	private static final ThreadLocal<Deque<HitScope>> ACTIVE_ITEM_HITS =
			new ThreadLocal<Deque<HitScope>>() {
				@Override
				protected Deque<HitScope> initialValue() {
					return new ArrayDeque<>();
				}
			};

	/**
	 * Works like ACTIVE_ITEM_HITS, but for Epic Fight phases, which are matched by player and hand
	 * instead of by target.
	 */
	private static final ThreadLocal<Deque<EpicFightPhaseScope>>
			ACTIVE_EPIC_FIGHT_PHASES =
			new ThreadLocal<Deque<EpicFightPhaseScope>>() {
				@Override
				protected Deque<EpicFightPhaseScope> initialValue() {
					return new ArrayDeque<>();
				}
			};

	private LegendaryWeaponKillTracker() {
	}

	public static void beginHit(
			ItemStack invocationWeapon,
			LivingEntity target,
			PlayerEntity attacker
	) {
		// Only server-side player attacks are tracked. endHit applies the same filter, so every
		// push has a matching pop.
		if (!(attacker instanceof ServerPlayerEntity)
				|| target == null
				|| target.field_70170_p == null
				|| target.field_70170_p.field_72995_K) {
			return;
		}

		ServerPlayerEntity serverAttacker = (ServerPlayerEntity) attacker;
		// Any pending death is consumed before the scope is pushed and then credited through
		// creditOnce. That uses up the scope's single credit, so a death reported later in the
		// same hit is not counted again. Example: target dies at tick 100 with no scope open, then
		// a hit on it at tick 100 credits that kill.
		boolean pendingDeath = consumePendingDeath(serverAttacker, target);
		HitScope scope = new HitScope(
				serverAttacker,
				target,
				invocationWeapon,
				resolveProgressionWeapon(serverAttacker, invocationWeapon)
		);
		ACTIVE_ITEM_HITS.get().push(scope);
		if (pendingDeath) {
			scope.creditOnce();
		}
	}

	public static void endHit(
			ItemStack invocationWeapon,
			LivingEntity target,
			PlayerEntity attacker
	) {
		if (!(attacker instanceof ServerPlayerEntity)
				|| target == null
				|| target.field_70170_p == null
				|| target.field_70170_p.field_72995_K) {
			return;
		}

		Deque<HitScope> scopes = ACTIVE_ITEM_HITS.get();
		if (scopes.isEmpty()) {
			// Removing the deque leaves an idle thread holding no state; the next get() creates a
			// fresh one.
			ACTIVE_ITEM_HITS.remove();
			return;
		}

		HitScope scope = scopes.peek();
		// If the head belongs to a different call, the whole stack is dropped instead of popping
		// an unrelated scope.
		if (!scope.matchesInvocation(
				(ServerPlayerEntity) attacker,
				target,
				invocationWeapon
		)) {
			scopes.clear();
			ACTIVE_ITEM_HITS.remove();
			return;
		}

		scopes.pop();
		if (scopes.isEmpty()) {
			ACTIVE_ITEM_HITS.remove();
		}
	}

	public static void beginEpicFightPhase(LivingEntity attacker, Hand hand) {
		if (!(attacker instanceof ServerPlayerEntity)
				|| hand == null
				|| attacker.field_70170_p == null
				|| attacker.field_70170_p.field_72995_K) {
			return;
		}

		ServerPlayerEntity player = (ServerPlayerEntity) attacker;
		// The stack now in that hand becomes the invocation weapon. creditVictim later requires
		// that exact stack object to still be in that hand.
		ItemStack invocationWeapon = player.func_184586_b(hand);
		ACTIVE_EPIC_FIGHT_PHASES.get().push(
				new EpicFightPhaseScope(
						player,
						hand,
						invocationWeapon,
						resolveProgressionWeapon(player, invocationWeapon)
				)
		);
	}

	public static void endEpicFightPhase(LivingEntity attacker, Hand hand) {
		if (!(attacker instanceof ServerPlayerEntity) || hand == null) {
			return;
		}

		Deque<EpicFightPhaseScope> scopes = ACTIVE_EPIC_FIGHT_PHASES.get();
		if (scopes.isEmpty()) {
			ACTIVE_EPIC_FIGHT_PHASES.remove();
			return;
		}

		EpicFightPhaseScope scope = scopes.peek();
		if (!scope.matchesInvocation((ServerPlayerEntity) attacker, hand)) {
			scopes.clear();
			ACTIVE_EPIC_FIGHT_PHASES.remove();
			return;
		}

		scopes.pop();
		if (scopes.isEmpty()) {
			ACTIVE_EPIC_FIGHT_PHASES.remove();
		}
	}

	/**
	 * Records a death attributed to the attacker. It is credited to a matching
	 * active item hit, otherwise to an active Epic Fight phase, otherwise kept
	 * as pending for the current tick.
	 */
	public static void recordCanonicalDeath(
			ServerPlayerEntity attacker,
			LivingEntity victim
	) {
		if (!isServerPair(attacker, victim)) {
			return;
		}

		// An item hit on this exact victim takes precedence over a phase, which is matched by
		// attacker alone.
		HitScope itemHit = findActiveItemHit(attacker, victim);
		if (itemHit != null) {
			itemHit.creditOnce();
			return;
		}

		EpicFightPhaseScope epicFightPhase = findActiveEpicFightPhase(attacker);
		if (epicFightPhase != null) {
			epicFightPhase.creditVictim(victim);
			return;
		}

		// The constructor records world, entity id and tick now, so this death can only be claimed
		// by a hit in the same world and tick.
		PendingDeath pending = new PendingDeath(victim);
		synchronized (PENDING_DEATHS) {
			List<PendingDeath> deaths = PENDING_DEATHS.get(attacker.func_110124_au());
			if (deaths == null) {
				deaths = new ArrayList<>();
				PENDING_DEATHS.put(attacker.func_110124_au(), deaths);
			}

			// Pruning against the new death's world and tick drops everything older. Repeated
			// deaths of the same victim are kept, and each later hit consumes one.
			prunePendingDeaths(deaths, victim.field_70170_p, pending.gameTime);
			deaths.add(pending);
		}
	}

	/**
	 * Credits the first active item hit whose target is the victim. Only target
	 * identity and unchanged world and game time are revalidated here.
	 */
	public static void recordScopedDeath(LivingEntity victim) {
		if (victim == null
				|| victim.field_70170_p == null
				|| victim.field_70170_p.field_72995_K) {
			return;
		}

		Deque<HitScope> scopes = ACTIVE_ITEM_HITS.get();
		if (scopes.isEmpty()) {
			ACTIVE_ITEM_HITS.remove();
			return;
		}

		// Iteration runs from newest to oldest and ignores the attacker, so the innermost scope
		// targeting this victim gets the credit.
		for (HitScope scope : scopes) {
			if (scope.matchesVictim(victim)) {
				scope.creditOnce();
				return;
			}
		}
	}

	/**
	 * Drops every pending death for all players.
	 */
	public static void expirePendingDeaths() {
		synchronized (PENDING_DEATHS) {
			PENDING_DEATHS.clear();
		}
	}

	/**
	 * Only this player's pending deaths are removed; scopes on the thread stacks are not touched.
	 */
	public static void clear(ServerPlayerEntity player) {
		if (player == null) {
			return;
		}

		synchronized (PENDING_DEATHS) {
			PENDING_DEATHS.remove(player.func_110124_au());
		}
	}

	private static boolean consumePendingDeath(
			ServerPlayerEntity attacker,
			LivingEntity target
	) {
		synchronized (PENDING_DEATHS) {
			List<PendingDeath> deaths = PENDING_DEATHS.get(attacker.func_110124_au());
			if (deaths == null) {
				return false;
			}

			// Entries from another world or tick are removed during the scan. Only the first entry
			// with the target's entity id is consumed. Example: two pending deaths of entity 42
			// this tick, and one hit consumes one of them, leaving the other for a second hit.
			long gameTime = target.field_70170_p.func_82737_E();
			boolean matched = false;
			Iterator<PendingDeath> iterator = deaths.iterator();

			while (iterator.hasNext()) {
				PendingDeath death = iterator.next();
				if (!death.isCurrent(target.field_70170_p, gameTime)) {
					iterator.remove();
					continue;
				}

				if (!matched && death.victimId == target.func_145782_y()) {
					iterator.remove();
					matched = true;
				}
			}

			// Empty lists are removed so the map keeps no entries for players with nothing
			// pending.
			if (deaths.isEmpty()) {
				PENDING_DEATHS.remove(attacker.func_110124_au());
			}
			return matched;
		}
	}

	private static void prunePendingDeaths(
			List<PendingDeath> deaths,
			World world,
			long gameTime
	) {
		Iterator<PendingDeath> iterator = deaths.iterator();

		while (iterator.hasNext()) {
			if (!iterator.next().isCurrent(world, gameTime)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Returns the invoked stack if it is legendary or a temporary combat form;
	 * for a virtual companion held in the off hand, the matching legendary main
	 * hand stack; otherwise an empty stack.
	 */
	private static ItemStack resolveProgressionWeapon(
			ServerPlayerEntity attacker,
			ItemStack invocationWeapon
	) {
		if (LegendaryWeaponProgression.isLegendaryWeapon(invocationWeapon)
				|| LegendaryWeaponRegistry.isTemporaryCombatForm(
				invocationWeapon
		)) {
			return invocationWeapon;
		}

		// A virtual companion only counts when it is the exact off-hand stack object. Its progress
		// then goes to a legendary or temporary-form main-hand stack of the same item; anything
		// else gives an empty stack.
		if (!LegendaryWeaponRegistry.isVirtualCompanion(invocationWeapon)
				|| attacker.func_184592_cb() != invocationWeapon) {
			return ItemStack.field_190927_a;
		}

		ItemStack mainHand = attacker.func_184614_ca();
		return (LegendaryWeaponProgression.isLegendaryWeapon(mainHand)
				|| LegendaryWeaponRegistry.isTemporaryCombatForm(mainHand))
				&& mainHand.func_77973_b() == invocationWeapon.func_77973_b()
				? mainHand
				: ItemStack.field_190927_a;
	}

	private static HitScope findActiveItemHit(
			ServerPlayerEntity attacker,
			LivingEntity victim
	) {
		Deque<HitScope> scopes = ACTIVE_ITEM_HITS.get();
		if (scopes.isEmpty()) {
			ACTIVE_ITEM_HITS.remove();
			return null;
		}
		for (HitScope scope : scopes) {
			if (scope.matches(attacker, victim)) {
				return scope;
			}
		}
		return null;
	}

	private static EpicFightPhaseScope findActiveEpicFightPhase(
			ServerPlayerEntity attacker
	) {
		Deque<EpicFightPhaseScope> scopes =
				ACTIVE_EPIC_FIGHT_PHASES.get();
		if (scopes.isEmpty()) {
			ACTIVE_EPIC_FIGHT_PHASES.remove();
			return null;
		}

		for (EpicFightPhaseScope scope : scopes) {
			if (scope.matchesAttacker(attacker)) {
				return scope;
			}
		}
		return null;
	}

	private static boolean isServerPair(
			ServerPlayerEntity attacker,
			LivingEntity victim
	) {
		return attacker != null
				&& victim != null
				&& attacker != victim
				&& victim.field_70170_p != null
				&& !victim.field_70170_p.field_72995_K
				&& attacker.field_70170_p == victim.field_70170_p;
	}

	private static boolean isUnchangedHeldWeapon(
			ServerPlayerEntity attacker,
			ItemStack weapon,
			ItemStack expectedWeapon
	) {
		// An empty progression weapon always fails, so hits with non-legendary items credit
		// nothing. The weapon must still be in either hand as the same object and still equal the
		// snapshot copy, so a stack changed since the snapshot is not credited.
		return weapon != null
				&& !weapon.func_190926_b()
				&& expectedWeapon != null
				&& !expectedWeapon.func_190926_b()
				&& (LegendaryWeaponProgression.isLegendaryWeapon(weapon)
				|| LegendaryWeaponRegistry.isTemporaryCombatForm(weapon))
				&& ItemStack.func_77989_b(weapon, expectedWeapon)
				&& (attacker.func_184614_ca() == weapon
				|| attacker.func_184592_cb() == weapon);
	}

	/**
	 * After a recorded kill, marks the player's inventory dirty and pushes the
	 * open container's changes to the client.
	 */
	private static void synchronizeProgressionOutcome(
			ServerPlayerEntity attacker,
			LegendaryWeaponProgression.KillOutcome outcome
	) {
		// An IGNORED outcome skips the inventory update and the client sync.
		if (outcome == LegendaryWeaponProgression.KillOutcome.IGNORED) {
			return;
		}

		attacker.field_71071_by.func_70296_d();
		if (attacker.field_71070_bA != null) {
			attacker.field_71070_bA.func_75142_b();
		}
	}

	private static final class PendingDeath {
		private final World world;
		/**
		 * Holds the entity id rather than the entity, and consumePendingDeath compares against
		 * this id.
		 */
		private final int victimId;
		private final long gameTime;

		private PendingDeath(LivingEntity victim) {
			this.world = victim.field_70170_p;
			this.victimId = victim.func_145782_y();
			this.gameTime = victim.field_70170_p.func_82737_E();
		}

		private boolean isCurrent(World world, long gameTime) {
			return this.world == world && this.gameTime == gameTime;
		}
	}

	private static final class HitScope {
		private final ServerPlayerEntity attacker;
		private final LivingEntity target;
		private final long gameTime;
		private final ItemStack invocationWeapon;
		private final ItemStack progressionWeapon;
		/**
		 * This copy is never refreshed, because a HitScope credits at most once.
		 */
		private final ItemStack expectedWeapon;
		private boolean handledDeath;

		private HitScope(
				ServerPlayerEntity attacker,
				LivingEntity target,
				ItemStack invocationWeapon,
				ItemStack progressionWeapon
		) {
			this.attacker = attacker;
			this.target = target;
			// The tick is read from the target's world. matchesVictim later requires the victim to
			// be in the attacker's world at this same tick.
			this.gameTime = target.field_70170_p.func_82737_E();
			this.invocationWeapon = invocationWeapon == null
					? ItemStack.field_190927_a
					: invocationWeapon;
			this.progressionWeapon = progressionWeapon == null
					? ItemStack.field_190927_a
					: progressionWeapon;
			// An empty progression weapon gives an empty snapshot, which makes creditOnce a no-op.
			this.expectedWeapon = this.progressionWeapon.func_190926_b()
					? ItemStack.field_190927_a
					: this.progressionWeapon.func_77946_l();
		}

		private boolean matchesInvocation(
				ServerPlayerEntity attacker,
				LivingEntity target,
				ItemStack invocationWeapon
		) {
			// All three are compared by object identity, so an equal but different stack does not
			// match.
			return this.attacker == attacker
					&& this.target == target
					&& this.invocationWeapon == invocationWeapon;
		}

		private boolean matches(ServerPlayerEntity attacker, LivingEntity victim) {
			return this.attacker == attacker && matchesVictim(victim);
		}

		private boolean matchesVictim(LivingEntity victim) {
			return target == victim
					&& victim != null
					&& victim.field_70170_p == attacker.field_70170_p
					&& victim.field_70170_p.func_82737_E() == gameTime;
		}

		private void creditOnce() {
			if (handledDeath) {
				return;
			}
			// The flag is set before the weapon check, so a failed check still uses up the scope's
			// one credit.
			handledDeath = true;
			if (!isUnchangedHeldWeapon(
					attacker,
					progressionWeapon,
					expectedWeapon
			)) {
				return;
			}
			synchronizeProgressionOutcome(
					attacker,
					LegendaryWeaponProgression
							.recordQualifyingKill(progressionWeapon)
			);
		}
	}

	private static final class EpicFightPhaseScope {
		private final ServerPlayerEntity attacker;
		private final Hand hand;
		private final World world;
		private final long gameTime;
		private final ItemStack invocationWeapon;
		private final ItemStack progressionWeapon;
		/**
		 * Entity ids already credited in this phase; each victim is counted at most once.
		 */
		private final Set<Integer> handledVictims = new HashSet<>();
		/**
		 * Not final: it is re-copied after each credited kill. If recordQualifyingKill changes the
		 * stack, the new copy keeps later victims in the same phase creditable.
		 */
		private ItemStack expectedWeapon;

		private EpicFightPhaseScope(
				ServerPlayerEntity attacker,
				Hand hand,
				ItemStack invocationWeapon,
				ItemStack progressionWeapon
		) {
			this.attacker = attacker;
			this.hand = hand;
			this.world = attacker.field_70170_p;
			this.gameTime = attacker.field_70170_p.func_82737_E();
			this.invocationWeapon = invocationWeapon == null
					? ItemStack.field_190927_a
					: invocationWeapon;
			this.progressionWeapon = progressionWeapon == null
					? ItemStack.field_190927_a
					: progressionWeapon;
			this.expectedWeapon = this.progressionWeapon.func_190926_b()
					? ItemStack.field_190927_a
					: this.progressionWeapon.func_77946_l();
		}

		private boolean matchesInvocation(
				ServerPlayerEntity attacker,
				Hand hand
		) {
			return this.attacker == attacker && this.hand == hand;
		}

		private boolean matchesAttacker(ServerPlayerEntity attacker) {
			return this.attacker == attacker
					&& world == attacker.field_70170_p
					&& gameTime == attacker.field_70170_p.func_82737_E();
		}

		private void creditVictim(LivingEntity victim) {
			// The phase must still be in its starting world and tick, and that hand must still
			// hold the exact stack the phase began with. The victim id is recorded before the
			// weapon check, so a victim rejected by that check is not retried within the phase.
			if (victim == null
					|| !matchesAttacker(attacker)
					|| attacker.func_184586_b(hand) != invocationWeapon
					|| !handledVictims.add(victim.func_145782_y())
					|| !isUnchangedHeldWeapon(
					attacker,
					progressionWeapon,
					expectedWeapon
			)) {
				return;
			}

			LegendaryWeaponProgression.KillOutcome outcome =
					LegendaryWeaponProgression.recordQualifyingKill(
							progressionWeapon
					);
			expectedWeapon = progressionWeapon.func_77946_l();

			synchronizeProgressionOutcome(attacker, outcome);
		}
	}
}
