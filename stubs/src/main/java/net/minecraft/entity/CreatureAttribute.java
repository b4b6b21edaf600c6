// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.CreatureAttribute, only the members the mod calls.
package net.minecraft.entity;

public class CreatureAttribute {
	public static final CreatureAttribute field_223222_a_ = new CreatureAttribute();
}
