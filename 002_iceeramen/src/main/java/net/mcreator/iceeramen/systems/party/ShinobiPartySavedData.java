/*
 * Stores all shinobi parties in saved data held by the overworld, so get returns the same copy
 * whichever server world is passed. Two maps are kept in step: parties keyed by party id in
 * insertion order, and an index from each member UUID to that member's party id. The index is
 * rebuilt from the party map after each change and rejects any player found in two parties.
 * Loading and saving go through NBT with strict checks: a missing field, a duplicate, a leader who
 * is not a member or a join order below 1 throws rather than being repaired. A counter hands out
 * increasing join orders, which sort members within a party.
 */
package net.mcreator.iceeramen.systems.party;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

/**
 * Overworld-backed party storage.
 */
public class ShinobiPartySavedData extends WorldSavedData {
	/**
	 * Key under which get stores and finds this data.
	 */
	public static final String DATA_NAME = "iceeramen_shinobi_parties";

	/**
	 * NBT tag type ids, used to check a field's type before reading it.
	 */
	private static final int TAG_LONG = 4;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;

	/**
	 * Insertion-ordered, so parties are saved in the order they were first added; replacing an
	 * existing key keeps its place.
	 */
	private final Map<UUID, PartyRecord> parties = new LinkedHashMap<>();
	/**
	 * Derived from parties by loading and by rebuildIndex; it is not written out.
	 */
	private final Map<UUID, UUID> playerToParty = new HashMap<>();
	/**
	 * Next join order to hand out. It starts at 1 and is kept above every loaded member's order.
	 */
	private long nextJoinOrder = 1L;

	public ShinobiPartySavedData() {
		super(DATA_NAME);
	}

	public ShinobiPartySavedData(String name) {
		super(name);
	}

	@Override
	public void func_76184_a(CompoundNBT nbt) {
		if (nbt == null)
			throw new IllegalArgumentException("Party saved data cannot be null.");
		requireField(nbt, "NextJoinOrder", TAG_LONG, "party saved data");
		requireField(nbt, "Parties", TAG_LIST, "party saved data");
		parties.clear();
		playerToParty.clear();
		nextJoinOrder = nbt.func_74763_f("NextJoinOrder");
		if (nextJoinOrder < 1L)
			throw new IllegalStateException("Party saved data has invalid NextJoinOrder " + nextJoinOrder + ".");
		ListNBT list = nbt.func_150295_c("Parties", TAG_COMPOUND);
		for (int index = 0; index < list.size(); index++) {
			PartyRecord party = PartyRecord.fromNbt(list.func_150305_b(index));
			if (parties.containsKey(party.partyId))
				throw new IllegalStateException("Party saved data contains duplicate party id " + party.partyId + ".");
			parties.put(party.partyId, party);
			for (MemberRecord member : party.members) {
				UUID previousParty = playerToParty.put(member.uuid, party.partyId);
				if (previousParty != null)
					throw new IllegalStateException("Party saved data assigns player " + member.uuid + " to multiple parties.");
				// Raises the counter past every loaded member so new members sort after them; for
				// example, a stored 3 and a member at 7 give 8.
				nextJoinOrder = Math.max(nextJoinOrder, member.joinOrder + 1L);
			}
		}
	}

	@Override
	public CompoundNBT func_189551_b(CompoundNBT nbt) {
		if (nbt == null)
			throw new IllegalArgumentException("Party saved data write requires an output tag.");
		if (nextJoinOrder < 1L)
			throw new IllegalStateException("Party saved data cannot write invalid NextJoinOrder " + nextJoinOrder + ".");
		nbt.func_74772_a("NextJoinOrder", nextJoinOrder);
		ListNBT list = new ListNBT();
		for (PartyRecord party : parties.values()) {
			requirePartyRecord(party, "party saved-data write");
			list.add(party.toNbt());
		}
		nbt.func_218657_a("Parties", list);
		return nbt;
	}

	/**
	 * Returns null for an unknown id; a null id throws.
	 */
	public PartyRecord getParty(UUID partyId) {
		return parties.get(requireUuid(partyId, "party lookup"));
	}

	/**
	 * Goes through the index, so the result reflects the state as of the last rebuild.
	 */
	public PartyRecord getPartyForPlayer(UUID playerId) {
		UUID partyId = playerToParty.get(requireUuid(playerId, "player party lookup"));
		return partyId == null ? null : parties.get(partyId);
	}

	/**
	 * Adds or replaces a party by id and refreshes the index. If the rebuild throws, for example
	 * because a member already belongs to another party, the previous record, or its absence, is
	 * restored and the index rebuilt before rethrowing. The data is marked dirty only on success,
	 * and edits made to a stored record reach the index only through this call or rebuildIndex.
	 */
	public void putParty(PartyRecord party) {
		requirePartyRecord(party, "party mutation");
		PartyRecord previous = parties.put(party.partyId, party);
		try {
			rebuildIndex();
		} catch (RuntimeException e) {
			if (previous == null)
				parties.remove(party.partyId);
			else
				parties.put(party.partyId, previous);
			rebuildIndex();
			throw e;
		}
		func_76185_a();
	}

	/**
	 * An unknown id throws instead of being ignored.
	 */
	public void removeParty(UUID partyId) {
		UUID id = requireUuid(partyId, "party removal");
		if (parties.remove(id) == null)
			throw new IllegalStateException("Cannot remove unknown party " + id + ".");
		rebuildIndex();
		func_76185_a();
	}

	/**
	 * Post-increment: returns the current value and then advances it, for example returning 5 and
	 * storing 6. This call does not mark the data dirty.
	 */
	public long nextJoinOrder() {
		return nextJoinOrder++;
	}

	/**
	 * Clears the player index and refills it from every party, validating each one. If a conflict
	 * throws, the index is left partly filled, which is why putParty rebuilds it again after
	 * rolling back.
	 */
	public void rebuildIndex() {
		playerToParty.clear();
		for (PartyRecord party : parties.values()) {
			requirePartyRecord(party, "party index rebuild");
			for (MemberRecord member : party.members) {
				UUID previousParty = playerToParty.put(member.uuid, party.partyId);
				if (previousParty != null)
					throw new IllegalStateException("Party index assigns player " + member.uuid + " to both " + previousParty + " and " + party.partyId + ".");
			}
		}
	}

	/**
	 * Resolves the overworld from the given world's server and reads the data there, creating an
	 * empty instance with the default name on first use.
	 */
	public static ShinobiPartySavedData get(ServerWorld world) {
		if (world == null)
			throw new IllegalArgumentException("Party saved data lookup requires a server world.");
		MinecraftServer server = world.func_73046_m();
		if (server == null)
			throw new IllegalStateException("Party saved data lookup requires an attached server.");
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null)
			throw new IllegalStateException("Party saved data lookup requires the overworld.");
		return overworld.func_217481_x().func_215752_a(ShinobiPartySavedData::new, DATA_NAME);
	}

	/**
	 * A party with its leader and its members kept sorted by join order. The fields are public, so
	 * the leader staying a member is only checked when the record is stored, indexed or saved.
	 */
	public static final class PartyRecord {
		public final UUID partyId;
		public UUID leaderId;
		public final List<MemberRecord> members = new ArrayList<>();

		public PartyRecord(UUID partyId, UUID leaderId) {
			this.partyId = partyId;
			this.leaderId = leaderId;
		}

		public MemberRecord findMember(UUID playerId) {
			if (playerId == null)
				return null;
			for (MemberRecord member : members) {
				if (playerId.equals(member.uuid))
					return member;
			}
			return null;
		}

		public boolean contains(UUID playerId) {
			return findMember(playerId) != null;
		}

		/**
		 * For an existing member only the name changes and the join order is kept, so a rejoin
		 * does not reorder the list. A new member is appended and the list is re-sorted ascending
		 * by join order, for example orders 2 and 5 plus a new 3 give 2, 3, 5. The sort is stable,
		 * so equal orders keep their insertion order.
		 */
		public void addOrUpdate(UUID playerId, String name, long joinOrder) {
			UUID id = requireUuid(playerId, "party member mutation");
			String memberName = requireName(name, "party member mutation");
			requirePositiveJoinOrder(joinOrder, "party member mutation for " + id);
			MemberRecord existing = findMember(id);
			if (existing != null) {
				existing.name = memberName;
			} else {
				members.add(new MemberRecord(id, memberName, joinOrder));
				members.sort((first, second) -> Long.compare(first.joinOrder, second.joinOrder));
			}
		}

		/**
		 * Returns whether a member was removed; the leader id and the outer player index are not
		 * updated here.
		 */
		public boolean remove(UUID playerId) {
			UUID id = requireUuid(playerId, "party member removal");
			return members.removeIf(member -> id.equals(member.uuid));
		}

		/**
		 * Members are written in their current order, which is sorted by join order.
		 */
		public CompoundNBT toNbt() {
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_186854_a("PartyId", partyId);
			nbt.func_186854_a("LeaderId", leaderId);
			ListNBT list = new ListNBT();
			for (MemberRecord member : members)
				list.add(member.toNbt());
			nbt.func_218657_a("Members", list);
			return nbt;
		}

		/**
		 * Requires both ids and a non-empty member list and rejects duplicate members. It sorts by
		 * join order, so the stored order does not matter, then requires the leader to be among
		 * the members.
		 */
		public static PartyRecord fromNbt(CompoundNBT nbt) {
			if (nbt == null)
				throw new IllegalArgumentException("Party record NBT cannot be null.");
			requireUuid(nbt, "PartyId", "party record");
			requireUuid(nbt, "LeaderId", "party record");
			requireField(nbt, "Members", TAG_LIST, "party record");
			PartyRecord party = new PartyRecord(nbt.func_186857_a("PartyId"), nbt.func_186857_a("LeaderId"));
			ListNBT list = nbt.func_150295_c("Members", TAG_COMPOUND);
			if (list.isEmpty())
				throw new IllegalStateException("Party " + party.partyId + " has no saved members.");
			for (int index = 0; index < list.size(); index++) {
				MemberRecord member = MemberRecord.fromNbt(list.func_150305_b(index));
				if (party.findMember(member.uuid) != null)
					throw new IllegalStateException("Party " + party.partyId + " contains duplicate member " + member.uuid + ".");
				party.members.add(member);
			}
			party.members.sort((first, second) -> Long.compare(first.joinOrder, second.joinOrder));
			if (party.findMember(party.leaderId) == null)
				throw new IllegalStateException("Party " + party.partyId + " leader " + party.leaderId + " is not a saved member.");
			return party;
		}
	}

	/**
	 * The constructor trims the name and rejects a null id, a blank name or a join order below 1.
	 */
	public static final class MemberRecord {
		public final UUID uuid;
		public String name;
		public final long joinOrder;

		public MemberRecord(UUID uuid, String name, long joinOrder) {
			this.uuid = requireUuid(uuid, "party member");
			this.name = requireName(name, "party member " + uuid);
			this.joinOrder = requirePositiveJoinOrder(joinOrder, "party member " + uuid);
		}

		public CompoundNBT toNbt() {
			CompoundNBT nbt = new CompoundNBT();
			nbt.func_186854_a("Uuid", uuid);
			nbt.func_74778_a("Name", name == null ? "" : name);
			nbt.func_74772_a("JoinOrder", joinOrder);
			return nbt;
		}

		/**
		 * The name is trimmed before the emptiness check, so a whitespace-only name is rejected
		 * here as missing.
		 */
		public static MemberRecord fromNbt(CompoundNBT nbt) {
			if (nbt == null)
				throw new IllegalArgumentException("Party member NBT cannot be null.");
			requireUuid(nbt, "Uuid", "party member");
			requireField(nbt, "Name", TAG_STRING, "party member");
			requireField(nbt, "JoinOrder", TAG_LONG, "party member");
			long joinOrder = nbt.func_74763_f("JoinOrder");
			if (joinOrder < 1L)
				throw new IllegalStateException("Party member " + nbt.func_186857_a("Uuid") + " has invalid join order " + joinOrder + ".");
			String name = nbt.func_74779_i("Name").trim();
			if (name.isEmpty())
				throw new IllegalStateException("Party member " + nbt.func_186857_a("Uuid") + " is missing a saved name.");
			return new MemberRecord(nbt.func_186857_a("Uuid"), name, joinOrder);
		}
	}

	/**
	 * Checks that the key holds a UUID value, not just that some tag with the name exists.
	 */
	private static void requireUuid(CompoundNBT nbt, String key, String source) {
		if (nbt == null || !nbt.func_186855_b(key))
			throw new IllegalStateException(source + " is missing UUID field '" + key + "'.");
	}

	private static UUID requireUuid(UUID value, String source) {
		if (value == null)
			throw new IllegalArgumentException(source + " requires a UUID.");
		return value;
	}

	private static void requireField(CompoundNBT nbt, String key, int tagType, String source) {
		if (nbt == null || !nbt.func_150297_b(key, tagType))
			throw new IllegalStateException(source + " is missing field '" + key + "'.");
	}

	/**
	 * Treats null as empty and returns the trimmed text; for example, "  x " becomes "x".
	 */
	private static String requireName(String value, String source) {
		String out = value == null ? "" : value.trim();
		if (out.isEmpty())
			throw new IllegalArgumentException(source + " requires a non-empty name.");
		return out;
	}

	/**
	 * Returns the value so the constructor can validate and assign in one step.
	 */
	private static long requirePositiveJoinOrder(long joinOrder, String source) {
		if (joinOrder < 1L)
			throw new IllegalArgumentException(source + " requires a positive join order, got " + joinOrder + ".");
		return joinOrder;
	}

	/**
	 * Consistency check run before stores, index rebuilds and writes. It requires both ids, at
	 * least one member, no null or duplicate member ids, and a leader who is one of the members.
	 */
	private static void requirePartyRecord(PartyRecord party, String source) {
		if (party == null)
			throw new IllegalArgumentException(source + " requires a party record.");
		if (party.partyId == null)
			throw new IllegalStateException(source + " has a party record without a party id.");
		if (party.leaderId == null)
			throw new IllegalStateException("Party " + party.partyId + " has no leader id during " + source + ".");
		if (party.members.isEmpty())
			throw new IllegalStateException("Party " + party.partyId + " has no members during " + source + ".");
		Set<UUID> members = new HashSet<>();
		for (MemberRecord member : party.members) {
			if (member == null || member.uuid == null)
				throw new IllegalStateException("Party " + party.partyId + " has a member without a UUID during " + source + ".");
			if (!members.add(member.uuid))
				throw new IllegalStateException("Party " + party.partyId + " contains duplicate member " + member.uuid + " during " + source + ".");
		}
		if (party.findMember(party.leaderId) == null)
			throw new IllegalStateException("Party " + party.partyId + " leader " + party.leaderId + " is not a member during " + source + ".");
	}
}
