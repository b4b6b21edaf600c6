// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.suggestion.Suggestions, only the members the mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/** A sorted list of completions all replacing the same span of the input. */
public class Suggestions {
	private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), Collections.emptyList());
	private final StringRange range;
	private final List<Suggestion> suggestions;

	public Suggestions(StringRange range, List<Suggestion> suggestions) {
		this.range = range;
		this.suggestions = suggestions;
	}

	public StringRange getRange() {
		return range;
	}

	public List<Suggestion> getList() {
		return suggestions;
	}

	public boolean isEmpty() {
		return suggestions.isEmpty();
	}

	public static CompletableFuture<Suggestions> empty() {
		return CompletableFuture.completedFuture(EMPTY);
	}

	/** Joins several results for the same input into one. */
	public static Suggestions merge(String command, Collection<Suggestions> input) {
		if (input.isEmpty()) return EMPTY;
		if (input.size() == 1) return input.iterator().next();
		Set<Suggestion> all = new LinkedHashSet<>();
		for (Suggestions suggestions : input) all.addAll(suggestions.getList());
		return create(command, all);
	}

	/**
	 * Widens every suggestion to the union of their spans, drops duplicates and sorts them
	 * case-insensitively.
	 */
	public static Suggestions create(String command, Collection<Suggestion> suggestions) {
		if (suggestions.isEmpty()) return EMPTY;
		int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
		for (Suggestion suggestion : suggestions) {
			start = Math.min(start, suggestion.getRange().getStart());
			end = Math.max(end, suggestion.getRange().getEnd());
		}
		StringRange range = StringRange.between(start, end);
		Set<Suggestion> widened = new LinkedHashSet<>();
		for (Suggestion suggestion : suggestions) widened.add(suggestion.expand(command, range));
		List<Suggestion> sorted = new ArrayList<>(widened);
		sorted.sort(Suggestion::compareToIgnoreCase);
		return new Suggestions(range, sorted);
	}

	@Override
	public String toString() {
		return "Suggestions{range=" + range + ", suggestions=" + suggestions + "}";
	}
}
