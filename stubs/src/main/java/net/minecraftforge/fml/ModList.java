// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.ModList, the mods found on the classpath and their scan data.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.language.ModFileScanData;

public class ModList {
	private static ModList instance;
	private final List<ModFileInfo> files;

	public ModList(List<ModFileInfo> files) {
		this.files = new ArrayList<>(files);
	}

	public static ModList get() {
		return instance;
	}

	/**
	 * Not in Forge, whose loader builds the list itself; here a caller must set it first, or get()
	 * answers null.
	 */
	public static void set(ModList list) {
		instance = list;
	}

	public boolean isLoaded(String modId) {
		return getModFileById(modId) != null;
	}

	public ModFileInfo getModFileById(String modId) {
		for (ModFileInfo file : files)
			for (IModInfo info : file.getMods())
				if (info.getModId().equals(modId))
					return file;
		return null;
	}

	public List<IModInfo> getMods() {
		List<IModInfo> mods = new ArrayList<>();
		for (ModFileInfo file : files)
			mods.addAll(file.getMods());
		return Collections.unmodifiableList(mods);
	}

	public List<ModFileScanData> getAllScanData() {
		List<ModFileScanData> data = new ArrayList<>();
		for (ModFileInfo file : files)
			data.add(file.getFile().getScanResult());
		return data;
	}
}
