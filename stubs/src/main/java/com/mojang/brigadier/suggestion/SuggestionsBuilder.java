// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.suggestion.SuggestionsBuilder, only the members the mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * Collects completions for the input from start to its end (the "remaining" text being typed);
 * each suggestion replaces that remaining text.
 */
public class SuggestionsBuilder {
	private final String input;
	private final String inputLowerCase;
	private final int start;
	private final String remaining;
	private final String remainingLowerCase;
	private final List<Suggestion> result = new ArrayList<>();

	public SuggestionsBuilder(String input, String inputLowerCase, int start) {
		this.input = input;
		this.inputLowerCase = inputLowerCase;
		this.start = start;
		this.remaining = input.substring(start);
		this.remainingLowerCase = inputLowerCase.substring(start);
	}

	public SuggestionsBuilder(String input, int start) {
		this(input, input.toLowerCase(Locale.ROOT), start);
	}

	public String getInput() {
		return input;
	}

	public int getStart() {
		return start;
	}

	public String getRemaining() {
		return remaining;
	}

	public String getRemainingLowerCase() {
		return remainingLowerCase;
	}

	public Suggestions build() {
		return Suggestions.create(input, result);
	}

	public CompletableFuture<Suggestions> buildFuture() {
		return CompletableFuture.completedFuture(build());
	}

	/** Adds text as a completion of the remaining input; text equal to what is already typed adds nothing. */
	public SuggestionsBuilder suggest(String text) {
		if (text.equals(remaining)) return this;
		result.add(new Suggestion(StringRange.between(start, input.length()), text));
		return this;
	}

	public SuggestionsBuilder suggest(String text, Message tooltip) {
		if (text.equals(remaining)) return this;
		result.add(new Suggestion(StringRange.between(start, input.length()), text, tooltip));
		return this;
	}

	public SuggestionsBuilder suggest(int value) {
		return suggest(Integer.toString(value));
	}

	public SuggestionsBuilder suggest(int value, Message tooltip) {
		return suggest(Integer.toString(value), tooltip);
	}

	public SuggestionsBuilder add(SuggestionsBuilder other) {
		result.addAll(other.result);
		return this;
	}

	/** A fresh builder over the same input whose completions start at another position. */
	public SuggestionsBuilder createOffset(int start) {
		return new SuggestionsBuilder(input, inputLowerCase, start);
	}

	public SuggestionsBuilder restart() {
		return createOffset(start);
	}
}
