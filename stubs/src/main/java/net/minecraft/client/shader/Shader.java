// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.shader.Shader, only the members the mod calls.
package net.minecraft.client.shader;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntSupplier;

import net.minecraft.resources.IResourceManager;
import net.minecraft.util.math.vector.Matrix4f;

/** A post pass from one framebuffer to another: holds its samplers, projection and uniforms; rendering does nothing. */
public class Shader implements AutoCloseable {
	private final ShaderInstance field_148051_c;
	public final Framebuffer field_148052_a;
	public final Framebuffer field_148050_b;
	private final Map<String, IntSupplier> samplers = new LinkedHashMap<>();
	private Matrix4f field_148053_h;
	private float lastTime;

	public Shader(IResourceManager resources, String program, Framebuffer in, Framebuffer out) throws IOException {
		this.field_148051_c = new ShaderInstance(program);
		this.field_148052_a = in;
		this.field_148050_b = out;
	}
	public void func_148041_a(String name, IntSupplier texture, int width, int height) { samplers.put(name, texture); }
	public void func_195654_a(Matrix4f projection) { field_148053_h = projection; }
	public void func_148042_a(float partialTicks) { lastTime = partialTicks; }
	public ShaderInstance func_217624_b() { return field_148051_c; }
	@Override public void close() { field_148051_c.close(); }
}
