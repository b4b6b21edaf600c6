/*
 * Shows a client-only modal screen where the player picks one of five villages, sends the choice
 * to the server once, and then closes. Layout uses a fixed 1024×512 design space: the panel and
 * buttons are placed in design coordinates, and ShinobiFixedGuiTransform maps mouse input into
 * that space and scales drawing to the window. rebuildButtons and renderVillageGrid compute the
 * same grid independently, so their constants must stay in step. The submitted flag ties choose,
 * rebuildButtons and the button state together, so only one packet is sent.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.integration.VillageSelectionNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public class VillageSelectionScreen extends Screen {
	/**
	 * Array order fixes each button's grid cell (column index % 3, row index / 3), so Sand, Leaf
	 * and Mist fill the first row and Cloud and Stone the second. The name is both the button
	 * label and the packet payload, and accent colours the button and its glow border.
	 */
	private static final VillageOption[] VILLAGES = {new VillageOption("Sand", 0xFFE8C100), new VillageOption("Leaf", 0xFF34BA48),
			new VillageOption("Mist", 0xFFAEE8FF), new VillageOption("Cloud", 0xFFE86800), new VillageOption("Stone", 0xFFB9A68A)};

	/**
	 * Set once by choose and never cleared; while true, rebuilt buttons are inactive and further
	 * clicks are ignored.
	 */
	private boolean submitted;
	/**
	 * An empty string means no status line is drawn.
	 */
	private String status = "";

	public VillageSelectionScreen() {
		super(new StringTextComponent("Choose Village"));
	}

	@Override
	protected void func_231160_c_() {
		// Buttons are positioned from fixed design-space panel values, not from the window size.
		rebuildButtons();
	}

	@Override
	public boolean func_231177_au__() {
		return false;
	}

	@Override
	public boolean func_231046_a_(int keyCode, int scanCode, int modifiers) {
		// Swallow escape so the selection cannot be skipped
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			// Returning true marks the key as handled, so the base class never acts on Escape.
			return true;
		}
		return super.func_231046_a_(keyCode, scanCode, modifiers);
	}

	@Override
	public void func_230430_a_(MatrixStack ms, int mouseX, int mouseY, float partialTicks) {
		ShinobiFixedGuiTransform transform = fixedTransform();
		// The mouse is converted into design space so that the hover checks in super line up with
		// buttons laid out in design coordinates.
		int designMouseX = (int) Math.round(transform.designX(mouseX));
		int designMouseY = (int) Math.round(transform.designY(mouseY));

		func_230446_a_(ms);
		// The overlay is drawn before the transform is pushed, so it covers the full screen in
		// real pixels; alpha 0xB4 dims the background.
		func_238467_a_(ms, 0, 0, field_230708_k_, field_230709_l_, 0xB4000000);

		// Push and pop bracket everything drawn in design space; they must stay paired or later
		// rendering inherits the scale.
		ms.func_227860_a_();
		transform.apply(ms);
		int panelX = panelX();
		int panelY = panelY();
		int panelW = panelW();
		int panelH = panelH();

		ShinobiUi.drawPanel(ms, panelX, panelY, panelW, panelH, 0xFF38B6FF);
		ShinobiUi.drawThickBorder(ms, panelX, panelY, panelW, panelH, 0xDD38B6FF, 3);
		renderHeader(ms, panelX, panelY, panelW);
		renderVillageGrid(ms, panelX, panelY, panelW);
		if (!status.isEmpty()) {
			// The line sits 34 above the panel bottom: 104 + 304 - 34 = 374 in design space.
			ShinobiUi.drawCentered(ms, status, panelX + panelW / 2, panelY + panelH - 34, 0xFFE8C100);
		}

		super.func_230430_a_(ms, designMouseX, designMouseY, partialTicks);
		ms.func_227865_b_();
	}

	@Override
	public boolean func_231044_a_(double mouseX, double mouseY, int button) {
		ShinobiFixedGuiTransform transform = fixedTransform();
		// Clicks get the same mapping as rendering; without it, clicks would miss buttons whenever
		// the window differs from the design size.
		return super.func_231044_a_(transform.designX(mouseX), transform.designY(mouseY), button);
	}

	@Override
	public boolean func_231048_c_(double mouseX, double mouseY, int button) {
		ShinobiFixedGuiTransform transform = fixedTransform();
		return super.func_231048_c_(transform.designX(mouseX), transform.designY(mouseY), button);
	}

	private void rebuildButtons() {
		// Both lists are cleared first, so repeated rebuilds replace the buttons instead of
		// stacking duplicates.
		this.field_230710_m_.clear();
		this.field_230705_e_.clear();
		int buttonW = 176;
		int buttonH = 38;
		int gapX = 16;
		int gapY = 18;
		// Worked example: gridW = 176*3 + 16*2 = 560, startX = 172 + (680 - 560) / 2 = 232, startY
		// = 104 + 152 = 256. Stone (index 4) lands at column 1, row 1, which is x 424, y 312.
		int gridW = buttonW * 3 + gapX * 2;
		int startX = panelX() + (panelW() - gridW) / 2;
		int startY = panelY() + 152;
		for (int index = 0; index < VILLAGES.length; index++) {
			VillageOption village = VILLAGES[index];
			int col = index % 3;
			int row = index / 3;
			ShinobiButton button = new ShinobiButton(startX + col * (buttonW + gapX), startY + row * (buttonH + gapY), buttonW, buttonH,
					new StringTextComponent(village.name), b -> choose(village.name), village.accent);
			// After a submission every rebuilt button is inactive.
			button.field_230693_o_ = !submitted;
			this.func_230480_a_(button);
		}
	}

	private void choose(String village) {
		// Guards against a second click landing before the screen closes.
		if (submitted)
			return;
		submitted = true;
		status = "Submitting " + village + " village...";
		// Buttons are rebuilt as inactive before the packet is sent.
		rebuildButtons();
		IceeramenMod.PACKET_HANDLER.sendToServer(new VillageSelectionNetwork.ChooseVillageC2SPacket(village));
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft != null) {
			// Passing null to this client method closes the current screen.
			minecraft.func_147108_a(null);
		}
	}

	private void renderHeader(MatrixStack ms, int panelX, int panelY, int panelW) {
		int centerX = panelX + panelW / 2;
		ShinobiUi.drawCentered(ms, "ICEERAMEN EVOLUTION", centerX, panelY + 31, 0xFFE8C100);
		ShinobiUi.drawCentered(ms, "Welcome to the IceeRamen Evolution server.", centerX, panelY + 67, 0xFFF3E2B7);
		ShinobiUi.drawCentered(ms, "Choose a village below.", centerX, panelY + 91, 0xFFECECEC);
		ShinobiUi.drawSoftPanel(ms, panelX + 42, panelY + 116, panelW - 84, 2);
	}

	private void renderVillageGrid(MatrixStack ms, int panelX, int panelY, int panelW) {
		int buttonW = 176;
		int gapX = 16;
		int gridW = buttonW * 3 + gapX * 2;
		int startX = panelX + (panelW - gridW) / 2;
		int startY = panelY + 152;
		for (int index = 0; index < VILLAGES.length; index++) {
			VillageOption village = VILLAGES[index];
			int col = index % 3;
			int row = index / 3;
			int x = startX + col * (buttonW + gapX);
			// Row step 56 equals buttonH 38 + gapY 18, and border height 40 is buttonH plus 2, so
			// each border wraps its button by one pixel; change these together with
			// rebuildButtons.
			int y = startY + row * 56;
			ShinobiUi.drawGlowBorder(ms, x - 1, y - 1, buttonW + 2, 40, village.accent, 1);
		}
	}

	private int panelW() {
		return 680;
	}

	private int panelH() {
		return 304;
	}

	/**
	 * (1024 - 680) / 2 = 172; panelY below gives (512 - 304) / 2 = 104, centring the panel in
	 * design space.
	 */
	private int panelX() {
		return (1024 - panelW()) / 2;
	}

	private int panelY() {
		return (512 - panelH()) / 2;
	}

	private ShinobiFixedGuiTransform fixedTransform() {
		// A new transform is built on every call; nothing is cached between frames or clicks.
		return ShinobiFixedGuiTransform.of(field_230706_i_);
	}

	/**
	 * Immutable label and colour pair for one grid entry.
	 */
	private static final class VillageOption {
		private final String name;
		private final int accent;

		private VillageOption(String name, int accent) {
			this.name = name;
			this.accent = accent;
		}
	}
}
