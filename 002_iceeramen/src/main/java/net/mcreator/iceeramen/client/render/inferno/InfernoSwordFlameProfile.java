/*
 * Describes one weapon's flame geometry without change after construction: a weapon path plus one
 * or more named Components, each tied to a hand through Attachment and holding one or more
 * InfernoFlameHull instances. Both constructors are package-private and check their input, copy
 * the given lists into read-only ones, and reject duplicate ids. Each Component also merges its
 * hulls' bounds into one axis-aligned box when it is built, and the deprecated base, tip and width
 * getters are derived from that box.
 */
package net.mcreator.iceeramen.client.render.inferno;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class InfernoSwordFlameProfile {

    public enum Attachment {
        MAIN_HAND,
        OFF_HAND
    }

    private final String weaponPath;
    private final List<Component> components;

    InfernoSwordFlameProfile(String weaponPath, List<Component> components) {
        // A path of only spaces fails the trim check, but an accepted path is stored as given,
        // untrimmed.
        if (weaponPath == null || weaponPath.trim().isEmpty() || components == null || components.isEmpty()) {
            throw new IllegalArgumentException(
                "Inferno sword flame profiles require a weapon path and at least one component.");
        }
        this.weaponPath = weaponPath;
        Set<String> ids = new HashSet<>();
        List<Component> ownedComponents = new ArrayList<>(components.size());
        // The null check runs before getId, so a null component is reported as an id error rather
        // than a NullPointerException; copying into a new list keeps later changes to the caller's
        // list from reaching the profile.
        for (Component component : components) {
            if (component == null || !ids.add(component.getId())) {
                throw new IllegalArgumentException(
                    "Inferno sword flame component ids must be non-null and unique within a profile.");
            }
            ownedComponents.add(component);
        }
        this.components = Collections.unmodifiableList(ownedComponents);
    }

    public String getWeaponPath() {
        return weaponPath;
    }

    public List<Component> getComponents() {
        return components;
    }

    /**
     * Sums hulls over all components; for hiramekarei's single component of eight hulls this is 8.
     */
    public int getHullCount() {
        int count = 0;
        for (Component component : components) {
            count += component.getHulls().size();
        }
        return count;
    }

    public static final class Component {

        private final String id;
        private final Attachment attachment;
        private final List<InfernoFlameHull> hulls;
        private final float minX;
        private final float minY;
        private final float minZ;
        private final float maxX;
        private final float maxY;
        private final float maxZ;

        Component(String id, Attachment attachment, List<InfernoFlameHull> hulls) {
            // The id may hold only lowercase letters, digits and underscores, so "right_blade"
            // passes while "Blade" or an empty id fails.
            if (id == null || !id.matches("[a-z0-9_]+") || attachment == null || hulls == null || hulls.isEmpty()) {
                throw new IllegalArgumentException(
                    "Inferno sword flame components require a lowercase id, attachment, and at least one closed hull.");
            }
            Set<String> hullIds = new HashSet<>();
            List<InfernoFlameHull> ownedHulls = new ArrayList<>(hulls.size());
            // Starting at the infinities lets the first hull's bounds replace them, and the
            // non-empty check above ensures at least one hull does.
            float localMinX = Float.POSITIVE_INFINITY;
            float localMinY = Float.POSITIVE_INFINITY;
            float localMinZ = Float.POSITIVE_INFINITY;
            float localMaxX = Float.NEGATIVE_INFINITY;
            float localMaxY = Float.NEGATIVE_INFINITY;
            float localMaxZ = Float.NEGATIVE_INFINITY;
            for (InfernoFlameHull hull : hulls) {
                if (hull == null || !hullIds.add(hull.getId())) {
                    throw new IllegalArgumentException(
                        "Inferno sword flame component hull ids must be non-null and unique.");
                }
                ownedHulls.add(hull);
                InfernoFlameHull.Bounds bounds = hull.getBounds();
                localMinX = Math.min(localMinX, bounds.getMinX());
                localMinY = Math.min(localMinY, bounds.getMinY());
                localMinZ = Math.min(localMinZ, bounds.getMinZ());
                localMaxX = Math.max(localMaxX, bounds.getMaxX());
                localMaxY = Math.max(localMaxY, bounds.getMaxY());
                localMaxZ = Math.max(localMaxZ, bounds.getMaxZ());
            }
            this.id = id;
            this.attachment = attachment;
            this.hulls = Collections.unmodifiableList(ownedHulls);
            this.minX = localMinX;
            this.minY = localMinY;
            this.minZ = localMinZ;
            this.maxX = localMaxX;
            this.maxY = localMaxY;
            this.maxZ = localMaxZ;
        }

        public String getId() {
            return id;
        }

        public Attachment getAttachment() {
            return attachment;
        }

        public List<InfernoFlameHull> getHulls() {
            return hulls;
        }

        @Deprecated
        public Vector3f getBase() {
            // Centre of the box in X and Z at its lowest or highest Y. Example: bounds X 0.4–0.6,
            // Y 0–1.9, Z 0.45–0.55 give base (0.5, 0, 0.5) and tip (0.5, 1.9, 0.5), and getWidth
            // gives max(0.2, 0.1) × 0.5 = 0.1.
            return new Vector3f((minX + maxX) * 0.5F, minY, (minZ + maxZ) * 0.5F);
        }

        @Deprecated
        public Vector3f getTip() {
            return new Vector3f((minX + maxX) * 0.5F, maxY, (minZ + maxZ) * 0.5F);
        }

        @Deprecated
        public float getWidth() {
            return Math.max(maxX - minX, maxZ - minZ) * 0.5F;
        }

        /**
         * Adds up the vertex list size of every hull, so a point shared by two adjacent hulls is
         * counted once per hull.
         */
        public int getVertexCount() {
            int count = 0;
            for (InfernoFlameHull hull : hulls) {
                count += hull.getVertices().size();
            }
            return count;
        }
    }
}
