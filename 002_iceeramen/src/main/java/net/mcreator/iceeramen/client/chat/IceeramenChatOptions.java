/*
 * Defines the chatbox scale slider and splices it into an option list. The slider covers 1.0 to
 * 3.0 in 0.05 steps with a default of 2.0. It reads and writes its value through
 * IceeramenChatSettings, not through GameSettings, and OPTIONS_KEY is the key that class uses to
 * load and save it.
 */
package net.mcreator.iceeramen.client.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.AbstractOption;
import net.minecraft.client.GameSettings;
import net.minecraft.client.settings.SliderPercentageOption;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;

public final class IceeramenChatOptions
{
	public static final String OPTIONS_KEY = "iceeramenChatboxScale";

	public static final double DEFAULT_CHATBOX_SCALE = 2.0D;
	public static final double MIN_CHATBOX_SCALE = 1.0D;
	public static final double MAX_CHATBOX_SCALE = 3.0D;

	public static final SliderPercentageOption CHATBOX_SCALE = new SliderPercentageOption(
			"options.iceeramen.chatboxScale",
			MIN_CHATBOX_SCALE,
			MAX_CHATBOX_SCALE,
			0.05F,
			IceeramenChatOptions::getChatboxScale,
			IceeramenChatOptions::setChatboxScale,
			IceeramenChatOptions::getChatboxScaleMessage);

	private IceeramenChatOptions()
	{
	}

	/**
	 * A null or empty array yields an array holding only the slider. Otherwise the slider goes in
	 * once, right after the first AbstractOption.field_216698_e, or at the end if that option is
	 * absent: [A, field_216698_e, B] becomes [A, field_216698_e, CHATBOX_SCALE, B].
	 */
	public static AbstractOption[] withChatboxScale(AbstractOption[] options)
	{
		if (options == null || options.length == 0)
			return new AbstractOption[] { CHATBOX_SCALE };

		List<AbstractOption> merged = new ArrayList<>(options.length + 1);
		boolean inserted = false;

		for (AbstractOption option : options)
		{
			merged.add(option);

			if (!inserted && option == AbstractOption.field_216698_e)
			{
				merged.add(CHATBOX_SCALE);
				inserted = true;
			}
		}

		if (!inserted)
			merged.add(CHATBOX_SCALE);

		return merged.toArray(new AbstractOption[0]);
	}

	private static Double getChatboxScale(GameSettings settings)
	{
		return IceeramenChatSettings.getChatboxScale();
	}

	/**
	 * A null scale falls back to the default; func_74303_b is then called on the settings when
	 * they are non-null.
	 */
	private static void setChatboxScale(GameSettings settings, Double scale)
	{
		IceeramenChatSettings.setChatboxScale(scale == null ? DEFAULT_CHATBOX_SCALE : scale);

		if (settings != null)
			settings.func_74303_b();
	}

	/**
	 * The label uses the bounded scale times 100, rounded: 2.0 shows 200% and 1.05 shows 105%.
	 */
	private static ITextComponent getChatboxScaleMessage(GameSettings settings, SliderPercentageOption option)
	{
		int percentage = (int) Math.round(IceeramenChatSettings.getChatboxScale() * 100.0D);
		return new StringTextComponent("IceeRamen Chatbox Size: " + percentage + "%");
	}
}
