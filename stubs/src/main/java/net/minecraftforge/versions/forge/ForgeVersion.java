// Stand-in for Forge (host, not rebuilt): net.minecraftforge.versions.forge.ForgeVersion, only the members the mod calls.
package net.minecraftforge.versions.forge;

public class ForgeVersion {
	// The stand-in names itself rather than a Forge release.
	public static String getVersion() {
		return "stand-in";
	}
}
