// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.Rotation, only the members the mod calls.
package net.minecraft.util;

public enum Rotation {
	NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

	/** The horizontal direction turned by this rotation (up and down stay). */
	public Direction func_185831_a(Direction d) {
		if (d.func_176740_k() == Direction.Axis.Y) return d;
		switch (this) {
			case CLOCKWISE_90: return d.func_176746_e();
			case CLOCKWISE_180: return d.func_176734_d();
			case COUNTERCLOCKWISE_90: return d.func_176746_e().func_176734_d();
			default: return d;
		}
	}
}
