/*
 * Shows a client-side, animated card-flip reveal of reward results that arrive as NBT, in one of
 * six modes: clan reroll, Sage Mode, three enhanced kinds, or a tailed beast bond. Each
 * constructor reads or strictly validates its payload into allResults, then loadPage turns up to
 * twenty of them into per-card CardState timelines for the current page. Rendering derives each
 * card's entry, buildup, flip and impact phases from wall-clock times, and clicks start reveals
 * one at a time or all at once through Flip All. When a flip completes inside a render frame,
 * normal clan and Sage Mode cards send a claim packet to the server. The enhanced and tailed beast
 * modes instead send an acknowledgement after the last page, resend it from the tick handler, and
 * leave only when an accepted server state no longer reports this batch as active.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.gui.scroll.hub.HubRouter;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinition;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SimpleSound;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ShinobiCardRevealScreen extends Screen {
	/**
	 * NBT tag type ids for the type-checked lookups below; 99 is the any-numeric id, so
	 * chance_percent is accepted whether stored as an int, float or double.
	 */
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_BYTE = 1;
	private static final int TAG_INT = 3;
	private static final int TAG_LONG = 4;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * Caps both the cards on one page and GridLayout's cell count. The normal clan path also
	 * truncates its whole result list to this, and Sage validation rejects more, so only the
	 * enhanced modes (up to 33 cards) ever need a second page.
	 */
	private static final int MAX_RESULTS_PER_PAGE = 20;
	/**
	 * Upper bound on enhanced results; with 20 per page, 33 cards show as a page of 20 followed by
	 * a page of 13.
	 */
	private static final int MAX_LEGACY_ENHANCED_RESULTS = 33;
	protected static final String TAILED_BEAST_REVEAL_TYPE = "tailed_beast_card";
	/**
	 * Minimum gap between repeated acknowledgement sends while the screen waits for the server.
	 */
	private static final long ACK_RETRY_MS = 3_000L;
	/**
	 * Card timeline: card n starts entering n*34 ms after the page starts and takes 360 ms, so on
	 * a 20-card page the last card is ready 646 + 360 = 1006 ms in. A click then runs 620 ms of
	 * buildup and 520 ms of flip, so the front settles 1140 ms after the click, followed by 460 ms
	 * of impact effects.
	 */
	private static final long ENTRY_DURATION_MS = 360L;
	private static final long ENTRY_STAGGER_MS = 34L;
	private static final long BUILDUP_DURATION_MS = 620L;
	private static final long FLIP_DURATION_MS = 520L;
	private static final long IMPACT_DURATION_MS = 460L;

	/**
	 * Pixel size of the card art; GridLayout keeps this 299:436 aspect ratio for small grids, and
	 * sprites are drawn with it as their source size.
	 */
	private static final int CARD_SOURCE_W = 299;
	private static final int CARD_SOURCE_H = 436;

	/**
	 * Layout in fixed design coordinates, converted from screen pixels by
	 * ShinobiFixedGuiTransform; the card grid spans x 12 to 1012 and y 50 to 450, and both buttons
	 * sit below it at y 465.
	 */
	private static final int GRID_X = 12;
	private static final int GRID_Y = 50;
	private static final int GRID_W = 1000;
	private static final int GRID_H = 400;
	private static final int CLOSE_W = 126;
	private static final int CLOSE_H = 25;
	private static final int CLOSE_X = 860;
	private static final int CLOSE_Y = 465;
	private static final int FLIP_ALL_W = 154;
	private static final int FLIP_ALL_H = 25;
	private static final int FLIP_ALL_X = 435;
	private static final int FLIP_ALL_Y = 465;

	/**
	 * Packed ARGB colours written as signed ints; withAlpha swaps their top byte when a
	 * translucent variant is needed.
	 */
	private static final int BACK_BORDER = -7630180;
	private static final int BACK_BORDER_HOVER = -4668980;
	private static final int BACK_GLOW = -3221792;
	private static final int BACK_PARTICLE = -2624769;
	private static final int CHAKRA_SPARK = -13060353;
	private static final int CARD_SHADOW = -2063597568;
	private static final ResourceLocation CARD_MAIN = new ResourceLocation("iceeramen", "textures/gui/clan_reroll/card_main.png");
	private static final ResourceLocation CARD_FRONT = new ResourceLocation("iceeramen", "textures/gui/clan_reroll/card_front.png");
	private static final ResourceLocation CARD_BORDER = new ResourceLocation("iceeramen", "textures/gui/clan_reroll/card_border.png");

	/**
	 * cards holds only the current page, rebuilt by loadPage; allResults keeps every parsed result
	 * in payload order.
	 */
	private final List<CardState> cards = new ArrayList<>();
	private final List<CardResult> allResults = new ArrayList<>();
	/**
	 * Batch id from the payload; an empty value disables both per-card claims and the
	 * acknowledgement send.
	 */
	private final String batchId;
	private final String returnStoreProduct;
	/**
	 * Only the enhanced and tailed beast constructors set this; finishEnhancedReturn falls back to
	 * the vault screen when it is null.
	 */
	private final Screen returnScreen;
	private final RevealMode mode;
	/**
	 * Time base for the staggered entry animation and the idle bob; loadPage resets it so each new
	 * page animates in from the start.
	 */
	private long startedMs;
	/**
	 * Index in allResults of the current page's first card, used by the page and progress
	 * counters.
	 */
	private int pageStart;
	/**
	 * One-shot latches so hover and completion sounds fire once per hover or page instead of every
	 * frame.
	 */
	private boolean closeHoverSoundPlayed;
	private boolean flipAllHoverSoundPlayed;
	private boolean completionSoundPlayed;
	/**
	 * Time Flip All was pressed on this page, or -1 when it was not; playFlipAllCompleteSound
	 * watches it.
	 */
	private long flipAllStartedMs = -1L;
	private boolean flipAllImpactSoundPlayed;
	/**
	 * Set once the last page of a durable reveal is collected; while true, clicks are ignored and
	 * tick resends the acknowledgement.
	 */
	private boolean awaitingAcknowledgement;
	/**
	 * Generated once per collection so every resend carries the same request id.
	 */
	private UUID acknowledgementRequestId;
	private long acknowledgementSentMs = -1L;

	/**
	 * Defaults to no store product and the normal clan mode.
	 */
	protected ShinobiCardRevealScreen(CompoundNBT reveal) {
		this(reveal, "");
	}

	protected ShinobiCardRevealScreen(CompoundNBT reveal, String returnStoreProduct) {
		this(reveal, returnStoreProduct, RevealMode.NORMAL_CLAN);
	}

	protected ShinobiCardRevealScreen(CompoundNBT reveal, String returnStoreProduct, RevealMode revealMode) {
		// The title is computed inside the super call, so an invalid mode throws before any field
		// is assigned.
		super(new StringTextComponent(normalTitle(revealMode)));
		RevealMode checkedMode = requireNormalRevealMode(revealMode);
		// Sage Mode payloads go through full validation; the normal clan payload is read
		// leniently, with a null payload becoming an empty compound and missing fields taking
		// CardResult defaults.
		CompoundNBT data = checkedMode.isSageMode() ? requireSageModeReveal(reveal)
				: reveal == null ? new CompoundNBT() : reveal.func_74737_b();
		// Normal and Sage payloads carry their batch id under "id", unlike the "batch_id" key of
		// the durable modes.
		this.batchId = data.func_74779_i("id");
		this.returnStoreProduct = returnStoreProduct == null ? "" : returnStoreProduct;
		this.returnScreen = null;
		this.mode = checkedMode;
		this.startedMs = System.currentTimeMillis();
		ListNBT results = data.func_150295_c("results", TAG_COMPOUND);
		// Sage uses the full list because validation already bounded it to 1..20; the normal clan
		// list is cut to 20 and any extra results are never shown.
		int count = checkedMode.isSageMode() ? results.size() : Math.min(MAX_RESULTS_PER_PAGE,
				Math.max(0, results.size()));
		for (int i = 0; i < count; i++) {
			// Position i is only a fallback; fromTag prefers the tag's own "index", which is what
			// claim packets send.
			this.allResults.add(CardResult.fromTag(results.func_150305_b(i), i));
		}
		loadPage(0);
		playUiSound(SoundEvents.field_190021_aL, 0.18F, 0.88F);
	}

	/**
	 * The boolean must be true or the constructor throws. enhancedTitle runs first, so an unknown
	 * reveal_type fails there before the payload is validated.
	 */
	protected ShinobiCardRevealScreen(CompoundNBT reveal, Screen returnScreen, boolean enhanced) {
		super(new StringTextComponent(enhancedTitle(reveal)));
		if (!enhanced)
			throw new IllegalArgumentException("Enhanced reveal constructor requires enhanced mode.");
		CompoundNBT data = requireEnhancedReveal(reveal);
		this.batchId = data.func_74779_i("batch_id");
		this.returnStoreProduct = "";
		this.returnScreen = returnScreen;
		// The mode comes from reveal_type or, when that is empty, from the first card's asset_key
		// prefix.
		this.mode = enhancedMode(data);
		this.startedMs = System.currentTimeMillis();
		ListNBT results = data.func_150295_c("cards", TAG_COMPOUND);
		// requireEnhancedReveal already rejects empty lists and lists over 33, so this keeps every
		// card.
		int count = Math.min(MAX_LEGACY_ENHANCED_RESULTS, Math.max(0, results.size()));
		for (int i = 0; i < count; i++)
			this.allResults.add(CardResult.fromEnhancedTag(results.func_150305_b(i), i, this.batchId));
		loadPage(0);
		playUiSound(SoundEvents.field_190021_aL, 0.18F, 0.88F);
	}

	/**
	 * expectedRevealType must be exactly TAILED_BEAST_REVEAL_TYPE; both the title helper and the
	 * validator check it, and the validator also demands exactly one card.
	 */
	protected ShinobiCardRevealScreen(CompoundNBT reveal, Screen returnScreen, String expectedRevealType) {
		super(new StringTextComponent(tailedBeastTitle(expectedRevealType)));
		CompoundNBT data = requireTailedBeastReveal(reveal, expectedRevealType);
		this.batchId = data.func_74779_i("batch_id");
		this.returnStoreProduct = "";
		this.returnScreen = returnScreen;
		this.mode = RevealMode.TAILED_BEAST;
		this.startedMs = System.currentTimeMillis();
		ListNBT results = data.func_150295_c("cards", TAG_COMPOUND);
		for (int i = 0; i < results.size(); i++)
			this.allResults.add(CardResult.fromTailedBeastTag(results.func_150305_b(i), i, this.batchId));
		loadPage(0);
		playUiSound(SoundEvents.field_190021_aL, 0.18F, 0.88F);
	}

	/**
	 * Null or empty ids never match, so a screen with an empty batch id matches nothing.
	 */
	public boolean isBatch(String id) {
		return id != null && !id.isEmpty() && id.equals(this.batchId);
	}

	protected Screen enhancedReturnScreen() {
		return this.returnScreen;
	}

	/**
	 * Returns true only when the state made the screen switch away; other modes and null states
	 * are ignored.
	 */
	protected boolean acceptEnhancedState(CompoundNBT state) {
		if (!this.mode.isEnhanced() || state == null)
			return false;
		return acceptDurableState(state);
	}

	protected boolean acceptTailedBeastState(CompoundNBT state) {
		if (!this.mode.isTailedBeast() || state == null)
			return false;
		return acceptDurableState(state);
	}

	/**
	 * Keeps the screen open (returns false) while the server still reports this same batch as
	 * active with a reveal type this mode accepts. Any other state, such as active false, another
	 * batch id, or a different type, moves to the return screen even if cards are still face down.
	 * For example, active with reveal_type "enhanced_dna" and our batch id stays; active false
	 * leaves.
	 */
	private boolean acceptDurableState(CompoundNBT state) {
		if (!this.mode.isDurable() || state == null)
			return false;
		CompoundNBT reveal = state.func_74775_l("reveal_batch");
		boolean sameActiveBatch = reveal.func_74767_n("active")
				&& this.mode.acceptsRevealType(reveal.func_74779_i("reveal_type"))
				&& isBatch(reveal.func_74779_i("batch_id"));
		if (sameActiveBatch)
			return false;
		finishEnhancedReturn();
		return true;
	}

	/**
	 * Reports false for this flag; key code 256 is handled in func_231046_a_ below so closing
	 * follows the page and acknowledgement rules.
	 */
	public boolean func_231177_au__() {
		return false;
	}

	/**
	 * Resends the acknowledgement while waiting: a send at 10000 ms is repeated on the first tick
	 * at or after 13000 ms. A non-positive sent time means nothing was sent yet, so it goes out
	 * immediately.
	 */
	@Override
	public void func_231023_e_() {
		super.func_231023_e_();
		if (!this.awaitingAcknowledgement || !this.mode.isDurable())
			return;
		long now = System.currentTimeMillis();
		if (this.acknowledgementSentMs <= 0L || now - this.acknowledgementSentMs >= ACK_RETRY_MS)
			sendEnhancedAcknowledgement(now);
	}

	@Override
	public void func_230430_a_(MatrixStack ms, int mouseX, int mouseY, float partialTicks) {
		// The background and a full-screen tint are drawn in screen pixels before the design
		// transform is pushed.
		func_230446_a_(ms);
		AbstractGui.func_238467_a_(ms, 0, 0, this.field_230708_k_, this.field_230709_l_, -922746880);
		ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(this.field_230706_i_);
		// Mouse positions are converted once into design coordinates so all hit tests match the
		// fixed layout constants.
		double designMouseX = transform.designX(mouseX);
		double designMouseY = transform.designY(mouseY);
		long now = System.currentTimeMillis();
		// Push and pop keep the design scaling from leaking into later rendering.
		ms.func_227860_a_();
		transform.apply(ms);
		renderDesign(ms, transform, designMouseX, designMouseY, now);
		ms.func_227865_b_();
	}

	/**
	 * Every click is consumed, so nothing behind this screen receives it. The checks run in
	 * priority order: other buttons, then any click while waiting for acknowledgement, then the
	 * close button once every card is revealed, then Flip All, then nothing while any card is
	 * mid-reveal, and finally a single-card reveal.
	 */
	@Override
	public boolean func_231044_a_(double mouseX, double mouseY, int button) {
		if (button != 0)
			return true;
		ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(this.field_230706_i_);
		double designMouseX = transform.designX(mouseX);
		double designMouseY = transform.designY(mouseY);
		long now = System.currentTimeMillis();
		if (this.awaitingAcknowledgement)
			return true;
		if (allRevealed() && ShinobiUi.inside(designMouseX, designMouseY, CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H)) {
			playUiSound(SoundEvents.field_187909_gi, 0.32F, 1.12F);
			completeCurrentPage();
			return true;
		}
		if (canFlipAll(now) && ShinobiUi.inside(designMouseX, designMouseY, FLIP_ALL_X, FLIP_ALL_Y, FLIP_ALL_W,
				FLIP_ALL_H)) {
			revealAll(now);
			return true;
		}
		if (hasActiveReveal(now))
			return true;

		GridLayout layout = GridLayout.forCount(this.cards.size());
		// Cards are tested from last to first because later cards are drawn on top, so the visible
		// card wins where frames overlap.
		for (int i = this.cards.size() - 1; i >= 0; i--) {
			CardState card = this.cards.get(i);
			CardFrame frame = layout.frameFor(i);
			// A card starts only if it is still face down, has not been started, and has fully
			// finished its entry slide.
			if (!card.revealed && card.revealStartedMs <= 0L && card.entryProgress(now, this.startedMs) >= 1.0D
					&& ShinobiUi.inside(designMouseX, designMouseY, frame.x, frame.y, frame.w, frame.h)) {
				card.revealStartedMs = now;
				// Sage Mode passes power 1 so the buildup sound gives no hint of the rarity before
				// the front is shown.
				playBuildupSoundPower(this.mode.concealsResultBeforeFront() ? 1 : rarityPower(card.result.rarity));
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean func_231046_a_(int keyCode, int scanCode, int modifiers) {
		// 256 is the GLFW Escape key. It completes only the final page once everything is
		// revealed; on earlier pages, or mid-reveal, Escape is swallowed and Continue must be
		// clicked.
		if (keyCode == 256) {
			if (allRevealed() && !hasMorePages())
				completeCurrentPage();
			return true;
		}
		return super.func_231046_a_(keyCode, scanCode, modifiers);
	}

	/**
	 * Does nothing until every card on the page is revealed or while already waiting. Otherwise it
	 * loads the next page, or for durable modes starts the acknowledgement handshake and stays
	 * open, or for normal and Sage modes asks HubRouter for the store return screen and closes to
	 * no screen when that returns false.
	 */
	private void completeCurrentPage() {
		if (!allRevealed() || this.awaitingAcknowledgement)
			return;
		if (hasMorePages()) {
			// Next page starts right after this one: with 33 results, page one covers 0..19 and
			// this loads 20..32.
			loadPage(this.pageStart + this.cards.size());
			playUiSound(SoundEvents.field_190021_aL, 0.18F, 0.96F);
		} else if (this.mode.isDurable()) {
			this.awaitingAcknowledgement = true;
			// A fresh request id for this collection; sendEnhancedAcknowledgement reuses it on
			// every retry.
			this.acknowledgementRequestId = UUID.randomUUID();
			sendEnhancedAcknowledgement(System.currentTimeMillis());
		} else if (!HubRouter.openStoreReturn(this.field_230706_i_, this.returnStoreProduct)) {
			this.field_230706_i_.func_147108_a(null);
		}
	}

	/**
	 * Sends the request id and batch id as an "acknowledge_reveal" action and records the send
	 * time that tick uses for its three-second retry. It skips when not waiting or when there is
	 * no batch id.
	 */
	private void sendEnhancedAcknowledgement(long now) {
		if (!this.awaitingAcknowledgement || this.batchId.isEmpty())
			return;
		if (this.acknowledgementRequestId == null)
			this.acknowledgementRequestId = UUID.randomUUID();
		CompoundNBT payload = new CompoundNBT();
		payload.func_74778_a("request_id", this.acknowledgementRequestId.toString());
		payload.func_74778_a("batch_id", this.batchId);
		IceeMenuNetwork.sendBossDropAction("acknowledge_reveal", payload);
		this.acknowledgementSentMs = now;
	}

	/**
	 * Does nothing without a client instance. A missing return screen, or one that is this or any
	 * other reveal screen, is replaced by HubRouter.vault() so leaving never lands back on a
	 * reveal.
	 */
	private void finishEnhancedReturn() {
		if (this.field_230706_i_ == null)
			return;
		Screen destination = this.returnScreen;
		if (destination == null || destination == this || destination instanceof ShinobiCardRevealScreen)
			destination = HubRouter.vault();
		this.field_230706_i_.func_147108_a(destination);
	}

	/**
	 * Draw order matters: header and empty-page text first, then cards in index order so later
	 * ones overlap earlier ones, then the counter, the Flip All button, the batch completion sound
	 * check, and finally the completion button.
	 */
	private void renderDesign(MatrixStack ms, ShinobiFixedGuiTransform transform, double mouseX, double mouseY,
			long now) {
		renderHeader(ms);

		if (this.cards.isEmpty()) {
			ShinobiUi.drawCentered(ms, "No rewards received", 512, GRID_Y + 196, -4574156);
		}

		GridLayout layout = GridLayout.forCount(this.cards.size());
		for (int i = 0; i < this.cards.size(); i++) {
			CardFrame frame = layout.frameFor(i);
			// Hover is switched off while any card is mid-reveal, matching the click handler,
			// which ignores card clicks then.
			boolean hover = !hasActiveReveal(now)
					&& ShinobiUi.inside(mouseX, mouseY, frame.x, frame.y, frame.w, frame.h);
			renderCard(ms, transform, frame, this.cards.get(i), hover, now);
		}
		renderProgressCounter(ms);
		// Clearing the latch while the button is hidden lets the hover sound play again when it
		// reappears.
		if (canFlipAll(now)) {
			renderFlipAllButton(ms, mouseX, mouseY);
		} else {
			this.flipAllHoverSoundPlayed = false;
		}
		playFlipAllCompleteSound();

		if (allRevealed()) {
			// Plays once per page and never for an empty page; loadPage clears the latch.
			if (!this.completionSoundPlayed && !this.cards.isEmpty()) {
				this.completionSoundPlayed = true;
				playUiSound(SoundEvents.field_206941_N, 0.28F, 1.28F);
			}
			// While waiting for the server the button shows no hover state and uses its own accent
			// colour.
			boolean hover = !this.awaitingAcknowledgement
					&& ShinobiUi.inside(mouseX, mouseY, CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H);
			if (hover && !this.closeHoverSoundPlayed) {
				this.closeHoverSoundPlayed = true;
				playUiSound(SoundEvents.field_187909_gi, 0.10F, 1.48F);
			} else if (!hover) {
				this.closeHoverSoundPlayed = false;
			}
			int accent = this.awaitingAcknowledgement ? -6642774
					: hover ? -1523456 : CHAKRA_SPARK;
			ShinobiUi.drawAccentPanel(ms, CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H, accent);
			ShinobiUi.drawCenteredInBox(ms, completionButtonLabel(), CLOSE_X, CLOSE_Y, CLOSE_W, CLOSE_H, accent);
			if (this.mode.isDurable() && hasMorePages()) {
				// Counts results after this page: with 33 results on the first page, 33 - 0 - 20 =
				// 13 gives "13 secured cards remaining", while 1 drops the plural s.
				int remaining = this.allResults.size() - this.pageStart - this.cards.size();
				ShinobiUi.drawRight(ms, remaining + " secured card" + (remaining == 1 ? "" : "s") + " remaining",
						CLOSE_X - 12, CLOSE_Y + 8, -793929);
			} else if (this.awaitingAcknowledgement) {
				ShinobiUi.drawRight(ms, "Waiting for secure server confirmation", CLOSE_X - 12, CLOSE_Y + 8,
						-6642774);
			}
		}
	}

	private void renderHeader(MatrixStack ms) {
		drawFittedOutline(ms, this.mode.header, 38, 18, 430, 0.96F, 0.50F, -6488,
				-536344307);
		ShinobiUi.drawSprite(ms, "card_reveal/header_divider.png", 38, 39, 276, 2, 276, 2);
		// The page label appears only for enhanced modes with more than 20 results. With 33
		// results, pages = (33 + 19) / 20 = 2, and pageStart 20 gives page 2.
		if (this.mode.isEnhanced() && this.allResults.size() > MAX_RESULTS_PER_PAGE) {
			int page = (this.pageStart / MAX_RESULTS_PER_PAGE) + 1;
			int pages = (this.allResults.size() + MAX_RESULTS_PER_PAGE - 1) / MAX_RESULTS_PER_PAGE;
			drawFittedOutline(ms, "PAGE " + page + "/" + pages, 474, 23, 120, 0.55F, 0.40F,
					-6642774, -804779763);
		}
	}

	/**
	 * Counts across all pages: on the second page of 33 with 5 cards revealed it shows 20 + 5 =
	 * "25/33".
	 */
	private void renderProgressCounter(MatrixStack ms) {
		if (this.cards.isEmpty())
			return;
		String count = (this.pageStart + revealedCount()) + "/" + this.allResults.size();
		drawFittedOutline(ms, count, 888, 20, 96, 0.72F, 0.48F, -1523456, -368506613);
	}

	/**
	 * "Saving..." while waiting, "Continue" while pages remain, and otherwise "Collect" for
	 * durable modes or "Close" for the others.
	 */
	private String completionButtonLabel() {
		if (this.awaitingAcknowledgement)
			return "Saving...";
		if (hasMorePages())
			return "Continue";
		return this.mode.isDurable() ? "Collect" : "Close";
	}

	private void renderFlipAllButton(MatrixStack ms, double mouseX, double mouseY) {
		boolean hover = ShinobiUi.inside(mouseX, mouseY, FLIP_ALL_X, FLIP_ALL_Y, FLIP_ALL_W, FLIP_ALL_H);
		if (hover && !this.flipAllHoverSoundPlayed) {
			this.flipAllHoverSoundPlayed = true;
			playUiSound(SoundEvents.field_187909_gi, 0.10F, 1.42F);
		} else if (!hover) {
			this.flipAllHoverSoundPlayed = false;
		}
		int accent = hover ? -1523456 : CHAKRA_SPARK;
		ShinobiUi.drawAccentPanel(ms, FLIP_ALL_X, FLIP_ALL_Y, FLIP_ALL_W, FLIP_ALL_H, accent);
		ShinobiUi.drawCenteredInBox(ms, "Flip All", FLIP_ALL_X, FLIP_ALL_Y, FLIP_ALL_W, FLIP_ALL_H, accent);
	}

	/**
	 * Draws one card from its timeline and also advances it: reveal completion is detected here,
	 * not in tick, so marking a card revealed, sending its claim and playing its sound all happen
	 * during rendering. A card with zero entry progress is still waiting for its stagger slot and
	 * is skipped.
	 */
	private void renderCard(MatrixStack ms, ShinobiFixedGuiTransform transform, CardFrame frame, CardState card,
			boolean hover, long now) {
		double entry = card.entryProgress(now, this.startedMs);
		if (entry <= 0.0D)
			return;
		// The entry sound fires partway through the slide-in, once per card.
		if (!card.entrySoundPlayed && entry >= 0.42D) {
			card.entrySoundPlayed = true;
			playCardEntrySound(card.result.index);
		}

		double entryEase = easeOutBack(entry);
		double buildup = card.buildupProgress(now);
		double flip = card.flipProgress(now);
		// Single reveals play their rarity sound here; batch reveals stay silent so
		// playFlipAllCompleteSound can play one combined sound.
		if (flip >= 1.0D && !card.revealed) {
			card.revealed = true;
			card.revealCompletedMs = now;
			claimCard(card);
			if (!card.revealSoundPlayed) {
				card.revealSoundPlayed = true;
				if (!card.batchReveal)
					playRevealSound(card.result.rarity);
			}
		}
		double flipEase = easeInOutCubic(flip);
		// The front replaces the back at the flip's midpoint, where turnScale is at its minimum
		// and the card looks edge-on.
		boolean front = card.revealed || flipEase >= 0.5D;
		// In Sage Mode the back uses power 1 and a seed from only the batch id and position, so
		// buildup shake and sparks reveal nothing about the result until the front shows.
		boolean concealResult = this.mode.concealsResultBeforeFront() && !front;
		int power = concealResult ? 1 : rarityPower(card.result.rarity);
		long effectSeed = concealResult ? CardResult.concealedSeed(this.batchId, card.result.index)
				: card.result.seed;
		// Horizontal squeeze for the flip: |cos(pi * flipEase)| runs 1 to 0 and back to 1, for
		// example 0.707 at ease 0.25. It is floored at 0.075 so the card never collapses to zero
		// width.
		double turnScale = Math.max(0.075D, Math.abs(Math.cos(Math.PI * flipEase)));
		// Face-down idle cards bob on a 2400 ms sine, offset 0.37 rad per index so neighbours move
		// out of step; the bob stops once a reveal starts.
		double idle = card.revealed || card.isRevealing(now) ? 0.0D
				: Math.sin((((now - this.startedMs) / 2_400.0D) * Math.PI * 2.0D) + (card.result.index * 0.37D));
		double impact = card.impactProgress(now);
		// After reveal the card pulses once by sin(pi * impact) scaled by power: a power 4 card
		// peaks at 0.03 + 0.04 = 0.07 extra scale halfway through the impact.
		double impactBounce = impact <= 0.0D ? 0.0D
				: Math.sin(impact * Math.PI) * (0.030D + (power * 0.010D));
		double hoverScale = hover && !card.revealed && !card.isRevealing(now) && entry >= 1.0D ? 0.022D : 0.0D;
		double buildupPulse = card.isBuilding(now) ? Math.sin(now / 48.0D) * 0.008D * power : 0.0D;
		// Scale grows from 0.72 to 1.0 over the entry, with easeOutBack briefly overshooting, then
		// adds hover, impact and buildup terms; a fully entered hovered card draws at 1.022.
		double scale = 0.72D + (0.28D * entryEase) + hoverScale + impactBounce + buildupPulse;
		double drawCenterX = frame.x + frame.w / 2.0D;
		// Cards slide up from 26 units below their slot as they enter, then bob up to 2 units
		// either way.
		double drawCenterY = frame.y + frame.h / 2.0D + (1.0D - entryEase) * 26.0D + idle * 2.0D;
		if (card.isBuilding(now)) {
			// Shake grows with both buildup and rarity: power 1 at buildup start gives 0.45 *
			// 0.91, about 0.41, while power 5 at full buildup gives 1.35 * 1.55, about 2.09. Each
			// card's seeded phases keep neighbouring cards from shaking in sync.
			double shakeStrength = (0.45D + buildup * 0.90D) * (0.75D + power * 0.16D);
			drawCenterX += Math.sin((now / 17.0D) + seeded(effectSeed, 14) * 12.0D) * shakeStrength * 2.0D;
			drawCenterX += Math.sin((now / 31.0D) + seeded(effectSeed, 19) * 8.0D) * shakeStrength;
			drawCenterY += Math.cos((now / 21.0D) + seeded(effectSeed, 22) * 10.0D) * shakeStrength * 1.3D;
		}
		// Integer bounds of the scaled card, ignoring turnScale, used for shadow, effects and
		// front text; width and height never drop below 1.
		int visualX = (int) Math.round(drawCenterX - frame.w * scale / 2.0D);
		int visualY = (int) Math.round(drawCenterY - frame.h * scale / 2.0D);
		int visualW = Math.max(1, (int) Math.round(frame.w * scale));
		int visualH = Math.max(1, (int) Math.round(frame.h * scale));

		if (card.isBuilding(now)) {
			drawBuildupEffects(ms, visualX, visualY, visualW, visualH, effectSeed, power, buildup, now);
		}

		// The shadow and glow go down before the card so the card body covers them.
		drawCardShadow(ms, visualX, visualY, visualW, visualH, front ? rarityColor(card.result.rarity) : BACK_BORDER,
				card.revealed || card.isRevealing(now));
		ms.func_227860_a_();
		// Translate to the centre, scale x by scale * turnScale, then shift back by half the
		// frame, so drawing at 0,0 fills the frame and the flip squeezes about the card's centre.
		ms.func_227861_a_(drawCenterX, drawCenterY, 0.0D);
		ms.func_227862_a_((float) (scale * turnScale), (float) scale, 1.0F);
		ms.func_227861_a_(-frame.w / 2, -frame.h / 2, 0.0D);

		if (front) {
			drawCardFront(ms, 0, 0, frame.w, frame.h, card.result, now);
		} else {
			drawCardBack(ms, 0, 0, frame.w, frame.h, hover, card.isBuilding(now), buildup, now, effectSeed);
		}
		ms.func_227865_b_();

		// Near edge-on (turnScale under 0.20) a bright strip stands in for the card's thin edge.
		if (turnScale < 0.20D) {
			drawFlipEdge(ms, (int) Math.round(drawCenterX), (int) Math.round(drawCenterY - visualH / 2.0D), visualH,
					front ? rarityColor(card.result.rarity) : BACK_BORDER, turnScale);
		}

		// Text and impact effects appear only after the flip ends, when turnScale is back to 1, so
		// the unsqueezed visual bounds fit the drawn card.
		if (card.revealed) {
			drawCardFrontContent(ms, transform, visualX, visualY, visualW, visualH, card.result,
					frame.textScale * (float) scale);
			drawRevealImpact(ms, visualX, visualY, visualW, visualH, card.result, power, impact, now);
		}
	}

	/**
	 * Claims one card at most once, and only in the normal clan and Sage modes with a batch id.
	 * The packet carries the result's own index rather than its page position. Cards whose result
	 * was already marked claimed start with claimSent set and are never sent.
	 */
	private void claimCard(CardState card) {
		if ((this.mode != RevealMode.NORMAL_CLAN && this.mode != RevealMode.SAGE_MODE)
				|| card == null || card.claimSent || this.batchId.isEmpty()) {
			return;
		}
		card.claimSent = true;
		if (this.mode == RevealMode.SAGE_MODE) {
			IceeramenMod.PACKET_HANDLER.sendToServer(
					new IceeMenuNetwork.ClaimSageModeBatchCardC2SPacket(this.batchId, card.result.index));
		} else {
			IceeramenMod.PACKET_HANDLER.sendToServer(
					new IceeMenuNetwork.ClaimClanBatchCardC2SPacket(this.batchId, card.result.index));
		}
	}

	/**
	 * Builds the back from a dimmed, tinted copy of the front texture, an underlay inset by 4
	 * units, and a border tinted by hover or buildup state, with the animated motif drawn on top.
	 */
	private void drawCardBack(MatrixStack ms, int x, int y, int w, int h, boolean hover, boolean building, double buildup, long now,
			long seed) {
		int border = hover || building ? BACK_BORDER_HOVER : BACK_BORDER;
		float brightness = hover ? 1.10F : 0.96F;
		drawTexture(ms, CARD_FRONT, x, y, w, h, 0.42F * brightness, 0.45F * brightness, 0.50F * brightness, 1.0F);
		ShinobiUi.drawSprite(ms, "card_reveal/card_back_underlay.png", x + 4, y + 4, Math.max(0, w - 8),
				Math.max(0, h - 8), CARD_SOURCE_W, CARD_SOURCE_H);
		drawTexture(ms, CARD_BORDER, x, y, w, h, red(border), green(border), blue(border), 1.0F);

		drawNeutralBackTexture(ms, x, y, w, h, seed, now, building ? buildup : 0.0D);
	}

	/**
	 * Motif opacity rises from 24 to 64 and the sparkle count from 8 to 16 as buildup goes 0 to 1;
	 * at buildup 0.5 that is alpha 44 and 12 sparkles. Sparkle positions come from the seed, so
	 * they stay still per card while their brightness cycles every 2600 ms.
	 */
	private void drawNeutralBackTexture(MatrixStack ms, int x, int y, int w, int h, long seed, long now,
			double buildup) {
		int lineAlpha = 24 + (int) Math.round(40.0D * buildup);
		ShinobiUi.drawSprite(ms, "card_reveal/back_cross_motif.png", x, y, w, h, CARD_SOURCE_W, CARD_SOURCE_H,
				withAlpha(BACK_GLOW, lineAlpha));

		int count = 8 + (int) Math.round(8.0D * buildup);
		double time = (now % 2_600L) / 2_600.0D;
		for (int i = 0; i < count; i++) {
			double twinkle = 0.45D + 0.55D * Math.sin(((time + seeded(seed, 50 + i)) * Math.PI * 2.0D));
			int alpha = 20 + (int) Math.round((22.0D + buildup * 58.0D) * twinkle);
			int sx = x + 10 + (int) Math.round(seeded(seed, 80 + i) * Math.max(1, w - 20));
			int sy = y + 10 + (int) Math.round(seeded(seed, 100 + i) * Math.max(1, h - 20));
			AbstractGui.func_238467_a_(ms, sx, sy, sx + 1, sy + 1, withAlpha(BACK_PARTICLE, alpha));
		}
	}

	/**
	 * Power 6 (Unique) gets the unique stripes, power 5 (Mythic) the prismatic stripes, and every
	 * other rarity a sprite chosen by rarityUnderlayKey. The main art, tinted border, glow (width
	 * clamped 1..4 by power) and rising particles follow for all of them.
	 */
	private void drawCardFront(MatrixStack ms, int x, int y, int w, int h, CardResult result, long now) {
		int accent = rarityColor(result.rarity);
		int power = rarityPower(result.rarity);
		if (power >= 6) {
			drawUniqueFront(ms, x, y, w, h, result.seed, now);
		} else if (power >= 5) {
			drawPrismaticFront(ms, x, y, w, h, result.seed, now);
		} else {
			String underlay = "card_reveal/rarity_underlay_" + rarityUnderlayKey(result.rarity) + ".png";
			ShinobiUi.drawSprite(ms, underlay, x + 3, y + 3, Math.max(0, w - 6), Math.max(0, h - 6), CARD_SOURCE_W,
					CARD_SOURCE_H);
		}
		drawTexture(ms, CARD_MAIN, x, y, w, h, 0.92F, 0.94F, 0.98F, 1.0F);
		drawTexture(ms, CARD_BORDER, x, y, w, h, red(accent), green(accent), blue(accent), 1.0F);
		ShinobiUi.drawGlowBorder(ms, x, y, w, h, accent, Math.max(1, Math.min(4, power)));
		drawRarityParticles(ms, x, y, w, h, result, now);
	}

	/**
	 * Nine stripes, i from -1 to 7, so a wrapped stripe always covers the left edge; each moves
	 * right by phase and sweeps the card roughly every 4.7 s (2600 ms / 0.55). Stripe edges are
	 * clipped to a 3-unit inset and a gradient is laid over them.
	 */
	private void drawPrismaticFront(MatrixStack ms, int x, int y, int w, int h, long seed, long now) {
		int stripeCount = 7;
		double offset = (now % 2_600L) / 2_600.0D;
		for (int i = -1; i <= stripeCount; i++) {
			double phase = fract((i / (double) stripeCount) + offset * 0.55D + seeded(seed, 700) * 0.08D);
			int stripeX = x + (int) Math.round(w * phase);
			int color = prismColor(i);
			int stripeW = Math.max(8, w / 5);
			AbstractGui.func_238467_a_(ms, Math.max(x + 3, stripeX - stripeW / 2), y + 3,
					Math.min(x + w - 3, stripeX + stripeW / 2), y + h - 3, withAlpha(color, 0x4A));
		}
		ShinobiUi.drawGradient(ms, x + 3, y + 3, Math.max(0, w - 6), Math.max(0, h - 6), 1429780223, 1728013800);
	}

	/**
	 * Like the prismatic front but with a gradient underneath, eleven narrower and more opaque
	 * stripes, and a faster cycle of 1800 ms / 0.75 = 2400 ms per sweep.
	 */
	private void drawUniqueFront(MatrixStack ms, int x, int y, int w, int h, long seed, long now) {
		ShinobiUi.drawGradient(ms, x + 3, y + 3, Math.max(0, w - 6), Math.max(0, h - 6), -869660156, -864411128);
		int stripeCount = 9;
		double offset = (now % 1_800L) / 1_800.0D;
		for (int i = -1; i <= stripeCount; i++) {
			double phase = fract((i / (double) stripeCount) + offset * 0.75D + seeded(seed, 710) * 0.08D);
			int stripeX = x + (int) Math.round(w * phase);
			int stripeW = Math.max(8, w / 6);
			AbstractGui.func_238467_a_(ms, Math.max(x + 3, stripeX - stripeW / 2), y + 3,
					Math.min(x + w - 3, stripeX + stripeW / 2), y + h - 3, withAlpha(uniquePrismColor(i), 0x5C));
		}
		ShinobiUi.drawGradient(ms, x + 3, y + 3, Math.max(0, w - 6), Math.max(0, h - 6), 1442836930, 1728010783);
	}

	private void drawCardFrontContent(MatrixStack ms, ShinobiFixedGuiTransform transform, int x, int y, int w, int h,
			CardResult result, float textScale) {
		if (this.mode.isTailedBeast()) {
			drawTailedBeastCardFrontContent(ms, transform, x, y, w, h, result, textScale);
			return;
		}
		int accent = rarityColor(result.rarity);
		int iconSize = Math.max(24, Math.min(Math.min(w / 2, h / 3), 118));
		int iconX = x + w / 2 - iconSize / 2;
		int iconY = y + Math.max(12, h / 7);
		String icon = result.branchIcon.isEmpty() ? result.icon : result.branchIcon;
		ResourceLocation logoTexture = clanLogoTexture(icon);
		if (logoTexture != null) {
			drawTexture(ms, logoTexture, iconX, iconY, iconSize, iconSize, 1.0F, 1.0F, 1.0F, 1.0F);
		} else if (!tryRenderItemIcon(ms, transform, icon, iconX, iconY, iconSize)) {
			drawFallbackIcon(ms, iconX, iconY, iconSize, accent);
		}

		int nameY = y + h - Math.max(44, (int) Math.round(h * 0.33D));
		float nameScale = Math.max(0.26F, Math.min(1.56F, textScale * 2.0F));
		float rarityScale = Math.max(0.22F, Math.min(0.94F, textScale * 1.15F));
		drawCenteredFittedOutline(ms, result.display.toUpperCase(Locale.ROOT), x + w / 2, nameY, w - 16, nameScale,
				0.24F, rarityTextColor(result.rarity), -267908851);
		String rarityLabel = result.rarity.toUpperCase(Locale.ROOT);
		// Sage cards append the roll chance, for example "EPIC - 2.50%"; a missing chance is NaN,
		// which fails the > 0 test and is left out.
		if (this.mode.isSageMode() && result.chancePercent > 0.0D) {
			rarityLabel += " - " + String.format(Locale.ROOT, "%.2f%%", result.chancePercent);
		}
		drawCenteredFittedOutline(ms, rarityLabel, x + w / 2, nameY + Math.max(12, h / 9), w - 18,
				rarityScale, 0.20F, accent, -267908851);
		// The branch line is drawn only on cards at least 162 tall and only when it adds something
		// different from the main name.
		if (h >= 162 && !result.branchDisplay.isEmpty() && !result.display.equals(result.branchDisplay)) {
			drawCenteredFittedOutline(ms, result.branchDisplay, x + w / 2, nameY + Math.max(25, h / 5), w - 18,
					Math.max(0.25F, textScale * 0.82F), 0.20F, -1446156, -536344307);
		}
	}

	/**
	 * Only the normal clan and Sage modes may use the String-product constructors; anything else
	 * throws.
	 */
	private static RevealMode requireNormalRevealMode(RevealMode mode) {
		if (mode != RevealMode.NORMAL_CLAN && mode != RevealMode.SAGE_MODE)
			throw new IllegalArgumentException("Normal card reveal constructor requires clan or Sage Mode.");
		return mode;
	}

	/**
	 * Runs inside the super call, so it also performs the mode check before construction
	 * continues.
	 */
	private static String normalTitle(RevealMode mode) {
		RevealMode checked = requireNormalRevealMode(mode);
		return checked.isSageMode() ? "Sage Mode Awakening" : "Clan Reroll";
	}

	/**
	 * Validates a Sage payload strictly and returns it. It requires type "sage_mode_batch", a
	 * canonical UUID id, an int count of 1..20 equal to the compound list's size, and an index on
	 * each card equal to its position. Each card needs bounded trimmed strings, a standard rarity,
	 * a lowercase "textures/...png" icon, a finite chance in (0, 100], a long seed and a claimed
	 * byte of 0 or 1. Any failure throws IllegalStateException.
	 */
	private static CompoundNBT requireSageModeReveal(CompoundNBT reveal) {
		if (reveal == null)
			throw new IllegalArgumentException("Sage Mode card reveal requires a payload.");
		CompoundNBT value = reveal.func_74737_b();
		String type = requiredRootString(value, "type", "Sage Mode card reveal");
		if (!"sage_mode_batch".equals(type))
			throw new IllegalStateException("Sage Mode card reveal has the wrong result type.");
		requireCanonicalUuid(requiredRootString(value, "id", "Sage Mode card reveal"), "Sage Mode card reveal");
		if (!value.func_150297_b("count", TAG_INT) || !value.func_150297_b("results", TAG_LIST))
			throw new IllegalStateException("Sage Mode card reveal is missing its bounded result list.");
		ListNBT results = value.func_150295_c("results", TAG_COMPOUND);
		int count = value.func_74762_e("count");
		if (count < 1 || count > MAX_RESULTS_PER_PAGE || count != results.size()
				|| results.func_230528_d__() != TAG_COMPOUND) {
			throw new IllegalStateException(
					"Sage Mode card reveal has invalid result count " + results.size() + ".");
		}
		for (int index = 0; index < results.size(); index++) {
			CompoundNBT result = results.func_150305_b(index);
			if (!result.func_150297_b("index", TAG_INT) || result.func_74762_e("index") != index)
				throw new IllegalStateException("Sage Mode card reveal has an invalid result index at " + index + ".");
			String resultId = requiredBoundedString(result, "result_id", 64, "Sage Mode reveal card");
			String display = requiredBoundedString(result, "display", 64, "Sage Mode reveal card");
			String rarity = requiredBoundedString(result, "rarity", 32, "Sage Mode reveal card");
			String icon = requiredBoundedString(result, "icon", 160, "Sage Mode reveal card");
			if (!resultId.equals(resultId.trim()) || resultId.indexOf(' ') >= 0
					|| !display.equals(display.trim())
					|| !isStandardRarity(rarity)
					|| !icon.equals(icon.toLowerCase(Locale.ROOT))
					|| !icon.startsWith("textures/") || !icon.endsWith(".png")) {
				throw new IllegalStateException("Sage Mode reveal card " + index
						+ " has malformed presentation fields.");
			}
			if (!result.func_150297_b("chance_percent", TAG_ANY_NUMERIC)
					|| !result.func_150297_b("seed", TAG_LONG)
					|| !result.func_150297_b("claimed", TAG_BYTE)) {
				throw new IllegalStateException("Sage Mode reveal card " + index + " is missing result metadata.");
			}
			double chance = result.func_74769_h("chance_percent");
			byte claimed = result.func_74771_c("claimed");
			if (Double.isNaN(chance) || Double.isInfinite(chance) || chance <= 0.0D || chance > 100.0D
					|| (claimed != 0 && claimed != 1)) {
				throw new IllegalStateException("Sage Mode reveal card " + index + " has invalid result metadata.");
			}
		}
		return value;
	}

	/**
	 * Round-trip check: UUID.fromString also accepts uppercase or unpadded forms, but their
	 * toString text differs, so only the exact 36-character lowercase form passes.
	 */
	private static void requireCanonicalUuid(String value, String source) {
		UUID parsed;
		try {
			parsed = UUID.fromString(value);
		} catch (IllegalArgumentException exception) {
			throw new IllegalStateException(source + " has an invalid batch id.", exception);
		}
		if (value.length() != 36 || !parsed.toString().equals(value))
			throw new IllegalStateException(source + " batch id is not canonical.");
	}

	/**
	 * Exact, case-sensitive match on the seven standard rarity names; "Tailed Beast" is not among
	 * them.
	 */
	static boolean isStandardRarity(String rarity) {
		return "Common".equals(rarity) || "Uncommon".equals(rarity) || "Rare".equals(rarity)
				|| "Epic".equals(rarity) || "Legendary".equals(rarity) || "Mythic".equals(rarity)
				|| "Unique".equals(rarity);
	}

	/**
	 * Requires an active flag, a canonical UUID batch_id and 1..33 cards, and checks that every
	 * card's asset_key starts with the prefix of the detected mode. For example, an ENHANCED_CLAN
	 * batch must use "clan_implant:" on every card, so mixed result kinds are rejected.
	 */
	private static CompoundNBT requireEnhancedReveal(CompoundNBT reveal) {
		if (reveal == null)
			throw new IllegalArgumentException("Enhanced card reveal requires a payload.");
		CompoundNBT value = reveal.func_74737_b();
		if (!value.func_74767_n("active"))
			throw new IllegalStateException("Enhanced card reveal is not active.");
		String batchId = requiredRootString(value, "batch_id", "enhanced card reveal");
		UUID parsed;
		try {
			parsed = UUID.fromString(batchId);
		} catch (IllegalArgumentException exception) {
			throw new IllegalStateException("Enhanced card reveal has an invalid batch id.", exception);
		}
		if (!parsed.toString().equals(batchId))
			throw new IllegalStateException("Enhanced card reveal batch id is not canonical.");
		if (!value.func_150297_b("cards", TAG_LIST))
			throw new IllegalStateException("Enhanced card reveal is missing its card list.");
		ListNBT cards = value.func_150295_c("cards", TAG_COMPOUND);
		if (cards.isEmpty() || cards.size() > MAX_LEGACY_ENHANCED_RESULTS)
			throw new IllegalStateException("Enhanced card reveal has invalid result count " + cards.size() + ".");
		RevealMode mode = enhancedMode(value);
		String expectedPrefix = mode == RevealMode.SUMMON_CONTRACT ? "summon_contract_unlock:"
				: mode == RevealMode.ENHANCED_DNA ? "enhanced_dna:" : "clan_implant:";
		for (int index = 0; index < cards.size(); index++) {
			CompoundNBT card = cards.func_150305_b(index);
			String assetKey = requiredRootString(card, "asset_key", "enhanced reveal card");
			if (!assetKey.startsWith(expectedPrefix))
				throw new IllegalStateException("Enhanced reveal mixes incompatible result types at index " + index + ".");
		}
		return value;
	}

	/**
	 * Checks the argument type, an active byte flag, a canonical batch id and a matching
	 * reveal_type, then requires exactly one card. That card's beast id must be known to the
	 * registry, its asset_key must equal "tailed_beast_bond:" plus that id, its display, subtitle
	 * and icon must equal the registry definition, rarity and category must both be "Tailed
	 * Beast", and collection progress must be 1..9 of exactly 9.
	 */
	private static CompoundNBT requireTailedBeastReveal(CompoundNBT reveal, String expectedRevealType) {
		if (!TAILED_BEAST_REVEAL_TYPE.equals(expectedRevealType))
			throw new IllegalArgumentException(
					"Tailed-beast reveal constructor requires exact type '" + TAILED_BEAST_REVEAL_TYPE + "'.");
		if (reveal == null)
			throw new IllegalArgumentException("Tailed-beast card reveal requires a payload.");
		CompoundNBT value = reveal.func_74737_b();
		if (!value.func_150297_b("active", TAG_BYTE) || !value.func_74767_n("active"))
			throw new IllegalStateException("Tailed-beast card reveal is not active.");
		String batchId = requiredRootString(value, "batch_id", "tailed-beast card reveal");
		UUID parsed;
		try {
			parsed = UUID.fromString(batchId);
		} catch (IllegalArgumentException exception) {
			throw new IllegalStateException("Tailed-beast card reveal has an invalid batch id.", exception);
		}
		if (!parsed.toString().equals(batchId))
			throw new IllegalStateException("Tailed-beast card reveal batch id is not canonical.");
		if (!TAILED_BEAST_REVEAL_TYPE
				.equals(requiredRootString(value, "reveal_type", "tailed-beast card reveal")))
			throw new IllegalStateException("Tailed-beast card reveal has the wrong result type.");
		if (!value.func_150297_b("cards", TAG_LIST))
			throw new IllegalStateException("Tailed-beast card reveal is missing its card list.");
		ListNBT cards = value.func_150295_c("cards", TAG_COMPOUND);
		if (cards.size() != 1)
			throw new IllegalStateException("A Tailed Beast Token must reveal exactly one card, not " + cards.size() + ".");
		CompoundNBT card = cards.func_150305_b(0);
		String assetKey = requiredRootString(card, "asset_key", "tailed-beast card");
		String beastId = requiredRootString(card, "beast_id", "tailed-beast card");
		if (!TailedBeastDefinitionRegistry.isKnownId(beastId) || !assetKey.equals("tailed_beast_bond:" + beastId))
			throw new IllegalStateException("Tailed-beast card contains an unknown or mismatched beast identity.");
		TailedBeastDefinition definition = TailedBeastDefinitionRegistry.require(beastId);
		String display = requiredBoundedString(card, "display", 64, "tailed-beast card");
		String subtitle = requiredBoundedString(card, "subtitle", 32, "tailed-beast card");
		String rarity = requiredBoundedString(card, "rarity", 32, "tailed-beast card");
		if (!"Tailed Beast".equals(rarity))
			throw new IllegalStateException("Tailed-beast cards must use the shared Tailed Beast presentation tier.");
		String category = requiredBoundedString(card, "category", 32, "tailed-beast card");
		if (!"Tailed Beast".equals(category))
			throw new IllegalStateException("Tailed-beast cards must use the canonical Tailed Beast category.");
		String icon = requiredBoundedString(card, "icon", 160, "tailed-beast card");
		if (!definition.getDisplayName().equals(display) || !definition.getTailTitle().equals(subtitle)
				|| !definition.getIconTexturePath().equals(icon))
			throw new IllegalStateException("Tailed-beast card presentation does not match its canonical definition.");
		if (!card.func_150297_b("collection_count", TAG_INT) || !card.func_150297_b("collection_total", TAG_INT))
			throw new IllegalStateException("Tailed-beast card is missing collection progress.");
		int collectionCount = card.func_74762_e("collection_count");
		int collectionTotal = card.func_74762_e("collection_total");
		if (collectionTotal != 9 || collectionCount < 1 || collectionCount > collectionTotal)
			throw new IllegalStateException("Tailed-beast card has invalid collection progress.");
		return value;
	}

	/**
	 * Also serves as the type check for the super call, throwing before any payload is read.
	 */
	private static String tailedBeastTitle(String expectedRevealType) {
		if (!TAILED_BEAST_REVEAL_TYPE.equals(expectedRevealType))
			throw new IllegalArgumentException("Unknown durable card reveal type '"
					+ expectedRevealType + "'.");
		return "Tailed Beast Bond";
	}

	/**
	 * Length is counted in Java chars, not rendered width.
	 */
	private static String requiredBoundedString(CompoundNBT tag, String key, int maxLength, String source) {
		String value = requiredRootString(tag, key, source);
		if (value.length() > maxLength)
			throw new IllegalStateException(source + " field '" + key + "' exceeds " + maxLength + " characters.");
		return value;
	}

	/**
	 * An explicit reveal_type decides, and an unknown non-empty one throws. With no type, the
	 * first card's asset_key prefix can still pick ENHANCED_DNA or ENHANCED_CLAN, but a summoning
	 * contract always needs its explicit type. A null reveal, no cards or an unmatched prefix
	 * throws.
	 */
	private static RevealMode enhancedMode(CompoundNBT reveal) {
		String type = reveal == null ? "" : reveal.func_74779_i("reveal_type");
		if ("summoning_contract".equals(type))
			return RevealMode.SUMMON_CONTRACT;
		if ("enhanced_dna".equals(type))
			return RevealMode.ENHANCED_DNA;
		if ("enhanced_clan".equals(type))
			return RevealMode.ENHANCED_CLAN;
		if (!type.isEmpty())
			throw new IllegalStateException("Unknown enhanced reveal type '" + type + "'.");
		ListNBT cards = reveal == null ? new ListNBT() : reveal.func_150295_c("cards", TAG_COMPOUND);
		if (!cards.isEmpty()) {
			String assetKey = cards.func_150305_b(0).func_74779_i("asset_key");
			if (assetKey.startsWith("enhanced_dna:"))
				return RevealMode.ENHANCED_DNA;
			if (assetKey.startsWith("clan_implant:"))
				return RevealMode.ENHANCED_CLAN;
		}
		throw new IllegalStateException("Enhanced reveal type cannot be determined.");
	}

	private static String enhancedTitle(CompoundNBT reveal) {
		RevealMode mode = enhancedMode(reveal);
		return mode == RevealMode.SUMMON_CONTRACT ? "Summoning Contract"
				: mode == RevealMode.ENHANCED_DNA ? "Enhanced DNA" : "Enhanced Clan Reroll";
	}

	/**
	 * The field must exist as a string tag and be non-empty; a number stored under the key counts
	 * as missing.
	 */
	private static String requiredRootString(CompoundNBT tag, String key, String source) {
		if (tag == null || !tag.func_150297_b(key, TAG_STRING))
			throw new IllegalStateException(source + " is missing string field '" + key + "'.");
		String value = tag.func_74779_i(key);
		if (value.isEmpty())
			throw new IllegalStateException(source + " has empty string field '" + key + "'.");
		return value;
	}

	/**
	 * Layered buildup glow: 2 + power concentric borders alternate two colours and fade by 9 alpha
	 * per ring (never below 8), pulsing on about a 364 ms period. Then 10 + 5 * power sparks orbit
	 * at seeded speeds and radii of 0.52..0.80 of the card size, so they circle just outside its
	 * edges and are brightest halfway round each orbit.
	 */
	private void drawBuildupEffects(MatrixStack ms, int x, int y, int w, int h, long effectSeed, int power,
			double progress, long now) {
		double pulse = 0.56D + 0.44D * Math.sin((now / 58.0D) + seeded(effectSeed, 300) * Math.PI * 2.0D);
		int alpha = (int) Math.round((38.0D + power * 18.0D) * progress * pulse);
		int radius = 2 + power;
		for (int i = 1; i <= radius; i++) {
			ShinobiUi.drawBorder(ms, x - i * 2, y - i * 2, w + i * 4, h + i * 4,
					withAlpha(i % 2 == 0 ? CHAKRA_SPARK : BACK_GLOW, Math.max(8, alpha - i * 9)));
		}

		int cx = x + w / 2;
		int cy = y + h / 2;
		int count = 10 + power * 5;
		double time = (now % 1_200L) / 1_200.0D;
		for (int i = 0; i < count; i++) {
			double orbit = fract(time * (0.82D + seeded(effectSeed, 330 + i) * 0.65D) + seeded(effectSeed, 360 + i));
			double angle = orbit * Math.PI * 2.0D;
			double dist = 0.52D + seeded(effectSeed, 390 + i) * 0.28D;
			int sx = cx + (int) Math.round(Math.cos(angle) * w * dist);
			int sy = cy + (int) Math.round(Math.sin(angle) * h * dist);
			int size = power >= 4 && i % 4 == 0 ? 2 : 1;
			int sparkAlpha = (int) Math.round((70.0D + progress * 100.0D) * (1.0D - Math.abs(orbit - 0.5D) * 0.80D));
			int color = i % 3 == 0 ? CHAKRA_SPARK : BACK_PARTICLE;
			AbstractGui.func_238467_a_(ms, sx, sy, sx + size, sy + size, withAlpha(color, sparkAlpha));
			if (power >= 3 && i % 5 == 0) {
				AbstractGui.func_238467_a_(ms, sx - 3, sy, sx + 4, sy + 1, withAlpha(color, sparkAlpha / 2));
			}
		}

		// A cross-shaped flash fades in over the last 28% of buildup: at progress 0.86, round(128
		// * 0.14 / 0.28) = 64 alpha.
		if (progress > 0.72D) {
			int burst = (int) Math.round(0x80 * (progress - 0.72D) / 0.28D);
			AbstractGui.func_238467_a_(ms, x + w / 2 - 1, y - 8, x + w / 2 + 1, y + h + 8, withAlpha(BACK_PARTICLE, burst));
			AbstractGui.func_238467_a_(ms, x - 8, y + h / 2 - 1, x + w + 8, y + h / 2 + 1, withAlpha(BACK_PARTICLE, burst));
		}
	}

	/**
	 * Runs only while 0 < progress < 1. The two rings grow and fade together: for power 4 at
	 * progress 0.5, easeOutCubic gives 0.875, the outer ring expands 4 + round(36 * 0.875) = 36
	 * units, and alpha is round(204 * 0.5) = 102.
	 */
	private void drawRevealImpact(MatrixStack ms, int x, int y, int w, int h, CardResult result, int power,
			double progress, long now) {
		if (progress <= 0.0D || progress >= 1.0D)
			return;
		int accent = rarityColor(result.rarity);
		double ease = easeOutCubic(progress);
		int expand = 4 + (int) Math.round((12.0D + power * 6.0D) * ease);
		int alpha = (int) Math.round((104.0D + power * 25.0D) * (1.0D - progress));
		ShinobiUi.drawBorder(ms, x - expand, y - expand, w + expand * 2, h + expand * 2, withAlpha(accent, alpha));
		ShinobiUi.drawBorder(ms, x - expand / 2, y - expand / 2, w + expand, h + expand,
				withAlpha(lighten(accent, 0.48D), alpha / 2));

		// 8 + 4 * power sparks sit at fixed seeded angles and drift outward from 0.52 to about
		// 0.86 of the card size as the impact eases out.
		int count = 8 + power * 4;
		int cx = x + w / 2;
		int cy = y + h / 2;
		for (int i = 0; i < count; i++) {
			double angle = seeded(result.seed, 500 + i) * Math.PI * 2.0D;
			double dist = 0.52D + ease * 0.34D + seeded(result.seed, 530 + i) * 0.10D;
			int sx = cx + (int) Math.round(Math.cos(angle) * w * dist);
			int sy = cy + (int) Math.round(Math.sin(angle) * h * dist);
			int size = power >= 4 && i % 3 == 0 ? 2 : 1;
			int color = power >= 6 ? uniquePrismColor(i) : power >= 5 ? prismColor(i) : accent;
			AbstractGui.func_238467_a_(ms, sx, sy, sx + size, sy + size, withAlpha(color, alpha));
		}
	}

	/**
	 * max(5, 5 * power) particles rise from the bottom inset to the top and wrap, each at a seeded
	 * speed within a 3600 ms cycle. Alpha rises with power: power 6 gives 0x22 + 6 * 0x17 = 172.
	 */
	private void drawRarityParticles(MatrixStack ms, int x, int y, int w, int h, CardResult result, long now) {
		int power = rarityPower(result.rarity);
		int count = Math.max(5, power * 5);
		double time = (now % 3_600L) / 3_600.0D;
		for (int i = 0; i < count; i++) {
			double phase = fract(time * (0.35D + seeded(result.seed, 200 + i) * 0.45D)
					+ seeded(result.seed, 220 + i));
			int sx = x + 8 + (int) Math.round(seeded(result.seed, 240 + i) * Math.max(1, w - 16));
			int sy = y + h - 14 - (int) Math.round((h - 28) * phase);
			int size = power >= 4 && i % 3 == 0 ? 2 : 1;
			int alpha = 0x22 + power * 0x17;
			int color = power >= 6 ? uniquePrismColor(i) : power >= 5 ? prismColor(i) : rarityColor(result.rarity);
			AbstractGui.func_238467_a_(ms, sx, sy, sx + size, sy + size, withAlpha(color, alpha));
		}
	}

	/**
	 * The strip brightens as the card turns edge-on: turnScale 0.20 gives 0x78 (120), and 0.075
	 * gives 120 + round(70 * 0.625) = 164.
	 */
	private void drawFlipEdge(MatrixStack ms, int centerX, int y, int h, int color, double turnScale) {
		int alpha = 0x78 + (int) Math.round(0x46 * (1.0D - turnScale / 0.20D));
		AbstractGui.func_238467_a_(ms, centerX - 2, y, centerX + 2, y + h, withAlpha(color, alpha));
		AbstractGui.func_238467_a_(ms, centerX - 5, y + 3, centerX - 2, y + h - 3, withAlpha(0xFFFFFF, alpha / 3));
	}

	/**
	 * Active cards, meaning revealing or revealed, get a wider shadow and a 2-unit glow instead of
	 * 1.
	 */
	private static void drawCardShadow(MatrixStack ms, int x, int y, int w, int h, int color, boolean active) {
		int spread = active ? 7 : 4;
		AbstractGui.func_238467_a_(ms, x + spread, y + h - 1, x + w - spread, y + h + spread, CARD_SHADOW);
		ShinobiUi.drawGlowBorder(ms, x, y, w, h, color, active ? 2 : 1);
	}

	/**
	 * True while any card is between its click and the render frame that marks it revealed.
	 */
	private boolean hasActiveReveal(long now) {
		for (CardState card : this.cards) {
			if (card.isRevealing(now))
				return true;
		}
		return false;
	}

	/**
	 * Flip All shows only once every card has finished entering, the page is not fully revealed,
	 * and at least one card has not been started.
	 */
	private boolean canFlipAll(long now) {
		if (this.cards.isEmpty() || allRevealed() || !allEntriesReady(now))
			return false;
		for (CardState card : this.cards) {
			if (!card.revealed && card.revealStartedMs <= 0L)
				return true;
		}
		return false;
	}

	private boolean allEntriesReady(long now) {
		for (CardState card : this.cards) {
			if (card.entryProgress(now, this.startedMs) < 1.0D)
				return false;
		}
		return true;
	}

	/**
	 * Starts every unstarted card at the same timestamp and flags them batchReveal, which silences
	 * their individual reveal sounds. Sage Mode keeps the start sound at power 1 so it does not
	 * leak the best rarity.
	 */
	private void revealAll(long now) {
		int highestPower = 1;
		boolean revealedAny = false;
		for (CardState card : this.cards) {
			if (card.revealed || card.revealStartedMs > 0L)
				continue;
			card.revealStartedMs = now;
			card.batchReveal = true;
			revealedAny = true;
			if (!this.mode.concealsResultBeforeFront()) {
				highestPower = Math.max(highestPower, rarityPower(card.result.rarity));
			}
		}
		if (revealedAny) {
			this.flipAllStartedMs = now;
			this.flipAllImpactSoundPlayed = false;
			playFlipAllStartSound(highestPower);
		}
	}

	/**
	 * Checked every frame; it returns early until every batch-flagged card is revealed, then plays
	 * one reveal sound at the highest power among them. By then all those fronts are showing, so
	 * Sage Mode uses real rarities here.
	 */
	private void playFlipAllCompleteSound() {
		if (this.flipAllStartedMs <= 0L || this.flipAllImpactSoundPlayed)
			return;
		boolean hasBatchCard = false;
		int highestPower = 1;
		for (CardState card : this.cards) {
			if (!card.batchReveal)
				continue;
			hasBatchCard = true;
			highestPower = Math.max(highestPower, rarityPower(card.result.rarity));
			if (!card.revealed)
				return;
		}
		if (hasBatchCard) {
			this.flipAllImpactSoundPlayed = true;
			playRevealSoundPower(highestPower);
		}
	}

	private int revealedCount() {
		int count = 0;
		for (CardState card : this.cards) {
			if (card.revealed)
				count++;
		}
		return count;
	}

	/**
	 * An empty page counts as fully revealed, so its close button appears at once.
	 */
	private boolean allRevealed() {
		return this.cards.isEmpty() || revealedCount() == this.cards.size();
	}

	private boolean hasMorePages() {
		return this.pageStart + this.cards.size() < this.allResults.size();
	}

	/**
	 * Clamps the start into range, gives each card an entry index relative to the page so the
	 * stagger restarts, and resets the page timer and per-page sound latches. Acknowledgement
	 * state is left untouched.
	 */
	private void loadPage(int requestedStart) {
		int start = Math.max(0, Math.min(requestedStart, this.allResults.size()));
		this.pageStart = start;
		this.cards.clear();
		int end = Math.min(this.allResults.size(), start + MAX_RESULTS_PER_PAGE);
		for (int index = start; index < end; index++) {
			this.cards.add(new CardState(this.allResults.get(index), index - start));
		}
		this.startedMs = System.currentTimeMillis();
		this.closeHoverSoundPlayed = false;
		this.flipAllHoverSoundPlayed = false;
		this.completionSoundPlayed = false;
		this.flipAllStartedMs = -1L;
		this.flipAllImpactSoundPlayed = false;
	}

	/**
	 * Pitch steps through five values from 1.05 to 1.23 and repeats every five cards.
	 */
	private static void playCardEntrySound(int index) {
		float pitch = 1.05F + ((index % 5) * 0.045F);
		playUiSound(SoundEvents.field_187909_gi, 0.09F, pitch);
	}

	private static void playFlipAllStartSound(int power) {
		playUiSound(SoundEvents.field_187909_gi, 0.26F, 0.86F + power * 0.035F);
		playUiSound(SoundEvents.field_190021_aL, 0.16F + power * 0.012F, 1.02F + power * 0.025F);
	}

	/**
	 * Power is clamped to 1..5, so Unique (6) builds up with the same sound as Mythic.
	 */
	private static void playBuildupSoundPower(int requestedPower) {
		int power = Math.max(1, Math.min(5, requestedPower));
		playUiSound(SoundEvents.field_187909_gi, 0.22F, 0.82F + power * 0.05F);
		playUiSound(SoundEvents.field_190021_aL, 0.12F + power * 0.012F, 1.04F + power * 0.035F);
	}

	private static void playRevealSound(String rarity) {
		playRevealSoundPower(rarityPower(rarity));
	}

	/**
	 * Layers sounds by power: the base sound always, a second from power 2, a third from power 4,
	 * and two more from power 6, each getting louder or higher with power.
	 */
	private static void playRevealSoundPower(int power) {
		playUiSound(SoundEvents.field_187604_bf, 0.20F + power * 0.025F, 1.08F + power * 0.07F);
		if (power >= 2)
			playUiSound(SoundEvents.field_206941_N, 0.12F + power * 0.025F, 0.92F + power * 0.08F);
		if (power >= 4)
			playUiSound(SoundEvents.field_190021_aL, 0.18F, 1.42F);
		if (power >= 6) {
			playUiSound(SoundEvents.field_194228_if, 0.32F, 1.10F);
			playUiSound(SoundEvents.field_187539_bB, 0.16F, 1.35F);
		}
	}

	/**
	 * Quietly skips when the client or its sound handler is not available; the factory call
	 * receives pitch before volume.
	 */
	private static void playUiSound(SoundEvent sound, float volume, float pitch) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.func_147118_V() == null || sound == null)
			return;
		minecraft.func_147118_V().func_147682_a(SimpleSound.func_194007_a(sound, pitch, volume));
	}

	/**
	 * Any runtime failure in the icon renderer counts as "not drawn", so the caller falls back to
	 * the placeholder icon instead of breaking the frame.
	 */
	private static boolean tryRenderItemIcon(MatrixStack ms, ShinobiFixedGuiTransform transform, String itemPath, int x, int y,
			int size) {
		try {
			return ShinobiItemIconRenderer.renderIconPath(ms, transform, itemPath, x, y, size);
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Tailed beast layout: a fixed heading at the top, the beast icon (at least 30 units) below
	 * it, then the name, the subtitle from the payload, and a collection line such as "Collection:
	 * 3 / 9" near the bottom edge.
	 */
	private void drawTailedBeastCardFrontContent(MatrixStack ms, ShinobiFixedGuiTransform transform, int x, int y,
			int w, int h, CardResult result, float textScale) {
		int accent = rarityColor(result.rarity);
		drawCenteredFittedOutline(ms, "TAILED BEAST ACQUIRED", x + w / 2, y + Math.max(10, h / 26),
				w - 18, Math.max(0.25F, Math.min(0.88F, textScale * 1.05F)), 0.22F, -6488, -267908851);

		int iconSize = Math.max(30, Math.min(Math.min(w / 2, h / 3), 118));
		int iconX = x + w / 2 - iconSize / 2;
		int iconY = y + Math.max(34, h / 8);
		if (!tryRenderItemIcon(ms, transform, result.icon, iconX, iconY, iconSize)) {
			drawFallbackIcon(ms, iconX, iconY, iconSize, accent);
		}
		int nameY = y + h - Math.max(76, (int) Math.round(h * 0.34D));
		float nameScale = Math.max(0.28F, Math.min(1.56F, textScale * 2.0F));
		float detailScale = Math.max(0.23F, Math.min(0.94F, textScale * 1.12F));
		drawCenteredFittedOutline(ms, result.display.toUpperCase(Locale.ROOT), x + w / 2, nameY, w - 16,
				nameScale, 0.25F, rarityTextColor(result.rarity), -267908851);
		drawCenteredFittedOutline(ms, result.branchDisplay.toUpperCase(Locale.ROOT), x + w / 2,
				nameY + Math.max(14, h / 11), w - 18, detailScale, 0.21F, accent, -267908851);
		drawCenteredFittedOutline(ms, "Collection: " + result.collectionCount + " / " + result.collectionTotal,
				x + w / 2, y + h - Math.max(18, h / 18), w - 18, Math.max(0.22F, textScale * 0.92F),
				0.20F, -1446156, -536344307);
	}

	private static void drawFallbackIcon(MatrixStack ms, int x, int y, int size, int accent) {
		ShinobiUi.drawSlot(ms, x, y, size, accent, false);
		ShinobiUi.drawSprite(ms, "card_reveal/fallback_cross.png", x, y, size, size, 64, 64,
				withAlpha(accent, 0xA0));
	}

	/**
	 * Substring tests on the lowercased rarity, first match wins; anything unmatched falls back to
	 * the common underlay. Mythic and Unique never reach here because drawCardFront gives them
	 * their own fronts.
	 */
	private static String rarityUnderlayKey(String rarity) {
		String key = rarity == null ? "" : rarity.toLowerCase(Locale.ROOT);
		if (key.contains("tailed beast"))
			return "tailed_beast";
		if (key.contains("legendary"))
			return "legendary";
		if (key.contains("epic"))
			return "epic";
		if (key.contains("uncommon"))
			return "uncommon";
		if (key.contains("rare"))
			return "rare";
		return "common";
	}

	/**
	 * Maps a normalized icon path to a clan symbol texture; two keys share the Uzumaki symbol and
	 * two the Uchiha symbol. null means no logo, so the caller tries the item renderer.
	 */
	private static ResourceLocation clanLogoTexture(String itemPath) {
		String key = normalizeItemPath(itemPath);
		if ("nara_clan".equals(key)) {
			return itemTexture("clansymbolnara");
		}
		if ("shino_aburame_clan".equals(key)) {
			return itemTexture("clansymbolaburame");
		}
		if ("iburi_clan".equals(key)) {
			return itemTexture("iburiclanitem");
		}
		if ("kaguya_clan".equals(key)) {
			return itemTexture("clansymbolkaguya");
		}
		if ("red_hair_uzu_clan".equals(key) || "naruto_uzumaki_clan".equals(key)) {
			return itemTexture("clansymboluzumaki");
		}
		if ("hyuga_clan".equals(key)) {
			return itemTexture("clansymbolhyuga");
		}
		if ("sasuke_uchiha_clan".equals(key) || "itachi_clan".equals(key)) {
			return itemTexture("clansymboluchiha");
		}
		return null;
	}

	private static ResourceLocation itemTexture(String name) {
		return new ResourceLocation("iceeramen", "textures/items/" + name + ".png");
	}

	/**
	 * Lowercases and drops any namespace prefix: "iceeramen:Nara_Clan" becomes "nara_clan".
	 */
	private static String normalizeItemPath(String itemPath) {
		if (itemPath == null)
			return "";
		String value = itemPath.toLowerCase(Locale.ROOT);
		int namespace = value.indexOf(':');
		return namespace >= 0 ? value.substring(namespace + 1) : value;
	}

	/**
	 * Shrinks the text toward minScale first and only then trims it with an ellipsis if it still
	 * does not fit.
	 */
	private static void drawFittedOutline(MatrixStack ms, String text, int x, int y, int maxWidth,
			float baseScale, float minScale, int fillColor, int outlineColor) {
		String value = text == null ? "" : text;
		float scale = fitScale(value, maxWidth, baseScale, minScale);
		value = ellipsize(value, maxWidth, scale);
		IceeFont.drawStringWithOutline(ms, value, x, y, scale, fillColor, outlineColor);
	}

	private static void drawCenteredFittedOutline(MatrixStack ms, String text, int centerX, int y, int maxWidth,
			float baseScale, float minScale, int fillColor, int outlineColor) {
		String value = text == null ? "" : text;
		float scale = fitScale(value, maxWidth, baseScale, minScale);
		value = ellipsize(value, maxWidth, scale);
		IceeFont.drawStringWithOutline(ms, value, centerX - IceeFont.width(value, scale) / 2, y, scale, fillColor,
				outlineColor);
	}

	/**
	 * Scales down in proportion to the overflow: text 200 wide at base scale 1.0 with maxWidth 150
	 * gets 0.75, never below minScale. Empty text or a non-positive width keeps the base scale.
	 */
	private static float fitScale(String text, int maxWidth, float baseScale, float minScale) {
		if (text == null || text.isEmpty() || maxWidth <= 0)
			return baseScale;
		int width = IceeFont.width(text, baseScale);
		if (width <= maxWidth)
			return baseScale;
		return Math.max(minScale, baseScale * maxWidth / Math.max(1, width));
	}

	/**
	 * Drops one trailing char at a time until text plus "..." fits, always keeping at least one
	 * char, so for very narrow widths the result can still be wider than maxWidth.
	 */
	private static String ellipsize(String text, int maxWidth, float scale) {
		if (text == null)
			return "";
		if (IceeFont.width(text, scale) <= maxWidth)
			return text;
		String suffix = "...";
		String value = text;
		while (value.length() > 1 && IceeFont.width(value + suffix, scale) > maxWidth) {
			value = value.substring(0, value.length() - 1);
		}
		return value + suffix;
	}

	/**
	 * Lowercased substring matching with the first hit winning; "tailed beast" is tested first,
	 * and unknown rarities get the common colour.
	 */
	private static int rarityColor(String rarity) {
		String key = rarity == null ? "" : rarity.toLowerCase(Locale.ROOT);
		if (key.contains("tailed beast"))
			return -1553870;
		if (key.contains("unique"))
			return -34273;
		if (key.contains("mythic"))
			return -39448;
		if (key.contains("legendary"))
			return -1523456;
		if (key.contains("epic"))
			return -3970049;
		if (key.contains("uncommon"))
			return -13321656;
		if (key.contains("rare"))
			return CHAKRA_SPARK;
		return -4801340;
	}

	/**
	 * Only some rarities get distinct text colours; Rare, Epic, Common and unknown names share the
	 * default.
	 */
	private static int rarityTextColor(String rarity) {
		String key = rarity == null ? "" : rarity.toLowerCase(Locale.ROOT);
		if (key.contains("tailed beast"))
			return -6488;
		if (key.contains("legendary"))
			return -1523456;
		if (key.contains("unique"))
			return -3646;
		if (key.contains("mythic"))
			return -1;
		if (key.contains("uncommon"))
			return -2555936;
		return -1446156;
	}

	/**
	 * Rarity strength 1..6, which drives particle counts, shake, glow width, impact size and sound
	 * layers. Tailed Beast matches Legendary at 4, and Rare shares 2 with Uncommon.
	 */
	private static int rarityPower(String rarity) {
		String key = rarity == null ? "" : rarity.toLowerCase(Locale.ROOT);
		if (key.contains("tailed beast"))
			return 4;
		if (key.contains("unique"))
			return 6;
		if (key.contains("mythic"))
			return 5;
		if (key.contains("legendary"))
			return 4;
		if (key.contains("epic"))
			return 3;
		if (key.contains("uncommon"))
			return 2;
		if (key.contains("rare"))
			return 2;
		return 1;
	}

	/**
	 * floorMod makes index -1, used by the stripe loops, wrap to the last colour instead of
	 * throwing.
	 */
	private static int uniquePrismColor(int index) {
		int[] colors = { -42465, -20434, -3646, -2084822, -30150, -10166 };
		return colors[Math.floorMod(index, colors.length)];
	}

	private static int prismColor(int index) {
		int[] colors = { CHAKRA_SPARK, -13321656, -1523456, -1546240, -39448, -7574529 };
		return colors[Math.floorMod(index, colors.length)];
	}

	/**
	 * Ease-out with overshoot: 0 maps to 0 and 1 to 1, but values in between rise above 1 before
	 * settling, which gives the entry its pop.
	 */
	private static double easeOutBack(double value) {
		double t = clamp(value, 0.0D, 1.0D) - 1.0D;
		double c = 1.70158D;
		return 1.0D + t * t * ((c + 1.0D) * t + c);
	}

	/**
	 * Symmetric cubic ease: 0.25 maps to 4 * 0.25^3 = 0.0625, 0.5 to 0.5 and 0.75 to 0.9375.
	 */
	private static double easeInOutCubic(double value) {
		double t = clamp(value, 0.0D, 1.0D);
		return t < 0.5D ? 4.0D * t * t * t : 1.0D - Math.pow(-2.0D * t + 2.0D, 3.0D) / 2.0D;
	}

	/**
	 * Fast-start ease: 0.5 maps to 1 - 0.5^3 = 0.875.
	 */
	private static double easeOutCubic(double value) {
		double t = 1.0D - clamp(value, 0.0D, 1.0D);
		return 1.0D - t * t * t;
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Fractional part that stays in [0, 1) for negatives too: fract(-0.25) is 0.75.
	 */
	private static double fract(double value) {
		return value - Math.floor(value);
	}

	/**
	 * Deterministic pseudo-random value in [0, 1] for a seed and salt, built from multiply and
	 * xor-shift rounds and keeping the low 16 bits. Each salt gives a separate value that never
	 * changes for a card, which keeps effect positions stable from frame to frame.
	 */
	private static double seeded(long seed, int salt) {
		long value = seed ^ ((long) salt * -7046029254386353131L);
		value ^= value >>> 33;
		value *= -49064778989728563L;
		value ^= value >>> 33;
		value *= -4265267296055464877L;
		value ^= value >>> 33;
		return (value & 0xFFFFL) / 65535.0D;
	}

	/**
	 * Clamps alpha to 0..255 and replaces the colour's top byte with it.
	 */
	private static int withAlpha(int color, int alpha) {
		return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
	}

	/**
	 * Linear blend of each ARGB channel, alpha included, with t clamped to 0..1.
	 */
	private static int mix(int a, int b, double t) {
		double clamped = clamp(t, 0.0D, 1.0D);
		int aa = (a >>> 24) & 0xFF;
		int ar = (a >>> 16) & 0xFF;
		int ag = (a >>> 8) & 0xFF;
		int ab = a & 0xFF;
		int ba = (b >>> 24) & 0xFF;
		int br = (b >>> 16) & 0xFF;
		int bg = (b >>> 8) & 0xFF;
		int bb = b & 0xFF;
		int na = (int) Math.round(aa + (ba - aa) * clamped);
		int nr = (int) Math.round(ar + (br - ar) * clamped);
		int ng = (int) Math.round(ag + (bg - ag) * clamped);
		int nb = (int) Math.round(ab + (bb - ab) * clamped);
		return (na << 24) | (nr << 16) | (ng << 8) | nb;
	}

	/**
	 * Forces full opacity, then moves each channel toward white by the given fraction; 0.48 covers
	 * 48% of the gap to 255.
	 */
	private static int lighten(int color, double amount) {
		return mix(color | 0xFF000000, 0xFFFFFFFF, amount);
	}

	/**
	 * Channel extractors give 0..1 floats for the per-vertex texture tint.
	 */
	private static float red(int color) {
		return ((color >>> 16) & 0xFF) / 255.0F;
	}

	private static float green(int color) {
		return ((color >>> 8) & 0xFF) / 255.0F;
	}

	private static float blue(int color) {
		return (color & 0xFF) / 255.0F;
	}

	/**
	 * Draws the whole texture stretched over the rectangle as one quad (mode 7), with the RGBA
	 * tint written into each vertex. Zero sizes or zero alpha skip the draw; state is reset first
	 * so earlier blending or tints do not carry over.
	 */
	private static void drawTexture(MatrixStack ms, ResourceLocation texture, int x, int y, int width, int height, float red,
			float green, float blue, float alpha) {
		if (texture == null || width <= 0 || height <= 0 || alpha <= 0.0F)
			return;
		Minecraft.func_71410_x().func_110434_K().func_110577_a(texture);
		restoreTextureState();
		Matrix4f matrix = ms.func_227866_c_().func_227870_a_();
		BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
		buffer.func_181668_a(7, DefaultVertexFormats.field_227851_o_);
		buffer.func_227888_a_(matrix, x, y + height, 0.0F).func_227885_a_(red, green, blue, alpha)
				.func_225583_a_(0.0F, 1.0F).func_181675_d();
		buffer.func_227888_a_(matrix, x + width, y + height, 0.0F).func_227885_a_(red, green, blue, alpha)
				.func_225583_a_(1.0F, 1.0F).func_181675_d();
		buffer.func_227888_a_(matrix, x + width, y, 0.0F).func_227885_a_(red, green, blue, alpha)
				.func_225583_a_(1.0F, 0.0F).func_181675_d();
		buffer.func_227888_a_(matrix, x, y, 0.0F).func_227885_a_(red, green, blue, alpha)
				.func_225583_a_(0.0F, 0.0F).func_181675_d();
		Tessellator.func_178181_a().func_78381_a();
	}

	/**
	 * Turns on texturing, default blending and alpha testing, turns off depth testing, and clears
	 * the global colour to white so only the vertex tint applies.
	 */
	private static void restoreTextureState() {
		RenderSystem.enableTexture();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.enableAlphaTest();
		RenderSystem.defaultAlphaFunc();
		RenderSystem.disableDepthTest();
		RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
	}

	/**
	 * Each mode carries its header text. Durable modes are the three enhanced ones plus tailed
	 * beast, which finish with a server acknowledgement; the normal clan and Sage modes claim each
	 * card as it flips instead.
	 */
	protected enum RevealMode {
		NORMAL_CLAN("CLAN REROLL"),
		SAGE_MODE("SAGE MODE AWAKENING"),
		ENHANCED_DNA("ENHANCED DNA"),
		ENHANCED_CLAN("ENHANCED CLAN REROLL"),
		SUMMON_CONTRACT("SUMMONING CONTRACT"),
		TAILED_BEAST("TAILED BEAST BOND");

		private final String header;

		RevealMode(String header) {
			this.header = header;
		}

		private boolean isEnhanced() {
			return this == ENHANCED_DNA || this == ENHANCED_CLAN || this == SUMMON_CONTRACT;
		}

		private boolean isTailedBeast() {
			return this == TAILED_BEAST;
		}

		private boolean isSageMode() {
			return this == SAGE_MODE;
		}

		private boolean concealsResultBeforeFront() {
			return isSageMode();
		}

		private boolean isDurable() {
			return isEnhanced() || isTailedBeast();
		}

		/**
		 * Used to tell whether a server state still refers to this batch. Enhanced DNA and clan
		 * also accept a missing type, matching enhancedMode's asset_key fallback, while a
		 * summoning contract needs its exact type.
		 */
		private boolean acceptsRevealType(String type) {
			if (this == SUMMON_CONTRACT)
				return "summoning_contract".equals(type);
			if (this == ENHANCED_DNA)
				return type == null || type.isEmpty() || "enhanced_dna".equals(type);
			if (this == ENHANCED_CLAN)
				return type == null || type.isEmpty() || "enhanced_clan".equals(type);
			return this == TAILED_BEAST && TAILED_BEAST_REVEAL_TYPE.equals(type);
		}
	}

	/**
	 * Mutable timeline for one card on the current page. revealStartedMs is -1 until clicked, and
	 * revealed plus revealCompletedMs are set by renderCard when the flip finishes.
	 */
	private static final class CardState {
		private final CardResult result;
		private final int entryIndex;
		private long revealStartedMs = -1L;
		private long revealCompletedMs = -1L;
		private boolean revealed;
		private boolean entrySoundPlayed;
		private boolean revealSoundPlayed;
		private boolean claimSent;
		private boolean batchReveal;

		private CardState(CardResult result, int entryIndex) {
			this.result = result;
			this.entryIndex = Math.max(0, entryIndex);
			// Starting claimSent from the result's claimed flag stops claimCard from sending
			// results already claimed; enhanced and tailed beast results are always built as
			// claimed.
			this.claimSent = result.claimed;
		}

		/**
		 * Staggered by position on the page: with the page started at 1000 ms, card 3 starts at
		 * 1102 ms and is half entered at 1282 ms.
		 */
		private double entryProgress(long now, long screenStartedMs) {
			long entryStart = screenStartedMs + this.entryIndex * ENTRY_STAGGER_MS;
			return clamp((now - entryStart) / (double) ENTRY_DURATION_MS, 0.0D, 1.0D);
		}

		/**
		 * True from the click until the flip reaches 1, which is 1140 ms later, or until the card
		 * is marked revealed.
		 */
		private boolean isRevealing(long now) {
			return this.revealStartedMs > 0L && !this.revealed && flipProgress(now) < 1.0D;
		}

		private boolean isBuilding(long now) {
			return this.revealStartedMs > 0L && !this.revealed && now - this.revealStartedMs < BUILDUP_DURATION_MS;
		}

		private double buildupProgress(long now) {
			if (this.revealStartedMs <= 0L || this.revealed)
				return 0.0D;
			return clamp((now - this.revealStartedMs) / (double) BUILDUP_DURATION_MS, 0.0D, 1.0D);
		}

		/**
		 * Zero through the 620 ms buildup, then linear over 520 ms: 880 ms after the click gives
		 * (880 - 620) / 520 = 0.5.
		 */
		private double flipProgress(long now) {
			if (this.revealed)
				return 1.0D;
			if (this.revealStartedMs <= 0L)
				return 0.0D;
			long flipElapsed = now - this.revealStartedMs - BUILDUP_DURATION_MS;
			return clamp(flipElapsed / (double) FLIP_DURATION_MS, 0.0D, 1.0D);
		}

		private double impactProgress(long now) {
			if (this.revealCompletedMs <= 0L)
				return 0.0D;
			return clamp((now - this.revealCompletedMs) / (double) IMPACT_DURATION_MS, 0.0D, 1.0D);
		}
	}

	/**
	 * Immutable display data for one result, normalized so rendering never has to handle null
	 * strings.
	 */
	private static final class CardResult {
		private final int index;
		private final String display;
		private final String branchDisplay;
		private final String rarity;
		private final String icon;
		private final String branchIcon;
		private final long seed;
		private final boolean claimed;
		private final int collectionCount;
		private final int collectionTotal;
		private final double chancePercent;

		private CardResult(int index, String display, String branchDisplay, String rarity, String icon,
				String branchIcon, long seed, boolean claimed) {
			this(index, display, branchDisplay, rarity, icon, branchIcon, seed, claimed, 0, 0, Double.NaN);
		}

		private CardResult(int index, String display, String branchDisplay, String rarity, String icon,
				String branchIcon, long seed, boolean claimed, int collectionCount, int collectionTotal) {
			this(index, display, branchDisplay, rarity, icon, branchIcon, seed, claimed,
					collectionCount, collectionTotal, Double.NaN);
		}

		/**
		 * Fills gaps with defaults: an empty name becomes "Unknown Reward", an empty rarity
		 * becomes "Common", and a zero seed becomes (index + 1) * 341873128712 so cards still
		 * differ. Non-finite or non-positive chances become NaN, meaning "no chance to show".
		 */
		private CardResult(int index, String display, String branchDisplay, String rarity, String icon,
				String branchIcon, long seed, boolean claimed, int collectionCount, int collectionTotal,
				double chancePercent) {
			this.index = index;
			this.display = display == null || display.isEmpty() ? "Unknown Reward" : display;
			this.branchDisplay = branchDisplay == null ? "" : branchDisplay;
			this.rarity = rarity == null || rarity.isEmpty() ? "Common" : rarity;
			this.icon = icon == null ? "" : icon;
			this.branchIcon = branchIcon == null ? "" : branchIcon;
			this.seed = seed == 0L ? (index + 1) * 341873128712L : seed;
			this.claimed = claimed;
			this.collectionCount = Math.max(0, collectionCount);
			this.collectionTotal = Math.max(0, collectionTotal);
			this.chancePercent = Double.isNaN(chancePercent) || Double.isInfinite(chancePercent)
					|| chancePercent <= 0.0D ? Double.NaN : chancePercent;
		}

		/**
		 * Lenient reader for the normal and Sage payloads: absent keys read as empty or zero and
		 * then take the constructor's defaults, and chance_percent is used only when some numeric
		 * tag holds it.
		 */
		private static CardResult fromTag(CompoundNBT tag, int fallbackIndex) {
			CompoundNBT value = tag == null ? new CompoundNBT() : tag;
			int index = value.func_74764_b("index") ? value.func_74762_e("index") : fallbackIndex;
			return new CardResult(index, value.func_74779_i("display"), value.func_74779_i("branch_display"),
					value.func_74779_i("rarity"), value.func_74779_i("icon"), value.func_74779_i("branch_icon"),
					value.func_74763_f("seed"), value.func_74767_n("claimed"), 0, 0,
					value.func_150297_b("chance_percent", TAG_ANY_NUMERIC)
							? value.func_74769_h("chance_percent") : Double.NaN);
		}

		/**
		 * Enhanced cards put their subtitle in the branch line, have no branch icon, derive their
		 * seed from the batch id and position, and count as already claimed.
		 */
		private static CardResult fromEnhancedTag(CompoundNBT tag, int index, String batchId) {
			CompoundNBT value = tag == null ? new CompoundNBT() : tag;
			return new CardResult(index, value.func_74779_i("display"), value.func_74779_i("subtitle"),
					value.func_74779_i("rarity"), value.func_74779_i("icon"), "", enhancedSeed(batchId, index), true);
		}

		/**
		 * Same mapping as the enhanced reader plus the collection counters shown on the tailed
		 * beast front.
		 */
		private static CardResult fromTailedBeastTag(CompoundNBT tag, int index, String batchId) {
			CompoundNBT value = tag == null ? new CompoundNBT() : tag;
			return new CardResult(index, value.func_74779_i("display"), value.func_74779_i("subtitle"),
					value.func_74779_i("rarity"), value.func_74779_i("icon"), "", enhancedSeed(batchId, index),
					true, value.func_74762_e("collection_count"), value.func_74762_e("collection_total"));
		}

		/**
		 * Mixes both halves of the batch UUID with the card position, so every card of every batch
		 * gets its own stable seed. The id must already be a valid UUID, which each calling mode's
		 * validation guarantees.
		 */
		private static long enhancedSeed(String batchId, int index) {
			UUID id = UUID.fromString(batchId);
			long seed = id.getMostSignificantBits()
					^ Long.rotateLeft(id.getLeastSignificantBits(), 17)
					^ ((index + 1) * -7046029254386353131L);
			return seed == 0L ? (index + 1) * 341873128712L : seed;
		}

		/**
		 * A second seed from the same batch and position, kept distinct from the real one, so Sage
		 * backs animate from values that say nothing about the hidden result.
		 */
		private static long concealedSeed(String batchId, int index) {
			long seed = enhancedSeed(batchId, index) ^ 0x632BE59BD9B4E019L;
			return seed == 0L ? (index + 1) * 7046029254386353131L : seed;
		}
	}

	/**
	 * Computes one shared card size and spacing for a page. Cards keep the art's aspect ratio
	 * below 10 cards and fill their cells from 10 upward; they are never smaller than 54x78, and
	 * the block of rows is centred vertically in the grid area.
	 */
	private static final class GridLayout {
		private final int count;
		private final int columns;
		private final int rows;
		private final int cardW;
		private final int cardH;
		private final int gapX;
		private final int gapY;
		private final int topY;

		private GridLayout(int count, int columns, int rows, int cardW, int cardH, int gapX, int gapY, int topY) {
			this.count = count;
			this.columns = columns;
			this.rows = rows;
			this.cardW = cardW;
			this.cardH = cardH;
			this.gapX = gapX;
			this.gapY = gapY;
			this.topY = topY;
		}

		/**
		 * For 20 cards: 7 columns, 3 rows, gaps 6 and 8, cells (1000 - 36) / 7 = 137 by (400 - 16)
		 * / 3 = 128, and since the count is high the cards are 137x128 starting at y 50. For 3
		 * cards: 3 columns, width min(322, floor(400 * 0.6858)) = 274 and height floor(274 /
		 * 0.6858) = 399.
		 */
		private static GridLayout forCount(int count) {
			int safeCount = Math.max(0, Math.min(MAX_RESULTS_PER_PAGE, count));
			int columns = columnsForCount(safeCount);
			int rows = columns <= 0 ? 0 : (int) Math.ceil(safeCount / (double) columns);
			int gapX = safeCount >= 19 ? 6 : safeCount >= 13 ? 8 : columns >= 5 ? 12 : 16;
			int gapY = rows >= 3 ? 8 : rows >= 2 ? 12 : 0;
			int maxW = columns <= 0 ? CARD_SOURCE_W : (GRID_W - gapX * Math.max(0, columns - 1)) / columns;
			int maxH = rows <= 0 ? CARD_SOURCE_H : (GRID_H - gapY * Math.max(0, rows - 1)) / rows;
			double aspect = CARD_SOURCE_W / (double) CARD_SOURCE_H;
			boolean highCount = safeCount >= 10;
			int cardW = highCount ? maxW : Math.min(maxW, (int) Math.floor(maxH * aspect));
			int cardH = highCount ? maxH : Math.min(maxH, (int) Math.floor(cardW / aspect));
			cardW = Math.max(54, cardW);
			cardH = Math.max(78, cardH);
			int usedH = rows * cardH + Math.max(0, rows - 1) * gapY;
			int topY = GRID_Y + Math.max(0, (GRID_H - usedH) / 2);
			return new GridLayout(safeCount, columns, rows, cardW, cardH, gapX, gapY, topY);
		}

		/**
		 * Each row is centred by its own width, so a short last row sits in the middle. With 20
		 * cards in 7 columns, the third row holds 6: rowW = 6 * 137 + 5 * 6 = 852 and rowX = 12 +
		 * 74 = 86. Text scale follows card width, 137 / 299 * 0.78 = 0.357, clamped to 0.18..0.78.
		 */
		private CardFrame frameFor(int index) {
			if (this.count <= 0 || this.columns <= 0)
				return new CardFrame(GRID_X, GRID_Y, CARD_SOURCE_W, CARD_SOURCE_H, 0.78F);
			int row = index / this.columns;
			int column = index % this.columns;
			int rowStart = row * this.columns;
			int cardsInRow = Math.min(this.columns, Math.max(0, this.count - rowStart));
			int rowW = cardsInRow * this.cardW + Math.max(0, cardsInRow - 1) * this.gapX;
			int rowX = GRID_X + Math.max(0, (GRID_W - rowW) / 2);
			int x = rowX + column * (this.cardW + this.gapX);
			int y = this.topY + row * (this.cardH + this.gapY);
			float textScale = Math.max(0.18F, Math.min(0.78F, (this.cardW / (float) CARD_SOURCE_W) * 0.78F));
			return new CardFrame(x, y, this.cardW, this.cardH, textScale);
		}

		/**
		 * 1 to 6 cards fit in one row; 7-8 use 4 columns, 9-10 use 5, 11-18 use 6, and 19-20 use
		 * 7.
		 */
		private static int columnsForCount(int count) {
			if (count <= 0)
				return 0;
			if (count <= 1)
				return 1;
			if (count <= 6)
				return count;
			if (count <= 8)
				return 4;
			if (count <= 10)
				return 5;
			if (count <= 12)
				return 6;
			if (count <= 18)
				return 6;
			return 7;
		}
	}

	/**
	 * Unscaled design-space slot of one card plus the base text scale for its size.
	 */
	private static final class CardFrame {
		private final int x;
		private final int y;
		private final int w;
		private final int h;
		private final float textScale;

		private CardFrame(int x, int y, int w, int h, float textScale) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.textScale = textScale;
		}
	}
}
