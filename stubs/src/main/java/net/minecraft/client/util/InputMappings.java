// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.util.InputMappings, only the members the mod calls.
package net.minecraft.client.util;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;

/** Key and mouse inputs; which keys are down is the window's (GLFW) state. */
public class InputMappings {
	public static final Input field_197958_a = Type.KEYSYM.func_197944_a(-1);

	/** Whether the key is held in the window. */
	public static boolean func_216506_a(long window, int key) { return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS; }

	public enum Type {
		KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

		private final String name;
		private final Map<Integer, Input> inputs = new HashMap<>();

		Type(String name) { this.name = name; }
		/** The input of this type with the given code. */
		public Input func_197944_a(int code) {
			synchronized (inputs) { return inputs.computeIfAbsent(code, c -> new Input(name + "." + c, this, c)); }
		}
	}

	public static final class Input {
		private final String name;
		private final Type type;
		private final int keyCode;

		Input(String name, Type type, int keyCode) { this.name = name; this.type = type; this.keyCode = keyCode; }
		public Type func_197938_b() { return type; }
		public int func_197937_c() { return keyCode; }
		public String func_197936_a() { return name; }
		public ITextComponent func_237520_d_() { return new StringTextComponent(keyCode < 0 ? "NONE" : name); }
		@Override public boolean equals(Object o) { return o instanceof Input && ((Input) o).type == type && ((Input) o).keyCode == keyCode; }
		@Override public int hashCode() { return type.hashCode() * 31 + keyCode; }
		@Override public String toString() { return name; }
	}
}
