/*
 * Holds the client-side state of a village leadership and tailed beast hunt menu, built from a
 * compound tag snapshot the server sends. Each user action sets waiting, writes a progress notice
 * and hands a packet to the sender consumer. The next update or updateHunt clears waiting and
 * calls retab, which re-derives the tab, drops stale attacker and beast selections, and marks the
 * model closed when no tab is left. The hunt tab's attacker set is kept holding the captain
 * whenever it is read or toggled.
 */
package net.mcreator.iceeramen.gui.scroll.leadership;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.governance.VillageLeadershipNetwork;
import net.mcreator.iceeramen.systems.governance.VillageLeadershipService;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntNetwork;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/** Menu state for village leadership and tailed beast hunts; closes when no tab stays accessible. */
public final class LeadershipModel {
	/**
	 * Tab indices run from VOTES to HUNT, which is also the order tabs() lists them in. The
	 * advisor and ANBU limits only block new appointments, never removals, and HUNTERS is the
	 * exact attacker count a declaration needs.
	 */
	public static final int VOTES = 0, ADVISORS = 1, ANBU = 2, HUNT = 3, MAX_ADVISORS = 3,
			MAX_ANBU = 8, HUNTERS = 6;
	private final Consumer<Object> sender;
	private final UUID self;
	private CompoundNBT data;
	private int tab;
	private boolean captured, waiting, closed;
	/**
	 * An empty query or targetIgn matches every name, and an empty selectedBeast means no beast is
	 * chosen.
	 */
	private String query = "", targetIgn = "", selectedBeast = "";
	private UUID recipient;
	/**
	 * Insertion order matters, because keepCaptainChosen evicts the last-added attacker to make
	 * room for the captain.
	 */
	private final Set<UUID> attackers = new LinkedHashSet<>();

	public LeadershipModel(CompoundNBT data, UUID self, Consumer<Object> sender) {
		// The model keeps the result of this call as its own data, and it writes Notice into that
		// data on every action.
		this.data = data.func_74737_b();
		this.self = self;
		this.sender = sender;
		// Math.max turns the -1 "no tab" result into VOTES, so a fresh model never starts closed;
		// closing only happens in retab.
		this.tab = Math.max(0, accessibleTab(leadership(), kage(),
				hunt().func_74767_n("Visible"), 0));
	}

	/**
	 * Keeps the previous tab when it is still allowed, otherwise falls back. Example: leadership
	 * true, kage false, previous ADVISORS returns VOTES. A non-leader with a hidden hunt gets -1.
	 */
	public static int accessibleTab(boolean leadership, boolean kage, boolean huntVisible,
			int previous) {
		if (!leadership) return huntVisible ? HUNT : -1;
		if (previous == HUNT && huntVisible) return HUNT;
		if ((previous == ADVISORS || previous == ANBU) && kage) return previous;
		return VOTES;
	}

	public void update(CompoundNBT next) {
		String previous = this.data.func_74779_i("Notice");
		this.data = next.func_74737_b();
		// When a snapshot carries no notice, the earlier one is kept, so a refresh without a
		// notice does not wipe a shown message.
		if (this.data.func_74779_i("Notice").isEmpty())
			this.data.func_74778_a("Notice", previous);
		waiting = false;
		retab();
	}

	public void updateHunt(CompoundNBT hunt) {
		// Only the Hunt sub-tag is replaced, and the notice changes only if the hunt payload
		// brings a non-empty one.
		data.func_218657_a("Hunt", hunt.func_74737_b());
		waiting = false;
		if (!hunt.func_74779_i("Notice").isEmpty())
			data.func_74778_a("Notice", hunt.func_74779_i("Notice"));
		retab();
	}

	private void retab() {
		tab = accessibleTab(leadership(), kage(), hunt().func_74767_n("Visible"), tab);
		if (tab < 0) closed = true;
		// The captured-beasts view cannot outlive the right to allocate.
		if (!hunt().func_74767_n("CanAllocate")) captured = false;
		Set<UUID> roster = new HashSet<>();
		for (CompoundNBT m : roster()) roster.add(m.func_186857_a("Id"));
		// Attackers who left the hunt roster are dropped, so canDeclare never counts them.
		attackers.retainAll(roster);
		boolean present = false;
		for (CompoundNBT b : capturedBeasts())
			present |= b.func_74779_i("BeastId").equals(selectedBeast);
		// The selection is cleared when the beast is no longer among the first nine captured
		// entries.
		if (!present) selectedBeast = "";
	}

	public CompoundNBT data() { return data; }
	public CompoundNBT hunt() { return data.func_74775_l("Hunt"); }
	public boolean leadership() {
		// A snapshot without a Leadership key counts as leadership access.
		return !data.func_74764_b("Leadership") || data.func_74767_n("Leadership");
	}
	public boolean kage() { return data.func_74767_n("Kage"); }
	public boolean closed() { return closed; }
	public boolean waiting() { return waiting; }
	public String village() { return data.func_74779_i("Village"); }
	public String notice() { return data.func_74779_i("Notice"); }
	public int tab() { return tab; }
	public List<Integer> tabs() {
		List<Integer> out = new ArrayList<>();
		if (leadership()) out.add(VOTES);
		if (kage()) {out.add(ADVISORS); out.add(ANBU);}
		if (hunt().func_74767_n("Visible")) out.add(HUNT);
		return out;
	}
	/**
	 * Requests for tabs not currently offered are ignored silently.
	 */
	public void switchTab(int to) { if (tabs().contains(to)) tab = to; }
	public String role() {
		if (kage()) return "KAGE";
		if (leadership()) return "ADVISOR";
		return hunt().func_74767_n("CanDeclare") ? "ANBU CAPTAIN" : "ANBU";
	}
	public String query() { return query; }
	public void setQuery(String value) { query = value == null ? "" : value; }
	public List<CompoundNBT> advisors() { return list(data.func_150295_c("Advisors", 10)); }
	public List<CompoundNBT> anbu() { return list(data.func_150295_c("Anbu", 10)); }
	private static List<CompoundNBT> list(ListNBT l) {
		List<CompoundNBT> out = new ArrayList<>();
		for (int i = 0; i < l.size(); i++) out.add(l.func_150305_b(i));
		return out;
	}

	/**
	 * Builds the candidate list for the current tab. On VOTES, protected members are hidden. On
	 * ADVISORS or ANBU, roster rows missing from Members are added with their role flag set, and a
	 * Members row wins over a roster row with the same Id. Rows are then filtered by
	 * case-insensitive substring match and sorted by lowercase name.
	 */
	public List<CompoundNBT> members() {
		Map<UUID, CompoundNBT> candidates = new LinkedHashMap<>();
		ListNBT members = data.func_150295_c("Members", 10);
		for (int i = 0; i < members.size(); i++) {
			CompoundNBT row = members.func_150305_b(i);
			if (tab != VOTES || !row.func_74767_n("Protected"))
				candidates.put(row.func_186857_a("Id"), row);
		}
		if (tab == ADVISORS || tab == ANBU) {
			ListNBT roster = data.func_150295_c(tab == ADVISORS ? "Advisors" : "Anbu", 10);
			for (int i = 0; i < roster.size(); i++) {
				CompoundNBT row = roster.func_150305_b(i).func_74737_b();
				row.func_74757_a(tab == ADVISORS ? "Advisor" : "Anbu", true);
				candidates.putIfAbsent(row.func_186857_a("Id"), row);
			}
		}
		List<CompoundNBT> out = new ArrayList<>();
		String q = query.toLowerCase(Locale.ROOT);
		for (CompoundNBT row : candidates.values())
			if (row.func_74779_i("Name").toLowerCase(Locale.ROOT).contains(q)) out.add(row);
		out.sort(Comparator.comparing(m -> m.func_74779_i("Name").toLowerCase(Locale.ROOT)));
		return out;
	}
	public List<CompoundNBT> protectedMembers() {
		List<CompoundNBT> out = new ArrayList<>();
		ListNBT members = data.func_150295_c("Members", 10);
		for (int i = 0; i < members.size(); i++)
			if (members.func_150305_b(i).func_74767_n("Protected"))
				out.add(members.func_150305_b(i));
		return out;
	}

	/**
	 * While a request is pending every row reads as offline, which disables all role and vote
	 * controls until the server answers.
	 */
	private boolean online(CompoundNBT row) { return row.func_74767_n("Online") && !waiting; }
	public boolean canVote(CompoundNBT row) {
		// A player can never vote on their own row.
		return online(row) && !row.func_186857_a("Id").equals(self);
	}
	public int myWeight() { return kage() ? 2 : 1; }
	/**
	 * Predicts whether this vote reaches the three-point removal threshold. Example: a row with 1
	 * point and a kage voter (weight 2) gives 3, so the vote removes. Already-voted rows always
	 * return false.
	 */
	public boolean voteRemoves(CompoundNBT row) {
		return !row.func_74767_n("Voted") && row.func_74762_e("Points") + myWeight() >= 3;
	}
	public void vote(CompoundNBT row) {
		act(row.func_74767_n("Voted") ? VillageLeadershipService.Action.WITHDRAW
				: VillageLeadershipService.Action.VOTE, row.func_186857_a("Id"));
	}
	public boolean canToggleAdvisor(CompoundNBT row) {
		// Kage rows cannot be toggled; an existing advisor can always be revoked, but a new one
		// only while fewer than three are appointed.
		return online(row) && !row.func_74767_n("Kage")
				&& (row.func_74767_n("Advisor") || advisors().size() < MAX_ADVISORS);
	}
	public void toggleAdvisor(CompoundNBT row) {
		act(row.func_74767_n("Advisor") ? VillageLeadershipService.Action.REVOKE_ADVISOR
				: VillageLeadershipService.Action.APPOINT_ADVISOR, row.func_186857_a("Id"));
	}
	public boolean canToggleAnbu(CompoundNBT row) {
		return online(row) && (row.func_74767_n("Anbu") || anbu().size() < MAX_ANBU);
	}
	public void toggleAnbu(CompoundNBT row) {
		act(row.func_74767_n("Anbu") ? VillageLeadershipService.Action.REMOVE_ANBU
				: VillageLeadershipService.Action.ADD_ANBU, row.func_186857_a("Id"));
	}
	public boolean canSetCaptain(CompoundNBT row) {
		// A current ANBU member can be made captain even when the squad is full; an outsider needs
		// a free slot.
		return online(row) && !row.func_74767_n("Captain")
				&& (row.func_74767_n("Anbu") || anbu().size() < MAX_ANBU);
	}
	public void setCaptain(CompoundNBT row) {
		act(VillageLeadershipService.Action.CAPTAIN, row.func_186857_a("Id"));
	}
	/**
	 * Every leadership action goes through here, so waiting and the "Saving..." notice are set
	 * before the packet is sent.
	 */
	private void act(VillageLeadershipService.Action action, UUID id) {
		waiting = true;
		data.func_74778_a("Notice", "Saving...");
		sender.accept(new VillageLeadershipNetwork.ActionC2SPacket(action, id));
	}

	public boolean capturedView() { return captured && hunt().func_74767_n("CanAllocate"); }
	/**
	 * Turning the view on fails silently without allocation rights.
	 */
	public void showCaptured(boolean on) { captured = on && hunt().func_74767_n("CanAllocate"); }

	public List<CompoundNBT> roster() { return list(hunt().func_150295_c("Anbu", 10)); }
	public Set<UUID> attackers() { keepCaptainChosen(); return attackers; }
	private UUID captainId() {
		for (CompoundNBT m : roster())
			if (m.func_74767_n("Captain")) return m.func_186857_a("Id");
		return null;
	}
	/**
	 * Forces the captain into the attacker set. Example: with six attackers and the captain
	 * missing, the most recently added attacker is removed and the captain takes that slot. The
	 * method does nothing when the roster has no captain.
	 */
	private void keepCaptainChosen() {
		UUID captain = captainId();
		if (captain == null || attackers.contains(captain)) return;
		if (attackers.size() >= HUNTERS) {
			UUID last = null;
			for (UUID id : attackers) last = id;
			attackers.remove(last);
		}
		attackers.add(captain);
	}
	public boolean attackerSelectable(CompoundNBT member) {
		UUID id = member.func_186857_a("Id");
		// An already-chosen member who went offline stays selectable, so they can still be
		// removed.
		return hunt().func_74767_n("CanDeclare") && !waiting
				&& (member.func_74767_n("Online") || attackers.contains(id));
	}
	public void toggleAttacker(CompoundNBT member) {
		if (!attackerSelectable(member)) return;
		UUID id = member.func_186857_a("Id");
		keepCaptainChosen();
		// The captain cannot be deselected.
		if (id.equals(captainId())) return;
		// A present id is removed; otherwise it is added only while fewer than six are chosen.
		if (!attackers.remove(id) && attackers.size() < HUNTERS) attackers.add(id);
	}

	public String targetIgn() { return targetIgn; }
	public void setTargetIgn(String value) { targetIgn = value == null ? "" : value; }
	public List<CompoundNBT> onlinePlayers() {
		List<CompoundNBT> out = new ArrayList<>();
		String q = targetIgn.toLowerCase(Locale.ROOT);
		for (CompoundNBT row : list(hunt().func_150295_c("OnlinePlayers", 10)))
			if (row.func_74779_i("Name").toLowerCase(Locale.ROOT).contains(q)) out.add(row);
		out.sort(Comparator.comparing(player ->
				player.func_74779_i("Name").toLowerCase(Locale.ROOT)));
		return out;
	}
	public boolean canDeclare() {
		CompoundNBT hunt = hunt();
		Set<UUID> online = new HashSet<>();
		for (CompoundNBT m : roster())
			if (m.func_74767_n("Online")) online.add(m.func_186857_a("Id"));
		// The attackers() call runs keepCaptainChosen before the count is taken. If there is no
		// captain, contains(null) is false, so declaring is refused. Every attacker must be online
		// on the roster, and the target must be 1 to 16 letters, digits or underscores.
		return hunt.func_74767_n("CanDeclare") && !waiting && !hunt.func_74767_n("Active")
				&& hunt.func_74763_f("DeclareCooldownMs") <= 0 && attackers().size() == HUNTERS
				&& attackers.contains(captainId()) && online.containsAll(attackers)
				&& targetIgn.matches("[A-Za-z0-9_]{1,16}");
	}
	public void declare() {
		if (!canDeclare()) return;
		waiting = true;
		data.func_74778_a("Notice", "Declaring hunt...");
		sender.accept(new TailedBeastHuntNetwork.DeclareC2SPacket(targetIgn,
				new LinkedHashSet<>(attackers)));
	}

	public List<CompoundNBT> capturedBeasts() {
		List<CompoundNBT> all = list(hunt().func_150295_c("Inventory", 10));
		// Only the first nine inventory entries are offered, and retab checks selectedBeast
		// against this same window.
		return all.size() > 9 ? all.subList(0, 9) : all;
	}
	public String selectedBeast() { return selectedBeast; }
	/**
	 * The selection cannot change while a request is pending.
	 */
	public void selectBeast(String id) { if (!waiting) selectedBeast = id; }
	public List<CompoundNBT> recipients() {
		List<CompoundNBT> out = list(hunt().func_150295_c("Recipients", 10));
		out.sort(Comparator.comparing(row -> row.func_74779_i("Name").toLowerCase(Locale.ROOT)));
		return out;
	}
	public UUID recipient() { return recipient; }
	public boolean recipientSelectable(CompoundNBT member) {
		return !waiting && member.func_74767_n("Online");
	}
	public void selectRecipient(CompoundNBT member) {
		if (recipientSelectable(member)) recipient = member.func_186857_a("Id");
	}
	public boolean canGrant() {
		boolean available = false;
		// The chosen recipient must still be listed, carry an Id and be online; a stale UUID from
		// an earlier snapshot fails here.
		for (CompoundNBT row : recipients())
			available |= row.func_186855_b("Id") && row.func_186857_a("Id").equals(recipient)
					&& row.func_74767_n("Online");
		return hunt().func_74767_n("CanAllocate") && !waiting && !selectedBeast.isEmpty()
				&& recipient != null && available;
	}
	public void grant() {
		if (!canGrant()) return;
		waiting = true;
		data.func_74778_a("Notice", "Granting captured tailed beast...");
		sender.accept(new TailedBeastHuntNetwork.AllocateC2SPacket(selectedBeast, recipient));
	}
	public void refreshHunt() {
		// Refreshing does not set waiting; the request is only skipped while another one is
		// pending.
		if (!waiting) sender.accept(new TailedBeastHuntNetwork.RefreshC2SPacket());
	}
	public String huntStatus() {
		CompoundNBT hunt = hunt();
		if (hunt.func_74767_n("Active"))
			return "Hunt: " + hunt.func_74779_i("Phase") + " | "
					+ clock(hunt.func_74763_f("RemainingMs")) + " remaining";
		if (hunt.func_74763_f("DeclareCooldownMs") > 0)
			return "Next declaration: " + cooldown(hunt.func_74763_f("DeclareCooldownMs"));
		return hunt.func_74767_n("CanDeclare") ? "Village ready to declare."
				: "Your ANBU captain declares hunts.";
	}

	/**
	 * Rounds up to whole minutes with a minimum of one. Example: 61000 ms gives
	 * (61000+59999)/60000 = 2, shown as "0h 2m"; 0 ms still shows "0h 1m".
	 */
	static String cooldown(long ms) {
		long minutes = Math.max(1L, (ms + 59_999L) / 60_000L);
		return minutes / 60 + "h " + minutes % 60 + "m";
	}

	/**
	 * Negative input is clamped to zero. Example: 3725000 ms gives 3725 s, shown as "1h 2m";
	 * 125000 ms gives "2m 5s".
	 */
	static String clock(long ms) {
		long s = Math.max(0L, ms) / 1000;
		return s >= 3600 ? s / 3600 + "h " + (s / 60) % 60 + "m" : s / 60 + "m " + s % 60 + "s";
	}
}
