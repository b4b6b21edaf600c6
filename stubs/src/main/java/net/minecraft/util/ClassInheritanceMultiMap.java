// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.ClassInheritanceMultiMap, only the members the mod calls.
package net.minecraft.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** A collection of values that can be listed by class. */
public class ClassInheritanceMultiMap<T> extends AbstractCollection<T> {
	private final Class<T> base;
	private final List<T> values = new ArrayList<>();

	public ClassInheritanceMultiMap(Class<T> base) { this.base = base; }

	@Override public boolean add(T v) { return values.add(v); }
	@Override public boolean remove(Object v) { return values.remove(v); }
	@Override public Iterator<T> iterator() { return values.iterator(); }
	@Override public int size() { return values.size(); }
	@SuppressWarnings("unchecked")
	public <S> Collection<S> func_219790_a(Class<S> type) {
		List<S> out = new ArrayList<>();
		for (T v : values) if (type.isInstance(v)) out.add((S) v);
		return out;
	}
	public List<T> func_241289_a_() { return new ArrayList<>(values); }
}
