// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.material.MaterialColor, only the members the mod calls.
package net.minecraft.block.material;

public class MaterialColor {
	public static final MaterialColor field_151660_b = new MaterialColor(0, 0);
	public static final MaterialColor field_151665_m = new MaterialColor(11, 7368816);
	public static final MaterialColor field_151646_E = new MaterialColor(29, 1644825);

	public final int field_76290_q;
	public final int field_76291_p;

	public MaterialColor(int index, int color) { this.field_76291_p = color; this.field_76290_q = index; }
}
