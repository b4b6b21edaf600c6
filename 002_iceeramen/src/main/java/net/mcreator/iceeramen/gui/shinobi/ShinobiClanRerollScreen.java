/*
 * Card reveal screen for clan rerolls; both constructors pass their arguments unchanged to the
 * matching ShinobiCardRevealScreen constructors and add no behaviour.
 */
package net.mcreator.iceeramen.gui.shinobi;

import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Card reveal screen used for clan rerolls. */
@OnlyIn(Dist.CLIENT)
public final class ShinobiClanRerollScreen extends ShinobiCardRevealScreen {

	public ShinobiClanRerollScreen(CompoundNBT rewardState) {
		super(rewardState);
	}

	public ShinobiClanRerollScreen(CompoundNBT rewardState, String returnStoreProduct) {
		super(rewardState, returnStoreProduct);
	}
}
