// Stand-in for Minecraft (host, not rebuilt): net.minecraft.nbt.ListNBT, only the members the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags that all have one type. */
public class ListNBT extends AbstractList<INBT> implements INBT {
	private final List<INBT> items;
	private byte type;

	public ListNBT() { this(new ArrayList<>(), (byte) 0); }
	ListNBT(List<INBT> items, byte type) { this.items = items; this.type = type; }

	@Override public byte func_74732_a() { return 9; }
	/** Type id of the elements (0 when empty). */
	public int func_230528_d__() { return type; }
	@Override public ListNBT func_74737_b() {
		List<INBT> copy = new ArrayList<>();
		for (INBT t : items) copy.add(t.func_74737_b());
		return new ListNBT(copy, type);
	}
	@Override public void func_74734_a(DataOutput out) throws IOException {
		out.writeByte(items.isEmpty() ? 0 : type);
		out.writeInt(items.size());
		for (INBT t : items) t.func_74734_a(out);
	}

	@Override public int size() { return items.size(); }
	@Override public INBT get(int i) { return items.get(i); }
	@Override public INBT set(int i, INBT t) { check(t); return items.set(i, t); }
	@Override public void add(int i, INBT t) { check(t); items.add(i, t); }
	@Override public INBT remove(int i) { INBT t = items.remove(i); if (items.isEmpty()) type = 0; return t; }
	@Override public void clear() { items.clear(); type = 0; }
	/**
	 * This stub accepts a tag of type 0, the end tag, which Minecraft refuses with
	 * UnsupportedOperationException; the list's type then stays 0, so the next tag of any type is
	 * accepted too.
	 */
	private void check(INBT t) {
		if (t == null) throw new NullPointerException();
		if (items.isEmpty() || type == 0) type = t.func_74732_a();
		else if (t.func_74732_a() != type) throw new UnsupportedOperationException("Trying to add tag of type " + t.func_74732_a() + " to list of " + type);
	}

	public CompoundNBT func_150305_b(int i) { INBT t = i >= 0 && i < items.size() ? items.get(i) : null; return t instanceof CompoundNBT ? (CompoundNBT) t : new CompoundNBT(); }
	public String func_150307_f(int i) { INBT t = i >= 0 && i < items.size() ? items.get(i) : null; return t == null ? "" : t instanceof StringNBT ? t.func_150285_a_() : t.toString(); }
	public double func_150309_d(int i) { INBT t = i >= 0 && i < items.size() ? items.get(i) : null; return t instanceof NumberNBT && t.func_74732_a() == 6 ? ((NumberNBT) t).value.doubleValue() : 0.0; }

	@Override public String toString() {
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < items.size(); i++) b.append(i > 0 ? "," : "").append(items.get(i));
		return b.append(']').toString();
	}
}
