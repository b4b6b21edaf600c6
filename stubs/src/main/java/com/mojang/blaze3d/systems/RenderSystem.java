// Stand-in for Minecraft's client (host, not rebuilt): com.mojang.blaze3d.systems.RenderSystem, only the members the mod calls.
package com.mojang.blaze3d.systems;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;

/** GL state calls: all do nothing (drawing does nothing); recorded render calls are queued. */
public class RenderSystem {
	private static final Queue<IRenderCall> RECORDED = new ConcurrentLinkedQueue<>();

	/**
	 * Both thread checks always return true here, while Minecraft's RenderSystem reports whether
	 * the caller is on the render thread (or, for the second, still in init).
	 */
	public static boolean isOnRenderThread() { return true; }
	public static boolean isOnRenderThreadOrInit() { return true; }
	public static void recordRenderCall(IRenderCall call) { RECORDED.add(call); }
	/** Runs and drops the queued render calls. */
	public static void replayQueue() { IRenderCall c; while ((c = RECORDED.poll()) != null) c.execute(); }

	/**
	 * Every GL state call from here down is empty in this stub, whereas Minecraft's versions
	 * change OpenGL state, so none of them has any effect a test could see.
	 */
	public static void enableBlend() {}
	public static void disableBlend() {}
	public static void defaultBlendFunc() {}
	public static void blendFunc(int src, int dst) {}
	public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {}
	public static void blendFuncSeparate(int src, int dst, int srcAlpha, int dstAlpha) {}
	public static void blendFuncSeparate(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst, GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {}
	public static void depthMask(boolean flag) {}
	public static void depthFunc(int func) {}
	public static void enableDepthTest() {}
	public static void disableDepthTest() {}
	public static void color4f(float r, float g, float b, float a) {}
	public static void colorMask(boolean r, boolean g, boolean b, boolean a) {}
	public static void enableTexture() {}
	public static void disableTexture() {}
	public static void activeTexture(int texture) {}
	public static void bindTexture(int texture) {}
	public static void alphaFunc(int func, float ref) {}
	public static void defaultAlphaFunc() {}
	public static void enableAlphaTest() {}
	public static void disableAlphaTest() {}
	public static void enableCull() {}
	public static void disableCull() {}
	public static void enableLighting() {}
	public static void disableLighting() {}
	public static void shadeModel(int mode) {}
	public static void pushMatrix() {}
	public static void popMatrix() {}
	public static void matrixMode(int mode) {}
	public static void loadIdentity() {}
	public static void multMatrix(Matrix4f matrix) {}
	public static void translatef(float x, float y, float z) {}
	public static void scalef(float x, float y, float z) {}
	public static void ortho(double left, double right, double bottom, double top, double near, double far) {}
	public static void stencilMask(int mask) {}
	public static void stencilFunc(int func, int ref, int mask) {}
	public static void stencilOp(int fail, int zfail, int zpass) {}
	public static void clearStencil(int value) {}
	public static void clear(int mask, boolean checkError) {}
	public static void enableScissor(int x, int y, int width, int height) {}
	public static void disableScissor() {}
	public static void drawArrays(int mode, int first, int count) {}
	public static void setupLevelDiffuseLighting(Vector3f light0, Vector3f light1, Matrix4f matrix) {}
	/** Runs the task with fancy graphics on (the task runs once, as is). */
	public static void runAsFancy(Runnable task) { task.run(); }
}
