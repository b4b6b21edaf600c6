/*
 * Shows an NPC dialogue one page at a time for a single mission session, with a portrait, speaker,
 * page count and wrapped body text. rebuildButtons recreates Back, Next or the final page's choice
 * buttons after every page change. navigateTo reports only one-step forward moves to the server.
 * submitChoice sends a single choice and closes. The closing flag makes every close path switch
 * screens at most once, and all drawing and clicks use a fixed 1024x512 design transform.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.ClanMissionDialogueRegistry;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * NPC dialogue screen for a clan mission session. Page advances and the final
 * choice are reported to the server for the given session ID.
 */
@OnlyIn(Dist.CLIENT)
public final class ClanMissionDialogueScreen extends Screen
{
	private static final int PANEL_WIDTH = 620;
	private static final int PANEL_HEIGHT = 250;
	private static final int PORTRAIT_SIZE = 88;

	private final Screen previous;
	private final UUID sessionId;
	private final ClanMissionDialogueRegistry.DialogueDefinition definition;
	/**
	 * Zero-based index into the definition's pages.
	 */
	private int pageIndex;
	/**
	 * Set once a choice is sent, so later clicks send nothing.
	 */
	private boolean choiceSubmitted;
	private boolean closing;

	public ClanMissionDialogueScreen(Screen previous, UUID sessionId,
			ClanMissionDialogueRegistry.DialogueDefinition definition)
	{
		super(new TranslationTextComponent("dialogue.iceeramen.title"));
		// Rejecting nulls here lets every other method use sessionId and definition without
		// checks.
		if(sessionId == null || definition == null)
		{
			throw new IllegalArgumentException("Clan mission dialogue screen requires a session and definition.");
		}
		this.previous = previous;
		this.sessionId = sessionId;
		this.definition = definition;
	}

	public boolean isSession(UUID candidate)
	{
		// A null candidate returns false, because sessionId itself is never null.
		return sessionId.equals(candidate);
	}

	@Override
	protected void func_231160_c_()
	{
		rebuildButtons();
	}

	@Override
	public boolean func_231177_au__()
	{
		return false;
	}

	@Override
	public void func_231175_as__()
	{
		// This close path goes through closeWithoutChoice, so no choice is sent and the closing
		// guard applies.
		closeWithoutChoice();
	}

	@Override
	public void func_231164_f_()
	{
		// Sets the closing guard, so reaching a close again after removal does nothing.
		closing = true;
	}

	@Override
	public void func_230430_a_(MatrixStack ms, int mouseX, int mouseY, float partialTicks)
	{
		ShinobiFixedGuiTransform transform = fixedTransform();
		int designMouseX = (int)Math.round(transform.designX(mouseX));
		int designMouseY = (int)Math.round(transform.designY(mouseY));
		this.func_230446_a_(ms);
		this.func_238467_a_(ms, 0, 0, this.field_230708_k_, this.field_230709_l_, 0xC8000000);
		ms.func_227860_a_();
		transform.apply(ms);

		int panelX = panelX();
		int panelY = panelY();
		ClanMissionDialogueRegistry.DialoguePage page = definition.getPage(pageIndex);
		ShinobiUi.drawPanel(ms, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, 0xFFE86800);

		// Portrait
		ShinobiUi.drawSoftPanel(ms, panelX + 18, panelY + 42, PORTRAIT_SIZE, PORTRAIT_SIZE);
		// The portrait is inset 4 units inside its frame, so it is PORTRAIT_SIZE - 8 on each side.
		drawPortrait(ms, panelX + 22, panelY + 46, PORTRAIT_SIZE - 8, page.getPortraitTexture());

		// Speaker and page label
		String speaker = new TranslationTextComponent(page.getSpeakerTranslationKey()).getString();
		ShinobiUi.drawFittedString(ms, speaker, panelX + 122, panelY + 24, 354, 0.62F, 0.50F, 0xFFF3E2B7);
		String pageLabel = new TranslationTextComponent("dialogue.iceeramen.page", pageIndex + 1, definition.getPageCount()).getString();
		ShinobiUi.drawRightFitted(ms, pageLabel, panelX + PANEL_WIDTH - 26, panelY + 24, 90, 0.62F, 0.46F, 0xFF9AA3AA);
		this.func_238467_a_(ms, panelX + 122, panelY + 39, panelX + PANEL_WIDTH - 26, panelY + 40, 0xAAE86800);

		// Body text
		String body = new TranslationTextComponent(page.getBodyTranslationKey()).getString();
		// The body is wrapped to 620 - 166 = 454 units, the space right of the portrait. Lines are
		// drawn 15 units apart starting at panelY + 58.
		List<String> lines = ShinobiUi.wrap(body, PANEL_WIDTH - 166);
		int lineY = panelY + 58;
		for(int index = 0; index < lines.size(); index++)
		{
			ShinobiUi.drawString(ms, lines.get(index), panelX + 122, lineY + index * 15, 0xFFECECEC);
		}

		ShinobiUi.drawFittedString(ms, new TranslationTextComponent("dialogue.iceeramen.close_hint").getString(),
				panelX + 18, panelY + PANEL_HEIGHT - 27, 170, 0.62F, 0.46F, 0xFF9AA3AA);

		// Buttons get mouse coordinates in design space, matching the transformed layout.
		super.func_230430_a_(ms, designMouseX, designMouseY, partialTicks);
		ms.func_227865_b_();
	}

	@Override
	public boolean func_231044_a_(double mouseX, double mouseY, int button)
	{
		ShinobiFixedGuiTransform transform = fixedTransform();
		return super.func_231044_a_(transform.designX(mouseX), transform.designY(mouseY), button);
	}

	@Override
	public boolean func_231048_c_(double mouseX, double mouseY, int button)
	{
		ShinobiFixedGuiTransform transform = fixedTransform();
		return super.func_231048_c_(transform.designX(mouseX), transform.designY(mouseY), button);
	}

	private void rebuildButtons()
	{
		this.field_230710_m_.clear();
		this.field_230705_e_.clear();

		int buttonY = panelY() + PANEL_HEIGHT - 34;
		// Back appears only after the first page.
		if(pageIndex > 0)
		{
			this.func_230480_a_(new ShinobiButton(panelX() + 210, buttonY, 82, 20,
					new TranslationTextComponent("dialogue.iceeramen.back"),
					button -> navigateTo(pageIndex - 1), 0xFF9AA3AA));
		}

		// Any page that is not final shows Next and no choices.
		if(!definition.isFinalPage(pageIndex))
		{
			this.func_230480_a_(new ShinobiButton(panelX() + PANEL_WIDTH - 114, buttonY, 96, 20,
					new TranslationTextComponent("dialogue.iceeramen.next"),
					button -> navigateTo(pageIndex + 1), 0xFFE86800));
			return;
		}

		List<ClanMissionDialogueRegistry.DialogueChoice> choices = definition.getChoicesForPage(pageIndex);
		int gap = 10;
		// Each width is clamped to 110..170. Two choices give (390 - 10) / 2 = 190, which becomes
		// 170. Four give (390 - 30) / 4 = 90, which becomes 110. With no choices the divisor
		// becomes 1, totalWidth is 0 and no buttons are added.
		int buttonWidth = Math.min(170, Math.max(110, (PANEL_WIDTH - 230 - gap * Math.max(0, choices.size() - 1))
				/ Math.max(1, choices.size())));
		int totalWidth = buttonWidth * choices.size() + gap * Math.max(0, choices.size() - 1);
		// Right-aligns the row 18 units inside the panel edge. Example: two choices at 170 give
		// 350 in total, so startX = panelX + 252. That is left of panelX + 302, so on a later page
		// the row moves up.
		int startX = panelX() + PANEL_WIDTH - 18 - totalWidth;
		// When the row would reach the Back button, the choices move up one row.
		int choiceY = pageIndex > 0 && startX < panelX() + 210 + 82 + gap ? buttonY - 26 : buttonY;

		for(int index = 0; index < choices.size(); index++)
		{
			ClanMissionDialogueRegistry.DialogueChoice choice = choices.get(index);
			// The "not_yet" choice is drawn in grey and all others in orange.
			int accent = "not_yet".equals(choice.getId()) ? 0xFF9AA3AA : 0xFFE86800;
			this.func_230480_a_(new ShinobiButton(startX + index * (buttonWidth + gap), choiceY,
					buttonWidth, 20, new TranslationTextComponent(choice.getLabelTranslationKey()),
					button -> submitChoice(choice.getId()), accent));
		}
	}

	private void navigateTo(int requestedPage)
	{
		// The request is clamped to 0..pageCount - 1, and an unchanged page does nothing.
		int clampedPage = Math.max(0, Math.min(definition.getPageCount() - 1, requestedPage));
		if(clampedPage == pageIndex)
		{
			return;
		}

		// Only a one-step forward move is reported to the server. Back moves stay local.
		if(clampedPage == pageIndex + 1)
		{
			ClanMissionNetwork.sendDialoguePageAdvance(sessionId, clampedPage);
		}

		pageIndex = clampedPage;
		rebuildButtons();
	}

	private void submitChoice(String choiceId)
	{
		// Ids that the definition does not know are ignored.
		if(choiceSubmitted || !definition.hasChoice(choiceId))
		{
			return;
		}

		// Setting the flag before sending keeps a repeated click from sending a second choice.
		choiceSubmitted = true;
		ClanMissionNetwork.sendDialogueChoice(sessionId, choiceId, pageIndex);
		closeWithoutChoice();
	}

	private void closeWithoutChoice()
	{
		if(this.field_230706_i_ != null && !closing)
		{
			// The flag is set before switching screens, so a close that happens again during the
			// switch returns early.
			closing = true;
			this.field_230706_i_.func_147108_a(previous);
		}
	}

	private void drawPortrait(MatrixStack ms, int x, int y, int size, ResourceLocation portraitTexture)
	{
		// Without a client there is no texture manager to bind the portrait.
		if(this.field_230706_i_ == null)
		{
			return;
		}

		this.field_230706_i_.func_110434_K().func_110577_a(portraitTexture);
		// Blending is enabled so the transparent parts of the hat layer keep the face visible. It
		// is disabled again afterwards.
		RenderSystem.enableBlend();
		RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
		// The normal player skin contains the front face at U 8..15, V 8..15.
		this.func_238466_a_(ms, x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
		// The hat layer of the face is drawn on top.
		this.func_238466_a_(ms, x, y, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
		RenderSystem.disableBlend();
	}

	private int panelX()
	{
		// (1024 - 620) / 2 = 202 centers the panel horizontally in design space, and the vertical
		// version gives (512 - 250) / 2 = 131.
		return (1024 - PANEL_WIDTH) / 2;
	}

	private int panelY()
	{
		return (512 - PANEL_HEIGHT) / 2;
	}

	private ShinobiFixedGuiTransform fixedTransform()
	{
		return ShinobiFixedGuiTransform.of(this.field_230706_i_);
	}
}
