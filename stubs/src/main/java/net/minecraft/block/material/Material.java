// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.material.Material, only the members the mod calls.
package net.minecraft.block.material;

/**
 * Unlike the host's, a material here holds only liquid, solid, movement-blocking and replaceable
 * flags and a colour, with no push reaction, opacity or flammability.
 */
public final class Material {
	public static final Material field_151579_a = new Material(false, false, false, true, MaterialColor.field_151660_b);
	public static final Material field_151570_A = new Material(false, false, false, true, MaterialColor.field_151660_b);
	public static final Material field_151584_j = new Material(false, true, true, false, MaterialColor.field_151660_b);
	public static final Material field_151575_d = new Material(false, true, true, false, MaterialColor.field_151660_b);
	public static final Material field_151576_e = new Material(false, true, true, false, MaterialColor.field_151665_m);
	public static final Material field_151573_f = new Material(false, true, true, false, MaterialColor.field_151660_b);
	public static final Material field_151578_c = new Material(false, true, true, false, MaterialColor.field_151660_b);
	public static final Material field_151595_p = new Material(false, true, true, false, MaterialColor.field_151660_b);
	public static final Material field_151594_q = new Material(false, false, false, false, MaterialColor.field_151660_b);
	public static final Material field_175972_I = new Material(false, true, true, false, MaterialColor.field_151660_b);

	private final boolean liquid, solid, blocksMovement, replaceable;
	private final MaterialColor color;

	public Material(boolean liquid, boolean solid, boolean blocksMovement, boolean replaceable, MaterialColor color) {
		this.liquid = liquid; this.solid = solid; this.blocksMovement = blocksMovement; this.replaceable = replaceable; this.color = color;
	}
	public boolean func_76224_d() { return liquid; }
	public boolean func_76220_a() { return solid; }
	public boolean func_76230_c() { return blocksMovement; }
	public boolean func_76222_j() { return replaceable; }
	public MaterialColor func_151565_r() { return color; }
}
