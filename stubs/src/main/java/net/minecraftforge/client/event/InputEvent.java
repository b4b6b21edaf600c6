// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.event.InputEvent, only the members the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.Hand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Fired on key and mouse input. */
public class InputEvent extends Event {
	@Cancelable
	public static class RawMouseEvent extends InputEvent {
		private final int button;
		private final int action;
		private final int mods;

		public RawMouseEvent(int button, int action, int mods) { this.button = button; this.action = action; this.mods = mods; }
		public int getButton() { return button; }
		public int getAction() { return action; }
		public int getMods() { return mods; }
	}

	public static class MouseInputEvent extends InputEvent {
		private final int button;
		private final int action;
		private final int mods;

		public MouseInputEvent(int button, int action, int mods) { this.button = button; this.action = action; this.mods = mods; }
		public int getButton() { return button; }
		public int getAction() { return action; }
		public int getMods() { return mods; }
	}

	@Cancelable
	public static class MouseScrollEvent extends InputEvent {
		private final double scrollDelta;
		private final double mouseX;
		private final double mouseY;
		private final boolean leftDown, middleDown, rightDown;

		public MouseScrollEvent(double scrollDelta, boolean leftDown, boolean middleDown, boolean rightDown, double mouseX, double mouseY) {
			this.scrollDelta = scrollDelta; this.leftDown = leftDown; this.middleDown = middleDown; this.rightDown = rightDown; this.mouseX = mouseX; this.mouseY = mouseY;
		}
		public double getScrollDelta() { return scrollDelta; }
		public boolean isLeftDown() { return leftDown; }
		public boolean isMiddleDown() { return middleDown; }
		public boolean isRightDown() { return rightDown; }
		public double getMouseX() { return mouseX; }
		public double getMouseY() { return mouseY; }
	}

	public static class KeyInputEvent extends InputEvent {
		private final int key;
		private final int scanCode;
		private final int action;
		private final int modifiers;

		public KeyInputEvent(int key, int scanCode, int action, int modifiers) { this.key = key; this.scanCode = scanCode; this.action = action; this.modifiers = modifiers; }
		public int getKey() { return key; }
		public int getScanCode() { return scanCode; }
		public int getAction() { return action; }
		public int getModifiers() { return modifiers; }
	}

	@Cancelable
	public static class ClickInputEvent extends InputEvent {
		private final int button;
		private final KeyBinding keyBinding;
		private final Hand hand;
		private boolean handSwing = true;

		public ClickInputEvent(int button, KeyBinding keyBinding, Hand hand) { this.button = button; this.keyBinding = keyBinding; this.hand = hand; }
		public void setSwingHand(boolean value) { handSwing = value; }
		public boolean shouldSwingHand() { return handSwing; }
		public Hand getHand() { return hand; }
		public boolean isAttack() { return button == 0; }
		public boolean isUseItem() { return button == 1; }
		public boolean isPickBlock() { return button == 2; }
		public KeyBinding getKeyBinding() { return keyBinding; }
	}
}
