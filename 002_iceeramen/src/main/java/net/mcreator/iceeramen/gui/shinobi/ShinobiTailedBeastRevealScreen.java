/*
 * Card reveal screen for tailed beast cards, built with a return screen and this type key rather
 * than a store product.
 */
package net.mcreator.iceeramen.gui.shinobi;

import net.minecraft.client.gui.screen.Screen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ShinobiTailedBeastRevealScreen extends ShinobiCardRevealScreen {
	public static final String REVEAL_TYPE = "tailed_beast_card";

	public ShinobiTailedBeastRevealScreen(CompoundNBT reveal, Screen returnScreen) {
		super(reveal, returnScreen, REVEAL_TYPE);
	}

	/**
	 * Passes boss drop state to the parent's tailed-beast handler and returns whether that handler
	 * accepted it.
	 */
	public boolean acceptBossDropState(CompoundNBT state) {
		return this.acceptTailedBeastState(state);
	}

	public Screen getReturnScreen() {
		return super.enhancedReturnScreen();
	}
}
