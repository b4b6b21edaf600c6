// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.context.StringRange, only the members the mod calls.
package com.mojang.brigadier.context;

/** A [start, end) span of the command line. */
public class StringRange {
	private final int start;
	private final int end;

	public StringRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public static StringRange at(int pos) {
		return new StringRange(pos, pos);
	}

	public static StringRange between(int start, int end) {
		return new StringRange(start, end);
	}

	public static StringRange encompassing(StringRange a, StringRange b) {
		return new StringRange(Math.min(a.start, b.start), Math.max(a.end, b.end));
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String get(String string) {
		return string.substring(start, end);
	}

	public boolean isEmpty() {
		return start == end;
	}

	public int getLength() {
		return end - start;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StringRange && ((StringRange) o).start == start && ((StringRange) o).end == end;
	}

	@Override
	public int hashCode() {
		// Equal ranges still give equal hashes, but the number differs from the library's
		// Objects.hash(start, end): for start 2 and end 5 this gives 67, the library 1028.
		return start * 31 + end;
	}

	@Override
	public String toString() {
		return "StringRange{start=" + start + ", end=" + end + "}";
	}
}
