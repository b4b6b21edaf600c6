/*
 * Draws up to three stacked mission tracker panels (story, clan and one regular mission) on the
 * HUD after the full overlay has rendered, lined up with the chat panel's left edge. render reads
 * the client menu snapshot and decides which sections are active or ready to claim. Inside the
 * chat design-space callback it stacks each panel below the one before, using the height
 * renderTracker returns plus a 6-pixel gap. The vertical anchor comes from getTrackerY, which
 * follows the chat panel and the mining alert lane and eases upward moves using static state kept
 * between frames.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.client.chat.IceeramenChatGui;
import net.mcreator.iceeramen.systems.progression.ClanMissionRetryDisplay;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class ShinobiMissionTrackerOverlay {
   private static final int BOX_W = 281;
   private static final int PAD = 12;
   private static final int EDGE_MARGIN = 4;
   private static final int CHAT_GAP = 8;
   private static final long POSITION_ANIMATION_UP_MS = 220L;
   private static final float TITLE_SCALE = 0.72F;
   private static final float BODY_SCALE = 0.624F;
   private static final int BODY_LINE_HEIGHT = 11;
   /**
    * animatedY, lastPositionUpdateMs and positionInitialized are read and written only by
    * animateTrackerY and persist across frames; until the first call, animatedY is meaningless.
    */
   private static float animatedY = 0.0F;
   private static long lastPositionUpdateMs = 0L;
   private static boolean positionInitialized = false;

   private ShinobiMissionTrackerOverlay() {
   }

   @SubscribeEvent(priority = EventPriority.LOW)
   public static void render(RenderGameOverlayEvent.Post event) {
      // Only the ALL overlay pass draws, so the panels appear once per frame, and nothing is shown
      // before the client holds a menu snapshot.
      if (event.getType() == RenderGameOverlayEvent.ElementType.ALL && IceeMenuClientState.hasSnapshot()) {
         Minecraft minecraft = Minecraft.func_71410_x();
         // Skips drawing when there is no player, or when the options flag checked here is set.
         if (minecraft != null && minecraft.field_71439_g != null && !minecraft.field_71474_y.field_74319_N) {
            CompoundNBT storyEntry = IceeMenuClientState.getStory().func_74775_l("tracker");
            boolean showStory = storyEntry.func_74767_n("active");
            CompoundNBT clanEntry = IceeMenuClientState.getClanMissions().func_74775_l("tracker");
            // Clan entries mark readiness with "complete_ready", regular missions with
            // "completeReady"; renderTracker accepts either key.
            boolean showClan = clanEntry.func_74767_n("active") || clanEntry.func_74767_n("complete_ready");
            CompoundNBT missionEntry = trackedMissionEntry(IceeMenuClientState.getMissions());
            boolean showMission = !missionEntry.isEmpty() && (missionEntry.func_74767_n("active") || missionEntry.func_74767_n("completeReady"));
            if (!showStory && !showClan && !showMission) {
               return;
            }

            // Sections that are not shown get an empty compound, so the callback only reads
            // entries its matching render flag allows.
            CompoundNBT trackerStoryEntry = showStory ? storyEntry.func_74737_b() : new CompoundNBT();
            CompoundNBT trackerClanEntry = showClan ? clanEntry.func_74737_b() : new CompoundNBT();
            CompoundNBT trackerMissionEntry = showMission ? missionEntry.func_74737_b() : new CompoundNBT();
            boolean renderStory = showStory;
            boolean renderClan = showClan;
            boolean renderMission = showMission;
            MatrixStack ms = event.getMatrixStack();
            // The position is computed inside the callback, so X and Y are taken in the chat
            // design space; each shown panel pushes the next one down by its height plus 6.
            IceeramenChatGui.renderInChatDesignSpace(ms, minecraft, () -> {
               int x = getTrackerX();
               int y = getTrackerY(minecraft);
               int offset = 0;
               if (renderStory) {
                  offset += renderTracker(ms, x, y + offset, trackerStoryEntry) + 6;
               }

               if (renderClan) {
                  offset += renderTracker(ms, x, y + offset, trackerClanEntry) + 6;
               }

               if (renderMission) {
                  renderTracker(ms, x, y + offset, trackerMissionEntry);
               }

            });
         }

      }
   }

   private static CompoundNBT trackedMissionEntry(CompoundNBT missions) {
      if (missions != null && !missions.isEmpty()) {
         String missionId = missions.func_74779_i("tracked_mission_id");
         if (missionId.isEmpty()) {
            missionId = missions.func_74779_i("active_mission_id");
         }

         if (missionId.isEmpty()) {
            missionId = firstActiveMissionId(missions);
         }

         CompoundNBT entry = missionId.isEmpty() ? new CompoundNBT() : missions.func_74775_l(missionId);
         if (entry.isEmpty()) {
            entry = firstActiveMissionEntry(missions);
         }

         return entry;
      } else {
         return new CompoundNBT();
      }
   }

   private static int getTrackerX() {
      return IceeramenChatGui.getChatPanelX();
   }

   /**
    * With the chat HUD hidden, the tracker sits at the chat panel's own Y. Otherwise it sits 8
    * below the chat bottom, but never above 4. A visible mining alert lane can push it further
    * down, never up.
    */
   private static int getTrackerY(Minecraft minecraft) {
      int targetY;
      if (!IceeramenChatGui.isChatHudVisible(minecraft)) {
         targetY = IceeramenChatGui.getChatPanelY();
      } else {
         targetY = Math.max(4, IceeramenChatGui.getChatPanelBottom(minecraft) + 8);
      }

      long now = System.currentTimeMillis();
      if (MiningFacilityAlertOverlay.hasCompactLaneContent(minecraft, now)) {
         targetY = Math.max(targetY, MiningFacilityAlertOverlay.getCompactLaneBottom(minecraft, now) + 8);
      }

      return Math.round(animateTrackerY(targetY));
   }

   // Moves down instantly; moving up is eased over the animation window.
   private static float animateTrackerY(int targetY) {
      long now = System.currentTimeMillis();
      if (!positionInitialized) {
         animatedY = (float)targetY;
         lastPositionUpdateMs = now;
         positionInitialized = true;
         return animatedY;
      } else if ((float)targetY > animatedY) {
         animatedY = (float)targetY;
         lastPositionUpdateMs = now;
         return animatedY;
      } else {
         long animationMs = 220L;
         long elapsed = Math.max(0L, Math.min(animationMs, now - lastPositionUpdateMs));
         lastPositionUpdateMs = now;
         if (Math.abs(animatedY - (float)targetY) <= 0.35F) {
            animatedY = (float)targetY;
            return animatedY;
         } else {
            float step = MathHelper.func_76131_a((float)elapsed / (float)animationMs, 0.0F, 1.0F);
            float eased = 1.0F - (1.0F - step) * (1.0F - step) * (1.0F - step);
            animatedY += ((float)targetY - animatedY) * eased;
            return animatedY;
         }
      }
   }

   /**
    * Returns the panel height so the caller can stack the next panel. The height is 67 plus 11 per
    * description line (one to two), 11 per item row (zero to three), plus 15 when a footer shows.
    * For example, two lines, one item and a footer give 67 + 22 + 11 + 15 = 115.
    */
   private static int renderTracker(MatrixStack ms, int x, int y, CompoundNBT entry) {
      int progress = Math.max(0, entry.func_74762_e("progress"));
      // A missing, zero or negative target reads as 1, so the bar always gets a positive maximum.
      int target = Math.max(1, entry.func_74764_b("target") ? entry.func_74762_e("target") : 1);
      // Auto-readiness defaults to on when the key is absent; an explicit false makes readiness
      // depend only on the completeReady flags.
      boolean autoReady = !entry.func_74764_b("auto_ready") || entry.func_74767_n("auto_ready");
      boolean ready = entry.func_74767_n("completeReady") || entry.func_74767_n("complete_ready") || autoReady && progress >= target;
      int accent = trackerAccent(entry, ready);
      String title = safeText(entry.func_74779_i("title"), "Tracked Mission");
      String description = safeText(entry.func_74779_i("description"), "Complete the tracked mission objective.");
      // The tier label falls back to "stage_label" and then to "Mission".
      String tier = safeText(entry.func_74779_i("tier"), safeText(entry.func_74779_i("stage_label"), "Mission"));
      String category = safeText(entry.func_74779_i("category_label"), "MISSION").toUpperCase(Locale.ROOT);
      String retryText = ClanMissionRetryDisplay.text(entry);
      ListNBT itemRequirements = entry.func_150295_c("item_requirements", 10);
      int itemRequirementCount = Math.min(3, itemRequirements.size());
      // Item missions always show "progress / target items". Otherwise retry text, when present,
      // takes priority over "progress_text", which itself falls back to the clamped "progress /
      // target".
      String progressText = itemRequirementCount > 0
         ? Math.min(progress, target) + " / " + target + " items"
         : (retryText.isEmpty() ? safeText(entry.func_74779_i("progress_text"), Math.min(progress, target) + " / " + target) : retryText);
      String readyText = safeText(entry.func_74779_i("ready_text"), "Ready to claim in Missions");
      String warningText = safeText(entry.func_74779_i("warning_text"), "");
      // Ready entries show the ready text in the footer; others show the warning, and an empty
      // warning drops the footer row and its 15 pixels of height.
      String footerText = ready ? readyText : warningText;
      // 257 is the 281 panel width minus 12 padding on each side; descriptions are cut to two
      // lines with an ellipsis.
      List<String> lines = wrapForScale(description, 257, 0.624F, 2);
      int bodyH = Math.max(1, lines.size()) * 11;
      int requirementH = itemRequirementCount * 11;
      int h = 67 + bodyH + requirementH + (footerText.isEmpty() ? 0 : 15);
      ShinobiUi.drawAccentPanel(ms, x, y, 281, h, accent);
      // Keeps the accent's low 24 bits and ORs in the constant for the remaining high bits,
      // painting a 3-pixel strip on the panel's left edge.
      AbstractGui.func_238467_a_(ms, x + 1, y + 1, x + 4, y + h - 1, -587202560 | accent & 16777215);
      IceeFont.drawString(ms, category, x + 12, y + 8, 0.624F, accent);
      ShinobiUi.drawRightFitted(ms, tier, x + 281 - 12, y + 8, 82, 0.624F, 0.5F, -6642774);
      IceeFont.drawString(ms, trim(title, 257, 0.72F), x + 12, y + 23, 0.72F, ready ? -1523456 : -793929);
      int lineY = y + 40;

      for(String line : lines) {
         IceeFont.drawString(ms, line, x + 12, lineY, 0.624F, -1250068);
         lineY += 11;
      }

      for(int index = 0; index < itemRequirementCount; ++index) {
         CompoundNBT row = itemRequirements.func_150305_b(index);
         int owned = Math.max(0, row.func_74762_e("owned"));
         int required = Math.max(1, row.func_74762_e("required"));
         String itemLine = safeText(row.func_74779_i("display"), safeText(row.func_74779_i("item"), "Unknown Item")) + "  " + owned + " / " + required;
         IceeFont.drawString(ms, trim(itemLine, 257, 0.624F), x + 12, lineY, 0.624F, owned >= required ? -1523456 : -6642774);
         lineY += 11;
      }

      // The bar sits 5 below the last body or item row. Progress text is right-aligned beneath it,
      // and the footer shares that same row on the left, trimmed to 131 so the two do not collide.
      int barY = lineY + 5;
      int barW = 257;
      ShinobiUi.drawBar(ms, x + 12, barY, barW, 8, Math.min(progress, target), target, ready ? -1523456 : -13321656);
      ShinobiUi.drawRightFitted(ms, progressText, x + 281 - 12, barY + 12, 130, 0.624F, 0.5F, !retryText.isEmpty() ? -1546240 : (ready ? -1523456 : -6642774));
      if (!footerText.isEmpty()) {
         IceeFont.drawString(ms, trim(footerText, 131, 0.624F), x + 12, barY + 12, 0.624F, ready ? -1523456 : -1546240);
      }

      return h;
   }

   /**
    * Readiness overrides any "accent" value. Missing or unrecognised names, including the default
    * "chakra", use -13060353.
    */
   private static int trackerAccent(CompoundNBT entry, boolean ready) {
      if (ready) {
         return -1523456;
      } else {
         String accent = safeText(entry.func_74779_i("accent"), "chakra").toLowerCase(Locale.ROOT);
         if ("gold".equals(accent)) {
            return -1523456;
         } else if ("leaf".equals(accent)) {
            return -13321656;
         } else if ("warning".equals(accent)) {
            return -1546240;
         } else {
            return "muted".equals(accent) ? -6642774 : -13060353;
         }
      }
   }

   private static String firstActiveMissionId(CompoundNBT missions) {
      CompoundNBT entry = firstActiveMissionEntry(missions);
      return entry.isEmpty() ? "" : entry.func_74779_i("id");
   }

   /**
    * The "daily" compound is checked first and needs no "id". Other keys are scanned in the
    * compound's own key order and must carry a non-empty "id". An empty or null input gives an
    * empty compound.
    */
   private static CompoundNBT firstActiveMissionEntry(CompoundNBT missions) {
      if (missions != null && !missions.isEmpty()) {
         CompoundNBT daily = missions.func_74775_l("daily");
         if (!daily.isEmpty() && (daily.func_74767_n("active") || daily.func_74767_n("completeReady"))) {
            return daily;
         } else {
            for(String key : missions.func_150296_c()) {
               CompoundNBT entry = missions.func_74775_l(key);
               if (!entry.isEmpty() && !entry.func_74779_i("id").isEmpty() && (entry.func_74767_n("active") || entry.func_74767_n("completeReady"))) {
                  return entry;
               }
            }

            return new CompoundNBT();
         }
      } else {
         return new CompoundNBT();
      }
   }

   /**
    * Greedy word wrap measured at the given scale. When a word does not fit, the pending line is
    * stored and the word starts the next one. A word too wide by itself gets its own trimmed line.
    * Once maxLines is reached, the last line is shortened until it fits with "...". Blank or null
    * text yields one empty line, so callers always get at least one entry.
    */
   private static List<String> wrapForScale(String text, int maxWidth, float scale, int maxLines) {
      ArrayList<String> lines = new ArrayList();
      String[] words = (text == null ? "" : text.trim()).split("\\s+");
      String current = "";
      boolean truncated = false;

      for(String word : words) {
         if (word != null && !word.isEmpty()) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            if (IceeFont.width(candidate, scale) <= maxWidth) {
               current = candidate;
            } else {
               if (!current.isEmpty()) {
                  lines.add(current);
                  current = word;
                  if (lines.size() >= maxLines) {
                     truncated = true;
                     break;
                  }
               } else {
                  lines.add(trim(word, maxWidth, scale));
                  current = "";
                  if (lines.size() >= maxLines) {
                     truncated = true;
                     break;
                  }
               }
            }
         }
      }

      // A leftover partial line that has no room left marks the result as truncated, so the
      // ellipsis shows that words were dropped.
      if (!current.isEmpty() && lines.size() < maxLines) {
         lines.add(current);
      } else if (!current.isEmpty() && lines.size() >= maxLines) {
         truncated = true;
      }

      if (truncated && !lines.isEmpty()) {
         int last = lines.size() - 1;
         String value = (String)lines.get(last);
         String suffix = "...";

         while(value.length() > 1 && IceeFont.width(value + suffix, scale) > maxWidth) {
            value = value.substring(0, value.length() - 1);
         }

         lines.set(last, value + suffix);
      }

      if (lines.isEmpty()) {
         lines.add("");
      }

      return lines;
   }

   /**
    * Drops one trailing character at a time until the text plus "..." fits. It stops at one
    * character, so a very small maxWidth can still return text wider than the limit.
    */
   private static String trim(String text, int maxWidth, float scale) {
      String value = text == null ? "" : text;
      if (IceeFont.width(value, scale) <= maxWidth) {
         return value;
      } else {
         String suffix = "...";

         while(value.length() > 1 && IceeFont.width(value + suffix, scale) > maxWidth) {
            value = value.substring(0, value.length() - 1);
         }

         return value + suffix;
      }
   }

   /**
    * Null or whitespace-only text yields the fallback; other text is returned trimmed.
    */
   private static String safeText(String text, String fallback) {
      String value = text == null ? "" : text.trim();
      return value.isEmpty() ? fallback : value;
   }
}
