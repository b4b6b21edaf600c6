// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.loading.moddiscovery.ModFileInfo, a mod file and the mods its
// META-INF/mods.toml declares.
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.Collections;
import java.util.List;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModFileInfo {
	private final ModFile file;
	private final List<IModInfo> mods;

	public ModFileInfo(ModFile file, List<IModInfo> mods) {
		this.file = file;
		this.mods = mods;
	}

	public ModFile getFile() {
		return file;
	}

	public List<IModInfo> getMods() {
		return Collections.unmodifiableList(mods);
	}
}
