/*
 * Draws up to three stacked navigation strips at the top centre of the screen, for the story
 * tracker, the clan mission tracker and the village mission, reading every entry from the
 * IceeMenuClientState snapshot. render chooses which entries to show, and navigationTopY moves the
 * stack below other top strips that are active. renderNavigation then shows either a
 * dimension-change hint or a distance plus an eight-way arrow relative to the player's facing. The
 * distance uses one of three models chosen per entry: a vertical cylinder, an inclusive
 * block-column footprint, or a sphere. Each is reduced by an arrival radius and rounded up to
 * whole metres.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.hud.ScrollHud;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Upper-center navigation HUD for story, clan and village mission targets. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class VillageMissionNavigationHudOverlay {
    /**
     * Minimum strip width. drawStrip widens a strip to fit its text, up to the screen width minus
     * 16.
     */
    private static final int PANEL_W = 270;
    private static final int PANEL_H = 24;
    private static final int PANEL_GAP = 4;
    private static final String OVERWORLD = "minecraft:overworld";

    private VillageMissionNavigationHudOverlay() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderGameOverlayEvent.Post event) {
        // Nothing is drawn until a snapshot exists, because every entry is read from it.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || !IceeMenuClientState.hasSnapshot()) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71439_g.field_70170_p == null
                || minecraft.field_71474_y.field_74319_N) {
            return;
        }
        // The chat screen is let through so the strips stay visible while typing. Any other open
        // screen hides them.
        if (minecraft.field_71462_r != null && !(minecraft.field_71462_r instanceof ChatScreen)) {
            return;
        }

        CompoundNBT clanEntry = activeClanMission();
        CompoundNBT villageEntry = activeVillageMission();
        CompoundNBT storyEntry = activeStoryNavigation();
        // A village entry whose areaKind is VILLAGE_PVE_RING suppresses its own navigation strip,
        // but still reserves a slot through navigationTopY.
        boolean villageZoneHud = villageZoneHudActive(villageEntry);
        // Story and clan entries share this rule, so they disappear on arrival. The village strip
        // has no such check and shows ARRIVED instead.
        boolean showClan = shouldShowClanNavigation(minecraft, clanEntry);
        boolean showStory = shouldShowClanNavigation(minecraft, storyEntry);
        boolean showVillage = hasNavigation(villageEntry) && !villageZoneHud;
        if (!showClan && !showVillage && !showStory) {
            return;
        }

        int x = minecraft.func_228018_at_().func_198107_o() / 2;
        int y = navigationTopY(villageZoneHud);
        // Strips stack in the order story, clan, village, and each one shown moves y down by 28
        // (24 + 4).
        if (showStory) {
            renderNavigation(event.getMatrixStack(), minecraft, storyEntry, x, y, true);
            y += PANEL_H + PANEL_GAP;
        }
        if (showClan) {
            renderNavigation(event.getMatrixStack(), minecraft, clanEntry, x, y, true);
            y += PANEL_H + PANEL_GAP;
        }
        if (showVillage) {
            renderNavigation(event.getMatrixStack(), minecraft, villageEntry, x, y, false);
        }
    }

    /**
     * Prefers the "active_mission" compound. Otherwise it uses the compound keyed by
     * tracked_mission_id, and returns an empty compound when neither exists.
     */
    private static CompoundNBT activeVillageMission() {
        CompoundNBT missions = IceeMenuClientState.getMissions();
        CompoundNBT active = missions.func_74775_l("active_mission");
        if (!active.isEmpty()) {
            return active;
        }
        String id = missions.func_74779_i("tracked_mission_id");
        return id.isEmpty() ? new CompoundNBT() : missions.func_74775_l(id);
    }

    /**
     * An inactive tracker becomes an empty compound, which makes hasNavigation false downstream.
     */
    private static CompoundNBT activeClanMission() {
        CompoundNBT tracker = IceeMenuClientState.getClanMissions().func_74775_l("tracker");
        return tracker.func_74767_n("active") ? tracker : new CompoundNBT();
    }

    private static CompoundNBT activeStoryNavigation() {
        CompoundNBT tracker = IceeMenuClientState.getStory().func_74775_l("tracker");
        return tracker.func_74767_n("active") ? tracker : new CompoundNBT();
    }

    /**
     * Both the active and navigation_active flags must be set before an entry counts as navigable.
     */
    private static boolean hasNavigation(CompoundNBT entry) {
        return entry != null && !entry.isEmpty() && entry.func_74767_n("active")
                && entry.func_74767_n("navigation_active");
    }

    private static boolean shouldShowClanNavigation(Minecraft minecraft, CompoundNBT entry) {
        if (!hasNavigation(entry) || minecraft == null || minecraft.field_71439_g == null
                || minecraft.field_71439_g.field_70170_p == null) {
            return false;
        }
        // The overworld is assumed when the entry names no dimension, the same default
        // renderNavigation uses.
        String targetDimension = safe(entry.func_74779_i("navigation_dimension"), "minecraft:overworld");
        String currentDimension = minecraft.field_71439_g.field_70170_p.func_234923_W_().func_240901_a_().toString();
        // Hidden once the player has arrived in the target dimension; a wrong dimension always shows.
        return !currentDimension.equals(targetDimension)
                || remainingNavigationDistance(minecraft, entry, true) > 0;
    }

    /**
     * The base offset is 8, plus 28 for each other top strip. For example, the forest strip and
     * the village zone together give 8 + 28 + 28 = 64.
     */
    private static int navigationTopY(boolean villageZoneHud) {
        // Start below any other top HUD strips that are currently shown.
        int y = 8;
        if (forestHudActive()) {
            y += PANEL_H + PANEL_GAP;
        }
        if (storyNavigationHudActive()) {
            y += PANEL_H + PANEL_GAP;
        }
        if (villageZoneHud) {
            y += PANEL_H + PANEL_GAP;
        }
        return y;
    }

    private static boolean storyNavigationHudActive() {
        return IceeMenuClientState.getStory().func_74775_l("jonin_trial").func_74767_n("travel_hud");
    }

    private static boolean villageZoneHudActive(CompoundNBT entry) {
        return entry != null && !entry.isEmpty() && entry.func_74767_n("active")
                && "VILLAGE_PVE_RING".equals(entry.func_74779_i("areaKind"));
    }

    private static void renderNavigation(MatrixStack ms, Minecraft minecraft,
            CompoundNBT entry, int x, int y, boolean includeVerticalDistance) {
        String targetDimension = safe(entry.func_74779_i("navigation_dimension"), OVERWORLD);
        String currentDimension = minecraft.field_71439_g.field_70170_p.func_234923_W_().func_240901_a_().toString();
        boolean wrongDimension = !currentDimension.equals(targetDimension);
        int accent = navigationAccent(entry);
        String label = safe(entry.func_74779_i("navigation_label"), "Mission destination");
        // Coordinates are never compared across dimensions. The strip shows only a travel hint
        // with the wrong-dimension marker and skips the distance and arrow.
        if (wrongDimension) {
            String directionText = OVERWORLD.equals(targetDimension)
                    ? "RETURN TO OVERWORLD" : "CHANGE DIMENSION";
            drawStrip(ms, x, y, accent, "navigation_hud/wrong_dimension_marker.png",
                    (label + " · " + directionText).toUpperCase(Locale.ROOT),
                    ScrollHud.deep(accent));
            return;
        }
        // The arrow aims at navigationTargetX/Z, which for bounded entries is the nearest
        // footprint point rather than navigation_x/z.
        double dx = navigationTargetX(minecraft, entry) - minecraft.field_71439_g.func_226277_ct_();
        double dz = navigationTargetZ(minecraft, entry) - minecraft.field_71439_g.func_226281_cx_();
        // The village strip passes false here. This skips the cylinder model and, for the sphere
        // model, drops height, while a bounds footprint still applies.
        int distance = remainingNavigationDistance(minecraft, entry, includeVerticalDistance);
        boolean arrived = distance <= 0;
        if (arrived) {
            // Arrival turns both the accent and the text colour green.
            accent = 0xFF3E7B4A;
        }
        int checkpoint = entry.func_74762_e("navigation_checkpoint");
        int checkpointCount = entry.func_74762_e("navigation_checkpoint_count");
        // A checkpoint counter is added only when there is more than one checkpoint, for example "
        // · 2/5".
        String checkpointText = checkpointCount > 1 ? " · " + checkpoint + "/" + checkpointCount : "";
        String text = arrived
                ? label + " · ARRIVED"
                : label + checkpointText + " · " + distance + " M";
        if ("PROVISIONAL".equals(entry.func_74779_i("coordinate_status"))) {
            text += " · PROVISIONAL";
        }
        // relativeDirection returns a step from 0 to 7 that indexes DIRECTIONS. A target 90
        // degrees to the player's right gives 2, which selects the "east" sprite.
        String arrow = arrived
                ? "scroll_arrived.png"
                : "scroll_arrow_" + DIRECTIONS[Math.floorMod(relativeDirection(dx, dz, minecraft.field_71439_g.field_70177_z), DIRECTIONS.length)] + ".png";
        drawStrip(ms, x, y, accent, "navigation_hud/" + arrow, text.toUpperCase(Locale.ROOT),
                arrived ? 0xFF3E7B4A : 0xFF2A2118);
    }

    /**
     * Clockwise in 45-degree steps starting from straight ahead, matching the index that
     * relativeDirection produces.
     */
    private static final String[] DIRECTIONS = {
            "north", "north_east", "east", "south_east", "south", "south_west", "west", "north_west"};

    private static void drawStrip(MatrixStack ms, int centerX, int y, int accent, String marker,
            String text, int textColor) {
        // maxW is never below PANEL_W, so on narrow windows the clamp range below cannot invert.
        int maxW = Math.max(PANEL_W, Minecraft.func_71410_x().func_228018_at_().func_198107_o() - 16);
        // The extra 38 pixels leave room for the medallion and padding. Text 300 pixels wide asks
        // for 338, which is then clamped between 270 and maxW.
        int panelW = MathHelper.func_76125_a(38 + ScrollText.width(ScrollText.Face.LABEL, text),
                PANEL_W, maxW);
        int x = centerX - panelW / 2;
        ScrollHud.card(ms, x, y, panelW, PANEL_H, 0, 1.0F);
        ScrollDraw.fill(ms, x + 24, y + PANEL_H - 3, panelW - 26, 2, accent);
        ScrollKit.medallion(ms, x + 2, y + 2, 20, accent, ScrollPalette.PAPER_LIT);
        // Marker sprite tinted with the deep accent colour, fully opaque.
        ShinobiUi.drawSprite(ms, marker, x + 2 + 2, y + 2 + 2, 15, 15, 15, 15,
                0xFF000000 | (ScrollHud.deep(accent) & 0xFFFFFF));
        int tx = x + 24 + 4;
        int tw = panelW - 24 - 10;
        // When the LABEL face overflows the text area, BODY is used instead and drawn one pixel
        // lower, and fit keeps the text within tw.
        ScrollText.Face face = ScrollText.width(ScrollText.Face.LABEL, text) <= tw
                ? ScrollText.Face.LABEL : ScrollText.Face.BODY;
        ScrollText.drawCentered(ms, face, ScrollText.fit(face, text, tw), tx + tw / 2,
                (face == ScrollText.Face.LABEL ? y + 7 : y + 8), textColor);
    }

    /**
     * The model is chosen in this order: a cylinder when height counts and the entry requests
     * cylindrical arrival, then a block footprint when valid bounds exist, otherwise a sphere
     * around navigation_x/y/z.
     */
    private static int remainingNavigationDistance(Minecraft minecraft, CompoundNBT entry,
            boolean includeVerticalDistance) {
        if (includeVerticalDistance && entry.func_74767_n("navigation_cylindrical_arrival")) {
            return remainingCylindricalNavigationDistance(
                    minecraft.field_71439_g.func_226277_ct_(), minecraft.field_71439_g.func_226278_cu_(), minecraft.field_71439_g.func_226281_cx_(),
                    entry.func_74769_h("navigation_x"), entry.func_74769_h("navigation_y"),
                    entry.func_74769_h("navigation_z"), entry.func_74769_h("navigation_radius"),
                    entry.func_74769_h("navigation_vertical_tolerance"));
        }
        if (hasHorizontalNavigationBounds(entry)) {
            return remainingHorizontalBoundsDistance(minecraft.field_71439_g.func_226277_ct_(), minecraft.field_71439_g.func_226281_cx_(),
                    entry.func_74769_h("navigation_min_x"), entry.func_74769_h("navigation_max_x"),
                    entry.func_74769_h("navigation_min_z"), entry.func_74769_h("navigation_max_z"));
        }
        double dx = entry.func_74769_h("navigation_x") - minecraft.field_71439_g.func_226277_ct_();
        double dy = entry.func_74769_h("navigation_y") - minecraft.field_71439_g.func_226278_cu_();
        double dz = entry.func_74769_h("navigation_z") - minecraft.field_71439_g.func_226281_cx_();
        return remainingNavigationDistance(dx, dy, dz,
                entry.func_74769_h("navigation_radius"), includeVerticalDistance);
    }

    /**
     * Straight-line distance minus the radius, rounded up and never negative. For example, dx 3,
     * dy 4, dz 0 with radius 2 gives 5 - 2 = 3. A negative radius counts as zero.
     */
    static int remainingNavigationDistance(double dx, double dy, double dz,
            double radius, boolean includeVerticalDistance) {
        if (!includeVerticalDistance) {
            dy = 0.0D;
        }
        radius = Math.max(0.0D, radius);
        return Math.max(0, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) - radius));
    }

    /** Distance outside a cylinder around the target; height only counts beyond the vertical tolerance. */
    static int remainingCylindricalNavigationDistance(double playerX, double playerY, double playerZ,
            double targetX, double targetY, double targetZ, double horizontalRadius,
            double verticalTolerance) {
        // Any non-finite input yields Integer.MAX_VALUE, so the entry never counts as arrived and
        // the story and clan strips stay shown.
        if (!Double.isFinite(playerX) || !Double.isFinite(playerY) || !Double.isFinite(playerZ)
                || !Double.isFinite(targetX) || !Double.isFinite(targetY) || !Double.isFinite(targetZ)
                || !Double.isFinite(horizontalRadius) || !Double.isFinite(verticalTolerance)) {
            return Integer.MAX_VALUE;
        }
        double dx = targetX - playerX;
        double dz = targetZ - playerZ;
        double horizontalOutside = Math.max(0.0D,
                Math.sqrt(dx * dx + dz * dz) - Math.max(0.0D, horizontalRadius));
        // Height compares block rows via floor. With the player at 70.9, the target at 64.2 and
        // tolerance 2, that gives 6 - 2 = 4 outside. Combined with 3 outside horizontally, the
        // result is sqrt(9 + 16) = 5.
        double verticalOutside = Math.max(0.0D,
                Math.abs(Math.floor(playerY) - Math.floor(targetY)) - Math.max(0.0D, verticalTolerance));
        return Math.max(0, (int) Math.ceil(
                Math.sqrt(horizontalOutside * horizontalOutside
                        + verticalOutside * verticalOutside)));
    }

    /** Distance outside an inclusive Minecraft block column footprint, independent of player Y. */
    static int remainingHorizontalBoundsDistance(double playerX, double playerZ,
            double minX, double maxX, double minZ, double maxZ) {
        // Each axis is measured on its own, so a player inside the column range on both axes gets
        // 0 whatever the height.
        double dx = distanceOutsideInclusiveBlockRange(playerX, minX, maxX);
        double dz = distanceOutsideInclusiveBlockRange(playerZ, minZ, maxZ);
        return Math.max(0, (int) Math.ceil(Math.sqrt(dx * dx + dz * dz)));
    }

    private static boolean hasHorizontalNavigationBounds(CompoundNBT entry) {
        // Bounds apply only when flagged and when min is no greater than max on both axes.
        // Otherwise the point target is used.
        return entry.func_74767_n("navigation_bounds_active")
                && entry.func_74769_h("navigation_min_x") <= entry.func_74769_h("navigation_max_x")
                && entry.func_74769_h("navigation_min_z") <= entry.func_74769_h("navigation_max_z");
    }

    /**
     * Clamping the player's own coordinate gives the nearest footprint point, so inside the
     * footprint the arrow's offset on that axis is zero.
     */
    private static double navigationTargetX(Minecraft minecraft, CompoundNBT entry) {
        return hasHorizontalNavigationBounds(entry)
                ? clampToInclusiveBlockRange(
                        minecraft.field_71439_g.func_226277_ct_(),
                        entry.func_74769_h("navigation_min_x"),
                        entry.func_74769_h("navigation_max_x"))
                : entry.func_74769_h("navigation_x");
    }

    private static double navigationTargetZ(Minecraft minecraft, CompoundNBT entry) {
        return hasHorizontalNavigationBounds(entry)
                ? clampToInclusiveBlockRange(
                        minecraft.field_71439_g.func_226281_cx_(),
                        entry.func_74769_h("navigation_min_z"),
                        entry.func_74769_h("navigation_max_z"))
                : entry.func_74769_h("navigation_z");
    }

    private static double distanceOutsideInclusiveBlockRange(double value, double min, double max) {
        if (value < min) {
            return min - value;
        }
        // max is an inclusive block coordinate, so the covered span ends just before max + 1. For
        // example, min 10 and max 12 cover 10.0 up to but not including 13.0.
        double exclusiveMax = max + 1.0D;
        if (value >= exclusiveMax) {
            // Standing exactly on the far edge is already outside, so never report zero here.
            return Math.max(Math.ulp(exclusiveMax), value - exclusiveMax);
        }
        return 0.0D;
    }

    private static double clampToInclusiveBlockRange(double value, double min, double max) {
        // nextAfter toward min gives the largest double below max + 1, which keeps the clamped
        // point inside the last block. With max 12 the result is just under 13.0.
        double inclusivePositionMax = Math.nextAfter(max + 1.0D, min);
        return Math.max(min, Math.min(inclusivePositionMax, value));
    }

    private static int navigationAccent(CompoundNBT entry) {
        // PROVISIONAL coordinates override the entry's own accent with a fixed colour.
        if ("PROVISIONAL".equals(entry.func_74779_i("coordinate_status"))) {
            return 0xFF9C7420;
        }
        return ScrollHud.accent(entry.func_74779_i("accent"));
    }

    /**
     * Either chunin exam flag reserves a slot at the top for the forest strip.
     */
    private static boolean forestHudActive() {
        CompoundNBT chunin = IceeMenuClientState.getStory().func_74775_l("chunin_exam");
        return chunin.func_74767_n("forest_travel") || chunin.func_74767_n("forest_active");
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or blank.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    private static int relativeDirection(double dx, double dz, float playerYaw) {
        // atan2(-dx, dz) gives the yaw that would face the target. The wrapped difference from the
        // player's yaw, divided by 45 and rounded, picks the step. A target directly behind gives
        // ±4, which floorMod maps to 4 ("south").
        double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
        return Math.floorMod((int) Math.round(MathHelper.func_76138_g(targetYaw - playerYaw) / 45.0), 8);
    }

}
