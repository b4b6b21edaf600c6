package net.mcreator.iceeramen.systems.missions.fight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcJutsuDefinition;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;

/**
 * Story-fight team scaling: re-balancing a running fight when other players step in mid-fight,
 * pulling nearby party members into the fight, mid-fight target spread for team fights, and the
 * head count of squad NPCs affiliated with the team. Package-internal.
 */
final class StoryTeamScaling {
	/** Target spread runs every this many ticks (not every tick). */
	static final int SPLIT_INTERVAL_TICKS = 100;
	/** Extra weight an area attack carries once two or more real players are in the team. */
	static final double AREA_WEIGHT_WITH_TEAM = 1.25;
	private StoryTeamScaling() {}

	/** The current team of a fight: owner + up to 3 in-range allowlisted players + affiliated squad NPCs. */
	static StoryScalingPolicy.Team team(ServerWorld world, ServerPlayerEntity owner,
	                                     Collection<UUID> allowlist) {
		List<ServerPlayerEntity> present = present(world, owner, allowlist);
		// The owner counts as a real player, so this runs from 1 to 4. An owner with two present
		// mates gives 3.
		return new StoryScalingPolicy.Team(1 + present.size(), squadNpcs(world, owner, present));
	}

	/** The in-range, living, non-spectating allowlisted players other than the owner. Sorted
	 *  nearest-first so the cap of three admits the closest players. */
	static List<ServerPlayerEntity> present(ServerWorld world, ServerPlayerEntity owner,
	                                         Collection<UUID> allowlist) {
		List<ServerPlayerEntity> present = new ArrayList<>();
		// With no server to look players up on, the list is empty and the team is the owner alone.
		if (world.func_73046_m() == null)
			return present;
		// Distances are compared squared: 64 blocks means a limit of 4096.
		double radius = 64.0;
		for (UUID id : allowlist) {
			// An id with no online player comes back null and is skipped.
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(id);
			if (player == null || player == owner || player.field_70170_p != world || !player.func_70089_S()
					|| player.func_175149_v() || player.func_70068_e(owner) > radius * radius)
				continue;
			present.add(player);
		}
		// Sort before capping so the three players kept are the nearest.
		present.sort(Comparator.comparingDouble(player -> player.func_70068_e(owner)));
		// The sublist is copied so the result does not keep the longer list behind it.
		return present.size() > 3 ? new ArrayList<>(present.subList(0, 3)) : present;
	}

	/** The in-range living squad NPCs whose responsible player is the owner or an in-range team member.
	 *  Runtime failures while reading squad NPCs stop the count at the members counted so far. */
	static int squadNpcs(ServerWorld world, ServerPlayerEntity owner, List<ServerPlayerEntity> present) {
		double radius = 64.0;
		int count = 0;
		try {
			// Candidates come from a box grown 64 blocks around the owner, so box corners reach
			// past the 64-block sphere used for players.
			for (ShinobiNpcEntity.CustomEntity npc : world.func_175647_a(ShinobiNpcEntity.CustomEntity.class,
					owner.func_174813_aQ().func_186662_g(radius), ShinobiSquadSystem::isSquadNpc)) {
				if (!npc.func_70089_S())
					continue;
				ServerPlayerEntity master = ShinobiPartyRelations.resolveResponsiblePlayer(npc, world);
				// A null responsible player matches neither the owner nor anyone in the list, so
				// that NPC is not counted.
				if (master == owner || present.contains(master))
					count++;
			}
		} catch (RuntimeException unreadable) {
			// count nothing more
		}
		return count;
	}

	/** Other non-spectating players in the same world within range of the owner who are in the owner's
	 *  party and not yet on the team, nearest first. */
	static List<ServerPlayerEntity> joiners(ServerWorld world, ServerPlayerEntity owner,
	                                         Collection<UUID> team) {
		List<ServerPlayerEntity> joiners = new ArrayList<>();
		if (world.func_73046_m() == null)
			return joiners;
		double radius = 64.0;
		for (ServerPlayerEntity other : world.func_73046_m().func_184103_al().func_181057_v()) {
			// Players already on the allowlist are skipped, so repeated relocks never re-add or
			// re-announce them.
			if (other == owner || other.field_70170_p == null || other.field_70170_p != world
					|| team.contains(other.func_110124_au())
					|| other.func_175149_v() || other.func_70068_e(owner) > radius * radius)
				continue;
			if (ShinobiPartyManager.areInSameParty(owner, other))
				joiners.add(other);
		}
		joiners.sort(Comparator.comparingDouble(player -> player.func_70068_e(owner)));
		return joiners;
	}

	/** Reacts to the team changing mid-fight: joiners are added to the allowlist, and whenever the
	 *  team differs from the one the current scaling was computed for, the scaling re-runs and the
	 *  boss's health is rescaled keeping its current health ratio. */
	static void relock(NpcFightRuntime.Encounter encounter, ShinobiNpcEntity.CustomEntity boss) {
		// Finished, witness and managed encounters are never re-scaled.
		if (encounter.isFinished() || NpcFightRuntime.isWitness(encounter) || encounter.manager != null)
			return;
		ServerWorld world = encounter.world;
		ServerPlayerEntity owner = world.func_73046_m() == null
				? null
				: world.func_73046_m().func_184103_al().func_177451_a(encounter.owner);
		// With the owner offline or in another world, there is no point to measure range from, so
		// the fight is left as is.
		if (owner == null || owner.field_70170_p != world)
			return;
		List<ServerPlayerEntity> joined = new ArrayList<>();
		for (ServerPlayerEntity mate : joiners(world, owner, encounter.team)) {
			// The cap is checked before each add, so this loop never grows the allowlist past
			// three. Because the joiners are nearest-first, the farther ones are left out.
			if (encounter.team.size() >= 3)
				break; // team size cap
			// add returns false for an id already present, so only new players get the join
			// message.
			if (encounter.team.add(mate.func_110124_au()))
				joined.add(mate);
		}
		if (!joined.isEmpty()) {
			// Every live member gets the widened allowlist so it matches the team.
			for (ShinobiNpcEntity.CustomEntity member : NpcFightRuntime.liveMembers(encounter))
				NpcEncounterPrivacy.setAllowlist(member, encounter.team);
			for (ServerPlayerEntity mate : joined)
				mate.func_146105_b(new StringTextComponent(
						"You joined " + owner.func_146103_bH().getName() + "'s story fight: "
								+ encounter.displayName())
						.func_240699_a_(TextFormatting.GOLD),
						false);
		}
		// The team is computed after the joins so the new players are counted.
		StoryScalingPolicy.Team team = team(world, owner, encounter.team);
		StoryScalingPolicy.Result old = encounter.scaling;
		// An unchanged team skips both the health rescale and the notice.
		if (team.equals(old.team))
			return; // team unchanged: scaling already up to date
		StoryScalingPolicy.Result next = StoryScalingPolicy.scale(encounter.ownerPower,
				encounter.spec.challenge(), team, encounter.mode);
		// The scaling is stored even when the boss is dead, so later weights read the new team.
		encounter.scaling = next;
		// A positive max health keeps the ratio division defined. The current ratio is kept, so a
		// boss at 300/600 stays at half health after rescaling.
		if (boss.func_70089_S() && boss.func_110138_aP() > 0) {
			StoryScalingPolicy.Rescale health = StoryScalingPolicy.rescaleHealth(encounter.desiredHealth,
					old.healthMultiplier, next.healthMultiplier,
					boss.func_110143_aJ() / boss.func_110138_aP(),
					1024.0);
			encounter.desiredHealth = health.desiredHealth;
			encounter.incomingDivisor = health.incomingDivisor;
			// The max-health base is set before current health; setting health first would clamp
			// it to the old maximum.
			boss.func_110148_a(Attributes.field_233818_a_).func_111128_a(health.storedHealth);
			boss.func_70606_j((float) health.currentHealth);
		}
		String line = "The fight re-scales for your team: " + team + ".";
		// Only boss-bar viewers get this notice, and it goes to the action bar.
		for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(boss))
			viewer.func_146105_b(new StringTextComponent(line).func_240699_a_(TextFormatting.GRAY), true);
	}

	// ---- mid-fight target spread ----

	/** Effective-team weight for a cast/summon: area moves carry more with two or more real players. */
	static double teamWeight(NpcFightRuntime.Encounter encounter, NpcJutsuDefinition definition) {
		// An area move weighs 1.25 with two or more real players; everything else weighs 1.0.
		return encounter.scaling.team.realPlayers >= 2 && definition.isAreaEffect()
				? AREA_WEIGHT_WITH_TEAM : 1.0;
	}

	/** A min/max tick window scaled by the given factor, each end clamped to 1..400 and max kept >= min. */
	static int[] scaleWindow(int[] window, double scale) {
		// Scaling {20, 60} by 0.5 gives {10, 30}; by 0.01 it gives {1, 1}. Max is raised to min
		// before clamping, so min never ends up above max.
		int min = Math.max(1, (int) Math.round(window[0] * scale));
		int max = Math.max(min, (int) Math.round(window[1] * scale));
		return new int[]{MathHelper.func_76125_a(min, 1, 400), MathHelper.func_76125_a(max, 1, 400)};
	}

	/** Re-aims the boss and adds of a team fight: the boss picks among the players in the arena
	 *  weighted by recent damage dealt, adds pick their nearest player. Members winding up an action
	 *  or holding a living non-player target are left alone. */
	static void tick(NpcFightRuntime.Encounter encounter, ServerPlayerEntity owner, long gameTime) {
		// Runs once every 100 game ticks, and only when the scaling counted at least two real
		// players.
		if (gameTime % SPLIT_INTERVAL_TICKS != 0
				|| encounter.scaling.team.realPlayers < 2)
			return;
		// Hit-count, release, substitution and witness fights keep their own targeting.
		NpcFightSpec.WinType win = encounter.spec.win.type;
		if (win == NpcFightSpec.WinType.LAND_HITS || win == NpcFightSpec.WinType.RELEASES
				|| win == NpcFightSpec.WinType.SUBSTITUTIONS || win == NpcFightSpec.WinType.WITNESS)
			return;
		List<ServerPlayerEntity> players = new ArrayList<>();
		// The owner is always a candidate; mates count only inside the arena radius around the
		// anchor.
		players.add(owner);
		double arena = encounter.spec.arenaRadius;
		for (ServerPlayerEntity mate : present(encounter.world, owner, encounter.team))
			if (mate.func_213303_ch().func_72436_e(encounter.anchor) <= arena * arena)
				players.add(mate);
		// If no mate is inside the arena, targets are left unchanged.
		if (players.size() < 2)
			return;
		for (ShinobiNpcEntity.CustomEntity member : NpcFightRuntime.liveMembers(encounter)) {
			NpcFightRuntime.Role role = encounter.members.get(member.func_110124_au());
			if (role != NpcFightRuntime.Role.BOSS && role != NpcFightRuntime.Role.ADD)
				continue;
			if (NpcActionDirector.isWindingUp(member)) // never retarget mid-wind-up
				continue;
			LivingEntity current = member.func_70638_az();
			// Dead targets and player targets may be replaced.
			if (current != null && !(current instanceof ServerPlayerEntity) && current.func_70089_S())
				continue; // keeps a living non-player target
			ServerPlayerEntity pick = role == NpcFightRuntime.Role.BOSS
					? pickBossTarget(encounter, member, players, current, gameTime)
					: nearest(member, players);
			// The target is set only when it changes, so an unchanged pick resets nothing.
			if (pick != null && pick != current)
				member.func_70624_b(pick);
		}
	}

	/** Weighted random draw over the players: base 10 + recent damage dealt; current target
	 *  discounted x0.6; farther than 32 blocks x0.25. */
	@Nullable
	private static ServerPlayerEntity pickBossTarget(NpcFightRuntime.Encounter encounter,
	                                                  ShinobiNpcEntity.CustomEntity boss,
	                                                  List<ServerPlayerEntity> players,
	                                                  @Nullable LivingEntity current,
	                                                  long gameTime) {
		double total = 0;
		double[] weights = new double[players.size()];
		for (int i = 0; i < players.size(); i++) {
			ServerPlayerEntity player = players.get(i);
			// Take one player with 30 recent damage and one with none: the weights are 40 and 10.
			// If the first is the current target it drops to 24, and beyond 32 blocks it drops to
			// a quarter of that.
			double weight = 10.0 + StoryParticipation.recentDamage(encounter, player.func_110124_au(), gameTime);
			if (player == current)
				weight *= 0.6;
			if (player.func_70068_e(boss) > 32.0 * 32.0)
				weight *= 0.25;
			weights[i] = weight;
			total += weight;
		}
		// The roll falls in [0, total); the first player whose running weight takes it to 0 or
		// below is picked.
		double roll = boss.func_70681_au().nextDouble() * total;
		for (int i = 0; i < players.size(); i++) {
			roll -= weights[i];
			if (roll <= 0)
				return players.get(i);
		}
		// Covers rounding that leaves the roll slightly above zero after the last weight.
		return players.get(players.size() - 1);
	}

	@Nullable
	private static ServerPlayerEntity nearest(ShinobiNpcEntity.CustomEntity npc,
	                                           List<ServerPlayerEntity> players) {
		// Returns null only for an empty list. Ties keep the earlier player, which puts the owner
		// first.
		ServerPlayerEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (ServerPlayerEntity player : players) {
			double distance = npc.func_70068_e(player);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = player;
			}
		}
		return best;
	}
}
