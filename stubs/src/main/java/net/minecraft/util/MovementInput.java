// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.MovementInput, only the members the mod calls.
package net.minecraft.util;

/** A client player's movement keys and the impulses they give. */
public class MovementInput {
	public float field_78902_a, field_192832_b;
	public boolean field_187255_c, field_187256_d, field_187257_e, field_187258_f, field_78901_c, field_228350_h_;

	public boolean func_223135_b() { return field_192832_b > 1.0E-5F; }
}
