// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.Util, only the members the mod calls.
package net.minecraft.util;

import java.util.UUID;

public class Util {
	public static final UUID field_240973_b_ = new UUID(0L, 0L);

	/** Milliseconds from a monotonic clock. */
	public static long func_211177_b() { return System.nanoTime() / 1000000L; }
	public static OS func_110647_a() { return OS.UNKNOWN; }

	public enum OS {
		LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

		/** Opening a link in a browser is not done here. */
		public void func_195640_a(String url) {}
	}
}
