/*
 * Keeps server-wide village governance state in one saved-data object stored under NAME:
 * per-village advisor and ANBU rosters, captain and vote ballots, pending selections keyed by
 * player, and rogue records keyed by player. Callers fetch it through get, change the public maps
 * directly or through the Village helpers, then call changed or persist. persist serializes the
 * current state, hands it to ServerTargetedPersistence and reads the file back to compare.
 * func_189551_b writes the state into tags and func_76184_a rebuilds it from the same layout,
 * rejecting data that breaks the roster and selection rules.
 */
package net.mcreator.iceeramen.systems.governance;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.storage.WorldSavedData;

public final class VillageLeadershipSavedData extends WorldSavedData {
	public static final String NAME = "iceeramen_village_leadership";
	/**
	 * Keyed by village name exactly as given, so lookups are case-sensitive; LinkedHashMap keeps
	 * insertion order, so saves write entries in a stable order.
	 */
	public final Map<String, Village> villages = new LinkedHashMap<>();
	public final Map<UUID, Selection> selections = new LinkedHashMap<>();
	public final Map<UUID, RogueRecord> rogue = new LinkedHashMap<>();

	public VillageLeadershipSavedData() {
		super(NAME);
	}

	public static VillageLeadershipSavedData get(MinecraftServer server) {
		// Looks up the instance by NAME in the storage of the World.field_234918_g_ world,
		// building an empty one through the no-argument constructor when none exists, so all
		// callers passing the same server share one instance.
		return server.func_71218_a(World.field_234918_g_).func_217481_x().func_215752_a(VillageLeadershipSavedData::new, NAME);
	}

	public Village village(String name) {
		// Creates and stores an empty Village on first lookup, so asking for an unknown name adds
		// an entry that will be saved.
		return villages.computeIfAbsent(name, key -> new Village());
	}

	public void changed() {
		func_76185_a();
	}

	public void persist(MinecraftServer server) {
		func_76185_a();
		// Snapshot taken before writing and compared with the file's "data" compound afterwards;
		// any change to the maps between here and the read-back shows up as a mismatch.
		CompoundNBT expected = func_189551_b(new CompoundNBT());
		ServerTargetedPersistence.saveWorldData(server, this);
		File file = ServerTargetedPersistence.worldDataFile(server, NAME);
		// Read the written file back and make sure it matches what was saved
		try {
			// Throws if forceFile reports false or the reread compound differs, and IO errors are
			// wrapped, so each of these failures reaches the caller as IllegalStateException.
			if (!ServerTargetedPersistence.forceFile(file)
					|| !expected.equals(CompressedStreamTools.func_244263_a(file).func_74775_l("data")))
				throw new IllegalStateException("Leadership save could not be verified.");
		} catch (IOException e) {
			throw new IllegalStateException("Leadership save failed.", e);
		}
	}

	@Override
	public CompoundNBT func_189551_b(CompoundNBT root) {
		// Version 1 is the only value the reader accepts.
		root.func_74768_a("Version", 1);
		ListNBT list = new ListNBT();
		villages.forEach((name, v) -> {
			CompoundNBT tag = new CompoundNBT();
			tag.func_74778_a("Village", name);
			tag.func_218657_a("Advisors", names(v.advisors));
			tag.func_218657_a("Anbu", names(v.anbu));
			// Captain is written only when set; the reader treats a missing tag as no captain.
			if (v.captain != null)
				tag.func_186854_a("Captain", v.captain);
			ListNBT ballots = new ListNBT();
			// Each ballot is a target UUID with one compound per voter UUID.
			v.ballots.forEach((target, voters) -> {
				CompoundNBT b = new CompoundNBT();
				b.func_186854_a("Target", target);
				ListNBT ids = new ListNBT();
				for (UUID id : voters) {
					CompoundNBT n = new CompoundNBT();
					n.func_186854_a("Id", id);
					ids.add(n);
				}
				b.func_218657_a("Voters", ids);
				ballots.add(b);
			});
			tag.func_218657_a("Ballots", ballots);
			list.add(tag);
		});
		root.func_218657_a("Villages", list);
		ListNBT pending = new ListNBT();
		selections.forEach((id, s) -> {
			CompoundNBT tag = new CompoundNBT();
			tag.func_186854_a("Player", id);
			tag.func_74778_a("Former", s.former);
			tag.func_74778_a("Phase", s.phase);
			tag.func_74778_a("Destination", s.destination);
			tag.func_74778_a("Reason", s.reason);
			pending.add(tag);
		});
		root.func_218657_a("Selections", pending);
		ListNBT rogues = new ListNBT();
		rogue.forEach((id, r) -> {
			CompoundNBT tag = new CompoundNBT();
			tag.func_186854_a("Player", id);
			tag.func_74772_a("LastJoinedAt", r.lastJoinedAt);
			tag.func_74768_a("RogueCount", r.rogueCount);
			tag.func_74772_a("LastRogueAt", r.lastRogueAt);
			tag.func_74772_a("PendingEpoch", r.pendingEpoch);
			tag.func_74772_a("PendingPrice", r.pendingPrice);
			rogues.add(tag);
		});
		root.func_218657_a("Rogue", rogues);
		return root;
	}

	@Override
	public void func_76184_a(CompoundNBT root) {
		if (root.func_74762_e("Version") != 1)
			throw new IllegalStateException("Unsupported leadership save version.");
		// villages and selections are replaced, not merged; rogue is cleared further down, just
		// before its own list is read.
		villages.clear();
		selections.clear();
		ListNBT list = root.func_150295_c("Villages", 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundNBT tag = list.func_150305_b(i);
			Village v = new Village();
			readNames(tag.func_150295_c("Advisors", 10), v.advisors);
			readNames(tag.func_150295_c("Anbu", 10), v.anbu);
			// Eight matches the limit addAnbu enforces on new members.
			if (v.anbu.size() > 8)
				throw new IllegalStateException("ANBU roster exceeds eight members.");
			if (tag.func_186855_b("Captain")) {
				v.captain = tag.func_186857_a("Captain");
				// The captain must be on the roster just read, the same link removeAnbu keeps by
				// clearing captain.
				if (!v.anbu.containsKey(v.captain))
					throw new IllegalStateException("Captain is not an ANBU member.");
			}
			ListNBT ballots = tag.func_150295_c("Ballots", 10);
			for (int j = 0; j < ballots.size(); j++) {
				CompoundNBT b = ballots.func_150305_b(j);
				Set<UUID> ids = new LinkedHashSet<>();
				ListNBT voters = b.func_150295_c("Voters", 10);
				for (int k = 0; k < voters.size(); k++)
					ids.add(voters.func_150305_b(k).func_186857_a("Id"));
				// A repeated Target entry replaces the earlier voter set.
				v.ballots.put(b.func_186857_a("Target"), ids);
			}
			// A repeated village name keeps only the last entry read.
			villages.put(tag.func_74779_i("Village"), v);
		}
		ListNBT pending = root.func_150295_c("Selections", 10);
		for (int i = 0; i < pending.size(); i++) {
			CompoundNBT tag = pending.func_150305_b(i);
			Selection s = new Selection(tag.func_74779_i("Former"));
			s.phase = tag.func_74779_i("Phase");
			// Phase must be REMOVE, SELECT or ASSIGN; REMOVE is the phase a new Selection starts
			// with.
			if (!Arrays.asList("REMOVE", "SELECT", "ASSIGN").contains(s.phase))
				throw new IllegalStateException("Invalid selection phase.");
			s.destination = tag.func_74779_i("Destination");
			// A missing Reason reads as REMOVED, so tags without it still load; any value other
			// than REMOVED or ROGUE is rejected.
			s.reason = tag.func_74764_b("Reason") ? tag.func_74779_i("Reason") : Selection.REMOVED;
			if (!Selection.REMOVED.equals(s.reason) && !Selection.ROGUE.equals(s.reason))
				throw new IllegalStateException("Invalid selection reason.");
			selections.put(tag.func_186857_a("Player"), s);
		}
		rogue.clear();
		ListNBT rogues = root.func_150295_c("Rogue", 10);
		for (int i = 0; i < rogues.size(); i++) {
			CompoundNBT tag = rogues.func_150305_b(i);
			RogueRecord r = new RogueRecord();
			r.lastJoinedAt = tag.func_74763_f("LastJoinedAt");
			r.rogueCount = tag.func_74762_e("RogueCount");
			r.lastRogueAt = tag.func_74763_f("LastRogueAt");
			r.pendingEpoch = tag.func_74763_f("PendingEpoch");
			r.pendingPrice = tag.func_74763_f("PendingPrice");
			// Negative counts or prices are rejected; the timestamps are not range checked.
			if (r.rogueCount < 0 || r.pendingEpoch < 0L || r.pendingPrice < 0L)
				throw new IllegalStateException("Invalid rogue record.");
			rogue.put(tag.func_186857_a("Player"), r);
		}
	}

	public RogueRecord rogue(UUID id) {
		// Creates a zeroed record on first lookup, which the next save then writes.
		return rogue.computeIfAbsent(id, key -> new RogueRecord());
	}

	private static ListNBT names(Map<UUID, String> entries) {
		ListNBT list = new ListNBT();
		entries.forEach((id, name) -> {
			CompoundNBT n = new CompoundNBT();
			n.func_186854_a("Id", id);
			n.func_74778_a("Name", name);
			list.add(n);
		});
		return list;
	}

	private static void readNames(ListNBT list, Map<UUID, String> entries) {
		for (int i = 0; i < list.size(); i++) {
			CompoundNBT n = list.func_150305_b(i);
			entries.put(n.func_186857_a("Id"), n.func_74779_i("Name"));
		}
	}

	/**
	 * Kage outranks advisor: weight(true, true) is 2, weight(false, true) is 1, anything else 0.
	 */
	public static int weight(boolean kage, boolean advisor) {
		return kage ? 2 : advisor ? 1 : 0;
	}

	public static final class RogueRecord {
		public long lastJoinedAt;
		public long lastRogueAt;
		public long pendingEpoch;
		public long pendingPrice;
		public int rogueCount;
	}

	public static final class Selection {
		public static final String REMOVED = "REMOVED", ROGUE = "ROGUE";
		public final String former;
		/**
		 * A new selection starts in phase REMOVE with no destination and reason REMOVED; the
		 * one-argument constructor keeps these defaults.
		 */
		public String phase = "REMOVE";
		public String destination = "";
		public String reason = REMOVED;

		public Selection(String former) {
			this.former = former;
		}

		public Selection(String former, String reason) {
			this.former = former;
			this.reason = reason;
		}

		/**
		 * Compares case-insensitively, so a former village "Leaf" also blocks "leaf".
		 */
		public boolean allows(String village) {
			return !former.equalsIgnoreCase(village);
		}
	}

	public static final class Village {
		public final Map<UUID, String> advisors = new LinkedHashMap<>();
		public final Map<UUID, String> anbu = new LinkedHashMap<>();
		public final Map<UUID, Set<UUID>> ballots = new LinkedHashMap<>();
		public UUID captain;

		public boolean vote(UUID target, UUID voter, boolean add) {
			// A player cannot vote for themselves; this returns false without touching ballots.
			if (target.equals(voter))
				return false;
			Set<UUID> ids = ballots.computeIfAbsent(target, key -> new LinkedHashSet<>());
			boolean changed = add ? ids.add(voter) : ids.remove(voter);
			// Dropping empty sets keeps ballots free of targets with no voters: one add then one
			// remove for the same pair leaves no entry for that target.
			if (ids.isEmpty())
				ballots.remove(target);
			return changed;
		}

		public boolean addAnbu(UUID id, String name, boolean asCaptain) {
			// The limit of eight applies only to new members; an existing member can be renamed or
			// made captain while the roster is full.
			if (!anbu.containsKey(id) && anbu.size() >= 8)
				return false;
			anbu.put(id, name);
			// Passing false leaves the current captain unchanged.
			if (asCaptain)
				captain = id;
			return true;
		}

		public void removeAnbu(UUID id) {
			anbu.remove(id);
			if (id.equals(captain))
				captain = null;
		}

		/**
		 * Removes the player from both rosters and as captain, deletes ballots aimed at them,
		 * strips their votes from other ballots and then drops ballots left empty, matching the
		 * no-empty-set rule that vote keeps.
		 */
		public void departed(UUID id) {
			advisors.remove(id);
			removeAnbu(id);
			ballots.remove(id);
			ballots.values().forEach(voters -> voters.remove(id));
			ballots.values().removeIf(Set::isEmpty);
		}
	}
}
