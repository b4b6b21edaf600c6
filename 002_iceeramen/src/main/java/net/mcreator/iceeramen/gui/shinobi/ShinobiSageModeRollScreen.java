/*
 * Card reveal screen set to sage mode reveal, which returns to a store product that defaults to
 * "sage_mode_reroll".
 */
package net.mcreator.iceeramen.gui.shinobi;

import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ShinobiSageModeRollScreen extends ShinobiCardRevealScreen {
	public static final String REVEAL_TYPE = "sage_mode_batch";

	public ShinobiSageModeRollScreen(CompoundNBT reveal) {
		this(reveal, "sage_mode_reroll");
	}

	/**
	 * A null or empty product falls back to "sage_mode_reroll", so the parent always receives a
	 * non-empty product key.
	 */
	public ShinobiSageModeRollScreen(CompoundNBT reveal, String returnStoreProduct) {
		super(reveal, returnStoreProduct != null && !returnStoreProduct.isEmpty() ? returnStoreProduct : "sage_mode_reroll",
			ShinobiCardRevealScreen.RevealMode.SAGE_MODE);
	}
}
