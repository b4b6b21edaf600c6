/*
 * Keeps one armor model per ModeRenderSpec object and rebuilds it through spec.createArmorModel()
 * when ModeRenderOptimizations.modelGeneration() changes. At creation, Entry records position,
 * rotation and visibility of every part reachable from the seven roots. Each get() resets six pose
 * fields and writes the recorded values back before returning the model. No locking is used.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

/**
 * Caches one armor model per spec and restores its captured part state and
 * pose flags before each use, so state set during one render does not leak
 * into the next.
 */
final class ModeArmorModelCache {
    private static final Field CHILDREN = childrenField();
    /**
     * Keys compare by identity, so two equal but distinct specs get separate models.
     */
    private final Map<ModeRenderSpec, Entry> models = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    <M extends BipedModel<?>> M get(ModeRenderSpec spec) {
        Entry entry = models.get(spec);
        int generation = ModeRenderOptimizations.modelGeneration();
        // A null model is cached with its generation as well, so creation is not retried until the
        // generation changes.
        if (entry == null || entry.generation != generation) {
            entry = new Entry(spec.createArmorModel(), generation);
            models.put(spec, entry);
        }
        // Runs on every call, including straight after creation.
        entry.restore();
        // Unchecked; the caller's M must match the type the spec creates.
        return (M) entry.model;
    }

    private static final class Entry {
        private final BipedModel<?> model;
        private final int generation;
        private final List<PartState> parts = new ArrayList<>();

        Entry(BipedModel<?> model, int generation) {
            this.model = model;
            this.generation = generation;
            // With no model nothing is captured and restore does nothing.
            if (model == null) {
                return;
            }
            Map<ModelRenderer, Boolean> visited = new IdentityHashMap<>();
            for (ModelRenderer root : new ModelRenderer[]{model.field_78116_c, model.field_178720_f,
                    model.field_78115_e, model.field_178723_h, model.field_178724_i,
                    model.field_178721_j, model.field_178722_k}) {
                capture(root, visited);
            }
        }

        private void capture(ModelRenderer part, Map<ModelRenderer, Boolean> visited) {
            // The visited map stops a shared part being captured twice and ends recursion on
            // cycles.
            if (part == null || visited.put(part, Boolean.TRUE) != null) {
                return;
            }
            parts.add(new PartState(part));
            try {
                for (Object child : (List<?>) CHILDREN.get(part)) {
                    capture((ModelRenderer) child, visited);
                }
            } catch (IllegalAccessException exception) {
                // Rethrown unchecked so the constructor declares nothing; it propagates out of
                // get().
                throw new IllegalStateException("Cannot capture authored mode model children", exception);
            }
        }

        void restore() {
            if (model == null) {
                return;
            }
            // Two fields are set to ArmPose.EMPTY, three to false and one to 0 before the parts
            // are restored.
            model.field_187075_l = BipedModel.ArmPose.EMPTY;
            model.field_187076_m = BipedModel.ArmPose.EMPTY;
            model.field_228270_o_ = false;
            model.field_217113_d = false;
            model.field_217114_e = false;
            model.field_217112_c = 0.0F;
            for (PartState part : parts) {
                part.restore();
            }
        }
    }

    private static Field childrenField() {
        Field field;
        try {
            field = ModelRenderer.class.getDeclaredField("childModels");
        } catch (NoSuchFieldException exception) {
            field = ObfuscationReflectionHelper.findField(ModelRenderer.class, "field_78805_m");
        }
        field.setAccessible(true);
        return field;
    }

    private static final class PartState {
        private final ModelRenderer part;
        private final float x;
        private final float y;
        private final float z;
        private final float rx;
        private final float ry;
        private final float rz;
        private final boolean visible;

        PartState(ModelRenderer part) {
            this.part = part;
            this.x = part.field_78800_c;
            this.y = part.field_78797_d;
            this.z = part.field_78798_e;
            this.rx = part.field_78795_f;
            this.ry = part.field_78796_g;
            this.rz = part.field_78808_h;
            this.visible = part.field_78806_j;
        }

        void restore() {
            // The captured x, y and z go through func_78793_a; rotations and visibility are
            // written directly.
            part.func_78793_a(x, y, z);
            part.field_78795_f = rx;
            part.field_78796_g = ry;
            part.field_78808_h = rz;
            part.field_78806_j = visible;
        }
    }
}
