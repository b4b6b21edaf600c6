/*
 * Links the gunbai fan and kama with a sagging chain drawn from copies of one link of the gunbai
 * model. While items render, recordFan and recordKama store each anchor as a transformed point
 * plus a scale, in maps keyed by the holder's entity id. renderKama sets kamaHolder only while its
 * callback draws the kama, so recordKama knows whose ring it just saw. It then removes both
 * anchors and passes them to drawChain. The fan must therefore be recorded before renderKama runs
 * for the same holder, and each pair of anchors is used once.
 */
package net.mcreator.iceeramen.client.render.item;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.systems.weapons.HalloweenWeapon;
import net.mcreator.iceeramen.systems.weapons.HalloweenWeaponItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws a chain between the Blood Moon Gunbai fan and the kama held alongside it.
 *
 * <p>The fan and kama anchors are recorded while their items render; the chain then sags as a
 * parabola between them and is built from single links of the gunbai model.
 */
@OnlyIn(Dist.CLIENT)
public final class HalloweenGunbaiChain {
    private static final String ID = HalloweenWeapon.BLOOD_MOON_GUNBAI.getId();
    private static final GeoModelAsset MODEL = GeoModelAsset.staticModel(
            new ResourceLocation("iceeramen", "geo/weapons/" + ID + ".geo.json"),
            "geometry." + ID);
    private static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entities/" + ID + ".png");
    /** The chain's anchor on the fan, in model pixels. */
    static final float[] FAN_ANCHOR = {0.0F, -6.45F, 0.0F};
    /** Chain ring and grip on the kama, in model pixels. */
    static final float[] KAMA_RING = {-3.75F, -22.625F, 0.0F};
    static final float[] KAMA_GRIP = {-6.86F, -28.0F, 0.0F};

    /**
     * LINKS is the number of link copies along the chain; SAMPLES is the number of straight
     * segments used to measure the curve's arc length.
     */
    private static final int LINKS = 7, SAMPLES = 64;
    /**
     * The rest length of the chain is LINKS × LINK_PIXELS / 16 = 7 × 2.4 / 16 = 1.05 units,
     * multiplied by the anchor scale.
     */
    private static final float LINK_PIXELS = 2.4F;
    /** Hides the {@code chain_02} subtree so a single link is sampled. */
    private static final GeoRenderOptions ONE_LINK = GeoRenderOptions.defaults().hideSubtree("chain_02");
    /**
     * Each value is {x, y, z, scale}, as produced by anchor().
     */
    private static final Map<Integer, float[]> FAN = new HashMap<>(), KAMA = new HashMap<>();
    /**
     * This field is non-null only inside renderKama's callback.
     */
    private static LivingEntity kamaHolder;

    private HalloweenGunbaiChain() { }

    /** Visible, off hand empty and the Blood Moon Gunbai in the main hand. */
    public static boolean isDual(LivingEntity entity) {
        return entity != null && !entity.func_82150_aj() && entity.func_184592_cb().func_190926_b()
                && entity.func_184614_ca().func_77973_b() instanceof HalloweenWeaponItems.HalloweenWeaponItem
                && ((HalloweenWeaponItems.HalloweenWeaponItem) entity.func_184614_ca().func_77973_b()).getWeapon()
                == HalloweenWeapon.BLOOD_MOON_GUNBAI;
    }

    /** The player holding {@code stack} in the main hand, if that player holds the gunbai dual. */
    static PlayerEntity dualHolder(ItemStack stack) {
        // Players are matched by stack identity (==), not equality, so only the exact stack
        // instance being rendered is found. The method returns null at the first match if that
        // player is not holding the gunbai dual.
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71441_e == null) return null;
        for (PlayerEntity player : minecraft.field_71441_e.func_217369_A())
            if (player.func_184614_ca() == stack) return isDual(player) ? player : null;
        return null;
    }

    /** The fan pass records the anchor it just rendered; the kama pass consumes it. */
    static void recordFan(LivingEntity holder, Matrix4f matrix) {
        FAN.put(holder.func_145782_y(), anchor(matrix, FAN_ANCHOR));
    }

    /** Records the kama ring for the holder whose kama is currently being drawn. */
    static void recordKama(Matrix4f matrix) {
        // Outside renderKama's callback this does nothing, so a kama drawn elsewhere leaves no
        // anchor.
        if (kamaHolder != null) KAMA.put(kamaHolder.func_145782_y(), anchor(matrix, KAMA_RING));
    }

    public static ItemStack kamaStack() { return new ItemStack(HalloweenWeaponItems.gunbaiKama()); }

    /**
     * Draws the holder's kama through the given hand-item callback, then the chain between the
     * recorded fan and kama anchors.
     */
    public static void renderKama(LivingEntity holder, MatrixStack matrices, IRenderTypeBuffer buffers,
                                  int light, Vector3f down, Runnable renderHandItem) {
        kamaHolder = holder;
        try {
            renderHandItem.run();
        } finally {
            // Clearing the holder in finally keeps later recordKama calls from attaching to this
            // holder, even if the callback throws.
            kamaHolder = null;
        }
        // Both anchors are removed here. If either one was not recorded this frame, no chain is
        // drawn and the other anchor is discarded.
        float[] fan = FAN.remove(holder.func_145782_y()), kama = KAMA.remove(holder.func_145782_y());
        if (fan == null || kama == null) return;
        // A w of 0 drops the matrix translation, so only the direction of "down" is carried into
        // the anchors' space.
        Vector4f direction = new Vector4f(down.func_195899_a(), down.func_195900_b(), down.func_195902_c(), 0.0F);
        direction.func_229372_a_(matrices.func_227866_c_().func_227870_a_());
        Vector3f downView = new Vector3f(direction.func_195910_a(), direction.func_195913_b(), direction.func_195914_c());
        // If the transformed direction cannot be normalised (zero length), the chain is skipped.
        if (!downView.func_229194_d_()) return;
        drawChain(fan, kama, (fan[3] + kama[3]) / 2.0F, downView, buffers, light);
    }

    private static float[] anchor(Matrix4f matrix, float[] pixels) {
        // Model pixels become units with y measured from 24. For the fan anchor, y -6.45 gives (24
        // + 6.45) / 16 ≈ 1.903 before the matrix is applied.
        Vector4f point = new Vector4f(pixels[0] / 16.0F, (24.0F - pixels[1]) / 16.0F, pixels[2] / 16.0F, 1.0F);
        point.func_229372_a_(matrix);
        Vector4f unit = new Vector4f(1.0F, 0.0F, 0.0F, 0.0F);
        unit.func_229372_a_(matrix);
        // The length of the transformed x unit vector gives the matrix's scale along x. drawChain
        // uses it to size the links.
        float scale = (float) Math.sqrt(unit.func_195910_a() * unit.func_195910_a()
                + unit.func_195913_b() * unit.func_195913_b() + unit.func_195914_c() * unit.func_195914_c());
        return new float[]{point.func_195910_a(), point.func_195913_b(), point.func_195914_c(), scale};
    }

    /** Parabolic sag from {@code a} to {@code b} along {@code down}, drawn as {@link #LINKS} links. */
    static void drawChain(float[] a, float[] b, float scale, Vector3f down, IRenderTypeBuffer buffers, int light) {
        float length = LINKS * LINK_PIXELS / 16.0F * scale;
        float[] chord = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
        float span = (float) Math.sqrt(chord[0] * chord[0] + chord[1] * chord[1] + chord[2] * chord[2]);
        // When the endpoints are at least the rest length apart, the chain is straight. Otherwise
        // the depth comes from the parabola arc-length estimate, capped at half the depth of a V
        // shape. For example, with length 1.05 and span 0.6, the estimate is √(3·0.6·0.45/8) ≈
        // 0.318 and the cap is 0.5·√(1.1025−0.36) ≈ 0.431, so the depth is 0.318.
        float depth = span >= length ? 0.0F : (float) Math.min(Math.sqrt(3.0F * span * (length - span) / 8.0F),
                0.5D * Math.sqrt(length * length - span * span));
        float[][] sampled = new float[SAMPLES + 1][];
        for (int i = 0; i <= SAMPLES; i++) {
            // The sag 4·depth·t(1−t) is 0 at both ends and equals depth at t = 0.5.
            float t = i / (float) SAMPLES, sag = 4.0F * depth * t * (1.0F - t);
            sampled[i] = new float[]{a[0] + chord[0] * t + down.func_195899_a() * sag,
                    a[1] + chord[1] * t + down.func_195900_b() * sag, a[2] + chord[2] * t + down.func_195902_c() * sag};
        }
        float[] along = new float[SAMPLES + 1];
        // along[i] holds the cumulative arc length up to sample i, so along[SAMPLES] is the total
        // length of the curve.
        for (int i = 1; i <= SAMPLES; i++) along[i] = along[i - 1] + dist(sampled[i - 1], sampled[i]);
        float total = along[SAMPLES];
        if (total <= 1.0e-5F) return;
        GeoRenderSnapshot link;
        try {
            // The link model is sampled once per chain with chain_02 hidden, so only the chain_01
            // link is drawn.
            link = GeoModelRenderer.INSTANCE.sample(MODEL, GeoAnimationPlayback.staticPose(), ONE_LINK);
        } catch (GeoAssetException exception) {
            GeoModelRenderer.INSTANCE.reportFailure(MODEL, exception);
            return;
        }
        IVertexBuilder vertices = buffers.getBuffer(RenderType.func_228640_c_(TEXTURE));
        // A stretch of at least 1 lengthens the links when the curve is longer than the rest
        // length. For example, total 1.4 against length 1.05 gives a stretch of about 1.333.
        float stretch = Math.max(1.0F, total / length);
        float[] last = sampled[0];
        int cursor = 0;
        for (int i = 0; i < LINKS; i++) {
            float want = total * (i + 1) / (float) LINKS;
            while (cursor < SAMPLES - 1 && along[cursor + 1] < want) cursor++;
            float room = along[cursor + 1] - along[cursor];
            float[] next = lerp(sampled[cursor], sampled[cursor + 1],
                    room <= 0.0F ? 0.0F : (want - along[cursor]) / room);
            Vector3f axis = new Vector3f(next[0] - last[0], next[1] - last[1], next[2] - last[2]);
            // A zero-length link is not drawn, but last still advances.
            if (axis.func_229194_d_()) {
                // A fresh stack is used because the anchors are already transformed, so no parent
                // transform applies.
                MatrixStack matrices = new MatrixStack();
                matrices.func_227861_a_(last[0], last[1], last[2]);
                matrices.func_227863_a_(between(new Vector3f(0.0F, 1.0F, 0.0F), axis));
                // Every other link is turned 90° about Y so that neighbouring links interlock.
                matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(i % 2 == 0 ? 0.0F : 90.0F));
                matrices.func_227862_a_(scale, scale * stretch, scale);
                // This shifts the link model so its fan-anchor point, converted as in anchor(),
                // sits at the link's start.
                matrices.func_227861_a_(-FAN_ANCHOR[0] / 16.0F, -(24.0F - FAN_ANCHOR[1]) / 16.0F, -FAN_ANCHOR[2] / 16.0F);
                link.renderSubtree("chain_01", matrices, vertices, light, OverlayTexture.field_229196_a_, 1, 1, 1, 1);
            }
            last = next;
        }
    }

    /**
     * The quaternion (from × to, 1 + dot), once normalised, rotates from onto to. Near-opposite
     * vectors would make it almost zero, so a fixed 180° rotation is used instead.
     */
    private static Quaternion between(Vector3f from, Vector3f to) {
        Vector3f cross = from.func_229195_e_();
        cross.func_195896_c(to);
        float dot = from.func_195903_b(to);
        if (dot < -0.9999F) return Vector3f.field_229183_f_.func_229187_a_(180.0F);
        Quaternion quaternion = new Quaternion(cross.func_195899_a(), cross.func_195900_b(), cross.func_195902_c(), 1.0F + dot);
        quaternion.func_227067_f_();
        return quaternion;
    }

    private static float[] lerp(float[] a, float[] b, float t) {
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    private static float dist(float[] a, float[] b) {
        float dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
