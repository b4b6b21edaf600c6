// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.JSONUtils, only the members the mod calls.
package net.minecraft.util;

import com.google.gson.Gson;
import java.io.Reader;
import javax.annotation.Nullable;

public class JSONUtils {
	/** Reads one JSON value of the class from the reader (null for empty input). */
	@Nullable public static <T> T func_193839_a(Gson gson, Reader reader, Class<T> type) { return gson.fromJson(reader, type); }
}
