// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.ResourceLocationException, thrown for an invalid location.
package net.minecraft.util;

public class ResourceLocationException extends RuntimeException {
	public ResourceLocationException(String message) { super(message); }
}
