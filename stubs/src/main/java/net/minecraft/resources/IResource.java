// Stand-in for Minecraft (host, not rebuilt): net.minecraft.resources.IResource, only the members the mod calls.
package net.minecraft.resources;

import java.io.Closeable;
import java.io.InputStream;

public interface IResource extends Closeable {
	InputStream func_199027_b();
}
