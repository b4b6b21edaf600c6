// Stand-in for OpenGL through LWJGL (host, not rebuilt): org.lwjgl.opengl.GL14, only the members the mod calls.
package org.lwjgl.opengl;

/** OpenGL 1.4's constants as the mod reads them (LWJGL declares GL_RGBA8 in GL11, which GL14 inherits). */
public class GL14 extends GL12 {
	public static final int GL_RGBA8 = 0x8058;
}
