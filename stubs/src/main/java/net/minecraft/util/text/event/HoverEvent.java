// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.text.event.HoverEvent, only the members the mod calls.
package net.minecraft.util.text.event;

public class HoverEvent {
	private final Action<?> action;
	private final Object value;

	public <T> HoverEvent(Action<T> action, T value) { this.action = action; this.value = value; }

	/**
	 * This HoverEvent has no equals, unlike the host's, so events match only by identity.
	 */
	@Override public String toString() { return "HoverEvent{action=" + action + ", value='" + value + "'}"; }

	public static class Action<T> {
		public static final Action<net.minecraft.util.text.ITextComponent> field_230550_a_ = new Action<>("show_text");
		private final String name;
		private Action(String name) { this.name = name; }
		@Override public String toString() { return "<action " + name + ">"; }
	}
}
