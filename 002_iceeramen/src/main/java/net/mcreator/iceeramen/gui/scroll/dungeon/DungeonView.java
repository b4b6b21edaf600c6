/*
 * Turns the client's dungeon snapshot and party data into a flat, screen-ready model of dungeons,
 * party members, ready check, launch countdown and the current run room. read() records the local
 * time whenever the snapshot revision changes and passes the whole seconds since then to parse(),
 * so timers keep ticking between snapshots. parse() fills a fresh instance on each call. It falls
 * back to party data for role and members, and to a built-in dungeon when none are listed. The
 * query methods then read only that instance.
 */
package net.mcreator.iceeramen.gui.scroll.dungeon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.client.dungeon.DungeonClientState;
import net.mcreator.iceeramen.gui.scroll.hub.HubData;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class DungeonView {
	public static final String TAYUYA = "tayuya";

	public enum Status {READY, WAITING, BUSY, ONLINE, OFFLINE}

	public enum Role { LEADER, MEMBER, SOLO }

	public static final class Dungeon {
		public String id = "", name = "", line = "", rank = "";
		/**
		 * These defaults match parse's fallbacks when minParty or maxParty is absent.
		 */
		public int minParty = 1, maxParty = 6;
		public boolean locked;
		public String lockReason = "";
	}

	public static final class Member {
		public String id = "", name = "";
		public Status status = Status.ONLINE;
		public String reason = "";
		public boolean leader, self;
	}

	/** The current room of the run, from the run snapshot. */
	public static final class Encounter {
		public String kind = "", roomName = "", phase = "";
		public int wave, waveCount, enemiesLeft, countdownTicks;
		public String waveLabel = "";
		public String hint = "";

		/**
		 * Outside a run parse leaves kind and roomName empty, so the encounter reports inactive.
		 */
		public boolean active() { return !kind.isEmpty() && !roomName.isEmpty(); }
		public boolean cleared() { return "clear".equals(kind); }

		/** Empty when the snapshot carries no wave info at all. */
		public String waveText() {
			// With waveLabel "Boss", wave 2 and waveCount 3 this gives "Boss  2 / 3". With
			// waveCount 1 it gives just "Boss". With no label and waveCount 0 it gives "".
			if (!waveLabel.isEmpty())
				return waveCount > 1 ? waveLabel + "  " + wave + " / " + waveCount : waveLabel;
			return waveCount > 0 ? "Wave " + wave + " / " + waveCount : "";
		}

		/** `{s}` ticks down from countdownTicks, counted locally. */
		public String hintText(long sinceSnapshotMs) {
			if (!hint.contains("{s}")) return hint;
			// A tick is 50 ms. For 100 ticks and 1200 ms elapsed, 3800 ms remain, which rounds up
			// to "4". A negative elapsed time counts as zero.
			long leftMs = Math.max(0L, countdownTicks * 50L - Math.max(0L, sinceSnapshotMs));
			return hint.replace("{s}", Long.toString((leftMs + 999L) / 1000L));
		}
	}

	/**
	 * After parse this list is never empty, which find() relies on.
	 */
	public final List<Dungeon> dungeons = new ArrayList<Dungeon>();
	public final List<Member> members = new ArrayList<Member>();
	public Role role = Role.SOLO;
	/** A ready check is active. */
	public boolean checking;
	public String checkDungeon = "", checkDifficulty = "NORMAL";
	public int checkSeconds, checkTotal = 60;
	/** Launch countdown in seconds, aged locally since the snapshot. */
	public int countdown;
	public String blocked = "", notice = "";
	public boolean inRun;
	public final Encounter encounter = new Encounter();

	/**
	 * Shared by every view; reset together when the snapshot revision changes.
	 */
	private static int seenRevision = -1;
	private static long receivedAt;

	public static DungeonView read() {
		CompoundNBT s = DungeonClientState.state();
		// A new revision restarts the clock, so elapsed is 0. Later frames on the same revision
		// see it grow.
		if (DungeonClientState.revision() != seenRevision) {
			seenRevision = DungeonClientState.revision();
			receivedAt = System.currentTimeMillis();
		}
		return parse(s, IceeMenuClientState.getParty(),
				(System.currentTimeMillis() - receivedAt) / 1000L);
	}

	static DungeonView parse(CompoundNBT s, CompoundNBT party, long elapsedSeconds) {
		DungeonView v = new DungeonView();
		// Type 10 keeps only compound entries.
		ListNBT list = s.func_150295_c("dungeons", 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundNBT d = list.func_150305_b(i);
			Dungeon g = new Dungeon();
			g.id = d.func_74779_i("id");
			g.name = d.func_74779_i("name");
			g.line = d.func_74779_i("line");
			g.rank = d.func_74779_i("rank");
			// Checking for the key keeps the default 1 instead of the zero an absent int would
			// read as.
			g.minParty = d.func_74764_b("minParty") ? d.func_74762_e("minParty") : 1;
			g.maxParty = d.func_74764_b("maxParty") ? d.func_74762_e("maxParty") : 6;
			g.locked = d.func_74767_n("locked");
			g.lockReason = d.func_74779_i("lockReason");
			v.dungeons.add(g);
		}
		// Keeps find() and dungeons.get(0) from ever seeing an empty list.
		if (v.dungeons.isEmpty()) v.dungeons.add(tayuya());

		boolean inParty = party.func_74767_n("inParty");
		String role = s.func_74779_i("role");
		// A server-sent role wins; unknown strings become SOLO through role().
		if (!role.isEmpty()) v.role = role(role);
		else v.role = !inParty ? Role.SOLO
				: party.func_74767_n("isLeader") ? Role.LEADER : Role.MEMBER;

		CompoundNBT check = s.func_74775_l("check");
		v.checking = check.func_74767_n("active");
		v.checkDungeon = check.func_74779_i("dungeonId");
		v.checkDifficulty = check.func_74779_i("difficulty").isEmpty() ? "NORMAL"
				: check.func_74779_i("difficulty").toUpperCase(Locale.ROOT);
		// A missing total gives 60 and a stored 0 gives 1.
		v.checkTotal = Math.max(1, check.func_74764_b("total") ? check.func_74762_e("total") : 60);
		// With secondsLeft 30 it shows 18 after 12 s, and 0 from 30 s on.
		v.checkSeconds = (int) Math.max(0L, check.func_74762_e("secondsLeft") - elapsedSeconds);
		// Only a positive countdown is aged; zero or below stays 0.
		v.countdown = check.func_74762_e("countdown") > 0
				? (int) Math.max(0L, check.func_74762_e("countdown") - elapsedSeconds) : 0;
		v.blocked = s.func_74779_i("blocked");
		v.notice = s.func_74779_i("notice");
		v.inRun = s.func_74767_n("inRun");
		CompoundNBT run = s.func_74775_l("run");
		if (v.inRun) {
			Encounter e = v.encounter;
			e.kind = run.func_74779_i("encounter");
			e.roomName = run.func_74779_i("roomName");
			e.phase = run.func_74779_i("phase");
			e.wave = run.func_74762_e("wave");
			e.waveCount = run.func_74762_e("waveCount");
			e.waveLabel = run.func_74779_i("waveLabel");
			e.enemiesLeft = run.func_74762_e("enemiesLeft");
			e.hint = run.func_74779_i("hint");
			e.countdownTicks = run.func_74762_e("countdown");
		}

		ListNBT ms = s.func_150295_c("members", 10);
		String self = HubData.uuidOf(party, "selfId");
		// Snapshot members take priority. The party list is used only when the snapshot has none
		// and the player is in a party, so a solo player with no list gets no members.
		if (!ms.isEmpty()) {
			for (int i = 0; i < ms.size(); i++) {
				CompoundNBT m = ms.func_150305_b(i);
				Member r = new Member();
				r.id = HubData.uuidOf(m, "id");
				r.name = m.func_74779_i("name");
				r.status = status(m.func_74779_i("status"));
				r.reason = m.func_74779_i("reason");
				r.leader = m.func_74767_n("leader");
				// An empty selfId never matches, so an empty member id can't be taken for self.
				r.self = m.func_74767_n("self") || !self.isEmpty() && self.equals(r.id);
				v.members.add(r);
			}
		} else if (inParty) {
			ListNBT pm = party.func_150295_c("members", 10);
			for (int i = 0; i < pm.size(); i++) {
				CompoundNBT m = pm.func_150305_b(i);
				Member r = new Member();
				r.id = HubData.uuidOf(m, "id");
				r.name = m.func_74779_i("name");
				// Party data only knows online or offline, so READY, WAITING and BUSY never come
				// from this path.
				r.status = m.func_74767_n("online") ? Status.ONLINE : Status.OFFLINE;
				r.leader = m.func_74767_n("leader");
				r.self = !self.isEmpty() && self.equals(r.id);
				v.members.add(r);
			}
		}
		return v;
	}

	/** Fallback entry when the server lists no dungeons. */
	public static Dungeon tayuya() {
		Dungeon g = new Dungeon();
		g.id = TAYUYA;
		g.name = "Hollow of the Demon Flute";
		g.line = "Tayuya's flute calls the Sound's beasts out of the hollow. Break the Four Violet Flames and claim her vault.";
		g.rank = "Chunin";
		return g;
	}

	public Dungeon find(String id) {
		for (Dungeon d : dungeons) if (d.id.equals(id)) return d;
		// An unknown id falls back to the first dungeon instead of null.
		return dungeons.get(0);
	}

	public Member self() {
		for (Member m : members) if (m.self) return m;
		// Null when no member is marked self, including when members is empty.
		return null;
	}

	/** A live check is waiting for this member's ready mark. */
	public boolean waitingOnMe() {
		Member me = self();
		// True only for a MEMBER in a live check with no launch countdown running whose own status
		// is WAITING; leaders and solo players never match.
		return checking && countdown <= 0 && role == Role.MEMBER
				&& me != null && me.status == Status.WAITING;
	}

	public int count(Status s) {
		int n = 0;
		for (Member m : members) if (m.status == s) n++;
		return n;
	}

	static Role role(String s) {
		// Matching ignores case; any other text becomes SOLO.
		try { return Role.valueOf(s.toUpperCase(Locale.ROOT)); }
		catch (IllegalArgumentException ignored) { return Role.SOLO; }
	}

	static Status status(String s) {
		// Empty or unknown status text becomes ONLINE.
		try { return Status.valueOf(s.toUpperCase(Locale.ROOT)); }
		catch (IllegalArgumentException ignored) { return Status.ONLINE; }
	}

	public static String art(String dungeonId) {
		return "iceeramen:textures/gui/scroll/art/rolls/dungeon_"
				+ (dungeonId == null || dungeonId.isEmpty() ? TAYUYA : dungeonId)
				+ "/charge.png";
	}

	public static String icon(String dungeonId) {
		// Only the TAYUYA id gets the emblem; every other id, null included, gets the lock icon.
		return TAYUYA.equals(dungeonId)
				? "iceeramen:textures/jutsu/tayuya/clan_emblem.png"
				: "iceeramen:textures/gui/scroll/icons/act_lock.png";
	}

	/**
	 * Instances come only from parse.
	 */
	private DungeonView() {}
}
