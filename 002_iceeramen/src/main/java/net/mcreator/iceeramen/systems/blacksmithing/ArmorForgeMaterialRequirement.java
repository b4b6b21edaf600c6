/*
 * Describes one material cost for the armor forge, either a specific item id or an item tag with a
 * positive count, and tests stacks against it. The constructor validates every instance, including
 * the copies made by withCount.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import javax.annotation.Nullable;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tags.ITag;
import net.minecraft.util.ResourceLocation;

public final class ArmorForgeMaterialRequirement {
	public enum Kind {
		ITEM, TAG
	}

	private final Kind kind;
	private final ResourceLocation materialId;
	/**
	 * Null for item requirements; the constructor requires it for tag requirements.
	 */
	private final ITag<Item> tag;
	private final int count;

	private ArmorForgeMaterialRequirement(Kind kind, ResourceLocation materialId, ITag<Item> tag, int count) {
		if (kind == null || materialId == null)
			throw new IllegalArgumentException("Armor forge material identity is required.");
		if (kind == Kind.TAG && tag == null)
			throw new IllegalArgumentException("Armor forge tag requirement needs a tag.");
		if (count <= 0)
			throw new IllegalArgumentException("Armor forge material count must be positive: " + count + ".");
		this.kind = kind;
		this.materialId = materialId;
		this.tag = tag;
		this.count = count;
	}

	public static ArmorForgeMaterialRequirement item(ResourceLocation itemId, int count) {
		return new ArmorForgeMaterialRequirement(Kind.ITEM, itemId, null, count);
	}

	public static ArmorForgeMaterialRequirement tag(ITag.INamedTag<Item> tag, int count) {
		if (tag == null)
			throw new IllegalArgumentException("Armor forge material tag is required.");
		return new ArmorForgeMaterialRequirement(Kind.TAG, tag.func_230234_a_(), tag, count);
	}

	/**
	 * Lets the caller give the id separately from the tag object, which the constructor still
	 * requires to be non-null.
	 */
	static ArmorForgeMaterialRequirement tag(ResourceLocation tagId, ITag<Item> tag, int count) {
		return new ArmorForgeMaterialRequirement(Kind.TAG, tagId, tag, count);
	}

	public Kind getKind() {
		return kind;
	}

	public int getCount() {
		return count;
	}

	public ArmorForgeMaterialRequirement withCount(int count) {
		return new ArmorForgeMaterialRequirement(kind, materialId, tag, count);
	}

	public ResourceLocation getMaterialId() {
		return materialId;
	}

	@Nullable
	public ResourceLocation getItemId() {
		return kind == Kind.ITEM ? materialId : null;
	}

	@Nullable
	public ResourceLocation getTagId() {
		return kind == Kind.TAG ? materialId : null;
	}

	public boolean matches(ItemStack stack) {
		if (stack == null || stack.func_190926_b())
			return false;
		if (kind == Kind.ITEM)
			return materialId.equals(stack.func_77973_b().getRegistryName());
		// Tag membership can throw IllegalStateException while the tag is unbound; that counts as
		// no match instead of an error.
		try {
			return tag.func_230235_a_(stack.func_77973_b());
		} catch (IllegalStateException unboundTag) {
			return false;
		}
	}

	public String getTranslationKey() {
		// Example: item id minecraft:iron_ingot gives item.minecraft.iron_ingot; a tag requirement
		// uses the tag. prefix instead.
		return kind == Kind.ITEM ? "item." + materialId.func_110624_b() + "." + materialId.func_110623_a()
				: "tag." + materialId.func_110624_b() + "." + materialId.func_110623_a();
	}
}
