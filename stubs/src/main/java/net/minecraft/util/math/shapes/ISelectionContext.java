// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.shapes.ISelectionContext, only the members the mod calls.
package net.minecraft.util.math.shapes;

import net.minecraft.entity.Entity;

public interface ISelectionContext {
	static ISelectionContext func_216377_a() { return new ISelectionContext() {}; }
	static ISelectionContext func_216374_a(Entity entity) { return new ISelectionContext() {}; }
}
