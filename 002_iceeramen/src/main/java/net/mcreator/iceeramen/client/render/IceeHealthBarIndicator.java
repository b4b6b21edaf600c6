/*
 * Collects health bars each frame after the world is drawn and draws them as quads that face the
 * camera. render first gathers bars from other players in a stage 2 or 3 tailed-beast form and
 * from hurt summoned bodies near the camera. Each bar holds a world anchor, a scale and raw health
 * values. It then draws each bar that lies within RANGE times its scale, using one buffer and one
 * render type for the whole frame. The Epic Fight check is cached, and that one answer picks both
 * the render type and whether vertices carry texture coordinates, so the two always agree.
 */
package net.mcreator.iceeramen.client.render;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.client.render.mode.TailedBeastFormClientState;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastCompanionEntity;
import net.mcreator.iceeramen.systems.jutsu.DragonSageEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonEntity;
import net.mcreator.iceeramen.systems.jutsu.GamabuntaEntity;
import net.mcreator.iceeramen.systems.jutsu.GamakichiEntity;
import net.mcreator.iceeramen.systems.jutsu.MandaEntity;
import net.mcreator.iceeramen.systems.jutsu.MultipartCombatTargets;
import net.mcreator.iceeramen.systems.jutsu.WoodGolemEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws health bars over hurt summon bodies and over other players in a tailed-beast form.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class IceeHealthBarIndicator {
    /**
     * Base draw distance, multiplied by each bar's scale: a player bar at scale 1 shows within 20
     * blocks, a summon bar at scale 4.5 within 90.
     */
    static final double RANGE = 20.0D;               // blocks
    static final double SCALE_HEIGHT = 8.0D;         // body height drawn at scale 1
    static final double MAXIMUM_SCALE = 4.0D;        // largest normal indicator scale
    static final double HEAD_GAP = 0.25D;            // gap above the top, in scale units
    static final double MOUNT_SCALE = 1.5D;          // multiplier for summon scales
    static final double SUMMON_SCALE = 4.5D;         // smallest summon indicator scale
    static final double FORM_TOP = 2.22D;            // bar height above a transformed player's feet

    /**
     * Sheet used when Epic Fight is loaded; the u and v numbers passed to quad are pixel positions
     * in it, divided by 256.
     */
    private static final ResourceLocation EPIC_FIGHT_ICONS =
            new ResourceLocation("epicfight", "textures/gui/battle_icons.png");
    /**
     * Null until epicFight first runs, then holds its answer.
     */
    private static Boolean epicFight;

    private IceeHealthBarIndicator() {}

    @SubscribeEvent
    public static void render(RenderWorldLastEvent event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71441_e == null || minecraft.field_71439_g == null || minecraft.field_71474_y.field_74319_N) return;
        float partial = event.getPartialTicks();
        // The pose stack of this event is relative to the camera, so each anchor is translated by
        // its offset from this point.
        Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
        List<Bar> bars = new ArrayList<>();
        gatherPlayers(minecraft, partial, bars);
        gatherBodies(minecraft, partial, camera, bars);
        if (bars.isEmpty()) return;

        // One buffer for the chosen type is shared by all bars and flushed once after the loop.
        IRenderTypeBuffer.Impl source = minecraft.func_228019_au_().func_228487_b_();
        RenderType itemBarType = epicFight() ? IceeHealthBarRenderTypes.textured(EPIC_FIGHT_ICONS) : IceeHealthBarRenderTypes.SOLID;
        IVertexBuilder vertices = source.getBuffer(itemBarType);
        MatrixStack stack = event.getMatrixStack();
        for (Bar bar : bars) {
            // Compares squared distances to avoid a square root; a bar with scale 6 is dropped
            // beyond 120 blocks.
            if (bar.anchor.func_72436_e(camera) > Math.pow(RANGE * bar.scale, 2.0D)) continue;
            stack.func_227860_a_();
            stack.func_227861_a_(bar.anchor.field_72450_a - camera.field_72450_a,
                    bar.anchor.field_72448_b - camera.field_72448_b,
                    bar.anchor.field_72449_c - camera.field_72449_c);
            stack.func_227863_a_(minecraft.func_175598_ae().func_229098_b_());
            stack.func_227862_a_((float) -bar.scale, (float) bar.scale, (float) bar.scale);
            draw(stack.func_227866_c_().func_227870_a_(), vertices, bar);
            stack.func_227865_b_();
        }
        // Ends the batch for this type so the bars are drawn now instead of staying in the shared
        // buffer.
        source.func_228462_a_(itemBarType);
    }

    private static void gatherPlayers(Minecraft minecraft, float partial, List<Bar> bars) {
        for (AbstractClientPlayerEntity player : minecraft.field_71441_e.func_217369_A()) {
            // Only other visible, living players in a hurt stage 2-3 form get a bar.
            if (player == minecraft.field_71439_g || player.func_184812_l_() || player.func_175149_v()
                    || player.func_82150_aj() || !player.func_70089_S() || player.field_70725_aQ >= 19) continue;
            TailedBeastFormClientState.State state = TailedBeastFormClientState.get(player);
            // A form with action 4 shows no bar, and hurt skips a player at full health with no
            // active effects.
            if (state == null || state.action == 4 || state.form.stage < 2 || state.form.stage > 3 || !hurt(player)) continue;
            Vector3d feet = interpolated(player, partial);
            // The anchor sits FORM_TOP + HEAD_GAP = 2.47 blocks above the interpolated feet,
            // always at scale 1.
            bars.add(new Bar(feet.func_72441_c(0.0D, FORM_TOP + HEAD_GAP, 0.0D), 1.0D,
                    player.func_110143_aJ(), player.func_110138_aP(), player.func_110139_bj()));
        }
    }

    private static void gatherBodies(Minecraft minecraft, float partial, Vector3d camera, List<Bar> bars) {
        // summonScale of an unbounded height gives the largest summon scale, 4 × 1.5 = 6, so the
        // search box reaches 20 × 6 + 32 = 152 blocks from the camera along each axis, past the
        // largest draw range of 120.
        AxisAlignedBB around = new AxisAlignedBB(camera, camera).func_186662_g(RANGE * summonScale(Double.MAX_VALUE) + 32.0D);
        for (LivingEntity body : minecraft.field_71441_e.func_175647_a(LivingEntity.class, around, IceeHealthBarIndicator::summonBody)) {
            if (body.func_82150_aj() || !body.func_70089_S() || body.field_70725_aQ >= 19 || !hurt(body)) continue;
            double top = top(body, partial);
            if (Double.isNaN(top)) continue;
            Vector3d feet = interpolated(body, partial);
            // The drawn scale is computed again from the returned top minus the interpolated feet,
            // a span that includes riders and the head gap; a 30-block span gives 30 / 8 = 3.75,
            // times 1.5 = 5.625.
            bars.add(new Bar(new Vector3d(feet.field_72450_a, top, feet.field_72449_c),
                    summonScale(top - feet.field_72448_b), body.func_110143_aJ(), body.func_110138_aP(),
                    body.func_110139_bj()));
        }
    }

    /** Summoned bodies that get a health bar. */
    static boolean summonBody(Entity entity) {
        return entity instanceof GamakichiEntity || entity instanceof GamabuntaEntity
                || entity instanceof MandaEntity || entity instanceof DragonSageEntity
                || entity instanceof WoodGolemEntity
                || entity instanceof TailedBeastCompanionEntity
                || entity instanceof ExplosionC2DragonEntity;
    }

    private static boolean hurt(LivingEntity entity) {
        // A body at full health still counts as hurt while it has any active effect.
        return entity.func_110143_aJ() < entity.func_110138_aP() || !entity.func_70651_bq().isEmpty();
    }

    private static double top(Entity body, float partial) {
        // Starts at negative infinity, so an empty part list leaves it non-finite and the entity's
        // own box top is used.
        double top = Double.NEGATIVE_INFINITY;
        for (AxisAlignedBB part : MultipartCombatTargets.bounds(body)) top = Math.max(top, part.field_72337_e);
        if (!Double.isFinite(top)) top = body.func_174813_aQ().field_72337_e;

        // The scale comes from the body alone; riders only raise the bar's position.
        double scale = summonScale(top - body.func_226278_cu_());
        for (Entity rider : body.func_184188_bt()) top = Math.max(top, rider.func_174813_aQ().field_72337_e);
        // The boxes sit at the current tick's position. Adding the interpolated Y minus the
        // current Y moves the top to the smoothed position for this frame: previous Y 10, current
        // Y 11 and partial 0.5 give -0.5. The gap then grows with scale: 0.25 × 4.5 = 1.125
        // blocks.
        return top + (MathHelper.func_219803_d(partial, body.field_70137_T, body.func_226278_cu_())
                - body.func_226278_cu_()) + HEAD_GAP * scale;
    }

    /**
     * The normal indicator scale for a body with {@code height} blocks of height: one at
     * {@link #SCALE_HEIGHT} or below, growing linearly up to {@link #MAXIMUM_SCALE}.
     */
    static double scaleFor(double height) {
        // Height 16 gives 2, height 4 clamps up to 1, height 40 clamps down to 4.
        return MathHelper.func_151237_a(height / SCALE_HEIGHT, 1.0D, MAXIMUM_SCALE);
    }

    /**
     * The indicator scale for a summon: the normal scale times {@link #MOUNT_SCALE}, but never
     * below {@link #SUMMON_SCALE}.
     */
    static double summonScale(double height) {
        // The 4.5 floor wins until scaleFor reaches 3, so every height below 24 blocks gets 4.5;
        // height 32 gives 4 × 1.5 = 6.
        return Math.max(scaleFor(height) * MOUNT_SCALE, SUMMON_SCALE);
    }

    private static Vector3d interpolated(Entity entity, float partial) {
        return new Vector3d(MathHelper.func_219803_d(partial, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partial, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partial, entity.field_70136_U, entity.func_226281_cx_()));
    }

    private static boolean epicFight() {
        // If the mod list is missing at the first call, false is cached and never checked again.
        if (epicFight == null) epicFight = ModList.get() != null && ModList.get().isLoaded("epicfight");
        return epicFight;
    }

    private static void draw(Matrix4f matrix, IVertexBuilder vertices, Bar bar) {
        // Health becomes a 0 to 1 fraction of maximum; a zero maximum draws an empty bar instead
        // of dividing by zero.
        float health = bar.maximum > 0.0F ? MathHelper.func_76131_a(bar.health / bar.maximum, 0.0F, 1.0F) : 0.0F;
        // The bar spans x from -0.5 to 0.5; at 75% health split is 0.25, so the red fill covers
        // -0.5 to 0.25 and the dark remainder 0.25 to 0.5.
        float split = -0.5F + health;
        boolean textured = epicFight();
        // Texture u runs from pixel 1 to 62 scaled by health, so at 75% the fill samples 1 to 46.5
        // and the remainder 46.5 to 62; in solid mode only the colors matter.
        quad(matrix, vertices, textured, -0.5F, -0.05F, split, 0.05F, 1.0F, 15.0F, 62.0F * health, 20.0F, 0xFFD8302A);
        quad(matrix, vertices, textured, split, -0.05F, 0.5F, 0.05F, 62.0F * health, 10.0F, 62.0F, 15.0F, 0xFF2A1C1C);
        // Absorption is drawn last, over the left part of the fill, as a fraction of maximum
        // health: 4 absorption on a maximum of 20 covers -0.5 to -0.3.
        if (bar.absorption > 0.0F && bar.maximum > 0.0F) {
            float shield = MathHelper.func_76131_a(bar.absorption / bar.maximum, 0.0F, 1.0F);
            quad(matrix, vertices, textured, -0.5F, -0.05F, shield - 0.5F, 0.05F, 1.0F, 20.0F, 62.0F * shield, 25.0F, 0xFFE8C840);
        }
    }

    private static void quad(Matrix4f matrix, IVertexBuilder vertices, boolean textured, float left,
            float top, float right, float bottom, float u0, float v0, float u1, float v1, int color) {
        // Zero-width quads are skipped, which happens to the fill at zero health and to the
        // remainder at full health.
        if (right <= left) return;
        // Textured quads get opaque white vertex color so the texture's own colors show; solid
        // quads unpack ARGB from color, so 0xFFD8302A gives alpha 255, red 216, green 48, blue 42.
        int a = textured ? 0xFF : color >>> 24 & 0xFF, r = textured ? 0xFF : color >> 16 & 0xFF,
                g = textured ? 0xFF : color >> 8 & 0xFF, b = textured ? 0xFF : color & 0xFF;
        float scale = 1.0F / 256.0F;
        vertex(matrix, vertices, textured, left, top, r, g, b, a, u0 * scale, v0 * scale);
        vertex(matrix, vertices, textured, left, bottom, r, g, b, a, u0 * scale, v1 * scale);
        vertex(matrix, vertices, textured, right, bottom, r, g, b, a, u1 * scale, v1 * scale);
        vertex(matrix, vertices, textured, right, top, r, g, b, a, u1 * scale, v0 * scale);
    }

    private static void vertex(Matrix4f matrix, IVertexBuilder vertices, boolean textured, float x, float y,
            int r, int g, int b, int a, float u, float v) {
        vertices.func_227888_a_(matrix, x, y, 0.0F).func_225586_a_(r, g, b, a);
        // Texture coordinates are written only in textured mode, matching the vertex format of the
        // type picked in render by the same cached check.
        if (textured) vertices.func_225583_a_(u, v);
        vertices.func_181675_d();
    }

    /** Health values as read from the entity; they are clamped only when drawn. */
    private static final class Bar {
        /**
         * World position of the bar's center, head gap already added.
         */
        final Vector3d anchor;
        final double scale;
        final float health, maximum, absorption;

        Bar(Vector3d anchor, double scale, float health, float maximum, float absorption) {
            this.anchor = anchor;
            this.scale = scale;
            this.health = health;
            this.maximum = maximum;
            this.absorption = absorption;
        }
    }
}
