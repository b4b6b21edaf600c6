/*
 * Holds the chatbox scale as static state and handles its key:value options-file entry. Both reads
 * and writes pass the value through MathHelper.func_151237_a with the MIN and MAX bounds.
 * tryLoadOption returns false for other keys so the caller can handle them. For its own key, an
 * unparsable value resets to the default and still returns true.
 */
package net.mcreator.iceeramen.client.chat;

import net.minecraft.util.math.MathHelper;

public final class IceeramenChatSettings
{
	private static double chatboxScale = IceeramenChatOptions.DEFAULT_CHATBOX_SCALE;

	private IceeramenChatSettings()
	{
	}

	public static double getChatboxScale()
	{
		return MathHelper.func_151237_a(
				chatboxScale,
				IceeramenChatOptions.MIN_CHATBOX_SCALE,
				IceeramenChatOptions.MAX_CHATBOX_SCALE);
	}

	public static void setChatboxScale(double scale)
	{
		chatboxScale = MathHelper.func_151237_a(
				scale,
				IceeramenChatOptions.MIN_CHATBOX_SCALE,
				IceeramenChatOptions.MAX_CHATBOX_SCALE);
	}

	public static boolean tryLoadOption(String key, String value)
	{
		if (!IceeramenChatOptions.OPTIONS_KEY.equals(key))
			return false;

		try
		{
			setChatboxScale(Double.parseDouble(value));
		}
		catch (NumberFormatException ignored)
		{
			setChatboxScale(IceeramenChatOptions.DEFAULT_CHATBOX_SCALE);
		}

		return true;
	}

	/**
	 * With the default scale this produces "iceeramenChatboxScale:2.0".
	 */
	public static String serializeOption()
	{
		return IceeramenChatOptions.OPTIONS_KEY + ":" + getChatboxScale();
	}
}
