// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.TagsUpdatedEvent, only the members the mod calls.
package net.minecraftforge.event;

import net.minecraft.tags.ITagCollectionSupplier;
import net.minecraftforge.eventbus.api.Event;

public class TagsUpdatedEvent extends Event {
	private final ITagCollectionSupplier tagManager;

	public TagsUpdatedEvent(ITagCollectionSupplier tagManager) {
		this.tagManager = tagManager;
	}

	public ITagCollectionSupplier getTagManager() {
		return tagManager;
	}

	public static class CustomTagTypes extends TagsUpdatedEvent {
		public CustomTagTypes(ITagCollectionSupplier tagManager) {
			super(tagManager);
		}
	}
}
