/*
 * Client screen that plays a staged reveal of a batch of sword rewards read from a reveal tag,
 * then returns the player to a store view or closes. The constructor copies at most MAX_RESULTS
 * result entries into SwordState records and builds the carousel pool from the options list. Each
 * frame, rendering advances the active card's spin clock, and once it reaches 1 it marks the card
 * revealed and sends one claim packet to the server. Clicks and keys only move to the next
 * unrevealed card after the current one has landed, and Close is offered only when every card is
 * revealed.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.gui.scroll.hub.HubRouter;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SimpleSound;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ShinobiSwordRollScreen extends Screen {
	/**
	 * NBT tag type ids, used with the type-checked lookups so a key of the wrong type counts as
	 * missing.
	 */
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_BYTE = 1;
	private static final int TAG_INT = 3;
	private static final int TAG_LONG = 4;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Upper bound on cards shown per batch; the constructor truncates longer lists and
	 * requiredBatchCount rejects larger counts.
	 */
	private static final int MAX_RESULTS = 20;
	/**
	 * Time for one card's carousel to decelerate onto its result; at 750 ms in, spinProgress
	 * returns 0.5.
	 */
	private static final long SPIN_DURATION_MS = 1500L;
	/**
	 * Panel and Close button geometry is in design-space units, which the fixed GUI transform maps
	 * to the real window.
	 */
	private static final int PANEL_W = 690;
	private static final int PANEL_H = 344;
	private static final int PANEL_X = 167;
	private static final int PANEL_Y = 84;
	private static final int CLOSE_W = 126;
	private static final int CLOSE_H = 25;
	private static final int CLOSE_X = 713;
	private static final int CLOSE_Y = 387;

	/**
	 * One entry per awarded sword, in payload order; the active card and the bottom rail both
	 * index into this list.
	 */
	private final List<SwordState> results = new ArrayList<>();
	/**
	 * Carousel pool the spinning strip cycles through; it can differ from results and may be
	 * empty.
	 */
	private final List<SwordResult> options = new ArrayList<>();
	/**
	 * Batch id echoed in every claim packet; an empty id disables claiming and never matches in
	 * isBatch.
	 */
	private final String batchId;
	private final String returnStoreProduct;
	private final long openedMs;
	/**
	 * Start of the current card's spin; reset by beginNextReveal so each card animates from zero.
	 */
	private long spinStartedMs;
	/**
	 * Index of the card being spun or shown, or -1 when no unrevealed card was found at open time.
	 */
	private int activeIndex;
	/**
	 * Latches so the hover sound plays once per hover entry and the completion sound once per
	 * screen.
	 */
	private boolean closeHoverSoundPlayed;
	private boolean completionSoundPlayed;

	public ShinobiSwordRollScreen(CompoundNBT rawReveal) {
		this(rawReveal, "");
	}

	/**
	 * A null tag is treated as empty and a null store product as empty, so later code needs no
	 * null checks on either.
	 */
	public ShinobiSwordRollScreen(CompoundNBT rawReveal, String currentStoreProduct) {
		super(new StringTextComponent("Legendary Sword Draw"));
		CompoundNBT reveal = rawReveal == null ? new CompoundNBT() : rawReveal.func_74737_b();
		this.batchId = reveal.func_74779_i("id");
		this.returnStoreProduct = currentStoreProduct == null ? "" : currentStoreProduct;
		this.openedMs = System.currentTimeMillis();
		this.spinStartedMs = openedMs;

		ListNBT rawResults = reveal.func_150295_c("results", TAG_COMPOUND);
		// Clamps the number of cards kept; a payload with 25 results keeps only the first 20.
		int count = Math.min(MAX_RESULTS, Math.max(0, rawResults.size()));
		for (int index = 0; index < count; ++index)
			results.add(new SwordState(SwordResult.fromTag(rawResults.func_150305_b(index), index)));

		ListNBT rawOptions = reveal.func_150295_c("options", TAG_COMPOUND);
		for (int index = 0; index < rawOptions.size(); ++index)
			options.add(SwordResult.fromOptionTag(rawOptions.func_150305_b(index), index));

		// Starts on the first unclaimed card, skipping ones already claimed in an earlier session;
		// -1 if all are claimed.
		activeIndex = findNextUnrevealed(0);
		playUiSound(SoundEvents.field_219642_eu, 0.24F, 0.76F);
		playUiSound(SoundEvents.field_190021_aL, 0.18F, 0.92F);
	}

	/**
	 * Lets callers test whether an incoming reveal belongs to this open batch; null or empty ids
	 * never match, even when batchId is also empty.
	 */
	public boolean isBatch(String otherId) {
		return otherId != null && !otherId.isEmpty() && otherId.equals(batchId);
	}

	@Override
	public boolean func_231177_au__() {
		return false;
	}

	@Override
	public void func_230430_a_(MatrixStack poseStack, int mouseX, int mouseY, float partialTick) {
		// Draws the base background, darkens it with a mostly opaque black fill, converts the
		// mouse to design coordinates, then renders inside a push/pop pair so the transform
		// applied here does not leak into later drawing.
		this.func_230446_a_(poseStack);
		AbstractGui.func_238467_a_(poseStack, 0, 0, this.field_230708_k_, this.field_230709_l_, 0xD6000000);
		ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(this.field_230706_i_);
		double guiMouseX = transform.designX(mouseX);
		double guiMouseY = transform.designY(mouseY);
		poseStack.func_227860_a_();
		transform.apply(poseStack);
		renderDesign(poseStack, transform, guiMouseX, guiMouseY, System.currentTimeMillis());
		poseStack.func_227865_b_();
	}

	@Override
	public boolean func_231044_a_(double mouseX, double mouseY, int button) {
		// Non-left buttons are swallowed without effect; this handler reports every click as
		// handled.
		if (button != 0)
			return true;
		ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(this.field_230706_i_);
		double guiMouseX = transform.designX(mouseX);
		double guiMouseY = transform.designY(mouseY);
		// Close is hit-tested only once all cards are revealed, so during a draw the same area
		// acts as a normal advance click.
		if (allRevealed() && ShinobiUi.inside(guiMouseX, guiMouseY, CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H)) {
			playUiSound(SoundEvents.field_187909_gi, 0.32F, 1.12F);
			closeAfterRoll();
			return true;
		}
		// Clicks during a spin do nothing; advancing is allowed only after the active card has
		// landed, so a spin cannot be skipped.
		if (activeIndex >= 0 && activeIndex < results.size() && results.get(activeIndex).revealed)
			beginNextReveal();
		return true;
	}

	@Override
	public boolean func_231046_a_(int keyCode, int scanCode, int modifiers) {
		// Key code 256 is consumed in every case but closes the screen only once all cards are
		// revealed.
		if (keyCode == 256) {
			if (allRevealed())
				closeAfterRoll();
			return true;
		}
		// Key codes 32 and 257 advance under the same landed-card rule as a left click; other keys
		// go to the base screen.
		if ((keyCode == 32 || keyCode == 257) && activeIndex >= 0 && activeIndex < results.size()
				&& results.get(activeIndex).revealed) {
			beginNextReveal();
			return true;
		}
		return super.func_231046_a_(keyCode, scanCode, modifiers);
	}

	/**
	 * Tries to route back to the store product the screen was opened from; when the router reports
	 * it did not open anything, clears the client's current screen instead.
	 */
	private void closeAfterRoll() {
		if (!HubRouter.openStoreReturn(this.field_230706_i_, returnStoreProduct))
			this.field_230706_i_.func_147108_a(null);
	}

	private void renderDesign(MatrixStack poseStack, ShinobiFixedGuiTransform transform, double mouseX, double mouseY,
			long now) {
		renderMist(poseStack, now);
		ShinobiUi.drawPanel(poseStack, PANEL_X, PANEL_Y, PANEL_W, PANEL_H, 0xFFE8C100);
		ShinobiUi.drawString(poseStack, "LEGENDARY SWORD DRAW", PANEL_X + 18, PANEL_Y + 14, 0xFFE8C100);
		ShinobiUi.drawRight(poseStack, revealedCount() + "/" + results.size(), PANEL_X + PANEL_W - 18, PANEL_Y + 14,
				0xFF38B6FF);

		// With no results there is nothing to spin or claim; the panel shows a message and the
		// Close button is skipped, though allRevealed still counts this as complete.
		if (results.isEmpty()) {
			ShinobiUi.drawCentered(poseStack, "No sword rewards received", 512, 256, 0xFFE86800);
			return;
		}

		if (activeIndex >= 0 && activeIndex < results.size()) {
			SwordState active = results.get(activeIndex);
			double progress = spinProgress(now);
			// Reveal and claim are driven by rendering: the first frame at which progress reaches
			// 1 flips revealed, sends the claim and plays the rarity sound. Cards that start
			// claimed already return progress 1 and are revealed, so they never resend.
			if (progress >= 1.0D && !active.revealed) {
				active.revealed = true;
				claimActive(active);
				if (!active.revealSoundPlayed) {
					active.revealSoundPlayed = true;
					playRevealSound(active.result.rarity);
				}
			}
			renderForgeTrack(poseStack, transform, active.result, progress, now);
			renderWinner(poseStack, transform, active, progress, now);
		}
		renderBatchRail(poseStack, transform);

		if (allRevealed()) {
			if (!completionSoundPlayed) {
				completionSoundPlayed = true;
				playUiSound(SoundEvents.field_194228_if, 0.28F, 1.02F);
			}
			boolean closeHovered = ShinobiUi.inside(mouseX, mouseY, CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H);
			// The hover sound fires on entering the button and rearms only after the pointer
			// leaves.
			if (closeHovered && !closeHoverSoundPlayed) {
				closeHoverSoundPlayed = true;
				playUiSound(SoundEvents.field_187909_gi, 0.10F, 1.48F);
			} else if (!closeHovered) {
				closeHoverSoundPlayed = false;
			}
			int closeColor = closeHovered ? 0xFFE8C100 : 0xFF38B6FF;
			ShinobiUi.drawAccentPanel(poseStack, CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H, closeColor);
			ShinobiUi.drawCenteredInBox(poseStack, "Close", CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H, closeColor);
		}
	}

	private void renderMist(MatrixStack poseStack, long now) {
		// Mist strips loop every 3.2 s; each strip's speed, phase, size, row and alpha come from
		// seeded(), so the same index always gets the same strip.
		double time = (now % 3200L) / 3200.0D;
		for (int index = 0; index < 32; ++index) {
			double speed = 0.18D + 0.20D * seeded(7_391L, index);
			double drift = fract(time * speed + seeded(991L, index));
			int width = 36 + (int) Math.round(76.0D * seeded(1_277L, index));
			int height = 1 + (int) Math.round(2.0D * seeded(1_847L, index));
			// Drift 0..1 spans the panel width plus 70 units either side, so strips enter and
			// leave beyond the panel edges, from x 97 to 927.
			int x = PANEL_X - 70 + (int) Math.round(drift * (PANEL_W + 140));
			int y = PANEL_Y + 38 + (int) Math.round(seeded(2_251L, index) * (PANEL_H - 92));
			int color = withAlpha(index % 3 == 0 ? 0xFF38B6FF : 0xFFE8C100,
					18 + (int) Math.round(30.0D * seeded(3_001L, index)));
			AbstractGui.func_238467_a_(poseStack, x, y, x + width, y + height, color);
		}
	}

	private void renderForgeTrack(MatrixStack poseStack, ShinobiFixedGuiTransform transform, SwordResult active,
			double progress, long now) {
		int trackX = PANEL_X + 28;
		int trackY = PANEL_Y + 58;
		int trackW = PANEL_W - 56;
		int trackH = 132;
		int rarity = rarityColor(active.rarity);
		ShinobiUi.drawAccentPanel(poseStack, trackX, trackY, trackW, trackH, rarity);
		AbstractGui.func_238467_a_(poseStack, trackX + 1, trackY + 1, trackX + trackW - 1, trackY + trackH - 1,
				0xDD050911);
		drawBladeGate(poseStack, trackX + trackW / 2, trackY + trackH / 2, rarity, progress, now);
		// The carousel band sits inset 18 units inside the track; the thin vertical bar and two
		// caps drawn after it mark the centre slot the winning card stops under.
		renderCarousel(poseStack, transform, active, trackX + 18, trackY + 34, trackW - 36, 64, progress, rarity);
		AbstractGui.func_238467_a_(poseStack, trackX + trackW / 2 - 1, trackY + 18, trackX + trackW / 2 + 1,
				trackY + trackH - 17, withAlpha(rarity, 215));
		AbstractGui.func_238467_a_(poseStack, trackX + trackW / 2 - 9, trackY + 15, trackX + trackW / 2 + 10,
				trackY + 18, withAlpha(rarity, 190));
		AbstractGui.func_238467_a_(poseStack, trackX + trackW / 2 - 9, trackY + trackH - 18, trackX + trackW / 2 + 10,
				trackY + trackH - 15, withAlpha(rarity, 190));
	}

	private void renderCarousel(MatrixStack poseStack, ShinobiFixedGuiTransform transform, SwordResult active, int x,
			int y, int width, int height, double progress, int rarity) {
		// Without an option pool there is nothing to cycle, so only the active sword's icon is
		// drawn, centred in the band.
		if (options.isEmpty()) {
			renderSwordIcon(poseStack, transform, active.icon, x + width / 2 - 18, y + height / 2 - 18, 36);
			return;
		}
		int activeIndexInOptions = findOptionIndex(active.id);
		// The spin runs back 5 to 9 full laps plus a seeded fraction of a lap. With 8 options, a
		// target at index 3 and seeded values 0.5 and 0.25, cycles is 7 and travelStart is 3 - 56
		// - 2 = -55. At progress 0.5 the eased value is 0.875, giving position -55 + 58 * 0.875 =
		// -4.25.
		int cycles = 5 + (int) Math.round(seeded(active.seed, 401) * 4.0D);
		double travelStart = activeIndexInOptions
				- cycles * options.size() - seeded(active.seed, 405) * options.size();
		// At full progress the position snaps exactly onto the target so the card rests centred
		// with no rounding drift.
		double position = progress >= 1.0D ? activeIndexInOptions
				: travelStart + (activeIndexInOptions - travelStart) * easeOutCubic(progress);
		int slot = (int) Math.floor(position);
		int centerX = x + width / 2;
		int cardW = 62;
		int spacing = cardW + 12;

		// Draws enough slots to cover the band plus four spare on each side. With a band 598 wide
		// and spacing 74 that is slot - 8 to slot + 8. floorMod maps negative slots into the pool,
		// so slot -5 with 8 options shows option 3.
		for (int cardSlot = slot - width / spacing / 2 - 4; cardSlot <= slot + width / spacing / 2 + 4; ++cardSlot) {
			int optionIndex = Math.floorMod(cardSlot, options.size());
			SwordResult option = options.get(optionIndex);
			double distance = cardSlot - position;
			int cardX = centerX + (int) Math.round(distance * spacing) - cardW / 2;
			// Cards wholly outside the band are skipped; partly visible cards at the edges are
			// still drawn.
			if (cardX + cardW < x || cardX > x + width)
				continue;
			boolean resting = Math.abs(distance) < 0.48D;
			// Highlighted only near the end of the spin, on the centred card whose id matches the
			// result, so a passing copy of the same sword earlier in the spin is not highlighted.
			boolean selected = progress >= 0.99D && option.id.equals(active.id) && resting;
			int optionRarity = rarityColor(option.rarity);
			int fill = withAlpha(0xFF060A10, resting ? 232 : 162);
			AbstractGui.func_238467_a_(poseStack, cardX, y, cardX + cardW, y + height, fill);
			ShinobiUi.drawBorder(poseStack, cardX, y, cardW, height, selected ? rarity
					: withAlpha(optionRarity, resting ? 240 : 150));
			if (selected)
				ShinobiUi.drawGlowBorder(poseStack, cardX - 2, y - 2, cardW + 4, height + 4, rarity, 2);
			renderSwordIcon(poseStack, transform, option.icon, cardX + cardW / 2 - 14, y + 8, 28);
			ShinobiUi.drawCenteredFittedInBox(poseStack, option.display, cardX + 4, y + height - 20, cardW - 8, 16,
					0.42F, 0.29F, selected ? 0xFFF3E2B7 : optionRarity);
		}
	}

	private void renderWinner(MatrixStack poseStack, ShinobiFixedGuiTransform transform, SwordState state,
			double progress, long now) {
		SwordResult active = state.result;
		int rarity = rarityColor(active.rarity);
		int baseY = PANEL_Y + 172;
		int centerX = 512;
		// While spinning, only a label and a progress bar are drawn; details appear once progress
		// reaches 1.
		if (progress < 1.0D) {
			ShinobiUi.drawCenteredFitted(poseStack, "DRAWING BLADE", centerX, baseY, 600, 0.80F, 0.52F, 0xFF38B6FF);
			ShinobiUi.drawBar(poseStack, centerX - 138, baseY + 28, 276, 8, progress, 1.0D, rarity);
			return;
		}
		int iconSize = 58;
		int iconX = centerX - iconSize / 2;
		int iconY = baseY - 18;
		// Glow thickness pulses between 2 and 5 units with a period of about 1.6 s, timed from
		// when the screen opened.
		int glow = 2 + (int) Math.round((0.5D + 0.5D * Math.sin((now - openedMs) / 260.0D)) * 3.0D);
		ShinobiUi.drawGlowBorder(poseStack, iconX - glow, iconY - glow, iconSize + glow * 2, iconSize + glow * 2,
				rarity, 3);
		renderSwordIcon(poseStack, transform, active.icon, iconX, iconY, iconSize);
		ShinobiUi.drawCenteredFitted(poseStack, active.display.toUpperCase(Locale.ROOT), centerX, baseY + 54, 590,
				1.05F, 0.58F, 0xFFF3E2B7);
		ShinobiUi.drawCenteredFitted(poseStack, active.rarity.toUpperCase(Locale.ROOT) + "  "
				+ formatPercent(active.chancePercent), centerX, baseY + 82, 570, 0.58F, 0.38F, rarity);
		if (!allRevealed())
			ShinobiUi.drawCenteredFitted(poseStack, "Next Draw", centerX, baseY + 110, 130, 0.54F, 0.40F, 0xFF38B6FF);
	}

	private void renderBatchRail(MatrixStack poseStack, ShinobiFixedGuiTransform transform) {
		int x = PANEL_X + 22;
		int y = PANEL_Y + PANEL_H - 48;
		int gap = 7;
		int size = 24;
		// Total rail width is the slots plus the gaps between them. For 10 cards it is 303, under
		// 510, so the rail is centred at x 360. For 20 cards it is 613, so it is left-aligned at
		// PANEL_X + 22 and its last slot ends at 802.
		int totalW = results.size() * size + Math.max(0, results.size() - 1) * gap;
		int startX = x;
		if (totalW < PANEL_W - 180)
			startX = PANEL_X + (PANEL_W - totalW) / 2;
		for (int index = 0; index < results.size(); ++index) {
			SwordState state = results.get(index);
			int slotX = startX + index * (size + gap);
			// Unrevealed slots stay grey and iconless so later results are not shown early; the
			// active slot is flagged for highlighting.
			int rarity = state.revealed ? rarityColor(state.result.rarity) : 0xFF303844;
			ShinobiUi.drawSlot(poseStack, slotX, y, size, rarity, index == activeIndex);
			if (state.revealed)
				renderSwordIcon(poseStack, transform, state.result.icon, slotX + 4, y + 4, 16);
		}
	}

	private void drawBladeGate(MatrixStack poseStack, int centerX, int centerY, int rarity, double progress, long now) {
		// The horizontal beam's alpha pulses from 36 to 80 over 1.8 s, and its half-width grows
		// from 94 to 116 as the spin progresses.
		double pulse = 0.5D + 0.5D * Math.sin((now % 1_800L) / 1_800.0D * Math.PI * 2.0D);
		int glow = 36 + (int) Math.round(44.0D * pulse);
		int halfW = 94 + (int) Math.round(22.0D * progress);
		AbstractGui.func_238467_a_(poseStack, centerX - halfW, centerY - 1, centerX + halfW, centerY + 2,
				withAlpha(rarity, glow));
		AbstractGui.func_238467_a_(poseStack, centerX - 7, centerY - 42, centerX + 8, centerY + 43,
				withAlpha(0xFF05070B, 132));
		AbstractGui.func_238467_a_(poseStack, centerX - 1, centerY - 50, centerX + 2, centerY + 52,
				withAlpha(rarity, 82 + (int) Math.round(progress * 110.0D)));
		for (int index = 0; index < 10; ++index) {
			// Ten sparks sweep across the beam every 1.2 s, each offset by a seeded phase and row,
			// and brighten with progress.
			double direction = ((now % 1_200L) / 1_200.0D + seeded(6_409L, index)) % 1.0D;
			int px = centerX - halfW + (int) Math.round(direction * halfW * 2.0D);
			int py = centerY - 46 + (int) Math.round(seeded(7_001L, index) * 92.0D);
			AbstractGui.func_238467_a_(poseStack, px, py, px + 2, py + 2,
					withAlpha(rarity, 56 + (int) Math.round(progress * 92.0D)));
		}
	}

	private void renderSwordIcon(MatrixStack poseStack, ShinobiFixedGuiTransform transform, String iconId, int x, int y,
			int size) {
		// A renderer that returns false or throws a RuntimeException falls through to a bordered
		// "?" placeholder, so a bad icon path never breaks the frame.
		try {
			if (ShinobiItemIconRenderer.renderItemPath(transform, iconId, x, y, size))
				return;
		} catch (RuntimeException ignored) {
		}
		AbstractGui.func_238467_a_(poseStack, x, y, x + size, y + size, 0xAA05070A);
		ShinobiUi.drawBorder(poseStack, x, y, size, size, 0xFFE8C100);
		ShinobiUi.drawCentered(poseStack, "?", x + size / 2, y + size / 2 - 4, 0xFFE8C100);
	}

	private void beginNextReveal() {
		// Searches only after the current card; if none remain, the active index and spin clock
		// stay put.
		int nextIndex = findNextUnrevealed(activeIndex + 1);
		if (nextIndex < 0)
			return;
		activeIndex = nextIndex;
		spinStartedMs = System.currentTimeMillis();
		// The spin sound's pitch steps 0.82, 0.88, 0.94, 1.00 over consecutive indices, repeating
		// every four cards.
		playUiSound(SoundEvents.field_219642_eu, 0.18F, 0.82F + (nextIndex % 4) * 0.06F);
		playUiSound(SoundEvents.field_187909_gi, 0.16F, 1.18F);
	}

	private int findNextUnrevealed(int startIndex) {
		for (int index = Math.max(0, startIndex); index < results.size(); ++index)
			if (!results.get(index).revealed)
				return index;
		return -1;
	}

	private void claimActive(SwordState state) {
		// Sends at most one claim per card and none without a batch id; the card index sent is the
		// one from the payload, not its list position.
		if (state == null || state.claimSent || batchId.isEmpty())
			return;
		state.claimSent = true;
		IceeramenMod.PACKET_HANDLER.sendToServer(
				new IceeMenuNetwork.ClaimSwordBatchCardC2SPacket(batchId, state.result.index));
	}

	private double spinProgress(long now) {
		// Out-of-range or already revealed cards count as finished, so renderDesign never restarts
		// their animation.
		if (activeIndex < 0 || activeIndex >= results.size())
			return 1.0D;
		if (results.get(activeIndex).revealed)
			return 1.0D;
		return clamp((now - spinStartedMs) / (double) SPIN_DURATION_MS, 0.0D, 1.0D);
	}

	private int revealedCount() {
		int count = 0;
		for (SwordState state : results)
			if (state.revealed)
				++count;
		return count;
	}

	private boolean allRevealed() {
		// An empty batch counts as fully revealed, which allows closing and plays the completion
		// sound.
		return results.isEmpty() || revealedCount() == results.size();
	}

	private int findOptionIndex(String id) {
		for (int index = 0; index < options.size(); ++index)
			if (options.get(index).id.equals(id))
				return index;
		// An id missing from the option pool falls back to slot 0, so the carousel lands on the
		// first option instead of the result.
		return 0;
	}

	private static void playRevealSound(String rarity) {
		// Power scales volume and pitch. Legendary, at 4, plays at 0.34 volume and 1.06 pitch for
		// the first sound and also adds the third sound, which only powers 4 and 5 get.
		int intensity = rarityPower(rarity);
		playUiSound(SoundEvents.field_203270_il, 0.24F + intensity * 0.025F, 0.82F + intensity * 0.06F);
		playUiSound(SoundEvents.field_187604_bf, 0.22F + intensity * 0.020F, 1.12F + intensity * 0.08F);
		if (intensity >= 4)
			playUiSound(SoundEvents.field_194228_if, 0.26F, 1.05F);
	}

	private static void playUiSound(SoundEvent sound, float volume, float pitch) {
		Minecraft minecraft = Minecraft.func_71410_x();
		// Quietly does nothing when there is no client instance, sound manager or sound.
		if (minecraft == null || minecraft.func_147118_V() == null || sound == null)
			return;
		// The record factory used here takes pitch before volume, hence the swapped order relative
		// to this method's parameters.
		minecraft.func_147118_V().func_147682_a(SimpleSound.func_194007_a(sound, pitch, volume));
	}

	private static int rarityColor(String rarity) {
		// Matches by substring in a fixed order, so a label containing both "mythic" and
		// "legendary" gets the mythic colour. Unknown or null labels share the green used for
		// "uncommon".
		String key = rarity == null ? "" : rarity.toLowerCase(Locale.ROOT);
		if (key.contains("mythic"))
			return 0xFFFF65E8;
		if (key.contains("legendary"))
			return 0xFFFFD26A;
		if (key.contains("epic"))
			return 0xFFB777FF;
		if (key.contains("uncommon"))
			return 0xFF34BA48;
		if (key.contains("rare"))
			return 0xFF38B6FF;
		return 0xFF34BA48;
	}

	private static int rarityPower(String rarity) {
		// Has no "uncommon" branch, so uncommon and unknown labels both get power 1.
		String key = rarity == null ? "" : rarity.toLowerCase(Locale.ROOT);
		if (key.contains("mythic"))
			return 5;
		if (key.contains("legendary"))
			return 4;
		if (key.contains("epic"))
			return 3;
		if (key.contains("rare"))
			return 2;
		return 1;
	}

	private static String formatPercent(double percent) {
		// Always two decimals with a dot separator, so 1.5 becomes "1.50%" on every locale.
		return String.format(Locale.ROOT, "%.2f%%", percent);
	}

	private static double easeOutCubic(double value) {
		// Input is clamped first, so values outside 0..1 return the end values; 0.5 maps to 1 -
		// 0.125 = 0.875.
		double x = clamp(value, 0.0D, 1.0D);
		double inverse = 1.0D - x;
		return 1.0D - inverse * inverse * inverse;
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	private static double fract(double value) {
		return value - Math.floor(value);
	}

	/**
	 * Deterministic hash of seed and salt that keeps the low 16 bits and scales them into 0..1, so
	 * one seed gives stable values across frames.
	 */
	private static double seeded(long seed, int salt) {
		long value = seed ^ salt * 0x9E3779B97F4A7C15L;
		value ^= value >>> 33;
		value *= 0xFF51AFD7ED558CCDL;
		value ^= value >>> 33;
		value *= 0xC4CEB9FE1A85EC53L;
		value ^= value >>> 33;
		return (value & 0xFFFFL) / 65535.0D;
	}

	private static int withAlpha(int argb, int alpha) {
		// Replaces only the alpha byte and clamps it to 0..255, so withAlpha(0xFFE8C100, 300)
		// keeps colour E8C100 at full alpha.
		return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0x00FFFFFF);
	}

	private static final class SwordState {
		private final SwordResult result;
		private boolean revealed;
		private boolean claimSent;
		private boolean revealSoundPlayed;

		/**
		 * Cards already claimed start revealed and marked as sent, so reopening a partly claimed
		 * batch skips them and does not resend their claims.
		 */
		private SwordState(SwordResult result) {
			this.result = result;
			this.revealed = result.claimed;
			this.claimSent = result.claimed;
		}
	}

	private static final class SwordResult {
		private final int index;
		private final String id;
		private final String display;
		private final String rarity;
		private final String icon;
		private final double chancePercent;
		private final long seed;
		private final boolean claimed;

		private SwordResult(int index, String id, String display, String rarity, String icon, double chancePercent,
				long seed, boolean claimed) {
			this.index = index;
			// Fills empty fields with placeholders so rendering and id matching never see null. A
			// zero seed is replaced by (index + 1) * 132897987541, so index 2 gets three times
			// that value.
			this.id = id == null || id.isEmpty() ? "unknown_sword_" + index : id;
			this.display = display == null || display.isEmpty() ? "Unknown Sword" : display;
			this.rarity = rarity == null || rarity.isEmpty() ? "Common" : rarity;
			this.icon = icon == null ? "" : icon;
			this.chancePercent = chancePercent;
			this.seed = seed == 0L ? (index + 1) * 132_897_987_541L : seed;
			this.claimed = claimed;
		}

		private static SwordResult fromTag(CompoundNBT original, int fallbackIndex) {
			CompoundNBT tag = original == null ? new CompoundNBT() : original;
			// The payload's index is kept when present because it is sent back in the claim;
			// otherwise the list position is used.
			int index = tag.func_74764_b("index") ? tag.func_74762_e("index") : fallbackIndex;
			return new SwordResult(index, tag.func_74779_i("result_id"), tag.func_74779_i("display"),
					tag.func_74779_i("rarity"), tag.func_74779_i("icon"), getPercent(tag, "chance_percent"),
					tag.func_74763_f("seed"), tag.func_74767_n("claimed"));
		}

		private static SwordResult fromOptionTag(CompoundNBT original, int index) {
			CompoundNBT tag = original == null ? new CompoundNBT() : original;
			// Options carry no seed and are marked claimed; they are only drawn in the carousel
			// and are never wrapped in SwordState.
			return new SwordResult(index, tag.func_74779_i("id"), tag.func_74779_i("display"),
					tag.func_74779_i("rarity"), tag.func_74779_i("icon"), getPercent(tag, "chance_percent"), 0L, true);
		}
	}

	/**
	 * The required* helpers check that the key exists with the exact tag type and throw
	 * IllegalStateException with the given context otherwise.
	 */
	private static int requiredInt(CompoundNBT tag, String key, String context) {
		if (tag != null && tag.func_150297_b(key, TAG_INT))
			return tag.func_74762_e(key);
		throw new IllegalStateException(context + " is missing integer field '" + key + "'.");
	}

	private static CompoundNBT requireBatchReveal(CompoundNBT tag) {
		if (tag == null)
			throw new IllegalArgumentException("Legendary sword batch reveal requires a payload.");
		// Requires a non-empty string "type" equal to "sword_batch"; a missing, empty or mistyped
		// type throws before the type comparison.
		if (!"sword_batch".equals(requiredString(tag, "type", "legendary sword batch reveal")))
			throw new IllegalStateException("Legendary sword batch reveal has invalid type '"
					+ tag.func_74779_i("type") + "'.");
		return tag.func_74737_b();
	}

	private static int requiredBatchCount(CompoundNBT tag, String context) {
		int count = requiredInt(tag, "count", context);
		// Valid counts are 1 through MAX_RESULTS; zero or negative counts are rejected like
		// oversized ones.
		if (count <= 0 || count > MAX_RESULTS)
			throw new IllegalStateException(context + " has invalid result count " + count + ".");
		return count;
	}

	private static ListNBT requiredList(CompoundNBT tag, String key, int expectedSize, String context) {
		if (tag != null && tag.func_150297_b(key, TAG_LIST)) {
			// The list is read as compound entries and must have exactly expectedSize of them.
			ListNBT list = tag.func_150295_c(key, TAG_COMPOUND);
			if (list.size() != expectedSize)
				throw new IllegalStateException(context + " list '" + key + "' count mismatch: expected "
						+ expectedSize + " but found " + list.size() + ".");
			return list;
		}
		throw new IllegalStateException(context + " is missing list field '" + key + "'.");
	}

	private static ListNBT requiredNonEmptyList(CompoundNBT tag, String key, String context) {
		if (tag != null && tag.func_150297_b(key, TAG_LIST)) {
			ListNBT list = tag.func_150295_c(key, TAG_COMPOUND);
			if (list.isEmpty())
				throw new IllegalStateException(context + " list '" + key + "' cannot be empty.");
			return list;
		}
		throw new IllegalStateException(context + " is missing list field '" + key + "'.");
	}

	private static long requiredLong(CompoundNBT tag, String key, String context) {
		if (tag != null && tag.func_150297_b(key, TAG_LONG))
			return tag.func_74763_f(key);
		throw new IllegalStateException(context + " is missing long field '" + key + "'.");
	}

	private static boolean requiredBoolean(CompoundNBT tag, String key, String context) {
		if (tag != null && tag.func_150297_b(key, TAG_BYTE))
			return tag.func_74767_n(key);
		throw new IllegalStateException(context + " is missing boolean field '" + key + "'.");
	}

	private static String requiredString(CompoundNBT tag, String key, String context) {
		if (tag != null && tag.func_150297_b(key, TAG_STRING)) {
			String value = tag.func_74779_i(key);
			// Empty strings are rejected as well as missing ones.
			if (value.isEmpty())
				throw new IllegalStateException(context + " has empty string field '" + key + "'.");
			return value;
		}
		throw new IllegalStateException(context + " is missing string field '" + key + "'.");
	}

	private static double getPercent(CompoundNBT tag, String primaryKey) {
		if (tag == null || primaryKey == null || primaryKey.isEmpty())
			return 0.0D;
		if (tag.func_74764_b(primaryKey))
			return tag.func_74769_h(primaryKey);
		// When the primary key is absent, it falls back to a basis-point integer under the "_bps"
		// name; "chance_bps" 250 gives 2.5 percent. If neither key is present, it returns 0.
		String legacyKey = primaryKey.replace("_percent", "_bps");
		if (tag.func_74764_b(legacyKey))
			return tag.func_74762_e(legacyKey) / 100.0D;
		return 0.0D;
	}
}
