// Stand-in for Minecraft (host, not rebuilt): the array tag types of net.minecraft.nbt (byte[], int[], long[]).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * These array tags are nested here, whereas Minecraft's ByteArrayNBT and LongArrayNBT are
 * top-level classes of net.minecraft.nbt that also act as lists of number tags.
 */
public abstract class ArrayNBT implements INBT {
	public static final class ByteArrayNBT extends ArrayNBT {
		final byte[] data;
		public ByteArrayNBT(byte[] data) { this.data = data; }
		@Override public byte func_74732_a() { return 7; }
		@Override public INBT func_74737_b() { return new ByteArrayNBT(data.clone()); }
		@Override public void func_74734_a(DataOutput out) throws IOException { out.writeInt(data.length); out.write(data); }
		@Override public String toString() { StringBuilder b = new StringBuilder("[B;"); for (int i = 0; i < data.length; i++) b.append(i > 0 ? "," : "").append(data[i]).append('B'); return b.append(']').toString(); }
		@Override public boolean equals(Object o) { return o instanceof ByteArrayNBT && Arrays.equals(data, ((ByteArrayNBT) o).data); }
		@Override public int hashCode() { return Arrays.hashCode(data); }
	}
	public static final class LongArrayNBT extends ArrayNBT {
		final long[] data;
		public LongArrayNBT(long[] data) { this.data = data; }
		@Override public byte func_74732_a() { return 12; }
		@Override public INBT func_74737_b() { return new LongArrayNBT(data.clone()); }
		@Override public void func_74734_a(DataOutput out) throws IOException { out.writeInt(data.length); for (long v : data) out.writeLong(v); }
		@Override public String toString() { StringBuilder b = new StringBuilder("[L;"); for (int i = 0; i < data.length; i++) b.append(i > 0 ? "," : "").append(data[i]).append('L'); return b.append(']').toString(); }
		@Override public boolean equals(Object o) { return o instanceof LongArrayNBT && Arrays.equals(data, ((LongArrayNBT) o).data); }
		@Override public int hashCode() { return Arrays.hashCode(data); }
	}
}
