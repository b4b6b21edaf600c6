// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.EntitySize, only the members the mod calls.
package net.minecraft.entity;

/**
 * Entity box width and height; scaling returns this when fixed or both factors are 1.
 */
public class EntitySize {
	public final float field_220315_a;
	public final float field_220316_b;
	public final boolean field_220317_c;

	public EntitySize(float width, float height, boolean fixed) { this.field_220315_a = width; this.field_220316_b = height; this.field_220317_c = fixed; }
	public static EntitySize func_220314_b(float width, float height) { return new EntitySize(width, height, false); }
	public static EntitySize func_220311_c(float width, float height) { return new EntitySize(width, height, true); }
	public EntitySize func_220313_a(float factor) { return func_220312_a(factor, factor); }
	public EntitySize func_220312_a(float w, float h) { return field_220317_c || (w == 1.0F && h == 1.0F) ? this : func_220314_b(field_220315_a * w, field_220316_b * h); }
}
