/*
 * Routes server-side login and death events to the mission, story, squad, tutorial and DNA
 * systems. Login reconciles completed missions and asks for a menu snapshot only when that reports
 * a change. Each death first resolves a responsible player, then lets reward-suppression policies
 * stop all handling, then branches on the victim: shinobi NPCs feed the exam stories, mission
 * engine, squad and tutorial; killed players feed exam death hooks and kill handlers; any other
 * entity only rolls the DNA drop.
 */
package net.mcreator.iceeramen.systems.missions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.ManagedWorldBossActorPolicy;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.RewardlessCombatEntityPolicy;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiMissionEvents {
	/**
	 * Per-kill drop odds: 1% for ordinary victims, 0.75% for village or clan mission NPCs.
	 */
	private static final double UNIDENTIFIED_DNA_DROP_CHANCE = 0.01D;
	private static final double MISSION_NPC_UNIDENTIFIED_DNA_DROP_CHANCE = 0.0075D;
	private static final int DNA_NOTIFICATION_COLOR = 0xFF39D8FF;

	private ShinobiMissionEvents() {
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		// Non-server players are ignored, and a snapshot is scheduled only when reconciliation
		// returns true.
		if (event.getPlayer() instanceof ServerPlayerEntity && ShinobiMissionEngine.reconcileCompletedMissions((ServerPlayerEntity) event.getPlayer()))
			IceeMenuSnapshotScheduler.request((ServerPlayerEntity) event.getPlayer(), false, "mission login reconciliation");
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		LivingEntity victim = event.getEntityLiving();
		// Off a server world this is null, so no killer is resolved and only the
		// killer-independent NPC hooks run.
		ServerWorld world = victim.field_70170_p instanceof ServerWorld ? (ServerWorld) victim.field_70170_p : null;
		ServerPlayerEntity killer = resolveResponsiblePlayer(event, world);
		if (RewardlessCombatEntityPolicy.suppressesGenericRewards(victim))
			return;
		if (victim instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) victim;
			if (ManagedWorldBossActorPolicy.suppressesGenericNpcRewards(npc))
				return;
			// Clan mission actors only roll DNA and skip every story and mission hook; with no
			// killer the roll returns at once.
			if (ClanMissionSystem.isClanMissionActor(npc)) {
				tryGrantUnidentifiedDnaDrop(killer, npc);
				return;
			}
			// All three exam stories hear of every remaining NPC death, even with a null killer,
			// before story NPCs are cut off below.
			GeninExamStorySystem.onNpcKilled(killer, npc);
			ChuninExamStorySystem.onNpcKilled(killer, npc);
			JoninTrialStorySystem.onNpcKilled(killer, npc);
			if (GeninExamStorySystem.isIrukaNpc(npc) || ChuninExamStorySystem.isFinalsNpc(npc) || JoninTrialStorySystem.isStoryNpc(npc))
				return;
			// A non-empty mission instance id marks an NPC spawned for a village mission.
			boolean villageMissionActor = !npc.getMissionInstanceId().isEmpty();
			if (villageMissionActor) {
				// Falls back to damage-feedback attribution so mission progress can be credited
				// without a direct killer; the engine may still receive null.
				ServerPlayerEntity missionKiller = killer != null ? killer : ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(event.getSource(), npc, world);
				ShinobiMissionEngine.onNpcKilled(missionKiller, npc, event.getSource());
			}
			if (killer != null) {
				ServerPlayerEntity player = killer;
				// Mission actors were already passed to the engine above, so this keeps the engine
				// from being told twice.
				if (!villageMissionActor)
					ShinobiMissionEngine.onNpcKilled(player, npc, event.getSource());
				ShinobiSquadSystem.onOwnerNpcKilled(player, npc);
				tryGrantUnidentifiedDnaDrop(player, npc);
				ShinobiTutorialSystem.onNpcKilled(player, npc);
			}
			return;
		}
		// Exam death hooks run for any killed player, whether or not a killer was found.
		if (victim instanceof ServerPlayerEntity && world != null) {
			GeninExamStorySystem.onPlayerDeath((ServerPlayerEntity) victim);
			ChuninExamStorySystem.onPlayerDeath((ServerPlayerEntity) victim);
			JoninTrialStorySystem.onPlayerDeath((ServerPlayerEntity) victim);
			if (killer != null) {
				ChuninExamStorySystem.onPlayerKilled(killer, (ServerPlayerEntity) victim);
				ShinobiMissionEngine.onOpenWorldPlayerKilled(killer, (ServerPlayerEntity) victim, event.getSource());
				ShinobiSquadSystem.onOwnerPlayerKilled(killer, (ServerPlayerEntity) victim);
			}
			return;
		}
		// Any other entity only rolls the generic 1% DNA drop.
		if (killer != null)
			tryGrantUnidentifiedDnaDrop(killer, victim);
	}

	private static ServerPlayerEntity resolveResponsiblePlayer(LivingDeathEvent event, ServerWorld world) {
		if (event == null || world == null)
			return null;
		// Tries the entity from func_76346_g first and falls back to func_76364_f, each mapped to
		// a player through party relations.
		ServerPlayerEntity player = ShinobiPartyRelations.resolveResponsiblePlayer(event.getSource().func_76346_g(), world);
		if (player == null)
			player = ShinobiPartyRelations.resolveResponsiblePlayer(event.getSource().func_76364_f(), world);
		return player;
	}

	private static void tryGrantUnidentifiedDnaDrop(ServerPlayerEntity player, LivingEntity victim) {
		// Killed players, suppressed entities and tutorial NPCs never drop DNA.
		if (player == null || victim == null || victim instanceof ServerPlayerEntity || RewardlessCombatEntityPolicy.suppressesGenericRewards(victim)
				|| isTutorialNpc(victim))
			return;
		double dropChance = isMissionNpc(victim) ? MISSION_NPC_UNIDENTIFIED_DNA_DROP_CHANCE : UNIDENTIFIED_DNA_DROP_CHANCE;
		// nextDouble is in [0, 1), so a mission NPC drops when the roll is below 0.0075, about 75
		// times in 10,000 kills.
		if (player.func_70681_au().nextDouble() >= dropChance)
			return;
		ShinobiDnaService.addUnidentifiedDna(player, 1);
		player.func_146105_b(new StringTextComponent("Unidentified DNA collected."), false);
		IceeMenuNetwork.sendDropNotification(player, "Unidentified DNA", sourceName(victim), "DNA", DNA_NOTIFICATION_COLOR, 1);
		// The snapshot is sent at once here rather than scheduled as on login.
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	private static boolean isMissionNpc(LivingEntity victim) {
		if (!(victim instanceof ShinobiNpcEntity.CustomEntity))
			return false;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) victim;
		// Clan mission actors count here, so every clan actor kill rolls at 0.75%.
		return !npc.getMissionInstanceId().isEmpty() || ClanMissionSystem.isClanMissionActor(npc);
	}

	/**
	 * Prefers the NPC display name, then the entity's display text, then a fixed label when both
	 * are blank.
	 */
	private static String sourceName(LivingEntity victim) {
		if (victim instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) victim;
			if (npc.getNpcDisplayName() != null && !npc.getNpcDisplayName().trim().isEmpty())
				return npc.getNpcDisplayName();
		}
		if (victim != null && victim.func_145748_c_() != null && !victim.func_145748_c_().getString().trim().isEmpty())
			return victim.func_145748_c_().getString();
		return "Shinobi NPC";
	}

	private static boolean isTutorialNpc(LivingEntity victim) {
		if (!(victim instanceof ShinobiNpcEntity.CustomEntity))
			return false;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) victim;
		// Either the spar template id or the tutorial encounter type marks a tutorial NPC.
		return npc != null && ("tutorial_academy_spar".equals(npc.getTemplateId()) || "tutorial".equals(npc.getEncounterType()));
	}
}
