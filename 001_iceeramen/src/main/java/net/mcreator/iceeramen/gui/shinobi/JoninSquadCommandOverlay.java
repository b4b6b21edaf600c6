/*
 * Draws a squad panel in the bottom-right corner after the overlay pass, showing the active
 * command and three health rows. When the squad_active flag in the jonin_trial compound of
 * IceeMenuClientState's story is set, the data comes from there; otherwise it comes from
 * PermanentSquadHudClientState's snapshot when that reports active, so the trial takes precedence.
 * Health rows are matched by each entry's slot key. For a permanent squad, a loaded living
 * entity's values replace the snapshot figures.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * In-game squad command and health overlay for the Jonin trial squad or a permanent squad.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class JoninSquadCommandOverlay {
    /**
     * COMMANDS holds the stored command strings, and LABELS holds the text shown at the same
     * index.
     */
    private static final String[] COMMANDS = new String[]{"FOLLOW", "ATTACK", "RETREAT"};
    private static final String[] LABELS = new String[]{"Follow", "Attack", "Retreat"};

    private static final int HEALTH_BAR_HEIGHT = 7;
    private static final int HEALTH_ROW_GAP = 10;

    private JoninSquadCommandOverlay() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderGameOverlayEvent.Post event) {
        // The Post event fires once per element type, so filtering to ALL draws the panel once per
        // frame.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71474_y.field_74319_N) {
            return;
        }

        // The panel is drawn only when no screen is open or the chat screen is open.
        if (minecraft.field_71462_r != null && !(minecraft.field_71462_r instanceof ChatScreen)) {
            return;
        }

        // Without a snapshot an empty compound is used, so the trial flag reads false.
        CompoundNBT jonin = IceeMenuClientState.hasSnapshot()
                ? IceeMenuClientState.getStory().func_74775_l("jonin_trial")
                : new CompoundNBT();
        CompoundNBT squad = PermanentSquadHudClientState.getSnapshot();
        boolean temporaryTrial = jonin.func_74767_n("squad_active");
        boolean permanentSquad = !temporaryTrial && PermanentSquadHudClientState.isActive();
        if (!temporaryTrial && !permanentSquad) {
            return;
        }

        MatrixStack ms = event.getMatrixStack();
        int screenW = minecraft.func_228018_at_().func_198107_o();
        // The width is 28% of the screen, clamped to 176..202: a 480-wide screen gives 134 and so
        // uses 176, 700 gives 196, and 800 gives 202.
        int w = clamp((int) (screenW * 0.28F), 176, 202);
        int h = 88;
        int x = minecraft.func_228018_at_().func_198107_o() - w - 12;
        int y = minecraft.func_228018_at_().func_198087_p() - h - 54;
        // Any command not in COMMANDS, including an empty one, falls back to FOLLOW.
        String current = normalize(temporaryTrial
                ? jonin.func_74779_i("squad_command")
                : squad.func_74779_i("command"));

        ShinobiUi.drawAccentPanel(ms, x, y, w, h, -13060353);
        ShinobiUi.drawFittedString(ms, "Squad Command", x + 10, y + 8, w - 46, 0.62F, 0.44F, -1523456);
        ShinobiUi.drawRightFitted(ms, "G", x + w - 12, y + 8, 24, 0.62F, 0.46F, -13060353);

        int commandGap = 6;
        // Three buttons share the inner width minus two 6-pixel gaps, with a floor of 48: w = 176
        // gives 144 / 3 = 48, and w = 202 gives 56.
        int commandW = Math.max(48, (w - 20 - commandGap * 2) / COMMANDS.length);
        for (int i = 0; i < COMMANDS.length; i++) {
            int rowX = x + 10 + i * (commandW + commandGap);
            int rowY = y + 28;
            boolean active = COMMANDS[i].equals(current);
            ShinobiUi.drawSoftPanel(ms, rowX, rowY, commandW, 17);
            ShinobiUi.drawCenteredFitted(ms, LABELS[i], rowX + commandW / 2, rowY + 5, commandW - 8, 0.62F, 0.30F, active ? -13321656 : -793929);
            if (active) {
                ShinobiUi.drawGlowBorder(ms, rowX, rowY, commandW, 17, -13321656, 1);
            }
        }

        int alive = Math.max(0, temporaryTrial ? jonin.func_74762_e("trainees_alive") : squad.func_74762_e("members_alive"));
        // For a permanent squad, required is the roster count, so the summary gets the first color
        // only when every member is alive.
        int required = Math.max(0, temporaryTrial ? jonin.func_74762_e("trainees_required_alive") : squad.func_74762_e("roster_count"));
        ShinobiUi.drawFittedString(ms, "Team Health", x + 10, y + 49, 78, 0.62F, 0.40F, -793929);
        String summary = temporaryTrial
                ? alive + "/3  Need " + required
                : alive + "/" + Math.max(0, squad.func_74762_e("roster_count")) + " Active";
        ShinobiUi.drawRightFitted(ms, summary, x + w - 10, y + 49, Math.max(76, w - 98), 0.62F, 0.32F, alive >= required ? -13321656 : -1546240);

        ListNBT health = temporaryTrial ? jonin.func_150295_c("trainee_health", 10) : squad.func_150295_c("member_health", 10);
        // Only slots 1 to 3 are drawn. A missing entry is shown as a row that is not alive and is
        // labelled Empty.
        for (int slot = 1; slot <= 3; slot++) {
            CompoundNBT entry = healthEntry(health, slot);
            boolean traineeAlive = entry != null && entry.func_74767_n("alive");
            float currentHealth = entry == null ? 0.0F : entry.func_74760_g("health");
            // Max health is at least 1, so the bar and the ratio never divide by zero.
            float maxHealth = Math.max(1.0F, entry == null ? 1.0F : entry.func_74760_g("max_health"));
            // Live data is used only when the entry has a non-negative entity_id that resolves in
            // the client world to a LivingEntity; otherwise the snapshot values stand.
            if (!temporaryTrial && entry != null && minecraft.field_71441_e != null && entry.func_74762_e("entity_id") >= 0) {
                Entity liveEntity = minecraft.field_71441_e.func_73045_a(entry.func_74762_e("entity_id"));
                if (liveEntity instanceof LivingEntity) {
                    LivingEntity live = (LivingEntity) liveEntity;
                    currentHealth = Math.max(0.0F, live.func_110143_aJ());
                    maxHealth = Math.max(1.0F, live.func_110138_aP());
                    traineeAlive = live.func_70089_S() && currentHealth > 0.0F;
                }
            }
            // Rows sit 10 pixels apart starting 60 below the top, so the third 7-pixel bar ends at
            // 87, inside the 88-pixel panel.
            int barY = y + 60 + (slot - 1) * HEALTH_ROW_GAP;
            int textY = IceeFont.drawYForVisualCenter(barY + HEALTH_BAR_HEIGHT / 2.0F, 0.62F);
            int color = healthColor(traineeAlive, currentHealth, maxHealth);
            String label = temporaryTrial
                    ? "T" + slot
                    : entry != null && !entry.func_74779_i("label").isEmpty() ? entry.func_74779_i("label") : "S" + slot;
            int labelColor = !temporaryTrial && entry != null && entry.func_74764_b("tier_color")
                    ? 0xFF000000 | (entry.func_74762_e("tier_color") & 0xFFFFFF)
                    : -793929;
            ShinobiUi.drawCenteredFitted(ms, label, x + 18, textY, 18, 0.62F, 0.38F, traineeAlive ? labelColor : -6642774);
            ShinobiUi.drawLiveEnergyBar(ms, x + 29, barY, Math.max(72, w - 82), HEALTH_BAR_HEIGHT,
                    currentHealth, maxHealth, color);
            String status = entry == null ? "Empty" : entry.func_74779_i("status");
            // Alive rows show rounded current and maximum health; other rows show the entry's
            // status text.
            ShinobiUi.drawRightFitted(ms, traineeAlive
                    ? Math.max(0, Math.round(currentHealth)) + "/" + Math.max(1, Math.round(maxHealth))
                    : status, x + w - 10, textY, 42, 0.62F, 0.30F, traineeAlive ? color : -6642774);
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String normalize(String command) {
        for (String candidate : COMMANDS) {
            if (candidate.equals(command)) {
                return candidate;
            }
        }
        return COMMANDS[0];
    }

    /**
     * Scans by the slot key, not by list position. With duplicate slots the first entry wins, and
     * a null list or no match gives null.
     */
    private static CompoundNBT healthEntry(ListNBT health, int slot) {
        if (health == null) {
            return null;
        }
        for (int i = 0; i < health.size(); i++) {
            CompoundNBT entry = health.func_150305_b(i);
            if (entry.func_74762_e("slot") == slot) {
                return entry;
            }
        }
        return null;
    }

    private static int healthColor(boolean alive, float health, float maxHealth) {
        if (!alive) {
            return -6642774;
        }
        float ratio = maxHealth <= 0.0F ? 0.0F : health / maxHealth;
        // A ratio at or below 0.30 gets the lowest color and one at or below 0.60 the middle
        // color: 6/20 is lowest, 12/20 is middle and 13/20 is top.
        if (ratio <= 0.30F) {
            return -4574156;
        }
        if (ratio <= 0.60F) {
            return -1523456;
        }
        return -13321656;
    }
}
