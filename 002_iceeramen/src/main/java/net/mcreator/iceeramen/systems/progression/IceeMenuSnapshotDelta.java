package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;

/**
 * Transport-neutral delta state shared by the client menu snapshot channels.
 *
 * <p>The server compares the top-level snapshot sections and sends only the sections whose value
 * changed, plus the keys of removed sections. Each update names its predecessor; a sequence/baseline
 * mismatch drops the client baseline so the client can request one full snapshot.</p>
 */
public final class IceeMenuSnapshotDelta {
	public static final Server SERVER = new Server();
	public static final Client CLIENT = new Client();

	private IceeMenuSnapshotDelta() {
	}

	public static final class Outgoing {
		public final boolean full;
		public final long sequence;
		public final long baseSequence;
		public final CompoundNBT payload;
		public final List<String> removed;

		Outgoing(boolean full, long sequence, long baseSequence, CompoundNBT payload, List<String> removed) {
			this.full = full;
			this.sequence = sequence;
			this.baseSequence = baseSequence;
			this.payload = payload;
			this.removed = removed;
		}

		public static Outgoing full(long sequence, CompoundNBT snapshot) {
			return new Outgoing(true, sequence, 0L, snapshot, Collections.emptyList());
		}

		public static Outgoing delta(long sequence, long baseSequence, CompoundNBT changed, List<String> removed) {
			return new Outgoing(false, sequence, baseSequence, changed, removed);
		}
	}

	/** Server retains the last sent sections per player. */
	public static final class Server {
		private final Map<UUID, Sent> sent = new HashMap<>();
		private long nextSequence = 1L;

		public Outgoing prepare(UUID playerId, CompoundNBT snapshot, boolean forceFull) {
			// One counter serves all players, so a player's sequences can skip values. Deltas
			// chain through baseSequence, not sequence + 1.
			long sequence = nextSequence++;
			// forceFull ignores the stored state and rebuilds the baseline from this snapshot.
			Sent previous = forceFull ? null : sent.get(playerId);
			Map<String, INBT> sections = new HashMap<>();
			if (previous == null) {
				// Stored sections are copies, so later edits to the caller's snapshot cannot alter
				// what the next diff compares against.
				for (String key : snapshot.func_150296_c()) sections.put(key, copyOf(snapshot.func_74781_a(key)));
				sent.put(playerId, new Sent(sequence, sections));
				return Outgoing.full(sequence, snapshot);
			}
			CompoundNBT changed = new CompoundNBT();
			for (String key : snapshot.func_150296_c()) {
				INBT now = snapshot.func_74781_a(key);
				INBT before = previous.sections.get(key);
				// A key missing from the previous send counts as changed. Unchanged sections reuse
				// the stored copy instead of copying again.
				if (before != null && Objects.equals(before, now)) {
					sections.put(key, before);
				} else {
					changed.func_218657_a(key, now);
					sections.put(key, copyOf(now));
				}
			}
			List<String> removed = new ArrayList<>();
			// The client needs these keys to delete sections the new snapshot no longer has.
			for (String key : previous.sections.keySet()) if (!snapshot.func_74764_b(key)) removed.add(key);
			sent.put(playerId, new Sent(sequence, sections));
			return Outgoing.delta(sequence, previous.sequence, changed, removed);
		}

		public void reset(@Nullable UUID playerId) {
			if (playerId != null) sent.remove(playerId);
		}

		public void clear() {
			sent.clear();
		}

		private static INBT copyOf(@Nullable INBT tag) {
			return tag == null ? null : tag.func_74737_b();
		}

		private static final class Sent {
			final long sequence;
			final Map<String, INBT> sections;

			Sent(long sequence, Map<String, INBT> sections) {
				this.sequence = sequence;
				this.sections = sections;
			}
		}
	}

	/** Client keeps the last reconstructed snapshot as the baseline for incoming deltas. */
	public static final class Client {
		@Nullable
		private CompoundNBT baseline;
		private long baselineSequence;
		private boolean awaitingFull;

		/** Returns the reconstructed full snapshot, or null when the delta does not match the baseline. */
		@Nullable
		public CompoundNBT apply(boolean full, long sequence, long baseSequence, CompoundNBT payload, List<String> removed) {
			if (full) {
				// The baseline is a copy, so the caller may keep using the returned payload
				// without corrupting it.
				baseline = payload.func_74737_b();
				baselineSequence = sequence;
				awaitingFull = false;
				return payload;
			}
			// Dropping the baseline makes takeRecoveryRequest fire. If a full snapshot is already
			// awaited, no second request is made.
			if (baseline == null || baselineSequence != baseSequence) {
				baseline = null;
				return null;
			}
			// Removals are applied before additions, so a key in both lists ends with the new
			// value.
			for (String key : removed) baseline.func_82580_o(key);
			for (String key : payload.func_150296_c()) baseline.func_218657_a(key, payload.func_74781_a(key).func_74737_b());
			baselineSequence = sequence;
			// A copy is returned so callers cannot mutate the baseline that later deltas build on.
			return baseline.func_74737_b();
		}

		/** True at most once per missing baseline until a full snapshot replaces the client state. */
		public boolean takeRecoveryRequest() {
			// Stays false after the first request until apply receives a full snapshot or clear
			// runs.
			if (baseline != null || awaitingFull) return false;
			awaitingFull = true;
			return true;
		}

		public void clear() {
			baseline = null;
			baselineSequence = 0L;
			awaitingFull = false;
		}
	}
}
