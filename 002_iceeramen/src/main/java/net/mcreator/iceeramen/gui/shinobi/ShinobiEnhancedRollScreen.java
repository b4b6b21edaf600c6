/*
 * Card reveal screen built with the parent's flag set to true, exposing two of the parent's
 * enhanced-roll methods publicly under boss-drop-state and return-screen names.
 */
package net.mcreator.iceeramen.gui.shinobi;

import net.minecraft.client.gui.screen.Screen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ShinobiEnhancedRollScreen extends ShinobiCardRevealScreen {
    public ShinobiEnhancedRollScreen(CompoundNBT reveal, Screen returnScreen) {
        super(reveal, returnScreen, true);
    }

    public boolean acceptBossDropState(CompoundNBT state) {
        return super.acceptEnhancedState(state);
    }

    public Screen getReturnScreen() {
        return super.enhancedReturnScreen();
    }
}
