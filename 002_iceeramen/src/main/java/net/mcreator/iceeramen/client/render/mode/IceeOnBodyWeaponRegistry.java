/*
 * Builds, once at class load, an ordered map from item registry ids to immutable render specs read
 * from OnBodyWeaponDefinitions. It also builds a flat, read-only list of every custom model
 * location those specs name. get turns a stack into its registry id and looks it up, and the
 * on-body layer uses the result to decide whether and how to draw the stack.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.systems.weapons.OnBodyWeaponDefinitions;
import net.minecraft.client.renderer.model.ModelResourceLocation;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

@OnlyIn(Dist.CLIENT)
public final class IceeOnBodyWeaponRegistry {
    public enum BodyAnchor {
        BACK,
        WAIST
    }

    public enum MirrorMode {
        NONE,
        ALWAYS,
        SECOND_COPY
    }

    public static final class Spec {
        private final BodyAnchor anchor;
        private final Vector3d offset;
        private final MirrorMode mirrorMode;
        private final List<ModelResourceLocation> modelLocations;

        private Spec(BodyAnchor anchor, Vector3d offset, MirrorMode mirrorMode,
                List<ModelResourceLocation> modelLocations) {
            this.anchor = anchor;
            this.offset = offset;
            this.mirrorMode = mirrorMode;
            // The list is copied before wrapping, so later changes to the caller's list cannot
            // alter the spec.
            this.modelLocations = Collections.unmodifiableList(new ArrayList<ModelResourceLocation>(modelLocations));
        }

        public BodyAnchor getAnchor() {
            return anchor;
        }

        public Vector3d getOffset() {
            return offset;
        }

        public MirrorMode getMirrorMode() {
            return mirrorMode;
        }

        public List<ModelResourceLocation> getModelLocations() {
            return modelLocations;
        }

        /**
         * An empty model list means the layer falls back to the stack's own item model.
         */
        public boolean usesCustomModel() {
            return !modelLocations.isEmpty();
        }
    }

    private static final Map<ResourceLocation, Spec> SPECS;
    private static final Collection<ModelResourceLocation> SPECIAL_MODELS;

    static {
        // Insertion order follows the definitions. A repeated item id replaces the earlier spec.
        SPECS = new LinkedHashMap<ResourceLocation, Spec>();
        for (OnBodyWeaponDefinitions.Definition definition : OnBodyWeaponDefinitions.getAll()) {
            List<ModelResourceLocation> locations = new ArrayList<ModelResourceLocation>();
            for (String modelName : definition.getModelNames()) {
                // Each name gets the iceeramen namespace and the inventory variant, so "blade"
                // becomes iceeramen:blade#inventory.
                locations.add(new ModelResourceLocation("iceeramen:" + modelName, "inventory"));
            }
            // Enums are converted by constant name. A definition constant with no match here makes
            // valueOf throw during class initialisation, which leaves the whole registry unusable.
            SPECS.put(definition.getItemId(), new Spec(
                    BodyAnchor.valueOf(definition.getAnchor().name()),
                    definition.getOffset(),
                    MirrorMode.valueOf(definition.getMirrorMode().name()),
                    locations));
        }
        // Collected after the map is final, so replaced specs contribute nothing, and a model
        // shared by several specs appears once per spec.
        List<ModelResourceLocation> models = new ArrayList<ModelResourceLocation>();
        for (Spec spec : SPECS.values()) {
            models.addAll(spec.getModelLocations());
        }
        SPECIAL_MODELS = Collections.unmodifiableList(models);
    }

    private IceeOnBodyWeaponRegistry() {
    }

    public static Spec get(ItemStack stack) {
        // Empty or null stacks, items with no registry key, and items with no definition all yield
        // null, which the layer treats as "do not draw".
        if (stack == null || stack.func_190926_b()) {
            return null;
        }
        Item item = stack.func_77973_b();
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        return id == null ? null : SPECS.get(id);
    }

    public static Collection<ModelResourceLocation> getSpecialModels() {
        return SPECIAL_MODELS;
    }
}
