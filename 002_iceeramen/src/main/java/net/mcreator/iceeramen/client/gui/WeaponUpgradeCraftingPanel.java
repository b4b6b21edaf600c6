/*
 * Draws a status panel next to the vanilla inventory and crafting-table screens that shows upgrade
 * progress for a legendary weapon or, failing that, a starter katana placed in the crafting grid.
 * After each screen draw, the handler copies the grid stacks and asks the crafting inspections
 * what they found. It turns the result into coloured text lines, picks a position that avoids the
 * container and an open recipe book, and draws the panel. Data flows from PanelLine to wrapped
 * WrappedLine rows to a PanelLayout that render consumes. Nothing is kept between frames, so every
 * draw rebuilds everything from the current grid.
 */
package net.mcreator.iceeramen.client.gui;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.gui.shinobi.ShinobiUi;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponCrafting;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponProgression;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponRegistry;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponTier;
import net.mcreator.iceeramen.systems.weapons.StarterKatanaCrafting;
import net.mcreator.iceeramen.systems.weapons.StarterKatanaProgression;
import net.mcreator.iceeramen.systems.weapons.StarterKatanaTier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.screen.inventory.ContainerScreen;
import net.minecraft.client.gui.screen.inventory.CraftingScreen;
import net.minecraft.client.gui.screen.inventory.InventoryScreen;
import net.minecraft.inventory.container.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the client Forge event bus as a static-only holder, so subscriber methods must
 * stay static to be found.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class WeaponUpgradeCraftingPanel {
	/**
	 * Spacing in GUI pixels: SCREEN_EDGE is the minimum margin to the window border and GUI_GAP
	 * the space between the panel and the container.
	 */
	private static final int SCREEN_EDGE = 4;
	private static final int GUI_GAP = 6;
	private static final int PANEL_PADDING = 6;
	private static final int LINE_HEIGHT = 10;
	/**
	 * A side is used only when at least MINIMUM_SIDE_WIDTH pixels are free there, and the panel
	 * then takes up to PREFERRED_SIDE_WIDTH; FALLBACK_WIDTH caps the panel placed above or below
	 * the container.
	 */
	private static final int PREFERRED_SIDE_WIDTH = 132;
	private static final int MINIMUM_SIDE_WIDTH = 96;
	private static final int FALLBACK_WIDTH = 176;

	/**
	 * ARGB colours with an opaque alpha byte; the same constants colour both the text rows and the
	 * panel accent.
	 */
	private static final int HEADER_TEXT = 0xFFF1CF86;
	private static final int NORMAL_TEXT = 0xFFE9E4D8;
	private static final int MUTED_TEXT = 0xFFA99B1A;
	private static final int COMPLETE_TEXT = 0xFF72D889;
	private static final int MISSING_TEXT = 0xFFFFB85C;
	private static final int INVALID_TEXT = 0xFFFF6D73;
	private static final int MAXIMUM_TEXT = 0xFF65D9ED;

	private WeaponUpgradeCraftingPanel() {
	}

	/**
	 * Runs on the Post draw event, after the screen and its slots are drawn, so the panel is
	 * painted over them.
	 */
	@SubscribeEvent
	public static void onScreenDrawn(GuiScreenEvent.DrawScreenEvent.Post event) {
		Screen rawScreen = event.getGui();
		// Only the two vanilla screens with a crafting grid are handled, and both are
		// ContainerScreens, which keeps the cast below valid.
		if (!(rawScreen instanceof InventoryScreen) && !(rawScreen instanceof CraftingScreen)) {
			return;
		}

		ContainerScreen<?> screen = (ContainerScreen<?>) rawScreen;
		List<ItemStack> gridStacks = craftingGrid(screen, rawScreen);
		if (gridStacks.isEmpty()) {
			return;
		}

		List<PanelLine> lines;
		int accent;
		// Legendary weapons win: the starter katana inspection runs only when no legendary weapon
		// is found, so a grid holding both shows the legendary panel.
		LegendaryWeaponCrafting.Inspection legendary = LegendaryWeaponCrafting.inspect(gridStacks);
		if (legendary.hasWeapon()) {
			lines = legendaryPanelLines(legendary);
			accent = legendaryAccentColor(legendary);
		} else {
			StarterKatanaCrafting.Inspection starter = StarterKatanaCrafting.inspect(gridStacks);
			if (!starter.hasKatana()) {
				return;
			}
			lines = starterPanelLines(starter);
			accent = starterAccentColor(starter);
		}
		// The legendary builder returns no lines when the weapon has no registry definition, and
		// then no panel is drawn.
		if (lines.isEmpty()) {
			return;
		}

		Minecraft minecraft = Minecraft.func_71410_x();
		// Without a client or its font, nothing can be measured or drawn, so the frame is skipped.
		if (minecraft == null || minecraft.field_71466_p == null) {
			return;
		}

		PanelLayout layout = layout(rawScreen, screen, minecraft.field_71466_p, lines,
				isRecipeBookVisible(rawScreen));
		render(event.getMatrixStack(), minecraft.field_71466_p, layout, accent);
	}

	/**
	 * Returns the input stacks in slot order, 4 for the 2x2 inventory grid and 9 for the crafting
	 * table.
	 */
	private static List<ItemStack> craftingGrid(ContainerScreen<?> screen, Screen rawScreen) {
		int inputCount = rawScreen instanceof InventoryScreen ? 4 : 9;
		Container container = screen.func_212873_a_();
		// Slot 0 of both vanilla crafting menus is the result slot, so inputs sit at
		// 1..inputCount. Requiring more slots than inputCount makes the last index exist, and a
		// smaller menu yields an empty list that suppresses the panel.
		if (container == null || container.field_75151_b.size() <= inputCount) {
			return Collections.emptyList();
		}

		List<ItemStack> stacks = new ArrayList<>(inputCount);
		for (int slot = 1; slot <= inputCount; slot++) {
			stacks.add(container.func_75139_a(slot).func_75211_c());
		}
		return stacks;
	}

	/**
	 * Builds the starter text in one of three shapes. At the top tier it shows the tier, its stats
	 * and a maximum notice. With materials committed it shows the transition and a kill counter.
	 * Otherwise it shows the transition, one line per material, a status line and a confirm hint.
	 */
	private static List<PanelLine> starterPanelLines(StarterKatanaCrafting.Inspection inspection) {
		List<PanelLine> lines = new ArrayList<>();
		StarterKatanaProgression.State state = inspection.getState();
		StarterKatanaTier tier = state.getTier();
		if (!tier.hasNextTier()) {
			lines.add(new PanelLine(
					new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.current_tier",
							tier.getRomanNumeral()), HEADER_TEXT));
			lines.add(starterCombatCurrentLine(tier));
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.maximum"),
					MAXIMUM_TEXT));
			return lines;
		}

		lines.add(new PanelLine(
				new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.transition",
						tier.getRomanNumeral(), tier.getNextTier().getRomanNumeral()), HEADER_TEXT));
		lines.add(starterCombatTransitionLine(tier));
		if (state.areMaterialsCommitted()) {
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.committed"),
					COMPLETE_TEXT));
			lines.add(new PanelLine(
					new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.kills", state.getStageKills(),
							tier.getKillRequirement()), NORMAL_TEXT));
			return lines;
		}

		// Each material row is green-complete or missing by count: a requirement of 4 with 2
		// present in the grid shows 2/4 in MISSING_TEXT, while 4 or more shows COMPLETE_TEXT.
		for (StarterKatanaTier.MaterialRequirement requirement : tier.getMaterialRequirements()) {
			int present = inspection.getMaterialCount(requirement.getItemId());
			lines.add(new PanelLine(
					new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.material",
							new TranslationTextComponent(requirement.getTranslationKey()), present,
							requirement.getCount()),
					present >= requirement.getCount() ? COMPLETE_TEXT : MISSING_TEXT));
		}

		// Invalid inputs are checked before readiness, so a grid reported as both ready and
		// invalid reads as invalid in the text.
		if (inspection.hasInvalidInputs()) {
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.invalid"),
					INVALID_TEXT));
		} else if (inspection.isReady()) {
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.ready"),
					COMPLETE_TEXT));
		} else {
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.locked"),
					MISSING_TEXT));
		}
		lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.confirm"),
				MUTED_TEXT));
		return lines;
	}

	/**
	 * Puts the current tier's damage and attack speed bonuses next to the next tier's in one
	 * translated line.
	 */
	private static PanelLine starterCombatTransitionLine(StarterKatanaTier tier) {
		StarterKatanaTier nextTier = tier.getNextTier();
		return new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.combat_transition",
				StarterKatanaProgression.formatAttackDamageBonus(tier),
				StarterKatanaProgression.formatPanelAttackSpeedBonus(tier),
				StarterKatanaProgression.formatAttackDamageBonus(nextTier),
				StarterKatanaProgression.formatPanelAttackSpeedBonus(nextTier)), NORMAL_TEXT);
	}

	private static PanelLine starterCombatCurrentLine(StarterKatanaTier tier) {
		return new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.combat_current",
				StarterKatanaProgression.formatAttackDamageBonus(tier),
				StarterKatanaProgression.formatPanelAttackSpeedBonus(tier)), NORMAL_TEXT);
	}

	/**
	 * Mirrors the starter layout with a weapon-name header first. It adds a kill-requirement hint
	 * before materials are committed, and it yields an empty list when the inspection has no
	 * definition.
	 */
	private static List<PanelLine> legendaryPanelLines(LegendaryWeaponCrafting.Inspection inspection) {
		List<PanelLine> lines = new ArrayList<>();
		LegendaryWeaponRegistry.Definition definition = inspection.getDefinition();
		if (definition == null) {
			return lines;
		}

		LegendaryWeaponProgression.State state = inspection.getState();
		LegendaryWeaponTier tier = state.getTier();
		lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.weapon",
				inspection.getWeapon().func_200301_q()), HEADER_TEXT));
		if (!tier.hasNextTier()) {
			lines.add(new PanelLine(
					new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.current_tier",
							tier.getRomanNumeral()), NORMAL_TEXT));
			lines.add(legendaryDamageBonusLine(tier));
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.maximum"),
					MAXIMUM_TEXT));
			return lines;
		}

		lines.add(new PanelLine(
				new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.transition",
						tier.getRomanNumeral(), tier.getNextTier().getRomanNumeral()), NORMAL_TEXT));
		// Only the current tier's damage bonus is shown for a transition, not the next tier's.
		lines.add(legendaryDamageBonusLine(tier));
		if (state.areMaterialsCommitted()) {
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.committed"),
					COMPLETE_TEXT));
			lines.add(new PanelLine(
					new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.kills",
							state.getStageKills(), tier.getKillRequirement()), NORMAL_TEXT));
			return lines;
		}

		// Requirements come from the weapon's definition for the current tier, so different
		// legendary weapons can list different materials.
		for (LegendaryWeaponRegistry.MaterialRequirement requirement : definition.getRequirements(tier)) {
			int present = inspection.getMaterialCount(requirement.getItemId());
			lines.add(new PanelLine(
					new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.material",
							new TranslationTextComponent(requirement.getTranslationKey()), present,
							requirement.getCount()),
					present >= requirement.getCount() ? COMPLETE_TEXT : MISSING_TEXT));
		}
		lines.add(new PanelLine(
				new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.kill_requirement",
						tier.getKillRequirement()), MUTED_TEXT));

		if (inspection.hasInvalidInputs()) {
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.invalid"),
					INVALID_TEXT));
		} else if (inspection.isReady()) {
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.ready"),
					COMPLETE_TEXT));
		} else {
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.locked"),
					MISSING_TEXT));
		}
		lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.confirm"),
				MUTED_TEXT));
		return lines;
	}

	private static PanelLine legendaryDamageBonusLine(LegendaryWeaponTier tier) {
		return new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.damage_bonus",
				LegendaryWeaponProgression.damageBonusPercent(tier)), NORMAL_TEXT);
	}

	/**
	 * Placement is tried in a fixed order: right of the container, then left while the recipe book
	 * is closed, then centred above or below it. Each branch wraps the lines at its own width
	 * before measuring height, because height depends on how many rows the wrap produced.
	 */
	private static PanelLayout layout(Screen rawScreen, ContainerScreen<?> screen, FontRenderer font,
			List<PanelLine> lines, boolean recipeBookVisible) {
		int guiLeft = screen.getGuiLeft();
		int guiTop = screen.getGuiTop();
		int guiRight = guiLeft + screen.getXSize();
		int guiBottom = guiTop + screen.getYSize();
		// Example: a 427-wide screen with guiLeft 125 and xSize 176 gives guiRight 301 and
		// rightRoom 427-4-301-6 = 116. That passes the 96 minimum, so the width is min(132, 116) =
		// 116 at x 307.
		int rightRoom = rawScreen.field_230708_k_ - SCREEN_EDGE - guiRight - GUI_GAP;
		int leftRoom = guiLeft - GUI_GAP - SCREEN_EDGE;

		if (rightRoom >= MINIMUM_SIDE_WIDTH) {
			int width = Math.min(PREFERRED_SIDE_WIDTH, rightRoom);
			List<WrappedLine> wrapped = wrap(font, lines, width);
			int height = panelHeight(wrapped);
			return new PanelLayout(guiRight + GUI_GAP, clampPanelY(guiTop + 8, rawScreen.field_230709_l_, height),
					width, height, wrapped);
		}

		// The left side is only used while the recipe book is closed.
		if (!recipeBookVisible && leftRoom >= MINIMUM_SIDE_WIDTH) {
			int width = Math.min(PREFERRED_SIDE_WIDTH, leftRoom);
			List<WrappedLine> wrapped = wrap(font, lines, width);
			int height = panelHeight(wrapped);
			return new PanelLayout(guiLeft - GUI_GAP - width,
					clampPanelY(guiTop + 8, rawScreen.field_230709_l_, height), width, height, wrapped);
		}

		// Fallback width is 176 at most and never below 1, even on a screen narrower than the two
		// margins. x centres the panel on the container and then clamps it inside the screen
		// edges.
		int width = Math.min(FALLBACK_WIDTH, Math.max(1, rawScreen.field_230708_k_ - SCREEN_EDGE * 2));
		List<WrappedLine> wrapped = wrap(font, lines, width);
		int height = panelHeight(wrapped);
		int x = clamp(guiLeft + (screen.getXSize() - width) / 2, SCREEN_EDGE,
				Math.max(SCREEN_EDGE, rawScreen.field_230708_k_ - SCREEN_EDGE - width));
		int y;
		// Above the container is preferred, then below; if neither fits, the panel overlaps the
		// container near its top, clamped to the screen.
		if (guiTop - GUI_GAP - height >= SCREEN_EDGE) {
			y = guiTop - GUI_GAP - height;
		} else if (guiBottom + GUI_GAP + height <= rawScreen.field_230709_l_ - SCREEN_EDGE) {
			y = guiBottom + GUI_GAP;
		} else {
			y = clampPanelY(guiTop + 8, rawScreen.field_230709_l_, height);
		}
		return new PanelLayout(x, y, width, height, wrapped);
	}

	/**
	 * Splits each logical line into rows that fit inside the padding, with textWidth kept at least
	 * 1 for very narrow panels.
	 */
	private static List<WrappedLine> wrap(FontRenderer font, List<PanelLine> lines, int panelWidth) {
		int textWidth = Math.max(1, panelWidth - PANEL_PADDING * 2);
		List<WrappedLine> wrapped = new ArrayList<>();
		for (PanelLine line : lines) {
			List<IReorderingProcessor> rows = font.func_238425_b_(line.text, textWidth);
			if (rows.isEmpty()) {
				continue;
			}
			// Every row of a wrapped line keeps the colour of its source line.
			for (IReorderingProcessor row : rows) {
				wrapped.add(new WrappedLine(row, line.color));
			}
		}
		return wrapped;
	}

	/**
	 * Example: 5 rows give 6*2 + 5*10 = 62 pixels. An empty list still reserves one row, so the
	 * panel never collapses to padding only.
	 */
	private static int panelHeight(List<WrappedLine> lines) {
		return PANEL_PADDING * 2 + Math.max(1, lines.size()) * LINE_HEIGHT;
	}

	/**
	 * When the panel is taller than the screen allows, the maximum falls back to SCREEN_EDGE, so y
	 * becomes 4 and the panel overflows at the bottom rather than the top.
	 */
	private static int clampPanelY(int preferredY, int screenHeight, int panelHeight) {
		return clamp(preferredY, SCREEN_EDGE, Math.max(SCREEN_EDGE, screenHeight - SCREEN_EDGE - panelHeight));
	}

	private static int clamp(int value, int minimum, int maximum) {
		return MathHelper.func_76125_a(value, minimum, maximum);
	}

	/**
	 * Only the two handled screen types have a recipe book; anything else counts as closed.
	 */
	private static boolean isRecipeBookVisible(Screen screen) {
		if (screen instanceof InventoryScreen) {
			return ((InventoryScreen) screen).func_194310_f().func_191878_b();
		}
		if (screen instanceof CraftingScreen) {
			return ((CraftingScreen) screen).func_194310_f().func_191878_b();
		}
		return false;
	}

	/**
	 * Draws the accent panel first and then each row LINE_HEIGHT apart inside the padding, in the
	 * order the layout stored them.
	 */
	private static void render(MatrixStack matrixStack, FontRenderer font, PanelLayout layout, int accent) {

		// The push must pair with the pop at the end. The z offset of 500 lifts the panel above
		// the item icons already drawn on the screen.
		matrixStack.func_227860_a_();
		matrixStack.func_227861_a_(0.0D, 0.0D, 500.0D);
		// Depth testing is turned off so earlier geometry cannot hide the panel, and it is turned
		// back on afterwards for later rendering.
		RenderSystem.disableDepthTest();
		RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
		ShinobiUi.drawAccentPanel(matrixStack, layout.x, layout.y, layout.width, layout.height, accent);

		int textX = layout.x + PANEL_PADDING;
		int textY = layout.y + PANEL_PADDING;
		for (int index = 0; index < layout.lines.size(); index++) {
			WrappedLine line = layout.lines.get(index);
			font.func_238407_a_(matrixStack, line.text, textX, textY + index * LINE_HEIGHT, line.color);
		}
		RenderSystem.enableDepthTest();
		matrixStack.func_227865_b_();
	}

	/**
	 * Accent precedence: top tier first, then committed or ready as complete, then invalid, else
	 * missing. Readiness is checked before invalid input here.
	 */
	private static int starterAccentColor(StarterKatanaCrafting.Inspection inspection) {
		StarterKatanaProgression.State state = inspection.getState();
		if (!state.getTier().hasNextTier()) {
			return MAXIMUM_TEXT;
		}
		if (state.areMaterialsCommitted() || inspection.isReady()) {
			return COMPLETE_TEXT;
		}
		return inspection.hasInvalidInputs() ? INVALID_TEXT : MISSING_TEXT;
	}

	/**
	 * Same precedence as the starter accent, applied to the legendary inspection's state.
	 */
	private static int legendaryAccentColor(LegendaryWeaponCrafting.Inspection inspection) {
		LegendaryWeaponProgression.State state = inspection.getState();
		if (!state.getTier().hasNextTier()) {
			return MAXIMUM_TEXT;
		}
		if (state.areMaterialsCommitted() || inspection.isReady()) {
			return COMPLETE_TEXT;
		}
		return inspection.hasInvalidInputs() ? INVALID_TEXT : MISSING_TEXT;
	}

	/**
	 * One logical line with its colour, before wrapping to the panel width.
	 */
	private static final class PanelLine {
		private final ITextComponent text;
		private final int color;

		private PanelLine(ITextComponent text, int color) {
			this.text = text;
			this.color = color;
		}
	}

	/**
	 * One rendered row after wrapping, carrying the colour of the line it came from.
	 */
	private static final class WrappedLine {
		private final IReorderingProcessor text;
		private final int color;

		private WrappedLine(IReorderingProcessor text, int color) {
			this.text = text;
			this.color = color;
		}
	}

	/**
	 * The final position, size and rows computed by layout for a single frame's render.
	 */
	private static final class PanelLayout {
		private final int x;
		private final int y;
		private final int width;
		private final int height;
		private final List<WrappedLine> lines;

		private PanelLayout(int x, int y, int width, int height, List<WrappedLine> lines) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.lines = lines;
		}
	}
}
