// Stand-in for GLFW through LWJGL (host, not rebuilt): org.lwjgl.glfw.GLFW, only the members the mod calls.
package org.lwjgl.glfw;

import java.util.HashSet;
import java.util.Set;

/** The window's keyboard and mouse: which keys and buttons are held down is plain state, set through setKeyDown and setMouseButtonDown. */
public class GLFW {
	public static final int GLFW_RELEASE = 0;
	public static final int GLFW_PRESS = 1;
	public static final int GLFW_REPEAT = 2;
	public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
	public static final int GLFW_MOUSE_BUTTON_RIGHT = 1;
	public static final int GLFW_KEY_SPACE = 32;
	public static final int GLFW_KEY_A = 65;
	public static final int GLFW_KEY_B = 66;
	public static final int GLFW_KEY_C = 67;
	public static final int GLFW_KEY_D = 68;
	public static final int GLFW_KEY_S = 83;
	public static final int GLFW_KEY_V = 86;
	public static final int GLFW_KEY_W = 87;
	public static final int GLFW_KEY_X = 88;
	public static final int GLFW_KEY_Z = 90;
	public static final int GLFW_KEY_ESCAPE = 256;
	public static final int GLFW_KEY_ENTER = 257;
	public static final int GLFW_KEY_KP_ENTER = 335;

	private static final Set<Integer> KEYS_DOWN = new HashSet<>();
	private static final Set<Integer> BUTTONS_DOWN = new HashSet<>();

	/** GLFW_PRESS while the key is held, else GLFW_RELEASE. */
	public static synchronized int glfwGetKey(long window, int key) { return KEYS_DOWN.contains(key) ? GLFW_PRESS : GLFW_RELEASE; }
	/** GLFW_PRESS while the mouse button is held, else GLFW_RELEASE. */
	public static synchronized int glfwGetMouseButton(long window, int button) { return BUTTONS_DOWN.contains(button) ? GLFW_PRESS : GLFW_RELEASE; }
	/** Holds the key down or lets it go (what glfwGetKey reads back). */
	public static synchronized void setKeyDown(int key, boolean down) { if (down) KEYS_DOWN.add(key); else KEYS_DOWN.remove(key); }
	/** Holds the mouse button down or lets it go (what glfwGetMouseButton reads back). */
	public static synchronized void setMouseButtonDown(int button, boolean down) { if (down) BUTTONS_DOWN.add(button); else BUTTONS_DOWN.remove(button); }
}
