// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.texture.Texture, only the members the mod calls.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.IResourceManager;

/** A texture with a counted-out id; binding does nothing. */
public abstract class Texture implements AutoCloseable {
	private static final AtomicInteger IDS = new AtomicInteger();
	protected int field_110553_a = -1;
	protected boolean field_174940_b;
	protected boolean field_174941_c;

	public void func_174937_a(boolean blur, boolean mipmap) { field_174940_b = blur; field_174941_c = mipmap; }
	public int func_110552_b() {
		if (field_110553_a == -1) field_110553_a = IDS.incrementAndGet();
		return field_110553_a;
	}
	public void func_147631_c() { field_110553_a = -1; }
	public abstract void func_195413_a(IResourceManager manager) throws IOException;
	public void func_229148_d_() {}
	@Override public void close() {}
}
