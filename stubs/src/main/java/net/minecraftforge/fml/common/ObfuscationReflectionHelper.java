// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.common.ObfuscationReflectionHelper, only the members the mod calls.
package net.minecraftforge.fml.common;

import java.lang.reflect.Field;

// Finds a field by its SRG name; the stand-ins declare their fields under those names.
public class ObfuscationReflectionHelper {
	public static <T> Field findField(Class<? super T> clazz, String fieldName) {
		try {
			Field f = clazz.getDeclaredField(fieldName);
			f.setAccessible(true);
			return f;
		} catch (Exception e) {
			throw new UnableToFindFieldException(e);
		}
	}

	public static class UnableToFindFieldException extends RuntimeException {
		private UnableToFindFieldException(Exception e) {
			super(e);
		}
	}
}
