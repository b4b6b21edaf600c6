package net.mcreator.iceeramen.systems.villagemissions;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.entity.AcademyCloneEntity;
import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.mcreator.iceeramen.systems.jutsu.InuzukaPartner;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.TameableEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {

	private static final class Membership {
		final VillageMissionTypes.VillageId village;
		final boolean kage;
		final boolean authoritative;
		final long checkedAt;

		Membership(VillageMissionTypes.VillageId village, boolean kage, boolean authoritative, long checkedAt) {
			this.village = village;
			this.kage = kage;
			this.authoritative = authoritative;
			this.checkedAt = checkedAt;
		}
	}

	/**
	 * True only when every record of the turn-in agrees: the instance holds a committed receipt,
	 * the saved data and the synchronized journal both confirm it, the owner is online, the
	 * current objective is TURN_IN_ITEMS, and both the in-memory and the saved debit markers match
	 * the receipt. Any missing piece, including an offline owner, gives false.
	 */
	private static boolean procurementCommitIsDurable(VillageMissionInstance instance,
			VillageMissionSavedData data, MinecraftServer server) {
		if (instance == null || data == null || server == null
				|| !instance.hasCommittedTurnIn()
				|| !data.isTurnInCommitted(instance.getTurnInReceipt())
				|| !VillageMissionTurnInPersistence.synchronizeJournal(server, data)
				|| !VillageMissionTurnInPersistence.hasCommittedJournalEvidence(
				server, instance.getTurnInReceipt())) return false;
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		UUID owner = instance.getTurnInOwnerId();
		ServerPlayerEntity player = owner == null ? null
				: server.func_184103_al().func_177451_a(owner);
		return player != null && objective != null
				&& objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
				&& playerDebitMarkerMatches(player, instance, objective,
				instance.getTurnInReceipt(), instance.getTurnInRequirementDigest())
				&& VillageMissionTurnInPersistence.readPlayerMarker(server, owner,
						"village_mission_turn_in_debits", instance.getTurnInReceipt(),
						playerDebitMarker(player, instance.getTurnInReceipt()))
						== VillageMissionTurnInPersistence.MarkerState.MATCH;
	}

	/**
	 * Settlement runs in a fixed order. The player's debit marker is made durable first, then the
	 * terminal world is saved, and only then is the marker removed. Each step returns early on
	 * failure, so an interruption always leaves either the debit marker or the saved terminal
	 * world as evidence.
	 */
	private static void finalizeProcurementSettlement(ServerPlayerEntity player,
			VillageMissionSavedData data, VillageMissionInstance instance,
			String instanceId) {
		if (player == null || data == null || instance == null
				|| instanceId == null || !instance.isTerminal()) return;
		CompoundNBT marker = playerDebitMarker(player, instanceId);
		if (!data.isTurnInPlayerStateDurable(instanceId, instance)) {
			// With no in-memory marker there is nothing to persist, so the instance is not marked
			// durable and settlement stops here.
			if (marker.isEmpty()
					|| VillageMissionTurnInPersistence.savePlayerMarker(player,
							"village_mission_turn_in_debits", instanceId, marker, "village_mission_reward_receipts",
							instance.instanceId + ":" + player.func_110124_au() + ":xp")
							!= VillageMissionTurnInPersistence.MarkerState.MATCH) return;
			if (!data.markTurnInPlayerStateDurable(instanceId, instance)) return;
		}
		// The world must hold the terminal instance before the debit marker is dropped; removing
		// the marker first could lose the only record of the debit.
		if (!VillageMissionTurnInPersistence.saveTerminalWorld(
				player.func_184102_h(), data, instance, instanceId)) return;
		removePlayerDebitMarker(player, instanceId);
		VillageMissionTurnInPersistence.MarkerState markerState =
				VillageMissionTurnInPersistence.savePlayerMarker(player,
						"village_mission_turn_in_debits", instanceId, null);
		if (markerState != VillageMissionTurnInPersistence.MarkerState.ABSENT) {
			// The saved player data still holds the debit, so put the in-memory marker back.
			if (!marker.isEmpty()) {
				CompoundNBT debits = player.getPersistentData()
						.func_74775_l("village_mission_turn_in_debits");
				debits.func_218657_a(instanceId, marker);
				player.getPersistentData().func_218657_a("village_mission_turn_in_debits", debits);
			}
			return;
		}
		// Each of the final three steps runs only if the one before it succeeded.
		if (VillageMissionTurnInPersistence.saveTerminalWorldWithoutSettlement(
				player.func_184102_h(), data, instance, instanceId))
			if (data.acknowledgeCommittedTurnInSettlement(instanceId, instance))
				VillageMissionTurnInPersistence.completeTerminalWorld(
						data, instanceId);
	}

	/**
	 * Skipped once a turn-in is prepared, because items may already be committed and the message
	 * below promises none were consumed.
	 */
	private static void cancelInvalidProcurement(VillageMissionInstance instance,
			VillageMissionSavedData data, MinecraftServer server) {
		if (instance == null || instance.hasPreparedTurnIn()) return;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity recipient =
					server.func_184103_al().func_177451_a(participant.playerId);
			if (recipient != null) {
				recipient.func_146105_b(new StringTextComponent(
						"Procurement mission cancelled because a required item is no longer available. No items were consumed."),
						false);
			}
		}
		cancelInstance(instance, data, server);
	}

	private static void addParticipant(VillageMissionInstance instance,
			ServerPlayerEntity player, VillageMissionTypes.VillageId village) {
		VillageMissionInstance.Participant participant =
				new VillageMissionInstance.Participant(player.func_110124_au(),
						player.func_146103_bH().getName(), village.name());
		participant.returnDimension = player.func_71121_q().func_234923_W_().func_240901_a_().toString();
		participant.returnX = player.func_226277_ct_();
		participant.returnY = player.func_226278_cu_();
		participant.returnZ = player.func_226281_cx_();
		// Keyed by player UUID, so adding the same player again replaces the earlier entry and its
		// return point.
		instance.participants.put(player.func_110124_au(), participant);
	}

	/**
	 * Offers are never sent for live events or procurement missions. Candidates must be party
	 * members of the same village, in the owner's world, alive, not spectating, within 64 blocks
	 * (4096 squared), and without an active normal mission.
	 */
	private static void offerPartyContract(ServerPlayerEntity owner,
			VillageMissionSavedData data, VillageMissionInstance instance) {
		if (owner.func_184102_h() == null || instance.definition.liveEvent
				|| instance.definition.offerFamily
						== VillageMissionTypes.MissionOfferFamily.PROCUREMENT) return;
		String ownerName = owner.func_146103_bH().getName();
		int offered = 0;
		for (ServerPlayerEntity candidate : owner.func_184102_h().func_184103_al().func_181057_v()) {
			if (candidate == owner || candidate.field_70170_p != owner.field_70170_p
					|| candidate.func_175149_v() || !candidate.func_70089_S()
					|| candidate.func_70068_e(owner) > 4096D
					|| !ShinobiPartyManager.areInSameParty(owner, candidate)
					|| membership(candidate, false).village != instance.definition.village
					|| data.getNormalActive(candidate.func_110124_au()) != null) continue;
			String command = "/dutyjoin " + instance.instanceId;
			candidate.func_146105_b(new StringTextComponent(ownerName
					+ " accepted a party contract: " + instance.definition.title + ". ")
					.func_230529_a_(new StringTextComponent("[Join]")
							.func_240699_a_(TextFormatting.GREEN)
							.func_240700_a_(style -> style
									.func_240715_a_(new ClickEvent(
											ClickEvent.Action.RUN_COMMAND, command))
									.func_240716_a_(new HoverEvent(
											HoverEvent.Action.field_230550_a_,
											new StringTextComponent("Join the contract: share its objectives and, by taking part, its rewards"))))),
					false);
			offered++;
		}
		if (offered > 0) {
			owner.func_146105_b(new StringTextComponent(
					"Your party can join this contract (" + offered + " offered; a team holds "
							+ 4 + ")."),
					false);
		}
	}

	/**
	 * Returns null on success, otherwise a message for the member. The first participant in the
	 * map's iteration order is treated as the player who accepted the contract. isPartyHelper
	 * relies on the same rule, so the two must stay in agreement.
	 */
	public static String joinPartyContract(ServerPlayerEntity member, UUID instanceId) {
		if (member == null || !(member.field_70170_p instanceof ServerWorld) || instanceId == null)
			return "That contract is gone.";
		VillageMissionSavedData data =
				VillageMissionSavedData.get((ServerWorld) member.field_70170_p);
		VillageMissionInstance instance = data.getInstance(instanceId);
		if (instance == null || instance.isTerminal()
				|| instance.definition.scope != VillageMissionTypes.MissionScope.PARTY
				|| instance.state == VillageMissionTypes.MissionState.RESOLVING
				|| instance.state == VillageMissionTypes.MissionState.REWARDING
				|| instance.state == VillageMissionTypes.MissionState.CLEANUP
				|| instance.participants.isEmpty()) return "That contract is no longer open.";
		if (instance.participants.containsKey(member.func_110124_au())) return "You're already on this contract.";
		// The cap of 4 must match the team size shown in offerPartyContract.
		if (instance.participants.size() >= 4) return "The team is full (4 players).";
		if (data.getNormalActive(member.func_110124_au()) != null) return "Finish or abandon your active village mission first.";
		ServerPlayerEntity owner = member.func_184102_h().func_184103_al()
				.func_177451_a(instance.participants.keySet().iterator().next());
		// 4096 is 64 squared, so the member must be within 64 blocks of the owner, in the same
		// world.
		if (owner == null || owner.field_70170_p != member.field_70170_p
				|| owner.func_70068_e(member) > 4096D)
			return "Stay within 64 blocks of the player who accepted it.";
		if (!ShinobiPartyManager.areInSameParty(owner, member)) return "Only their party can join.";
		Membership membership = membership(member, true);
		if (membership.village != instance.definition.village)
			return "This contract belongs to " + instance.definition.village.displayName() + ".";
		if (!eligible(member, data, instance.definition))
			return eligibilityReason(member, data, instance.definition);
		// The participant is added before the instance is stored and synced, so both the saved
		// data and the clients see the new member.
		addParticipant(instance, member, membership.village);
		data.putInstance(instance);
		syncCarriedScrollVisual(instance, member.func_184102_h());
		sync(instance, member.func_184102_h());
		member.func_146105_b(new StringTextComponent("You joined "
				+ owner.func_146103_bH().getName() + "'s party contract: " + instance.definition.title
				+ ". Stay close and help to share its rewards."), false);
		owner.func_146105_b(new StringTextComponent(member.func_146103_bH().getName()
				+ " joined your contract."), false);
		return null;
	}

	/**
	 * Any participant other than the first is a helper. A contract with a single participant has
	 * no helpers.
	 */
	static boolean isPartyHelper(VillageMissionInstance instance,
			VillageMissionInstance.Participant participant) {
		return instance != null && participant != null
				&& instance.definition.scope == VillageMissionTypes.MissionScope.PARTY
				&& instance.participants.size() > 1
				&& !instance.participants.keySet().iterator().next()
					.equals(participant.playerId);
	}

	/**
	 * Only helpers who have neither been rewarded nor had ryo prepared may leave. data.release
	 * runs while the leaver is still listed on the instance. On false, nothing is changed.
	 */
	private static boolean leavePartyContract(ServerPlayerEntity player,
			VillageMissionSavedData data, VillageMissionInstance instance) {
		VillageMissionInstance.Participant participant =
				instance.participants.get(player.func_110124_au());
		if (!isPartyHelper(instance, participant) || participant.rewarded
				|| participant.ryoRewardPrepared) return false;
		data.release(instance);
		instance.participants.remove(player.func_110124_au());
		data.putInstance(instance);
		reconcileCarriedScrollVisual(player, false);
		IceeMenuNetwork.sendSnapshot(player, false);
		sync(instance, player.func_184102_h());
		player.func_146105_b(new StringTextComponent("You left the party contract: "
				+ instance.definition.title), false);
		return true;
	}

	/**
	 * Returns the first active, living, non-spectating participant in any world. onlineLeader
	 * additionally requires the given world.
	 */
	private static ServerPlayerEntity onlineProcurementOwner(
			VillageMissionInstance instance, MinecraftServer server) {
		if (instance == null || server == null) return null;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity player =
					server.func_184103_al().func_177451_a(participant.playerId);
			if (player != null && player.field_70170_p instanceof ServerWorld && !player.field_70128_L
					&& player.func_70089_S() && !player.func_175149_v()
					&& participant.state == VillageMissionTypes.ParticipantState.ACTIVE)
				return player;
		}
		return null;
	}

	private static ServerPlayerEntity onlineLeader(VillageMissionInstance instance, ServerWorld world) {
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			if (player != null && player.field_70170_p == world && !player.field_70128_L && player.func_70089_S()
					&& !player.func_175149_v() && participant.state == VillageMissionTypes.ParticipantState.ACTIVE) return player;
		}
		return null;
	}

	/**
	 * DISCONNECTED still counts as in play. An empty participant map yields true.
	 */
	private static boolean allEliminated(VillageMissionInstance instance) {
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state == VillageMissionTypes.ParticipantState.ACTIVE
					|| participant.state == VillageMissionTypes.ParticipantState.DISCONNECTED) return false;
		}
		return true;
	}

	private static Set<String> remainingVillages(VillageMissionInstance instance) {
		Set<String> out = new HashSet<>();
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state == VillageMissionTypes.ParticipantState.ACTIVE
					|| participant.state == VillageMissionTypes.ParticipantState.DISCONNECTED) out.add(participant.village);
		}
		return out;
	}

	/**
	 * Owners of clones, partners, tamed mobs and squad NPCs are treated as the participant.
	 * Without a direct instance id, the participant's active non-terminal instance is used.
	 * Village is "" for anyone not listed on the instance.
	 */
	private static VillageMissionCombatPolicy.Combatant missionCombatant(
			Entity entity, UUID directInstanceId) {
		UUID participantId = combatParticipantId(entity);
		if (participantId != null) {
			UUID instanceId = directInstanceId;
			VillageMissionInstance instance = null;
			if (entity != null && entity.field_70170_p instanceof ServerWorld) {
				VillageMissionSavedData data =
						VillageMissionSavedData.get((ServerWorld) entity.field_70170_p);
				if (instanceId == null) {
					VillageMissionInstance active =
							data.getActive(participantId);
					if (active != null && !active.isTerminal())
						instanceId = active.instanceId;
				}
				instance = data.getInstance(instanceId);
			}
			boolean competitive = instance != null && !instance.isTerminal()
					&& (instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE
							|| instance.definition.category
								== VillageMissionTypes.MissionCategory.PVP);
			VillageMissionInstance.Participant participant = instance == null ? null
					: instance.participants.get(participantId);
			return VillageMissionCombatPolicy.participant(instanceId,
					participant == null ? "" : participant.village,
					competitive,
					participant != null && participant.state
							== VillageMissionTypes.ParticipantState.ACTIVE);
		}
		if (isPrivateMissionContent(entity))
			return VillageMissionCombatPolicy.privateMissionContent(
					directInstanceId, privateMissionTeam(entity), "");
		return VillageMissionCombatPolicy.worldEntity();
	}

	/**
	 * The specific entity types are checked before TameableEntity, so their own owner accessor
	 * wins if they also match it.
	 */
	private static UUID combatParticipantId(Entity entity) {
		if (entity instanceof ServerPlayerEntity) return entity.func_110124_au();
		if (entity instanceof ShadowCloneEntity)
			return ((ShadowCloneEntity) entity).getOwnerUUID();
		if (entity instanceof AcademyCloneEntity)
			return ((AcademyCloneEntity) entity).getOwnerId();
		if (entity instanceof InuzukaPartner)
			return ((InuzukaPartner) entity).getOwnerId();
		if (entity instanceof TameableEntity)
			return ((TameableEntity) entity).func_184753_b();
		if (entity instanceof ShinobiNpcEntity.CustomEntity
				&& ShinobiSquadSystem.isSquadNpc(entity))
			return ((ShinobiNpcEntity.CustomEntity) entity).getOwnerUUID();
		return null;
	}

	/**
	 * Mission NPCs count as private content only when they carry a mission id and are not clan
	 * mission actors.
	 */
	private static boolean isPrivateMissionContent(Entity entity) {
		if (entity instanceof VillageMissionObjectivePropEntity
				|| VillageMissionInteractables.isLegacyInteractable(entity))
			return true;
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) return false;
		ShinobiNpcEntity.CustomEntity npc =
				(ShinobiNpcEntity.CustomEntity) entity;
		return !ClanMissionSystem.isClanMissionActor(npc)
				&& !npc.getMissionInstanceId().isEmpty();
	}

	private static VillageMissionCombatPolicy.MissionTeam
			privateMissionTeam(Entity entity) {
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
			return VillageMissionCombatPolicy.MissionTeam.NONE;
		String team = ((ShinobiNpcEntity.CustomEntity) entity)
				.getEncounterTeamId();
		if ("allied".equals(team))
			return VillageMissionCombatPolicy.MissionTeam.ALLIED;
		if ("hostile".equals(team))
			return VillageMissionCombatPolicy.MissionTeam.HOSTILE;
		if ("participant".equals(team))
			return VillageMissionCombatPolicy.MissionTeam.PARTICIPANT;
		// Any unrecognized or absent team id maps to NONE.
		return VillageMissionCombatPolicy.MissionTeam.NONE;
	}

	private static void removeMissionSquad(ServerPlayerEntity player) {
		if (player == null) return;
		// Entities are collected into an array before removal, so the world's entity stream is not
		// traversed while entities are being removed.
		Entity[] squad = player.func_71121_q().getEntities()
				.filter(ShinobiSquadSystem::isSquadNpc).toArray(Entity[]::new);
		for (Entity entity : squad) {
			if (entity instanceof ShinobiNpcEntity.CustomEntity
					&& player.func_110124_au().equals(
					((ShinobiNpcEntity.CustomEntity) entity).getOwnerUUID()))
				entity.func_70106_y();
		}
	}

	/**
	 * Uses the last point of the first objective that has a route. Returns null when no objective
	 * has one, and callers then skip staging and enforcement.
	 */
	private static VillageMissionDefinition.Point competitiveCenter(VillageMissionInstance instance) {
		for (VillageMissionDefinition.Objective objective : instance.definition.objectives) {
			if (!objective.route.isEmpty()) return objective.route.get(objective.route.size() - 1);
		}
		return null;
	}

	/**
	 * Villages are placed around the center by ordinal at 60 degree steps (PI / 3), 26 blocks out.
	 * Ordinal 0 stands at center.x + 26. Ordinal 3 stands opposite, at center.x - 26. Offline
	 * participants are skipped and take no slot.
	 */
	private static void stageCompetitivePlayers(ServerWorld world, VillageMissionInstance instance) {
		VillageMissionDefinition.Point center = competitiveCenter(instance);
		if (center == null || !sameDimension(world, center)) return;
		Map<String, Integer> positions = new HashMap<>();
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			if (player == null) continue;
			int slot = positions.getOrDefault(participant.village, 0);
			positions.put(participant.village, slot + 1);
			double angle = VillageMissionTypes.VillageId.parse(participant.village).ordinal()
					* Math.PI / 3D;
			// This is a sideways offset along the ring. Slots 0 to 3 give -3.75, -1.25, 1.25 and
			// 3.75. Slot 4 wraps back onto slot 0's spot.
			double offset = ((slot % 4) - 1.5D) * 2.5D;
			double x = center.x + Math.cos(angle) * 26D - Math.sin(angle) * offset;
			double z = center.z + Math.sin(angle) * 26D + Math.cos(angle) * offset;
			player.func_200619_a(world, x, center.y + 1D, z,
					player.field_70177_z, player.field_70125_A);
		}
		attachCompetitiveSquads(world, instance);
	}

	private static void attachCompetitiveSquads(
			ServerWorld world, VillageMissionInstance instance) {
		Map<String, Integer> squadCounts = new HashMap<>();
		int total = 0;
		Entity[] squad = world.getEntities()
				.filter(ShinobiSquadSystem::isSquadNpc).toArray(Entity[]::new);
		for (Entity entity : squad) {
			if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) continue;
			ShinobiNpcEntity.CustomEntity npc =
					(ShinobiNpcEntity.CustomEntity) entity;
			UUID owner = npc.getOwnerUUID();
			VillageMissionInstance.Participant participant = owner == null ? null
					: instance.participants.get(owner);
			if (participant == null) continue;
			int count = squadCounts.getOrDefault(participant.village, 0);
			// Each village keeps at most 12 squad NPCs and the match keeps 24 in total. Extra NPCs
			// are removed rather than left outside the mission.
			if (count >= 12 || total >= 24) {
				npc.func_70106_y();
				continue;
			}
			npc.setMissionContext(instance.instanceId, "competitive_squad",
					"squad", participant.village);
			instance.actors.add(npc.func_110124_au());
			squadCounts.put(participant.village, count + 1);
			total++;
		}
	}

	/**
	 * The region is 64 blocks around the center, compared squared as 4096. Non-participants inside
	 * it are sent to their village warp, or 72 blocks along +x if they have no village.
	 */
	private static void enforceCompetitiveRegion(ServerWorld world, VillageMissionSavedData data,
			VillageMissionInstance instance) {
		VillageMissionDefinition.Point center = competitiveCenter(instance);
		if (center == null || !sameDimension(world, center)) return;
		double limit = 64D * 64D;
		for (ServerPlayerEntity player : world.func_217369_A()) {
			VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
			double distance = player.func_70092_e(center.x, center.y, center.z);
			if (participant == null && distance <= limit) {
				Membership membership = membership(player, false);
				if (membership.village != null)
					VillageWarpRegistry.teleportExact(player, membership.village.displayName());
				else player.func_70634_a(center.x + 72D, center.y, center.z);
				continue;
			}
			if (participant == null || participant.state != VillageMissionTypes.ParticipantState.ACTIVE
					|| distance <= limit) continue;
			// The first exit pulls the player back to the center. The second eliminates them, so
			// boundaryStrikes only matters as a count of 1 or 2.
			participant.boundaryStrikes++;
			player.func_200619_a(world, center.x, center.y + 1D, center.z,
					player.field_70177_z, player.field_70125_A);
			if (participant.boundaryStrikes >= 2) {
				participant.state = VillageMissionTypes.ParticipantState.ELIMINATED;
				reconcileCarriedScrollVisual(player, false);
				removeMissionSquad(player);
				player.func_146105_b(new StringTextComponent(
						"You were eliminated for leaving the mission area."), false);
			} else {
				player.func_146105_b(new StringTextComponent(
						"Return to the mission area. Leaving again causes elimination."), false);
			}
		}
		Set<String> remaining = remainingVillages(instance);
		// A win is declared once exactly one village still has active or disconnected members. A
		// mission with a single participant is not resolved here, and neither is one where no
		// village remains.
		if (remaining.size() == 1 && instance.participants.size() > 1) {
			instance.winnerVillage = remaining.iterator().next();
			resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.SUCCESS);
		}
	}
}
