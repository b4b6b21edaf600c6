/*
 * Draws pasture alerts on the in-game HUD after each overlay frame, split into two lanes. A
 * top-center lane shows the pasture prompt and any non-capture interaction session, placed below
 * the prompts and mining session that other facilities already occupy. A compact lane beside the
 * chat panel stacks the raid card, a capture-session card and timed notices, starting where the
 * mining-facility overlay's compact lane ends and stopping at the mission tracker's limit. The
 * public lane queries repeat the same layout rules without drawing, so neighbouring overlays can
 * stack against this one. All content is read fresh from the pasture client state every frame, and
 * logging out clears that state along with the market and forge interactions.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.mcreator.iceeramen.client.blacksmithing.ArmorForgeClientInteraction;
import net.mcreator.iceeramen.client.chat.IceeramenChatGui;
import net.mcreator.iceeramen.client.facilities.MiningFacilityClientInteraction;
import net.mcreator.iceeramen.client.facilities.MiningFacilityClientState;
import net.mcreator.iceeramen.client.jutsuforge.JutsuForgeClientInteraction;
import net.mcreator.iceeramen.client.market.BuilderMarketClientInteraction;
import net.mcreator.iceeramen.client.market.SeedMarketClientInteraction;
import net.mcreator.iceeramen.client.pasture.PastureClientInteraction;
import net.mcreator.iceeramen.client.pasture.PastureClientState;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.hud.ScrollAlertCards;
import net.mcreator.iceeramen.gui.scroll.hud.ScrollHud;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.client.gui.screen.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class PastureAlertOverlay {
	/**
	 * Guards register so the class is subscribed to the event bus at most once, even if register
	 * is called repeatedly or from several threads.
	 */
	private static final AtomicBoolean REGISTERED = new AtomicBoolean();

	/**
	 * Layout sizes and offsets for the cards: the top lane is centred on this x and never starts
	 * above BASE_TOP_Y, while the compact lane separates cards by STACK_GAP.
	 */
	private static final int CENTER_X = 512;
	private static final int BASE_TOP_Y = 74;
	private static final int NOTICE_W = 372;
	private static final int NOTICE_MIN_H = 42;
	private static final int NOTICE_MAX_BODY_LINES = 3;
	private static final int NOTICE_PAD_X = 12;
	private static final int NOTICE_BODY_Y = 24;
	private static final int NOTICE_BODY_LINE_HEIGHT = 11;
	private static final int STACK_GAP = 6;
	private static final int RAID_W = 372;
	private static final int RAID_H = 87;
	private static final int CAPTURE_SESSION_H = 42;
	private static final int SESSION_W = 310;
	private static final int SESSION_H = 35;

	private static final int PROMPT_W = 390;
	private static final int PROMPT_H = 27;
	private static final int BOTTOM_MARGIN = 12;

	private PastureAlertOverlay() {
	}

	/**
	 * Must be called before any overlay drawing or logout cleanup happens, because both handlers
	 * are static subscribers added here.
	 */
	public static void register() {
		if (REGISTERED.compareAndSet(false, true))
			MinecraftForge.EVENT_BUS.register(PastureAlertOverlay.class);
	}

	/**
	 * LOWEST priority runs this after higher-priority subscribers to the same event, and filtering
	 * on the ALL element type limits drawing to one pass per frame.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void render(RenderGameOverlayEvent.Post event) {
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL)
			return;
		// Nothing is drawn when the client or its session fields are missing, when the HUD is
		// hidden, or when the open screen is not one of those accepted by canRenderOverScreen.
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null
				|| minecraft.field_71474_y.field_74319_N || !canRenderOverScreen(minecraft.field_71462_r))
			return;
		// One timestamp per frame drives notice visibility, fade alpha and the lane positions
		// asked of the other overlays, so every decision in this frame uses the same time.
		long now = CompactAlertLaneFrameClock.now(event);
		PastureClientState.RaidCard raid = PastureClientState.getActiveRaid();
		PastureClientState.InteractionSession leasedSession = PastureClientState.getActiveSession();
		// An admin session is dropped here when the player may not see admin mode, so it neither
		// takes a card nor counts toward the early exit below.
		PastureClientState.InteractionSession session = isAdminSession(leasedSession)
		&& !canDisplayAdminMode(minecraft)
				? null
				: leasedSession;
		List<PastureClientState.PastureNotice> notices = PastureClientState.getVisibleNotices(now);
		String prompt = PastureClientInteraction.getPromptText();
		boolean captureSession = isCaptureSession(session);
		if (raid == null && session == null && notices.isEmpty() && prompt.isEmpty())
			return;
		MatrixStack ms = event.getMatrixStack();
		// Capture sessions never go to the top lane; they are passed only to the compact lane,
		// where they sit next to the raid card.
		if (!prompt.isEmpty() || session != null && !captureSession)
			renderTopLane(ms, minecraft, prompt, session, now);
		if (raid != null || captureSession || !notices.isEmpty())
			renderCompactLane(ms, minecraft, raid, captureSession ? session : null, notices, now);
	}

	private static void renderTopLane(MatrixStack ms, Minecraft minecraft, String prompt,
										PastureClientState.InteractionSession session, long nowMs) {
		// The push and pop around the fixed GUI transform keep that scaling from leaking into
		// later HUD drawing.
		ms.func_227860_a_();
		ShinobiFixedGuiTransform.of(minecraft).apply(ms);
		// The prompt starts below the other facilities' lane, for example at 74 + 33 + 41 = 148
		// when a builder prompt and a non-capture mining session are both showing.
		int nextY = existingFacilityLaneEnd(nowMs);
		if (!prompt.isEmpty() && fitsTopCenterLane(nextY, PROMPT_H)) {
			renderPrompt(ms, prompt, nextY);
			nextY += PROMPT_H + 6;
		}
		if (session != null && !isCaptureSession(session) && fitsTopCenterLane(nextY, SESSION_H))
			renderSession(ms, session, nextY);
		ms.func_227865_b_();
	}

	private static void renderCompactLane(MatrixStack ms, Minecraft minecraft,
										PastureClientState.RaidCard raid,
										PastureClientState.InteractionSession captureSession,
										List<PastureClientState.PastureNotice> notices, long nowMs) {
		IceeramenChatGui.renderInChatDesignSpace(ms, minecraft, () -> {
			int x = compactLaneX();
			int y = compactLaneTop(minecraft, nowMs);
			int bottomLimit = compactLaneBottomLimit(minecraft, nowMs);
			// The raid card is placed first, so it gets the space before the capture card and
			// notices whenever the lane is short.
			if (raid != null && CompactAlertLaneLayout.fits(y, RAID_H, STACK_GAP, bottomLimit)) {
				renderRaid(ms, raid, x, y);
				y += RAID_H + STACK_GAP;
			}
			// The capture card is skipped when the active raid targets the same pasture, since the
			// raid card already shows that capture progress.
			if (captureSession != null && !raidCoversCaptureSession(raid, captureSession)
					&& CompactAlertLaneLayout.fits(y, CAPTURE_SESSION_H, STACK_GAP,
							bottomLimit)) {
				renderCaptureSession(ms, captureSession, x, y);
				y += CAPTURE_SESSION_H + STACK_GAP;
			}
			for (PastureClientState.PastureNotice notice : notices) {
				float alpha = noticeAlpha(notice, nowMs);
				List<String> bodyLines = noticeBodyLines(notice);
				int height = noticeHeight(bodyLines);
				// A notice that does not fit is skipped with continue rather than ending the loop,
				// so a later shorter notice can still fit; the skipped one reserves no space.
				if (!CompactAlertLaneLayout.fits(y, height, STACK_GAP, bottomLimit))
					continue;
				// A notice that has almost faded out is not drawn but still keeps its slot, so the
				// cards below it do not jump while it fades.
				if (alpha > 0.01F)
					renderNotice(ms, notice, bodyLines, height, x, y, alpha);
				y += height + STACK_GAP;
			}
		});
	}

	/**
	 * Replays the compact lane layout without drawing and returns the y just past the last card
	 * that fits, trailing gap included; when nothing can be shown it returns the lane top, giving
	 * a zero-height lane.
	 */
	public static int getCompactLaneBottom(Minecraft minecraft, long nowMs) {
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null
				|| !canRenderOverScreen(minecraft.field_71462_r))
			return compactLaneTop(minecraft, nowMs);
		int y = compactLaneTop(minecraft, nowMs);
		int bottomLimit = compactLaneBottomLimit(minecraft, nowMs);
		PastureClientState.RaidCard raid = PastureClientState.getActiveRaid();
		PastureClientState.InteractionSession session = PastureClientState.getActiveSession();
		if (isAdminSession(session) && !canDisplayAdminMode(minecraft))
			session = null;
		if (raid != null && CompactAlertLaneLayout.fits(y, RAID_H, STACK_GAP, bottomLimit))
			y += RAID_H + STACK_GAP;
		if (isCaptureSession(session) && !raidCoversCaptureSession(raid, session)
				&& CompactAlertLaneLayout.fits(y, CAPTURE_SESSION_H, STACK_GAP, bottomLimit))
			y += CAPTURE_SESSION_H + STACK_GAP;
		for (PastureClientState.PastureNotice notice : PastureClientState.getVisibleNotices(nowMs)) {
			int height = noticeHeight(noticeBodyLines(notice));
			if (CompactAlertLaneLayout.fits(y, height, STACK_GAP, bottomLimit))
				y += height + STACK_GAP;
		}
		return y;
	}

	/**
	 * Applies the same fit rules as the layout but returns true at the first card that would fit;
	 * every card is tested at the lane top, so one that fits there counts.
	 */
	public static boolean hasCompactLaneContent(Minecraft minecraft, long nowMs) {
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null
				|| !canRenderOverScreen(minecraft.field_71462_r))
			return false;
		PastureClientState.RaidCard raid = PastureClientState.getActiveRaid();
		PastureClientState.InteractionSession session = PastureClientState.getActiveSession();
		if (isAdminSession(session) && !canDisplayAdminMode(minecraft))
			session = null;
		int y = compactLaneTop(minecraft, nowMs);
		int bottomLimit = compactLaneBottomLimit(minecraft, nowMs);
		if (raid != null && CompactAlertLaneLayout.fits(y, RAID_H, STACK_GAP, bottomLimit))
			return true;
		if (isCaptureSession(session) && !raidCoversCaptureSession(raid, session)
				&& CompactAlertLaneLayout.fits(y, CAPTURE_SESSION_H, STACK_GAP,
						bottomLimit))
			return true;
		for (PastureClientState.PastureNotice notice : PastureClientState.getVisibleNotices(nowMs)) {
			if (CompactAlertLaneLayout.fits(y, noticeHeight(noticeBodyLines(notice)),
					STACK_GAP, bottomLimit))
				return true;
		}
		return false;
	}

	/**
	 * Sums card heights without checking lane position or fit. For example, a raid, a capture
	 * session on a different pasture and a one-line notice give 93 + 48 + 48 = 189.
	 */
	public static int getPriorityCompactLaneHeight(long nowMs) {
		int height = 0;
		PastureClientState.RaidCard raid = PastureClientState.getActiveRaid();
		PastureClientState.InteractionSession session = PastureClientState.getActiveSession();
		if (isAdminSession(session) && !canDisplayAdminMode(Minecraft.func_71410_x()))
			session = null;
		if (raid != null)
			height += RAID_H + STACK_GAP;
		if (isCaptureSession(session) && !raidCoversCaptureSession(raid, session))
			height += CAPTURE_SESSION_H + STACK_GAP;
		// Only the first visible notice counts toward the priority height.
		Iterator<PastureClientState.PastureNotice> iterator = PastureClientState.getVisibleNotices(nowMs).iterator();
		if (iterator.hasNext())
			height += noticeHeight(noticeBodyLines(iterator.next())) + STACK_GAP;
		return height;
	}

	private static int compactLaneX() {
		// The lane sits 8 units right of the chat panel's x, but never closer than 4 to the left
		// edge.
		return Math.max(4, IceeramenChatGui.getChatPanelX() + 8);
	}

	/**
	 * A null screen means no screen is open; chat and the listed facility management screens also
	 * leave the overlay visible.
	 */
	static boolean canRenderOverScreen(Screen screen) {
		return screen == null
				|| screen instanceof ChatScreen
				|| screen instanceof PastureManagementScreen
				|| screen instanceof MiningFacilityManagementScreen
				|| screen instanceof ArmorForgeScreen
				|| screen instanceof JutsuForgeScreen
				|| screen instanceof BuilderMarketScreen
				|| screen instanceof SeedMarketScreen;
	}

	/**
	 * The compact lane's top and bottom come from the mining-facility overlay and the mission
	 * tracker, so this lane sits between those two.
	 */
	private static int compactLaneTop(Minecraft minecraft, long nowMs) {
		return MiningFacilityAlertOverlay.getCompactLaneBottom(minecraft, nowMs);
	}

	private static int compactLaneBottomLimit(Minecraft minecraft, long nowMs) {
		return ShinobiMissionTrackerOverlay.getCompactLaneBottomLimit(minecraft,
				nowMs);
	}

	/**
	 * Returns the first free y in the top lane after the other facilities' prompt and mining
	 * session, starting from BASE_TOP_Y.
	 */
	public static int existingFacilityLaneEnd(long nowMs) {
		int y = BASE_TOP_Y;
		String builderPrompt = BuilderMarketClientInteraction.getPromptText();
		String seedPrompt = SeedMarketClientInteraction.getPromptText();
		String jutsuForgePrompt = JutsuForgeClientInteraction.getPromptText();
		String forgePrompt = ArmorForgeClientInteraction.getPromptText();
		String miningPrompt = MiningFacilityClientInteraction.getPromptText();
		// However many facility prompts are active, they reserve a single prompt slot of 27 + 6 =
		// 33.
		if (!builderPrompt.isEmpty() || !seedPrompt.isEmpty()
				|| !jutsuForgePrompt.isEmpty() || !forgePrompt.isEmpty()
				|| !miningPrompt.isEmpty())
			y += PROMPT_H + 6;
		MiningFacilityClientState.FacilitySession miningSession =
			MiningFacilityClientState.getActiveSession();
		Minecraft minecraft = Minecraft.func_71410_x();
		if (isMiningAdminSession(miningSession)
				&& !canDisplayAdminMode(minecraft)) {
			miningSession = null;
		}
		// A mining capture session adds no top-lane height, matching the rule that capture
		// sessions are shown in a compact lane instead.
		boolean compactCaptureSession = miningSession != null
				&& ("CAPTURE".equals(miningSession.getMode())
						|| "CAPTURING".equals(miningSession.getState()));
		if (miningSession != null && !compactCaptureSession)
			y += SESSION_H + 6;
		return y;
	}

	/**
	 * Cards must start at or below BASE_TOP_Y, have a positive height and end by y = 500.
	 */
	private static boolean fitsTopCenterLane(int y, int height) {
		return y >= BASE_TOP_Y
				&& height > 0
				&& y + height <= 500;
	}

	private static void renderPrompt(MatrixStack ms, String prompt, int y) {
		ScrollAlertCards.prompt(ms, CENTER_X, y, PROMPT_W, PROMPT_H,
				0xFF3E7B4A, prompt);
	}

	private static void renderSession(MatrixStack ms,
										PastureClientState.InteractionSession session,
										int y) {
		boolean admin = isAdminSession(session);
		ScrollAlertCards.session(ms, CENTER_X, y, SESSION_W, SESSION_H,
				admin ? 0xFF9C7420 : 0xFF3E7B4A,
				admin ? "OPENING PASTURE ADMIN" : "COLLECTING PASTURE OUTPUT",
				session.getProgress());
	}

	private static boolean isCaptureSession(
			PastureClientState.InteractionSession session) {
		// A session counts as capture if either its mode or its state says so; the admin check
		// below works the same way, so a session could match both.
		return session != null && ("CAPTURE".equals(session.getMode())
				|| "CAPTURING".equals(session.getState()));
	}

	private static boolean raidCoversCaptureSession(PastureClientState.RaidCard raid,
											  PastureClientState.InteractionSession session) {
		// A raid covers the capture card only when both exist and carry the same pasture id.
		return raid != null && session != null && raid.getPastureId().equals(session.getPastureId());
	}

	private static boolean isAdminSession(
			PastureClientState.InteractionSession session) {
		return session != null && ("ADMIN".equals(session.getMode())
				|| "MANAGING".equals(session.getState()));
	}

	private static boolean isMiningAdminSession(
			MiningFacilityClientState.FacilitySession session) {
		return session != null && ("ADMIN".equals(session.getMode())
				|| "MANAGING".equals(session.getState()));
	}

	/**
	 * Admin cards need a player who passes the first of these player checks and fails the second.
	 */
	private static boolean canDisplayAdminMode(Minecraft minecraft) {
		return minecraft != null && minecraft.field_71439_g != null
				&& minecraft.field_71439_g.func_184812_l_()
				&& !minecraft.field_71439_g.func_175149_v();
	}

	private static void renderRaid(MatrixStack ms,
								   PastureClientState.RaidCard raid, int x, int y) {
		// The raid accent is red when VULNERABLE, green when RECOVERING, and orange for any other
		// state.
		int accent = "VULNERABLE".equals(raid.getState()) ? 0xFFA82E24 : 0xFFB5481C;
		if ("RECOVERING".equals(raid.getState()))
			accent = 0xFF3E7B4A;
		int textW = RAID_W - NOTICE_PAD_X * 2;
		ScrollAlertCards.card(ms, x, y, RAID_W, RAID_H, accent, 1.0F);
		ScrollAlertCards.text(ms, ScrollText.Face.LABEL, "PASTURE RAID",
				x + 12, y + 8, textW - 74, ScrollHud.deep(accent), 1.0F);
		if (raid.getRemainingTicks() > 0)
			ScrollAlertCards.textRight(ms, ScrollText.Face.LABEL,
					formatRemaining(raid.getRemainingTicks()),
					x + RAID_W - NOTICE_PAD_X, y + 8, 68, 0xFF2A2118,
					1.0F);
		ScrollAlertCards.text(ms, ScrollText.Face.BODY,
				"Owner: " + raid.getOwnerName() + " | " + displayState(raid.getState()),
				x + NOTICE_PAD_X, y + 25, textW, 0xFF2A2118, 1.0F);
		ScrollAlertCards.text(ms, ScrollText.Face.BODY,
				"Attacker: " + raid.getAttackingVillage(),
				x + NOTICE_PAD_X, y + 37, textW, 0xFF4A3B2A, 1.0F);
		ScrollAlertCards.text(ms, ScrollText.Face.BODY,
				raid.getLocation().isEmpty() ? "Location unavailable" : "Location: " + raid.getLocation(),
				x + NOTICE_PAD_X, y + 49, textW, 0xFF6E5B42, 1.0F);
		int meterGap = 10;
		// The two meters split the text width with a 10-unit gap: (348 - 10) / 2 = 169 units each.
		int meterWidth = (textW - meterGap) / 2;
		int healthX = x + NOTICE_PAD_X + meterWidth + meterGap;
		ScrollAlertCards.text(ms, ScrollText.Face.BODY,
				"CAPTURE " + Math.round(raid.getProgress() * 100.0) + "%",
				x + NOTICE_PAD_X, y + 61, meterWidth,
				ScrollHud.deep(0xFFB5481C), 1.0F);
		ScrollAlertCards.text(ms, ScrollText.Face.BODY,
				"HEALTH " + Math.round(raid.getHealth()) + " / "
						+ Math.round(raid.getMaxHealth()),
				healthX, y + 61, meterWidth, ScrollHud.deep(accent), 1.0F);
		ScrollAlertCards.bar(ms, x + NOTICE_PAD_X, y + 73, meterWidth, 8,
				raid.getProgress(), 0xFFB5481C);
		ScrollAlertCards.bar(ms, healthX, y + 73, meterWidth, 8,
				raid.getMaxHealth() <= 0 ? 0
						: raid.getHealth() / raid.getMaxHealth(),
				accent);
	}

	private static void renderCaptureSession(MatrixStack ms,
										PastureClientState.InteractionSession session, int x, int y) {
		int accent = 0xFFB5481C;
		int textW = RAID_W - NOTICE_PAD_X * 2;
		ScrollAlertCards.card(ms, x, y, RAID_W, CAPTURE_SESSION_H, accent, 1.0F);
		ScrollAlertCards.text(ms, ScrollText.Face.LABEL, "CAPTURING PASTURE",
				x + NOTICE_PAD_X, y + 8, textW - 74,
				ScrollHud.deep(accent), 1.0F);
		ScrollAlertCards.textRight(ms, ScrollText.Face.LABEL,
				Math.round(session.getProgress() * 100.0) + "%",
				x + RAID_W - NOTICE_PAD_X, y + 8, 68, 0xFF2A2118,
				1.0F);
		ScrollAlertCards.bar(ms, x + NOTICE_PAD_X, y + 27, textW, 9,
				session.getProgress(), accent);
	}

	private static void renderNotice(MatrixStack ms, PastureClientState.PastureNotice notice,
									 List<String> bodyLines, int height, int laneX, int y, float alpha) {
		int accent = color(notice.getSeverity());
		int textW = NOTICE_W - NOTICE_PAD_X * 2;
		ScrollAlertCards.card(ms, laneX, y, NOTICE_W, height, accent, alpha);
		ScrollAlertCards.text(ms, ScrollText.Face.LABEL,
				notice.getTitle().toUpperCase(Locale.ROOT),
				laneX + NOTICE_PAD_X, y + 8, textW,
				ScrollHud.deep(accent), alpha);
		for (int index = 0; index < bodyLines.size(); index++)
			ScrollAlertCards.text(ms, ScrollText.Face.BODY, bodyLines.get(index),
					laneX + NOTICE_PAD_X, y + NOTICE_BODY_Y
							+ index * NOTICE_BODY_LINE_HEIGHT, textW,
					0xFF4A3B2A, alpha);
	}

	private static List<String> noticeBodyLines(
			PastureClientState.PastureNotice notice) {
		// The location, when present, is appended to the message, and the result is wrapped to at
		// most three lines of the inner card width.
		String body = notice.getMessage();
		if (!notice.getLocation().isEmpty())
			body = body + " | " + notice.getLocation();
		int textW = NOTICE_W - NOTICE_PAD_X * 2;
		return ScrollAlertCards.wrap(body, textW, NOTICE_MAX_BODY_LINES);
	}

	private static int noticeHeight(List<String> bodyLines) {
		// Height grows 11 per body line from a 42 minimum: one line gives 24 + 11 + 6 = 41, raised
		// to 42; three lines give 63.
		int lineCount = bodyLines == null ? 1 : Math.max(1, bodyLines.size());
		return Math.max(NOTICE_MIN_H,
				NOTICE_BODY_Y + lineCount * NOTICE_BODY_LINE_HEIGHT + 6);
	}

	@SubscribeEvent
	public static void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		// Logout clears the pasture, builder market, seed market and jutsu forge client
		// interactions and the pasture state, so nothing from the old session is drawn after
		// reconnecting.
		PastureClientInteraction.cancel(false);
		BuilderMarketClientInteraction.clear();
		SeedMarketClientInteraction.clear();
		JutsuForgeClientInteraction.clear();
		PastureClientState.clear();
	}

	/**
	 * Alpha ramps up over the first 130 ms and down over the last 420 ms, taking the lower of the
	 * two; 65 ms after start the alpha is 0.5.
	 */
	private static float noticeAlpha(PastureClientState.PastureNotice notice, long nowMs) {
		long elapsed = Math.max(0L, nowMs - notice.getStartedAtMs());
		long remaining = Math.max(0L, notice.getExpiresAtMs() - nowMs);
		float fadeIn = Math.min(1.0F, elapsed / 130.0F);
		float fadeOut = Math.min(1.0F, remaining / 420.0F);
		return Math.max(0.0F, Math.min(fadeIn, fadeOut));
	}

	/**
	 * DANGER maps to red, WARNING to orange, SUCCESS to green, and null or any other severity to
	 * blue.
	 */
	private static int color(PastureClientState.Severity severity) {
		if (severity == null)
			return 0xFF2B6CA8;
		switch (severity) {
			case DANGER:
				return 0xFFA82E24;
			case WARNING:
				return 0xFFB5481C;
			case SUCCESS:
				return 0xFF3E7B4A;
			default:
				return 0xFF2B6CA8;
		}
	}

	private static String displayState(String state) {
		// A null state reads as RAID ACTIVE; otherwise underscores become spaces.
		return state == null ? "RAID ACTIVE" : state.replace('_', ' ');
	}

	private static String formatRemaining(long ticks) {
		// Uses 20 ticks per second and pads seconds to two digits: 1250 ticks give 62 seconds,
		// shown as 1:02.
		long seconds = Math.max(0L, ticks) / 20L;
		return (seconds / 60L) + ":" + (seconds % 60L < 10L ? "0" : "") + (seconds % 60L);
	}
}
