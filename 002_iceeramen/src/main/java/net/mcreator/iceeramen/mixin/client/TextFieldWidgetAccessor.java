/*
 * Generates a getter for TextFieldWidget's selectionEnd field, so mod code can read where any text
 * field's selection ends.
 */
package net.mcreator.iceeramen.mixin.client;

import net.minecraft.client.gui.widget.TextFieldWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextFieldWidget.class)
public interface TextFieldWidgetAccessor {

	@Accessor("selectionEnd")
	int iceeramen$getSelectionEnd();
}
