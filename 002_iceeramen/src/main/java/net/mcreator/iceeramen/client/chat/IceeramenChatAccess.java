/*
 * Declares read access to drawn chat lines and the chat scroll position under iceeramen$-prefixed
 * names.
 */
package net.mcreator.iceeramen.client.chat;

import java.util.List;

import net.minecraft.client.gui.ChatLine;
import net.minecraft.util.IReorderingProcessor;

public interface IceeramenChatAccess
{
	List<ChatLine<IReorderingProcessor>> iceeramen$getDrawnChatLines();

	int iceeramen$getScrollPos();
}
