// Stand-in for OpenGL through LWJGL (host, not rebuilt): org.lwjgl.opengl.GL12, only the members the mod calls.
package org.lwjgl.opengl;

/** OpenGL 1.2's constants. */
public class GL12 extends GL11 {
	public static final int GL_CLAMP_TO_EDGE = 0x812F;
}
