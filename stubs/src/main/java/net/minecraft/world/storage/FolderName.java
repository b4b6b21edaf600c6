// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.storage.FolderName, only the members the mod calls.
package net.minecraft.world.storage;

public final class FolderName {
	public static final FolderName field_237247_c_ = new FolderName("playerdata");
	public static final FolderName field_237253_i_ = new FolderName(".");
	private final String name;

	public FolderName(String name) { this.name = name; }

	public String relative() { return name; }
	@Override public String toString() { return "/" + name; }
}
