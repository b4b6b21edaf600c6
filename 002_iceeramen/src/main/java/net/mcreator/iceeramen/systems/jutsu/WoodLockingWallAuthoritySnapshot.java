/*
 * Trims, encodes and decodes a set of UUIDs as comma-separated text sized to fit a short-length
 * limit. bounded cuts a set down to the first MAX_UUID_COUNT members in sorted order. encode
 * writes such a set as text and throws if the set is over that count. decode parses text back and
 * rejects any wrong-length, unparseable or repeated entry. A set returned by bounded always passes
 * encode's count check.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class WoodLockingWallAuthoritySnapshot {
	/**
	 * Each entry takes 36 characters plus a comma, so 32768 / 37 gives 885 entries.
	 */
	static final int MAX_UUID_COUNT = (Short.MAX_VALUE + 1) / 37;
	static final int MAX_ENCODED_LENGTH = Short.MAX_VALUE;

	private WoodLockingWallAuthoritySnapshot() {}

	static Set<UUID> bounded(Set<UUID> membership) {
		return bounded(membership, null);
	}

	static Set<UUID> bounded(Set<UUID> membership, UUID requiredMember) {
		// A null or empty input gives the shared empty set rather than a new set.
		if (membership == null || membership.isEmpty()) return Collections.emptySet();
		List<UUID> ordered = new ArrayList<>(membership);
		if (ordered.contains(null)) throw new IllegalArgumentException("Wood wall authority membership cannot contain null UUIDs.");
		// Sorting makes the cut deterministic: the lowest UUIDs in UUID ordering are kept.
		Collections.sort(ordered);
		int included = Math.min(ordered.size(), MAX_UUID_COUNT);
		Set<UUID> bounded = new HashSet<>(ordered.subList(0, included));
		// A required member that was cut replaces the highest kept UUID, so the size stays at the
		// cap. A required member that is not in the input is ignored.
		if (requiredMember != null && membership.contains(requiredMember) && !bounded.contains(requiredMember)) {
			bounded.remove(ordered.get(included - 1));
			bounded.add(requiredMember);
		}
		return Collections.unmodifiableSet(bounded);
	}

	static String encode(Set<UUID> membership) {
		if (membership == null || membership.isEmpty()) return "";
		List<UUID> ordered = new ArrayList<>(membership);
		if (ordered.contains(null)) throw new IllegalArgumentException("Wood wall authority membership cannot contain null UUIDs.");
		Collections.sort(ordered);
		// encode throws instead of trimming, so callers pass the set through bounded first.
		if (ordered.size() > MAX_UUID_COUNT) throw new IllegalStateException("Wood wall authority snapshot exceeds packet limits.");
		StringBuilder encoded = new StringBuilder(ordered.size() * 37);
		UUID previous = null;
		for (UUID member : ordered) {
			// Because the list is sorted, any equal UUIDs sit next to each other, and comparing
			// with the previous one is enough to skip them.
			if (member.equals(previous)) continue;
			if (encoded.length() > 0) encoded.append(',');
			encoded.append(member.toString());
			if (encoded.length() > Short.MAX_VALUE) throw new IllegalStateException("Wood wall authority snapshot exceeds packet limits.");
			previous = member;
		}
		return encoded.toString();
	}

	static Set<UUID> decode(String encoded) {
		if (encoded == null) throw new IllegalArgumentException("Wood wall authority snapshot cannot be null.");
		if (encoded.length() > MAX_ENCODED_LENGTH) throw new IllegalArgumentException("Wood wall authority snapshot exceeds packet limits.");
		if (encoded.isEmpty()) return Collections.emptySet();
		// The limit of -1 keeps trailing empty pieces, so text such as "a," fails the length check
		// instead of quietly losing the empty entry.
		String[] values = encoded.split(",", -1);
		Set<UUID> decoded = new HashSet<>(values.length);
		for (String value : values) {
			// Only 36-character entries reach the parser, so shorter forms that UUID.fromString
			// might accept are rejected first.
			if (value.length() != 36) throw new IllegalArgumentException("Wood wall authority snapshot contains an invalid UUID.");
			UUID uuid;
			try {
				uuid = UUID.fromString(value);
			} catch (IllegalArgumentException invalid) {
				throw new IllegalArgumentException("Wood wall authority snapshot contains an invalid UUID.", invalid);
			}
			// encode never writes the same UUID twice, so a repeat is treated as invalid input.
			if (!decoded.add(uuid)) throw new IllegalArgumentException("Wood wall authority snapshot contains a duplicate UUID.");
		}
		return Collections.unmodifiableSet(decoded);
	}
}
