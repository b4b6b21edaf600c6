// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.storage.DimensionSavedDataManager, only the members the mod calls.
package net.minecraft.world.storage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;

/** Saved data by name; read from <folder>/<name>.dat on first use (when a folder is set) and written back by save. */
public class DimensionSavedDataManager {
	private final Map<String, WorldSavedData> data = new LinkedHashMap<>();
	@Nullable private final File folder;

	public DimensionSavedDataManager(@Nullable File folder) { this.folder = folder; }

	@SuppressWarnings("unchecked")
	public <T extends WorldSavedData> T func_215752_a(Supplier<T> factory, String name) {
		WorldSavedData held = data.get(name);
		if (held != null) return (T) held;
		T made = factory.get();
		File file = file(name);
		if (file != null && file.exists()) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
				// Read as stored; unlike the host, this stub runs no data fixer to upgrade older
				// versions first.
				made.func_76184_a(CompressedStreamTools.func_152456_a(in, new NBTSizeTracker(Long.MAX_VALUE)).func_74775_l("data"));
			} catch (IOException e) {
				System.err.println("Error loading saved data: " + name + ": " + e);
			}
		}
		data.put(name, made);
		return made;
	}
	public void func_215757_a() { for (WorldSavedData d : data.values()) { File f = file(d.func_195925_e()); if (f != null) d.func_215158_a(f); } }

	@Nullable private File file(String name) {
		// A null folder keeps the data in memory only.
		if (folder == null) return null;
		folder.mkdirs();
		return new File(folder, name + ".dat");
	}
}
