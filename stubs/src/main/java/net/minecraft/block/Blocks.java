// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.Blocks, only the members the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;

/**
 * Except air, every block here is a plain Block of one material with no hardness or other
 * settings, whereas the host's blocks differ in class, material, strength and states.
 */
public class Blocks {
	/** Air: nothing collides with it (its collision shape is empty), as the host's air block. */
	public static final Block field_150350_a = new Block(AbstractBlock.Properties.func_200945_a(Material.field_151579_a).func_200942_a());
	public static final Block field_150346_d = make(Material.field_151576_e);
	public static final Block field_150348_b = make(Material.field_151576_e);
	public static final Block field_150351_n = make(Material.field_151576_e);
	public static final Block field_150354_m = make(Material.field_151576_e);
	public static final Block field_150391_bh = make(Material.field_151576_e);
	public static final Block field_150403_cj = make(Material.field_151576_e);
	public static final Block field_150432_aD = make(Material.field_151576_e);
	public static final Block field_150434_aF = make(Material.field_151576_e);
	public static final Block field_180401_cv = make(Material.field_151576_e);
	public static final Block field_185774_da = make(Material.field_151576_e);
	public static final Block field_185778_de = make(Material.field_151576_e);
	public static final Block field_196553_aF = make(Material.field_151576_e);
	public static final Block field_196611_F = make(Material.field_151576_e);
	public static final Block field_196617_K = make(Material.field_151576_e);
	public static final Block field_196642_W = make(Material.field_151576_e);
	public static final Block field_196656_g = make(Material.field_151576_e);
	public static final Block field_196658_i = make(Material.field_151576_e);
	public static final Block field_196660_k = make(Material.field_151576_e);
	public static final Block field_196661_l = make(Material.field_151576_e);
	public static final Block field_196814_hQ = make(Material.field_151576_e);
	public static final Block field_203198_aQ = make(Material.field_151576_e);
	public static final Block field_203199_aR = make(Material.field_151576_e);
	public static final Block field_203203_C = make(Material.field_151576_e);
	public static final Block field_203214_jx = make(Material.field_151576_e);
	public static final Block field_203215_jy = make(Material.field_151576_e);
	public static final Block field_205164_gk = make(Material.field_151576_e);
	public static final Block field_222433_lV = make(Material.field_151576_e);
	public static final Block field_235341_dI_ = make(Material.field_151576_e);
	public static final Block field_235367_mf_ = make(Material.field_151576_e);

	private static Block make(Material material) { return new Block(AbstractBlock.Properties.func_200945_a(material)); }
}
