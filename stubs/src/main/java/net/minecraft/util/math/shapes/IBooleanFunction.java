// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.shapes.IBooleanFunction, only the members the mod calls.
package net.minecraft.util.math.shapes;

public interface IBooleanFunction {
	IBooleanFunction field_223236_g_ = (a, b) -> a != b;

	boolean apply(boolean a, boolean b);
}
