// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.ChatLine, only the members the mod calls.
package net.minecraft.client.gui;

/** A chat line: when it was added, its text and its id. */
public class ChatLine<T> {
	private final int field_74543_a;
	private final T field_74541_b;
	private final int field_74542_c;

	public ChatLine(int updateCounter, T text, int id) { this.field_74543_a = updateCounter; this.field_74541_b = text; this.field_74542_c = id; }
	public T func_238169_a_() { return field_74541_b; }
	public int func_74540_b() { return field_74543_a; }
	public int func_74539_c() { return field_74542_c; }
}
