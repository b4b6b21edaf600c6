// Stand-in for Minecraft (host, not rebuilt): net.minecraft.nbt.NBTSizeTracker, only the members the mod calls.
package net.minecraft.nbt;

/** Counts bytes read and fails past the limit. */
public class NBTSizeTracker {
	private final long max;
	private long read;

	public NBTSizeTracker(long max) { this.max = max; }

	void read(long bits) {
		read += bits / 8L;
		if (read > max) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + read + "bytes where max allowed: " + max);
	}
}
