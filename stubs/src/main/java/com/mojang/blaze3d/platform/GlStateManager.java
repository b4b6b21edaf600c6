// Stand-in for Minecraft's client (host, not rebuilt): com.mojang.blaze3d.platform.GlStateManager, only the members the mod calls.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/** GL calls: buffer ids are counted out, everything else does nothing. */
public class GlStateManager {
	private static final AtomicInteger BUFFER_IDS = new AtomicInteger();

	/** Generates a buffer id. */
	public static int func_227746_o_() { return BUFFER_IDS.incrementAndGet(); }
	/** Binds a buffer. */
	public static void func_227724_g_(int target, int buffer) {}
	/** Uploads buffer data. */
	public static void func_227655_a_(int target, ByteBuffer data, int usage) {}

	public enum SourceFactor {
		CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1), ONE_MINUS_CONSTANT_ALPHA(32772),
		ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773), ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771),
		ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770), SRC_ALPHA_SATURATE(776), SRC_COLOR(768), ZERO(0);

		public final int field_225657_p_;

		SourceFactor(int value) { this.field_225657_p_ = value; }
	}

	public enum DestFactor {
		CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1), ONE_MINUS_CONSTANT_ALPHA(32772),
		ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773), ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771),
		ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770), SRC_COLOR(768), ZERO(0);

		public final int field_225654_o_;

		DestFactor(int value) { this.field_225654_o_ = value; }
	}
}
