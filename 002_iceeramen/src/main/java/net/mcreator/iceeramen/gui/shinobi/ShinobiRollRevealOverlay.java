/*
 * Client-side overlay that checks roll reveal payloads, plays each one as a timed animated panel
 * with staged UI sounds, and lines up further reveals behind the current one. show and showQueued
 * first pass the payload through requireReveal, which rejects unknown types, missing or extra
 * fields and forged options. They then start it at once or append it to a first-in, first-out
 * queue. All state is static: the active tag, its start time, the queue, one-shot sound flags and
 * the request id of the last finished color reveal. Most queries and each draw first run isActive,
 * which ends the current reveal by wall-clock time and starts the next queued one. Drawing happens
 * on a fixed 1024 by 512 canvas, either from the HUD overlay event or from a screen that calls
 * renderInScreen.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.mcreator.iceeramen.systems.progression.ChakraColorService;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SimpleSound;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static-only holder registered on the client event bus so that render receives overlay events;
 * the private constructor keeps it from being instantiated.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class ShinobiRollRevealOverlay {

    /**
     * NBT tag type ids passed to the type-checked key lookups, so a value stored under the right
     * key but with the wrong tag type is treated as missing.
     */
    private static final int TAG_BYTE = 1;
    private static final int TAG_INT = 3;
    private static final int TAG_LONG = 4;
    private static final int TAG_STRING = 8;

    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_ANY_NUMERIC = 99;

    /**
     * The reveal being shown. An empty tag means nothing is active. The tag is replaced as a whole
     * by beginReveal and completeActiveReveal, never edited in place.
     */
    private static CompoundNBT active = new CompoundNBT();
    /**
     * Cap on waiting reveals; once 4096 are queued, enqueueReveal drops new ones without an error.
     */
    private static final int MAX_QUEUED_REVEALS = 4096;
    /**
     * Reveals waiting to play, taken from the front in arrival order when the active one runs out.
     */
    private static final Deque<CompoundNBT> QUEUED_REVEALS = new ArrayDeque<>();
    /**
     * Wall-clock time in milliseconds when the active reveal began; progress, fade and expiry are
     * all measured from here, not from game ticks.
     */
    private static long startedMs = 0L;
    /**
     * Starting accent for DNA identify reveals, blended toward the rarity accent as the decode
     * advances.
     */
    private static final int DECODE_START = 0xFFBA3434;
    /**
     * One-shot flags so each sound cue fires once per reveal even though updateRevealSounds runs
     * every frame; beginReveal clears all five.
     */
    private static boolean soundStartPlayed = false;
    private static boolean soundMidPlayed = false;
    private static boolean soundLatePlayed = false;
    private static boolean soundOutcomePlayed = false;
    private static boolean soundFailurePlayed = false;
    /**
     * Request id of the most recent color reveal to finish, kept after the active tag is cleared
     * so callers can poll for completion; only one id is held, so a later color reveal overwrites
     * it.
     */
    private static String completedColorRequestId = "";

    private ShinobiRollRevealOverlay() {
    }

    /**
     * Starts the reveal at once unless an engagement reward credit is still playing, in which case
     * it waits in the queue. Any other active reveal is replaced immediately and the rest of its
     * animation is dropped. Validation runs first, so a bad payload throws before any state
     * changes.
     */
    public static void show(CompoundNBT reveal) {
        CompoundNBT validated = requireReveal(reveal);
        if (isActive() && "engagement_reward_credit".equals(active.func_74779_i("type"))) {
            enqueueReveal(validated);
            return;
        }
        beginReveal(validated);
    }

    /**
     * Unlike show, queues behind any non-empty active tag. The check reads the field directly
     * instead of calling isActive, so a reveal whose time is up but which has not yet been retired
     * still counts; the next isActive call retires it and starts this one from the queue.
     */
    public static void showQueued(CompoundNBT reveal) {
        CompoundNBT validated = requireReveal(reveal);
        if (active == null || active.isEmpty()) {
            beginReveal(validated);
            return;
        }
        enqueueReveal(validated);
    }

    public static boolean hasEngagementRewardRevealPending() {
        // Called for its side effect: a credit reveal whose time has passed is retired first, so
        // it is not reported as pending.
        isActive();
        if (active != null && "engagement_reward_credit".equals(active.func_74779_i("type"))) {
            return true;
        }
        for (CompoundNBT reveal : QUEUED_REVEALS) {
            if ("engagement_reward_credit".equals(reveal.func_74779_i("type"))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Silently ignores the reveal once the queue holds MAX_QUEUED_REVEALS entries.
     */
    private static void enqueueReveal(CompoundNBT reveal) {
        if (QUEUED_REVEALS.size() < MAX_QUEUED_REVEALS) {
            QUEUED_REVEALS.addLast(reveal);
        }
    }

    /**
     * Makes the tag active, restarts the clock and rearms every sound cue; the previous active tag
     * is discarded without recording completion.
     */
    private static void beginReveal(CompoundNBT reveal) {
        active = reveal;
        startedMs = System.currentTimeMillis();
        resetSoundState();
    }

    public static boolean isAnyColorRevealActive() {
        return isActive() && isColorRevealType(active.func_74779_i("type"));
    }

    /**
     * True only for a non-empty id that equals the request_id of the color reveal now showing;
     * null or empty ids never match.
     */
    public static boolean isColorRevealActive(String requestId) {
        return requestId != null && !requestId.isEmpty()
                && isAnyColorRevealActive()
                && requestId.equals(active.func_74779_i("request_id"));
    }

    /**
     * Runs isActive first so that a color reveal whose time has passed is retired, and its
     * request_id recorded, before the comparison.
     */
    public static boolean hasColorRevealCompleted(String requestId) {
        isActive();
        return requestId != null && !requestId.isEmpty()
                && requestId.equals(completedColorRequestId);
    }

    /**
     * Empty string whenever no color reveal is active.
     */
    public static String getActiveColorRequestId() {
        return isAnyColorRevealActive() ? active.func_74779_i("request_id") : "";
    }

    /**
     * Maps the active color reveal to its reroll product: chakra_color gives chakra_color_reroll,
     * and the other color type gives susanoo_color_reroll; empty when no color reveal is active.
     */
    public static String getActiveColorProductId() {
        if (!isAnyColorRevealActive()) {
            return "";
        }
        return "chakra_color".equals(active.func_74779_i("type"))
                ? "chakra_color_reroll"
                : "susanoo_color_reroll";
    }

    /**
     * Screen-side entry point that builds the fixed transform from the running client instance, so
     * the caller does not have to supply one.
     */
    public static void renderInScreen(MatrixStack ms, int width, int height) {
        if (!isActive()) {
            return;
        }
        renderInScreen(ms, ShinobiFixedGuiTransform.of(Minecraft.func_71410_x()));
    }

    public static void renderInScreen(MatrixStack ms, ShinobiFixedGuiTransform transform) {
        if (!isActive()) {
            return;
        }
        renderFixed(ms, transform);
    }

    /**
     * Runs after all other listeners and draws only on the ALL element, once per overlay pass;
     * other screens can still show the overlay through renderInScreen.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderGameOverlayEvent.Post event) {
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || !isActive()) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        // Skips when minecraft.field_71439_g is null, or when minecraft.field_71462_r holds
        // something other than a ChatScreen, so the overlay stays on the HUD while chat is open.
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71462_r != null && !(minecraft.field_71462_r instanceof ChatScreen)) {
            return;
        }

        renderFixed(event.getMatrixStack(), ShinobiFixedGuiTransform.of(minecraft));
    }

    /**
     * Returns whether a reveal is on screen and retires it as a side effect. The duration is
     * duration_ticks times 50 ms with a 1200 ms floor, and the reveal lives 1300 ms beyond that to
     * cover the 1100 ms fade. For 40 ticks the duration is 2000 ms, and the reveal ends once more
     * than 3300 ms have passed.
     */
    private static boolean isActive() {
        if (active == null || active.isEmpty()) {
            return false;
        }
        long durationMs = Math.max(1200L, active.func_74762_e("duration_ticks") * 50L);
        if (System.currentTimeMillis() - startedMs > durationMs + 1300L) {
            completeActiveReveal();
            // After retiring a reveal, true again if a queued reveal was just promoted into
            // active.
            return active != null && !active.isEmpty();
        }
        return true;
    }

    /**
     * Pushes a matrix frame, applies the fixed-canvas transform, draws, then pops, so the
     * transform does not reach whatever renders next.
     */
    private static void renderFixed(MatrixStack ms, ShinobiFixedGuiTransform transform) {
        ms.func_227860_a_();
        transform.apply(ms);
        renderOverlay(ms, transform);
        ms.func_227865_b_();
    }

    /**
     * Draws every non-color reveal type inside the 1024 by 512 canvas. Progress is elapsed time
     * over duration, clamped to 0..1. The final outcome appears at 96 percent progress, so the
     * animation has settled before the label shows.
     */
    private static void renderOverlay(MatrixStack ms, ShinobiFixedGuiTransform transform) {
        int width = 1024;
        int height = 512;
        long durationMs = Math.max(1200L, active.func_74762_e("duration_ticks") * 50L);
        long elapsed = Math.max(0L, System.currentTimeMillis() - startedMs);
        double progress = clamp(elapsed / (double) durationMs, 0.0, 1.0);
        // fadeOut stays 1 for the whole duration, then falls linearly to 0 over the next 1100 ms.
        double fadeOut = elapsed <= durationMs ? 1.0 : 1.0 - clamp((elapsed - durationMs) / 1100.0, 0.0, 1.0);
        // Alpha peaks at 210. Halfway through the fade it is 105, and from about 1072 ms into the
        // fade it is 5 or less, so nothing is drawn.
        int alpha = (int) Math.round(210.0 * fadeOut);
        if (alpha <= 5) {
            return;
        }

        String type = active.func_74779_i("type");
        if (isColorRevealType(type)) {
            renderColorOverlay(ms, width, height, type, elapsed, progress, alpha);
            return;
        }
        boolean injection = "dna_injection".equals(type);
        boolean identify = "dna_identify".equals(type);
        boolean recombine = "dna_recombine".equals(type);
        boolean engagementCredit = "engagement_reward_credit".equals(type);
        boolean success = active.func_74767_n("success");
        String label = active.func_74779_i("display");
        String rarity = active.func_74779_i("rarity");
        double chance = getPercent(active, "chance_percent");
        // finalReveal gates the result label, the identify icon, the footer and the outcome sound.
        boolean finalReveal = progress >= 0.96;
        double motion = elapsed / 1000.0;
        long seed = active.func_74763_f("seed");
        // A failed injection shows its failure before the end, at a seeded point between 0.16 and
        // 0.88 progress, so its outcome is visible earlier than finalReveal.
        boolean injectionFailureVisible = injection && !success && progress >= injectionFailureProgress(seed);
        boolean outcomeVisible = finalReveal || injectionFailureVisible;
        // Sounds are triggered from the draw path, so cues fire only while the overlay is actually
        // being drawn.
        updateRevealSounds(type, progress, success, finalReveal, injectionFailureVisible, rarity);
        // Engagement credits keep a fixed accent until the final reveal, so the panel color does
        // not give the result away early; failed injections use the failure color instead of a
        // rarity color.
        int rarityAccent = engagementCredit && !finalReveal ? 0xFF38B6FF : rarityColor(rarity, success || !injection);
        // Identify blends from DECODE_START to the rarity accent as progress goes from 0.08 to
        // 0.96. Injection and recombine pulse between two fixed colors once per second until their
        // outcome is visible. Every other type uses the rarity accent throughout.
        int accent = identify
                ? mixColor(DECODE_START, rarityAccent, smoothstep(clamp((progress - 0.08) / 0.88, 0.0, 1.0)))
                : (injection || recombine) && !outcomeVisible
                ? mixColor(0xFF38B6FF, 0xFFE8C100, 0.32 + 0.18 * Math.sin(motion * Math.PI * 2.0))
                : rarityAccent;

        // With the fixed 1024 width this always resolves to 430. The panel is centered, giving x
        // 297 and, for a 166-high box, y 173.
        int boxW = Math.min(430, Math.max(310, width - 36));
        int boxH = identify || injection || recombine ? 166 : 158;
        int x = (width - boxW) / 2;
        int y = Math.max(24, height / 2 - boxH / 2);

        ShinobiUi.drawAccentPanel(ms, x, y, boxW, boxH, withAlpha(accent, alpha), alpha);
        // Injection and recombine draw their own framed scenes, so the shared backdrop is skipped
        // for them.
        if (!injection && !recombine) {
            renderBackdrop(ms, x + 12, y + 32, boxW - 24, identify ? 58 : 74, progress, motion, accent, active.func_74763_f("seed"));
        }

        // outcomeVisible is passed as the final flag, so a failed injection switches its title and
        // header detail to the rejected wording as soon as the failure shows.
        String title = title(type, success, outcomeVisible);
        ShinobiUi.drawString(ms, title, x + 13, y + 10, accent);
        ShinobiUi.drawRight(ms, revealDetail(type, rarity, success, outcomeVisible), x + boxW - 13, y + 10, accent);

        if (identify) {
            renderHelix(ms, x + 18, y + 40, boxW - 36, 42, progress, motion, accent);
            if (finalReveal) {
                renderOptionIcon(ms, transform, active.func_74779_i("icon"), x + boxW / 2 - 12, y + 88, 24, accent);
            }
        } else if (injection) {
            renderInjectionRig(ms, transform, x + 18, y + 36, boxW - 36, 74, progress, motion, accent, rarity, finalReveal, success, seed);
        } else if (recombine) {
            renderRecombineVisual(ms, transform, x + 18, y + 38, boxW - 36, 72, progress, motion, accent, seed);
        } else {
            renderRoulette(ms, transform, x + 17, y + 43, boxW - 34, 56, progress, accent);
        }

        // Result line priority: first the injection failure text, then the final label (a fixed
        // sentence for recombine), otherwise the per-type in-progress text.
        String result = injectionFailureVisible ? "Injection Failed"
                : finalReveal ? (recombine ? "Unidentified DNA synthesized" : label)
                : scanningText(type);
        int resultColor = injectionFailureVisible ? 0xFFBA3434 : accent;
        ShinobiUi.drawCenteredFitted(ms, result, x + boxW / 2, y + boxH - 42, boxW - 34, 0.76f, 0.46f, resultColor);

        // The footer depends on type: a credit notice, the recombine ratio from source_amount, or
        // the chance with two decimals. Clan rolls append the branch chance when that key is
        // present. It is drawn only at the final reveal and never for identify.
        String chanceText = engagementCredit
                ? "Reward credit added to your account"
                : recombine
                ? active.func_74762_e("source_amount") + " identified -> 1 unidentified"
                : injection ? "Injection chance " + formatPercent(chance) : "Roll chance " + formatPercent(chance);
        if ("clan".equals(type) && active.func_74764_b("branch_chance_percent")) {
            chanceText += " | Branch " + formatPercent(getPercent(active, "branch_chance_percent"));
        }
        if (finalReveal && !identify) {
            ShinobiUi.drawCentered(ms, chanceText, x + boxW / 2, y + boxH - 21, 0xFF9AA3AA);
        }
    }

    /**
     * Rearms all five cues for a new reveal.
     */
    private static void resetSoundState() {
        soundStartPlayed = false;
        soundMidPlayed = false;
        soundLatePlayed = false;
        soundOutcomePlayed = false;
        soundFailurePlayed = false;
    }

    /**
     * Records the request id of a finishing color reveal before clearing, then promotes the oldest
     * queued reveal if there is one; otherwise active stays an empty tag.
     */
    private static void completeActiveReveal() {
        if (active != null && isColorRevealType(active.func_74779_i("type"))) {
            completedColorRequestId = active.func_74779_i("request_id");
        }
        active = new CompoundNBT();
        if (!QUEUED_REVEALS.isEmpty()) {
            beginReveal(QUEUED_REVEALS.removeFirst());
        }
    }

    /**
     * Only chakra_color and susanoo_color take the color path; every other type uses the generic
     * overlay.
     */
    private static boolean isColorRevealType(String type) {
        return "chakra_color".equals(type) || "susanoo_color".equals(type);
    }

    /**
     * Color reveals show a strip of swatch cards and, below it, a large swatch with the color name
     * and hex code. While the strip rolls, the swatch follows the card nearest the center marker;
     * from 96 percent it switches to the option named by result_id. The chakra panel is 14 pixels
     * taller when an override is active, to fit the note that only the base color changed.
     */
    private static void renderColorOverlay(MatrixStack ms, int width, int height, String type, long elapsed, double progress, int alpha) {
        boolean chakra = "chakra_color".equals(type);
        boolean finalReveal = progress >= 0.96;
        ListNBT options = active.func_150295_c("options", TAG_COMPOUND);
        CompoundNBT visible = colorRouletteOption(options, progress);
        // Masking to 24 bits keeps the option value as plain RGB before opacity is forced.
        int visibleRgb = visible.func_74762_e("color_rgb") & 0xFFFFFF;
        int accent = opaqueArgb(visibleRgb);
        long seed = active.func_74763_f("seed");
        double motion = elapsed / 1000.0;
        // Color reveals have no failure path, so success is passed as true and no rarity is
        // needed.
        updateRevealSounds(type, progress, true, finalReveal, false, "");

        int boxW = Math.min(450, Math.max(330, width - 36));
        int boxH = chakra && active.func_74767_n("override_active") ? 204 : 190;
        int x = (width - boxW) / 2;
        int y = Math.max(20, height / 2 - boxH / 2);
        ShinobiUi.drawAccentPanel(ms, x, y, boxW, boxH, withAlpha(accent, alpha), alpha);
        renderBackdrop(ms, x + 12, y + 34, boxW - 24, 82, progress, motion, accent, seed);
        ShinobiUi.drawString(ms, chakra ? "CHAKRA COLOR REROLL" : "SUSANOO COLOR REROLL", x + 13, y + 10, accent);
        ShinobiUi.drawRight(ms, finalReveal ? "COLOR LOCKED" : "ROLLING", x + boxW - 13, y + 10, accent);

        renderColorRoulette(ms, x + 17, y + 43, boxW - 34, 66, progress, accent);

        CompoundNBT result = finalReveal
                ? colorResultOption(options, active.func_74779_i("result_id"))
                : visible;
        int resultRgb = result.func_74762_e("color_rgb") & 0xFFFFFF;
        int resultColor = opaqueArgb(resultRgb);
        String colorLabel = chakra ? "Base Chakra Color" : "Susanoo Color";
        String phaseLabel = finalReveal ? colorLabel : "Rolling " + colorLabel;
        int swatchX = x + boxW / 2 - 92;
        int swatchY = y + 132;

        AbstractGui.func_238467_a_(ms, swatchX, swatchY, swatchX + 38, swatchY + 38, resultColor);
        ShinobiUi.drawBorder(ms, swatchX - 1, swatchY - 1, 40, 40,
                finalReveal ? withAlpha(resultColor, 255) : withAlpha(resultColor, 210));
        ShinobiUi.drawFittedString(ms, phaseLabel, swatchX + 50, swatchY,
                Math.max(120, boxW / 2 + 28), 0.55f, 0.34f, 0xFF9AA3AA);
        ShinobiUi.drawFittedString(ms, result.func_74779_i("display"), swatchX + 50, swatchY + 14,
                Math.max(120, boxW / 2 + 28), 0.68f, 0.4f, resultColor);
        ShinobiUi.drawFittedString(ms, formatRgb(resultRgb), swatchX + 50, swatchY + 28,
                Math.max(120, boxW / 2 + 28), 0.58f, 0.36f, 0xFFF3E2B7);
        if (finalReveal && chakra && active.func_74767_n("override_active")) {
            ShinobiUi.drawCenteredFitted(ms, "Active override remains in effect; only the base color changed.",
                    x + boxW / 2, y + boxH - 17, boxW - 30, 0.46f, 0.28f, 0xFFE86800);
        }
    }

    /**
     * Card strip for color reveals. Its position comes from rouletteStep, and each integer slot
     * around that position is drawn, wrapping into the options list. With the 416-wide strip,
     * cards are 66 wide on a 73-pixel pitch, so slots from base minus 6 to base plus 6 are
     * visited, and any card fully outside the strip is skipped.
     */
    private static void renderColorRoulette(MatrixStack ms, int x, int y, int w, int h,
                                            double progress, int accent) {
        ListNBT options = active.func_150295_c("options", TAG_COMPOUND);
        int resultIndex = requireOptionIndex(options, active.func_74779_i("result_id"));
        double currentStep = rouletteStep(options.size(), resultIndex, active.func_74763_f("seed"), progress);
        int baseSlot = (int) Math.floor(currentStep);
        int centerX = x + w / 2;
        int cardW = Math.max(54, Math.min(66, w / 6));
        int pitch = cardW + 7;
        int first = baseSlot - (w / pitch) / 2 - 4;
        int last = baseSlot + (w / pitch) / 2 + 4;

        for (int slot = first; slot <= last; slot++) {
            // floorMod keeps negative slots in range: with 10 options, slot -62 maps to option 8.
            CompoundNBT option = options.func_150305_b(Math.floorMod(slot, options.size()));
            double delta = slot - currentStep;
            int cx = centerX + (int) Math.round(delta * pitch) - cardW / 2;
            if (cx + cardW < x || cx > x + w) {
                continue;
            }
            int rgb = option.func_74762_e("color_rgb") & 0xFFFFFF;
            int color = opaqueArgb(rgb);
            // A card within about half a pitch of the marker counts as centered. The winner frame
            // also needs final progress and a matching id, so it never lands on a neighbouring
            // card.
            boolean centered = Math.abs(delta) < 0.48;
            boolean winner = progress >= 0.96 && centered
                    && option.func_74779_i("id").equals(active.func_74779_i("result_id"));
            AbstractGui.func_238467_a_(ms, cx, y, cx + cardW, y + h,
                    withAlpha(0xFF060A10, centered ? 235 : 178));
            ShinobiUi.drawBorder(ms, cx, y, cardW, h,
                    winner ? withAlpha(accent, 255) : withAlpha(color, 210));
            AbstractGui.func_238467_a_(ms, cx + 7, y + 6, cx + cardW - 7, y + 34, color);
            ShinobiUi.drawBorder(ms, cx + 6, y + 5, cardW - 12, 30, withAlpha(color, 255));
            ShinobiUi.drawCenteredFittedInBox(ms, formatRgb(rgb), cx + 3, y + h - 22,
                    cardW - 6, 18, 0.40f, 0.25f, winner ? 0xFFF3E2B7 : color);
            if (winner) {
                // Seeded pulse of 1 or 2 pixels for the winner outline, fixed for the whole
                // reveal.
                int pulse = 1 + (int) Math.round(seeded(active.func_74763_f("seed"), 501));
                ShinobiUi.drawBorder(ms, cx - pulse, y - pulse, cardW + pulse * 2, h + pulse * 2,
                        withAlpha(accent, 235));
            }
        }

        // Center marker: a vertical line with caps above and below the strip.
        AbstractGui.func_238467_a_(ms, centerX - 1, y - 5, centerX + 1, y + h + 5, withAlpha(accent, 220));
        AbstractGui.func_238467_a_(ms, centerX - 6, y - 6, centerX + 7, y - 3, withAlpha(accent, 230));
        AbstractGui.func_238467_a_(ms, centerX - 6, y + h + 3, centerX + 7, y + h + 6, withAlpha(accent, 230));
    }

    /**
     * Picks the option under the marker by rounding the strip position to the nearest slot, so the
     * large swatch matches the card the marker sits on.
     */
    private static CompoundNBT colorRouletteOption(ListNBT options, double progress) {
        int resultIndex = requireOptionIndex(options, active.func_74779_i("result_id"));
        double step = rouletteStep(options.size(), resultIndex, active.func_74763_f("seed"), progress);
        return options.func_150305_b(Math.floorMod((int) Math.floor(step + 0.5), options.size()));
    }

    /**
     * Throws if result_id is not among the options; accepted color reveals have already been
     * checked to contain it.
     */
    private static CompoundNBT colorResultOption(ListNBT options, String resultId) {
        return options.func_150305_b(requireOptionIndex(options, resultId));
    }

    /**
     * Maps progress to a fractional slot position that ends exactly on the result. The strip
     * starts 5 to 8 full loops, plus a seeded fraction of a loop, before the target and eases out.
     * With 10 options, result 3, 6 loops and fraction 0.5, the start is 3 - 60 - 5 = -62. At
     * progress 0.5 the easing gives 0.875, so the position is -5.125. At 0.96 it is about 2.996,
     * already centered on slot 3.
     */
    private static double rouletteStep(int optionCount, int resultIndex, long seed, double progress) {
        int cycleCount = 5 + (int) Math.round(seeded(seed, 304) * 3.0);
        double targetStep = resultIndex;
        double startStep = targetStep - cycleCount * optionCount - seeded(seed, 305) * optionCount;
        return startStep + (targetStep - startStep) * easeOutCubic(progress);
    }

    /**
     * Forces full opacity on a packed RGB value so stored 24-bit colors can be drawn directly.
     */
    private static int opaqueArgb(int packedRgb) {
        return 0xFF000000 | (packedRgb & 0xFFFFFF);
    }

    /**
     * Uppercase six-digit hex with a leading # and zero padding: 0x12AB gives #0012AB. Susanoo ids
     * must equal this form exactly.
     */
    private static String formatRgb(int packedRgb) {
        return String.format(Locale.ROOT, "#%06X", packedRgb & 0xFFFFFF);
    }

    /**
     * Fires the staged cues for the active type as progress crosses fixed thresholds. Each cue
     * checks and sets its own flag, so it plays once per reveal however many frames pass the
     * threshold. Types not listed here play nothing.
     */
    private static void updateRevealSounds(String type, double progress, boolean success,
                                           boolean finalReveal, boolean injectionFailureVisible,
                                           String rarity) {
        if (isColorRevealType(type) || "engagement_reward_credit".equals(type)) {
            if (!soundStartPlayed) {
                soundStartPlayed = true;
                playUiSound(SoundEvents.field_187909_gi, 0.25f, 1.08f);
            }
            if (!soundMidPlayed && progress >= 0.42) {
                soundMidPlayed = true;
                playUiSound(SoundEvents.field_187604_bf, 0.20f, 1.28f);
            }
            if (!soundLatePlayed && progress >= 0.72) {
                soundLatePlayed = true;
                playUiSound(SoundEvents.field_187604_bf, 0.23f, 1.58f);
            }
            if (!soundOutcomePlayed && finalReveal) {
                soundOutcomePlayed = true;
                playUiSound(SoundEvents.field_187802_ec, 0.36f, 1.16f);
            }
        } else if ("dna_identify".equals(type)) {
            if (!soundStartPlayed) {
                soundStartPlayed = true;
                playUiSound(SoundEvents.field_190021_aL, 0.30f, 0.72f);
            }
            if (!soundMidPlayed && progress >= 0.48) {
                soundMidPlayed = true;
                playUiSound(SoundEvents.field_187604_bf, 0.18f, 1.62f);
            }
            if (!soundOutcomePlayed && finalReveal) {
                soundOutcomePlayed = true;
                playUiSound(SoundEvents.field_187604_bf, 0.38f, 1.30f);
                playUiSound(SoundEvents.field_206941_N, 0.24f, 1.34f);
            }
        } else if ("dna_injection".equals(type)) {
            if (!soundStartPlayed) {
                soundStartPlayed = true;
                playUiSound(SoundEvents.field_190021_aL, 0.30f, 0.82f);
            }
            if (!soundMidPlayed && progress >= 0.50 && !injectionFailureVisible) {
                soundMidPlayed = true;
                playUiSound(SoundEvents.field_187604_bf, 0.18f, 1.12f);
                playUiSound(SoundEvents.field_206941_N, 0.18f, 0.88f);
            }
            if (!soundLatePlayed && progress >= 0.80 && !injectionFailureVisible) {
                soundLatePlayed = true;
                playUiSound(SoundEvents.field_206941_N, 0.28f, 1.02f);
            }
            // Failure also marks the outcome cue as played, so the success branch cannot fire for
            // the same reveal; the mid and late cues above are held back once the failure is
            // visible.
            if (!success && injectionFailureVisible && !soundFailurePlayed) {
                soundFailurePlayed = true;
                soundOutcomePlayed = true;
                playFailureSound();
            } else if (success && finalReveal && !soundOutcomePlayed) {
                soundOutcomePlayed = true;
                playSuccessSound(rarity, true);
            }
        } else if ("dna_recombine".equals(type)) {
            if (!soundStartPlayed) {
                soundStartPlayed = true;
                playUiSound(SoundEvents.field_187909_gi, 0.22f, 0.82f);
                playUiSound(SoundEvents.field_190021_aL, 0.20f, 0.94f);
            }
            if (!soundMidPlayed && progress >= 0.45) {
                soundMidPlayed = true;
                playUiSound(SoundEvents.field_187604_bf, 0.17f, 1.48f);
            }
            if (!soundLatePlayed && progress >= 0.74) {
                soundLatePlayed = true;
                playUiSound(SoundEvents.field_206941_N, 0.22f, 1.18f);
            }
            if (!soundOutcomePlayed && finalReveal) {
                soundOutcomePlayed = true;
                playUiSound(SoundEvents.field_187604_bf, 0.34f, 1.22f);
                playUiSound(SoundEvents.field_206941_N, 0.28f, 1.38f);
            }
        }
    }

    /**
     * Scales the success cue with rarity. For injections, volume grows by 0.035 per power step,
     * and pitch rises by 0.05 per step up to power 4. Legendary (power 4) gives volume 0.48 and
     * pitch 1.24, and unique keeps pitch at 1.24. Extra layers join at power 2, 3 and 6. The only
     * caller here passes injection as true.
     */
    private static void playSuccessSound(String rarity, boolean injection) {
        int power = rarityPower(rarity);
        float volume = injection ? 0.34f + power * 0.035f : 0.32f;
        float pitch = 1.04f + Math.min(4, power) * 0.05f;
        playUiSound(SoundEvents.field_187802_ec, volume, pitch);
        if (injection && power >= 2) {
            playUiSound(SoundEvents.field_194228_if, 0.30f + power * 0.025f, 0.92f + power * 0.04f);
        }
        if (injection && power >= 3) {
            playUiSound(SoundEvents.field_206941_N, 0.30f, 1.46f);
        }
        if (injection && power >= 6) {
            playUiSound(SoundEvents.field_187539_bB, 0.18f, 1.30f);
        }
    }

    private static void playFailureSound() {
        playUiSound(SoundEvents.field_206940_M, 0.46f, 0.70f);
        playUiSound(SoundEvents.field_187689_f, 0.20f, 1.35f);
    }

    /**
     * Does nothing when the client, its sound handler or the sound is null. Arguments go to the
     * factory in the order sound, pitch, volume.
     */
    private static void playUiSound(SoundEvent sound, float volume, float pitch) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.func_147118_V() == null || sound == null) {
            return;
        }
        minecraft.func_147118_V().func_147682_a(SimpleSound.func_194007_a(sound, pitch, volume));
    }

    /**
     * Shared panel backdrop: a nine-slice viewport sprite, a left-to-right fill in proportion to
     * progress, and 18 seeded specks. Each speck sits on a fixed seeded row and drifts right at
     * its own seeded speed, wrapping through fract, so a given seed always produces the same
     * pattern.
     */
    private static void renderBackdrop(MatrixStack ms, int x, int y, int w, int h, double progress,
                                       double motion, int accent, long seed) {
        ShinobiUi.drawNineSliceSprite(ms, "roll_reveal/reveal_viewport.png", x, y, w, h, 394, 96, 4);

        // Example: with w 406 and progress 0.5, the fill is (406 - 2) * 0.5 = 202 pixels wide.
        int fill = (int) Math.round((w - 2) * clamp(progress, 0.0, 1.0));
        if (fill > 0) {
            ShinobiUi.drawGradient(ms, x + 1, y + 1, fill, h - 2,
                    withAlpha(accent, 82), withAlpha(0xFF38B6FF, 32));
        }

        for (int i = 0; i < 18; i++) {
            double phase = seeded(seed, i) + motion * (0.28 + seeded(seed, i + 41) * 0.22);
            int sx = x + 4 + (int) Math.round(fract(phase) * Math.max(1, w - 8));
            int sy = y + 4 + (int) Math.round(seeded(seed, i + 93) * Math.max(1, h - 8));
            AbstractGui.func_238467_a_(ms, sx, sy, sx + 2, sy + 2, withAlpha(accent, 48 + (int) Math.round(seeded(seed, i + 17) * 80.0)));
        }
    }

    /**
     * Identify helix of 20 rungs spread across the width, with the strands swinging at 1.6 cycles
     * per second. Rungs at or left of the progress fraction take the accent, and the rest stay
     * dim.
     */
    private static void renderHelix(MatrixStack ms, int x, int y, int w, int h, double progress,
                                    double motion, int accent) {
        int pairs = 20;
        for (int i = 0; i < pairs; i++) {
            double t = pairs <= 1 ? 0.0 : i / (double) (pairs - 1);
            int cx = x + (int) Math.round(t * w);
            double wave = Math.sin(t * Math.PI * 4.0 + motion * Math.PI * 3.2);
            int y1 = y + h / 2 + (int) Math.round(wave * h * 0.33);
            int y2 = y + h / 2 - (int) Math.round(wave * h * 0.33);
            int color = t <= progress ? accent : 0xFF303844;
            AbstractGui.func_238467_a_(ms, cx, Math.min(y1, y2), cx + 1, Math.max(y1, y2) + 1, withAlpha(color, t <= progress ? 170 : 80));
            AbstractGui.func_238467_a_(ms, cx - 2, y1 - 2, cx + 3, y1 + 3, withAlpha(color, t <= progress ? 210 : 95));
            AbstractGui.func_238467_a_(ms, cx - 2, y2 - 2, cx + 3, y2 + 3, withAlpha(color, t <= progress ? 160 : 70));
        }
    }

    /**
     * Injection scene. On a failed roll, progress is frozen at the seeded failure point, so the
     * stage that failed stays on screen. Four phases ease in one after another: donor over 0 to
     * 0.25, host 0.25 to 0.5, splice 0.5 to 0.8 and stabilize 0.8 to 0.96. The failure stage
     * decides what takes the failure color: 0 the donor strand, 1 the host strand plus a glitch at
     * the splice point, 2 a collapsing fusion helix.
     */
    private static void renderInjectionRig(MatrixStack ms, ShinobiFixedGuiTransform transform, int x, int y, int w, int h,
                                           double progress, double motion, int accent, String rarity,
                                           boolean finalReveal, boolean success, long seed) {
        int failureStage = injectionFailureStage(seed);
        double failurePoint = injectionFailureProgress(seed);
        boolean failedNow = !success && progress >= failurePoint;
        double visualProgress = failedNow ? failurePoint : progress;
        double donor = smoothstep(clamp(visualProgress / 0.25, 0.0, 1.0));
        double host = smoothstep(clamp((visualProgress - 0.25) / 0.25, 0.0, 1.0));
        double splice = smoothstep(clamp((visualProgress - 0.50) / 0.30, 0.0, 1.0));
        double stabilize = smoothstep(clamp((visualProgress - 0.80) / 0.16, 0.0, 1.0));
        int stateColor = failedNow ? 0xFFBA3434
                : finalReveal && success ? accent
                : mixColor(0xFF38B6FF, 0xFFE8C100, 0.35 + 0.15 * Math.sin(motion * Math.PI * 2.0));

        ShinobiUi.drawGradient(ms, x, y, w, h,
                0xF003070D, 0xE00B121C);
        ShinobiUi.drawBorder(ms, x, y, w, h, withAlpha(stateColor, finalReveal ? 235 : 150));
        if (finalReveal && success) {
            renderIntegrationBurst(ms, x, y, w, h, stateColor, rarity, motion);
        }

        int donorColor = failedNow && failureStage == 0 ? 0xFFBA3434 : stateColor;
        int hostColor = failedNow && failureStage == 1 ? 0xFFBA3434 : 0xFF38B6FF;
        int fusionColor = failedNow ? 0xFFBA3434
                : finalReveal && success ? stateColor : mixColor(0xFF38B6FF, stateColor, 0.58);

        // The fusion backdrop gets the live progress rather than the frozen one, so its scan keeps
        // moving after a failure.
        renderFusionBackdrop(ms, x + 1, y + 1, w - 2, h - 2, progress, motion, stateColor, seed, failedNow);
        renderOptionIcon(ms, transform, active.func_74779_i("icon"), x + 19, y + h / 2 - 10, 20, donorColor);
        renderDonorHostStrands(ms, x, y, w, h, donor, host, splice, motion, donorColor, hostColor, failedNow, failureStage);
        renderFusionHelix(ms, x + 92, y + 9, w - 184, h - 18, splice, stabilize, motion, fusionColor, failedNow && failureStage == 2);
        renderFusionParticles(ms, x, y, w, h, splice, motion, fusionColor, seed, failedNow);

        if (finalReveal && success) {
            ShinobiUi.drawCenteredFitted(ms, "DNA INTEGRATED", x + w / 2, y + h - 13, w - 34, 0.58f, 0.36f, stateColor);
        } else if (failedNow) {
            ShinobiUi.drawCenteredFitted(ms, failureStageText(failureStage), x + w / 2, y + h - 13, w - 34, 0.55f, 0.34f, 0xFFBA3434);
        } else {
            ShinobiUi.drawCenteredFitted(ms, injectionStageText(progress), x + w / 2, y + h - 13, w - 34, 0.46f, 0.32f, 0xFF9AA3AA);
        }
    }

    /**
     * Framed backdrop for the injection scene: a progress scan fill, a sweep bar that loops every
     * 6.25 seconds, and 22 slowly drifting specks. On failure the frame and scan switch to the
     * failure color, as do specks whose seeded value is above 0.58.
     */
    private static void renderFusionBackdrop(MatrixStack ms, int x, int y, int w, int h, double progress, double motion,
                                             int accent, long seed, boolean failed) {
        ShinobiUi.drawGradient(ms, x, y, w, h,
                0xE9050910, 0xC70A111A);
        ShinobiUi.drawBorder(ms, x, y, w, h, withAlpha(failed ? 0xFFBA3434 : 0xFF303844, failed ? 220 : 145));

        int scan = (int) Math.round((w - 2) * clamp(progress, 0.0, 1.0));
        if (scan > 0) {
            int scanColor = failed ? 0xFFBA3434 : accent;
            ShinobiUi.drawGradient(ms, x + 1, y + 1, scan, h - 2,
                    withAlpha(scanColor, failed ? 88 : 58), withAlpha(scanColor, failed ? 28 : 18));
        }

        int sweepW = Math.max(26, w / 8);
        int sweepX = x + 2 + (int) Math.round(fract(motion * 0.16 + seeded(seed, 913)) * Math.max(1, w - sweepW - 4));
        AbstractGui.func_238467_a_(ms, sweepX, y + 2, Math.min(x + w - 2, sweepX + sweepW), y + h - 2,
                withAlpha(failed ? 0xFFBA3434 : accent, failed ? 28 : 18));

        for (int i = 0; i < 22; i++) {
            double drift = fract(seeded(seed, 1000 + i) + motion * (0.08 + seeded(seed, 1100 + i) * 0.10));
            int px = x + 7 + (int) Math.round(drift * Math.max(1, w - 14));
            int py = y + 6 + (int) Math.round(seeded(seed, 1200 + i) * Math.max(1, h - 12));
            int color = failed && seeded(seed, 1300 + i) > 0.58 ? 0xFFBA3434 : accent;
            // Specks whose seeded value is above 0.86 are drawn 2 pixels wide instead of 1.
            int size = seeded(seed, 1400 + i) > 0.86 ? 2 : 1;
            AbstractGui.func_238467_a_(ms, px, py, px + size, py + size,
                    withAlpha(color, 36 + (int) Math.round(seeded(seed, 1500 + i) * 78.0)));
        }
    }

    /**
     * The donor strand grows rightward from x+48, and the host strand grows leftward ending at
     * x+w-34. As splice rises, their inner ends slide from 150 pixels in to 28 pixels either side
     * of the center. Once splice passes 0.02, a bridge of up to 24 pixels each way joins them.
     */
    private static void renderDonorHostStrands(MatrixStack ms, int x, int y, int w, int h,
                                               double donor, double host, double splice, double motion,
                                               int donorColor, int hostColor, boolean failed, int failureStage) {
        int cy = y + h / 2 - 2;
        int center = x + w / 2;
        int donorStart = x + 48;
        int donorEndBase = x + 150;
        int hostStartBase = x + w - 150;
        int hostEnd = x + w - 34;
        // With w 394 the center is x+197; at splice 0.5 the donor end moves from x+150 to x+160,
        // about halfway to x+169.
        int donorEnd = donorEndBase + (int) Math.round((center - 28 - donorEndBase) * splice);
        int hostStart = hostStartBase + (int) Math.round((center + 28 - hostStartBase) * splice);

        if (donor > 0.0) {
            renderHorizontalGenome(ms, donorStart, donorEnd, cy, donor, motion, donorColor, false, failed && failureStage == 0);
        }
        if (host > 0.0) {
            renderHorizontalGenome(ms, hostStart, hostEnd, cy, host, motion + 0.35, hostColor, true, failed && failureStage == 1);
        }
        if (splice > 0.02) {
            int streamColor = failed && failureStage == 1 ? 0xFFBA3434 : mixColor(donorColor, hostColor, 0.45);
            int bridge = (int) Math.round(24.0 * splice);
            AbstractGui.func_238467_a_(ms, center - bridge, cy, center + bridge, cy + 1,
                    withAlpha(streamColor, 115 + (int) Math.round(splice * 90.0)));
            AbstractGui.func_238467_a_(ms, center - bridge / 2, cy - 10, center + bridge / 2, cy - 9,
                    withAlpha(streamColor, 80));
            AbstractGui.func_238467_a_(ms, center - bridge / 2, cy + 10, center + bridge / 2, cy + 11,
                    withAlpha(streamColor, 80));
        }
        if (failed && failureStage == 1) {
            renderFailureGlitch(ms, center, cy, 0xFFBA3434, motion);
        }
    }

    /**
     * Draws a strand between startX and endX, revealed up to the visible fraction; reverse reveals
     * from the right end. The rung count is length/8 kept within 8 to 18, so a 102-pixel strand
     * gets 12 rungs. Rungs outside the revealed span are skipped, not squeezed. The fragment style
     * alternates rung alpha and adds a mark on every third rung.
     */
    private static void renderHorizontalGenome(MatrixStack ms, int startX, int endX, int cy, double visible,
                                               double motion, int color, boolean reverse, boolean fragment) {
        int length = Math.max(1, endX - startX);
        int drawLength = (int) Math.round(length * clamp(visible, 0.0, 1.0));
        int from = reverse ? endX - drawLength : startX;
        int to = reverse ? endX : startX + drawLength;
        int pairs = Math.max(8, Math.min(18, length / 8));
        for (int i = 0; i < pairs; i++) {
            double t = pairs <= 1 ? 0.0 : i / (double) (pairs - 1);
            int cx = startX + (int) Math.round(t * length);
            if (cx < from || cx > to) {
                continue;
            }
            double wave = Math.sin(t * Math.PI * 4.0 + motion * Math.PI * 3.0);
            int top = cy + (int) Math.round(wave * 11.0);
            int bottom = cy - (int) Math.round(wave * 11.0);
            int alpha = fragment ? 70 + (i % 2) * 75 : 135;
            AbstractGui.func_238467_a_(ms, cx, Math.min(top, bottom), cx + 1, Math.max(top, bottom) + 1, withAlpha(color, alpha));
            AbstractGui.func_238467_a_(ms, cx - 2, top - 2, cx + 3, top + 3, withAlpha(color, fragment ? 175 : 218));
            AbstractGui.func_238467_a_(ms, cx - 2, bottom - 2, cx + 3, bottom + 3, withAlpha(0xFFF3E2B7, fragment ? 62 : 118));
            if (fragment && i % 3 == 0) {
                AbstractGui.func_238467_a_(ms, cx + 4, top + 4, cx + 6, top + 6, withAlpha(0xFFBA3434, 155));
            }
        }
    }

    /**
     * Central helix for the splice, drawn only once splice passes 0.02. The rung count starts near
     * a third of 22 and reaches all 22 at full splice; the local active here counts rungs and is
     * separate from the static field. Stabilize widens and brightens the swing and adds a moving
     * scan band. Collapsed shrinks the swing, marks every third rung and adds the glitch.
     */
    private static void renderFusionHelix(MatrixStack ms, int x, int y, int w, int h, double splice, double stabilize,
                                          double motion, int color, boolean collapsed) {
        if (splice <= 0.02) {
            return;
        }
        int centerY = y + h / 2;
        int pairs = 22;
        // At splice 0.5: 22 * 0.66 = 14.52, rounded to 15, so rungs 0 through 15 are drawn.
        int active = (int) Math.round(pairs * clamp(0.32 + splice * 0.68, 0.0, 1.0));
        int pulseAlpha = collapsed ? 170 : 120 + (int) Math.round(stabilize * 92.0);
        for (int i = 0; i < pairs; i++) {
            if (i > active) {
                continue;
            }
            double t = pairs <= 1 ? 0.0 : i / (double) (pairs - 1);
            int cx = x + (int) Math.round(t * w);
            double wave = Math.sin(t * Math.PI * 5.0 + motion * Math.PI * 3.4);
            int amplitude = collapsed ? 6 + (i % 4) * 2 : 13 + (int) Math.round(stabilize * 5.0);
            int y1 = centerY + (int) Math.round(wave * amplitude);
            int y2 = centerY - (int) Math.round(wave * amplitude);
            int drawColor = collapsed && i % 3 == 0 ? 0xFFBA3434 : color;
            AbstractGui.func_238467_a_(ms, cx, Math.min(y1, y2), cx + 1, Math.max(y1, y2) + 1, withAlpha(drawColor, pulseAlpha));
            AbstractGui.func_238467_a_(ms, cx - 2, y1 - 2, cx + 3, y1 + 3, withAlpha(drawColor, Math.min(245, pulseAlpha + 48)));
            AbstractGui.func_238467_a_(ms, cx - 2, y2 - 2, cx + 3, y2 + 3,
                    withAlpha(0xFFF3E2B7, collapsed ? 60 : 120 + (int) Math.round(stabilize * 52.0)));
        }
        if (stabilize > 0.0 && !collapsed) {
            int scanW = Math.max(20, w / 5);
            int scanX = x + (int) Math.round(fract(motion * 0.42) * Math.max(1, w - scanW));
            AbstractGui.func_238467_a_(ms, scanX, y + 3, scanX + scanW, y + h - 3,
                    withAlpha(color, 18 + (int) Math.round(stabilize * 32.0)));
        }
        if (collapsed) {
            renderFailureGlitch(ms, x + w / 2, centerY, 0xFFBA3434, motion);
        }
    }

    /**
     * Orbiting dots around the splice point: 8 plus up to 8 more as splice grows, on an ellipse
     * flattened to 0.46 of its width. The radius grows with splice, but on failure it is held at
     * three quarters and the spin speeds up from 1.4 to 3.4 radians per second.
     */
    private static void renderFusionParticles(MatrixStack ms, int x, int y, int w, int h, double splice, double motion,
                                              int color, long seed, boolean failed) {
        if (splice <= 0.02) {
            return;
        }
        int centerX = x + w / 2;
        int centerY = y + h / 2 - 2;
        int count = 8 + (int) Math.round(splice * 8.0);
        for (int i = 0; i < count; i++) {
            double angle = seeded(seed, 1700 + i) * Math.PI * 2.0 + motion * (failed ? 3.4 : 1.4);
            double orbit = (18.0 + seeded(seed, 1800 + i) * 36.0) * (failed ? 0.75 : splice);
            int px = centerX + (int) Math.round(Math.cos(angle) * orbit);
            int py = centerY + (int) Math.round(Math.sin(angle) * orbit * 0.46);
            int dotColor = failed && i % 3 == 0 ? 0xFFBA3434 : color;
            AbstractGui.func_238467_a_(ms, px - 1, py - 1, px + 2, py + 2,
                    withAlpha(dotColor, failed ? 170 : 95 + (int) Math.round(splice * 90.0)));
        }
    }

    /**
     * Recombine scene. source_amount dots start in alternating left and right lanes and slide into
     * a central capsule, arriving by 72 percent progress. A small helix fills the capsule between
     * 0.28 and 0.86 progress, and the result icon with a glow frame appears at 0.96.
     */
    private static void renderRecombineVisual(MatrixStack ms, ShinobiFixedGuiTransform transform, int x, int y, int w, int h,
                                              double progress, double motion, int accent, long seed) {
        ShinobiUi.drawGradient(ms, x, y, w, h, 0xEE050910, 0xDD101926);
        ShinobiUi.drawBorder(ms, x, y, w, h, withAlpha(accent, 170));

        int fill = (int) Math.round((w - 2) * clamp(progress, 0.0, 1.0));
        if (fill > 0) {
            ShinobiUi.drawGradient(ms, x + 1, y + 1, fill, h - 2, withAlpha(accent, 58), withAlpha(0xFF38B6FF, 18));
        }

        int centerX = x + w / 2;
        int centerY = y + h / 2;
        renderOptionIcon(ms, transform, active.func_74779_i("source_icon"), x + 16, centerY - 11, 22, accent);

        // At least one dot is drawn even if source_amount reads as zero.
        int sourceAmount = Math.max(1, active.func_74762_e("source_amount"));
        double collapse = smoothstep(clamp(progress / 0.72, 0.0, 1.0));
        for (int i = 0; i < sourceAmount; i++) {
            double side = i % 2 == 0 ? -1.0 : 1.0;
            int lane = i / 2;
            // Example for i 3: side is right and lane is 1, so the dot starts 134 pixels right of
            // center and 14 above it. The horizontal offset cycles every three lanes, while the
            // vertical offset keeps growing with lane.
            int startX = centerX + (int) Math.round(side * (118.0 + (lane % 3) * 16.0));
            int startY = centerY - 23 + lane * 9;
            int px = startX + (int) Math.round((centerX - startX) * collapse);
            int py = startY + (int) Math.round((centerY - startY) * collapse);
            int color = i % 3 == 0 ? 0xFFE8C100 : accent;
            AbstractGui.func_238467_a_(ms, px - 2, py - 2, px + 3, py + 3,
                    withAlpha(color, 170 + (int) Math.round(55.0 * Math.sin(motion * Math.PI * 2.0 + i))));
            if (collapse > 0.12) {
                AbstractGui.func_238467_a_(ms, Math.min(px, centerX), py, Math.max(px, centerX) + 1, py + 1,
                        withAlpha(color, 55));
            }
        }

        int capsuleW = 92;
        int capsuleH = 34;
        int capsuleX = centerX - capsuleW / 2;
        int capsuleY = centerY - capsuleH / 2;
        AbstractGui.func_238467_a_(ms, capsuleX, capsuleY, capsuleX + capsuleW, capsuleY + capsuleH, 0x9904070E);
        ShinobiUi.drawBorder(ms, capsuleX, capsuleY, capsuleW, capsuleH,
                withAlpha(accent, 160 + (int) Math.round(progress * 70.0)));
        renderRecombineHelix(ms, capsuleX + 9, capsuleY + 6, capsuleW - 18, capsuleH - 12, progress, motion, accent);

        if (progress >= 0.96) {
            renderOptionIcon(ms, transform, active.func_74779_i("icon"), centerX - 12, centerY - 12, 24, accent);
            ShinobiUi.drawGlowBorder(ms, capsuleX - 2, capsuleY - 2, capsuleW + 4, capsuleH + 4, accent, 2);
        }
    }

    /**
     * Capsule helix of 16 rungs. A rung appears once the eased reveal passes its position, so the
     * helix fills from left to right.
     */
    private static void renderRecombineHelix(MatrixStack ms, int x, int y, int w, int h, double progress, double motion, int accent) {
        int pairs = 16;
        double reveal = smoothstep(clamp((progress - 0.28) / 0.58, 0.0, 1.0));
        for (int i = 0; i < pairs; i++) {
            double t = pairs <= 1 ? 0.0 : i / (double) (pairs - 1);
            if (t > reveal) {
                continue;
            }
            int cx = x + (int) Math.round(t * w);
            double wave = Math.sin(t * Math.PI * 4.5 + motion * Math.PI * 3.0);
            int y1 = y + h / 2 + (int) Math.round(wave * h * 0.36);
            int y2 = y + h / 2 - (int) Math.round(wave * h * 0.36);
            AbstractGui.func_238467_a_(ms, cx, Math.min(y1, y2), cx + 1, Math.max(y1, y2) + 1, withAlpha(accent, 145));
            AbstractGui.func_238467_a_(ms, cx - 2, y1 - 2, cx + 3, y1 + 3, withAlpha(accent, 215));
            AbstractGui.func_238467_a_(ms, cx - 2, y2 - 2, cx + 3, y2 + 3, withAlpha(0xFFF3E2B7, 118));
        }
    }

    /**
     * Cross-shaped marker inside a frame, its arms pulsing between 2 and 5 extra pixels four times
     * per second.
     */
    private static void renderFailureGlitch(MatrixStack ms, int cx, int cy, int color, double motion) {
        int pulse = 2 + (int) Math.round((0.5 + 0.5 * Math.sin(motion * Math.PI * 8.0)) * 3.0);
        AbstractGui.func_238467_a_(ms, cx - 10 - pulse, cy - 1, cx - 2, cy + 1, withAlpha(color, 190));
        AbstractGui.func_238467_a_(ms, cx + 2, cy - 1, cx + 10 + pulse, cy + 1, withAlpha(color, 190));
        AbstractGui.func_238467_a_(ms, cx - 1, cy - 10 - pulse, cx + 1, cy - 2, withAlpha(color, 150));
        AbstractGui.func_238467_a_(ms, cx - 1, cy + 2, cx + 1, cy + 10 + pulse, withAlpha(color, 150));
        ShinobiUi.drawBorder(ms, cx - 13 - pulse, cy - 8, 26 + pulse * 2, 16, withAlpha(color, 118));
    }

    /**
     * Success burst scaled by rarity power: one expanding outline per power level, each ring 24
     * alpha fainter than the last down to 28, plus 6 + 2 * power dots circling near the right
     * edge. Legendary (power 4) gives four rings and 14 dots.
     */
    private static void renderIntegrationBurst(MatrixStack ms, int x, int y, int w, int h, int color, String rarity, double motion) {
        int power = rarityPower(rarity);
        double pulse = 0.5 + 0.5 * Math.sin(motion * Math.PI * 4.0);
        for (int i = 0; i < power; i++) {
            int expand = 2 + i * 3 + (int) Math.round(pulse * (2 + i));
            ShinobiUi.drawBorder(ms, x - expand, y - expand, w + expand * 2, h + expand * 2,
                    withAlpha(color, Math.max(28, 150 - i * 24)));
        }
        int centerX = x + w - 52;
        int centerY = y + h / 2;
        for (int i = 0; i < 6 + power * 2; i++) {
            double angle = motion * 1.7 + (i / (double) (6 + power * 2)) * Math.PI * 2.0;
            int radius = 18 + power * 2 + (int) Math.round(pulse * 5.0);
            int sx = centerX + (int) Math.round(Math.cos(angle) * radius);
            int sy = centerY + (int) Math.round(Math.sin(angle) * (radius / 2));
            AbstractGui.func_238467_a_(ms, sx - 1, sy - 1, sx + 2, sy + 2, withAlpha(color, 155));
        }
    }

    private static void drawFlowSegment(MatrixStack ms, int startX, int endX, int y, double amount, int color) {
        int width = Math.max(1, endX - startX);
        int fillWidth = (int) Math.round(width * clamp(amount, 0.0, 1.0));
        if (fillWidth > 0) {
            AbstractGui.func_238467_a_(ms, startX, y, startX + fillWidth, y + 2, withAlpha(color, 205));
            AbstractGui.func_238467_a_(ms, Math.max(startX, startX + fillWidth - 10), y - 1, startX + fillWidth, y,
                    withAlpha(color, 82));
        }
    }

    /**
     * Seeded stage 0, 1 or 2; the min covers a seeded value of exactly 1.0, where the product
     * would floor to 3.
     */
    private static int injectionFailureStage(long seed) {
        return Math.min(2, (int) Math.floor(seeded(seed, 701) * 3.0));
    }

    /**
     * Seeded failure point inside each stage's window: stage 0 between 0.16 and 0.28, stage 1
     * between 0.40 and 0.56, stage 2 between 0.68 and 0.88. Every window ends before 0.96, so a
     * failure shows before the final reveal. Each stage uses its own salt for the jitter.
     */
    private static double injectionFailureProgress(long seed) {
        int stage = injectionFailureStage(seed);
        double jitter = seeded(seed, 721 + stage);
        if (stage == 0) {
            return 0.16 + jitter * 0.12;
        }
        if (stage == 1) {
            return 0.40 + jitter * 0.16;
        }
        return 0.68 + jitter * 0.20;
    }

    /**
     * Status line for a running injection, switching at 0.25, 0.55 and 0.90 progress.
     */
    private static String injectionStageText(double progress) {
        if (progress < 0.25) {
            return "Reading donor sequence...";
        }
        if (progress < 0.55) {
            return "Mapping host genome...";
        }
        if (progress < 0.90) {
            return "Splicing sequence...";
        }
        return "Stabilizing fusion...";
    }

    private static String failureStageText(int stage) {
        if (stage == 0) {
            return "Donor sequence fragmented";
        }
        if (stage == 1) {
            return "Genome rejected splice";
        }
        return "Fusion sequence collapsed";
    }

    /**
     * Card roulette for clan, starter_nature and engagement credit reveals. It moves exactly like
     * rouletteStep, but the result index comes from findOptionIndex, so an unmatched result_id
     * targets option 0 instead of throwing. With the 396-wide strip, cards are 56 wide on a
     * 63-pixel pitch, and slots from base minus 7 to base plus 7 are visited.
     */
    private static void renderRoulette(MatrixStack ms, ShinobiFixedGuiTransform transform, int x, int y, int w, int h,
                                       double progress, int accent) {
        ListNBT options = active.func_150295_c("options", TAG_COMPOUND);
        // With no options there is nothing to spin, so only the in-progress text is drawn.
        if (options.isEmpty()) {
            ShinobiUi.drawCentered(ms, scanningText(active.func_74779_i("type")), x + w / 2, y + h / 2 - 4, accent);
            return;
        }

        int resultIndex = findOptionIndex(options, active.func_74779_i("result_id"));
        long seed = active.func_74763_f("seed");
        int cycleCount = 5 + (int) Math.round(seeded(seed, 304) * 3.0);
        double targetStep = resultIndex;
        double startStep = targetStep - cycleCount * options.size() - seeded(seed, 305) * options.size();
        double currentStep = startStep + (targetStep - startStep) * easeOutCubic(progress);
        int baseSlot = (int) Math.floor(currentStep);
        int centerX = x + w / 2;
        int cardW = Math.max(48, Math.min(58, w / 7));
        int pitch = cardW + 7;
        int first = baseSlot - (w / pitch) / 2 - 4;
        int last = baseSlot + (w / pitch) / 2 + 4;

        for (int slot = first; slot <= last; slot++) {
            int optionIndex = Math.floorMod(slot, options.size());
            CompoundNBT option = options.func_150305_b(optionIndex);
            double delta = slot - currentStep;
            int cx = centerX + (int) Math.round(delta * pitch) - cardW / 2;
            if (cx + cardW < x || cx > x + w) {
                continue;
            }

            int color = rarityColor(option.func_74779_i("rarity"), true);
            boolean centered = Math.abs(delta) < 0.48;
            boolean winner = progress >= 0.96 && option.func_74779_i("id").equals(active.func_74779_i("result_id")) && centered;
            int cardAlpha = centered ? 230 : 175;
            AbstractGui.func_238467_a_(ms, cx, y, cx + cardW, y + h, withAlpha(0xFF060A10, cardAlpha));
            ShinobiUi.drawBorder(ms, cx, y, cardW, h, winner ? accent : color);
            renderOptionIcon(ms, transform, option.func_74779_i("icon"), cx + cardW / 2 - 9, y + 7, 18, color);
            ShinobiUi.drawCenteredFittedInBox(ms, option.func_74779_i("display"), cx + 3, y + h - 19,
                    cardW - 6, 15, 0.45f, 0.29f, winner ? accent : color);
            if (winner) {
                int pulse = 1 + (int) Math.round(seeded(seed, 501) * 1.0);
                ShinobiUi.drawBorder(ms, cx - pulse, y - pulse, cardW + pulse * 2, h + pulse * 2, withAlpha(accent, 230));
            }
        }

        AbstractGui.func_238467_a_(ms, centerX - 1, y - 5, centerX + 1, y + h + 5, withAlpha(accent, 220));
        AbstractGui.func_238467_a_(ms, centerX - 6, y - 6, centerX + 7, y - 3, withAlpha(accent, 230));
        AbstractGui.func_238467_a_(ms, centerX - 6, y + h + 3, centerX + 7, y + h + 6, withAlpha(accent, 230));
    }

    /**
     * Linear search by id that returns 0 when nothing matches, which keeps the roulette drawable.
     */
    private static int findOptionIndex(ListNBT options, String resultId) {
        for (int i = 0; i < options.size(); i++) {
            if (options.func_150305_b(i).func_74779_i("id").equals(resultId)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Strict variant for color reveals: a missing result is an error rather than a quiet fallback
     * to the first option.
     */
    private static int requireOptionIndex(ListNBT options, String resultId) {
        for (int i = 0; i < options.size(); i++) {
            if (options.func_150305_b(i).func_74779_i("id").equals(resultId)) {
                return i;
            }
        }
        throw new IllegalStateException("Color roll reveal options are missing the authoritative result.");
    }

    /**
     * Tries to draw the item icon. If the renderer returns false or throws a RuntimeException, a
     * dark box with a question mark in the given color is drawn instead, so a failing icon path
     * does not stop the rest of the overlay.
     */
    private static void renderOptionIcon(MatrixStack ms, ShinobiFixedGuiTransform transform, String itemPath, int x, int y, int size, int color) {
        try {
            if (ShinobiItemIconRenderer.renderIconPath(ms, transform, itemPath, x, y, size)) {
                return;
            }
        } catch (RuntimeException ignored) {
        }
        AbstractGui.func_238467_a_(ms, x, y, x + size, y + size, 0xAA05070A);
        ShinobiUi.drawBorder(ms, x, y, size, size, color);
        ShinobiUi.drawCentered(ms, "?", x + size / 2, y + size / 2 - 4, color);
    }

    private static void drawOctagon(MatrixStack ms, int x, int y, int size, int color) {
        int cut = Math.max(3, size / 5);
        AbstractGui.func_238467_a_(ms, x + cut, y, x + size - cut, y + 1, color);
        AbstractGui.func_238467_a_(ms, x + cut, y + size - 1, x + size - cut, y + size, color);
        AbstractGui.func_238467_a_(ms, x, y + cut, x + 1, y + size - cut, color);
        AbstractGui.func_238467_a_(ms, x + size - 1, y + cut, x + size, y + size - cut, color);
        AbstractGui.func_238467_a_(ms, x + 1, y + cut - 1, x + cut, y + cut, color);
        AbstractGui.func_238467_a_(ms, x + size - cut, y + cut - 1, x + size - 1, y + cut, color);
        AbstractGui.func_238467_a_(ms, x + 1, y + size - cut, x + cut, y + size - cut + 1, color);
        AbstractGui.func_238467_a_(ms, x + size - cut, y + size - cut, x + size - 1, y + size - cut + 1, color);
    }

    /**
     * finalReveal receives outcomeVisible from renderOverlay. Unknown types fall back to ROLL
     * RESULT, and the clan and starter_nature titles never change.
     */
    private static String title(String type, boolean success, boolean finalReveal) {
        if ("dna_identify".equals(type)) {
            return finalReveal ? "DNA DECODED" : "DNA DECODE";
        }
        if ("dna_injection".equals(type)) {
            if (!finalReveal) {
                return "DNA INJECTION";
            }
            return success ? "DNA STABILIZED" : "DNA REJECTED";
        }
        if ("dna_recombine".equals(type)) {
            return finalReveal ? "DNA SYNTHESIZED" : "DNA RECOMBINE";
        }
        if ("clan".equals(type)) {
            return "CLAN ROLL";
        }
        if ("starter_nature".equals(type)) {
            return "STARTER NATURE";
        }
        if ("engagement_reward_credit".equals(type)) {
            return finalReveal ? "REWARD CREDIT AWARDED" : "REWARD CREDIT ROLL";
        }
        return "ROLL RESULT";
    }

    /**
     * Right-hand header text. For most types it is the upper-cased rarity, which requireReveal has
     * already required to be a non-empty string.
     */
    private static String revealDetail(String type, String rarity, boolean success, boolean finalReveal) {
        if ("dna_identify".equals(type)) {
            return finalReveal ? rarity.toUpperCase(Locale.ROOT) : "DECODING";
        }
        if ("dna_injection".equals(type)) {
            if (!finalReveal) {
                return "COMPATIBILITY";
            }
            return success ? rarity.toUpperCase(Locale.ROOT) : "FAILED";
        }
        if ("dna_recombine".equals(type)) {
            return finalReveal ? "COMPLETE" : "SYNTHESIS";
        }
        if ("engagement_reward_credit".equals(type)) {
            return finalReveal ? "CREDIT AWARDED" : "ROLLING";
        }
        return rarity.toUpperCase(Locale.ROOT);
    }

    private static String scanningText(String type) {
        if ("dna_identify".equals(type)) {
            return "Decoding sample...";
        }
        if ("dna_injection".equals(type)) {
            return "Testing compatibility...";
        }
        if ("dna_recombine".equals(type)) {
            return "Recombining samples...";
        }
        return "Rolling...";
    }

    /**
     * Accent for a rarity, matched by substring after lower-casing and checked from highest tier
     * down, so a label such as "Legendary Plus" still takes the legendary color. A false success
     * overrides rarity, and null or unmatched values get the fallback color.
     */
    private static int rarityColor(String rarity, boolean success) {
        if (!success) {
            return 0xFFBA3434;
        }
        String key = rarity == null ? "" : rarity.toLowerCase(Locale.ROOT);
        if (key.contains("unique")) {
            return 0xFFFF7A1F;
        }
        if (key.contains("mythic")) {
            return 0xFFFF65E8;
        }
        if (key.contains("legendary")) {
            return 0xFFE8C100;
        }
        if (key.contains("epic")) {
            return 0xFFB777FF;
        }
        if (key.contains("uncommon")) {
            return 0xFF34BA48;
        }
        if (key.contains("rare")) {
            return 0xFF38B6FF;
        }
        return 0xFFB6BCC4;
    }

    /**
     * Same substring matching as rarityColor, giving values from 1 to 6; uncommon and rare share
     * power 2.
     */
    private static int rarityPower(String rarity) {
        String key = rarity == null ? "" : rarity.toLowerCase(Locale.ROOT);
        if (key.contains("unique")) {
            return 6;
        }
        if (key.contains("mythic")) {
            return 5;
        }
        if (key.contains("legendary")) {
            return 4;
        }
        if (key.contains("epic")) {
            return 3;
        }
        if (key.contains("uncommon")) {
            return 2;
        }
        if (key.contains("rare")) {
            return 2;
        }
        return 1;
    }

    /**
     * Reads a percent as a double under key. If that key is absent, it tries the matching _bps key
     * as an integer divided by 100. It returns 0 when neither is present or when the key is null
     * or empty.
     */
    private static double getPercent(CompoundNBT tag, String key) {
        if (tag == null || key == null || key.isEmpty()) {
            return 0.0;
        }
        if (tag.func_74764_b(key)) {
            return tag.func_74769_h(key);
        }

        // Older payloads carry basis points instead of percent.
        String legacyBpsKey = key.replace("_percent", "_bps");
        // For example, chance_bps 1250 becomes 12.5 percent.
        return tag.func_74764_b(legacyBpsKey) ? tag.func_74762_e(legacyBpsKey) / 100.0 : 0.0;
    }

    /**
     * Single gate for every reveal. Null throws; otherwise validation runs on the tag returned by
     * func_74737_b, and that tag, not the argument, is what gets shown. Color and engagement
     * credit types get exact-schema checks. The five other known types need their listed fields
     * with the right tag types, and any other type is rejected.
     */
    private static CompoundNBT requireReveal(CompoundNBT reveal) {
        if (reveal == null) {
            throw new IllegalArgumentException("Roll reveal overlay requires a payload.");
        }
        CompoundNBT copy = reveal.func_74737_b();
        String type = requiredString(copy, "type", "roll reveal overlay");
        if (isColorRevealType(type)) {
            return requireColorReveal(copy, type);
        }
        if ("engagement_reward_credit".equals(type)) {
            return requireEngagementCreditReveal(copy);
        }
        if (!"starter_nature".equals(type)
                && !"clan".equals(type)
                && !"dna_identify".equals(type)
                && !"dna_injection".equals(type)
                && !"dna_recombine".equals(type)) {
            throw new IllegalStateException("Roll reveal overlay references unknown type '" + type + "'.");
        }

        // Each required check throws IllegalStateException on a missing, wrongly typed or empty
        // field.
        requiredString(copy, "result_id", "roll reveal overlay");
        requiredString(copy, "display", "roll reveal overlay");
        requiredString(copy, "rarity", "roll reveal overlay");
        requiredString(copy, "icon", "roll reveal overlay");
        requiredBoolean(copy, "success", "roll reveal overlay");
        requiredLong(copy, "seed", "roll reveal overlay");
        // duration_ticks only has to be positive here; the 1200 ms floor in isActive still
        // stretches short values.
        requiredPositiveInt(copy, "duration_ticks", "roll reveal overlay");
        getPercent(copy, "chance_percent");
        requireOptions(copy, "roll reveal overlay");
        // Clan rolls must also carry branch fields, and recombine rolls must carry source fields
        // and a positive source_amount.
        if ("clan".equals(type)) {
            requiredString(copy, "branch_id", "roll reveal overlay");
            requiredString(copy, "branch_display", "roll reveal overlay");
            requiredString(copy, "branch_icon", "roll reveal overlay");
            getPercent(copy, "branch_chance_percent");
        }
        if ("dna_recombine".equals(type)) {
            requiredString(copy, "source_display", "roll reveal overlay");
            requiredString(copy, "source_icon", "roll reveal overlay");
            requiredPositiveInt(copy, "source_amount", "roll reveal overlay");
        }
        return copy;
    }

    /**
     * Exact schema for engagement credits: the top-level key set must match exactly and the
     * transaction id must be a canonical UUID. The result must be dna or clan, success must be
     * true, and the duration must be 24 to 60 ticks, that is 1.2 to 3 seconds. The options list
     * must hold exactly two compound entries with fixed contents, and the top-level presentation
     * must repeat the winning option.
     */
    private static CompoundNBT requireEngagementCreditReveal(CompoundNBT copy) {
        String source = "engagement reward credit reveal";
        Set<String> expectedKeys = new HashSet<>(Arrays.asList(
                "type", "economy_transaction_id", "result_id", "display", "rarity", "icon",
                "success", "seed", "duration_ticks", "options"));
        if (!expectedKeys.equals(copy.func_150296_c())) {
            throw new IllegalStateException(source + " has missing or unexpected top-level fields.");
        }
        requiredCanonicalUuid(copy, "economy_transaction_id", source);
        String resultId = requiredBoundedString(copy, "result_id", source, 16);
        if (!"dna".equals(resultId) && !"clan".equals(resultId)) {
            throw new IllegalStateException(source + " has an unknown authoritative result.");
        }
        if (!requiredBoolean(copy, "success", source)) {
            throw new IllegalStateException(source + " must be successful.");
        }
        requiredLong(copy, "seed", source);
        int duration = requiredPositiveInt(copy, "duration_ticks", source);
        if (duration < 24 || duration > 60) {
            throw new IllegalStateException(source + " duration must remain between 24 and 60 ticks.");
        }
        if (!copy.func_150297_b("options", TAG_LIST)) {
            throw new IllegalStateException(source + " is missing options.");
        }
        ListNBT options = copy.func_150295_c("options", TAG_COMPOUND);
        // func_230528_d__ is compared with TAG_COMPOUND, so the list elements must be compounds as
        // well as the count being two.
        if (options.size() != 2 || options.func_230528_d__() != TAG_COMPOUND) {
            throw new IllegalStateException(source + " must contain exactly two credit options.");
        }
        requireEngagementCreditOption(options.func_150305_b(0), "dna", "Unidentified DNA Credit",
                "Common", "textures/items/iceeramendnabottlebase.png", source);
        requireEngagementCreditOption(options.func_150305_b(1), "clan", "Clan Reroll Credit",
                "Rare", "textures/items/iceeramenrandomclan.png", source);
        // dna maps to the first option and clan to the second, matching the fixed order checked
        // just above.
        CompoundNBT winner = "dna".equals(resultId) ? options.func_150305_b(0) : options.func_150305_b(1);
        if (!winner.func_74779_i("display").equals(copy.func_74779_i("display"))
                || !winner.func_74779_i("rarity").equals(copy.func_74779_i("rarity"))
                || !winner.func_74779_i("icon").equals(copy.func_74779_i("icon"))) {
            throw new IllegalStateException(source + " presentation does not match its authoritative result.");
        }
        return copy;
    }

    /**
     * An option passes only when it has exactly these four keys and each one equals the expected
     * constant.
     */
    private static void requireEngagementCreditOption(CompoundNBT option, String id, String display,
                                                      String rarity, String icon, String source) {
        Set<String> expectedKeys = new HashSet<>(Arrays.asList("id", "display", "rarity", "icon"));
        if (option == null || !expectedKeys.equals(option.func_150296_c())
                || !id.equals(option.func_74779_i("id"))
                || !display.equals(option.func_74779_i("display"))
                || !rarity.equals(option.func_74779_i("rarity"))
                || !icon.equals(option.func_74779_i("icon"))) {
            throw new IllegalStateException(source + " contains a forged credit option.");
        }
    }

    /**
     * Package-private hook so tests in the same package can run validation without touching
     * overlay state.
     */
    static CompoundNBT requireRevealForTest(CompoundNBT reveal) {
        return requireReveal(reveal);
    }

    /**
     * Exact schema for color reveals: the exact key set, two canonical UUIDs, strings of at most
     * 64 characters, colors within 24 bits, a result that differs from the stored color, no
     * override flag on Susanoo, and a duration of 24 to 60 ticks. The options are then checked
     * against the chakra catalogue or against the Susanoo id rules.
     */
    private static CompoundNBT requireColorReveal(CompoundNBT copy, String type) {
        String source = "color roll reveal overlay";
        Set<String> expectedKeys = new HashSet<>(Arrays.asList(
                "type", "request_id", "economy_transaction_id", "before_id", "before_rgb",
                "result_id", "result_rgb", "display", "override_active", "seed", "duration_ticks", "options"));
        if (!expectedKeys.equals(copy.func_150296_c())) {
            throw new IllegalStateException(source + " has missing or unexpected top-level fields.");
        }
        requiredCanonicalUuid(copy, "request_id", source);
        requiredCanonicalUuid(copy, "economy_transaction_id", source);
        String beforeId = requiredBoundedString(copy, "before_id", source, 64);
        String resultId = requiredBoundedString(copy, "result_id", source, 64);
        String display = requiredBoundedString(copy, "display", source, 64);
        int beforeRgb = requiredRgb(copy, "before_rgb", source);
        int resultRgb = requiredRgb(copy, "result_rgb", source);
        // Compares packed RGB values, so a result that lands on the same color under another id is
        // still rejected.
        if (beforeRgb == resultRgb) {
            throw new IllegalStateException(source + " result must differ from the stored color.");
        }
        boolean overrideActive = requiredBoolean(copy, "override_active", source);
        if ("susanoo_color".equals(type) && overrideActive) {
            throw new IllegalStateException(source + " cannot apply a Chakra override flag to a Susanoo reveal.");
        }
        requiredLong(copy, "seed", source);
        int duration = requiredPositiveInt(copy, "duration_ticks", source);
        if (duration < 24 || duration > 60) {
            throw new IllegalStateException(source + " duration must remain between 24 and 60 ticks.");
        }
        if (!copy.func_150297_b("options", TAG_LIST)) {
            throw new IllegalStateException(source + " is missing options list.");
        }
        ListNBT options = copy.func_150295_c("options", TAG_COMPOUND);
        if ("chakra_color".equals(type)) {
            requireChakraColorOptions(options, beforeId, beforeRgb, resultId, resultRgb, display, source);
        } else {
            requireSusanooColorOptions(options, beforeId, beforeRgb, resultId, resultRgb, display, source);
        }
        return copy;
    }

    /**
     * Chakra options must be exactly the paid reroll candidates for the before color. The before
     * and result ids must be known and their masked UI colors must match the payload. The result
     * must also be in the assignment pool with a matching display name. Each option must be a
     * known, unrepeated candidate with matching name and color, and exactly one option may be the
     * result.
     */
    private static void requireChakraColorOptions(ListNBT options, String beforeId, int beforeRgb,
                                                  String resultId, int resultRgb, String resultDisplay,
                                                  String source) {
        ChakraColor before = ChakraColor.findById(beforeId);
        if (before == null || (before.getUiColor() & 0xFFFFFF) != beforeRgb) {
            throw new IllegalStateException(source + " has an invalid authoritative before Chakra color.");
        }
        ChakraColor result = ChakraColor.findById(resultId);
        List<ChakraColor> pool = ChakraColorService.getAssignmentPool();
        if (result == null || !pool.contains(result)
                || (result.getUiColor() & 0xFFFFFF) != resultRgb
                || !result.getDisplayName().equals(resultDisplay)) {
            throw new IllegalStateException(source + " has an invalid authoritative Chakra result.");
        }
        List<ChakraColor> candidates = ChakraColorService.getPaidRerollCandidates(before);
        if (options.size() != candidates.size()) {
            throw new IllegalStateException(source + " has the wrong Chakra option count.");
        }
        Set<String> expectedIds = new HashSet<>();
        for (ChakraColor candidate : candidates) {
            expectedIds.add(candidate.getId());
        }
        Set<String> seenIds = new HashSet<>();
        int resultCount = 0;
        for (int index = 0; index < options.size(); index++) {
            CompoundNBT option = requireExactColorOption(options.func_150305_b(index), source + " option " + index);
            String id = option.func_74779_i("id");
            ChakraColor color = ChakraColor.findById(id);
            if (color == null || !expectedIds.contains(id) || !seenIds.add(id)
                    || !color.getDisplayName().equals(option.func_74779_i("display"))
                    || (color.getUiColor() & 0xFFFFFF) != option.func_74762_e("color_rgb")) {
                throw new IllegalStateException(source + " has a duplicate, unknown, or forged Chakra option.");
            }
            if (resultId.equals(id)) {
                resultCount++;
            }
        }
        if (!seenIds.equals(expectedIds) || resultCount != 1) {
            throw new IllegalStateException(source + " options do not contain the exact Chakra alternatives and winner.");
        }
    }

    /**
     * Susanoo colors have no catalogue, so an id is the color's own hex form: 0x3A7BFF must appear
     * as #3A7BFF. Before and result ids must match their RGB values, and the result display must
     * equal its id and pass isVibrantPackedRgb. Between 4 and 32 options are allowed, each with a
     * unique id and a unique color passing that check. Exactly one option must match the result by
     * both id and RGB.
     */
    private static void requireSusanooColorOptions(ListNBT options, String beforeId, int beforeRgb,
                                                   String resultId, int resultRgb, String resultDisplay,
                                                   String source) {
        if (!formatRgb(beforeRgb).equals(beforeId)
                || !formatRgb(resultRgb).equals(resultId)
                || !resultId.equals(resultDisplay)
                || !SusanooColorValue.isVibrantPackedRgb(resultRgb)) {
            throw new IllegalStateException(source + " has a Susanoo id that does not match its RGB value.");
        }
        if (options.size() < 4 || options.size() > 32) {
            throw new IllegalStateException(source + " Susanoo option count must be between 4 and 32.");
        }
        Set<String> seenIds = new HashSet<>();
        Set<Integer> seenColors = new HashSet<>();
        int resultCount = 0;
        for (int index = 0; index < options.size(); index++) {
            CompoundNBT option = requireExactColorOption(options.func_150305_b(index), source + " option " + index);
            String id = option.func_74779_i("id");
            int rgb = option.func_74762_e("color_rgb");
            if (!formatRgb(rgb).equals(id) || !seenIds.add(id) || !id.equals(option.func_74779_i("display"))
                    || !SusanooColorValue.isVibrantPackedRgb(rgb) || !seenColors.add(rgb)) {
                throw new IllegalStateException(source + " has a duplicate or forged Susanoo option.");
            }
            if (resultId.equals(id) && resultRgb == rgb) {
                resultCount++;
            }
        }
        if (resultCount != 1) {
            throw new IllegalStateException(source + " options must contain the authoritative Susanoo result exactly once.");
        }
    }

    /**
     * An option must have exactly id, display and color_rgb, with strings of at most 64 characters
     * and an int color inside 24 bits.
     */
    private static CompoundNBT requireExactColorOption(CompoundNBT option, String source) {
        Set<String> expectedKeys = new HashSet<>(Arrays.asList("id", "display", "color_rgb"));
        if (option == null || !expectedKeys.equals(option.func_150296_c())) {
            throw new IllegalStateException(source + " has missing or unexpected fields.");
        }
        requiredBoundedString(option, "id", source, 64);
        requiredBoundedString(option, "display", source, 64);
        requiredRgb(option, "color_rgb", source);
        return option;
    }

    /**
     * Caps the length at 36, then accepts only text identical to what UUID.toString returns for
     * the parsed value, so upper-case or unpadded forms fail. The UUID built from two zero longs
     * is also refused.
     */
    private static String requiredCanonicalUuid(CompoundNBT tag, String key, String source) {
        String raw = requiredBoundedString(tag, key, source, 36);
        String canonical;
        try {
            canonical = UUID.fromString(raw).toString();
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException(source + " has invalid UUID field '" + key + "'.", exception);
        }
        if (!canonical.equals(raw)) {
            throw new IllegalStateException(source + " UUID field '" + key + "' is not canonical.");
        }
        if (new UUID(0L, 0L).toString().equals(canonical)) {
            throw new IllegalStateException(source + " UUID field '" + key + "' cannot be the all-zero UUID.");
        }
        return canonical;
    }

    /**
     * Needs an int tag from 0 to 0xFFFFFF, so a value with an alpha byte or a negative value
     * fails.
     */
    private static int requiredRgb(CompoundNBT tag, String key, String source) {
        if (tag == null || !tag.func_150297_b(key, TAG_INT)) {
            throw new IllegalStateException(source + " is missing integer RGB field '" + key + "'.");
        }
        int rgb = tag.func_74762_e(key);
        if (rgb < 0 || rgb > 0xFFFFFF) {
            throw new IllegalStateException(source + " RGB field '" + key + "' is outside #000000-#FFFFFF.");
        }
        return rgb;
    }

    /**
     * Applies the non-empty string check first, then the length cap.
     */
    private static String requiredBoundedString(CompoundNBT tag, String key, String source, int maxLength) {
        String value = requiredString(tag, key, source);
        if (value.length() > maxLength) {
            throw new IllegalStateException(source + " string field '" + key + "' exceeds " + maxLength + " characters.");
        }
        return value;
    }

    /**
     * Non-color reveals need a non-empty options list whose entries each carry non-empty id,
     * display, rarity and icon strings.
     */
    private static void requireOptions(CompoundNBT tag, String source) {
        if (!tag.func_150297_b("options", TAG_LIST)) {
            throw new IllegalStateException(source + " is missing options list.");
        }
        ListNBT options = tag.func_150295_c("options", TAG_COMPOUND);
        if (options.isEmpty()) {
            throw new IllegalStateException(source + " options list cannot be empty.");
        }
        String resultId = tag.func_74779_i("result_id");
        for (int index = 0; index < options.size(); index++) {
            CompoundNBT option = options.func_150305_b(index);
            requiredString(option, "id", source + " option " + index);
            requiredString(option, "display", source + " option " + index);
            requiredString(option, "rarity", source + " option " + index);
            requiredString(option, "icon", source + " option " + index);
            getPercent(option, "chance_percent");
        }
        findOptionIndex(options, resultId);
    }

    /**
     * Needs a byte tag holding exactly 0 or 1; any other byte is rejected instead of being read as
     * true.
     */
    private static boolean requiredBoolean(CompoundNBT tag, String key, String source) {
        if (tag == null || !tag.func_150297_b(key, TAG_BYTE)) {
            throw new IllegalStateException(source + " is missing boolean field '" + key + "'.");
        }
        byte raw = tag.func_74771_c(key);
        if (raw != 0 && raw != 1) {
            throw new IllegalStateException(source + " has invalid boolean field '" + key + "'.");
        }
        return raw == 1;
    }

    /**
     * Checks only the tag type; any long value is accepted.
     */
    private static long requiredLong(CompoundNBT tag, String key, String source) {
        if (tag == null || !tag.func_150297_b(key, TAG_LONG)) {
            throw new IllegalStateException(source + " is missing long field '" + key + "'.");
        }
        return tag.func_74763_f(key);
    }

    /**
     * Needs an int tag greater than zero.
     */
    private static int requiredPositiveInt(CompoundNBT tag, String key, String source) {
        if (tag == null || !tag.func_150297_b(key, TAG_INT)) {
            throw new IllegalStateException(source + " is missing integer field '" + key + "'.");
        }
        int value = tag.func_74762_e(key);
        if (value <= 0) {
            throw new IllegalStateException(source + " field '" + key + "' must be positive: " + value);
        }
        return value;
    }

    /**
     * Needs a string tag with a non-empty value; a value stored under another tag type counts as
     * missing.
     */
    private static String requiredString(CompoundNBT tag, String key, String source) {
        if (tag == null || !tag.func_150297_b(key, TAG_STRING)) {
            throw new IllegalStateException(source + " is missing string field '" + key + "'.");
        }
        String value = tag.func_74779_i(key);
        if (value.isEmpty()) {
            throw new IllegalStateException(source + " has empty string field '" + key + "'.");
        }
        return value;
    }

    /**
     * Two decimals in the root locale, so the separator is always a dot: 12.5 gives 12.50%.
     */
    private static String formatPercent(double percent) {
        return String.format(Locale.ROOT, "%.2f%%", percent);
    }

    /**
     * Clamped smooth ease: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static double smoothstep(double value) {
        double clamped = clamp(value, 0.0, 1.0);
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    /**
     * Linear blend of all four ARGB channels, with t clamped to 0..1. Blending 0xFF000000 to
     * 0xFFFFFFFF at 0.5 rounds each color channel from 127.5 to 128, giving 0xFF808080.
     */
    private static int mixColor(int fromColor, int toColor, double t) {
        double clamped = clamp(t, 0.0, 1.0);
        int aa = fromColor >>> 24 & 0xFF;
        int ar = fromColor >>> 16 & 0xFF;
        int ag = fromColor >>> 8 & 0xFF;
        int ab = fromColor & 0xFF;
        int ba = toColor >>> 24 & 0xFF;
        int br = toColor >>> 16 & 0xFF;
        int bg = toColor >>> 8 & 0xFF;
        int bb = toColor & 0xFF;
        int na = (int) Math.round(aa + (ba - aa) * clamped);
        int nr = (int) Math.round(ar + (br - ar) * clamped);
        int ng = (int) Math.round(ag + (bg - ag) * clamped);
        int nb = (int) Math.round(ab + (bb - ab) * clamped);
        return na << 24 | nr << 16 | ng << 8 | nb;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Fractional part measured toward negative infinity: fract(-0.25) is 0.75, which keeps wrapped
     * positions inside their span.
     */
    private static double fract(double value) {
        return value - Math.floor(value);
    }

    /**
     * Fast start and slow settle: 0.5 gives 0.875, and 0.96 gives 0.999936.
     */
    private static double easeOutCubic(double value) {
        double clamped = clamp(value, 0.0, 1.0);
        double inverse = 1.0 - clamped;
        return 1.0 - inverse * inverse * inverse;
    }

    // Deterministic hash of seed and salt mapped to [0, 1].
    private static double seeded(long seed, int salt) {
        // The salt is spread by a multiply before the shift and multiply rounds, so neighbouring
        // salts give unrelated values. Only the low 16 bits are kept, so results move in steps of
        // 1/65535 and reach exactly 1.0 when all 16 bits are set.
        long value = seed ^ ((long) salt * -7046029254386353131L);
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        value ^= value >>> 33;
        return (value & 0xFFFFL) / 65535.0;
    }

    /**
     * Replaces the alpha byte after clamping alpha to 0..255: withAlpha(c, 300) is opaque and
     * withAlpha(c, -4) is fully transparent.
     */
    private static int withAlpha(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }
}
