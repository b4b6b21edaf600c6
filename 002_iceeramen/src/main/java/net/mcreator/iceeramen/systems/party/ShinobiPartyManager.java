/*
 * Runs player parties on the server: creating, inviting, accepting or declining invites, leaving,
 * disbanding, kicking, handing over leadership, and moving leadership when players log in or out.
 * Party records live in ShinobiPartySavedData, fetched from a player's world or from the server.
 * Pending invites live only in a static in-memory map keyed by the invited player and expire after
 * a fixed time. Each action checks its inputs, changes and stores the record with putParty or
 * removeParty, then pushes a menu snapshot to every affected online player through syncParty or
 * syncSelf. createSnapshot builds the NBT view of one player's party, their invites and the other
 * online players.
 */
package net.mcreator.iceeramen.systems.party;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;

public final class ShinobiPartyManager {
	/**
	 * Checked against the current member count in invite and acceptInvite, and sent to the client
	 * as "maxSize".
	 */
	public static final int MAX_PARTY_SIZE = 6;
	/**
	 * 120000 ms is two minutes. An invite sent at time t has expiresAt t + 120000, and because
	 * expiry tests use "< now", it is still valid at exactly that instant.
	 */
	private static final long INVITE_TTL_MS = 120000L;
	/**
	 * Maps an invited player's id to their pending invites. invite() drops any earlier invite from
	 * the same party before adding one, so each list holds at most one invite per party. Nothing
	 * here is saved, so invites do not outlive the running server.
	 */
	private static final Map<UUID, List<Invite>> INVITES = new HashMap<>();

	private ShinobiPartyManager() {
	}

	/**
	 * On failure the caller is resynced to their current party, so a stale client menu is
	 * corrected as well as refused.
	 */
	public static ActionResult createParty(ServerPlayerEntity player) {
		player = requirePlayer(player, "party creation");
		ShinobiPartySavedData data = data(player);
		ShinobiPartySavedData.PartyRecord existing = data.getPartyForPlayer(player.func_110124_au());
		if (existing != null) {
			syncParty(player.func_184102_h(), existing.partyId, "You are already in a party.");
			return ActionResult.fail("You are already in a party.");
		}
		// The party id is the founding player's UUID, unless a party with that id still exists.
		UUID partyId = data.getParty(player.func_110124_au()) == null ? player.func_110124_au() : UUID.randomUUID();
		// The leader id is set here and the founder is then added as a member. Both are needed,
		// because requirePartyRecord rejects a party whose leader is not among its members.
		ShinobiPartySavedData.PartyRecord party = new ShinobiPartySavedData.PartyRecord(partyId, player.func_110124_au());
		party.addOrUpdate(player.func_110124_au(), player.func_146103_bH().getName(), data.nextJoinOrder());
		data.putParty(party);
		// The party must be stored with putParty first: syncParty looks it up by id and throws if
		// it is not found.
		syncParty(player.func_184102_h(), party.partyId, "Party created.");
		return ActionResult.ok("Party created.");
	}

	public static ActionResult invite(ServerPlayerEntity inviter, UUID targetId) {
		inviter = requirePlayer(inviter, "party invite");
		if (targetId == null)
			return ActionResult.fail("Invalid invite target.");
		// Only an online player can be invited. An offline id fails here rather than queuing an
		// invite.
		ServerPlayerEntity target = inviter.func_184102_h().func_184103_al().func_177451_a(targetId);
		if (target == null)
			return ActionResult.fail("That player is not online.");
		return invite(inviter, target);
	}

	/**
	 * An inviter with no party gets one created on the spot and becomes its leader. The size check
	 * counts only current members, not outstanding invites. A party of 5 can therefore send
	 * several invites, and the limit is checked again when each invite is accepted.
	 */
	public static ActionResult invite(ServerPlayerEntity inviter, ServerPlayerEntity target) {
		inviter = requirePlayer(inviter, "party invite");
		if (target == null)
			return ActionResult.fail("Invalid invite target.");
		if (inviter.func_110124_au().equals(target.func_110124_au()))
			return ActionResult.fail("You can't invite yourself.");
		ShinobiPartySavedData data = data(inviter);
		ShinobiPartySavedData.PartyRecord party = data.getPartyForPlayer(inviter.func_110124_au());
		if (party == null) {
			createParty(inviter);
			// The result of createParty is not used. The party is read back from the saved data,
			// and a null here ends the call with a failure.
			party = data.getPartyForPlayer(inviter.func_110124_au());
		}
		if (party == null)
			return ActionResult.fail("Could not create party.");
		if (!inviter.func_110124_au().equals(party.leaderId))
			return ActionResult.fail("Only the party leader can invite.");
		if (party.contains(target.func_110124_au()))
			return ActionResult.fail(target.func_200200_C_().getString() + " is already in your party.");
		if (party.members.size() >= MAX_PARTY_SIZE)
			return ActionResult.fail("Party is full.");

		long now = System.currentTimeMillis();
		List<Invite> invites = INVITES.computeIfAbsent(target.func_110124_au(), key -> new ArrayList<>());
		final UUID invitePartyId = party.partyId;
		// Re-inviting from the same party replaces the old invite, which renews its two-minute
		// window. Any expired invites for this target are dropped in the same pass.
		invites.removeIf(invite -> invite.partyId.equals(invitePartyId) || invite.expiresAt < now);
		invites.add(
				new Invite(invitePartyId, inviter.func_110124_au(), inviter.func_146103_bH().getName(), now + INVITE_TTL_MS));

		sendChat(target, inviter.func_146103_bH().getName() + " invited you to their party. Open the Party tab to accept.");
		sendChat(inviter, "Invite sent to " + target.func_146103_bH().getName() + ".");
		// The target gets a fresh snapshot so the new invite appears in their menu without a chat
		// line.
		syncSelf(target, "New party invite.");
		syncParty(inviter.func_184102_h(), party.partyId, "Invite sent.");
		return ActionResult.ok("Invite sent.");
	}

	/**
	 * The id may be either the invite's party id or the inviter's id; findInvite accepts both.
	 * Expired invites for all players are pruned first.
	 */
	public static ActionResult acceptInvite(ServerPlayerEntity player, UUID inviterOrPartyId) {
		player = requirePlayer(player, "party invite acceptance");
		if (inviterOrPartyId == null)
			return ActionResult.fail("Invalid invite.");
		pruneInvites();
		Invite invite = findInvite(player.func_110124_au(), inviterOrPartyId);
		if (invite == null) {
			syncSelf(player, "No valid invite found.");
			return ActionResult.fail("No valid invite found.");
		}
		ShinobiPartySavedData data = data(player);
		ShinobiPartySavedData.PartyRecord targetParty = data.getParty(invite.partyId);
		if (targetParty == null) {
			removeInvite(player.func_110124_au(), invite);
			syncSelf(player, "That party no longer exists.");
			return ActionResult.fail("That party no longer exists.");
		}
		// A player who is already a member passes the size check, so a full party does not block
		// them.
		if (targetParty.members.size() >= MAX_PARTY_SIZE && !targetParty.contains(player.func_110124_au())) {
			syncSelf(player, "That party is full.");
			return ActionResult.fail("That party is full.");
		}

		ShinobiPartySavedData.PartyRecord oldParty = data.getPartyForPlayer(player.func_110124_au());
		// Joining a different party first removes the player from their old one. removeFromParty
		// deletes that party if it becomes empty, so the old members are only synced when the
		// party still exists; syncParty would throw on a missing id.
		if (oldParty != null && !oldParty.partyId.equals(targetParty.partyId)) {
			UUID oldPartyId = oldParty.partyId;
			removeFromParty(data, player.func_184102_h(), oldParty, player.func_110124_au());
			if (data.getParty(oldPartyId) != null)
				syncParty(player.func_184102_h(), oldPartyId, player.func_146103_bH().getName() + " left the party.");
		}
		targetParty.addOrUpdate(player.func_110124_au(), player.func_146103_bH().getName(), data.nextJoinOrder());
		data.putParty(targetParty);
		removeInvite(player.func_110124_au(), invite);
		// Drops any remaining invites to this player from the party they just joined. Invites from
		// other parties are kept.
		clearInvitesFromParty(player.func_110124_au(), targetParty.partyId);
		syncParty(player.func_184102_h(), targetParty.partyId, player.func_146103_bH().getName() + " joined the party.");
		return ActionResult.ok("Joined party.");
	}

	public static ActionResult declineInvite(ServerPlayerEntity player, UUID inviterOrPartyId) {
		player = requirePlayer(player, "party invite decline");
		if (inviterOrPartyId == null)
			return ActionResult.fail("Invalid invite.");
		// No prune runs here. findInvite already skips expired entries, so a stale invite cannot
		// be declined.
		Invite invite = findInvite(player.func_110124_au(), inviterOrPartyId);
		if (invite == null) {
			syncSelf(player, "No valid invite found.");
			return ActionResult.fail("No valid invite found.");
		}
		removeInvite(player.func_110124_au(), invite);
		syncSelf(player, "Invite declined.");
		return ActionResult.ok("Invite declined.");
	}

	public static ActionResult leaveParty(ServerPlayerEntity player) {
		player = requirePlayer(player, "party leave");
		ShinobiPartySavedData data = data(player);
		ShinobiPartySavedData.PartyRecord party = data.getPartyForPlayer(player.func_110124_au());
		if (party == null) {
			syncSelf(player, "You are not in a party.");
			return ActionResult.fail("You are not in a party.");
		}
		UUID partyId = party.partyId;
		String name = player.func_146103_bH().getName();
		// The name is read before removal. If the leader leaves, removeFromParty gives leadership
		// to the first remaining entry in the member list, whether or not that player is online.
		removeFromParty(data, player.func_184102_h(), party, player.func_110124_au());
		// The leaver is synced after removal, so their snapshot shows no party.
		syncSelf(player, "You left the party.");
		if (data.getParty(partyId) != null)
			syncParty(player.func_184102_h(), partyId, name + " left the party.");
		return ActionResult.ok("You left the party.");
	}

	public static ActionResult disband(ServerPlayerEntity leader) {
		leader = requirePlayer(leader, "party disband");
		ShinobiPartySavedData data = data(leader);
		ShinobiPartySavedData.PartyRecord party = data.getPartyForPlayer(leader.func_110124_au());
		if (party == null)
			return ActionResult.fail("You are not in a party.");
		if (!leader.func_110124_au().equals(party.leaderId))
			return ActionResult.fail("Only the party leader can disband.");
		// Only the leader may disband. disbandParty tells every online member on the action bar
		// and in chat.
		disbandParty(leader.func_184102_h(), data, party, "Party disbanded.");
		// The leader, a member, was told above, so the result carries no second line.
		return ActionResult.ok("");
	}

	public static ActionResult kick(ServerPlayerEntity leader, UUID targetId) {
		leader = requirePlayer(leader, "party kick");
		if (targetId == null)
			return ActionResult.fail("Invalid target.");
		ShinobiPartySavedData data = data(leader);
		ShinobiPartySavedData.PartyRecord party = data.getPartyForPlayer(leader.func_110124_au());
		if (party == null)
			return ActionResult.fail("You are not in a party.");
		if (!leader.func_110124_au().equals(party.leaderId))
			return ActionResult.fail("Only the party leader can kick.");
		if (leader.func_110124_au().equals(targetId))
			return ActionResult.fail("Use leave instead.");
		// The target is found in the party's own records, so offline members can be kicked too.
		// Their stored name is used in the messages.
		ShinobiPartySavedData.MemberRecord target = party.findMember(targetId);
		if (target == null)
			return ActionResult.fail("That player is not in your party.");
		String targetName = target.name;
		removeFromParty(data, leader.func_184102_h(), party, targetId);
		ServerPlayerEntity onlineTarget = leader.func_184102_h().func_184103_al().func_177451_a(targetId);
		if (onlineTarget != null) {
			syncSelf(onlineTarget, "You were kicked from the party.");
			sendChat(onlineTarget, "You were kicked from the party by " + leader.func_200200_C_().getString() + ".");
		}
		// The leader is still a member, so the party normally survives a kick. The existence check
		// guards the sync anyway.
		if (data.getParty(party.partyId) != null)
			syncParty(leader.func_184102_h(), party.partyId, targetName + " was kicked from the party.");
		return ActionResult.ok("Kicked " + targetName + ".");
	}

	public static ActionResult transferLeadership(ServerPlayerEntity leader, UUID targetId) {
		leader = requirePlayer(leader, "party leadership transfer");
		if (targetId == null)
			return ActionResult.fail("Invalid target.");
		ShinobiPartySavedData data = data(leader);
		ShinobiPartySavedData.PartyRecord party = data.getPartyForPlayer(leader.func_110124_au());
		if (party == null)
			return ActionResult.fail("You are not in a party.");
		if (!leader.func_110124_au().equals(party.leaderId))
			return ActionResult.fail("Only the party leader can transfer leadership.");
		if (leader.func_110124_au().equals(targetId))
			return ActionResult.fail("You are already the party leader.");
		ShinobiPartySavedData.MemberRecord target = party.findMember(targetId);
		if (target == null)
			return ActionResult.fail("That player is not in your party.");
		// Only an online member can receive leadership. An offline target fails and the party is
		// left unchanged.
		ServerPlayerEntity onlineTarget = leader.func_184102_h().func_184103_al().func_177451_a(targetId);
		if (onlineTarget == null)
			return ActionResult.fail("Leadership can only be transferred to an online party member.");
		party.leaderId = targetId;
		data.putParty(party);
		syncParty(leader.func_184102_h(), party.partyId, target.name + " is now party leader.");
		return ActionResult.ok("Transferred party leadership to " + target.name + ".");
	}

	public static boolean areInSameParty(ServerPlayerEntity first, ServerPlayerEntity second) {
		// Null players, or one player object passed twice, give false. Both lookups use the first
		// player's saved data, and a player with no party never matches.
		if (first == null || second == null || first == second)
			return false;
		ShinobiPartySavedData data = data(first);
		ShinobiPartySavedData.PartyRecord firstParty = data.getPartyForPlayer(first.func_110124_au());
		ShinobiPartySavedData.PartyRecord secondParty = data.getPartyForPlayer(second.func_110124_au());
		return firstParty != null && secondParty != null && firstParty.partyId.equals(secondParty.partyId);
	}

	public static void onLogin(ServerPlayerEntity player) {
		player = requirePlayer(player, "party login sync");
		ShinobiPartySavedData data = data(player);
		ShinobiPartySavedData.PartyRecord party = data.getPartyForPlayer(player.func_110124_au());
		if (party != null) {
			ShinobiPartySavedData.MemberRecord member = party.findMember(player.func_110124_au());
			// The stored name is refreshed while the member keeps their original join order. A
			// fresh order is used only when no member record is found.
			long joinOrder = member == null ? data.nextJoinOrder() : member.joinOrder;
			party.addOrUpdate(player.func_110124_au(), player.func_146103_bH().getName(), joinOrder);
			// If the stored leader is offline, the oldest online member becomes leader, which may
			// be the player who just logged in.
			promoteIfLeaderUnavailable(player.func_184102_h(), party);
			data.putParty(party);
			// An empty status updates the menus of all online members without putting anything on
			// their action bar.
			syncParty(player.func_184102_h(), party.partyId, "");
		} else {
			syncSelf(player, "");
		}
	}

	public static void onLogout(ServerPlayerEntity player) {
		player = requirePlayer(player, "party logout sync");
		ShinobiPartySavedData data = data(player);
		ShinobiPartySavedData.PartyRecord party = data.getPartyForPlayer(player.func_110124_au());
		if (party == null)
			return;
		// A leader logging out hands leadership to the online member with the lowest join order,
		// leaving themselves out. If nobody else is online, the leader is kept and is reconsidered
		// at the next login.
		if (player.func_110124_au().equals(party.leaderId)) {
			ServerPlayerEntity replacement = oldestOnlineMember(player.func_184102_h(), party, player.func_110124_au());
			if (replacement != null) {
				party.leaderId = replacement.func_110124_au();
				data.putParty(party);
				syncParty(player.func_184102_h(), party.partyId, replacement.func_200200_C_().getString() + " is now party leader.");
			}
		}
	}

	public static ActionResult setVillagePvpProtection(ServerPlayerEntity player, boolean enabled) {
		player = requirePlayer(player, "Village PvP protection update");
		ShinobiProfile.setVillagePvpProtectionEnabled(player, enabled);
		String message = "Village PvP Protection " + (enabled ? "enabled." : "disabled.");
		// The message goes on the action bar here, so the following syncSelf passes no status and
		// the line is not shown twice.
		player.func_146105_b(new StringTextComponent(message), true);
		syncSelf(player);
		return ActionResult.ok(message);
	}

	public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
		player = requirePlayerWithServer(player, "party snapshot");
		pruneInvites();
		CompoundNBT root = new CompoundNBT();
		ShinobiPartySavedData data = data(player);
		ShinobiPartySavedData.PartyRecord party = data.getPartyForPlayer(player.func_110124_au());
		// Keys always written are selfId, selfName, maxSize, villagePvpProtection, pendingInvites
		// and availablePlayers. inParty, partyId, leaderId, leaderName, isLeader and members
		// appear only when the player is in a party.
		root.func_186854_a("selfId", player.func_110124_au());
		root.func_74778_a("selfName", player.func_200200_C_().getString());
		root.func_74768_a("maxSize", MAX_PARTY_SIZE);
		root.func_74757_a("villagePvpProtection", ShinobiProfile.isVillagePvpProtectionEnabled(player));
		if (party != null) {
			root.func_74757_a("inParty", true);
			root.func_186854_a("partyId", party.partyId);
			root.func_186854_a("leaderId", party.leaderId);
			ShinobiPartySavedData.MemberRecord leader = party.findMember(party.leaderId);
			// A party whose leader is not among its members breaks the record's invariant, so the
			// snapshot fails instead of sending a blank leader name.
			if (leader == null)
				throw new IllegalStateException("Party snapshot found party " + party.partyId + " without leader member "
						+ party.leaderId + ".");
			root.func_74778_a("leaderName", leader.name);
			root.func_74757_a("isLeader", player.func_110124_au().equals(party.leaderId));
			ListNBT members = new ListNBT();
			for (ShinobiPartySavedData.MemberRecord member : party.members)
				members.add(playerEntry(member.uuid, member.name, member.uuid.equals(party.leaderId),
						player.func_184102_h().func_184103_al().func_177451_a(member.uuid) != null));
			root.func_218657_a("members", members);
		}

		ListNBT pending = new ListNBT();
		for (Invite invite : INVITES.getOrDefault(player.func_110124_au(), Collections.emptyList())) {
			// An invite whose party no longer exists is left out of the snapshot but is not
			// removed from INVITES here.
			ShinobiPartySavedData.PartyRecord invitedParty = data.getParty(invite.partyId);
			if (invitedParty != null) {
				ShinobiPartySavedData.MemberRecord leader = invitedParty.findMember(invitedParty.leaderId);
				if (leader == null)
					throw new IllegalStateException("Party invite snapshot found party " + invitedParty.partyId
							+ " without leader member " + invitedParty.leaderId + ".");
				// The entry's id is the party id and its name is that party's current leader, not
				// the player who sent the invite. Both flags are fixed to true.
				pending.add(playerEntry(invite.partyId, leader.name, true, true));
			}
		}
		root.func_218657_a("pendingInvites", pending);

		ListNBT available = new ListNBT();
		// Every online player except the viewer and their own party members is listed, including
		// players who belong to other parties.
		for (ServerPlayerEntity other : player.func_184102_h().func_184103_al().func_181057_v()) {
			if (other.func_110124_au().equals(player.func_110124_au()))
				continue;
			if (party != null && party.contains(other.func_110124_au()))
				continue;
			available.add(playerEntry(other.func_110124_au(), other.func_200200_C_().getString(), false, true));
		}
		root.func_218657_a("availablePlayers", available);
		return root;
	}

	public static void syncSelf(ServerPlayerEntity player, String statusMessage) {
		// requirePlayer runs before the player is used, so a null player throws
		// IllegalArgumentException instead of failing later.
		IceeMenuNetwork.sendSnapshot(requirePlayer(player, "party self sync"), false, "party sync");
		// The status goes on the action bar, which holds one line at a time, so a status also
		// given in chat or repeated by the caller is not shown as a second line. "" shows nothing.
		if (statusMessage != null && !statusMessage.isEmpty())
			player.func_146105_b(new StringTextComponent(statusMessage), true);
	}

	public static void syncSelf(ServerPlayerEntity player) {
		syncSelf(player, "");
	}

	private static CompoundNBT playerEntry(UUID id, String name, boolean leader, boolean online) {
		CompoundNBT entry = new CompoundNBT();
		entry.func_186854_a("id", id);
		// A null name becomes "" so the NBT entry always has a string.
		entry.func_74778_a("name", name == null ? "" : name);
		entry.func_74757_a("leader", leader);
		entry.func_74757_a("online", online);
		return entry;
	}

	private static void syncParty(MinecraftServer server, UUID partyId, String statusMessage) {
		server = requireServer(server, "party sync");
		requireUuid(partyId, "party sync party id");
		// The saved data comes from the server by a fixed world key rather than from any member's
		// world.
		ShinobiPartySavedData data = ShinobiPartySavedData.get(server.func_71218_a(World.field_234918_g_));
		ShinobiPartySavedData.PartyRecord party = data.getParty(partyId);
		if (party == null)
			throw new IllegalStateException("Party sync references unknown party " + partyId + ".");
		for (ShinobiPartySavedData.MemberRecord member : party.members) {
			ServerPlayerEntity online = server.func_184103_al().func_177451_a(member.uuid);
			// Offline members are skipped; onLogin syncs them when they next join.
			if (online != null)
				syncSelf(online, statusMessage);
		}
	}

	private static void removeFromParty(ShinobiPartySavedData data, MinecraftServer server,
			ShinobiPartySavedData.PartyRecord party, UUID playerId) {
		if (data == null)
			throw new IllegalArgumentException("party removal requires saved party data.");
		requireServer(server, "party removal");
		requirePartyRecord(party, "party removal");
		requireUuid(playerId, "party removal player id");
		// Removing a player who is not a member is a logic error and throws rather than being
		// ignored.
		if (!party.remove(playerId))
			throw new IllegalStateException("Party " + party.partyId + " cannot remove missing member " + playerId + ".");
		// An empty party is deleted outright. Otherwise leadership moves to the first member left
		// in the list if the leader was removed, and the record is stored again.
		if (party.members.isEmpty()) {
			data.removeParty(party.partyId);
		} else {
			if (playerId.equals(party.leaderId))
				party.leaderId = party.members.get(0).uuid;
			data.putParty(party);
		}
	}

	private static void promoteIfLeaderUnavailable(MinecraftServer server, ShinobiPartySavedData.PartyRecord party) {
		server = requireServer(server, "party leader promotion");
		requirePartyRecord(party, "party leader promotion");
		// Nothing changes while the leader is online. If no member is online, the leader is also
		// kept. The change is not stored here; onLogin calls putParty afterwards.
		if (server.func_184103_al().func_177451_a(party.leaderId) != null)
			return;
		ServerPlayerEntity replacement = oldestOnlineMember(server, party, null);
		if (replacement != null)
			party.leaderId = replacement.func_110124_au();
	}

	private static void disbandParty(MinecraftServer server, ShinobiPartySavedData data,
			ShinobiPartySavedData.PartyRecord party, String message) {
		server = requireServer(server, "party disband");
		if (data == null)
			throw new IllegalArgumentException("party disband requires saved party data.");
		requirePartyRecord(party, "party disband");
		// Member ids are copied before the record is removed, so the loop below does not read the
		// deleted record.
		List<UUID> members = new ArrayList<>();
		for (ShinobiPartySavedData.MemberRecord member : party.members)
			members.add(member.uuid);
		data.removeParty(party.partyId);
		for (UUID memberId : members) {
			ServerPlayerEntity online = server.func_184103_al().func_177451_a(memberId);
			if (online != null) {
				syncSelf(online, message);
				sendChat(online, message);
			}
		}
	}

	@Nullable
	private static ServerPlayerEntity oldestOnlineMember(MinecraftServer server, ShinobiPartySavedData.PartyRecord party,
			@Nullable UUID excluded) {
		server = requireServer(server, "party online-member lookup");
		requirePartyRecord(party, "party online-member lookup");
		// Returns the online member with the lowest join order, leaving out the excluded id. With
		// orders 4 (offline), 7 and 9 (both online), the result is the member with order 7.
		// Because the comparison is strict, the first member found wins a tie.
		ServerPlayerEntity best = null;
		long bestOrder = Long.MAX_VALUE;
		for (ShinobiPartySavedData.MemberRecord member : party.members) {
			if (excluded != null && excluded.equals(member.uuid))
				continue;
			ServerPlayerEntity online = server.func_184103_al().func_177451_a(member.uuid);
			if (online != null && member.joinOrder < bestOrder) {
				best = online;
				bestOrder = member.joinOrder;
			}
		}
		return best;
	}

	private static void pruneInvites() {
		long now = System.currentTimeMillis();
		// Expired invites are dropped first, then empty lists, so no key is left with an empty
		// list.
		INVITES.values().forEach(list -> list.removeIf(invite -> invite.expiresAt < now));
		INVITES.entrySet().removeIf(entry -> entry.getValue().isEmpty());
	}

	@Nullable
	private static Invite findInvite(UUID targetId, UUID inviterOrPartyId) {
		List<Invite> invites = INVITES.get(targetId);
		if (invites == null)
			return null;
		long now = System.currentTimeMillis();
		for (Invite invite : invites) {
			// Returns the first unexpired invite in list order that matches either the party id or
			// the inviter id. Expired entries are skipped but not removed.
			if (invite.expiresAt >= now
					&& (invite.partyId.equals(inviterOrPartyId) || invite.inviterId.equals(inviterOrPartyId)))
				return invite;
		}
		return null;
	}

	private static void removeInvite(UUID targetId, Invite invite) {
		List<Invite> invites = INVITES.get(targetId);
		if (invites != null) {
			// Invite does not override equals, so this removes the exact object that findInvite
			// returned.
			invites.remove(invite);
			// Removing the key when its list is empty keeps the map free of empty lists, as
			// pruneInvites does.
			if (invites.isEmpty())
				INVITES.remove(targetId);
		}
	}

	private static void clearInvitesFromParty(UUID targetId, UUID partyId) {
		List<Invite> invites = INVITES.get(targetId);
		if (invites != null) {
			invites.removeIf(invite -> invite.partyId.equals(partyId));
			if (invites.isEmpty())
				INVITES.remove(targetId);
		}
	}

	private static void sendChat(ServerPlayerEntity player, String message) {
		// Null or empty messages are dropped, so callers can pass "" to send no chat line.
		if (player != null && message != null && !message.isEmpty())
			player.func_145747_a(new StringTextComponent(message), player.func_110124_au());
	}

	private static ShinobiPartySavedData data(ServerPlayerEntity player) {
		// Each call fetches the saved data from the player's own world rather than keeping a
		// cached copy.
		return ShinobiPartySavedData.get(player.func_71121_q());
	}

	private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String action) {
		if (player == null)
			throw new IllegalArgumentException(action + " requires a server player.");
		return player;
	}

	/**
	 * Only createSnapshot uses this. It needs the server for the player list and for online
	 * checks.
	 */
	private static ServerPlayerEntity requirePlayerWithServer(ServerPlayerEntity player, String action) {
		ServerPlayerEntity owner = requirePlayer(player, action);
		if (owner.func_184102_h() == null)
			throw new IllegalStateException(action + " requires an attached server.");
		return owner;
	}

	private static MinecraftServer requireServer(MinecraftServer server, String action) {
		if (server == null)
			throw new IllegalArgumentException(action + " requires an attached server.");
		return server;
	}

	private static UUID requireUuid(UUID id, String source) {
		if (id == null)
			throw new IllegalArgumentException(source + " requires a UUID.");
		return id;
	}

	/**
	 * Checks the invariants that leader handoff and sync rely on: both ids are set, there is at
	 * least one member, and the leader is one of the members.
	 */
	private static void requirePartyRecord(ShinobiPartySavedData.PartyRecord party, String source) {
		if (party == null)
			throw new IllegalArgumentException(source + " requires a party record.");
		if (party.partyId == null || party.leaderId == null || party.members.isEmpty()
				|| party.findMember(party.leaderId) == null)
			throw new IllegalStateException(source + " received malformed party state.");
	}

	/**
	 * The outcome of a player action. message is never null, so callers can show it without a
	 * check.
	 */
	public static final class ActionResult {
		public final boolean success;
		public final String message;

		private ActionResult(boolean success, String message) {
			this.success = success;
			this.message = message == null ? "" : message;
		}

		public static ActionResult ok(String message) {
			return new ActionResult(true, message);
		}

		public static ActionResult fail(String message) {
			return new ActionResult(false, message);
		}
	}

	/**
	 * One pending invite from a party to a player. expiresAt is an absolute time in milliseconds,
	 * compared against System.currentTimeMillis().
	 */
	private static final class Invite {
		final UUID partyId;
		final UUID inviterId;
		final String inviterName;
		final long expiresAt;

		Invite(UUID partyId, UUID inviterId, String inviterName, long expiresAt) {
			this.partyId = partyId;
			this.inviterId = inviterId;
			this.inviterName = inviterName == null ? "" : inviterName;
			this.expiresAt = expiresAt;
		}
	}
}
