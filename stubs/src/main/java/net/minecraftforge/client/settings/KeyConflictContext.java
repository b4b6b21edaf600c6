// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.settings.KeyConflictContext, only the members the mod calls.
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
	UNIVERSAL {
		@Override public boolean isActive() { return true; }
		@Override public boolean conflicts(IKeyConflictContext other) { return true; }
	},
	GUI {
		@Override public boolean isActive() { return Minecraft.func_71410_x().field_71462_r != null; }
		@Override public boolean conflicts(IKeyConflictContext other) { return this == other; }
	},
	IN_GAME {
		@Override public boolean isActive() { return !GUI.isActive(); }
		@Override public boolean conflicts(IKeyConflictContext other) { return this == other; }
	}
}
