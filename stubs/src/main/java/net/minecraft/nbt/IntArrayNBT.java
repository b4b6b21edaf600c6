// Stand-in for Minecraft (host, not rebuilt): net.minecraft.nbt.IntArrayNBT, only the members the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayNBT implements INBT {
	final int[] data;

	public IntArrayNBT(int[] data) { this.data = data; }

	@Override public byte func_74732_a() { return 11; }
	@Override public INBT func_74737_b() { return new IntArrayNBT(data.clone()); }
	@Override public void func_74734_a(DataOutput out) throws IOException { out.writeInt(data.length); for (int v : data) out.writeInt(v); }
	@Override public String toString() { StringBuilder b = new StringBuilder("[I;"); for (int i = 0; i < data.length; i++) b.append(i > 0 ? "," : "").append(data[i]); return b.append(']').toString(); }
	@Override public boolean equals(Object o) { return o instanceof IntArrayNBT && Arrays.equals(data, ((IntArrayNBT) o).data); }
	@Override public int hashCode() { return Arrays.hashCode(data); }
}
