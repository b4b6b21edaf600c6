/*
 * Draws a floating status panel above a mining facility block entity: a dark background with a
 * border, a health bar, and three centred text lines for title, HP and raid status. render checks
 * the client, the tile's readiness, viewer distance and snapshot consistency before computing
 * anything shown. It then draws in pixel units scaled to world size. The package-visible helpers
 * worldAnchor, isWithinDisplayRange, healthColor and statusLabel depend only on their arguments
 * and the constants.
 */
package net.mcreator.iceeramen.client.render.facilities;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Locale;

import net.mcreator.iceeramen.gui.shinobi.IceeFont;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityDomainState;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityFootprint;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityRaidPhase;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityResource;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityTileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MiningFacilityWorldStatusRenderer {
	static final float PIXEL_WORLD_SCALE = 0.025F;
	static final int PANEL_WIDTH = 184;
	static final int PANEL_HEIGHT = 58;
	static final double MODEL_CLEARANCE = 0.25D;
	static final double MAX_DISTANCE_SQUARED = 48.0D * 48.0D;

	private static final int FULL_LIGHT = 0x00F000F0;
	private static final int PANEL_LEFT = -92;
	private static final int PANEL_TOP = -29;
	private static final int PANEL_RIGHT = 92;
	private static final int PANEL_BOTTOM = 29;
	private static final int BAR_LEFT = -82;
	private static final int BAR_RIGHT = 82;
	private static final int BAR_TOP = -1;
	private static final int BAR_BOTTOM = 8;
	private static final int HEALTH_GREEN = 0xFF45D46A;
	private static final int HEALTH_YELLOW = 0xFFF0C84A;
	private static final int HEALTH_RED = 0xFFE24D4D;
	private static final int PROTECTED_COLOR = 0xFF52C7F2;
	private static final int CAPTURE_COLOR = 0xFFFFC43D;
	private static final int VULNERABLE_COLOR = 0xFFFF715B;
	private static final int OPERATIONAL_COLOR = 0xFFB9C3CF;
	private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("forge", "textures/white.png");

	private MiningFacilityWorldStatusRenderer() {
	}

	public static void render(MiningFacilityTileEntity tile, MatrixStack matrices, IRenderTypeBuffer buffers) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null)
			return;
		// Uninitialized or quarantined tiles and tiles without an id or resource show no panel.
		if (minecraft.field_71474_y.field_74319_N || tile == null || !tile.isInitialized()
				|| tile.isQuarantined() || tile.getFacilityId() == null || tile.getResource() == null)
			return;
		// The distance test runs before the snapshot is taken, so facilities out of range cost no
		// snapshot work.
		Vector3d anchor = worldAnchor(tile.getResource(), tile.func_174877_v(), tile.getFacing());
		Vector3d viewer = minecraft.field_71439_g.func_174824_e(1.0F);
		if (!isWithinDisplayRange(viewer, anchor))
			return;
		MiningFacilityDomainState state = tile.snapshot();
		// A snapshot whose facility id or resource differs from the tile's is treated as stale and
		// nothing is drawn.
		if (state == null || !tile.getFacilityId().equals(state.getFacilityId())
				|| tile.getResource() != state.getResource())
			return;
		long serverGameTick = minecraft.field_71441_e.func_82737_E();
		// Maximum health is floored at 1 so the bar division cannot be by zero. Health is clamped
		// into range, so 150 of 100 shows as 100.
		double maximumHealth = Math.max(1.0D, state.getMaximumHealth());
		double health = Math.max(0.0D, Math.min(maximumHealth, state.getHealth()));
		int healthColor = healthColor(health, maximumHealth);
		String title = state.getResource().getDisplayName().toUpperCase(Locale.ROOT) + " FACILITY";
		String healthText = Math.round(health) + " / " + Math.round(maximumHealth) + " HP";
		String status = statusLabel(state.isAwaitingRepair(), state.getRaidState().getPhase(),
				state.getRaidState().getCaptureProgressFraction(), state.getRaidState().getPhaseEndsAtGameTick(),
				state.getRaidState().getProtectionUntilGameTick(), serverGameTick);
		int statusColor = statusColor(status);

		matrices.func_227860_a_();
		// Subtracting the block position means the incoming stack must already sit at the tile's
		// block origin.
		matrices.func_227861_a_(anchor.field_72450_a - tile.func_174877_v().func_177958_n(),
				anchor.field_72448_b - tile.func_174877_v().func_177956_o(),
				anchor.field_72449_c - tile.func_174877_v().func_177952_p());
		matrices.func_227863_a_(minecraft.func_175598_ae().func_229098_b_());
		// One pixel equals 0.025 blocks, so the 184 by 58 panel spans 4.6 by 1.45 blocks. The
		// negative X and Y factors mirror the pixel axes.
		matrices.func_227862_a_(-PIXEL_WORLD_SCALE, -PIXEL_WORLD_SCALE, PIXEL_WORLD_SCALE);
		Matrix4f matrix = matrices.func_227866_c_().func_227870_a_();
		Matrix3f normal = matrices.func_227866_c_().func_227872_b_();
		IVertexBuilder panel = buffers.getBuffer(panelRenderType());
		// Each layer uses its own depth (0.040 background, 0.030 border, 0.025 bar track, 0.015
		// fill) so the stacked quads do not share a plane.
		quad(panel, matrix, normal, PANEL_LEFT, PANEL_TOP, PANEL_RIGHT, PANEL_BOTTOM, 0.040F, 0xD6080E17);
		quad(panel, matrix, normal, PANEL_LEFT, PANEL_TOP, PANEL_RIGHT, PANEL_TOP + 1, 0.030F, 0xE0687482);
		quad(panel, matrix, normal, PANEL_LEFT, PANEL_BOTTOM - 1, PANEL_RIGHT, PANEL_BOTTOM, 0.030F, 0xE0687482);
		quad(panel, matrix, normal, PANEL_LEFT, PANEL_TOP, PANEL_LEFT + 1, PANEL_BOTTOM, 0.030F, 0xE0687482);
		quad(panel, matrix, normal, PANEL_RIGHT - 1, PANEL_TOP, PANEL_RIGHT, PANEL_BOTTOM, 0.030F, 0xE0687482);
		quad(panel, matrix, normal, BAR_LEFT, BAR_TOP, BAR_RIGHT, BAR_BOTTOM, 0.025F, 0xEF111923);
		// The inner track is 164 - 2 = 162 pixels. At 50 of 100 HP the fill is round(81.0) = 81
		// pixels, and min keeps it inside the track.
		int innerWidth = BAR_RIGHT - BAR_LEFT - 2;
		int filledWidth = (int) Math.round(innerWidth * health / maximumHealth);
		if (filledWidth > 0)
			quad(panel, matrix, normal, BAR_LEFT + 1, BAR_TOP + 1, BAR_LEFT + 1 + Math.min(innerWidth, filledWidth),
					BAR_BOTTOM - 1, 0.015F, healthColor);

		// Text baselines are pixel offsets from the panel centre: the title and HP line sit above
		// the bar, which spans -1 to 8, and the status line sits below it.
		drawCentered(title, -25.0F, 0xFFE8EDF2, matrix, buffers);
		drawCentered(healthText, -13.0F, healthColor, matrix, buffers);
		drawCentered(status, 14.0F, statusColor, matrix, buffers);
		matrices.func_227865_b_();
	}

	/**
	 * Centres the panel over the damage bounds in X and Z. Its centre is raised by clearance plus
	 * half the panel height (0.25 + 0.725), so the panel's lower edge clears the bounds by 0.25
	 * blocks.
	 */
	static Vector3d worldAnchor(MiningFacilityResource resource, BlockPos root, Direction facing) {
		AxisAlignedBB bounds = MiningFacilityFootprint.damageBounds(resource, root, facing);
		double panelWorldHeight = PANEL_HEIGHT * PIXEL_WORLD_SCALE;
		return new Vector3d((bounds.field_72340_a + bounds.field_72336_d) * 0.5D,
				bounds.field_72337_e + MODEL_CLEARANCE + panelWorldHeight * 0.5D,
				(bounds.field_72339_c + bounds.field_72334_f) * 0.5D);
	}

	static boolean isWithinDisplayRange(Vector3d viewer, Vector3d anchor) {
		return viewer != null && anchor != null && viewer.func_72436_e(anchor) <= MAX_DISTANCE_SQUARED;
	}

	static int healthColor(double health, double maximumHealth) {
		// Thresholds are strict: a ratio of exactly 0.60 is yellow and exactly 0.30 is red.
		double ratio = maximumHealth <= 0.0D ? 0.0D : Math.max(0.0D, Math.min(1.0D, health / maximumHealth));
		if (ratio > 0.60D)
			return HEALTH_GREEN;
		if (ratio > 0.30D)
			return HEALTH_YELLOW;
		return HEALTH_RED;
	}

	static String statusLabel(boolean awaitingRepair, MiningFacilityRaidPhase phase, double captureProgress,
			long phaseEndsAtGameTick, long protectionUntilGameTick, long serverGameTick) {
		// Precedence is repair, then protection, capture, vulnerability, and finally operational.
		if (awaitingRepair)
			return "REPAIR REQUIRED";
		// A recovering phase counts as protection until it ends. The -1 sentinel lets
		// protectionUntilGameTick alone decide in other phases.
		long protectionDeadline = Math.max(protectionUntilGameTick,
				phase == MiningFacilityRaidPhase.RECOVERING ? phaseEndsAtGameTick : -1L);
		if (protectionDeadline > serverGameTick)
			return "PROTECTED - " + formatRemaining(protectionDeadline - serverGameTick);
		if (phase == MiningFacilityRaidPhase.CAPTURING) {
			double boundedProgress = Math.max(0.0D, Math.min(1.0D, captureProgress));
			// Any nonzero progress shows at least 1%, so 0.004 reads "1%" rather than "0%".
			int percent = boundedProgress <= 0.0D ? 0
					: Math.max(1, (int) Math.round(boundedProgress * 100.0D));
			return "CAPTURING - " + percent + "%";
		}
		if (phase == MiningFacilityRaidPhase.VULNERABLE && phaseEndsAtGameTick > serverGameTick)
			return "VULNERABLE - " + formatRemaining(phaseEndsAtGameTick - serverGameTick);
		return "OPERATIONAL";
	}

	private static int statusColor(String status) {
		// Matches the prefixes statusLabel produces, so renaming a label requires updating this
		// check too.
		if (status.startsWith("PROTECTED"))
			return PROTECTED_COLOR;
		if (status.startsWith("CAPTURING"))
			return CAPTURE_COLOR;
		if (status.startsWith("VULNERABLE"))
			return VULNERABLE_COLOR;
		if (status.startsWith("REPAIR"))
			return HEALTH_RED;
		return OPERATIONAL_COLOR;
	}

	private static String formatRemaining(long ticks) {
		// Rounds up to whole seconds at 20 ticks per second: 21 ticks gives 40 / 20 = 2, shown as
		// "0:02", and 1200 ticks gives 60, shown as "1:00".
		long seconds = Math.max(0L, ticks + 19L) / 20L;
		return (seconds / 60L) + ":" + ((seconds % 60L) < 10L ? "0" : "") + (seconds % 60L);
	}

	private static void drawCentered(String text, float y, int color, Matrix4f matrix,
			IRenderTypeBuffer buffers) {
		float x = -IceeFont.worldWidth(text) * 0.5F;
		IceeFont.renderWorldString(text, x, y, color, false, matrix, buffers, false, FULL_LIGHT);
	}

	private static RenderType panelRenderType() {
		return PanelRenderTypeHolder.TYPE;
	}

	/**
	 * The holder class is initialised on first use of TYPE, so the render type is built only when
	 * a panel is first drawn.
	 */
	private static final class PanelRenderTypeHolder {
		private static final RenderType TYPE = RenderType.func_228644_e_(WHITE_TEXTURE);
	}

	private static void quad(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
			float left, float top, float right, float bottom, float z, int color) {
		// Unpacks ARGB, so 0xD6080E17 yields alpha 0xD6 with red, green and blue 0x08, 0x0E, 0x17.
		int alpha = (color >>> 24) & 0xFF;
		int red = (color >>> 16) & 0xFF;
		int green = (color >>> 8) & 0xFF;
		int blue = color & 0xFF;
		// Corners go bottom-left, bottom-right, top-right, top-left, mapping the full white
		// texture onto the quad.
		vertex(builder, matrix, normal, left, bottom, z, 0.0F, 1.0F, red, green, blue, alpha);
		vertex(builder, matrix, normal, right, bottom, z, 1.0F, 1.0F, red, green, blue, alpha);
		vertex(builder, matrix, normal, right, top, z, 1.0F, 0.0F, red, green, blue, alpha);
		vertex(builder, matrix, normal, left, top, z, 0.0F, 0.0F, red, green, blue, alpha);
	}

	private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
			float x, float y, float z, float u, float v, int red, int green, int blue, int alpha) {
		// Every vertex uses full brightness, no overlay and a +Z normal in the panel's local
		// frame, so the panel does not darken with world lighting.
		builder.func_227888_a_(matrix, x, y, z).func_225586_a_(red, green, blue, alpha).func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normal, 0.0F, 0.0F, 1.0F).func_181675_d();
	}
}
