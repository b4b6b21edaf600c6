// Stand-in for Forge (host, not rebuilt): net.minecraftforge.common.util.ITeleporter, only the members the mod calls.
package net.minecraftforge.common.util;

// Places an entity that changes dimension; the mod only passes it through.
public interface ITeleporter {
}
