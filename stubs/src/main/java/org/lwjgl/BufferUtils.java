// Stand-in for LWJGL (library, not rebuilt): org.lwjgl.BufferUtils, only the members the mod calls.
package org.lwjgl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Direct buffers in the platform's byte order. */
public final class BufferUtils {
	private BufferUtils() {}

	public static FloatBuffer createFloatBuffer(int capacity) {
		return ByteBuffer.allocateDirect(capacity * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
}
