// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.particle.SpriteTexturedParticle, only the members the mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.world.ClientWorld;

/** A textured particle whose sprite is picked from a sprite set. */
public abstract class SpriteTexturedParticle extends TexturedParticle {
	protected TextureAtlasSprite field_217569_E;

	protected SpriteTexturedParticle(ClientWorld world, double x, double y, double z) { super(world, x, y, z); }
	protected SpriteTexturedParticle(ClientWorld world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		super(world, x, y, z, xSpeed, ySpeed, zSpeed);
	}
	protected void func_217567_a(TextureAtlasSprite sprite) { field_217569_E = sprite; }
	public void func_217568_a(IAnimatedSprite sprites) { func_217567_a(sprites.func_217590_a(field_187136_p)); }
	public void func_217566_b(IAnimatedSprite sprites) { func_217567_a(sprites.func_217591_a(field_70546_d, field_70547_e)); }
	/**
	 * With no sprite set, this stub gives the full 0 to 1 range. Minecraft reads the sprite with
	 * no null check.
	 */
	@Override protected float func_217563_c() { return field_217569_E == null ? 0.0F : field_217569_E.func_94209_e(); }
	@Override protected float func_217564_d() { return field_217569_E == null ? 1.0F : field_217569_E.func_94212_f(); }
	@Override protected float func_217562_e() { return field_217569_E == null ? 0.0F : field_217569_E.func_94206_g(); }
	@Override protected float func_217560_f() { return field_217569_E == null ? 1.0F : field_217569_E.func_94210_h(); }
}
