// Stand-in for DataFixerUpper (library, not served here): com.mojang.datafixers.util.Pair, only the members the stand-ins need.
package com.mojang.datafixers.util;

public class Pair<F, S> {
	private final F first;
	private final S second;

	public Pair(F first, S second) { this.first = first; this.second = second; }
	public static <F, S> Pair<F, S> of(F first, S second) { return new Pair<>(first, second); }
	public F getFirst() { return first; }
	public S getSecond() { return second; }
	@Override public String toString() { return "(" + first + ", " + second + ")"; }
}
