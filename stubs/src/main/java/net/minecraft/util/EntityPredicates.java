// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.EntityPredicates, only the members the mod calls.
package net.minecraft.util;

import java.util.function.Predicate;
import net.minecraft.entity.Entity;

public class EntityPredicates {
	/** Entities that are not spectators. */
	public static final Predicate<Entity> field_180132_d = e -> !e.func_175149_v();
}
