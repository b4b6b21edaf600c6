// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.suggestion.Suggestion, only the members the mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import java.util.Objects;

/** One completion: text that replaces the given span of the input, with an optional tooltip. */
public class Suggestion implements Comparable<Suggestion> {
	private final StringRange range;
	private final String text;
	private final Message tooltip;

	public Suggestion(StringRange range, String text) {
		this(range, text, null);
	}

	public Suggestion(StringRange range, String text, Message tooltip) {
		this.range = range;
		this.text = text;
		this.tooltip = tooltip;
	}

	public StringRange getRange() {
		return range;
	}

	public String getText() {
		return text;
	}

	public Message getTooltip() {
		return tooltip;
	}

	/** The input with this suggestion's span replaced by its text. */
	public String apply(String input) {
		if (range.getStart() == 0 && range.getEnd() == input.length()) return text;
		return input.substring(0, range.getStart()) + text + input.substring(Math.min(range.getEnd(), input.length()));
	}

	/** The same replacement widened to cover range, keeping the input's characters outside its own span. */
	public Suggestion expand(String command, StringRange range) {
		if (range.equals(this.range)) return this;
		String before = command.substring(range.getStart(), this.range.getStart());
		String after = command.substring(this.range.getEnd(), range.getEnd());
		return new Suggestion(range, before + text + after, tooltip);
	}

	@Override
	public int compareTo(Suggestion o) {
		return text.compareTo(o.text);
	}

	public int compareToIgnoreCase(Suggestion o) {
		return text.compareToIgnoreCase(o.text);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Suggestion)) return false;
		Suggestion other = (Suggestion) o;
		return range.equals(other.range) && text.equals(other.text) && Objects.equals(tooltip, other.tooltip);
	}

	@Override
	public int hashCode() {
		return Objects.hash(range, text, tooltip);
	}

	@Override
	public String toString() {
		return "Suggestion{range=" + range + ", text='" + text + "'}";
	}
}
