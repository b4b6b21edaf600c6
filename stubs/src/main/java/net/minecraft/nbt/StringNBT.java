// Stand-in for Minecraft (host, not rebuilt): net.minecraft.nbt.StringNBT, only the members the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringNBT implements INBT {
	private final String value;

	private StringNBT(String value) { this.value = value; }

	public static StringNBT func_229705_a_(String value) {
		if (value == null) throw new NullPointerException("Null string not allowed");
		return new StringNBT(value);
	}

	@Override public byte func_74732_a() { return 8; }
	@Override public INBT func_74737_b() { return this; }
	@Override public String func_150285_a_() { return value; }
	@Override public void func_74734_a(DataOutput out) throws IOException { out.writeUTF(value); }
	@Override public String toString() { return quote(value); }
	@Override public boolean equals(Object o) { return o instanceof StringNBT && ((StringNBT) o).value.equals(value); }
	@Override public int hashCode() { return value.hashCode(); }

	/**
	 * Always uses double quotes, so say"hi gives "say\"hi", where Minecraft switches to single
	 * quotes and gives 'say"hi'.
	 */
	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) { if (c == '"' || c == '\\') b.append('\\'); b.append(c); }
		return b.append('"').toString();
	}
}
