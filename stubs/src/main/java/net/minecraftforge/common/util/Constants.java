// Stand-in for Forge (host, not rebuilt): net.minecraftforge.common.util.Constants, only the members the mod calls.
package net.minecraftforge.common.util;

public class Constants {
	// NBT tag type ids.
	public static class NBT {
		public static final int TAG_BYTE = 1;
		public static final int TAG_INT = 3;
		public static final int TAG_LONG = 4;
		public static final int TAG_FLOAT = 5;
		public static final int TAG_DOUBLE = 6;
		public static final int TAG_STRING = 8;
		public static final int TAG_LIST = 9;
		public static final int TAG_COMPOUND = 10;
		public static final int TAG_ANY_NUMERIC = 99;
	}
}
