// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.loading.FMLPaths, the game folders.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
	GAMEDIR(""), CONFIGDIR("config");

	/**
	 * From the iceeramen.gameDir property, else run; Forge takes the game folder from the
	 * launcher.
	 */
	private static Path gameDir = Paths.get(System.getProperty("iceeramen.gameDir", "run"));
	private final String relative;

	FMLPaths(String relative) {
		this.relative = relative;
	}

	public Path get() {
		Path path = relative.isEmpty() ? gameDir : gameDir.resolve(relative);
		return path.toAbsolutePath().normalize();
	}

	public static void setGameDir(Path dir) {
		gameDir = dir;
	}
}
