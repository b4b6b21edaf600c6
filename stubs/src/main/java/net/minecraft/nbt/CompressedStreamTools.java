// Stand-in for Minecraft (host, not rebuilt): net.minecraft.nbt.CompressedStreamTools, only the members the mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressedStreamTools {
	/** Reads a gzip-compressed compound from the file (the host's readCompressed, the form saved data and player files have). */
	public static CompoundNBT func_244263_a(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
			return func_152456_a(in, new NBTSizeTracker(Long.MAX_VALUE));
		}
	}
	/** Writes the compound gzip-compressed to the file (the host's writeCompressed). */
	public static void func_244264_a(CompoundNBT tag, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			func_74799_a(tag, out);
		}
	}
	/** Writes the compound gzip-compressed to the stream. */
	public static void func_74799_a(CompoundNBT tag, OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
		func_74800_a(tag, out);
		out.close();
	}
	public static void func_74800_a(CompoundNBT tag, DataOutput out) throws IOException {
		out.writeByte(10);
		out.writeUTF("");
		tag.func_74734_a(out);
	}
	public static CompoundNBT func_152456_a(DataInput in, NBTSizeTracker tracker) throws IOException {
		byte id = in.readByte();
		if (id != 10) throw new IOException("Root tag must be a named compound tag");
		in.readUTF();
		// An IOException from the payload leaves here as is, while Minecraft wraps it in a
		// ReportedException carrying a crash report.
		return (CompoundNBT) read(id, in, 0, tracker);
	}

	static INBT read(byte id, DataInput in, int depth, NBTSizeTracker t) throws IOException {
		// Here every tag type is checked for depth, whereas Minecraft checks only list and
		// compound tags, so a number or string at depth 513 reads there but throws here.
		if (depth > 512) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
		switch (id) {
			case 1: t.read(72); return NumberNBT.of(id, in.readByte());
			case 2: t.read(80); return NumberNBT.of(id, in.readShort());
			case 3: t.read(96); return NumberNBT.of(id, in.readInt());
			case 4: t.read(128); return NumberNBT.of(id, in.readLong());
			case 5: t.read(96); return NumberNBT.of(id, in.readFloat());
			case 6: t.read(128); return NumberNBT.of(id, in.readDouble());
			case 7: { int n = in.readInt(); t.read(192 + 8L * n); byte[] a = new byte[n]; in.readFully(a); return new ArrayNBT.ByteArrayNBT(a); }
			case 8: { String s = in.readUTF(); t.read(288 + 16L * s.length()); return StringNBT.func_229705_a_(s); }
			case 9: {
				t.read(296);
				byte type = in.readByte(); int n = in.readInt();
				if (type == 0 && n > 0) throw new RuntimeException("Missing type on ListTag");
				t.read(32L * n);
				List<INBT> items = new ArrayList<>(n);
				for (int i = 0; i < n; i++) items.add(read(type, in, depth + 1, t));
				return new ListNBT(items, type);
			}
			case 10: {
				t.read(384);
				Map<String, INBT> tags = new HashMap<>();
				byte type;
				while ((type = in.readByte()) != 0) {
					String key = in.readUTF();
					t.read(224 + 16L * key.length());
					if (tags.put(key, read(type, in, depth + 1, t)) != null) t.read(288);
				}
				return new CompoundNBT(tags);
			}
			case 11: { int n = in.readInt(); t.read(192 + 32L * n); int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = in.readInt(); return new IntArrayNBT(a); }
			case 12: { int n = in.readInt(); t.read(192 + 64L * n); long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = in.readLong(); return new ArrayNBT.LongArrayNBT(a); }
			default: throw new IOException("Unknown NBT tag type " + id);
		}
	}
}
