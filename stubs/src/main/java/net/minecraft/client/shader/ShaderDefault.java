// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.shader.ShaderDefault, only the members the mod calls.
package net.minecraft.client.shader;

/** A shader uniform: holds the values last set. */
public class ShaderDefault {
	private final String name;
	private final float[] values = new float[16];

	public ShaderDefault(String name) { this.name = name; }
	public String func_148086_a() { return name; }
	public void func_148090_a(float a) { values[0] = a; }
	public void func_148087_a(float a, float b) { values[0] = a; values[1] = b; }
	public void func_148095_a(float a, float b, float c) { values[0] = a; values[1] = b; values[2] = c; }
	public void func_148081_a(float a, float b, float c, float d) { values[0] = a; values[1] = b; values[2] = c; values[3] = d; }
	public float[] values() { return values.clone(); }
}
