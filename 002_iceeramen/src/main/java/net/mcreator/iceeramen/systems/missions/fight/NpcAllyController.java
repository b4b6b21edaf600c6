/*
 * Tracks allied shinobi NPCs in fight encounters through a per-NPC State that records whether the
 * NPC can be downed, whether it only watches, and when a downed spell ends. tick runs for each
 * encounter every game tick. It holds downed allies in place and revives them when their time
 * passes, and on every tenth tick it steers standing allies and moves enemies' aggro off allies.
 * onDamage turns a finishing hit on a downable ally into the downed state, and onAttack cancels
 * further hits until revive clears downedUntil. Both maps are weak-keyed, so an entry goes once
 * its NPC is no longer referenced elsewhere.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Player allies and their revivable "downed" state.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class NpcAllyController {
	public static final int MAX_ALLIES = 3;
	/** 8 seconds down before the ally revives. */
	static final int DOWNED_TICKS = 160;
	/** down then revive restores this fraction of max HP. */
	static final float REVIVE_FRACTION = 0.30f;
	/** 6 seconds locked on an ally before an enemy turns to the owner. */
	static final int ALLY_AGGRO_TICKS = 120;
	/** allies farther than this walk back to the player. */
	static final double REGROUP_DISTANCE = 18;
	/** allies farther than this teleport to the player. */
	static final double CATCH_UP_DISTANCE = 40;
	/**
	 * Enemies farther than this from an ally are never chosen as its target, and three quarters of
	 * it (24) is how close an enemy must be to the owner before aggro is moved onto the owner.
	 */
	static final double ENGAGE_RANGE = 32;

	/**
	 * An NPC with no entry here is never reported as downed or watching, and it is never
	 * intercepted by onDamage.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, State> STATES = new WeakHashMap<>();
	/**
	 * Holds the game time when each boss or add was first seen on an ally, and is cleared whenever
	 * that enemy leaves its ally or is turned onto the owner.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, Long> ON_ALLY_SINCE = new WeakHashMap<>();

	private NpcAllyController() {
	}

	private static final class State {
		final boolean canBeDowned;
		final boolean watching;
		/**
		 * -1 means standing. Any value of 0 or more means downed and is the game time when revival
		 * is due, and Long.MAX_VALUE means never.
		 */
		long downedUntil = -1L;

		State(boolean canBeDowned, boolean watching) {
			this.canBeDowned = canBeDowned;
			this.watching = watching;
		}
	}

	/**
	 * Replaces any earlier state for this NPC, and add.downed decides whether a lethal hit downs
	 * it instead of killing it.
	 */
	static void registerAlly(ShinobiNpcEntity.CustomEntity npc, NpcFightSpec.AddSpec add) {
		State state = new State(add.downed, add.watching);
		if (add.watching) // a watcher is held down for good and never revives
			state.downedUntil = Long.MAX_VALUE;
		STATES.put(npc, state);
	}

	/** Clones are tracked but can never be downed. */
	static void registerClone(ShinobiNpcEntity.CustomEntity clone) {
		STATES.put(clone, new State(false, false));
	}

	// ---------- queries ----------

	public static boolean isDowned(@Nullable Entity entity) {
		// Null, non-NPC and unregistered entities all give false.
		State state = entity instanceof ShinobiNpcEntity.CustomEntity ? STATES.get(entity) : null;
		return state != null && state.downedUntil >= 0;
	}

	public static boolean isWatching(@Nullable Entity entity) {
		State state = entity instanceof ShinobiNpcEntity.CustomEntity ? STATES.get(entity) : null;
		return state != null && state.watching;
	}

	/** True when there is at least one non-watching ally and none of them is standing. */
	static boolean allAlliesDown(NpcFightRuntime.Encounter encounter) {
		int allies = 0;
		int standing = 0;
		for (Map.Entry<UUID, NpcFightRuntime.Role> entry : encounter.members.entrySet()) {
			if (entry.getValue() != NpcFightRuntime.Role.ALLY) continue;
			Entity found = encounter.world.func_217461_a(entry.getKey());
			// An ally missing from the world, failing func_70089_S, or downed counts as an ally
			// but not as standing. For example, one downed ally and one missing ally give allies 2
			// and standing 0, so the result is true, while an encounter with only watchers gives
			// false.
			if (isWatching(found)) continue;
			allies++;
			if (found instanceof ShinobiNpcEntity.CustomEntity && found.func_70089_S()
					&& !isDowned(found))
				standing++;
		}
		return allies > 0 && standing == 0;
	}

	// ---------- per-tick steering ----------

	static void tick(NpcFightRuntime.Encounter encounter, ServerPlayerEntity owner, long gameTime) {
		// Steering and aggro run only on every tenth tick, while the downed hold below runs every
		// tick so the pose and stillness never lapse.
		boolean decide = gameTime % 10 == 0;
		for (ShinobiNpcEntity.CustomEntity member : NpcFightRuntime.liveMembers(encounter)) {
			NpcFightRuntime.Role role = encounter.members.get(member.func_110124_au());
			if (role == NpcFightRuntime.Role.ALLY) {
				State state = STATES.get(member);
				if (state != null && state.downedUntil >= 0) {
					// A watcher only turns toward the boss, and others revive once gameTime
					// reaches downedUntil, so an ally downed at tick 1000 stands at 1160.
					holdDowned(member);
					if (state.watching)
						watch(member, encounter.boss);
					else if (gameTime >= state.downedUntil)
						revive(encounter, member, state);
					continue;
				}
				if (decide)
					steerAlly(encounter, owner, member);
			} else if (decide && (role == NpcFightRuntime.Role.BOSS || role == NpcFightRuntime.Role.ADD)
					&& !NpcFightRuntime.isWitness(encounter)) {
				// Bosses and adds have their aggro rebalanced only outside witness encounters.
				rebalanceAggro(encounter, owner, member, gameTime);
			}
		}
	}

	private static void steerAlly(NpcFightRuntime.Encounter encounter, ServerPlayerEntity owner,
			ShinobiNpcEntity.CustomEntity ally) {
		if (NpcFightRuntime.isWitness(encounter)) {
			// in a witness encounter allies only pick a new enemy when they have none,
			// and never follow or teleport to the owner
			LivingEntity current = ally.func_70638_az();
			if (!isEnemy(encounter, current))
				ally.func_70624_b(chooseTarget(encounter, owner, ally));
			return;
		}
		// Past 40 the ally teleports and skips targeting this round. Past 18 it walks back, unless
		// its target is within 10 of it.
		double fromOwner = ally.func_70032_d(owner);
		if (fromOwner > CATCH_UP_DISTANCE) { // too far away: teleport next to the owner
			catchUp(ally, owner);
			return;
		}

		// keep the ally's current enemy, pick a new one only when it has none
		LivingEntity target = ally.func_70638_az();
		if (!isEnemy(encounter, target)) {
			target = chooseTarget(encounter, owner, ally);
			ally.func_70624_b(target);
		}
		// With no target, or a target more than 10 away, an ally beyond the regroup distance heads
		// back to the owner, while an ally close to its target keeps fighting there.
		if (fromOwner > REGROUP_DISTANCE && (target == null
				|| ally.func_70032_d(target) > 10.0))
			ally.func_70661_as().func_75497_a(owner, 1.25);
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity chooseTarget(NpcFightRuntime.Encounter encounter,
			ServerPlayerEntity owner, ShinobiNpcEntity.CustomEntity ally) {
		// The lowest score wins: distance from the ally plus half the candidate's distance to the
		// owner, minus 8 if the candidate targets the owner. For example, an add 10 from the ally
		// and 20 from the owner scores 20, or 12 if it targets the owner, which beats an add at 6
		// and 20 (16). The result is null when no enemy is within ENGAGE_RANGE.
		ShinobiNpcEntity.CustomEntity best = null;
		double bestScore = Double.MAX_VALUE;
		for (ShinobiNpcEntity.CustomEntity candidate : NpcFightRuntime.liveMembers(encounter)) {
			if (!isEnemy(encounter, candidate)) continue;
			if (ally.func_70032_d(candidate) > ENGAGE_RANGE) continue;
			// near the ally wins; an add already chasing the player is a priority threat too
			double score = ally.func_70032_d(candidate)
					+ candidate.func_70032_d(owner) * 0.5
					- (candidate.func_70638_az() == owner ? 8 : 0);
			if (score < bestScore) {
				bestScore = score;
				best = candidate;
			}
		}
		return best;
	}

	private static boolean isEnemy(NpcFightRuntime.Encounter encounter, @Nullable LivingEntity entity) {
		// Only encounter NPCs with the BOSS or ADD role count, and only if they pass func_70089_S
		// and field_70128_L is unset. Null, players, allies and non-members never count.
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || !entity.func_70089_S()
				|| entity.field_70128_L)
			return false;
		NpcFightRuntime.Role role = encounter.members.get(entity.func_110124_au());
		return role == NpcFightRuntime.Role.BOSS || role == NpcFightRuntime.Role.ADD;
	}

	private static void catchUp(ShinobiNpcEntity.CustomEntity ally, ServerPlayerEntity owner) {
		if (!(ally.field_70170_p instanceof ServerWorld)) return;
		// Tries six spots 2.5 from the owner at 60-degree steps and teleports to the first one
		// that groundAt returns. If every spot gives null, the ally stays where it is.
		for (double angle = 0; angle < Math.PI * 2; angle += Math.PI / 3) {
			Vector3d spot = NpcSubstitutionReaction.groundAt((ServerWorld) ally.field_70170_p,
					owner.func_226277_ct_() + Math.cos(angle) * 2.5, owner.func_226278_cu_(),
					owner.func_226281_cx_() + Math.sin(angle) * 2.5);
			if (spot != null) {
				ally.func_70634_a(spot.field_72450_a, spot.field_72448_b, spot.field_72449_c);
				ally.func_70661_as().func_75499_g();
				return;
			}
		}
	}

	// ---------- who the boss punishes ----------

	private static void rebalanceAggro(NpcFightRuntime.Encounter encounter, ServerPlayerEntity owner,
			ShinobiNpcEntity.CustomEntity enemy, long gameTime) {
		LivingEntity target = enemy.func_70638_az();
		// Switching from one ally to another keeps the same timer, because the timer is keyed by
		// enemy, not by target.
		boolean onAlly = target instanceof ShinobiNpcEntity.CustomEntity
				&& encounter.members.get(target.func_110124_au()) == NpcFightRuntime.Role.ALLY;
		if (!onAlly) {
			ON_ALLY_SINCE.remove(enemy);
			return;
		}
		if (isDowned(target)) { // enemies leave a downed ally for the owner
			enemy.func_70624_b(owner);
			ON_ALLY_SINCE.remove(enemy);
			return;
		}
		// After 120 ticks on allies the enemy is turned onto the owner only if the owner is within
		// 24. Otherwise the timer keeps running and the switch is retried every tenth tick.
		Long since = ON_ALLY_SINCE.get(enemy);
		if (since == null)
			ON_ALLY_SINCE.put(enemy, gameTime);
		else if (gameTime - since >= ALLY_AGGRO_TICKS && enemy.func_70032_d(owner) < ENGAGE_RANGE * 0.75) {
			enemy.func_70624_b(owner);
			ON_ALLY_SINCE.remove(enemy);
		}
	}

	// ---------- downed ----------

	private static void holdDowned(ShinobiNpcEntity.CustomEntity ally) {
		// Clears the target and stops the ally every tick. Vertical motion is kept only while it
		// is downward, so the ally can drop but not rise, and the cast cooldown is held at 10 or
		// more.
		ally.func_70624_b(null);
		ally.func_70661_as().func_75499_g();
		ally.func_213293_j(0, Math.min(0, ally.func_213322_ci().field_72448_b), 0);
		ally.setCastCooldown(Math.max(ally.getCastCooldown(), 10));
		if (ally.func_213283_Z() != net.minecraft.entity.Pose.CROUCHING)
			ally.func_213301_b(net.minecraft.entity.Pose.CROUCHING);
	}

	private static void watch(ShinobiNpcEntity.CustomEntity watcher,
			@Nullable ShinobiNpcEntity.CustomEntity boss) {
		// Turns only on every fifth tick of the watcher's own counter, and skips a boss almost
		// straight above, where the horizontal offsets are too small to give a heading.
		if (boss == null || !boss.func_70089_S() || watcher.field_70173_aa % 5 != 0) return;
		double dx = boss.func_226277_ct_() - watcher.func_226277_ct_();
		double dz = boss.func_226281_cx_() - watcher.func_226281_cx_();
		if (dx * dx + dz * dz < 1.0e-4)
			return;
		// atan2 gives the angle from the x axis, and subtracting 90 turns it into yaw. It is
		// written to all three fields so that the head and body face the boss too.
		float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
		watcher.field_70177_z = yaw;
		watcher.field_70759_as = yaw;
		watcher.field_70761_aq = yaw;
	}

	private static void revive(NpcFightRuntime.Encounter encounter,
			ShinobiNpcEntity.CustomEntity ally, State state) {
		state.downedUntil = -1L;
		ally.func_213301_b(net.minecraft.entity.Pose.STANDING);
		// Health returns to 30% of func_110138_aP but never below 1, so a value of 20 gives 6.
		ally.func_70606_j(Math.max(1, ally.func_110138_aP() * REVIVE_FRACTION));
		tellViewers(encounter, ally.func_145748_c_().getString() + " is back in the fight!",
				TextFormatting.GREEN);
	}

	private static void down(NpcFightRuntime.Encounter encounter,
			ShinobiNpcEntity.CustomEntity ally, State state) {
		// The revival time is the world's current game time plus 160, and tick compares against
		// it.
		state.downedUntil = ally.field_70170_p.func_82737_E() + DOWNED_TICKS;
		holdDowned(ally);
		tellViewers(encounter, ally.func_145748_c_().getString() + " is down!", TextFormatting.RED);
	}

	private static void tellViewers(NpcFightRuntime.Encounter encounter, String text,
			TextFormatting color) {
		// Sends the line to every player in the world whose UUID encounter.allows accepts.
		for (ServerPlayerEntity player : encounter.world
				.func_217490_a(viewer -> encounter.allows(viewer.func_110124_au())))
			player.func_146105_b(new StringTextComponent(text).func_240699_a_(color), true);
	}

	// ---------- damage events ----------

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onAttack(LivingAttackEvent event) {
		// Client worlds are ignored. HIGH priority lets the cancel happen before normal-priority
		// listeners see the attack.
		if (event.getEntityLiving().field_70170_p.field_72995_K) return;
		// a downed ally takes no hits at all, except from falling out of the world
		if (isDowned(event.getEntityLiving()) && event.getSource() != DamageSource.field_76380_i) event.setCanceled(true);
	}

	/** A lethal hit on a downable ally in a running encounter leaves it at 1 health and downed instead of dead. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDamage(LivingDamageEvent event) {
		if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)) return;
		ShinobiNpcEntity.CustomEntity ally = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
		// Damage from falling out of the world is never intercepted, so an ally can still die that
		// way.
		if (ally.field_70170_p.field_72995_K || event.getSource() == DamageSource.field_76380_i) return;
		State state = STATES.get(ally);
		// Unregistered NPCs, clones and allies that are already downed take damage as usual.
		if (state == null || !state.canBeDowned || state.downedUntil >= 0) return;
		if (event.getAmount() < ally.func_110143_aJ()) return; // non-finishing hits pass untouched
		NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(ally);
		if (encounter == null || encounter.isFinished()) return; // fight over: the hit lands normally
		// Leaves exactly 1 health, so at 7 health a hit of 12 becomes 6. Below 1 health the amount
		// becomes 0.
		event.setAmount(Math.max(0, ally.func_110143_aJ() - 1f));
		down(encounter, ally, state);
	}
}
