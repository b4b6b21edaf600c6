// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.shader.ShaderInstance, only the members the mod calls.
package net.minecraft.client.shader;

import java.util.HashMap;
import java.util.Map;

/** A shader program's uniforms, made on first lookup. */
public class ShaderInstance implements AutoCloseable {
	private final String name;
	private final Map<String, ShaderDefault> uniforms = new HashMap<>();

	public ShaderInstance(String name) { this.name = name; }
	public String func_216543_a() { return name; }
	public ShaderDefault func_216538_b(String uniform) { return uniforms.computeIfAbsent(uniform, ShaderDefault::new); }
	@Override public void close() {}
}
