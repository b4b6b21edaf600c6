// Stand-in for Minecraft (host, not rebuilt): net.minecraft.nbt.CompoundNBT, only the members the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundNBT implements INBT {
	private final Map<String, INBT> tags;

	public CompoundNBT() { this(new HashMap<>()); }
	protected CompoundNBT(Map<String, INBT> tags) { this.tags = tags; }

	protected Map<String, INBT> func_240600_h_() { return tags; }

	@Override public byte func_74732_a() { return 10; }
	@Override public CompoundNBT func_74737_b() {
		Map<String, INBT> copy = new HashMap<>();
		tags.forEach((k, v) -> copy.put(k, v.func_74737_b()));
		return new CompoundNBT(copy);
	}
	@Override public void func_74734_a(DataOutput out) throws IOException {
		for (Map.Entry<String, INBT> e : tags.entrySet()) {
			out.writeByte(e.getValue().func_74732_a());
			out.writeUTF(e.getKey());
			e.getValue().func_74734_a(out);
		}
		out.writeByte(0);
	}

	public Set<String> func_150296_c() { return tags.keySet(); }
	public int func_186856_d() { return tags.size(); }
	public boolean isEmpty() { return tags.isEmpty(); }
	public boolean func_74764_b(String key) { return tags.containsKey(key); }
	/** Whether the key holds a tag of the type id (99: any number). */
	public boolean func_150297_b(String key, int type) {
		INBT t = tags.get(key);
		if (t == null) return false;
		int id = t.func_74732_a();
		return id == type || type == 99 && id >= 1 && id <= 6;
	}
	public void func_82580_o(String key) { tags.remove(key); }
	public INBT func_74781_a(String key) { return tags.get(key); }
	public INBT func_218657_a(String key, INBT value) {
		if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
		return tags.put(key, value);
	}
	/** Copies every entry of the other compound in, merging nested compounds. */
	public CompoundNBT func_197643_a(CompoundNBT other) {
		for (Map.Entry<String, INBT> e : other.tags.entrySet()) {
			INBT v = e.getValue();
			if (v instanceof CompoundNBT && func_150297_b(e.getKey(), 10)) func_74775_l(e.getKey()).func_197643_a((CompoundNBT) v);
			else tags.put(e.getKey(), v.func_74737_b());
		}
		return this;
	}

	public void func_74774_a(String key, byte v) { tags.put(key, NumberNBT.of((byte) 1, v)); }
	public void func_74768_a(String key, int v) { tags.put(key, NumberNBT.of((byte) 3, v)); }
	public void func_74772_a(String key, long v) { tags.put(key, NumberNBT.of((byte) 4, v)); }
	public void func_74776_a(String key, float v) { tags.put(key, NumberNBT.of((byte) 5, v)); }
	public void func_74780_a(String key, double v) { tags.put(key, NumberNBT.of((byte) 6, v)); }
	public void func_74757_a(String key, boolean v) { func_74774_a(key, (byte) (v ? 1 : 0)); }
	public void func_74778_a(String key, String v) { tags.put(key, StringNBT.func_229705_a_(v)); }
	public void func_74773_a(String key, byte[] v) { tags.put(key, new ArrayNBT.ByteArrayNBT(v)); }
	public void func_74783_a(String key, int[] v) { tags.put(key, new IntArrayNBT(v)); }
	public void func_197644_a(String key, long[] v) { tags.put(key, new ArrayNBT.LongArrayNBT(v)); }
	public void func_186854_a(String key, UUID id) {
		long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
		func_74783_a(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
	}

	/**
	 * Any tag that is not a NumberNBT reads as 0, as in the game. If the stored number is a boxed
	 * Float or Double, intValue, shortValue and byteValue truncate toward zero, while the game's
	 * float and double tags floor before narrowing. So -1.5 reads as -1 through func_74762_e here
	 * but as -2 in the game.
	 */
	private Number number(String key) { INBT t = tags.get(key); return t instanceof NumberNBT ? ((NumberNBT) t).value : 0; }
	public byte func_74771_c(String key) { return number(key).byteValue(); }
	public short func_74765_d(String key) { return number(key).shortValue(); }
	public int func_74762_e(String key) { return number(key).intValue(); }
	public long func_74763_f(String key) { return number(key).longValue(); }
	public float func_74760_g(String key) { return number(key).floatValue(); }
	public double func_74769_h(String key) { return number(key).doubleValue(); }
	public boolean func_74767_n(String key) { return func_74771_c(key) != 0; }
	public String func_74779_i(String key) { INBT t = tags.get(key); return t instanceof StringNBT ? t.func_150285_a_() : ""; }
	public byte[] func_74770_j(String key) { INBT t = tags.get(key); return t instanceof ArrayNBT.ByteArrayNBT ? ((ArrayNBT.ByteArrayNBT) t).data : new byte[0]; }
	public int[] func_74759_k(String key) { INBT t = tags.get(key); return t instanceof IntArrayNBT ? ((IntArrayNBT) t).data : new int[0]; }
	public long[] func_197645_o(String key) { INBT t = tags.get(key); return t instanceof ArrayNBT.LongArrayNBT ? ((ArrayNBT.LongArrayNBT) t).data : new long[0]; }
	public CompoundNBT func_74775_l(String key) { INBT t = tags.get(key); return t instanceof CompoundNBT ? (CompoundNBT) t : new CompoundNBT(); }
	/** The list at the key if its elements have the type id (or it is empty), else a new empty list. */
	public ListNBT func_150295_c(String key, int type) {
		INBT t = tags.get(key);
		if (!(t instanceof ListNBT)) return new ListNBT();
		ListNBT l = (ListNBT) t;
		return !l.isEmpty() && l.func_230528_d__() != type ? new ListNBT() : l;
	}
	public boolean func_186855_b(String key) { INBT t = tags.get(key); return t instanceof IntArrayNBT && ((IntArrayNBT) t).data.length == 4; }
	public UUID func_186857_a(String key) {
		int[] a = func_74759_k(key);
		if (a.length != 4) throw new IllegalArgumentException("Could not read UUID from " + key);
		return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
	}

	public int getInt(String key) { return func_74762_e(key); }
	public long getLong(String key) { return func_74763_f(key); }
	public float getFloat(String key) { return func_74760_g(key); }
	public double getDouble(String key) { return func_74769_h(key); }
	public String getString(String key) { return func_74779_i(key); }
	public boolean hasUniqueId(String key) { return func_186855_b(key); }
	public UUID getUniqueId(String key) { return func_186857_a(key); }
	public void putInt(String key, int v) { func_74768_a(key, v); }
	public void putLong(String key, long v) { func_74772_a(key, v); }
	public CompoundNBT getCompound(String key) { return func_74775_l(key); }
	public INBT put(String key, INBT v) { return func_218657_a(key, v); }
	public void putDouble(String key, double v) { func_74780_a(key, v); }
	public void putString(String key, String v) { func_74778_a(key, v); }
	public void remove(String key) { func_82580_o(key); }

	@Override public String toString() {
		StringBuilder b = new StringBuilder("{");
		for (Map.Entry<String, INBT> e : tags.entrySet()) {
			if (b.length() > 1) b.append(',');
			String k = e.getKey();
			b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringNBT.quote(k)).append(':').append(e.getValue());
		}
		return b.append('}').toString();
	}
	@Override public boolean equals(Object o) { return o == this || o instanceof CompoundNBT && tags.equals(((CompoundNBT) o).tags); }
	@Override public int hashCode() { return tags.hashCode(); }
}
