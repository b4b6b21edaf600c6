// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.DimensionType, only the members the mod calls.
package net.minecraft.world;

public class DimensionType {
	/** Sun angle (0..1) at the day time: 0 at noon-start of the day cycle, 0.5 at midnight. */
	public float func_236032_b_(long dayTime) {
		double d = (dayTime % 24000L) / 24000.0 - 0.25;
		d -= Math.floor(d);
		double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
		return (float) ((d * 2.0 + e) / 3.0);
	}
}
