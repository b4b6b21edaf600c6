/*
 * Runs on the client after each inventory or crafting-table screen draws, reading the crafting
 * grid and laying a status panel beside the container. The grid stacks go first to the
 * legendary-weapon inspection and, only if it finds no weapon, to the starter-katana inspection.
 * The chosen inspection becomes colored text lines (tier change, materials, kill progress,
 * readiness) plus an accent color. Those lines are then wrapped to a width picked by the layout
 * step, and render draws the framed box and text. Everything is recomputed per frame and no state
 * is kept between draws.
 */
package net.mcreator.iceeramen.client.gui;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponCrafting;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponProgression;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponRegistry;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponTier;
import net.mcreator.iceeramen.systems.weapons.StarterKatanaCrafting;
import net.mcreator.iceeramen.systems.weapons.StarterKatanaProgression;
import net.mcreator.iceeramen.systems.weapons.StarterKatanaTier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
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

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class WeaponUpgradeCraftingPanel {
	/**
	 * Pixel spacing in screen coordinates: SCREEN_EDGE is the margin kept from the window border,
	 * GUI_GAP the space between the container and the panel, and LINE_HEIGHT the vertical step per
	 * wrapped row.
	 */
	private static final int SCREEN_EDGE = 4;
	private static final int GUI_GAP = 6;
	private static final int PANEL_PADDING = 6;
	private static final int LINE_HEIGHT = 10;
	/**
	 * A side placement is only used when at least MINIMUM_SIDE_WIDTH is free there, and it is
	 * capped at PREFERRED_SIDE_WIDTH; FALLBACK_WIDTH caps the panel when it goes above or below
	 * the container instead.
	 */
	private static final int PREFERRED_SIDE_WIDTH = 132;
	private static final int MINIMUM_SIDE_WIDTH = 96;
	private static final int FALLBACK_WIDTH = 176;
	/**
	 * Colors are ARGB with the high byte as alpha, so the shadow and inner fill are partly
	 * transparent.
	 */
	private static final int PANEL_SHADOW = 0x78000000;
	private static final int PANEL_BORDER = 0xE0B88942;
	private static final int PANEL_BACKGROUND = 0xEE10151D;
	private static final int PANEL_INNER = 0xB816202B;
	/**
	 * The text colors double as accent strip colors chosen by the two accent methods at the end of
	 * the class.
	 */
	private static final int HEADER_TEXT = 0xFFF1CF86;
	private static final int NORMAL_TEXT = 0xFFE9E4D8;
	private static final int MUTED_TEXT = 0xFFA9B1BA;
	private static final int COMPLETE_TEXT = 0xFF72D889;
	private static final int MISSING_TEXT = 0xFFFFB85C;
	private static final int INVALID_TEXT = 0xFFFF6D73;
	private static final int MAXIMUM_TEXT = 0xFF65D9ED;

	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private WeaponUpgradeCraftingPanel() {
	}

	@SubscribeEvent
	public static void onScreenDrawn(GuiScreenEvent.DrawScreenEvent.Post event) {
		// Only these two screens are handled; both are ContainerScreen subclasses, which the cast
		// below relies on.
		Screen rawScreen = event.getGui();
		if (!(rawScreen instanceof InventoryScreen) && !(rawScreen instanceof CraftingScreen))
			return;

		ContainerScreen<?> screen = (ContainerScreen<?>) rawScreen;
		// An empty list means the container was missing or had too few slots, so nothing is drawn.
		List<ItemStack> gridStacks = craftingGrid(screen, rawScreen);
		if (gridStacks.isEmpty())
			return;

		List<PanelLine> lines;
		int accent;
		// Legendary inspection wins: a grid it recognises never shows the starter panel.
		LegendaryWeaponCrafting.Inspection legendary = LegendaryWeaponCrafting.inspect(gridStacks);
		if (legendary.hasWeapon()) {
			lines = legendaryPanelLines(legendary);
			accent = legendaryAccentColor(legendary);
		} else {
			StarterKatanaCrafting.Inspection starter = StarterKatanaCrafting.inspect(gridStacks);
			if (!starter.hasKatana())
				return;

			lines = starterPanelLines(starter);
			accent = starterAccentColor(starter);
		}
		// legendaryPanelLines returns no lines when the inspection has no definition, which ends
		// the draw here.
		if (lines.isEmpty())
			return;

		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71466_p == null)
			return;

		// Layout needs the font because wrapping decides the panel height.
		PanelLayout layout = layout(rawScreen, screen, minecraft.field_71466_p, lines, isRecipeBookVisible(rawScreen));
		render(event.getMatrixStack(), minecraft.field_71466_p, layout, accent);
	}

	private static List<ItemStack> craftingGrid(ContainerScreen<?> screen, Screen rawScreen) {
		// The player inventory has a 2x2 grid (4 inputs) and the crafting table a 3x3 grid (9
		// inputs).
		int inputCount = rawScreen instanceof InventoryScreen ? 4 : 9;
		Container container = screen.func_212873_a_();
		// The container must hold more than inputCount slots so that slots 1 through inputCount
		// all exist.
		if (container != null && container.field_75151_b.size() > inputCount) {
			List<ItemStack> stacks = new ArrayList<>(inputCount);
			// Slot 0 holds the crafting result; the grid inputs follow it.
			for (int slot = 1; slot <= inputCount; slot++)
				stacks.add(container.func_75139_a(slot).func_75211_c());
			return stacks;
		}
		return Collections.emptyList();
	}

	/**
	 * Builds one of three shapes: at maximum tier, a tier line and a maximum notice; with
	 * materials committed, a transition header, a committed notice and kill progress; otherwise
	 * the header, one line per material, a status line and a confirm hint.
	 */
	private static List<PanelLine> starterPanelLines(StarterKatanaCrafting.Inspection inspection) {
		List<PanelLine> lines = new ArrayList<>();
		StarterKatanaProgression.State state = inspection.getState();
		StarterKatanaTier tier = state.getTier();

		if (!tier.hasNextTier()) {
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.current_tier",
					tier.getRomanNumeral()), HEADER_TEXT));
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.maximum"),
					MAXIMUM_TEXT));
			return lines;
		}

		lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.transition",
				tier.getRomanNumeral(), tier.getNextTier().getRomanNumeral()), HEADER_TEXT));
		if (state.areMaterialsCommitted()) {
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.committed"),
					COMPLETE_TEXT));
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.kills",
					state.getStageKills(), tier.getKillRequirement()), NORMAL_TEXT));
			return lines;
		}

		for (StarterKatanaTier.MaterialRequirement requirement : tier.getMaterialRequirements()) {
			int present = inspection.getMaterialCount(requirement.getItemId());
			lines.add(new PanelLine(new TranslationTextComponent(
					"gui.iceeramen.starter_katana_upgrade.material", new TranslationTextComponent(requirement.getTranslationKey()),
					present, requirement.getCount()), present >= requirement.getCount() ? COMPLETE_TEXT : MISSING_TEXT));
		}
		// Status precedence is invalid over ready over locked, so stray items override a complete
		// recipe.
		if (inspection.hasInvalidInputs())
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.invalid"),
					INVALID_TEXT));
		else if (inspection.isReady())
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.ready"),
					COMPLETE_TEXT));
		else
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.locked"),
					MISSING_TEXT));

		lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.starter_katana_upgrade.confirm"),
				MUTED_TEXT));
		return lines;
	}

	/**
	 * Mirrors the starter layout but puts the weapon's name first, adds a damage bonus line after
	 * the tier line in every non-empty result, and adds a muted kill requirement line after the
	 * materials.
	 */
	private static List<PanelLine> legendaryPanelLines(LegendaryWeaponCrafting.Inspection inspection) {
		List<PanelLine> lines = new ArrayList<>();
		LegendaryWeaponRegistry.Definition definition = inspection.getDefinition();
		// Without a definition there are no requirements to list, so an empty list is returned.
		if (definition == null)
			return lines;

		LegendaryWeaponProgression.State state = inspection.getState();
		LegendaryWeaponTier tier = state.getTier();
		lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.weapon",
				inspection.getWeapon().func_200301_q()), HEADER_TEXT));

		if (!tier.hasNextTier()) {
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.current_tier",
					tier.getRomanNumeral()), NORMAL_TEXT));
			lines.add(legendaryDamageBonusLine(tier));
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.maximum"),
					MAXIMUM_TEXT));
			return lines;
		}

		lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.transition",
				tier.getRomanNumeral(), tier.getNextTier().getRomanNumeral()), NORMAL_TEXT));
		lines.add(legendaryDamageBonusLine(tier));
		if (state.areMaterialsCommitted()) {
			lines.add(new PanelLine(
					new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.committed"), COMPLETE_TEXT));
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.kills",
					state.getStageKills(), tier.getKillRequirement()), NORMAL_TEXT));
			return lines;
		}

		// Requirements come from the weapon's definition for its current tier, not from the tier
		// itself.
		for (LegendaryWeaponRegistry.MaterialRequirement requirement : definition.getRequirements(tier)) {
			int present = inspection.getMaterialCount(requirement.getItemId());
			lines.add(new PanelLine(new TranslationTextComponent(
					"gui.iceeramen.legendary_weapon_upgrade.material",
					new TranslationTextComponent(requirement.getTranslationKey()), present, requirement.getCount()),
					present >= requirement.getCount() ? COMPLETE_TEXT : MISSING_TEXT));
		}
		lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.kill_requirement",
				tier.getKillRequirement()), MUTED_TEXT));

		if (inspection.hasInvalidInputs())
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.invalid"),
					INVALID_TEXT));
		else if (inspection.isReady())
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.ready"),
					COMPLETE_TEXT));
		else
			lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.locked"),
					MISSING_TEXT));

		lines.add(new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.confirm"),
				MUTED_TEXT));
		return lines;
	}

	/**
	 * Shows the bonus for the current tier, not the next one.
	 */
	private static PanelLine legendaryDamageBonusLine(LegendaryWeaponTier tier) {
		return new PanelLine(new TranslationTextComponent("gui.iceeramen.legendary_weapon_upgrade.damage_bonus",
				LegendaryWeaponProgression.damageBonusPercent(tier)), NORMAL_TEXT);
	}

	private static PanelLayout layout(Screen rawScreen, ContainerScreen<?> screen, FontRenderer font,
			List<PanelLine> lines, boolean recipeBookVisible) {
		int guiLeft = screen.getGuiLeft();
		int guiTop = screen.getGuiTop();
		int guiRight = guiLeft + screen.getXSize();
		int guiBottom = guiTop + screen.getYSize();

		// Example: screen width 427, guiLeft 125, xSize 176 gives guiRight 301 and rightRoom
		// 427-4-301-6 = 116, which is at least 96, so the panel is 116 wide at x 307.
		int rightRoom = rawScreen.field_230708_k_ - SCREEN_EDGE - guiRight - GUI_GAP;
		int leftRoom = guiLeft - GUI_GAP - SCREEN_EDGE;
		if (rightRoom >= MINIMUM_SIDE_WIDTH) {
			int width = Math.min(PREFERRED_SIDE_WIDTH, rightRoom);
			List<WrappedLine> wrapped = wrap(font, lines, width);
			int height = panelHeight(wrapped);
			// Side panels start 8 pixels below the container top, then are pulled back on screen
			// vertically.
			return new PanelLayout(guiRight + GUI_GAP, clampPanelY(guiTop + 8, rawScreen.field_230709_l_, height),
					width, height, wrapped);
		}
		// The left side is only tried when the recipe book is not showing; with the figures above,
		// leftRoom would be 125-6-4 = 115.
		if (!recipeBookVisible && leftRoom >= MINIMUM_SIDE_WIDTH) {
			int width = Math.min(PREFERRED_SIDE_WIDTH, leftRoom);
			List<WrappedLine> wrapped = wrap(font, lines, width);
			int height = panelHeight(wrapped);
			return new PanelLayout(guiLeft - GUI_GAP - width,
					clampPanelY(guiTop + 8, rawScreen.field_230709_l_, height), width, height, wrapped);
		}

		// Fallback width is 176 or the screen width minus both margins, whichever is smaller, and
		// never below 1.
		int width = Math.min(FALLBACK_WIDTH, Math.max(1, rawScreen.field_230708_k_ - SCREEN_EDGE * 2));
		List<WrappedLine> wrapped = wrap(font, lines, width);
		int height = panelHeight(wrapped);
		// Centers the panel under the container horizontally, then keeps it between the left
		// margin and the right margin.
		int x = clamp(guiLeft + (screen.getXSize() - width) / 2, SCREEN_EDGE,
				Math.max(SCREEN_EDGE, rawScreen.field_230708_k_ - SCREEN_EDGE - width));
		int y;
		// Prefers the space above the container, then below it, and only if neither fits lets the
		// panel overlap the container.
		if (guiTop - GUI_GAP - height >= SCREEN_EDGE)
			y = guiTop - GUI_GAP - height;
		else if (guiBottom + GUI_GAP + height <= rawScreen.field_230709_l_ - SCREEN_EDGE)
			y = guiBottom + GUI_GAP;
		else
			y = clampPanelY(guiTop + 8, rawScreen.field_230709_l_, height);
		return new PanelLayout(x, y, width, height, wrapped);
	}

	private static List<WrappedLine> wrap(FontRenderer font, List<PanelLine> lines, int panelWidth) {
		// Padding is removed on both sides; a panel width of 12 or less still leaves a text width
		// of 1.
		int textWidth = Math.max(1, panelWidth - PANEL_PADDING * 2);
		List<WrappedLine> wrapped = new ArrayList<>();
		for (PanelLine line : lines) {
			// One logical line may split into several rows, each keeping the source line's color;
			// lines yielding no rows are dropped.
			List<IReorderingProcessor> rows = font.func_238425_b_(line.text, textWidth);
			if (rows.isEmpty())
				continue;
			for (IReorderingProcessor row : rows)
				wrapped.add(new WrappedLine(row, line.color));
		}
		return wrapped;
	}

	private static int panelHeight(List<WrappedLine> lines) {
		// Example: 5 rows give 12 + 50 = 62 pixels; an empty list still reserves one row.
		return PANEL_PADDING * 2 + Math.max(1, lines.size()) * LINE_HEIGHT;
	}

	private static int clampPanelY(int preferredY, int screenHeight, int panelHeight) {
		// The upper bound never drops below SCREEN_EDGE, so a panel taller than the screen is
		// pinned at the top margin; with height 240 and a 62-pixel panel, y is kept between 4 and
		// 174.
		return clamp(preferredY, SCREEN_EDGE, Math.max(SCREEN_EDGE, screenHeight - SCREEN_EDGE - panelHeight));
	}

	private static int clamp(int value, int minimum, int maximum) {
		return MathHelper.func_76125_a(value, minimum, maximum);
	}

	/**
	 * Screens other than the two handled kinds report no recipe book.
	 */
	private static boolean isRecipeBookVisible(Screen screen) {
		if (screen instanceof InventoryScreen)
			return ((InventoryScreen) screen).func_194310_f().func_191878_b();
		if (screen instanceof CraftingScreen)
			return ((CraftingScreen) screen).func_194310_f().func_191878_b();
		return false;
	}

	private static void render(MatrixStack matrixStack, FontRenderer font, PanelLayout layout, int accent) {
		// The matrix calls here and at the end pair up around all drawing, and depth testing is
		// turned off only for this span.
		matrixStack.func_227860_a_();
		matrixStack.func_227861_a_(0.0D, 0.0D, 500.0D);
		RenderSystem.disableDepthTest();
		RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);

		// Rectangles go back to front: a shadow offset 2 pixels down and right, the full border, a
		// background inset by 1, and an inner fill inset by 3 that leaves a 2-pixel ring of
		// background inside the border.
		AbstractGui.func_238467_a_(matrixStack, layout.x + 2, layout.y + 2, layout.x + layout.width + 2,
				layout.y + layout.height + 2, PANEL_SHADOW);
		AbstractGui.func_238467_a_(matrixStack, layout.x, layout.y, layout.x + layout.width,
				layout.y + layout.height, PANEL_BORDER);
		AbstractGui.func_238467_a_(matrixStack, layout.x + 1, layout.y + 1, layout.x + layout.width - 1,
				layout.y + layout.height - 1, PANEL_BACKGROUND);
		AbstractGui.func_238467_a_(matrixStack, layout.x + 3, layout.y + 3, layout.x + layout.width - 3,
				layout.y + layout.height - 3, PANEL_INNER);
		// The accent strip is 2 pixels wide, covering the ring on the left edge.
		AbstractGui.func_238467_a_(matrixStack, layout.x + 1, layout.y + 1, layout.x + 3,
				layout.y + layout.height - 1, accent);

		int textX = layout.x + PANEL_PADDING;
		int textY = layout.y + PANEL_PADDING;
		// Row index times LINE_HEIGHT matches the row count used by panelHeight, so the text fits
		// the box.
		for (int index = 0; index < layout.lines.size(); index++) {
			WrappedLine line = layout.lines.get(index);
			font.func_238407_a_(matrixStack, line.text, textX, textY + index * LINE_HEIGHT, line.color);
		}

		RenderSystem.enableDepthTest();
		matrixStack.func_227865_b_();
	}

	/**
	 * Maximum tier is cyan; committed or ready is green even when invalid inputs are present;
	 * otherwise red for invalid and orange for missing.
	 */
	private static int starterAccentColor(StarterKatanaCrafting.Inspection inspection) {
		StarterKatanaProgression.State state = inspection.getState();
		if (!state.getTier().hasNextTier())
			return MAXIMUM_TEXT;
		if (state.areMaterialsCommitted() || inspection.isReady())
			return COMPLETE_TEXT;
		return inspection.hasInvalidInputs() ? INVALID_TEXT : MISSING_TEXT;
	}

	/**
	 * Same rules as the starter accent, applied to the legendary state.
	 */
	private static int legendaryAccentColor(LegendaryWeaponCrafting.Inspection inspection) {
		LegendaryWeaponProgression.State state = inspection.getState();
		if (!state.getTier().hasNextTier())
			return MAXIMUM_TEXT;
		if (state.areMaterialsCommitted() || inspection.isReady())
			return COMPLETE_TEXT;
		return inspection.hasInvalidInputs() ? INVALID_TEXT : MISSING_TEXT;
	}

	/**
	 * One message before wrapping, with its text color.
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
	 * A single wrapped row ready for drawing, carrying its source line's color.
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
	 * Final placement in screen pixels; height already includes padding and matches the rows held.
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
