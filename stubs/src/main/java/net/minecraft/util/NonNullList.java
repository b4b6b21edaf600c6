// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.NonNullList, only the members the mod calls.
package net.minecraft.util;

public class NonNullList<T> extends java.util.AbstractList<T> {
	private final java.util.List<T> list;
	private final T fill;

	protected NonNullList(java.util.List<T> list, T fill) { this.list = list; this.fill = fill; }
	public static <E> NonNullList<E> func_191196_a() { return new NonNullList<>(new java.util.ArrayList<>(), null); }
	/**
	 * Unlike Minecraft, which rejects a null fill, this method takes one and returns a list of
	 * nulls.
	 */
	@SuppressWarnings("unchecked")
	public static <E> NonNullList<E> func_191197_a(int size, E fill) { Object[] a = new Object[size]; java.util.Arrays.fill(a, fill); return new NonNullList<>(java.util.Arrays.asList((E[]) a), fill); }
	@Override public T get(int i) { return list.get(i); }
	@Override public T set(int i, T v) { return list.set(i, java.util.Objects.requireNonNull(v)); }
	@Override public void add(int i, T v) { list.add(i, java.util.Objects.requireNonNull(v)); }
	@Override public T remove(int i) { return list.remove(i); }
	@Override public int size() { return list.size(); }
	@Override public void clear() { if (fill == null) list.clear(); else for (int i = 0; i < size(); i++) set(i, fill); }
}
