// Stand-in for Minecraft (host, not rebuilt): a named tag holding its elements: those put into it, or those of the
// loaded tag of its name once bound (as the game's named tag wrappers read the published tags).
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

	/** Holds the elements of the collection's tag of this name from now on (none when it has no such tag). */
	void bind(ITagCollection<T> collection) {
		ITag<T> tag = collection.func_199910_a(id);
		elements.clear();
		if (tag != null) elements.addAll(tag.func_230236_b_());
	}
}
