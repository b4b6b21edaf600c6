/*
 * Draws two centred text lines near the bottom of the screen while a tailed-beast form session
 * exists. The first line shows the form stage, the tail count and a minutes:seconds countdown. The
 * second shows mastery hours against the beast's maximum, plus the next unlock threshold. It reads
 * the session that TailedBeastFormClientState returns for field_71439_g, samples
 * TailedBeastFormClock at 0.0, and asks TailedBeastMasterySystem for the maximum; it keeps no
 * state of its own.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Locale;

import net.mcreator.iceeramen.systems.progression.TailedBeastMasterySystem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class TailedBeastMasteryHud {
  private TailedBeastMasteryHud() {}

  @SubscribeEvent
  public static void render(RenderGameOverlayEvent.Post event) {
    // Post fires once per overlay element, so filtering to ALL draws the text once per frame
    // instead of once per element.
    if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
      return;
    }
    Minecraft minecraft = Minecraft.func_71410_x();
    if (minecraft.field_71439_g == null
        || minecraft.field_71441_e == null
        || minecraft.field_71474_y.field_74319_N
        || !minecraft.field_71439_g.func_70089_S()) {
      return;
    }
    TailedBeastFormClientState.State state = TailedBeastFormClientState.session(minecraft.field_71439_g);
    if (state == null || state.action == 4) {
      return;
    }
    // Flooring gives a whole tick, so the countdown changes once per tick and not on every frame.
    double sampleTick = Math.floor(TailedBeastFormClock.now(state, 0.0));
    int sessionRemaining = state.remainingSessionTicks((long) sampleTick);
    // Rounds up to whole seconds at 20 ticks per second, so only 0 ticks shows 0:00; for example,
    // 1205 ticks becomes (1205 + 19) / 20 = 61 seconds, shown as 1:01.
    int seconds = (sessionRemaining + 19) / 20;
    // Any stage value other than 1, 2 or 3 falls through to the last label.
    String stage = state.form.stage == 1
        ? "Stage 1 Cloak"
        : state.form.stage == 2
            ? "Stage 2"
            : state.form.stage == 3
                ? "Stage 3 Bone Mode"
                : "Full Beast Form";
    String sessionLabel = String.format(
        Locale.ROOT,
        "%s | %d %s | %d:%02d",
        stage,
        state.form.tails,
        state.form.tails == 1 ? "tail" : "tails",
        seconds / 60,
        seconds % 60);
    long maximum = TailedBeastMasterySystem.maximumTicks(state.beastId);
    // 72000 ticks is one hour at 20 ticks per second, so masteryTicks of 108000 prints 1.50;
    // integer division truncates the maximum to whole hours.
    String masteryLabel = String.format(
        Locale.ROOT,
        "Mastery %.2f / %dh",
        state.masteryTicks / 72000.0,
        maximum / 72000L);
    // The next threshold is appended only while it still lies ahead of the current mastery.
    if (state.nextUnlockTicks > state.masteryTicks) {
      masteryLabel += String.format(Locale.ROOT, " | Next %.2fh", state.nextUnlockTicks / 72000.0);
    }
    int center = minecraft.func_228018_at_().func_198107_o() / 2;
    // The first line sits 86 pixels up from the value func_198087_p returns, and the second line
    // is 10 pixels below it.
    int y = minecraft.func_228018_at_().func_198087_p() - 86;
    // The countdown line switches colour once fewer than ten seconds remain.
    AbstractGui.func_238471_a_(event.getMatrixStack(), minecraft.field_71466_p, sessionLabel,
        center, y, seconds < 10 ? 0xFF7766 : 0xEFC7FF);
    AbstractGui.func_238471_a_(event.getMatrixStack(), minecraft.field_71466_p, masteryLabel,
        center, y + 10, 0xDDDDDD);
  }
}
