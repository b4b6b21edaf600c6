/*
 * Forge event handlers that turn logins and living-entity deaths into mission, story, squad,
 * tutorial and DNA-drop updates. A death first resolves a responsible player through party
 * relations, then branches on the victim: shadow clones, Shinobi NPCs, server players or any other
 * living entity. For NPCs, boss suppression, clan-mission actors and story NPCs each stop
 * processing early, in that order. The unidentified DNA roll grants one unit, then sends a chat
 * line, a drop notification and a fresh snapshot.
 */
package net.mcreator.iceeramen.systems.missions;

import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.ManagedWorldBossActorPolicy;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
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
	 * Per-kill odds for an ordinary victim; mission NPCs use the lower figure below.
	 */
	private static final double UNIDENTIFIED_DNA_DROP_CHANCE = 0.01D;
	private static final double MISSION_NPC_UNIDENTIFIED_DNA_DROP_CHANCE = 0.0075D;
	private static final int DNA_NOTIFICATION_COLOR = 0xFF39D8FF;

	private ShinobiMissionEvents() {
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		// reconcileCompletedMissions currently always returns true, so every server-side login
		// queues a non-forced menu snapshot.
		if (event.getPlayer() instanceof ServerPlayerEntity && ShinobiMissionEngine.reconcileCompletedMissions((ServerPlayerEntity) event.getPlayer())) {
			IceeMenuSnapshotScheduler.request((ServerPlayerEntity) event.getPlayer(), false, "mission login reconciliation");
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		LivingEntity victim = event.getEntityLiving();
		ServerWorld world = victim.field_70170_p instanceof ServerWorld ? (ServerWorld) victim.field_70170_p : null;
		// The killer is resolved before the clone check so every branch below shares it; it is
		// null when the victim is not in a server world.
		ServerPlayerEntity killer = resolveResponsiblePlayer(event, world);
		if (victim instanceof ShadowCloneEntity) {
			return;
		}
		if (victim instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) victim;
			if (ManagedWorldBossActorPolicy.suppressesGenericNpcRewards(npc)) {
				return;
			}
			// Clan-mission actors only roll for DNA and skip all mission, story and squad hooks.
			// With no killer the roll returns at once.
			if (ClanMissionSystem.isClanMissionActor(npc)) {
				tryGrantUnidentifiedDnaDrop(killer, npc);
				return;
			}
			// All three story systems see the kill even when killer is null, and before the
			// story-NPC check, so they can react to their own NPCs. Those NPCs then stop here and
			// give no mission credit or DNA.
			GeninExamStorySystem.onNpcKilled(killer, npc);
			ChuninExamStorySystem.onNpcKilled(killer, npc);
			JoninTrialStorySystem.onNpcKilled(killer, npc);
			if (GeninExamStorySystem.isIrukaNpc(npc) || ChuninExamStorySystem.isFinalsNpc(npc) || JoninTrialStorySystem.isStoryNpc(npc)) {
				return;
			}
			// A non-empty mission instance id marks a village mission actor. It is reported even
			// with a null killer, so the mission engine can react to kills with no credited
			// player. Other NPCs are reported only when a killer exists.
			boolean villageMissionActor = !npc.getMissionInstanceId().isEmpty();
			if (villageMissionActor) {
				ShinobiMissionEngine.onNpcKilled(killer, npc, event.getSource());
			}
			if (killer != null) {
				ServerPlayerEntity player = killer;
				if (!villageMissionActor) {
					ShinobiMissionEngine.onNpcKilled(player, npc, event.getSource());
				}
				ShinobiSquadSystem.onOwnerNpcKilled(player, npc);
				tryGrantUnidentifiedDnaDrop(player, npc);
				ShinobiTutorialSystem.onNpcKilled(player, npc);
			}
			return;
		}
		// Player deaths update the story systems whether or not anyone is credited. Kill credit to
		// exam, mission and squad systems needs a resolved killer.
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
		// Any other living entity, such as a mob, only offers the DNA roll.
		if (killer != null) {
			tryGrantUnidentifiedDnaDrop(killer, victim);
		}
	}

	private static ServerPlayerEntity resolveResponsiblePlayer(LivingDeathEvent event, ServerWorld world) {
		if (event == null || world == null) {
			return null;
		}
		// Asks the party resolver about one entity from the damage source, then retries with the
		// source's other entity when the first gives no player.
		ServerPlayerEntity player = ShinobiPartyRelations.resolveResponsiblePlayer(event.getSource().func_76346_g(), world);
		if (player == null) {
			player = ShinobiPartyRelations.resolveResponsiblePlayer(event.getSource().func_76364_f(), world);
		}
		return player;
	}

	private static void tryGrantUnidentifiedDnaDrop(ServerPlayerEntity player, LivingEntity victim) {
		// Players, clones and tutorial NPCs never drop DNA, and without a killer there is no one
		// to credit.
		if (player == null || victim == null || victim instanceof ServerPlayerEntity || victim instanceof ShadowCloneEntity || isTutorialNpc(victim)) {
			return;
		}
		double dropChance = isMissionNpc(victim) ? MISSION_NPC_UNIDENTIFIED_DNA_DROP_CHANCE : UNIDENTIFIED_DNA_DROP_CHANCE;
		// nextDouble lies in [0, 1), so the grant happens with exactly dropChance probability. A
		// roll of 0.008 succeeds against 0.01 but fails against a mission NPC's 0.0075.
		if (player.func_70681_au().nextDouble() >= dropChance) {
			return;
		}
		ShinobiDnaService.addUnidentifiedDna(player, 1);
		player.func_146105_b(new StringTextComponent("Unidentified DNA collected."), false);
		IceeMenuNetwork.sendDropNotification(player, "Unidentified DNA", sourceName(victim), "DNA", DNA_NOTIFICATION_COLOR, 1);
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	private static boolean isMissionNpc(LivingEntity victim) {
		if (!(victim instanceof ShinobiNpcEntity.CustomEntity)) {
			return false;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) victim;
		return !npc.getMissionInstanceId().isEmpty() || ClanMissionSystem.isClanMissionActor(npc);
	}

	/**
	 * Prefers the NPC's own non-blank display name, then the entity's shown name, then the fixed
	 * "Shinobi NPC" label.
	 */
	private static String sourceName(LivingEntity victim) {
		if (victim instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) victim;
			if (npc.getNpcDisplayName() != null && !npc.getNpcDisplayName().trim().isEmpty()) {
				return npc.getNpcDisplayName();
			}
		}
		if (victim != null && victim.func_145748_c_() != null && !victim.func_145748_c_().getString().trim().isEmpty()) {
			return victim.func_145748_c_().getString();
		}
		return "Shinobi NPC";
	}

	private static boolean isTutorialNpc(LivingEntity victim) {
		if (!(victim instanceof ShinobiNpcEntity.CustomEntity)) {
			return false;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) victim;
		// Either the academy spar template or a "tutorial" encounter type marks a tutorial NPC.
		return npc != null && ("tutorial_academy_spar".equals(npc.getTemplateId()) || "tutorial".equals(npc.getEncounterType()));
	}
}
