/*
 * Draws pasture alerts in a top-center lane: the interaction prompt, the current collect, capture
 * or admin session, the active raid card and fading notices, stacked downward in that order. Each
 * frame it reads PastureClientState and PastureClientInteraction afresh and keeps no drawing state
 * of its own. Stacking starts below the rows that other facilities' prompts and the mining session
 * take, as worked out by existingFacilityLaneEnd. Every card advances nextY, and a card that would
 * end below y 500 is skipped. register must be called before anything is drawn, and logging out
 * clears the pasture and market client state.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.mcreator.iceeramen.client.blacksmithing.ArmorForgeClientInteraction;
import net.mcreator.iceeramen.client.facilities.MiningFacilityClientInteraction;
import net.mcreator.iceeramen.client.facilities.MiningFacilityClientState;
import net.mcreator.iceeramen.client.market.BuilderMarketClientInteraction;
import net.mcreator.iceeramen.client.market.SeedMarketClientInteraction;
import net.mcreator.iceeramen.client.pasture.PastureClientInteraction;
import net.mcreator.iceeramen.client.pasture.PastureClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.screen.ChatScreen;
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
	 * compareAndSet lets only the first register call subscribe, so repeated calls never
	 * double-register the handlers and draw every card twice.
	 */
	private static final AtomicBoolean REGISTERED = new AtomicBoolean();

	/**
	 * Layout is in the coordinate space set by ShinobiFixedGuiTransform; every card is centered on
	 * CENTER_X, so its left edge is CENTER_X minus half its width.
	 */
	private static final int CENTER_X = 512;
	private static final int BASE_TOP_Y = 74;
	private static final int RAID_W = 430;
	private static final int RAID_H = 67;
	private static final int NOTICE_W = 390;
	private static final int NOTICE_H = 37;
	private static final int SESSION_W = 310;
	private static final int SESSION_H = 35;
	private static final int PROMPT_W = 390;
	private static final int PROMPT_H = 27;
	private static final int BOTTOM_MARGIN = 12;

	private PastureAlertOverlay() {
	}

	public static void register() {
		if (REGISTERED.compareAndSet(false, true)) {
			MinecraftForge.EVENT_BUS.register(PastureAlertOverlay.class);
		}
	}

	/**
	 * LOWEST priority runs this after other handlers of the same event, so the cards are drawn
	 * over their output.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void render(RenderGameOverlayEvent.Post event) {
		// Post fires once per overlay element; reacting only to ALL draws the cards once per
		// frame.
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL)
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		// Nothing is drawn without a player or while the game's hide-GUI option is on.
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71474_y.field_74319_N)
			return;
		// Any open screen other than chat and the listed facility screens hides the whole overlay.
		if (minecraft.field_71462_r != null && !(minecraft.field_71462_r instanceof ChatScreen)
				&& !(minecraft.field_71462_r instanceof PastureManagementScreen)
				&& !(minecraft.field_71462_r instanceof MiningFacilityManagementScreen)
				&& !(minecraft.field_71462_r instanceof ArmorForgeScreen)
				&& !(minecraft.field_71462_r instanceof BuilderMarketScreen)
				&& !(minecraft.field_71462_r instanceof SeedMarketScreen))
			return;

		long now = System.currentTimeMillis();
		PastureClientState.RaidCard raid = PastureClientState.getActiveRaid();
		PastureClientState.InteractionSession leasedSession = PastureClientState.getActiveSession();
		// An admin session is shown only to a creative, non-spectator player; for anyone else it
		// counts as no session at all.
		PastureClientState.InteractionSession session = (isAdminSession(leasedSession)
				&& !canDisplayAdminMode(minecraft)) ? null : leasedSession;
		List<PastureClientState.PastureNotice> notices = PastureClientState.getVisibleNotices(now);
		String prompt = PastureClientInteraction.getPromptText();
		// Returning here skips the matrix push and transform when no card would be drawn.
		if (raid == null && session == null && notices.isEmpty() && prompt.isEmpty())
			return;

		MatrixStack ms = event.getMatrixStack();
		// The push is balanced by the pop at the end, so the fixed transform never leaks into
		// later renderers.
		ms.func_227860_a_();
		ShinobiFixedGuiTransform.of(minecraft).apply(ms);
		// Example: with only a builder prompt showing and no mining session, nextY starts at 74 +
		// 27 + 6 = 107; a pasture prompt then fills 107 to 134, and the next card starts at 140.
		int nextY = existingFacilityLaneEnd(now);
		if (!prompt.isEmpty() && fitsTopCenterLane(nextY, PROMPT_H)) {
			renderPrompt(ms, prompt, nextY);
			nextY += PROMPT_H + 6;
		}
		if (session != null && fitsTopCenterLane(nextY, SESSION_H)) {
			renderSession(ms, session, nextY);
			nextY += SESSION_H + 6;
		}
		if (raid != null && fitsTopCenterLane(nextY, RAID_H)) {
			renderRaid(ms, raid, nextY);
			nextY += RAID_H + 6;
		}
		// A fully faded notice takes no lane space, and notices are spaced 5 apart instead of 6.
		for (PastureClientState.PastureNotice notice : notices) {
			float alpha = noticeAlpha(notice, now);
			if (alpha > 0.01f && fitsTopCenterLane(nextY, NOTICE_H)) {
				renderNotice(ms, notice, nextY, alpha);
				nextY += NOTICE_H + 5;
			}
		}
		ms.func_227865_b_();
	}

	// First free Y in the top-center lane, below prompts and sessions of the other facilities.
	public static int existingFacilityLaneEnd(long nowMs) {
		int y = BASE_TOP_Y;
		String builderPrompt = BuilderMarketClientInteraction.getPromptText();
		String seedPrompt = SeedMarketClientInteraction.getPromptText();
		String forgePrompt = ArmorForgeClientInteraction.getPromptText();
		String miningPrompt = MiningFacilityClientInteraction.getPromptText();
		// Any number of active prompts from these facilities reserve a single prompt row.
		if (!builderPrompt.isEmpty() || !seedPrompt.isEmpty() || !forgePrompt.isEmpty()
				|| !miningPrompt.isEmpty()) {
			y += PROMPT_H + 6;
		}
		MiningFacilityClientState.FacilitySession miningSession = MiningFacilityClientState.getActiveSession();
		Minecraft minecraft = Minecraft.func_71410_x();
		// Uses the same admin filter as the pasture session, so a hidden mining admin session
		// reserves no row.
		if (isMiningAdminSession(miningSession) && !canDisplayAdminMode(minecraft))
			miningSession = null;
		// A mining session in capture mode or in the capturing state reserves no row here.
		boolean compactCaptureSession = miningSession != null && ("CAPTURE".equals(miningSession.getMode())
				|| "CAPTURING".equals(miningSession.getState()));
		if (miningSession != null && !compactCaptureSession) {
			y += SESSION_H + 6;
		}
		return y;
	}

	private static boolean fitsTopCenterLane(int y, int height) {
		// The lane ends at y 500. Example: a session card at y 440 ends at 475 and fits, while a
		// raid card at 440 would end at 507 and is skipped.
		return y >= BASE_TOP_Y && height > 0 && y + height <= 500;
	}

	private static void renderPrompt(MatrixStack ms, String prompt, int y) {
		int x = CENTER_X - PROMPT_W / 2;
		ShinobiUi.drawAccentPanel(ms, x, y, PROMPT_W, PROMPT_H, -13321656);
		ShinobiUi.drawCenteredFitted(ms, prompt, CENTER_X, y + 8, PROMPT_W - 24, 0.42f, 0.30f,
				-793929);
	}

	private static void renderSession(MatrixStack ms, PastureClientState.InteractionSession session, int y) {
		// Capture wins over admin for both accent and label when a session matches both.
		boolean capture = "CAPTURE".equals(session.getMode()) || "CAPTURING".equals(session.getState());
		boolean admin = isAdminSession(session);
		int accent = capture ? -1546240 : admin ? -1523456 : -13321656;
		int x = CENTER_X - SESSION_W / 2;
		ShinobiUi.drawAccentPanel(ms, x, y, SESSION_W, SESSION_H, accent);
		ShinobiUi.drawCenteredFitted(ms, capture ? "CAPTURING PASTURE"
				: admin ? "OPENING PASTURE ADMIN" : "COLLECTING PASTURE OUTPUT", CENTER_X, y + 6,
				SESSION_W - 28, 0.42f, 0.30f, accent);
		ShinobiUi.drawBar(ms, x + 14, y + 21, SESSION_W - 28, 9, session.getProgress(), 1.0, accent);
	}

	private static boolean isAdminSession(PastureClientState.InteractionSession session) {
		// Counts as admin if either the mode or the state says so; null is never admin.
		return session != null && ("ADMIN".equals(session.getMode()) || "MANAGING".equals(session.getState()));
	}

	private static boolean isMiningAdminSession(MiningFacilityClientState.FacilitySession session) {
		return session != null && ("ADMIN".equals(session.getMode()) || "MANAGING".equals(session.getState()));
	}

	private static boolean canDisplayAdminMode(Minecraft minecraft) {
		// Admin cards need a player in creative mode who is not a spectator.
		return minecraft != null && minecraft.field_71439_g != null && minecraft.field_71439_g.func_184812_l_()
				&& !minecraft.field_71439_g.func_175149_v();
	}

	private static void renderRaid(MatrixStack ms, PastureClientState.RaidCard raid, int y) {
		// The raid accent reuses the severity colors: VULNERABLE takes the DANGER color,
		// RECOVERING the SUCCESS color, and any other state the WARNING color.
		int accent = "VULNERABLE".equals(raid.getState()) ? -4574156 : -1546240;
		if ("RECOVERING".equals(raid.getState()))
			accent = -13321656;
		int x = CENTER_X - RAID_W / 2;
		ShinobiUi.drawAccentPanel(ms, x, y, RAID_W, RAID_H, accent);
		// Draws a 4-wide stripe on the left edge in the accent's RGB with a fixed 0xdd alpha.
		AbstractGui.func_238467_a_(ms, x + 1, y + 1, x + 5, y + RAID_H - 1, 0xdd000000 | (accent & 0xffffff));
		ShinobiUi.drawCenteredFitted(ms, "PASTURE RAID", CENTER_X, y + 7, RAID_W - 90, 0.50f, 0.36f,
				accent);
		// The timer is drawn only while ticks remain.
		if (raid.getRemainingTicks() > 0L) {
			ShinobiUi.drawRightFitted(ms, formatRemaining(raid.getRemainingTicks()), x + RAID_W - 13, y + 7,
					72, 0.43f, 0.31f, -793929);
		}
		ShinobiUi.drawCenteredFitted(ms,
				raid.getOwnerName() + " PASTURE  |  " + displayState(raid.getState()), CENTER_X, y + 25,
				RAID_W - 32, 0.43f, 0.31f, -1250068);
		ShinobiUi.drawCenteredFitted(ms,
				"Attacking village: " + raid.getAttackingVillage()
						+ (raid.getLocation().isEmpty() ? "" : "  |  " + raid.getLocation()),
				CENTER_X, y + 40, RAID_W - 34, 0.37f, 0.28f, -6642774);
		// While capturing, the bar shows progress out of 1.0 in place of raid health.
		if ("CAPTURING".equals(raid.getState())) {
			ShinobiUi.drawBar(ms, x + 16, y + 54, RAID_W - 32, 9, raid.getProgress(), 1.0, -1546240);
		} else {
			ShinobiUi.drawBar(ms, x + 16, y + 54, RAID_W - 32, 9, raid.getHealth(), raid.getMaxHealth(),
					accent);
		}
	}

	private static void renderNotice(MatrixStack ms, PastureClientState.PastureNotice notice, int y,
			float alpha) {
		int accent = color(notice.getSeverity());
		int x = CENTER_X - NOTICE_W / 2;
		// Example: at alpha 0.5 the panel alpha is 116 and the text alpha is 128; the left stripe
		// never drops below alpha 48, so it stays visible while faint.
		int panelAlpha = Math.max(0, Math.min(244, Math.round(232 * alpha)));
		int textAlpha = Math.max(0, Math.min(255, Math.round(255 * alpha)));
		ShinobiUi.drawGradient(ms, x, y, NOTICE_W, NOTICE_H,
				withAlpha(-16249579, panelAlpha), withAlpha(-15657182, panelAlpha));
		ShinobiUi.drawBorder(ms, x, y, NOTICE_W, NOTICE_H, withAlpha(accent, textAlpha));
		AbstractGui.func_238467_a_(ms, x + 1, y + 1, x + 4, y + NOTICE_H - 1, withAlpha(accent, Math.max(48, textAlpha)));
		ShinobiUi.drawCenteredFitted(ms, notice.getTitle().toUpperCase(Locale.ROOT), CENTER_X, y + 6,
				NOTICE_W - 34, 0.43f, 0.31f, withAlpha(accent, textAlpha));
		ShinobiUi.drawCenteredFitted(ms,
				notice.getMessage() + (notice.getLocation().isEmpty() ? "" : "  |  " + notice.getLocation()),
				CENTER_X, y + 22, NOTICE_W - 26, 0.36f, 0.27f, withAlpha(-793929, textAlpha));
	}

	@SubscribeEvent
	public static void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		// Logging out clears the pasture interaction, both market interactions and the pasture
		// state, so no stale cards show on the next join.
		PastureClientInteraction.cancel(false);
		BuilderMarketClientInteraction.clear();
		SeedMarketClientInteraction.clear();
		PastureClientState.clear();
	}

	private static float noticeAlpha(PastureClientState.PastureNotice notice, long nowMs) {
		// Fades in over 130 ms and out over the last 420 ms. Example: 65 ms after start gives 0.5,
		// 210 ms before expiry gives 0.5, and past expiry gives 0.
		long elapsed = Math.max(0L, nowMs - notice.getStartedAtMs());
		long remaining = Math.max(0L, notice.getExpiresAtMs() - nowMs);
		float fadeIn = Math.min(1f, elapsed / 130f);
		float fadeOut = Math.min(1f, remaining / 420f);
		return Math.max(0f, Math.min(fadeIn, fadeOut));
	}

	private static int color(PastureClientState.Severity severity) {
		// A null severity shares the SUCCESS color; any unlisted severity falls to default.
		if (severity == null)
			return -13321656;
		switch (severity) {
			case DANGER:
				return -4574156;
			case WARNING:
				return -1546240;
			case SUCCESS:
				return -13321656;
			default:
				return -13060353;
		}
	}

	private static String displayState(String state) {
		// Underscores become spaces, so "UNDER_ATTACK" shows as "UNDER ATTACK".
		return state == null ? "RAID ACTIVE" : state.replace('_', ' ');
	}

	private static String formatRemaining(long ticks) {
		// At 20 ticks a second, 2470 ticks give 123 s and show "2:03"; partial seconds are
		// dropped.
		long seconds = Math.max(0L, ticks) / 20L;
		return (seconds / 60L) + ":" + (seconds % 60L < 10L ? "0" : "") + (seconds % 60L);
	}

	private static int withAlpha(int color, int alpha) {
		// Alpha is clamped to 0..255 and replaces the top byte, keeping the RGB.
		return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0xffffff);
	}
}
