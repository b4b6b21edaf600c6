// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.shader.Framebuffer, only the members the mod calls.
package net.minecraft.client.shader;

import java.util.concurrent.atomic.AtomicInteger;

/** A render target: its sizes, clear colour, filter and texture ids; binding and drawing do nothing. */
public class Framebuffer {
	private static final AtomicInteger IDS = new AtomicInteger();
	public int field_147622_a;
	public int field_147620_b;
	public int field_147621_c;
	public int field_147618_d;
	public final boolean field_147619_e;
	public int field_147616_f = -1;
	public final float[] field_147617_g = new float[] { 1.0F, 1.0F, 1.0F, 0.0F };
	public int field_147623_j;
	private int colorTexture;
	private int depthTexture;
	private boolean stencilEnabled;

	public Framebuffer(int width, int height, boolean useDepth, boolean onMac) {
		this.field_147619_e = useDepth;
		func_216491_a(width, height, onMac);
	}
	/** Resizes. */
	public void func_216491_a(int width, int height, boolean onMac) {
		field_147622_a = field_147621_c = width;
		field_147620_b = field_147618_d = height;
		colorTexture = IDS.incrementAndGet();
		depthTexture = field_147619_e ? IDS.incrementAndGet() : 0;
		field_147616_f = IDS.incrementAndGet();
	}
	/** Clears the buffer (nothing to draw into here). */
	public void func_216493_b(boolean onMac) {}
	public void func_147608_a() { colorTexture = depthTexture = 0; field_147616_f = -1; }
	public void func_237506_a_(Framebuffer other) {}
	public void func_147607_a(int filter) { field_147623_j = filter; }
	public void func_147604_a(float r, float g, float b, float a) {
		field_147617_g[0] = r; field_147617_g[1] = g; field_147617_g[2] = b; field_147617_g[3] = a;
	}
	public void func_147610_a(boolean setViewport) {}
	public void func_147609_e() {}
	public void func_147612_c() {}
	public void func_147606_d() {}
	public void func_147614_f(boolean onMac) {}
	public int func_242996_f() { return colorTexture; }
	public int func_242997_g() { return depthTexture; }
	public boolean isStencilEnabled() { return stencilEnabled; }
	public void enableStencil() { stencilEnabled = true; }
}
