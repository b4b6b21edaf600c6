/*
 * Draws the mining facility and market HUD: an interaction prompt and a facility session panel in
 * a top lane, and fading notice cards stacked just below the chat panel. Each frame it reads the
 * active session, the visible notices and the first non-empty prompt from the market, forge and
 * facility interaction classes. Admin sessions are hidden unless the player qualifies, and capture
 * sessions never get a top-lane panel. The lane-measuring methods repeat the notice stacking so
 * callers can find where the notice stack ends. Nothing here runs until register() is called, and
 * logging out clears all of the interaction and facility client state.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.mcreator.iceeramen.client.blacksmithing.ArmorForgeClientInteraction;
import net.mcreator.iceeramen.client.chat.IceeramenChatGui;
import net.mcreator.iceeramen.client.facilities.MiningFacilityClientInteraction;
import net.mcreator.iceeramen.client.facilities.MiningFacilityClientState;
import net.mcreator.iceeramen.client.facilities.MiningFacilityClientState.FacilityNotice;
import net.mcreator.iceeramen.client.facilities.MiningFacilityClientState.FacilitySession;
import net.mcreator.iceeramen.client.facilities.MiningFacilityClientState.Severity;
import net.mcreator.iceeramen.client.market.BuilderMarketClientInteraction;
import net.mcreator.iceeramen.client.market.SeedMarketClientInteraction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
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
	 * Guards register() so the class is put on the Forge bus only once, even if register() is
	 * called repeatedly.
	 */
	private static final AtomicBoolean REGISTERED = new AtomicBoolean();
	/**
	 * Top-lane coordinates are laid out in the space set up by ShinobiFixedGuiTransform, not in
	 * raw scaled-screen pixels.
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
	 * Notice bodies longer than this are cut to three lines, with an ellipsis on the last one.
	 */
	public static final int NOTICE_MAX_BODY_LINES = 3;
	private static final int NOTICE_PAD_X = 12;
	private static final int NOTICE_BODY_Y = 21;
	private static final int NOTICE_BODY_LINE_HEIGHT = 11;
	private static final float NOTICE_BODY_SCALE = 0.42F;
	private static final int STACK_GAP = 6;

	private MiningFacilityAlertOverlay() {
	}

	public static void register() {
		if (REGISTERED.compareAndSet(false, true)) {
			MinecraftForge.EVENT_BUS.register(MiningFacilityAlertOverlay.class);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void render(RenderGameOverlayEvent.Post event) {
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL)
			return;
		Minecraft mc = Minecraft.func_71410_x();
		if (mc == null || mc.field_71439_g == null || mc.field_71441_e == null
				|| mc.field_71474_y.field_74319_N)
			return;
		// Only no screen, chat, or one of the four named facility and market screens let the
		// overlay draw.
		if (!canRenderOverScreen(mc.field_71462_r))
			return;
		long now = System.currentTimeMillis();
		FacilitySession leasedSession = MiningFacilityClientState.getActiveSession();
		// A session that counts as admin is dropped to null when canDisplayAdminMode fails, so it
		// shows neither a panel nor the capture check.
		FacilitySession session = isAdminSession(leasedSession) && !canDisplayAdminMode(mc)
				? null
				: leasedSession;
		List<FacilityNotice> notices = MiningFacilityClientState.getVisibleNotices(now);
		String interactionPrompt = interactionPrompt();
		boolean captureSession = isCaptureSession(session);
		if (session == null && notices.isEmpty() && interactionPrompt.isEmpty())
			return;
		MatrixStack ms = event.getMatrixStack();
		// The top lane is skipped when it would show only a capture session, since renderTopLane
		// would draw nothing for it.
		if (!interactionPrompt.isEmpty()
				|| (session != null && !captureSession)) {
			renderTopLane(ms, mc, interactionPrompt, session);
		}
		if (!notices.isEmpty()) {
			// Notices are laid out in the chat GUI's design space, starting at the chat panel's
			// bottom plus the gap. Each card pushes the next down by its height plus 6.
			IceeramenChatGui.renderInChatDesignSpace(ms, mc, () -> {
				int x = compactLaneX();
				int y = compactLaneTop(mc);
				for (FacilityNotice notice : notices) {
					float alpha = noticeAlpha(notice, now);
					// Nearly invisible notices are skipped and take no space, matching the
					// threshold used by the two lane-measuring methods.
					if (alpha <= 0.01F)
						continue;
					List<String> bodyLines = noticeBodyLines(notice);
					int height = noticeHeight(bodyLines);
					renderNotice(ms, notice, bodyLines, height, x, y, alpha);
					y += height + STACK_GAP;
				}
			});
		}
	}

	/**
	 * Mirrors the notice stacking in render without drawing. Two visible one-line notices end at
	 * top + 2 * (42 + 6) = top + 96. With no player or world, or with nothing visible, it returns
	 * the lane top.
	 */
	public static int getCompactLaneBottom(Minecraft minecraft, long nowMs) {
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null)
			return compactLaneTop(minecraft);
		int y = compactLaneTop(minecraft);
		for (FacilityNotice notice : MiningFacilityClientState.getVisibleNotices(nowMs)) {
			if (noticeAlpha(notice, nowMs) <= 0.01F)
				continue;
			y += noticeHeight(noticeBodyLines(notice)) + STACK_GAP;
		}
		return y;
	}

	/**
	 * True only if at least one notice is above the 0.01 alpha cut-off that render uses.
	 */
	public static boolean hasCompactLaneContent(Minecraft minecraft, long nowMs) {
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null)
			return false;
		for (FacilityNotice notice : MiningFacilityClientState.getVisibleNotices(nowMs)) {
			if (noticeAlpha(notice, nowMs) > 0.01F)
				return true;
		}
		return false;
	}

	/**
	 * Indents 8 px from the chat panel's x but never places the lane closer than 4 px to the left
	 * edge.
	 */
	private static int compactLaneX() {
		return Math.max(4, IceeramenChatGui.getChatPanelX() + NOTICE_PAD_X - 4);
	}

	private static boolean canRenderOverScreen(Screen screen) {
		// Screens are matched by their full class name string, so renaming or moving one of these
		// classes stops the overlay showing over it.
		return screen == null || screen instanceof ChatScreen ||
				"net.mcreator.iceeramen.gui.shinobi.MiningFacilityManagementScreen"
						.equals(screen.getClass().getName()) ||
				"net.mcreator.iceeramen.gui.shinobi.ArmorForgeScreen"
						.equals(screen.getClass().getName()) ||
				"net.mcreator.iceeramen.gui.shinobi.BuilderMarketScreen"
						.equals(screen.getClass().getName()) ||
				"net.mcreator.iceeramen.gui.shinobi.SeedMarketScreen"
						.equals(screen.getClass().getName());
	}

	private static int compactLaneTop(Minecraft minecraft) {
		// Keep facility notices anchored just below the chat panel.
		return Math.max(4, IceeramenChatGui.getChatPanelBottom(minecraft) + CHAT_LANE_GAP);
	}

	/**
	 * Priority order is builder market, seed market, armor forge, then facility. Each
	 * getPromptText is expected to return a non-null string because isEmpty is called on it.
	 */
	private static String interactionPrompt() {
		String builderMarketPrompt = BuilderMarketClientInteraction.getPromptText();
		String seedMarketPrompt = SeedMarketClientInteraction.getPromptText();
		String forgePrompt = ArmorForgeClientInteraction.getPromptText();
		if (!builderMarketPrompt.isEmpty())
			return builderMarketPrompt;
		if (!seedMarketPrompt.isEmpty())
			return seedMarketPrompt;
		if (!forgePrompt.isEmpty())
			return forgePrompt;
		return MiningFacilityClientInteraction.getPromptText();
	}

	private static void renderTopLane(MatrixStack ms, Minecraft minecraft, String prompt,
			FacilitySession session) {
		// Pushes before applying the fixed transform and pops at the end, so later HUD drawing
		// keeps its own scale.
		ms.func_227860_a_();
		ShinobiFixedGuiTransform.of(minecraft).apply(ms);
		int y = TOP_Y;
		if (!prompt.isEmpty()) {
			renderInteractionPrompt(ms, prompt, y);
			// A prompt shifts the session panel down by its height plus 6, from y=74 to y=107.
			y += PROMPT_H + 6;
		}
		if (session != null && !isCaptureSession(session)) {
			renderSession(ms, session, y);
		}
		ms.func_227865_b_();
	}

	private static void renderInteractionPrompt(MatrixStack ms, String prompt, int y) {
		int x = CENTER_X - PROMPT_W / 2;
		ShinobiUi.drawAccentPanel(ms, x, y, PROMPT_W, PROMPT_H, 0xff38b6ff);
		ShinobiUi.drawCenteredFitted(ms, prompt, CENTER_X, y + 8, PROMPT_W - 24, 0.42F, 0.30F,
				0xfff3e2b7);
	}

	private static void renderSession(MatrixStack ms, FacilitySession session, int y) {
		boolean admin = isAdminSession(session);
		int color = admin ? 0xffe8c100 : 0xff38b6ff;
		int x = CENTER_X - SESSION_W / 2;
		ShinobiUi.drawAccentPanel(ms, x, y, SESSION_W, SESSION_H, color);
		String label = admin ? "OPENING FACILITY ADMIN" : "COLLECTING FACILITY OUTPUT";
		ShinobiUi.drawCenteredFitted(ms, label, CENTER_X, y + 6, SESSION_W - 28, 0.42F, 0.30F, color);
		// The bar is filled by getEstimatedProgress out of a maximum of 1.0.
		ShinobiUi.drawBar(ms, x + 14, y + 21, SESSION_W - 28, 9,
				session.getEstimatedProgress(), 1.0D, color);
	}

	/**
	 * A session counts as admin by either its mode or its state string.
	 */
	private static boolean isAdminSession(FacilitySession session) {
		return session != null && ("ADMIN".equals(session.getMode())
				|| "MANAGING".equals(session.getState()));
	}

	/**
	 * Requires a player whose creative check passes and who is not a spectator.
	 */
	private static boolean canDisplayAdminMode(Minecraft minecraft) {
		return minecraft != null && minecraft.field_71439_g != null
				&& minecraft.field_71439_g.func_184812_l_()
				&& !minecraft.field_71439_g.func_175149_v();
	}

	@SubscribeEvent
	public static void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		MiningFacilityClientInteraction.cancel(false);
		BuilderMarketClientInteraction.clear();
		SeedMarketClientInteraction.clear();
		ArmorForgeClientInteraction.clear();
		MiningFacilityClientState.clear();
	}

	private static void renderNotice(MatrixStack ms, FacilityNotice notice, List<String> bodyLines,
			int height, int laneX, int y, float alpha) {
		int accent = color(notice.getSeverity());
		// The background alpha follows the fade but is capped at 234, and full alpha gives 220. At
		// alpha 0.5 the background is 110 and the border 128.
		int bgTop = withAlpha(0xff080d15, Math.max(0, Math.min(234, Math.round(220 * alpha))));
		int bgBottom = withAlpha(0xff111722, Math.max(0, Math.min(234, Math.round(220 * alpha))));
		int border = withAlpha(accent, Math.max(0, Math.min(255, Math.round(255 * alpha))));
		// The side stripe keeps at least alpha 48, so it stays faintly visible until the card is
		// skipped.
		int stripe = withAlpha(accent, Math.max(48, Math.min(255, Math.round(255 * alpha))));
		int bodyColor = withAlpha(0xfff3e2b7, Math.max(0, Math.min(255, Math.round(255 * alpha))));
		ShinobiUi.drawGradient(ms, laneX, y, NOTICE_W, height, bgTop, bgBottom);
		ShinobiUi.drawBorder(ms, laneX, y, NOTICE_W, height, border);
		AbstractGui.func_238467_a_(ms, laneX + 1, y + 1, laneX + 5, y + height - 1, stripe);
		ShinobiUi.drawFittedString(ms, notice.getTitle().toUpperCase(Locale.ROOT),
				laneX + NOTICE_PAD_X, y + 6, NOTICE_W - NOTICE_PAD_X * 2,
				0.55F, 0.41F, border);
		for (int index = 0; index < bodyLines.size(); index++) {
			ShinobiUi.drawFittedString(ms, bodyLines.get(index), laneX + NOTICE_PAD_X,
					y + NOTICE_BODY_Y + index * NOTICE_BODY_LINE_HEIGHT,
					NOTICE_W - NOTICE_PAD_X * 2, NOTICE_BODY_SCALE, NOTICE_BODY_SCALE, bodyColor);
		}
	}

	/**
	 * The location, when present, is appended after " | " before wrapping. An empty wrap gets one
	 * blank line so the card keeps a body row.
	 */
	private static List<String> noticeBodyLines(FacilityNotice notice) {
		String body = notice.getMessage();
		if (!notice.getLocation().isEmpty()) {
			body += " | " + notice.getLocation();
		}
		List<String> wrapped = ShinobiUi.wrap(body, NOTICE_W - NOTICE_PAD_X * 2, NOTICE_BODY_SCALE);
		if (wrapped.isEmpty()) {
			wrapped.add("");
		}
		if (wrapped.size() <= NOTICE_MAX_BODY_LINES) {
			return wrapped;
		}
		// The kept third line gets "..." added, and is then shortened until it fits the text
		// width.
		List<String> visible = new ArrayList<>(wrapped.subList(0, NOTICE_MAX_BODY_LINES));
		int last = visible.size() - 1;
		visible.set(last, ellipsizeNoticeLine(visible.get(last) + "...",
				NOTICE_W - NOTICE_PAD_X * 2));
		return visible;
	}

	private static int noticeHeight(List<String> bodyLines) {
		int lineCount = bodyLines == null ? 1 : Math.max(1, bodyLines.size());
		// One line gives 21 + 11 + 6 = 38, raised to the 42 minimum. Three lines give 60.
		return Math.max(NOTICE_MIN_H, NOTICE_BODY_Y + lineCount * NOTICE_BODY_LINE_HEIGHT + 6);
	}

	/**
	 * Each pass removes one character just before the trailing "...". For example "abcdef..."
	 * becomes "abcde...". It stops once the text fits or is only three characters long.
	 */
	private static String ellipsizeNoticeLine(String text, int maximumWidth) {
		String value = text == null ? "" : text;
		while (value.length() > 3 && ShinobiUi.textWidth(value, NOTICE_BODY_SCALE) > maximumWidth) {
			int suffix = value.endsWith("...") ? 3 : 0;
			int removeAt = Math.max(0, value.length() - suffix - 1);
			value = value.substring(0, removeAt) + "...";
		}
		return value;
	}

	/**
	 * A session counts as capture by either its mode or its state string.
	 */
	private static boolean isCaptureSession(FacilitySession session) {
		return session != null && ("CAPTURE".equals(session.getMode())
				|| "CAPTURING".equals(session.getState()));
	}

	/**
	 * Fades in over 130 ms and out over the last 420 ms before expiry, taking the lower value. A
	 * notice 65 ms old gives 0.5, and one expiring in 210 ms gives 0.5.
	 */
	private static float noticeAlpha(FacilityNotice notice, long nowMs) {
		long elapsed = Math.max(0L, nowMs - notice.getStartedAtMs());
		long remaining = Math.max(0L, notice.getExpiresAtMs() - nowMs);
		float fadeIn = Math.min(1.0F, elapsed / 130.0F);
		float fadeOut = Math.min(1.0F, remaining / 420.0F);
		return Math.max(0.0F, Math.min(fadeIn, fadeOut));
	}

	/**
	 * Null and any severity not listed fall back to the same blue accent used by the prompt panel.
	 */
	private static int color(Severity severity) {
		if (severity == null) {
			return 0xff38b6ff;
		}
		switch (severity) {
			case SUCCESS:
				return 0xff34ba48;
			case WARNING:
				return 0xffe86800;
			case DANGER:
				return 0xffba3434;
			default:
				return 0xff38b6ff;
		}
	}

	/**
	 * Replaces the top byte with the clamped alpha, so withAlpha(0xff080d15, 110) gives
	 * 0x6e080d15.
	 */
	private static int withAlpha(int rgb, int alpha) {
		return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0x00FFFFFF);
	}
}
