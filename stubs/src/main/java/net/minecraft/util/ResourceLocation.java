// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.ResourceLocation, only the members the mod calls.
package net.minecraft.util;

import javax.annotation.Nullable;

/** namespace:path, namespace defaulting to minecraft; both checked against the allowed characters. */
public class ResourceLocation implements Comparable<ResourceLocation> {
	private final String namespace, path;

	public ResourceLocation(String text) { this(split(text)); }
	public ResourceLocation(String namespace, String path) {
		this.namespace = namespace == null || namespace.isEmpty() ? "minecraft" : namespace;
		this.path = path;
		if (!validNamespace(this.namespace)) throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + this.namespace + ':' + path);
		if (!validPath(path)) throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + this.namespace + ':' + path);
	}
	private ResourceLocation(String[] parts) { this(parts[0], parts[1]); }

	private static String[] split(String text) {
		int i = text.indexOf(':');
		return i >= 0 ? new String[] {text.substring(0, i), text.substring(i + 1)} : new String[] {"minecraft", text};
	}
	private static boolean validNamespace(String s) { for (char c : s.toCharArray()) if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.')) return false; return true; }
	private static boolean validPath(String s) { if (s == null) return false; for (char c : s.toCharArray()) if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.')) return false; return true; }

	/** Parsed location, or null when the text is not a valid one. */
	@Nullable public static ResourceLocation func_208304_a(String text) {
		try { return new ResourceLocation(text); } catch (ResourceLocationException e) { return null; }
	}

	public String func_110623_a() { return path; }
	public String func_110624_b() { return namespace; }

	@Override public String toString() { return namespace + ':' + path; }
	@Override public boolean equals(Object o) { return o instanceof ResourceLocation && ((ResourceLocation) o).namespace.equals(namespace) && ((ResourceLocation) o).path.equals(path); }
	@Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
	@Override public int compareTo(ResourceLocation o) { int c = path.compareTo(o.path); return c != 0 ? c : namespace.compareTo(o.namespace); }
}
