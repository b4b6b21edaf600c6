// Stand-in for Minecraft (host, not rebuilt): a named tag holding the elements put into it (what the tag loader would fill).
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.ResourceLocation;

public class NamedTag<T> implements ITag.INamedTag<T> {
	private final ResourceLocation id;
	private final List<T> elements = new ArrayList<>();

	public NamedTag(ResourceLocation id) { this.id = id; }
	@Override public ResourceLocation func_230234_a_() { return id; }
	@Override public boolean func_230235_a_(T element) { return elements.contains(element); }
	@Override public List<T> func_230236_b_() { return elements; }
}
