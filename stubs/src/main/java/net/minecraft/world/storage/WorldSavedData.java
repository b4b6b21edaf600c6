// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.storage.WorldSavedData, only the members the mod calls.
package net.minecraft.world.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;

/** Named data kept by a world's saved-data manager; written as {data:{...}} gzip-compressed. */
public abstract class WorldSavedData {
	private final String name;
	private boolean dirty;

	public WorldSavedData(String name) { this.name = name; }

	public abstract void func_76184_a(CompoundNBT nbt);
	public abstract CompoundNBT func_189551_b(CompoundNBT nbt);

	public String func_195925_e() { return name; }
	public void func_76185_a() { func_76186_a(true); }
	public void func_76186_a(boolean dirty) { this.dirty = dirty; }
	public boolean func_76188_b() { return dirty; }

	public void func_215158_a(File file) {
		if (!func_76188_b()) return;
		CompoundNBT root = new CompoundNBT();
		root.func_218657_a("data", func_189551_b(new CompoundNBT()));
		try (OutputStream out = new FileOutputStream(file)) {
			CompressedStreamTools.func_74799_a(root, out);
		} catch (IOException e) {
			System.err.println("Could not save data " + this + ": " + e);
		}
		func_76186_a(false);
	}
}
