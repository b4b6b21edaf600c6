/*
 * Gives read access to three private fields of a suggestion list: the entries, the selected index
 * and the first index shown. CommandSuggestionHelperMixin passes these to IceeramenChatGui.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.brigadier.suggestion.Suggestion;

import java.util.List;

import net.minecraft.client.gui.CommandSuggestionHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CommandSuggestionHelper.Suggestions.class)
public interface CommandSuggestionsAccessor {
    @Accessor("suggestions")
    List<Suggestion> iceeramen$getSuggestions();

    @Accessor("selectedIndex")
    int iceeramen$getSelectedIndex();

    @Accessor("lowestDisplayedSuggestionIndex")
    int iceeramen$getLowestDisplayedSuggestionIndex();
}
