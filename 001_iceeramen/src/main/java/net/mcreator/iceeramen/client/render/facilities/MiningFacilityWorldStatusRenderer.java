/*
 * Draws a status panel above a mining facility on the client: a dark backdrop with a one-pixel
 * border, a health bar, and three centered text lines for title, HP and raid status. render first
 * rejects missing client or tile state, then places an anchor above the facility's damage bounds
 * and stops when the viewer is more than 48 blocks away. It reads one snapshot, and that
 * snapshot's id and resource must match the tile before anything is drawn. The bar color comes
 * from the health ratio, and the status color is picked from the label's text prefix, so the label
 * wording and its color are tied together. All quads share one buffer built on a white texture, so
 * their color comes only from vertex color.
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

/**
 * In-world status panel for a mining facility, showing its current HP and raid condition above the facility.
 */
@OnlyIn(Dist.CLIENT)
public final class MiningFacilityWorldStatusRenderer
{
    /** World units per panel pixel. */
    static final float PIXEL_WORLD_SCALE = 1.0F / 40.0F;
    /**
     * Panel size in panel pixels: 184 x 58 matches PANEL_RIGHT - PANEL_LEFT and PANEL_BOTTOM -
     * PANEL_TOP. These sizes must be kept in step with the edge constants.
     */
    static final int PANEL_WIDTH = 184;
    static final int PANEL_HEIGHT = 58;
    /**
     * Gap in blocks between the top of the damage bounds and the bottom edge of the panel.
     */
    static final double MODEL_CLEARANCE = 0.25D;
    /**
     * 48 blocks squared (2304), so range can be tested against a squared distance without a square
     * root.
     */
    static final double MAX_DISTANCE_SQUARED = 48.0D * 48.0D;

    /** Maximum packed block and sky light. */
    private static final int FULL_LIGHT = 0x00F000F0;
    /**
     * Edges are centered on the anchor at plus or minus half the width and height, so the anchor
     * is the panel's middle.
     */
    private static final int PANEL_LEFT = -92;
    private static final int PANEL_TOP = -29;
    private static final int PANEL_RIGHT = 92;
    private static final int PANEL_BOTTOM = 29;
    /**
     * Bar track spans 164 by 9 panel pixels, inset 10 pixels from each side edge.
     */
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

    /**
     * Static helpers only; no instances.
     */
    private MiningFacilityWorldStatusRenderer()
    {
    }

    public static void render(MiningFacilityTileEntity tile, MatrixStack matrices, IRenderTypeBuffer buffers)
    {
        Minecraft minecraft = Minecraft.func_71410_x();
        // Any missing client state, the option flag, or an uninitialized, quarantined or
        // incomplete tile ends rendering before the matrix stack is touched.
        if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null
            || minecraft.field_71474_y.field_74319_N || tile == null || !tile.isInitialized()
            || tile.isQuarantined() || tile.getFacilityId() == null || tile.getResource() == null)
        {
            return;
        }

        // The anchor comes from the tile's block position, so it also drives the range check
        // before the snapshot is read.
        Vector3d anchor = worldAnchor(tile.getResource(), tile.func_174877_v(), tile.getFacing());
        Vector3d viewer = minecraft.field_71439_g.func_174824_e(1.0F);
        if (!isWithinDisplayRange(viewer, anchor))
        {
            return;
        }

        MiningFacilityDomainState state = tile.snapshot();
        // A stale or mismatched snapshot is skipped rather than drawn under the wrong facility;
        // the resource is compared by reference.
        if (state == null || !tile.getFacilityId().equals(state.getFacilityId())
            || tile.getResource() != state.getResource())
        {
            return;
        }

        // The world's game time is the clock that the phase and protection deadlines are compared
        // against.
        long serverGameTick = minecraft.field_71441_e.func_82737_E();
        // Maximum is at least 1 so the bar division below can never divide by zero, and health is
        // clamped to [0, maximum]; for example 250 of 200 is drawn as 200.
        double maximumHealth = Math.max(1D, state.getMaximumHealth());
        double health = Math.max(0D, Math.min(maximumHealth, state.getHealth()));
        int healthColor = healthColor(health, maximumHealth);
        // Locale.ROOT keeps the uppercasing independent of the player's language settings.
        String title = state.getResource().getDisplayName().toUpperCase(Locale.ROOT) + " FACILITY";
        // Values are rounded for display, so 149.6 of 200 reads "150 / 200 HP".
        String healthText = Math.round(health) + " / " + Math.round(maximumHealth) + " HP";
        String status = statusLabel(state.isAwaitingRepair(), state.getRaidState().getPhase(),
            state.getRaidState().getCaptureProgressFraction(), state.getRaidState().getPhaseEndsAtGameTick(),
            state.getRaidState().getProtectionUntilGameTick(), serverGameTick);
        int statusColor = statusColor(status);

        matrices.func_227860_a_();
        // The incoming matrix sits at the tile's block origin, so translating by the anchor minus
        // the block position lands on the world anchor.
        matrices.func_227861_a_(anchor.field_72450_a - tile.func_174877_v().func_177958_n(),
            anchor.field_72448_b - tile.func_174877_v().func_177956_o(),
            anchor.field_72449_c - tile.func_174877_v().func_177952_p());
        matrices.func_227863_a_(minecraft.func_175598_ae().func_229098_b_());
        // Negative x and y flip panel pixels, whose y grows downward, into world space; each pixel
        // becomes 1/40 of a block.
        matrices.func_227862_a_(-PIXEL_WORLD_SCALE, -PIXEL_WORLD_SCALE, PIXEL_WORLD_SCALE);

        Matrix4f matrix = matrices.func_227866_c_().func_227870_a_();
        Matrix3f normal = matrices.func_227866_c_().func_227872_b_();
        IVertexBuilder panel = buffers.getBuffer(panelRenderType());
        // Layers get decreasing depth values (backdrop 0.04, borders 0.03, track 0.025, fill
        // 0.015) so overlapping quads keep a fixed order instead of fighting for depth.
        quad(panel, matrix, normal, PANEL_LEFT, PANEL_TOP, PANEL_RIGHT, PANEL_BOTTOM, 0.0400F, 0xD6080E17);
        quad(panel, matrix, normal, PANEL_LEFT, PANEL_TOP, PANEL_RIGHT, PANEL_TOP + 1, 0.0300F, 0xE0687482);
        quad(panel, matrix, normal, PANEL_LEFT, PANEL_BOTTOM - 1, PANEL_RIGHT, PANEL_BOTTOM, 0.0300F, 0xE0687482);
        quad(panel, matrix, normal, PANEL_LEFT, PANEL_TOP, PANEL_LEFT + 1, PANEL_BOTTOM, 0.0300F, 0xE0687482);
        quad(panel, matrix, normal, PANEL_RIGHT - 1, PANEL_TOP, PANEL_RIGHT, PANEL_BOTTOM, 0.0300F, 0xE0687482);
        quad(panel, matrix, normal, BAR_LEFT, BAR_TOP, BAR_RIGHT, BAR_BOTTOM, 0.0250F, 0xEF111923);

        // The fill is inset one pixel inside the track on every side: 164 - 2 = 162 pixels wide.
        int innerWidth = BAR_RIGHT - BAR_LEFT - 2;
        // Example: 50 of 200 HP gives round(162 * 0.25) = round(40.5) = 41, so the fill runs from
        // x = -81 to -40. Zero health draws no fill.
        int filledWidth = (int)Math.round(innerWidth * health / maximumHealth);
        if (filledWidth > 0)
        {
            quad(panel, matrix, normal, BAR_LEFT + 1, BAR_TOP + 1,
                BAR_LEFT + 1 + Math.min(innerWidth, filledWidth), BAR_BOTTOM - 1, 0.0150F, healthColor);
        }

        // Text rows sit at y = -25 (title) and -13 (HP) above the bar, which spans y = -1 to 8,
        // and at 14 (status) below it.
        drawCentered(title, -25F, 0xFFE8EDF2, matrix, buffers);
        drawCentered(healthText, -13F, healthColor, matrix, buffers);
        drawCentered(status, 14F, statusColor, matrix, buffers);
        matrices.func_227865_b_();
    }

    static Vector3d worldAnchor(MiningFacilityResource resource, BlockPos root, Direction facing)
    {
        AxisAlignedBB bounds = MiningFacilityFootprint.damageBounds(resource, root, facing);
        // 58 pixels / 40 = 1.45 blocks, so the center sits 0.25 + 0.725 = 0.975 above the bounds'
        // top, centered horizontally over the bounds.
        double panelWorldHeight = PANEL_HEIGHT * PIXEL_WORLD_SCALE;
        return new Vector3d((bounds.field_72340_a + bounds.field_72336_d) * 0.5D, bounds.field_72337_e + MODEL_CLEARANCE
            + panelWorldHeight * 0.5D, (bounds.field_72339_c + bounds.field_72334_f) * 0.5D);
    }

    static boolean isWithinDisplayRange(Vector3d viewer, Vector3d anchor)
    {
        return viewer != null && anchor != null && viewer.func_72436_e(anchor) <= MAX_DISTANCE_SQUARED;
    }

    static int healthColor(double health, double maximumHealth)
    {
        // Strict thresholds: exactly 0.60 is yellow and exactly 0.30 is red, so 120/200 is yellow
        // and 60/200 is red.
        double ratio = maximumHealth <= 0D ? 0D : Math.max(0D, Math.min(1D, health / maximumHealth));
        if (ratio > 0.60D)
        {
            return HEALTH_GREEN;
        }
        if (ratio > 0.30D)
        {
            return HEALTH_YELLOW;
        }
        return HEALTH_RED;
    }

    static String statusLabel(boolean awaitingRepair, MiningFacilityRaidPhase phase,
        double captureProgress, long phaseEndsAtGameTick, long protectionUntilGameTick,
        long serverGameTick)
    {
        // Priority order: repair, protection, capture, a running vulnerable window, then
        // operational.
        if (awaitingRepair)
        {
            return "REPAIR REQUIRED";
        }

        // During RECOVERING the phase end also counts as protection; for example, with protection
        // at 0, the phase ending at 1200 and the tick at 1000, the label is "PROTECTED - 0:10".
        long protectionDeadline = Math.max(protectionUntilGameTick,
            phase == MiningFacilityRaidPhase.RECOVERING ? phaseEndsAtGameTick : -1L);
        if (protectionDeadline > serverGameTick)
        {
            return "PROTECTED - " + formatRemaining(protectionDeadline - serverGameTick);
        }
        if (phase == MiningFacilityRaidPhase.CAPTURING)
        {
            // Progress is clamped to [0, 1] before scaling, so 0.456 shows "CAPTURING - 46%" and
            // 1.3 shows "100%".
            int percent = (int)Math.round(Math.max(0D, Math.min(1D, captureProgress)) * 100D);
            return "CAPTURING - " + percent + "%";
        }
        // A vulnerable phase whose end tick has passed falls through to OPERATIONAL.
        if (phase == MiningFacilityRaidPhase.VULNERABLE && phaseEndsAtGameTick > serverGameTick)
        {
            return "VULNERABLE - " + formatRemaining(phaseEndsAtGameTick - serverGameTick);
        }
        return "OPERATIONAL";
    }

    private static int statusColor(String status)
    {
        // Matching by prefix means any change to a label's leading word in statusLabel must be
        // mirrored here, or that status falls back to the operational color.
        if (status.startsWith("PROTECTED"))
        {
            return PROTECTED_COLOR;
        }
        if (status.startsWith("CAPTURING"))
        {
            return CAPTURE_COLOR;
        }
        if (status.startsWith("VULNERABLE"))
        {
            return VULNERABLE_COLOR;
        }
        if (status.startsWith("REPAIR"))
        {
            return HEALTH_RED;
        }
        return OPERATIONAL_COLOR;
    }

    private static String formatRemaining(long ticks)
    {
        // Adding 19 rounds partial seconds up at 20 ticks per second: 21 ticks gives 40 / 20 = 2
        // seconds ("0:02"), and 1500 ticks gives 75 seconds ("1:15").
        long seconds = Math.max(0L, ticks + 19L) / 20L;
        // Seconds below 10 are zero-padded so the label always shows two digits after the colon.
        return (seconds / 60L) + ":" + ((seconds % 60L) < 10L ? "0" : "") + (seconds % 60L);
    }

    private static void drawCentered(String text, float y, int color, Matrix4f matrix, IRenderTypeBuffer buffers)
    {
        // Starting at minus half the string's world width centers the text on the panel's vertical
        // axis.
        float x = -IceeFont.worldWidth(text) * 0.5F;
        IceeFont.renderWorldString(text, x, y, color, false, matrix, buffers, false, FULL_LIGHT);
    }

    private static RenderType panelRenderType()
    {
        return PanelRenderTypeHolder.TYPE;
    }

    /**
     * Creates the panel RenderType lazily, on first use.
     */
    private static final class PanelRenderTypeHolder
    {
        private static final RenderType TYPE = RenderType.func_228644_e_(WHITE_TEXTURE);
    }

    private static void quad(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, float left, float top,
        float right, float bottom, float z, int color)
    {
        // Color is unpacked from ARGB; HEALTH_RED gives alpha 255, red 226, green 77 and blue 77.
        int alpha = (color >>> 24) & 0xFF;
        int red = (color >>> 16) & 0xFF;
        int green = (color >>> 8) & 0xFF;
        int blue = color & 0xFF;
        // Corners go left-bottom, right-bottom, right-top, left-top, with UVs spanning the whole
        // white texture so only the vertex color shows.
        vertex(builder, matrix, normal, left, bottom, z, 0F, 1F, red, green, blue, alpha);
        vertex(builder, matrix, normal, right, bottom, z, 1F, 1F, red, green, blue, alpha);
        vertex(builder, matrix, normal, right, top, z, 1F, 0F, red, green, blue, alpha);
        vertex(builder, matrix, normal, left, top, z, 0F, 0F, red, green, blue, alpha);
    }

    private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, float x, float y,
        float z, float u, float v, int red, int green, int blue, int alpha)
    {
        // Each vertex uses full light and the default overlay, so the panel is equally bright in
        // dark and lit areas; the normal points along the panel's local +z.
        builder.func_227888_a_(matrix, x, y, z).func_225586_a_(red, green, blue, alpha).func_225583_a_(u, v)
            .func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
            .func_227887_a_(normal, 0F, 0F, 1F).func_181675_d();
    }
}
