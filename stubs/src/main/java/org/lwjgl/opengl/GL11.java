// Stand-in for OpenGL through LWJGL (host, not rebuilt): org.lwjgl.opengl.GL11, only the members the mod calls.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/** OpenGL 1.1: its constants; the calls draw nothing, and texture names are handed out in turn. */
public class GL11 {
	public static final int GL_TRIANGLES = 0x4;
	public static final int GL_QUADS = 0x7;
	public static final int GL_DEPTH_BUFFER_BIT = 0x100;
	public static final int GL_STENCIL_BUFFER_BIT = 0x400;
	public static final int GL_LEQUAL = 0x203;
	public static final int GL_GREATER = 0x204;
	public static final int GL_PROJECTION_MATRIX = 0xBA7;
	public static final int GL_TEXTURE_2D = 0xDE1;
	public static final int GL_UNSIGNED_BYTE = 0x1401;
	public static final int GL_MODELVIEW = 0x1700;
	public static final int GL_PROJECTION = 0x1701;
	public static final int GL_RGBA = 0x1908;
	public static final int GL_FLAT = 0x1D00;
	public static final int GL_SMOOTH = 0x1D01;
	public static final int GL_LINEAR = 0x2601;
	public static final int GL_TEXTURE_MAG_FILTER = 0x2800;
	public static final int GL_TEXTURE_MIN_FILTER = 0x2801;
	public static final int GL_TEXTURE_WRAP_S = 0x2802;
	public static final int GL_TEXTURE_WRAP_T = 0x2803;

	private static int lastTexture;

	public static void glEnable(int target) {}
	public static void glDisable(int target) {}
	/** A new texture name. */
	public static synchronized int glGenTextures() { return ++lastTexture; }
	public static void glDeleteTextures(int texture) {}
	public static void glBindTexture(int target, int texture) {}
	public static void glTexParameteri(int target, int pname, int param) {}
	public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, ByteBuffer pixels) {}
	public static void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) {}
	/** Leaves the buffer as it is (no state is kept to read back). */
	public static void glGetFloatv(int pname, FloatBuffer params) {}
}
