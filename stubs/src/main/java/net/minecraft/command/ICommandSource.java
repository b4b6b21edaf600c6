// Stand-in for Minecraft (host, not rebuilt): net.minecraft.command.ICommandSource, only the members the mod calls.
package net.minecraft.command;

import java.util.UUID;
import net.minecraft.util.text.ITextComponent;

/** Whatever runs a command and receives its messages. */
public interface ICommandSource {
	void func_145747_a(ITextComponent message, UUID sender);
	boolean func_195039_a();
	boolean func_195040_b();
	boolean func_195041_r_();
}
