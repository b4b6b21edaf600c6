/*
 * Modal village picker driven by a context compound from the server. "Allowed" filters the fixed
 * village list, "Selectable" enables the buttons, and "Forced" adds a Disconnect button and
 * changes the header. "Token" is sent back with the choice. Clicking a village locks every button
 * through submitted until failed re-enables them with a notice. Everything is laid out in a 1024
 * by 512 design space. Mouse positions are converted into that space before widgets see them.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.integration.VillageSelectionNetwork;
import net.minecraft.client.gui.screen.MainMenuScreen;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.glfw.GLFW;

/**
 * Fixed-design village picker built from the server-provided context.
 * The panel is drawn in design coordinates through a fixed GUI transform, so its layout stays
 * stable across Minecraft GUI scales.
 */
@OnlyIn(Dist.CLIENT)
public class VillageSelectionScreen extends Screen {
	/**
	 * Order here sets grid order; only names listed in Allowed are shown.
	 */
	private static final VillageOption[] VILLAGES = {
			new VillageOption("Sand", 0xFFE8C100),
			new VillageOption("Leaf", 0xFF34BA48),
			new VillageOption("Mist", 0xFFAEE8FF),
			new VillageOption("Cloud", 0xFFE86800),
			new VillageOption("Stone", 0xFFB9A68A)
	};
	/**
	 * True from the moment a choice is sent until failed runs, blocking repeat submissions.
	 */
	private boolean submitted;
	private String status = "";
	private CompoundNBT context;
	private VillageOption[] options;

	public VillageSelectionScreen(CompoundNBT context) {
		super(new StringTextComponent("Choose Village"));
		// Works on a copy, so failed changing Selectable never touches the caller's compound.
		this.context = context.func_74737_b();
		updateOptions();
	}

	public UUID token() {
		return this.context.func_186857_a("Token");
	}

	public void updateContext(CompoundNBT context) {
		this.context = context.func_74737_b();
		updateOptions();
		// Before the screen is initialised, the init hook builds the buttons instead.
		if (this.field_230706_i_ != null)
			rebuildButtons();
	}

	public void failed(String notice) {
		this.submitted = false;
		// Forces Selectable on so the rebuilt buttons are clickable again next to the notice.
		this.context.func_74757_a("Selectable", true);
		this.status = notice;
		rebuildButtons();
	}

	private void updateOptions() {
		Set<String> allowed = new HashSet<>();
		// Tag type 8 reads a list of strings. Names that match no known village are ignored, and
		// duplicates collapse in the set.
		ListNBT names = this.context.func_150295_c("Allowed", 8);
		for (int i = 0; i < names.size(); i++)
			allowed.add(names.func_150307_f(i));
		this.options = Arrays.stream(VILLAGES).filter(v -> allowed.contains(v.name)).toArray(VillageOption[]::new);
	}

	@Override
	public void func_231164_f_() {
	}

	@Override
	public void func_231175_as__() {
	}

	@Override
	public boolean func_231178_ax__() {
		return false;
	}

	@Override
	protected void func_231160_c_() {
		rebuildButtons();
	}

	@Override
	public boolean func_231177_au__() {
		return false;
	}

	@Override
	public boolean func_231046_a_(int keyCode, int scanCode, int modifiers) {
		// Escape is swallowed, so the keyboard cannot dismiss the picker.
		if (keyCode == GLFW.GLFW_KEY_ESCAPE)
			return true;
		return super.func_231046_a_(keyCode, scanCode, modifiers);
	}

	@Override
	public void func_230430_a_(MatrixStack ms, int mouseX, int mouseY, float partialTicks) {
		ShinobiFixedGuiTransform transform = fixedTransform();
		int designMouseX = (int) Math.round(transform.designX(mouseX));
		int designMouseY = (int) Math.round(transform.designY(mouseY));
		this.func_230446_a_(ms);
		// The dim backdrop is drawn in real screen coordinates before the design transform is
		// pushed.
		this.func_238467_a_(ms, 0, 0, this.field_230708_k_, this.field_230709_l_, 0xB4000000);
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
		if (!this.status.isEmpty())
			ShinobiUi.drawCenteredFitted(ms, this.status, panelX + panelW / 2, panelY + panelH - 34, panelW - 60, 0.62F, 0.36F, 0xFFE8C100);
		// Buttons are rendered inside the transform with design-space mouse coordinates so hover
		// matches their layout.
		super.func_230430_a_(ms, designMouseX, designMouseY, partialTicks);
		ms.func_227865_b_();
	}

	@Override
	public boolean func_231044_a_(double mouseX, double mouseY, int button) {
		ShinobiFixedGuiTransform transform = fixedTransform();
		// Clicks are mapped to design space so hit tests match buttons placed in design
		// coordinates.
		return super.func_231044_a_(transform.designX(mouseX), transform.designY(mouseY), button);
	}

	@Override
	public boolean func_231048_c_(double mouseX, double mouseY, int button) {
		ShinobiFixedGuiTransform transform = fixedTransform();
		return super.func_231048_c_(transform.designX(mouseX), transform.designY(mouseY), button);
	}

	private void rebuildButtons() {
		// Both widget lists are cleared so a rebuild never leaves duplicate or stale buttons.
		this.field_230710_m_.clear();
		this.field_230705_e_.clear();
		if (this.context.func_74767_n("Forced"))
			func_230480_a_(new ShinobiButton(panelX() + panelW() - 125, panelY() + 14, 108, 22,
					new StringTextComponent("Disconnect"), ignored -> {
						// The disconnect sequence runs on the world, then the client, and finally
						// returns to the main menu.
						this.field_230706_i_.field_71441_e.func_72882_A();
						this.field_230706_i_.func_213254_o();
						this.field_230706_i_.func_147108_a(new MainMenuScreen());
					}));
		int buttonW = 176;
		int buttonH = 38;
		int gapX = 16;
		int gapY = 18;
		// Three columns, 176*3+16*2 = 560 wide. With the panel at x 172, width 680 and y 104, the
		// grid starts at x 232, y 256.
		int gridW = buttonW * 3 + gapX * 2;
		int startX = panelX() + (panelW() - gridW) / 2;
		int startY = panelY() + 152;
		for (int index = 0; index < this.options.length; index++) {
			VillageOption village = this.options[index];
			int col = index % 3;
			int row = index / 3;
			ShinobiButton button = new ShinobiButton(startX + col * (buttonW + gapX), startY + row * (buttonH + gapY),
					buttonW, buttonH, new StringTextComponent(village.name),
					b -> choose(village.name), village.accent);
			// Enabled only when nothing is pending and the server allows selection.
			button.field_230693_o_ = !this.submitted && this.context.func_74767_n("Selectable");
			func_230480_a_(button);
		}
	}

	private void choose(String village) {
		if (this.submitted)
			return;
		// Locks and rebuilds before sending, so the buttons are already disabled while the packet
		// is in flight.
		this.submitted = true;
		this.status = "Submitting " + village + " village...";
		rebuildButtons();
		IceeramenMod.PACKET_HANDLER.sendToServer(new VillageSelectionNetwork.ChooseVillageC2SPacket(village, token()));
	}

	private void renderHeader(MatrixStack ms, int panelX, int panelY, int panelW) {
		int centerX = panelX + panelW / 2;
		ShinobiUi.drawCentered(ms, "ICEERAMEN EVOLUTION", centerX, panelY + 31, 0xFFE8C100);
		ShinobiUi.drawCentered(ms, this.context.func_74767_n("Forced")
				? "You were removed from " + this.context.func_74779_i("Former") + "."
				: "Welcome to the IceeRamen Evolution server.", centerX, panelY + 67, 0xFFF3E2B7);
		ShinobiUi.drawCentered(ms, this.context.func_74767_n("Forced")
				? "Choose another village to continue."
				: "Choose a village below.", centerX, panelY + 91, 0xFFECECEC);
		ShinobiUi.drawSoftPanel(ms, panelX + 42, panelY + 116, panelW - 84, 2);
	}

	/**
	 * Mirrors the button grid from rebuildButtons, with a 56 row step (38 + 18) and a 40 high
	 * border (38 + 2). Both must change together.
	 */
	private void renderVillageGrid(MatrixStack ms, int panelX, int panelY, int panelW) {
		int buttonW = 176;
		int gapX = 16;
		int gridW = buttonW * 3 + gapX * 2;
		int startX = panelX + (panelW - gridW) / 2;
		int startY = panelY + 152;
		for (int index = 0; index < this.options.length; index++) {
			VillageOption village = this.options[index];
			int col = index % 3;
			int row = index / 3;
			int x = startX + col * (buttonW + gapX);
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

	private int panelX() {
		// Centres the panel in the 1024-wide design space, giving 172; panelY gives 104 in the
		// 512-high space.
		return (1024 - panelW()) / 2;
	}

	private int panelY() {
		return (512 - panelH()) / 2;
	}

	private ShinobiFixedGuiTransform fixedTransform() {
		return ShinobiFixedGuiTransform.of(this.field_230706_i_);
	}

	private static final class VillageOption {
		private final String name;
		private final int accent;

		private VillageOption(String name, int accent) {
			this.name = name;
			this.accent = accent;
		}
	}
}
