/*
 * Decides whether a living entity wears an ANBU mask and rebuilds text components with the real
 * name replaced by PUBLIC_ALIAS. isMasked and maskVariant read the HEAD slot stack.
 * replacePublicIdentity guards its inputs, then rewrite walks the component tree and hands literal
 * text to rewriteLiteral, which can keep a protected chat message intact.
 */
package net.mcreator.iceeramen.systems.identity;

import net.mcreator.iceeramen.systems.items.AnbuMaskItem;
import net.mcreator.iceeramen.systems.items.AnbuMaskItems;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TranslationTextComponent;

/**
 * Single authority for public ANBU masking: resolves whether an entity wears a mask and
 * replaces the real name in public text with the alias.
 */
public final class AnbuIdentityService {
	public static final String PUBLIC_ALIAS = "Anbu Member";
	public static final String ALIAS_TRANSLATION_KEY = "identity.iceeramen.anbu_member";

	private AnbuIdentityService() {
	}

	public static boolean isMasked(LivingEntity living) {
		return maskVariant(living) != 0;
	}

	/**
	 * Returns 0 for a null entity, a non-mask stack, or a mask stack whose item is not an
	 * AnbuMaskItem; a mask whose getVariant is 0 also reads as unmasked.
	 */
	public static int maskVariant(LivingEntity living) {
		if (living == null)
			return 0;
		ItemStack stack = living.func_184582_a(EquipmentSlotType.HEAD);
		if (AnbuMaskItems.isMask(stack) && stack.func_77973_b() instanceof AnbuMaskItem)
			return ((AnbuMaskItem) stack.func_77973_b()).getVariant();
		return 0;
	}

	/**
	 * Translatable form of the alias; rewriteLiteral inserts the fixed PUBLIC_ALIAS text, not this
	 * key.
	 */
	public static IFormattableTextComponent aliasComponent() {
		return new TranslationTextComponent(ALIAS_TRANSLATION_KEY);
	}

	/**
	 * Replaces every exact real-name occurrence in the component, its translation arguments
	 * and its siblings. A protected message string is left unchanged.
	 */
	public static ITextComponent replacePublicIdentity(ITextComponent component, String realName,
			String protectedMessage) {
		// An empty name is refused because String.replace with an empty target would insert the
		// alias between every character.
		if (component == null || realName == null || realName.isEmpty())
			return component;
		return rewrite(component, realName, protectedMessage);
	}

	private static IFormattableTextComponent rewrite(ITextComponent component, String realName,
			String protectedMessage) {
		// A component whose whole text equals the message, unless the message equals the name, is
		// returned through func_230532_e_ without rewriting. Its siblings are not rewritten either.
		if (protectedMessage != null && !protectedMessage.equals(realName)
				&& component.getString().equals(protectedMessage))
			return component.func_230532_e_();

		IFormattableTextComponent rewritten;
		// Only literal and translation components are rebuilt; any other type is copied through
		// func_230532_e_ with its siblings left unrewritten.
		if (component instanceof StringTextComponent) {
			String text = ((StringTextComponent) component).func_150265_g();
			rewritten = new StringTextComponent(rewriteLiteral(text, realName, protectedMessage));
		} else if (component instanceof TranslationTextComponent) {
			TranslationTextComponent translated = (TranslationTextComponent) component;
			// Nested components and plain strings are rewritten, other argument values kept as is,
			// and the same key is reused so the translation still resolves.
			Object[] originalArgs = translated.func_150271_j();
			Object[] rewrittenArgs = new Object[originalArgs.length];
			for (int index = 0; index < originalArgs.length; index++) {
				Object argument = originalArgs[index];
				if (argument instanceof ITextComponent)
					rewrittenArgs[index] = rewrite((ITextComponent) argument, realName, protectedMessage);
				else if (argument instanceof String)
					rewrittenArgs[index] = rewriteLiteral((String) argument, realName, protectedMessage);
				else
					rewrittenArgs[index] = argument;
			}
			rewritten = new TranslationTextComponent(translated.func_150268_i(), rewrittenArgs);
		} else {
			return component.func_230532_e_();
		}

		// Carry over the original style unchanged.
		rewritten.func_230530_a_(component.func_150256_b());
		for (ITextComponent sibling : component.func_150253_a())
			rewritten.func_230529_a_(rewrite(sibling, realName, protectedMessage));
		return rewritten;
	}

	private static String rewriteLiteral(String text, String realName, String protectedMessage) {
		if (text == null || text.isEmpty())
			return text;
		String alias = PUBLIC_ALIAS;
		// With no usable message, or one contained in the name such as the bare name, every
		// occurrence is aliased: "<Steve> Steve" becomes "<Anbu Member> Anbu Member".
		if (protectedMessage == null || protectedMessage.isEmpty() || realName.contains(protectedMessage))
			return text.replace(realName, alias);
		if (text.equals(protectedMessage))
			return text;

		// The last match is taken so the message is the tail. For name Steve and message "hi
		// Steve", "<Steve> hi Steve" splits at index 8 and only the prefix is aliased, giving
		// "<Anbu Member> hi Steve".
		int messageStart = text.lastIndexOf(protectedMessage);
		if (messageStart < 0)
			return text.replace(realName, alias);

		String identityPrefix = text.substring(0, messageStart).replace(realName, alias);
		return identityPrefix + text.substring(messageStart);
	}
}
