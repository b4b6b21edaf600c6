// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.RenderTypeBuffers, only the members the mod calls.
package net.minecraft.client.renderer;

/** The shared buffer sources. */
public class RenderTypeBuffers {
	private final IRenderTypeBuffer.Impl field_228482_e_ = IRenderTypeBuffer.func_228455_a_(new BufferBuilder(256));
	private final IRenderTypeBuffer.Impl field_228483_f_ = IRenderTypeBuffer.func_228455_a_(new BufferBuilder(256));

	public IRenderTypeBuffer.Impl func_228487_b_() { return field_228482_e_; }
	public IRenderTypeBuffer.Impl func_228489_c_() { return field_228483_f_; }
}
