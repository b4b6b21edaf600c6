/*
 * Validates a Chunin event payload and decodes it into an immutable client snapshot of the phase,
 * timer, this client's team and ready state, the team roster and the bracket. decode checks the
 * header fields and then every team, member and bracket entry. It throws IllegalArgumentException
 * at the first bad value, so any returned snapshot meets those bounds. The private constructor
 * then reads the scalar fields from the tag and wraps the decoded lists as unmodifiable. isActive,
 * findTeam and readyIdentity are queries derived from the decoded data.
 */
package net.mcreator.iceeramen.client.exams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class LoreChuninEventClientSnapshot {
	public final UUID eventId;
	public final int revision;
	public final String phase;
	public final int seconds;
	public final boolean selectionRequired;
	/**
	 * -1 when the tag has no TeamId key.
	 */
	public final int teamId;
	public final boolean heaven;
	public final boolean earth;
	public final boolean readyRequired;
	public final String opponent;
	public final int attempt;
	public final boolean canAct;
	public final boolean movementLocked;
	public final String notice;
	/**
	 * Null when MatchId is absent; readyIdentity then falls back to the opponent name.
	 */
	public final UUID matchId;
	public final List<Team> teams;
	/**
	 * Text of each bracket entry in tag order. Entries that also carry both A and B appear in
	 * matches as well.
	 */
	public final List<String> bracket;
	public final List<BracketMatch> matches;

	/**
	 * decode passes a func_74737_b result of the validated tag. Phase is upper-cased with
	 * Locale.ROOT, so the comparisons in isActive ignore case and do not depend on the default
	 * locale.
	 */
	private LoreChuninEventClientSnapshot(CompoundNBT nbt, List<Team> teams, List<String> bracket, List<BracketMatch> bracketMatches) {
		eventId = nbt.func_186857_a("EventId");
		revision = nbt.func_74762_e("Revision");
		phase = nbt.func_74779_i("Phase").toUpperCase(Locale.ROOT);
		seconds = nbt.func_74762_e("Seconds");
		selectionRequired = nbt.func_74767_n("SelectionRequired");
		teamId = nbt.func_74764_b("TeamId") ? nbt.func_74762_e("TeamId") : -1;
		heaven = nbt.func_74767_n("Heaven");
		earth = nbt.func_74767_n("Earth");
		readyRequired = nbt.func_74767_n("ReadyRequired");
		opponent = nbt.func_74779_i("Opponent");
		attempt = nbt.func_74762_e("Attempt");
		canAct = nbt.func_74767_n("CanAct");
		movementLocked = nbt.func_74767_n("MovementLocked");
		notice = nbt.func_74779_i("Notice");
		matchId = nbt.func_186855_b("MatchId") ? nbt.func_186857_a("MatchId") : null;
		this.teams = Collections.unmodifiableList(teams);
		this.bracket = Collections.unmodifiableList(bracket);
		this.matches = Collections.unmodifiableList(bracketMatches);
	}

	public static LoreChuninEventClientSnapshot decode(CompoundNBT nbt) {
		// Header rules: EventId, Revision and Phase must be present. Revision is non-negative,
		// Phase is 1 to 48 characters, Seconds is 0 to 86400 and Attempt is 0 to 3. Opponent is at
		// most 64 characters and Notice at most 512.
		if (nbt == null || !nbt.func_186855_b("EventId") || !nbt.func_150297_b("Revision", 3) || nbt.func_74762_e("Revision") < 0
				|| !nbt.func_150297_b("Phase", 8) || nbt.func_74779_i("Phase").isEmpty() || nbt.func_74779_i("Phase").length() > 48
				|| nbt.func_74762_e("Seconds") < 0 || nbt.func_74762_e("Seconds") > 86400 || nbt.func_74762_e("Attempt") < 0
				|| nbt.func_74762_e("Attempt") > 3 || nbt.func_74779_i("Opponent").length() > 64 || nbt.func_74779_i("Notice").length() > 512)
			throw new IllegalArgumentException("Invalid hosted Chunin event snapshot.");
		List<Team> teams = new ArrayList<>();
		ListNBT encodedTeams = nbt.func_150295_c("Teams", 10);
		// The size cap is checked before the loop, so an oversized list is rejected without
		// per-entry work.
		if (encodedTeams.size() > 4096)
			throw new IllegalArgumentException("Too many exam teams.");
		// Both sets span the whole list. A repeated team id, or one member UUID listed in two
		// teams, rejects the snapshot.
		Set<Integer> teamIds = new HashSet<>();
		Set<UUID> members = new HashSet<>();
		for (int i = 0; i < encodedTeams.size(); i++) {
			CompoundNBT encoded = encodedTeams.func_150305_b(i);
			int id = encoded.func_74762_e("Id");
			// Id is read before the presence check, but a missing Id is still rejected. Ids must
			// lie in 0 to 65535 and be unique.
			if (!encoded.func_150297_b("Id", 3) || id < 0 || id > 0xffff || !teamIds.add(id))
				throw new IllegalArgumentException("Invalid exam team identity.");
			List<String> memberNames = new ArrayList<>();
			ListNBT encodedMembers = encoded.func_150295_c("Members", 10);
			// At most three members per team, which matches the limit in Team.hasRoom.
			if (encodedMembers.size() > 3)
				throw new IllegalArgumentException("Exam team is over capacity.");
			for (int j = 0; j < encodedMembers.size(); j++) {
				CompoundNBT member = encodedMembers.func_150305_b(j);
				String name = member.func_74779_i("Name");
				// Each member needs an Id not seen in any earlier team and a name of 1 to 64
				// characters.
				if (!member.func_186855_b("Id") || !members.add(member.func_186857_a("Id")) || name.isEmpty() || name.length() > 64)
					throw new IllegalArgumentException("Invalid exam team member.");
				memberNames.add(name);
			}
			teams.add(new Team(id, memberNames));
		}
		List<String> bracket = new ArrayList<>();
		List<BracketMatch> matches = new ArrayList<>();
		ListNBT encodedBracket = nbt.func_150295_c("Bracket", 10);
		if (encodedBracket.size() > 4096)
			throw new IllegalArgumentException("Too many bracket entries.");
		for (int i = 0; i < encodedBracket.size(); i++) {
			CompoundNBT encoded = encodedBracket.func_150305_b(i);
			String text = encoded.func_74779_i("Text");
			if (text.length() > 256)
				throw new IllegalArgumentException("Invalid bracket entry.");
			bracket.add(text);
			// Only entries carrying both A and B strings become matches; all others stay as text
			// only.
			if (encoded.func_150297_b("A", 8) && encoded.func_150297_b("B", 8)) {
				String first = encoded.func_74779_i("A");
				String second = encoded.func_74779_i("B");
				String state = encoded.func_74779_i("State");
				String outcome = encoded.func_74779_i("Outcome");
				String winner = encoded.func_74779_i("Winner");
				if (first.length() > 64 || second.length() > 64 || state.length() > 32 || outcome.length() > 64 || winner.length() > 1)
					throw new IllegalArgumentException("Invalid bracket match.");
				// Round is clamped rather than rejected, so -5 becomes 0 and 9000 becomes 4096.
				matches.add(new BracketMatch(first, second, state, outcome, Math.max(0, Math.min(4096, encoded.func_74762_e("Round"))), winner));
			}
		}
		return new LoreChuninEventClientSnapshot(nbt.func_74737_b(), teams, bracket, matches);
	}

	public boolean isActive() {
		// Any phase other than these five names counts as active, including unrecognised ones.
		return !"NONE".equals(phase) && !"COMPLETE".equals(phase) && !"COMPLETED".equals(phase) && !"CANCELLED".equals(phase) && !"ABORTED".equals(phase);
	}

	public Team findTeam(int id) {
		for (Team team : teams)
			if (team.id == id)
				return team;
		return null;
	}

	public String readyIdentity() {
		// Key for one ready prompt: the event, then the match UUID or, when there is none, the
		// opponent name, then the attempt, as in eventId:matchId:2. A new attempt or match gives a
		// new key, so a dismissed prompt shows again.
		return eventId + ":" + (matchId == null ? opponent : matchId) + ":" + attempt;
	}

	public static final class Team {
		public final int id;
		public final List<String> members;

		private Team(int id, List<String> members) {
			this.id = id;
			// The member list is copied before wrapping, so later changes to the caller's list do
			// not show through.
			this.members = Collections.unmodifiableList(new ArrayList<>(members));
		}

		public boolean hasRoom() {
			return members.size() < 3;
		}
	}

	public static final class BracketMatch {
		public final String a;
		public final String b;
		public final String state;
		public final String outcome;
		public final int round;
		public final String winner;

		private BracketMatch(String a, String b, String state, String outcome, int round, String winner) {
			this.a = a;
			this.b = b;
			this.state = state;
			this.outcome = outcome;
			this.round = round;
			this.winner = winner;
		}
	}
}
