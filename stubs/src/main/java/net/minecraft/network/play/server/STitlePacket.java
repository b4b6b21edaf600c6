// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.server.STitlePacket, only the members the mod calls.
package net.minecraft.network.play.server;

import javax.annotation.Nullable;
import net.minecraft.network.IPacket;
import net.minecraft.util.text.ITextComponent;

/** A title, subtitle, clear or timing for the title display. */
public class STitlePacket implements IPacket<Object> {
	private final Type type;
	@Nullable private final ITextComponent message;
	private final int fadeIn, stay, fadeOut;

	public STitlePacket(Type type, @Nullable ITextComponent message) { this(type, message, -1, -1, -1); }
	public STitlePacket(int fadeIn, int stay, int fadeOut) { this(Type.TIMES, null, fadeIn, stay, fadeOut); }
	public STitlePacket(Type type, @Nullable ITextComponent message, int fadeIn, int stay, int fadeOut) {
		this.type = type; this.message = message; this.fadeIn = fadeIn; this.stay = stay; this.fadeOut = fadeOut;
	}

	@Override public String toString() { return "STitlePacket[" + type + (message != null ? " " + message.getString() : " " + fadeIn + "/" + stay + "/" + fadeOut) + "]"; }

	public enum Type { TITLE, SUBTITLE, ACTIONBAR, TIMES, CLEAR, RESET }
}
