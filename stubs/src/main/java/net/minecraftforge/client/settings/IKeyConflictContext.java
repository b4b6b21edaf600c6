// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.settings.IKeyConflictContext, only the members the mod calls.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
	boolean isActive();
	boolean conflicts(IKeyConflictContext other);
}
