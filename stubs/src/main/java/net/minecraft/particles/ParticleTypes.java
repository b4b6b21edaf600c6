// Stand-in for Minecraft (host, not rebuilt): net.minecraft.particles.ParticleTypes, only the members the mod calls.
package net.minecraft.particles;

import com.mojang.serialization.Codec;

/** The vanilla particle types the mod uses, each named by its field. */
public class ParticleTypes {
	public static final BasicParticleType field_197592_C = basic("field_197592_c");
	public static final BasicParticleType field_197594_E = basic("field_197594_e");
	public static final BasicParticleType field_197595_F = basic("field_197595_f");
	public static final BasicParticleType field_197598_I = basic("field_197598_i");
	public static final BasicParticleType field_197599_J = basic("field_197599_j");
	public static final BasicParticleType field_197601_L = basic("field_197601_l");
	public static final BasicParticleType field_197603_N = basic("field_197603_n");
	public static final BasicParticleType field_197607_R = basic("field_197607_r");
	public static final ParticleType<BlockParticleData> field_197611_d = special("block");
	public static final BasicParticleType field_197613_f = basic("field_197613_f");
	public static final BasicParticleType field_197614_g = basic("field_197614_g");
	public static final BasicParticleType field_197615_h = basic("field_197615_h");
	public static final BasicParticleType field_197618_k = basic("field_197618_k");
	public static final BasicParticleType field_197624_q = basic("field_197624_q");
	public static final BasicParticleType field_197627_t = basic("field_197627_t");
	public static final BasicParticleType field_197629_v = basic("field_197629_v");
	public static final BasicParticleType field_197631_x = basic("field_197631_x");
	public static final BasicParticleType field_197632_y = basic("field_197632_y");
	public static final BasicParticleType field_197633_z = basic("field_197633_z");
	public static final BasicParticleType field_203219_V = basic("field_203219_v");
	public static final BasicParticleType field_205167_W = basic("field_205167_w");
	public static final BasicParticleType field_218417_ae = basic("field_218417_ae");
	public static final BasicParticleType field_218418_af = basic("field_218418_af");
	public static final BasicParticleType field_218419_B = basic("field_218419_b");
	public static final BasicParticleType field_218422_X = basic("field_218422_x");
	public static final BasicParticleType field_239811_B_ = basic("field_239811_b_");
	public static final BasicParticleType field_239813_am_ = basic("field_239813_am_");
	public static final BasicParticleType field_239820_at_ = basic("field_239820_at_");
	public static final ParticleType<RedstoneParticleData> field_197619_l = special("dust");

	/**
	 * Each basic type is registered under its own field name lowercased, unlike Minecraft, which
	 * gives every type a readable name of its own.
	 */
	private static BasicParticleType basic(String name) { BasicParticleType t = new BasicParticleType(false); t.setRegistryName("minecraft", name); return t; }
	private static <T extends IParticleData> ParticleType<T> special(String name) {
		// Deserializer and codec are null here, unlike Minecraft, where each special type can
		// decode its data.
		ParticleType<T> t = new ParticleType<T>(false, null) { @Override public Codec<T> func_230522_e_() { return null; } };
		t.setRegistryName("minecraft", name);
		return t;
	}
}
