// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.server.TicketType, only the members the mod calls.
package net.minecraft.world.server;

import java.util.Comparator;

public class TicketType<T> {
	private final String name;
	private final Comparator<T> comparator;
	/**
	 * Kept but never read here; the host's ticket manager expires tickets after it.
	 */
	private final long lifespan;

	private TicketType(String name, Comparator<T> comparator, long lifespan) { this.name = name; this.comparator = comparator; this.lifespan = lifespan; }

	public static <T> TicketType<T> func_219484_a(String name, Comparator<T> comparator) { return new TicketType<>(name, comparator, 0L); }
	public static <T> TicketType<T> func_223183_a(String name, Comparator<T> comparator, int lifespan) { return new TicketType<>(name, comparator, lifespan); }

	@Override public String toString() { return name; }
}
