package net.mcreator.iceeramen.gui.scroll;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.gui.shinobi.ShinobiFixedGuiTransform;
import net.mcreator.iceeramen.gui.shinobi.ShinobiRollRevealOverlay;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * The base of the scroll screens.
 *
 * A screen draws one frame of {@link #renderCanvas(ScrollUi)} on the design
 * canvas. The base class owns the canvas transform, the modal scrim and card,
 * the toast, the tooltip, and routing of input to the current {@link ScrollUi}.
 */
@OnlyIn(Dist.CLIENT)
public abstract class ScrollScreen extends Screen {
	protected final ScrollUi ui = new ScrollUi();
	protected ScrollCanvas canvas;

	/** Looks up a region recorded by the UI, by name prefix. */
	public int[] findRegion(String prefix) {
		return ui.findRegion(prefix);
	}
	private ScrollModal modal;
	private String toastText;
	private String toastIcon;
	private long toastAt;
	private long lastFrame;
	/** The last frame's length in milliseconds, clamped to 1..100. */
	protected long frameMs = 16;

	protected ScrollScreen(ITextComponent title) {
		super(title);
	}

	/** Draw the page and react to its widgets. One frame. */
	protected abstract void renderCanvas(ScrollUi ui);

	/**
	 * Escape lands here when no field is focused and no modal is open. The
	 * default closes the screen; screens with a destination of their own
	 * override.
	 */
	protected void onBack() {
		func_231175_as__();
	}

	// ---- modal -------------------------------------------------------------

	/** Replace any modal with the given one. */
	public void openModal(ScrollModal modal) {
		this.modal = modal;
		if (modal != null)
			modal.opened(System.currentTimeMillis());
	}

	/** Close the current modal without taking its answer. */
	public void closeModal() {
		modal = null;
	}

	public boolean hasModal() {
		return modal != null;
	}

	/** Latest toast replaces any earlier one. */
	public void toast(String icon, String text) {
		toastIcon = icon == null ? ScrollIcons.set("act_notice") : icon;
		toastText = text;
		toastAt = System.currentTimeMillis();
	}

	// ---- frame -------------------------------------------------------------

	@Override
	public void func_230430_a_(MatrixStack ms, int mouseX, int mouseY, float partialTicks) {
		long now = System.currentTimeMillis();
		frameMs = lastFrame == 0 ? 16 : Math.max(1, Math.min(100, now - lastFrame));
		lastFrame = now;

		canvas = ScrollCanvas.of(field_230706_i_);

		ms.func_227860_a_();
		canvas.apply(ms);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();

		// With a modal up, the page below is drawn but its input layer is
		// not the active one.
		ui.inputLayer(modal != null ? 1 : 0);

		// A forced mouse position, in canvas cells, overrides the real cursor.
		double mx = mouseX;
		double my = mouseY;
		if (forcedMouse != null) {
			mx = canvas.guiX(forcedMouse[0] + 0.5);
			my = canvas.guiY(forcedMouse[1] + 0.5);
		}
		ui.begin(ms, canvas, mx, my, partialTicks);
		ui.layer(0);
		renderCanvas(ui);

		if (modal != null) {
			ui.layer(1);
			ScrollKit.scrim(ms);
			ScrollModal m = modal;
			int result = m.render(ui);
			if (result != 0) {
				// Close before acting: a handler is allowed to open the next
				// modal, and must not have it closed under it.
				modal = null;
				if (result > 0 && m.onConfirm != null)
					m.onConfirm.run();
				else if (result < 0 && m.onCancel != null)
					m.onCancel.run();
			}
		}

		ui.layer(2);
		renderToast(ms, now);
		renderTooltip(ms);
		ui.end();
		ms.func_227865_b_();

		// Drawn after the canvas transform is popped, in fixed-GUI space.
		ShinobiRollRevealOverlay.renderInScreen(ms, ShinobiFixedGuiTransform.of(field_230706_i_));
	}

	private void renderToast(MatrixStack ms, long now) {
		if (toastText == null)
			return;
		long age = now - toastAt;
		if (age > 2800) {
			toastText = null;
			return;
		}
		// Slide up in four 50 ms steps, then hold.
		int slide = age < 200 ? (int) (18 - 18 * (Math.ceil(age / 50.0) / 4)) : 0;
		int maxW = 460;
		int textW = Math.min(maxW - 50, ScrollText.width(ScrollText.Face.BODY, toastText));
		List<String> lines = ScrollText.wrap(ScrollText.Face.BODY, toastText, maxW - 50);
		int w = Math.min(maxW, textW + 50);
		int h = Math.max(32, lines.size() * 10 + 14);
		int x = (960 - w) / 2;
		int y = 470 - h + slide;
		// Drop shadow, then the card.
		ScrollDraw.fill(ms, x + 3, y + 3, w, h, 0x55281408);
		ScrollKit.washi(ms, x, y, w, h);
		ScrollDraw.frame(ms, x, y, w, h, 2, ScrollPalette.INK);
		ScrollDraw.fill(ms, x + 2, y + 2, 4, h - 4, ScrollPalette.CRIMSON);
		ScrollIcons.draw(ms, canvas, toastIcon, x + 11, y + (h - 24) / 2, 24);
		int ty = y + (h - lines.size() * 10) / 2 + 1;
		for (String line : lines) {
			ScrollText.draw(ms, ScrollText.Face.BODY, line, x + 42, ty, ScrollPalette.INK);
			ty += 10;
		}
	}

	/** The one tooltip for the whole page --- widgets record, the root draws. */
	private void renderTooltip(MatrixStack ms) {
		ScrollUi.Tooltip t = ui.takeTooltip();
		if (t == null)
			return;
		int maxW = 200;
		int iconW = t.icon != null ? 22 : 0;
		List<String> body = new ArrayList<>();
		List<Integer> colours = new ArrayList<>();
		for (String logical : (t.body == null ? "" : t.body).split("\n", -1)) {
			// A leading U+0001 paints the line crimson, a leading U+0002 leaf
			// green; the marker itself is not drawn.
			int colour = ScrollPalette.INK_MUTED;
			if (!logical.isEmpty() && logical.charAt(0) == '\u0001') {
				colour = ScrollPalette.CRIMSON;
				logical = logical.substring(1);
			} else if (!logical.isEmpty() && logical.charAt(0) == '\u0002') {
				colour = ScrollPalette.LEAF;
				logical = logical.substring(1);
			}
			for (String line : ScrollText.wrap(ScrollText.Face.BODY, logical, maxW - 10 - iconW)) {
				body.add(line);
				colours.add(colour);
			}
		}
		int titleW = t.title == null ? 0 : ScrollText.width(ScrollText.Face.LABEL, t.title);
		int bodyW = 0;
		for (String line : body)
			bodyW = Math.max(bodyW, ScrollText.width(ScrollText.Face.BODY, line));
		int w = Math.min(maxW, Math.max(titleW, bodyW) + 10 + iconW);
		int h = (t.title != null ? 14 : 0) + body.size() * 10 + 8;
		int x = ui.mouseX + 10;
		int y = ui.mouseY + 10;
		if (x + w > 956)
			x = ui.mouseX - w - 6;
		if (y + h > 536)
			y = ui.mouseY - h - 6;
		// Drop shadow, wash and frame.
		ScrollDraw.fill(ms, x + 2, y + 2, w, h, 0x55281408);
		ScrollKit.washi(ms, x, y, w, h);
		ScrollDraw.frame(ms, x, y, w, h, 1, ScrollPalette.INK);
		if (t.icon != null)
			ScrollIcons.draw(ms, canvas, t.icon, x + 4, y + 4, 18);
		int ty = y + 4;
		if (t.title != null) {
			ScrollText.draw(ms, ScrollText.Face.LABEL, ScrollText.fit(ScrollText.Face.LABEL, t.title, w - 10 - iconW),
					x + 5 + iconW, ty, ScrollPalette.INK);
			ty += 14;
		}
		for (int i = 0; i < body.size(); i++) {
			ScrollText.draw(ms, ScrollText.Face.BODY, body.get(i), x + 5 + iconW, ty, colours.get(i));
			ty += 10;
		}
	}

	@Override
	public void func_230446_a_(MatrixStack ms) {
		// The canvas is the background.
	}

	// These screens do not pause the game.
	@Override
	public boolean func_231177_au__() {
		return false;
	}

	// ---- input -------------------------------------------------------------

	@Override
	public boolean func_231044_a_(double mouseX, double mouseY, int button) {
		ui.onPress(mouseX, mouseY, button, func_231173_s_());
		return true;
	}

	@Override
	public boolean func_231048_c_(double mouseX, double mouseY, int button) {
		ui.onRelease(mouseX, mouseY, button);
		return true;
	}

	@Override
	public boolean func_231045_a_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		ui.onDrag(dragX, dragY);
		return true;
	}

	@Override
	public boolean func_231043_a_(double mouseX, double mouseY, double delta) {
		return ui.onWheel(mouseX, mouseY, delta);
	}

	@Override
	public boolean func_231046_a_(int keyCode, int scanCode, int modifiers) {
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			// One level at a time: field, then card, then page.
			if (ui.focusId() != null)
				ui.focus(null);
			else if (modal != null) {
				ScrollModal m = modal;
				modal = null;
				if (m.onCancel != null)
					m.onCancel.run();
			} else
				onBack();
			return true;
		}
		ui.onKey(keyCode, modifiers);
		return true;
	}

	@Override
	public boolean func_223281_a_(int keyCode, int scanCode, int modifiers) {
		ui.onKeyRelease(keyCode);
		return true;
	}

	@Override
	public boolean func_231042_a_(char codePoint, int modifiers) {
		ui.onChar(codePoint);
		return true;
	}

	@Override
	public boolean func_231178_ax__() {
		return false;
	}

	// ---- capture -----------------------------------------------------------

	/** Forced mouse position in canvas cells; null uses the real cursor. */
	public static int[] forcedMouse;
}
