// Stand-in for Forge (host, not rebuilt): net.minecraftforge.forgespi.language.IModInfo, one mod a mod file declares.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
	String getModId();

	String getDisplayName();

	String getVersion();
}
