// Stand-in for Minecraft (host, not rebuilt): net.minecraft.nbt.NumberNBT, the numeric tag types (byte, short, int, long, float, double).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public abstract class NumberNBT implements INBT {
	final Number value;
	private final byte id;

	NumberNBT(byte id, Number value) { this.id = id; this.value = value; }

	static NumberNBT of(byte id, Number v) {
		switch (id) {
			case 1: return new ByteNBT(v.byteValue());
			case 2: return new ShortNBT(v.shortValue());
			case 3: return new IntNBT(v.intValue());
			case 4: return new LongNBT(v.longValue());
			case 5: return new FloatNBT(v.floatValue());
			default: return new DoubleNBT(v.doubleValue());
		}
	}

	@Override public byte func_74732_a() { return id; }
	@Override public INBT func_74737_b() { return this; }
	@Override public void func_74734_a(DataOutput out) throws IOException {
		switch (id) {
			case 1: out.writeByte(value.byteValue()); break;
			case 2: out.writeShort(value.shortValue()); break;
			case 3: out.writeInt(value.intValue()); break;
			case 4: out.writeLong(value.longValue()); break;
			case 5: out.writeFloat(value.floatValue()); break;
			default: out.writeDouble(value.doubleValue());
		}
	}
	@Override public String toString() { return value + (id == 1 ? "b" : id == 2 ? "s" : id == 4 ? "L" : id == 5 ? "f" : id == 6 ? "d" : ""); }
	@Override public String func_150285_a_() { return String.valueOf(value); }
	/**
	 * Compares boxed values, so two NaN tags are equal and 0.0 differs from -0.0, unlike
	 * Minecraft's primitive == comparison.
	 */
	@Override public boolean equals(Object o) { return o instanceof NumberNBT && ((NumberNBT) o).id == id && ((NumberNBT) o).value.equals(value); }
	@Override public int hashCode() { return value.hashCode(); }

	public static final class ByteNBT extends NumberNBT { ByteNBT(byte v) { super((byte) 1, v); } }
	public static final class ShortNBT extends NumberNBT { ShortNBT(short v) { super((byte) 2, v); } }
	public static final class IntNBT extends NumberNBT { IntNBT(int v) { super((byte) 3, v); } }
	public static final class LongNBT extends NumberNBT { LongNBT(long v) { super((byte) 4, v); } }
	public static final class FloatNBT extends NumberNBT { FloatNBT(float v) { super((byte) 5, v); } }
	public static final class DoubleNBT extends NumberNBT {
		DoubleNBT(double v) { super((byte) 6, v); }
		public static DoubleNBT func_229684_a_(double v) { return new DoubleNBT(v); }
	}
}
