// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.EntityPredicate, only the members the mod calls.
package net.minecraft.entity;

public class EntityPredicate {
}
