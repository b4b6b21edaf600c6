// Stand-in for Xaero's World Map (other mod, not rebuilt): xaero.map.gui.dropdown.rightclick.RightClickOption, only the members the mod calls.
package xaero.map.gui.dropdown.rightclick;

import net.minecraft.client.gui.screen.Screen;
import xaero.map.gui.IRightClickableElement;

/** One entry of a map element's right-click menu. */
public abstract class RightClickOption {
	private final String name;
	private final int index;
	private final IRightClickableElement target;

	public RightClickOption(String name, int index, IRightClickableElement target) {
		this.name = name;
		this.index = index;
		this.target = target;
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	public IRightClickableElement getTarget() {
		return target;
	}

	public boolean isActive() {
		return true;
	}

	public abstract void onAction(Screen screen);
}
