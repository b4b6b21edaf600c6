/*
 * Computes where chain-link models sit over a hotbar slot, in slot-local pixels: evenly spaced
 * links around a rounded rectangle inset from the slot edges, plus two diagonal straps. build
 * derives a single model scale from the smaller slot side and uses it for the inset, corner radius
 * and link spacing, so the layout depends only on the two sizes. add sets each link's alternating
 * roll from the list's running size, so the pattern carries on across the perimeter and both
 * straps.
 */
package net.mcreator.iceeramen.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Deterministic, bounded geometry for the Uzumaki hotbar restraints. */
public final class UzumakiChainsSlotGeometry {
    /**
     * The perimeter cap plus the two strap caps (56 + 22 + 22) equal this value, so the list never
     * grows past its initial capacity.
     */
    public static final int MAX_LINKS = 100;
    public static final float MAX_GLOW_SCALE = 1.3076923F;

    private static final int MAX_PERIMETER_LINKS = 56;
    private static final int MAX_STRAP_LINKS = 22;
    private static final double MODEL_RADIUS = Math.sqrt(7.575400000000001) / 16.0D;
    private static final double MODEL_LENGTH = 0.29375D;
    private static final double EDGE_CLEARANCE = 1.5D;

    private UzumakiChainsSlotGeometry() {}

    public static final class Link {
        public final float x;
        public final float y;
        public final float tangentDegrees;
        public final float rollDegrees;
        public final float scale;
        private Link(float x, float y, float tangent, float roll, float scale) {
            this.x = x;
            this.y = y;
            this.tangentDegrees = tangent;
            this.rollDegrees = roll;
            this.scale = scale;
        }
    }

    public static List<Link> build(float slotWidth, float slotHeight) {
        if (!Float.isFinite(slotWidth) || !Float.isFinite(slotHeight)
                || slotWidth < 8.0F || slotHeight < 8.0F) {
            throw new IllegalArgumentException(
                    "Chains slots need finite dimensions of at least 8 pixels.");
        }

        // Example for a 20x20 slot: scale 6.4, glow inset about 2.94, inner rectangle about 14.12
        // wide, and corner radius 5. The radius is the 5-pixel floor, because 16% of the side is
        // only about 2.26.
        float scale = Math.min(slotWidth, slotHeight) * 0.32F;
        // The inset uses the largest glow scale the renderer applies, so even the enlarged glow
        // pass stays EDGE_CLEARANCE pixels inside the slot.
        double glowInset =
                MODEL_RADIUS * scale * MAX_GLOW_SCALE + EDGE_CLEARANCE;
        double left = glowInset;
        double top = glowInset;
        double right = slotWidth - glowInset;
        double bottom = slotHeight - glowInset;
        double width = right - left;
        double height = bottom - top;
        // Capping the radius at half the smaller side keeps the straight runs non-negative. For an
        // 8-pixel slot the radius drops to about 1.92 and both runs become 0.
        double radius = Math.min(Math.min(width, height) / 2.0D,
                Math.max(5.0D, Math.min(width, height) * 0.16D));
        double straightX = Math.max(0.0D, width - 2.0D * radius);
        double straightY = Math.max(0.0D, height - 2.0D * radius);
        double cornerLength = Math.PI * radius / 2.0D;
        double perimeter = 2.0D * (straightX + straightY) + 4.0D * cornerLength;
        double spacing = MODEL_LENGTH * scale * 0.80D;
        // In the 20x20 case the perimeter is about 47.9 and the spacing about 1.50, giving 32
        // links. The count is kept between 12 and 56.
        int perimeterCount = boundedCount(perimeter / spacing, 12, MAX_PERIMETER_LINKS);
        List<Link> links = new ArrayList<Link>(MAX_LINKS);

        for (int i = 0; i < perimeterCount; i++) {
            double position = perimeter * i / perimeterCount;
            addPerimeterLink(links, position, left, top, right, bottom, radius,
                    straightX, straightY, cornerLength, scale);
        }

        // This inset puts each strap end on its corner arc at 45 degrees, radius/sqrt(2) from the
        // arc centre on both axes.
        double inset = radius * (1.0D - 1.0D / Math.sqrt(2.0D));
        addStrap(links, left + inset, top + inset, right - inset, bottom - inset, spacing, scale);
        addStrap(links, left + inset, bottom - inset, right - inset, top + inset, spacing, scale);
        return Collections.unmodifiableList(links);
    }

    private static int boundedCount(double value, int min, int max) {
        return (int) Math.max(min, Math.min(max, Math.ceil(value)));
    }

    /**
     * Walks p clockwise (y grows downward) through the top edge, top-right arc, right edge,
     * bottom-right arc, bottom edge, bottom-left arc, left edge and top-left arc. It subtracts
     * each segment's length until p falls inside one.
     */
    private static void addPerimeterLink(
            List<Link> out, double p, double left, double top, double right, double bottom,
            double radius, double straightX, double straightY, double cornerLength, float scale) {
        if (p <= straightX) {
            add(out, left + radius + p, top, 0.0D, scale);
            return;
        }
        p -= straightX;
        if (p <= cornerLength) {
            addArc(out, right - radius, top + radius, radius, -Math.PI / 2.0D + p / radius, scale);
            return;
        }
        p -= cornerLength;
        if (p <= straightY) {
            add(out, right, top + radius + p, 90.0D, scale);
            return;
        }
        p -= straightY;
        if (p <= cornerLength) {
            addArc(out, right - radius, bottom - radius, radius, p / radius, scale);
            return;
        }
        p -= cornerLength;
        if (p <= straightX) {
            add(out, right - radius - p, bottom, 180.0D, scale);
            return;
        }
        p -= straightX;
        if (p <= cornerLength) {
            addArc(out, left + radius, bottom - radius, radius, Math.PI / 2.0D + p / radius, scale);
            return;
        }
        p -= cornerLength;
        if (p <= straightY) {
            add(out, left, bottom - radius - p, 270.0D, scale);
            return;
        }
        p -= straightY;
        // Clamping the leftover distance to one quarter-turn keeps rounding from carrying the last
        // link past the start of the path.
        addArc(out, left + radius, top + radius, radius, Math.PI + Math.min(cornerLength, p) / radius, scale);
    }

    private static void addArc(
            List<Link> out, double cx, double cy, double radius, double angle, float scale) {
        // The tangent is the radius angle plus 90 degrees, which points along the clockwise
        // direction of travel.
        add(out, cx + Math.cos(angle) * radius, cy + Math.sin(angle) * radius,
                Math.toDegrees(angle + Math.PI / 2.0D), scale);
    }

    private static void addStrap(
            List<Link> out, double x1, double y1, double x2, double y2, double spacing, float scale) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        // Adding 1 counts both ends, and with at least 3 links count-1 is never 0. In the 20x20
        // case each strap is about 15.8 long and gets 12 links.
        int count = boundedCount(Math.hypot(dx, dy) / spacing + 1.0D, 3, MAX_STRAP_LINKS);
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        for (int i = 0; i < count; i++) {
            double t = (double) i / (count - 1);
            add(out, x1 + dx * t, y1 + dy * t, angle, scale);
        }
    }

    private static void add(
            List<Link> out, double x, double y, double tangent, float scale) {
        out.add(new Link((float) x, (float) y, (float) tangent,
                out.size() % 2 == 0 ? 20.0F : 80.0F, scale));
    }
}
