// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.text.event.ClickEvent, only the members the mod calls.
package net.minecraft.util.text.event;

public class ClickEvent {
	private final Action action;
	private final String value;

	public ClickEvent(Action action, String value) { this.action = action; this.value = value; }

	@Override public String toString() { return "ClickEvent{action=" + action + ", value='" + value + "'}"; }

	public enum Action { OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD }
}
