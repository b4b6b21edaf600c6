/*
 * Draws the client-side HUD alerts for mining facility activity. A centred top lane holds an
 * interaction prompt and a session progress card, and a compact lane below the chat panel stacks
 * notice cards. The render handler runs once per overlay frame. It gathers the active session, the
 * visible notices and the first non-empty prompt, then lays the notices out from top to bottom,
 * skipping any that do not fit above a bottom limit shared with the mission tracker and pasture
 * lanes. The public lane queries repeat that layout without drawing, so callers can learn where
 * the lane ends. Logging out clears the interaction and facility state.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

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
public final class MiningFacilityAlertOverlay {
	/**
	 * Guards register so the class is added to the Forge event bus at most once, even if register
	 * is called repeatedly or from several threads.
	 */
	private static final AtomicBoolean REGISTERED = new AtomicBoolean();
	/**
	 * These top-lane coordinates are in the fixed GUI space that renderTopLane applies through
	 * ShinobiFixedGuiTransform, not in raw screen pixels.
	 */
	private static final int CENTER_X = 512;
	private static final int TOP_Y = 74;
	private static final int SESSION_W = 310;
	private static final int SESSION_H = 35;
	private static final int PROMPT_W = 370;
	private static final int PROMPT_H = 27;
	public static final int CHAT_LANE_GAP = 8;
	public static final int NOTICE_W = 372;
	public static final int NOTICE_MIN_H = 42;
	/**
	 * Caps wrapped body rows. A one-row body gives 24 + 11 + 6 = 41, so NOTICE_MIN_H (42) wins;
	 * three rows give 24 + 33 + 6 = 63.
	 */
	public static final int NOTICE_MAX_BODY_LINES = 3;
	private static final int NOTICE_PAD_X = 12;
	private static final int NOTICE_BODY_Y = 24;
	private static final int NOTICE_BODY_LINE_HEIGHT = 11;
	private static final int STACK_GAP = 6;

	private MiningFacilityAlertOverlay() {
	}

	public static void register() {
		if (REGISTERED.compareAndSet(false, true))
			MinecraftForge.EVENT_BUS.register(MiningFacilityAlertOverlay.class);
	}

	/**
	 * LOWEST priority makes this run after other Post handlers, and reacting only to the ALL
	 * element draws the overlay once per frame.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void render(RenderGameOverlayEvent.Post event) {
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL)
			return;
		Minecraft mc = Minecraft.func_71410_x();
		if (mc == null || mc.field_71439_g == null || mc.field_71441_e == null || mc.field_71474_y.field_74319_N)
			return;
		if (!canRenderOverScreen(mc.field_71462_r))
			return;
		// One timestamp feeds notice visibility, fades and the lane limit, so all of them agree
		// within a frame.
		long now = CompactAlertLaneFrameClock.now(event);
		MiningFacilityClientState.FacilitySession leasedSession = MiningFacilityClientState.getActiveSession();
		// An admin session is treated as absent unless canDisplayAdminMode passes for the local
		// player.
		MiningFacilityClientState.FacilitySession session = isAdminSession(leasedSession) && !canDisplayAdminMode(mc)
				? null : leasedSession;
		List<MiningFacilityClientState.FacilityNotice> notices = MiningFacilityClientState.getVisibleNotices(now);
		String interactionPrompt = interactionPrompt();
		boolean captureSession = isCaptureSession(session);
		// Returns before any matrix work when there is nothing to draw.
		if (session == null && notices.isEmpty() && interactionPrompt.isEmpty())
			return;
		MatrixStack ms = event.getMatrixStack();
		// Capture sessions never get a top-lane card; the top lane is drawn only for a prompt or a
		// non-capture session.
		if (!interactionPrompt.isEmpty() || session != null && !captureSession)
			renderTopLane(ms, mc, interactionPrompt, session);
		if (!notices.isEmpty()) {
			// Notices are laid out in the chat design space, so x, y and the limit below are chat
			// coordinates.
			IceeramenChatGui.renderInChatDesignSpace(ms, mc, () -> {
				int x = compactLaneX();
				int y = compactLaneTop(mc);
				int bottomLimit = facilityLaneBottomLimit(mc, now);
				for (MiningFacilityClientState.FacilityNotice notice : notices) {
					float alpha = noticeAlpha(notice, now);
					List<String> bodyLines = noticeBodyLines(notice);
					int height = noticeHeight(bodyLines);
					// Skipping instead of stopping leaves y unchanged, so a later, shorter notice
					// can still take the remaining space.
					if (!CompactAlertLaneLayout.fits(y, height, STACK_GAP, bottomLimit))
						continue;
					// A nearly invisible notice is not drawn but still keeps its slot, so the
					// cards below do not jump while it fades.
					if (alpha > 0.01F)
						renderNotice(ms, notice, bodyLines, height, x, y, alpha);
					y += height + STACK_GAP;
				}
			});
		}
	}

	/**
	 * Mirrors the render loop without drawing and returns y just past the last fitting notice plus
	 * its gap. When nothing is shown, it returns the lane top.
	 */
	public static int getCompactLaneBottom(Minecraft mc, long nowMs) {
		if (mc == null || mc.field_71439_g == null || mc.field_71441_e == null || !canRenderOverScreen(mc.field_71462_r))
			return compactLaneTop(mc);
		int y = compactLaneTop(mc);
		int bottomLimit = facilityLaneBottomLimit(mc, nowMs);
		for (MiningFacilityClientState.FacilityNotice notice : MiningFacilityClientState.getVisibleNotices(nowMs)) {
			int height = noticeHeight(noticeBodyLines(notice));
			if (CompactAlertLaneLayout.fits(y, height, STACK_GAP, bottomLimit))
				y += height + STACK_GAP;
		}
		return y;
	}

	/**
	 * True as soon as any visible notice would fit under the same layout that render uses.
	 */
	public static boolean hasCompactLaneContent(Minecraft mc, long nowMs) {
		if (mc == null || mc.field_71439_g == null || mc.field_71441_e == null || !canRenderOverScreen(mc.field_71462_r))
			return false;
		int y = compactLaneTop(mc);
		int bottomLimit = facilityLaneBottomLimit(mc, nowMs);
		for (MiningFacilityClientState.FacilityNotice notice : MiningFacilityClientState.getVisibleNotices(nowMs))
			if (CompactAlertLaneLayout.fits(y, noticeHeight(noticeBodyLines(notice)), STACK_GAP, bottomLimit))
				return true;
		return false;
	}

	/**
	 * Reports only the first visible notice's height plus the gap, or 0 when there are none. Other
	 * lanes reserve this much room.
	 */
	public static int getPriorityCompactLaneHeight(long nowMs) {
		for (MiningFacilityClientState.FacilityNotice notice : MiningFacilityClientState.getVisibleNotices(nowMs))
			return noticeHeight(noticeBodyLines(notice)) + STACK_GAP;
		return 0;
	}

	/**
	 * The lane starts 8 pixels right of the chat panel's left edge, but never further left than 4.
	 */
	private static int compactLaneX() {
		return Math.max(4, IceeramenChatGui.getChatPanelX() + 8);
	}

	/**
	 * Apart from no screen and chat, only the listed screens allow drawing. They are matched by
	 * fully qualified class name, so a renamed or moved screen class stops matching.
	 */
	static boolean canRenderOverScreen(Screen screen) {
		if (screen == null || screen instanceof ChatScreen)
			return true;
		String screenClass = screen.getClass().getName();
		return "net.mcreator.iceeramen.gui.shinobi.MiningFacilityManagementScreen".equals(screenClass)
				|| "net.mcreator.iceeramen.gui.shinobi.PastureManagementScreen".equals(screenClass)
				|| "net.mcreator.iceeramen.gui.shinobi.ArmorForgeScreen".equals(screenClass)
				|| "net.mcreator.iceeramen.gui.shinobi.JutsuForgeScreen".equals(screenClass)
				|| "net.mcreator.iceeramen.gui.shinobi.BuilderMarketScreen".equals(screenClass)
				|| "net.mcreator.iceeramen.gui.shinobi.SeedMarketScreen".equals(screenClass);
	}

	/**
	 * Takes whichever is lower on screen, the chat panel bottom or the compact alert anchor, plus
	 * the gap. For example, chat bottom 120 and anchor 150 give max(128, 158) = 158.
	 */
	private static int compactLaneTop(Minecraft mc) {
		int chatBottom = Math.max(4, IceeramenChatGui.getChatPanelBottom(mc) + CHAT_LANE_GAP);
		return Math.max(chatBottom, IceeramenChatGui.getCompactAlertAnchorBottom(mc) + CHAT_LANE_GAP);
	}

	/**
	 * Starts from the mission tracker's overall limit and reserves the pasture lane's priority
	 * height from its end, so that pasture notices keep their room.
	 */
	private static int facilityLaneBottomLimit(Minecraft mc, long nowMs) {
		int top = compactLaneTop(mc);
		int overallLimit = ShinobiMissionTrackerOverlay.getCompactLaneBottomLimit(mc, nowMs);
		return CompactAlertLaneLayout.reserveFromEnd(top, overallLimit,
				PastureAlertOverlay.getPriorityCompactLaneHeight(nowMs));
	}

	/**
	 * Only one prompt is shown. Priority runs builder, seed, jutsu forge, armor forge, then the
	 * mining facility, whose text is returned even when it is empty.
	 */
	private static String interactionPrompt() {
		String builder = BuilderMarketClientInteraction.getPromptText();
		String seed = SeedMarketClientInteraction.getPromptText();
		String jutsuForge = JutsuForgeClientInteraction.getPromptText();
		String forge = ArmorForgeClientInteraction.getPromptText();
		if (!builder.isEmpty())
			return builder;
		if (!seed.isEmpty())
			return seed;
		if (!jutsuForge.isEmpty())
			return jutsuForge;
		if (!forge.isEmpty())
			return forge;
		return MiningFacilityClientInteraction.getPromptText();
	}

	private static void renderTopLane(MatrixStack ms, Minecraft mc, String prompt,
			MiningFacilityClientState.FacilitySession session) {
		// The push/pop pair keeps the fixed transform from leaking into later HUD rendering.
		ms.func_227860_a_();
		ShinobiFixedGuiTransform.of(mc).apply(ms);
		int y = TOP_Y;
		if (!prompt.isEmpty()) {
			renderInteractionPrompt(ms, prompt, y);
			// The session card moves below the prompt: 74 + 27 + 6 = 107.
			y += PROMPT_H + 6;
		}
		if (session != null && !isCaptureSession(session))
			renderSession(ms, session, y);
		ms.func_227865_b_();
	}

	private static void renderInteractionPrompt(MatrixStack ms, String prompt, int y) {
		ScrollAlertCards.prompt(ms, CENTER_X, y, PROMPT_W, PROMPT_H, 0xFF2B6CA8, prompt);
	}

	private static void renderSession(MatrixStack ms, MiningFacilityClientState.FacilitySession session, int y) {
		boolean admin = isAdminSession(session);
		// Admin sessions get an amber accent and an opening label; other sessions show collecting
		// with the blue prompt accent. Progress comes from the session's estimate.
		ScrollAlertCards.session(ms, CENTER_X, y, SESSION_W, SESSION_H, admin ? 0xFF9C7420 : 0xFF2B6CA8,
				admin ? "OPENING FACILITY ADMIN" : "COLLECTING FACILITY OUTPUT", session.getEstimatedProgress());
	}

	/**
	 * Since && binds tighter than ||, this is true for mode ADMIN or state MANAGING, and each side
	 * is null-checked on its own.
	 */
	private static boolean isAdminSession(MiningFacilityClientState.FacilitySession session) {
		return session != null && "ADMIN".equals(session.getMode()) || session != null
				&& "MANAGING".equals(session.getState());
	}

	private static boolean canDisplayAdminMode(Minecraft mc) {
		return mc != null && mc.field_71439_g != null && mc.field_71439_g.func_184812_l_()
				&& !mc.field_71439_g.func_175149_v();
	}

	/**
	 * Clears every interaction source that feeds interactionPrompt, plus the facility state, so no
	 * prompt or notice outlives the connection.
	 */
	@SubscribeEvent
	public static void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		MiningFacilityClientInteraction.cancel(false);
		BuilderMarketClientInteraction.clear();
		SeedMarketClientInteraction.clear();
		JutsuForgeClientInteraction.clear();
		ArmorForgeClientInteraction.clear();
		MiningFacilityClientState.clear();
	}

	private static void renderNotice(MatrixStack ms, MiningFacilityClientState.FacilityNotice notice,
			List<String> bodyLines, int height, int laneX, int y, float alpha) {
		int accent = color(notice.getSeverity());
		// 372 - 24 = 348, the same width noticeBodyLines wraps to, so wrapped rows fit the card.
		int textW = NOTICE_W - NOTICE_PAD_X * 2;
		ScrollAlertCards.card(ms, laneX, y, NOTICE_W, height, accent, alpha);
		ScrollAlertCards.text(ms, ScrollText.Face.LABEL, notice.getTitle().toUpperCase(Locale.ROOT), laneX + NOTICE_PAD_X, y + 8, textW, ScrollHud.deep(accent), alpha);
		// Body rows start 24 below the card top, 11 apart.
		for (int index = 0; index < bodyLines.size(); index++)
			ScrollAlertCards.text(ms, ScrollText.Face.BODY, bodyLines.get(index), laneX + NOTICE_PAD_X,
					y + NOTICE_BODY_Y + index * NOTICE_BODY_LINE_HEIGHT, textW, 0xFF4A3B2A, alpha);
	}

	private static List<String> noticeBodyLines(MiningFacilityClientState.FacilityNotice notice) {
		String body = notice.getMessage();
		// The location is appended after " | " only when non-empty, and the combined text is
		// wrapped to at most three rows.
		if (!notice.getLocation().isEmpty())
			body += " | " + notice.getLocation();
		return ScrollAlertCards.wrap(body, NOTICE_W - NOTICE_PAD_X * 2, NOTICE_MAX_BODY_LINES);
	}

	private static int noticeHeight(List<String> bodyLines) {
		// A null or empty body counts as one row, so the card height never drops below one body
		// row's worth.
		int lineCount = bodyLines == null ? 1 : Math.max(1, bodyLines.size());
		return Math.max(NOTICE_MIN_H, NOTICE_BODY_Y + lineCount * NOTICE_BODY_LINE_HEIGHT + 6);
	}

	private static boolean isCaptureSession(MiningFacilityClientState.FacilitySession session) {
		return session != null && "CAPTURE".equals(session.getMode()) || session != null
				&& "CAPTURING".equals(session.getState());
	}

	/**
	 * Fades in over 130 ms from the start and out over the last 420 ms before expiry, taking the
	 * lower of the two. At 65 ms elapsed with 2000 ms left, min(0.5, 1) = 0.5.
	 */
	private static float noticeAlpha(MiningFacilityClientState.FacilityNotice notice, long nowMs) {
		long elapsed = Math.max(0L, nowMs - notice.getStartedAtMs());
		long remaining = Math.max(0L, notice.getExpiresAtMs() - nowMs);
		float fadeIn = Math.min(1.0F, elapsed / 130.0F);
		float fadeOut = Math.min(1.0F, remaining / 420.0F);
		return Math.max(0.0F, Math.min(fadeIn, fadeOut));
	}

	/**
	 * Null and unlisted severities fall back to the same blue used for prompts.
	 */
	private static int color(MiningFacilityClientState.Severity severity) {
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
}
