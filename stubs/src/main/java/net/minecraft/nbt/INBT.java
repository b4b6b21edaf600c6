// Stand-in for Minecraft (host, not rebuilt): net.minecraft.nbt.INBT, only the members the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface INBT {
	/** Type id: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte[], 8 string, 9 list, 10 compound, 11 int[], 12 long[]. */
	byte func_74732_a();
	INBT func_74737_b();
	/** The plain value as text (the string itself for a string tag). */
	default String func_150285_a_() { return toString(); }
	/** Writes the payload (without type and name). */
	void func_74734_a(DataOutput out) throws IOException;
}
