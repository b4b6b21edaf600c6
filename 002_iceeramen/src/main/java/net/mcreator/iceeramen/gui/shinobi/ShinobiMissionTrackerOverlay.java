/*
 * Draws up to four stacked progress cards (dungeon wave, story, clan and tracked mission) on the
 * HUD next to the chat panel, reading each card's data from client-side NBT snapshots. On each
 * overlay frame, render works out which cards are visible and asks resolvedTrackerLimit how many
 * may be shown below the compact alert lanes. It then draws them top-down in chat design space,
 * stopping at the first card whose worst-case height would cross the viewport bottom. The vertical
 * position lives in static fields shared by animateTrackerY and resolvedTrackerLimit: moves
 * downward snap, moves upward ease in. renderTracker lays out one card and returns its height,
 * which the caller adds to the offset for the next card.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.client.chat.IceeramenChatGui;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.hud.ScrollHud;
import net.mcreator.iceeramen.systems.progression.ClanMissionRetryDisplay;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class ShinobiMissionTrackerOverlay {
	private static final int BOX_W = 281;
	private static final int PAD = 12;
	private static final int EDGE_MARGIN = 4;
	private static final int CHAT_GAP = 8;
	private static final int TRACKER_STACK_GAP = 6;
	private static final int TRACKER_BASE_H = 67;
	private static final int TRACKER_FOOTER_H = 15;
	private static final int MAX_BODY_LINES = 2;
	private static final int MAX_ITEM_REQUIREMENTS = 3;
	private static final long POSITION_ANIMATION_UP_MS = 220L;
	private static final int BODY_LINE_HEIGHT = 11;
	/**
	 * Worst-case card height used for reservation and fit checks: 67 + 2*11 + 3*11 + 15 = 137,
	 * which is a full body, three requirement rows and a footer.
	 */
	private static final int MAX_TRACKER_H = TRACKER_BASE_H
			+ MAX_BODY_LINES * BODY_LINE_HEIGHT
			+ MAX_ITEM_REQUIREMENTS * BODY_LINE_HEIGHT
			+ TRACKER_FOOTER_H;
	/**
	 * Current animated top of the stack, in chat design units; only animateTrackerY writes it, and
	 * resolvedTrackerLimit reads it to tell whether the stack has settled.
	 */
	private static float animatedY = 0.0F;
	private static long lastPositionUpdateMs = 0L;
	private static boolean positionInitialized = false;
	/**
	 * Starts at -1, before any limit has been resolved; each call replaces it with what
	 * stabilizeGrowingItemLimit returns, so the limit carries over between frames.
	 */
	private static int reservedTrackerLimit = -1;
	// Scale applied to all tracker text drawn through text().
	private static final float TEXT_SCALE = 1.2F;

	private ShinobiMissionTrackerOverlay() {}

		/**
		 * Runs once per frame after the full overlay, at low priority, so it draws after
		 * normal-priority Post listeners.
		 */
		@SubscribeEvent(priority = EventPriority.LOW)
		public static void render(RenderGameOverlayEvent.Post event) {
			// Only the ALL pass is handled; without this check the cards would be drawn once for
			// every overlay element.
			if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || !IceeMenuClientState.hasSnapshot())
				return;

			Minecraft minecraft = Minecraft.func_71410_x();
			// Returns without drawing when there is no client instance or player yet, or when the
			// checked settings flag is set.
			if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71474_y.field_74319_N)
				return;

			// One timestamp is taken per frame so the dungeon wave checks and the limit resolution
			// see the same time.
			long frameNow = CompactAlertLaneFrameClock.now(event);

			CompoundNBT storyTracker = IceeMenuClientState.getStory().func_74775_l("tracker");
			boolean storyVisible = storyTracker.func_74767_n("active");
		CompoundNBT clanTracker = IceeMenuClientState.getClanMissions().func_74775_l("tracker");
		// Clan data uses the snake_case key complete_ready, while mission entries use camelCase
		// completeReady; both spellings are kept as the data provides them.
		boolean clanThreadVisible = clanTracker.func_74767_n("active") || clanTracker.func_74767_n("complete_ready");
		CompoundNBT missionTracker = trackedMissionEntry(IceeMenuClientState.getMissions());
		boolean missionThreadVisible = !missionTracker.isEmpty()
				&& (missionTracker.func_74767_n("active") || missionTracker.func_74767_n("completeReady"));
		boolean dungeonWaveVisible = net.mcreator.iceeramen.gui.scroll.dungeon.DungeonWaveHud
				.visible(frameNow);
		// This is resolved before the early return, so reservedTrackerLimit is updated even on
		// frames that end up drawing nothing.
		int visibleTrackerLimit = resolvedTrackerLimit(minecraft, frameNow);
		if ((!storyVisible && !clanThreadVisible && !missionThreadVisible && !dungeonWaveVisible)
				|| visibleTrackerLimit <= 0)
			return;
		CompoundNBT storyRender = storyVisible ? storyTracker.func_74737_b() : new CompoundNBT();
		CompoundNBT clanRender = clanThreadVisible ? clanTracker.func_74737_b() : new CompoundNBT();
		CompoundNBT missionRender = missionThreadVisible ? missionTracker.func_74737_b() : new CompoundNBT();
		boolean storyRenderVisible = storyVisible;
		boolean clanRenderVisible = clanThreadVisible;
		boolean missionRenderVisible = missionThreadVisible;
		int trackerRenderLimit = visibleTrackerLimit;

		MatrixStack ms = event.getMatrixStack();
		// Draw the trackers in the chat's scaled design space so they scale with the chat.
			IceeramenChatGui.renderInChatDesignSpace(ms, minecraft, () -> {
				int x = getTrackerX();
				int y = getTrackerY(minecraft, frameNow);
				// The bottom edge a card may reach: the scaled 1080 design height minus the edge
				// margin.
				int viewportLimit = chatDesignViewportBottom() - EDGE_MARGIN;
					int offset = 0;
					int rendered = 0;
					// Stack order: dungeon wave, story, clan, mission.
					if (dungeonWaveVisible && rendered < trackerRenderLimit) {
						// The fit check uses the worst-case MAX_TRACKER_H rather than the card's
						// real height, and a failed check returns, so no later card is drawn
						// either.
						if (!trackerFits(y + offset, viewportLimit))
							return;
						offset += net.mcreator.iceeramen.gui.scroll.dungeon.DungeonWaveHud.render(ms, x, y + offset, BOX_W, frameNow)
								+ TRACKER_STACK_GAP;
						rendered++;
					}
					if (storyRenderVisible && rendered < trackerRenderLimit) {
						if (!trackerFits(y + offset, viewportLimit))
							return;
						offset += renderTracker(ms, x, y + offset, storyRender) + TRACKER_STACK_GAP;
						rendered++;
					}
					if (clanRenderVisible && rendered < trackerRenderLimit) {
						if (!trackerFits(y + offset, viewportLimit))
							return;
						offset += renderTracker(ms, x, y + offset, clanRender) + TRACKER_STACK_GAP;
						rendered++;
					}
					if (missionRenderVisible && rendered < trackerRenderLimit) {
						if (!trackerFits(y + offset, viewportLimit))
							return;
						// The last card does not add to offset or rendered, because nothing is
						// stacked after it.
						renderTracker(ms, x, y + offset, missionRender);
					}
				});
			}

	public static int getCompactLaneBottomLimit(Minecraft minecraft) {
		return getCompactLaneBottomLimit(minecraft, System.currentTimeMillis());
	}

	/**
	 * Reserves the worst case for each allowed card, e.g. 2 cards give 2*137 + 1*6 = 280 units,
	 * and passes it with the chat gap to bottomLimit.
	 */
	public static int getCompactLaneBottomLimit(Minecraft minecraft, long nowMs) {
		int visibleTrackerCount = resolvedTrackerLimit(minecraft, nowMs);
		int reservedHeight = visibleTrackerCount <= 0 ? 0
				: visibleTrackerCount * MAX_TRACKER_H + (visibleTrackerCount - 1) * TRACKER_STACK_GAP;
		return CompactAlertLaneLayout.bottomLimit(chatDesignViewportBottom(), reservedHeight, CHAT_GAP);
	}

	/**
	 * Counts visible trackers, then measures the room left under any mining-facility or pasture
	 * alert lane that can draw over the current screen, and asks how many worst-case cards fit
	 * there.
	 */
	private static int visibleTrackerLimit(Minecraft minecraft, long nowMs) {
		int trackerCount = visibleTrackerCount();
		if (trackerCount <= 0)
			return 0;

		int blockingHeight = 0;
		if (minecraft != null && MiningFacilityAlertOverlay.canRenderOverScreen(minecraft.field_71462_r))
			blockingHeight += MiningFacilityAlertOverlay.getPriorityCompactLaneHeight(nowMs);
		if (minecraft != null && PastureAlertOverlay.canRenderOverScreen(minecraft.field_71462_r))
			blockingHeight += PastureAlertOverlay.getPriorityCompactLaneHeight(nowMs);
		// When an alert lane blocks, the space is measured from the compact-alert anchor, even if
		// the chat HUD is hidden.
		int baseY = blockingHeight > 0 ? compactAlertBaseY(minecraft) : baseTrackerY(minecraft);
		// For example, with a bottom of 1080, baseY 400 and no blocking: 1080 - 4 - 400 - 0 - 8 =
		// 668 units are free for stacking.
		int availableHeight = chatDesignViewportBottom() - EDGE_MARGIN - baseY - blockingHeight - CHAT_GAP;
		return CompactAlertLaneLayout.fittingStackItems(availableHeight, MAX_TRACKER_H,
				TRACKER_STACK_GAP, trackerCount);
	}

	/**
	 * The growing limit is stabilized, and the stack counts as non-blocking only before the first
	 * position update or once animatedY is within 0.35 of its base, i.e. no rise is still easing
	 * in.
	 */
	private static int resolvedTrackerLimit(Minecraft minecraft, long nowMs) {
		int desiredLimit = visibleTrackerLimit(minecraft, nowMs);
		boolean neverBlocks = !positionInitialized
				|| Math.abs(animatedY - baseTrackerY(minecraft)) <= 0.35F;
		reservedTrackerLimit = CompactAlertLaneLayout.stabilizeGrowingItemLimit(
				reservedTrackerLimit,
				desiredLimit,
				neverBlocks);
		return reservedTrackerLimit;
	}

	private static boolean trackerFits(int trackerY, int viewportLimit) {
		return CompactAlertLaneLayout.fits(trackerY, MAX_TRACKER_H, 0, viewportLimit);
	}

	private static int chatDesignViewportBottom() {
		// 1080 is the unscaled design height; the chat box scale multiplier converts it into the
		// space used for the trackers.
		return CompactAlertLaneLayout.scaledViewportBottom(1080, IceeramenChatGui.getChatboxScaleMultiplier());
	}

	/**
	 * Applies the same four visibility rules as render, but checks the dungeon wave against the
	 * wall clock instead of the frame timestamp.
	 */
	private static int visibleTrackerCount() {
		if (!IceeMenuClientState.hasSnapshot())
			return 0;
		int count = 0;
		if (net.mcreator.iceeramen.gui.scroll.dungeon.DungeonWaveHud.visible(System.currentTimeMillis()))
			count++;
		CompoundNBT story = IceeMenuClientState.getStory().func_74775_l("tracker");
		if (story.func_74767_n("active"))
			count++;
		CompoundNBT clan = IceeMenuClientState.getClanMissions().func_74775_l("tracker");
		if (clan.func_74767_n("active") || clan.func_74767_n("complete_ready"))
			count++;
		CompoundNBT mission = trackedMissionEntry(IceeMenuClientState.getMissions());
		if (!mission.isEmpty()
				&& (mission.func_74767_n("active") || mission.func_74767_n("completeReady")))
			count++;
		return count;
	}

	/**
	 * Chooses the mission by tracked_mission_id, then active_mission_id, then the id of the first
	 * active entry. If the chosen key gives an empty compound, it falls back to that first active
	 * entry directly.
	 */
	private static CompoundNBT trackedMissionEntry(CompoundNBT missions) {
		if (missions == null || missions.isEmpty())
			return new CompoundNBT();
		String trackedMissionId = missions.func_74779_i("tracked_mission_id");
		if (trackedMissionId.isEmpty())
			trackedMissionId = missions.func_74779_i("active_mission_id");
		if (trackedMissionId.isEmpty())
			trackedMissionId = firstActiveMissionId(missions);
		// firstActiveMissionId returns the entry's own id field, which may differ from the key it
		// is stored under; in that case this lookup is empty and the fallback below applies.
		CompoundNBT entry = trackedMissionId.isEmpty() ? new CompoundNBT() : missions.func_74775_l(trackedMissionId);
		if (entry.isEmpty())
			entry = firstActiveMissionEntry(missions);
		return entry;
	}

	private static int getTrackerX() {
		return IceeramenChatGui.getChatPanelX();
	}

	/**
	 * With the chat HUD hidden the cards sit at the chat panel's own Y; otherwise they go below
	 * the compact-alert anchor.
	 */
	private static int baseTrackerY(Minecraft minecraft) {
		if (!IceeramenChatGui.isChatHudVisible(minecraft))
			return IceeramenChatGui.getChatPanelY();
		return compactAlertBaseY(minecraft);
	}

	/**
	 * Clamped to the edge margin, so an anchor near the top still leaves at least 4 units.
	 */
	private static int compactAlertBaseY(Minecraft minecraft) {
		return Math.max(EDGE_MARGIN,
				IceeramenChatGui.getCompactAlertAnchorBottom(minecraft) + CHAT_GAP);
	}

	// Places the tracker below any visible compact alert lanes, animating toward that position.
	private static int getTrackerY(Minecraft minecraft, long nowMs) {
		int targetY = baseTrackerY(minecraft);
		if (MiningFacilityAlertOverlay.hasCompactLaneContent(minecraft, nowMs))
			targetY = Math.max(targetY,
					MiningFacilityAlertOverlay.getCompactLaneBottom(minecraft, nowMs) + CHAT_GAP);
		if (PastureAlertOverlay.hasCompactLaneContent(minecraft, nowMs))
			targetY = Math.max(targetY,
					PastureAlertOverlay.getCompactLaneBottom(minecraft, nowMs) + CHAT_GAP);
		return Math.round(animateTrackerY(targetY));
	}

	/**
	 * Uses its own wall-clock reading rather than the frame time, and every call moves
	 * lastPositionUpdateMs forward, so elapsed is the gap between frames.
	 */
	private static float animateTrackerY(int targetY) {
		long now = System.currentTimeMillis();
		if (!positionInitialized) {
			animatedY = targetY;
			lastPositionUpdateMs = now;
			positionInitialized = true;
			return animatedY;
		}

		// A larger Y is lower on screen, so moving down snaps at once and never animates.
		if (targetY > animatedY) {
			animatedY = targetY;
			lastPositionUpdateMs = now;
			return animatedY;
		}

		// Elapsed time is clamped to 0..220 ms, so a long pause between frames completes the move
		// in one step.
		long elapsed = Math.max(0L, Math.min(POSITION_ANIMATION_UP_MS, now - lastPositionUpdateMs));
		lastPositionUpdateMs = now;
		// A gap of 0.35 or less snaps to the target, so the easing does not creep forever.
		if (Math.abs(animatedY - targetY) <= 0.35F) {
			animatedY = targetY;
			return animatedY;
		}

		float t = elapsed / (float) POSITION_ANIMATION_UP_MS;
		float progress = MathHelper.func_76131_a(t, 0.0F, 1.0F);
		// Cubic ease-out applied to each frame's step. For example, a 16 ms frame gives t = 0.0727
		// and eased = 1 - 0.9273^3 = 0.203, so a 200 to 100 rise moves to about 179.7.
		float eased = 1.0F - (1.0F - progress) * (1.0F - progress) * (1.0F - progress);
		animatedY += (targetY - animatedY) * eased;
		return animatedY;
	}

		// Converts a card width into text units, so text drawn at TEXT_SCALE stays within that width.
		private static int textUnits(int cardUnits) {
			// For example, 257 card units become floor(257 / 1.2) = 214 text units, and 120 become
			// 100.
			return (int) Math.floor(cardUnits / TEXT_SCALE);
		}

		// Draws text at TEXT_SCALE by scaling the pose around the text origin.
		private static void text(MatrixStack ms, ScrollText.Face face, String s, int x, int y, int rgb) {
			// The push is paired with the pop below, so the translate and scale never leak into
			// later drawing.
			ms.func_227860_a_();
			ms.func_227861_a_(x, y, 0.0D);
			ms.func_227862_a_(TEXT_SCALE, TEXT_SCALE, 1.0F);
			ScrollText.draw(ms, face, s, 0, 0, rgb);
			ms.func_227865_b_();
		}

		// Right-aligned text() at TEXT_SCALE: measures the scaled width so the text's right edge
		// lands at rightX.
		private static void textRight(MatrixStack ms, ScrollText.Face face, String s, int rightX, int y, int rgb) {
			// Width is measured unscaled, then multiplied by TEXT_SCALE and rounded, so it matches
			// the width drawn by text().
			int scaledWidth = Math.round(ScrollText.width(face, s) * TEXT_SCALE);
			text(ms, face, s, rightX - scaledWidth, y, rgb);
		}

		private static void textFit(MatrixStack ms, ScrollText.Face face, String s, int x, int y, int maxW,
				int rgb) {
			text(ms, face, ScrollText.fit(face, s, textUnits(maxW)), x, y, rgb);
		}

		/**
		 * Returns the card's real height, which the caller stacks on; its parts are 67 fixed, 11
		 * per body line (at least one), 11 per requirement row, and 15 if there is a footer.
		 */
		private static int renderTracker(MatrixStack ms, int x, int y, CompoundNBT tracker) {
			int progress = Math.max(0, tracker.func_74762_e("progress"));
			// Target defaults to 1 and is clamped to at least 1, so the progress fraction below
			// never divides by zero.
			int target = Math.max(1, tracker.func_74764_b("target") ? tracker.func_74762_e("target") : 1);
			// Auto-ready is on unless the key is present and false.
			boolean autoReady = !tracker.func_74764_b("auto_ready") || tracker.func_74767_n("auto_ready");
			// With auto-ready on, progress 5 against target 3 counts as complete; with it off,
			// only an explicit ready flag completes the card.
			boolean complete = tracker.func_74767_n("completeReady") || tracker.func_74767_n("complete_ready")
					|| autoReady && progress >= target;
			int accent = trackerAccent(tracker, complete);
			String title = safeText(tracker.func_74779_i("title"), "Tracked Mission");
			String description = safeText(tracker.func_74779_i("description"),
					"Complete the tracked mission objective.");
		// Header right slot: "tier", falling back to "stage_label"; the category is shown on the left.
		String stage = safeText(tracker.func_74779_i("tier"),
				safeText(tracker.func_74779_i("stage_label"), "Mission"));
		String category = safeText(tracker.func_74779_i("category_label"), "MISSION").toUpperCase(java.util.Locale.ROOT);
		String retryObjective = ClanMissionRetryDisplay.text(tracker);
		// Optional item-requirement rows (up to MAX_ITEM_REQUIREMENTS have / need lines).
		net.minecraft.nbt.ListNBT itemRequirements = tracker.func_150295_c("item_requirements", 10);
		int itemRequirementCount = Math.min(MAX_ITEM_REQUIREMENTS, itemRequirements.size());
		// Progress text precedence: item requirements give "n / target items", then any retry
		// objective, then the timer-formatted progress_text, then a plain "n / target" with
		// progress capped at target.
		String progressEnglish = itemRequirementCount > 0 ? Math.min(progress, target) + " / " + target + " items"
				: !retryObjective.isEmpty() ? retryObjective
				: safeText(net.mcreator.iceeramen.systems.progression.TrackerTimerDisplay
						.text(tracker, tracker.func_74779_i("progress_text")),
						Math.min(progress, target) + " / " + target);
			String readyEnglish = safeText(tracker.func_74779_i("ready_text"), "Ready to claim in Missions");
			String warningEnglish = safeText(net.mcreator.iceeramen.systems.progression.TrackerTimerDisplay
					.text(tracker, tracker.func_74779_i("warning_text")), "");
			// An empty warning leaves no footer, which removes the 15-unit footer row from the
			// height.
			String footer = complete ? readyEnglish : warningEnglish;
			// Text width inside the card's padding, in card units.
			int bodyUnits = 257;
		// Keep at most MAX_BODY_LINES body lines, folding the overflow into the last one.
		List<String> bodyLines = ScrollText.wrap(ScrollText.Face.BODY, description, textUnits(bodyUnits));
		if (bodyLines.size() > MAX_BODY_LINES) {
			// Only the third wrapped line is folded into the second and refitted; any further
			// lines are dropped.
			List<String> capped = new ArrayList<>(bodyLines.subList(0, MAX_BODY_LINES));
			capped.set(MAX_BODY_LINES - 1, ScrollText.fitQuiet(ScrollText.Face.BODY,
					capped.get(MAX_BODY_LINES - 1) + " " + bodyLines.get(MAX_BODY_LINES), textUnits(bodyUnits)));
			bodyLines = capped;
		}
				// An empty description still reserves one line, and the loop below advances textY
				// to match.
				int bodyHeight = Math.max(1, bodyLines.size()) * BODY_LINE_HEIGHT;
				int requirementHeight = itemRequirementCount * BODY_LINE_HEIGHT;
				// For example, two body lines, one requirement and a footer give 67 + 22 + 11 + 15
				// = 115.
				int height = 67 + bodyHeight + requirementHeight + (footer.isEmpty() ? 0 : 15);
				ScrollHud.card(ms, x, y, BOX_W, height, accent, 1.0F);

		text(ms, ScrollText.Face.BODY, category, x + PAD, y + 7, ScrollHud.deep(accent));
			textRight(ms, ScrollText.Face.BODY,
					ScrollText.fitQuiet(ScrollText.Face.BODY, stage.toUpperCase(java.util.Locale.ROOT), textUnits(120)), x + BOX_W - PAD, y + 7,
					0xFF6E5B42);
		textFit(ms, ScrollText.Face.LABEL, title, x + PAD, y + 19, bodyUnits,
				complete ? 0xFF9C7420 : 0xFF2A2118);

		int textY = y + 36;
		for (String line : bodyLines) {
			text(ms, ScrollText.Face.BODY, line, x + PAD, textY, 0xFF4A3B2A);
			textY += BODY_LINE_HEIGHT;
		}
		if (bodyLines.isEmpty()) {
			textY += BODY_LINE_HEIGHT;
		}

		// Item-requirement rows: one have/need line each, colored by whether it is met.
		for (int idx = 0; idx < itemRequirementCount; idx++) {
				CompoundNBT req = itemRequirements.func_150305_b(idx);
				int have = Math.max(0, req.func_74762_e("owned"));
				// Need is clamped to at least 1, so a missing required count never reads as
				// already met.
				int need = Math.max(1, req.func_74762_e("required"));
				boolean reqMet = have >= need;
				ScrollDraw.fill(ms, x + PAD, textY + 2, 3, 3, reqMet ? 0xFF3E7B4A : 0xFFB89B6A);
				String label = safeText(req.func_74779_i("display"), safeText(req.func_74779_i("item"), "Unknown Item"))
						+ "  " + have + " / " + need;
				textFit(ms, ScrollText.Face.BODY, label, x + PAD + 7, textY, bodyUnits - 7,
						reqMet ? 0xFF3E7B4A : 0xFF4A3B2A);
				textY += BODY_LINE_HEIGHT;
		}

		// The bar width reuses bodyUnits, and its fill is progress capped at target, over target.
		int barY = textY + 6;
		ScrollHud.bar(ms, x + PAD, barY, bodyUnits, 6,
				(float) Math.min(progress, target) / (float) target, complete ? 0xFFD4A83A : accent);
		int statsY = barY + 11;
		// While a retry objective is shown, its colour wins over the completed colour for the
		// progress text.
		boolean autoRetrying = !retryObjective.isEmpty();
			int progressColor = autoRetrying ? 0xFFB5481C : complete ? 0xFF9C7420 : 0xFF6E5B42;
			textRight(ms, ScrollText.Face.BODY,
					ScrollText.fitQuiet(ScrollText.Face.BODY, progressEnglish.toUpperCase(java.util.Locale.ROOT), textUnits(bodyUnits)),
					x + BOX_W - PAD, statsY - 1, progressColor);
		if (!footer.isEmpty()) {
			textFit(ms, ScrollText.Face.BODY, footer, x + PAD, statsY + 11, bodyUnits,
						complete ? 0xFF9C7420 : 0xFFB5481C);
		}
			return height;
		}

		/**
		 * A completed card always takes the fixed completed accent; otherwise the accent is looked
		 * up by name, defaulting to chakra.
		 */
		private static int trackerAccent(CompoundNBT tracker, boolean complete) {
			if (complete)
				return 0xFFD4A83A;
			return ScrollHud.accent(safeText(tracker.func_74779_i("accent"), "chakra"));
		}

	private static String firstActiveMissionId(CompoundNBT missions) {
		CompoundNBT active = firstActiveMissionEntry(missions);
		return active.isEmpty() ? "" : active.func_74779_i("id");
	}

	/**
	 * The daily entry is preferred and needs no id; other entries need a non-empty id and count
	 * when active or completeReady. The first match in key-set iteration order is returned.
	 */
	private static CompoundNBT firstActiveMissionEntry(CompoundNBT missions) {
		if (missions == null || missions.isEmpty())
			return new CompoundNBT();
		CompoundNBT daily = missions.func_74775_l("daily");
		if (!daily.isEmpty() && (daily.func_74767_n("active") || daily.func_74767_n("completeReady")))
			return daily;
		for (String key : missions.func_150296_c()) {
			CompoundNBT entry = missions.func_74775_l(key);
			if (entry.isEmpty() || entry.func_74779_i("id").isEmpty())
				continue;
			if (entry.func_74767_n("active") || entry.func_74767_n("completeReady"))
				return entry;
		}
		return new CompoundNBT();
	}

	/**
	 * Null, empty or whitespace-only values fall back; anything else is returned trimmed.
	 */
	private static String safeText(String value, String fallback) {
		String cleaned = value == null ? "" : value.trim();
		return cleaned.isEmpty() ? fallback : cleaned;
	}

}
