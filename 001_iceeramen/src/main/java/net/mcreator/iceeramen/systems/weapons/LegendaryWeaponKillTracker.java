/*
 * Credits a server player's kills to the Legendary weapon involved by matching each death against
 * per-thread stacks of open scopes. beginHit/endHit bracket an item hit on one target, and
 * beginEpicFightPhase/endEpicFightPhase bracket an attack phase for one hand. recordCanonicalDeath
 * tries a matching item hit first, then a phase. Otherwise it stores the death in a shared map
 * keyed by player UUID, where a later beginHit on the same target at the same game time consumes
 * it. Begin and end calls must nest in order on one thread, because an out-of-order end clears
 * that thread's whole stack. A credit reaches LegendaryWeaponProgression.recordQualifyingKill only
 * if the stack still passes isUnchangedHeldWeapon.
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
 * Server-side tracker that credits player kills to the Legendary Weapon that made them. A kill is
 * credited inside an active item-hit or Epic Fight phase scope; a death recorded outside any scope is
 * kept as pending for the same game tick so that a hit scope opened afterwards can still claim it.
 */
public final class LegendaryWeaponKillTracker {
    /**
     * Shared across threads, so every access happens inside synchronized(PENDING_DEATHS). Stale
     * entries for a player are pruned only when that player gets a new death or a hit consumes
     * one; expirePendingDeaths drops them all at once.
     */
    private static final Map<UUID, List<PendingDeath>> PENDING_DEATHS =
            new HashMap<UUID, List<PendingDeath>>();

    /**
     * Per-thread stack of open item hits with the newest scope at the head, so nested hits unwind
     * with peek/pop. Callers invoke remove() whenever the stack is empty, which discards this
     * thread's deque.
     */
    private static final ThreadLocal<Deque<HitScope>> ACTIVE_ITEM_HITS = new ThreadLocal<Deque<HitScope>>() {
        @Override
        protected Deque<HitScope> initialValue() {
            return new ArrayDeque<HitScope>();
        }
    };

    /**
     * Same stacking scheme as ACTIVE_ITEM_HITS, for attack phases matched by attacker and hand.
     */
    private static final ThreadLocal<Deque<EpicFightPhaseScope>> ACTIVE_EPIC_FIGHT_PHASES =
            new ThreadLocal<Deque<EpicFightPhaseScope>>() {
        @Override
        protected Deque<EpicFightPhaseScope> initialValue() {
            return new ArrayDeque<EpicFightPhaseScope>();
        }
    };

    private LegendaryWeaponKillTracker() {}

    /**
     * The guard here is the same one endHit uses, so an ignored attacker or target never pushes a
     * scope and never tries to pop one.
     */
    public static void beginHit(ItemStack invocationWeapon, LivingEntity target, PlayerEntity attacker) {
        if (!(attacker instanceof ServerPlayerEntity) || target == null || target.field_70170_p == null
                || target.field_70170_p.field_72995_K)
            return;
        ServerPlayerEntity serverAttacker = (ServerPlayerEntity) attacker;
        // A death of this target already recorded in this tick is credited to the new scope.
        boolean pendingDeath = consumePendingDeath(serverAttacker, target);
        // The scope is pushed before the pending death is credited, so creditOnce marks it handled
        // and later deaths of this target inside the same scope add nothing.
        HitScope scope = new HitScope(serverAttacker, target, invocationWeapon,
                resolveProgressionWeapon(serverAttacker, invocationWeapon));
        ACTIVE_ITEM_HITS.get().push(scope);
        if (pendingDeath) scope.creditOnce();
    }

    /**
     * Pops only when the head scope was opened with the same attacker, target and weapon stack,
     * all compared by identity (==), not equality.
     */
    public static void endHit(ItemStack invocationWeapon, LivingEntity target, PlayerEntity attacker) {
        if (!(attacker instanceof ServerPlayerEntity) || target == null || target.field_70170_p == null
                || target.field_70170_p.field_72995_K)
            return;
        Deque<HitScope> scopes = ACTIVE_ITEM_HITS.get();
        // An end call with nothing open just discards the thread's empty deque.
        if (scopes.isEmpty()) {
            ACTIVE_ITEM_HITS.remove();
            return;
        }
        HitScope scope = scopes.peek();
        if (!scope.matchesInvocation((ServerPlayerEntity) attacker, target, invocationWeapon)) {
            // Scopes did not unwind in order. Drop only this thread's scopes rather than letting a later
            // kill borrow stale provenance.
            scopes.clear();
            ACTIVE_ITEM_HITS.remove();
            return;
        }

        scopes.pop();
        if (scopes.isEmpty()) ACTIVE_ITEM_HITS.remove();
    }

    /** Start a scope for an Epic Fight attack phase made with the item in the given hand. */
    public static void beginEpicFightPhase(LivingEntity attacker, Hand hand) {
        // The stack in the hand is captured at phase start, and creditVictim later requires that
        // same object to still be in that hand.
        if (!(attacker instanceof ServerPlayerEntity) || hand == null || attacker.field_70170_p == null
                || attacker.field_70170_p.field_72995_K)
            return;
        ServerPlayerEntity player = (ServerPlayerEntity) attacker;
        ItemStack invocationWeapon = player.func_184586_b(hand);
        ACTIVE_EPIC_FIGHT_PHASES.get().push(new EpicFightPhaseScope(player, hand, invocationWeapon,
                resolveProgressionWeapon(player, invocationWeapon)));
    }

    /**
     * Unlike beginEpicFightPhase, this has no world check, so whether it pops depends only on
     * attacker and hand matching the head scope.
     */
    public static void endEpicFightPhase(LivingEntity attacker, Hand hand) {
        if (!(attacker instanceof ServerPlayerEntity) || hand == null) return;
        Deque<EpicFightPhaseScope> scopes = ACTIVE_EPIC_FIGHT_PHASES.get();
        if (scopes.isEmpty()) {
            ACTIVE_EPIC_FIGHT_PHASES.remove();
            return;
        }
        EpicFightPhaseScope scope = scopes.peek();
        // A mismatch clears this thread's whole phase stack, as endHit does for hits.
        if (!scope.matchesInvocation((ServerPlayerEntity) attacker, hand)) {
            scopes.clear();
            ACTIVE_EPIC_FIGHT_PHASES.remove();
            return;
        }
        scopes.pop();
        if (scopes.isEmpty()) ACTIVE_EPIC_FIGHT_PHASES.remove();
    }

    /**
     * Record a death caused by the player: credit a matching active item hit or Epic Fight phase, or
     * otherwise keep it pending for the current tick.
     */
    public static void recordCanonicalDeath(ServerPlayerEntity attacker, LivingEntity victim) {
        // Rejects null arguments, self-kills, a victim in a different world from the attacker, and
        // a victim whose world has field_72995_K set.
        if (!isServerPair(attacker, victim)) return;
        // Item hits take priority: a death inside both a matching hit and a phase is credited only
        // to the hit scope.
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
        // Example: a death stored at game time 500 is credited by a beginHit on that victim at
        // 500, but is pruned by any access at 501.
        PendingDeath pending = new PendingDeath(victim);
        synchronized (PENDING_DEATHS) {
            List<PendingDeath> deaths = PENDING_DEATHS.get(attacker.func_110124_au());
            if (deaths == null) {
                deaths = new ArrayList<PendingDeath>();
                PENDING_DEATHS.put(attacker.func_110124_au(), deaths);
            }
            // Pruning before adding keeps this player's list to entries from the victim's world
            // and current game time.
            prunePendingDeaths(deaths, victim.field_70170_p, pending.gameTime);
            deaths.add(pending);
        }
    }

    /** Credit the death solely to an already-entered item-hit scope that targets this victim. */
    public static void recordScopedDeath(LivingEntity victim) {
        // Scans from newest to oldest scope and credits the first whose target is this victim in
        // the same world and game time. The attacker is not checked, and nothing is stored when no
        // scope matches.
        if (victim == null || victim.field_70170_p == null || victim.field_70170_p.field_72995_K) return;
        Deque<HitScope> scopes = ACTIVE_ITEM_HITS.get();
        if (scopes.isEmpty()) {
            ACTIVE_ITEM_HITS.remove();
            return;
        }
        for (HitScope scope : scopes) {
            if (scope.matchesVictim(victim)) {
                scope.creditOnce();
                return;
            }
        }
    }

    /** Drop every pending death. */
    public static void expirePendingDeaths() {
        synchronized (PENDING_DEATHS) {
            PENDING_DEATHS.clear();
        }
    }

    /**
     * Drops only this player's pending deaths; open scopes on any thread are untouched.
     */
    public static void clear(ServerPlayerEntity player) {
        if (player == null) return;
        synchronized (PENDING_DEATHS) {
            PENDING_DEATHS.remove(player.func_110124_au());
        }
    }

    /**
     * Walks the whole list, removing entries from another world or game time along the way. At
     * most one current entry with the target's id is consumed, so two pending deaths with that id
     * give one credit and leave the other stored.
     */
    private static boolean consumePendingDeath(ServerPlayerEntity attacker, LivingEntity target) {
        synchronized (PENDING_DEATHS) {
            List<PendingDeath> deaths = PENDING_DEATHS.get(attacker.func_110124_au());
            if (deaths == null) return false;
            long gameTime = target.field_70170_p.func_82737_E();
            boolean matched = false;
            Iterator<PendingDeath> iterator = deaths.iterator();
            while (iterator.hasNext()) {
                PendingDeath death = iterator.next();
                if (!death.isCurrent(target.field_70170_p, gameTime)) {
                    iterator.remove();
                } else if (!matched && death.victimId == target.func_145782_y()) {
                    iterator.remove();
                    matched = true;
                }
            }
            if (deaths.isEmpty()) PENDING_DEATHS.remove(attacker.func_110124_au());
            return matched;
        }
    }

    private static void prunePendingDeaths(List<PendingDeath> deaths, World world, long gameTime) {
        Iterator<PendingDeath> iterator = deaths.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isCurrent(world, gameTime)) iterator.remove();
        }
    }

    /**
     * Picks the stack whose progression is credited. A Legendary invocation stack credits itself.
     * A virtual companion stack that is the same object as func_184592_cb credits the
     * func_184614_ca stack, but only if that stack is Legendary with the same item. Every other
     * case yields ItemStack.field_190927_a.
     */
    private static ItemStack resolveProgressionWeapon(ServerPlayerEntity attacker, ItemStack invocationWeapon) {
        if (LegendaryWeaponProgression.isLegendaryWeapon(invocationWeapon)) return invocationWeapon;
        if (LegendaryWeaponRegistry.isVirtualCompanion(invocationWeapon)
                && attacker.func_184592_cb() == invocationWeapon) {
            ItemStack mainHand = attacker.func_184614_ca();
            return LegendaryWeaponProgression.isLegendaryWeapon(mainHand)
                    && mainHand.func_77973_b() == invocationWeapon.func_77973_b()
                    ? mainHand : ItemStack.field_190927_a;
        }
        return ItemStack.field_190927_a;
    }

    /**
     * Returns the newest scope for this attacker and victim at the current game time, or null.
     */
    private static HitScope findActiveItemHit(ServerPlayerEntity attacker, LivingEntity victim) {
        Deque<HitScope> scopes = ACTIVE_ITEM_HITS.get();
        if (scopes.isEmpty()) {
            ACTIVE_ITEM_HITS.remove();
            return null;
        }
        for (HitScope scope : scopes) {
            if (scope.matches(attacker, victim)) return scope;
        }
        return null;
    }

    /**
     * Matches on attacker, world and the game time captured at phase start, so a phase left open
     * into a later tick no longer receives kills.
     */
    private static EpicFightPhaseScope findActiveEpicFightPhase(ServerPlayerEntity attacker) {
        Deque<EpicFightPhaseScope> scopes = ACTIVE_EPIC_FIGHT_PHASES.get();
        if (scopes.isEmpty()) {
            ACTIVE_EPIC_FIGHT_PHASES.remove();
            return null;
        }
        for (EpicFightPhaseScope scope : scopes) {
            if (scope.matchesAttacker(attacker)) return scope;
        }
        return null;
    }

    private static boolean isServerPair(ServerPlayerEntity attacker, LivingEntity victim) {
        return attacker != null && victim != null && attacker != victim && victim.field_70170_p != null
                && !victim.field_70170_p.field_72995_K
                && attacker.field_70170_p == victim.field_70170_p;
    }

    /** The weapon must remain the unchanged Legendary stack held by this same player. */
    private static boolean isUnchangedHeldWeapon(ServerPlayerEntity attacker, ItemStack weapon,
            ItemStack expectedWeapon) {
        // The live stack must equal the snapshot taken at scope start under ItemStack.func_77989_b
        // and be the same object as func_184614_ca or func_184592_cb. A swapped or altered stack
        // therefore gets no credit.
        return weapon != null && !weapon.func_190926_b() && expectedWeapon != null && !expectedWeapon.func_190926_b()
                && LegendaryWeaponProgression.isLegendaryWeapon(weapon)
                && ItemStack.func_77989_b(weapon, expectedWeapon) && (attacker.func_184614_ca() == weapon
                || attacker.func_184592_cb() == weapon);
    }

    private static void synchronizeProgressionOutcome(ServerPlayerEntity attacker,
            LegendaryWeaponProgression.KillOutcome outcome) {
        // IGNORED outcomes skip the inventory and open-container calls; any other outcome triggers
        // both.
        if (outcome == LegendaryWeaponProgression.KillOutcome.IGNORED) return;
        attacker.field_71071_by.func_70296_d();
        if (attacker.field_71070_bA != null) attacker.field_71070_bA.func_75142_b();
    }

    /**
     * A stored death identified by world identity, entity id and game time; isCurrent only holds
     * while both world and game time still match.
     */
    private static final class PendingDeath {
        private final World world;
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
        private final ItemStack expectedWeapon;
        /**
         * Set on the first creditOnce even if the weapon check then fails, so each scope attempts
         * at most one credit.
         */
        private boolean handledDeath;

        private HitScope(ServerPlayerEntity attacker, LivingEntity target, ItemStack invocationWeapon,
                ItemStack progressionWeapon) {
            this.attacker = attacker;
            this.target = target;
            this.gameTime = target.field_70170_p.func_82737_E();
            this.invocationWeapon = invocationWeapon == null ? ItemStack.field_190927_a : invocationWeapon;
            this.progressionWeapon = progressionWeapon == null ? ItemStack.field_190927_a : progressionWeapon;
            // The func_77946_l snapshot taken here is the reference isUnchangedHeldWeapon compares
            // the live progressionWeapon against.
            this.expectedWeapon = this.progressionWeapon.func_190926_b() ? ItemStack.field_190927_a
                    : this.progressionWeapon.func_77946_l();
        }

        private boolean matchesInvocation(ServerPlayerEntity attacker, LivingEntity target,
                ItemStack invocationWeapon) {
            return this.attacker == attacker && this.target == target && this.invocationWeapon == invocationWeapon;
        }

        private boolean matches(ServerPlayerEntity attacker, LivingEntity victim) {
            return this.attacker == attacker && matchesVictim(victim);
        }

        private boolean matchesVictim(LivingEntity victim) {
            return this.target == victim && victim != null && victim.field_70170_p == this.attacker.field_70170_p
                    && victim.field_70170_p.func_82737_E() == this.gameTime;
        }

        private void creditOnce() {
            if (this.handledDeath) return;
            this.handledDeath = true;
            if (!isUnchangedHeldWeapon(this.attacker, this.progressionWeapon, this.expectedWeapon)) return;
            synchronizeProgressionOutcome(this.attacker,
                    LegendaryWeaponProgression.recordQualifyingKill(this.progressionWeapon));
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
         * Entity ids already handled in this phase. A failed add stops a victim from being
         * credited twice, while each distinct victim can still earn its own credit.
         */
        private final Set<Integer> handledVictims = new HashSet<Integer>();
        private ItemStack expectedWeapon;

        private EpicFightPhaseScope(ServerPlayerEntity attacker, Hand hand,
                ItemStack invocationWeapon, ItemStack progressionWeapon) {
            this.attacker = attacker;
            this.hand = hand;
            this.world = attacker.field_70170_p;
            this.gameTime = attacker.field_70170_p.func_82737_E();
            this.invocationWeapon = invocationWeapon == null ? ItemStack.field_190927_a : invocationWeapon;
            this.progressionWeapon = progressionWeapon == null ? ItemStack.field_190927_a : progressionWeapon;
            this.expectedWeapon = this.progressionWeapon.func_190926_b() ? ItemStack.field_190927_a
                    : this.progressionWeapon.func_77946_l();
        }

        private boolean matchesInvocation(ServerPlayerEntity attacker, Hand hand) {
            return this.attacker == attacker && this.hand == hand;
        }

        private boolean matchesAttacker(ServerPlayerEntity attacker) {
            return this.attacker == attacker && this.world == attacker.field_70170_p
                    && this.gameTime == attacker.field_70170_p.func_82737_E();
        }

        private void creditVictim(LivingEntity victim) {
            // Checks run in order, and the victim id is added before the weapon check, so a victim
            // refused because the weapon changed is not retried in this phase.
            if (victim == null || !matchesAttacker(this.attacker)
                    || this.attacker.func_184586_b(this.hand) != this.invocationWeapon
                    || !this.handledVictims.add(victim.func_145782_y())
                    || !isUnchangedHeldWeapon(this.attacker, this.progressionWeapon, this.expectedWeapon)) return;
            LegendaryWeaponProgression.KillOutcome outcome = LegendaryWeaponProgression
                    .recordQualifyingKill(this.progressionWeapon);
            // Re-snapshotting after recording lets a further victim in the same phase pass
            // isUnchangedHeldWeapon even if recording changed the stack.
            this.expectedWeapon = this.progressionWeapon.func_77946_l();
            synchronizeProgressionOutcome(this.attacker, outcome);
        }
    }
}
