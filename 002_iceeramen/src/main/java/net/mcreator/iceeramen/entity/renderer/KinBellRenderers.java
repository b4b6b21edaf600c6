/*
 * Draws the Kin bell senbon pair and the bell chime on the client, and runs their client-side
 * sound and pose hooks. For a senbon pair, tickSenbon links the owner's pose to the pair in
 * StoryNpcPoseClientState during the opening ticks; once the pair is launched it starts a single
 * FlightJingle that follows the belled needle's tip, and a per-entity flag stops it from starting
 * again. tickChime does the same pose linking for the tell chime. SenbonRenderer and ChimeRenderer
 * work out points in world space and pass the interpolated entity position as an anchor; every
 * builder (drawBell, ribbon, strip, billboard, flatRing through quad) subtracts that anchor to get
 * coordinates relative to the matrix the renderer was given. Glow and thread geometry use two
 * custom render types over one texture sheet, and the belled needle uses a baked senbon model when
 * one is loaded.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.jutsu.GenjutsuClientEffects;
import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.systems.jutsu.GenjutsuReleaseRules;
import net.mcreator.iceeramen.systems.jutsu.KinBellEntities;
import net.mcreator.iceeramen.systems.jutsu.KinBellMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.TickableSound;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client renderers for the Kin bell senbon and chime entities. Everything is
 * drawn from quads over one texture sheet, plus the baked senbon model when it
 * is available.
 */
@OnlyIn(Dist.CLIENT)
public final class KinBellRenderers {

    /**
     * The single texture sheet for every quad drawn here; both renderers also report it as their
     * entity texture.
     */
    public static final ResourceLocation SHEET = new ResourceLocation("iceeramen",
            "textures/entity/kin_bell/kin_bell.png");

    // additive glow for flashes, motes and trails; translucent for threads and fallback blades
    private static final RenderType GLOW = Types.additive("iceeramen_kin_bell_glow", SHEET);
    /**
     * Both types come from the Types factories at the end of the file and differ mainly in
     * blending: GLOW adds source colour scaled by alpha onto what is behind it, while THREAD
     * blends over it by alpha.
     */
    private static final RenderType THREAD = Types.translucent("iceeramen_kin_bell_thread", SHEET);

    // sheet UV regions as {u0, v0, u1, v1}
    private static final float[] METAL = {0.000f, 0.000f, 0.250f, 0.500f};
    private static final float[] SLOT = {0.250f, 0.000f, 0.375f, 0.500f};
    private static final float[] STRING = {0.375f, 0.000f, 0.500f, 0.500f};
    private static final float[] RING = {0.500f, 0.000f, 0.750f, 0.500f};
    private static final float[] SOFT = {0.750f, 0.000f, 1.000f, 0.500f};
    /**
     * The lower half of the sheet (v 0.5 to 1) holds the steel, streak and star regions; the upper
     * half holds the five bell, slot, string, ring and soft-glow regions.
     */
    private static final float[] STEEL = {0.000f, 0.500f, 0.250f, 1.000f};
    private static final float[] STREAK = {0.250f, 0.500f, 0.500f, 1.000f};
    private static final float[] STAR = {0.500f, 0.500f, 0.750f, 1.000f};

    /**
     * Bell radius in blocks. drawBell pivots the bell about a point one radius above its centre,
     * and strings are tied at or near that top.
     */
    private static final float BELL_RADIUS = 0.085f;
    /**
     * Packed light with block and sky light both at their maximum, so streaks and glow quads
     * ignore how dark the surroundings are.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private KinBellRenderers() {
    }

    // ------------------------------------------------------------------ models

    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(KinBellEntities.BELL_SENBON, SenbonRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(KinBellEntities.BELL_CHIME, ChimeRenderer::new);
        }
    }

    // ------------------------------------------------------------------ client tick

    /** Keeps the owner's throwing pose registered early on and starts the needle's jingle once it flies. */
    public static void tickSenbon(KinBellEntities.BellSenbonEntity bellSenbon) {
        // While the owner exists and the pair has existed for at most 18 ticks, the owner's entity
        // id is linked to this pair in StoryNpcPoseClientState on every tick.
        LivingEntity owner = bellSenbon.getOwnerEntity();
        if (owner != null && bellSenbon.field_70173_aa <= 18) {
            StoryNpcPoseClientState.register(owner.func_145782_y(), bellSenbon);
        }
        // The jingle starts at most once per entity. It needs a launched pair and a belled tip at
        // the whole-tick age. The flag is set before the sound lookup, so a missing sound event is
        // not looked up again on later ticks.
        if (!bellSenbon.jingleStarted && bellSenbon.isLaunched()
                && bellSenbon.needleTip(false, bellSenbon.field_70173_aa) != null) {
            bellSenbon.jingleStarted = true;
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS
                    .getValue(new ResourceLocation("iceeramen", "kin_bell_jingle"));
            // The registry returns null when no sound is registered under that name, and then
            // nothing plays.
            if (sound != null) {
                Minecraft.func_71410_x().func_147118_V().func_147682_a(new FlightJingle(bellSenbon, sound));
            }
        }
    }

    /** Keeps the casting pose registered while the tell chime is active. */
    public static void tickChime(KinBellEntities.BellChimeEntity chime) {
        // Only the tell kind (0) keeps the owner's casting pose, only while it has not started
        // fading (fadeAt negative), and only through its first 42 ticks.
        LivingEntity owner = chime.getOwnerEntity();
        if (owner != null && chime.getKind() == 0
                && chime.fadeAt() < 0 && chime.field_70173_aa <= 42) {
            StoryNpcPoseClientState.register(owner.func_145782_y(), chime);
        }
    }

    /** A jingle that follows the belled needle's tip while it flies. */
    private static final class FlightJingle extends TickableSound {
        /**
         * The pair whose belled tip the sound follows; it is read on every sound tick.
         */
        private final KinBellEntities.BellSenbonEntity bellSenbon;

        FlightJingle(KinBellEntities.BellSenbonEntity bellSenbon, SoundEvent sound) {
            super(sound, SoundCategory.HOSTILE);
            this.bellSenbon = bellSenbon;
            // The volume is above 1. The pitch is stepped by entity id modulo 5: id 7 gives 1.0 +
            // 2 × 0.03 = 1.06. Pitches therefore range from 1.00 to 1.12, so nearby pairs do not
            // sound identical.
            this.field_147662_b = 1.15f;
            this.field_147663_c = 1.0f + (bellSenbon.func_145782_y() % 5) * 0.03f;
            this.field_147659_g = false; // no repeat
            // start at the entity position
            this.field_147660_d = bellSenbon.func_226277_ct_();
            this.field_147661_e = bellSenbon.func_226278_cu_();
            this.field_147658_f = bellSenbon.func_226281_cx_();
        }

        @Override
        public void func_73660_a() {
            // Each sound tick reads the tip again at the entity's whole-tick age, without partial
            // ticks. Once the entity is no longer alive, the tip is treated as absent.
            Vector3d tip = bellSenbon.func_70089_S() ? bellSenbon.needleTip(false, bellSenbon.field_70173_aa) : null;
            if (tip == null) {
                return; // no tip: the sound stays where it last was
            }
            field_147660_d = tip.field_72450_a;
            field_147661_e = tip.field_72448_b;
            field_147658_f = tip.field_72449_c;
        }
    }

    /** Draws a senbon pair: the belled needle and the silent needle. */
    public static final class SenbonRenderer extends EntityRenderer<KinBellEntities.BellSenbonEntity> {
        SenbonRenderer(EntityRendererManager manager) {
            super(manager);
            // Shadow size zero: no ground shadow is drawn under the pair.
            this.field_76989_e = 0.0f;
        }

        @Override
        public boolean func_225626_a_(KinBellEntities.BellSenbonEntity bellSenbon, ClippingHelper frustum,
                double x, double y, double z) {
            // The frustum is not consulted. The pair draws whenever its squared distance to the
            // camera is under 96 × 96 = 9216, so needles drawn away from the entity's own
            // position, such as in the thrower's hand, are not culled along with its box.
            return bellSenbon.func_70092_e(x, y, z) < 96.0 * 96.0;
        }

        @Override
        public void func_225623_a_(KinBellEntities.BellSenbonEntity bellSenbon, float yaw, float partialTicks,
                MatrixStack matrix, IRenderTypeBuffer buffer, int light) {
            // age is the cast age at this partial tick. anchor is the interpolated entity position
            // that the matrix stack is centred on, so every world point below is drawn relative to
            // it.
            float age = bellSenbon.castAge(partialTicks);
            Vector3d anchor = lerpPos(bellSenbon, partialTicks);
            LivingEntity thrower = bellSenbon.getOwnerEntity();
            if (!bellSenbon.isLaunched()) {
                // not thrown yet: both needles are held in the thrower's hand
                if (thrower == null) {
                    return;
                }
                // In the held pose, dir leans mostly upward: 0.55 forward plus 0.84 up normalizes
                // to about 57 degrees above the horizontal, along the body yaw.
                Vector3d hand = bellSenbon.handPoint(thrower, age, partialTicks);
                float bodyYaw = MathHelper.func_219799_g(partialTicks, thrower.field_70760_ar, thrower.field_70761_aq);
                double yawRad = Math.toRadians(bodyYaw);
                // fwd is the horizontal facing for the interpolated body yaw (yaw 0 faces +Z) and
                // side is perpendicular to it. The two tips are pushed 0.03 and 0.04 toward
                // opposite sides so the needles do not overlap.
                Vector3d fwd = new Vector3d(-Math.sin(yawRad), 0.0D, Math.cos(yawRad));
                Vector3d side = new Vector3d(-Math.cos(yawRad), 0.0D, -Math.sin(yawRad));
                Vector3d dir = fwd.func_186678_a(0.55D).func_72441_c(0.0D, 0.84D, 0.0D).func_72432_b();
                Vector3d belledTip = hand.func_178787_e(dir.func_186678_a(0.36D))
                        .func_178787_e(side.func_186678_a(0.03D));
                Vector3d silentTip = hand.func_178787_e(dir.func_186678_a(0.34D))
                        .func_178788_d(side.func_186678_a(0.04D));
                // Trail 0: no streak is drawn while the needles are held.
                drawBelledNeedle(matrix, buffer, anchor, belledTip, dir, light, age, 0.0f);
                drawSilentNeedle(matrix, buffer, anchor, silentTip, dir, light);
                return;
            }

            // the belled needle, with a trail until it has arrived at its stop distance
            Vector3d belledTip = bellSenbon.needleTip(false, age);
            if (belledTip != null) {
                Vector3d dir = bellSenbon.heading(false);
                double stop = bellSenbon.stopDistance(false);
                // A negative stop distance never embeds the needle. Otherwise the needle counts as
                // embedded once age reaches the arrival age for that stop, and the trail drops to
                // 0. Before that, the trail length is the distance flown, capped at 1.4 blocks.
                boolean embedded = stop >= 0.0D
                        && age >= KinBellMath.arrivalAge(false, stop);
                double flown = KinBellMath.flown(KinBellMath.flightAge(age, false), false, stop);
                drawBelledNeedle(matrix, buffer, anchor, belledTip, dir, light, age,
                        embedded ? 0.0f : (float) Math.min(1.4D, flown));
            }

            // the silent needle
            Vector3d silentTip = bellSenbon.needleTip(true, age);
            // The silent needle uses its own tip and heading and never has a trail or a bell.
            if (silentTip != null) {
                drawSilentNeedle(matrix, buffer, anchor, silentTip, bellSenbon.heading(true), light);
            }
        }

        @Override
        public ResourceLocation func_110775_a(KinBellEntities.BellSenbonEntity bellSenbon) {
            return SHEET;
        }
    }

    /** The belled needle: blade, a small bell hanging from the tail, its glow and an optional trail. */
    static void drawBelledNeedle(MatrixStack matrix, IRenderTypeBuffer buffer, Vector3d anchor, Vector3d tip,
            Vector3d dir, int light, float age, float trail) {
        // The senbon model owned by AmeSenbonShowerRenderer is looked up on every call. A null
        // result (the model is absent or is the missing model) selects the ribbon fallback.
        IBakedModel senbonModel = bakedOrNull(AmeSenbonShowerRenderer.SENBON_MODEL);

        // The blade runs back from the tip along -dir. The nock is 0.342 behind the tip and the
        // handle end is 0.684 behind it, twice as far; the bell and the trail hang off the handle
        // end.
        Vector3d nock = tip.func_178788_d(dir.func_186678_a(0.342f));
        Vector3d handleEnd = tip.func_178788_d(dir.func_186678_a(0.684f));
        if (senbonModel != null) {
            // the baked senbon model, centred on the blade and aimed along dir
            IVertexBuilder solid = ItemRenderer.func_229113_a_(buffer,
                    RenderType.func_228640_c_(AtlasTexture.field_110575_b), true, false);
            // The transforms act on the model's vertices in reverse order. They shift the unit
            // model so its centre is at the origin, scale it to 0.72, pitch it by -asin(dir.y)
            // about X, yaw it by atan2(dir.x, dir.z) about Y, and finally move it to the nock. For
            // dir = (0, 0, 1) both angles are 0 and the model keeps its own orientation.
            matrix.func_227860_a_();
            matrix.func_227861_a_(nock.field_72450_a - anchor.field_72450_a,
                    nock.field_72448_b - anchor.field_72448_b, nock.field_72449_c - anchor.field_72449_c);
            matrix.func_227863_a_(Vector3f.field_229181_d_
                    .func_229187_a_((float) Math.toDegrees(Math.atan2(dir.field_72450_a, dir.field_72449_c))));
            matrix.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(
                    (float) -Math.toDegrees(Math.asin(MathHelper.func_151237_a(dir.field_72448_b, -1.0D, 1.0D)))));
            matrix.func_227862_a_(0.72f, 0.72f, 0.72f);
            matrix.func_227861_a_(-0.5D, -0.5D, -0.5D);
            Minecraft.func_71410_x().func_175599_af().func_229114_a_(senbonModel,
                    ItemStack.field_190927_a, light, OverlayTexture.field_229196_a_, matrix, solid);
            // Popping restores the caller's matrix, so the bell and glow below are drawn in the
            // anchor-relative frame again.
            matrix.func_227865_b_();
        } else {
            // fallback: a flat steel ribbon for the blade
            ribbon(matrix, buffer.getBuffer(THREAD), anchor, tip, handleEnd, 0.030f, STEEL, 0xFFB8C0CC, light);
        }

        // the little bell hangs behind the tail and sways with age
        double tau = Math.sin(age * 1.7D) * 0.03D;
        // tau sways sideways by up to 0.03 blocks. The same value times 300 is the bell's swing
        // angle, so the bell tilts up to 9 degrees in step with the sway.
        Vector3d side = horizontalSide(dir);
        // The bell centre is 0.14 further back along the needle, 0.05 lower, and shifted sideways
        // by tau.
        Vector3d bellAt = handleEnd.func_178788_d(dir.func_186678_a(0.14D))
                .func_72441_c(0.0D, -0.05D, 0.0D)
                .func_178787_e(side.func_186678_a(tau));
        // The string runs from the handle end to 0.9 radius above the bell centre, so it ties into
        // the top of the bell.
        ribbon(matrix, buffer.getBuffer(THREAD), anchor, handleEnd,
                bellAt.func_72441_c(0.0D, BELL_RADIUS * 0.9D, 0.0D), 0.014f, STRING, 0xFFFFFFFF, light);
        // The bell's yaw follows the needle's horizontal heading, so its slots turn with the
        // needle.
        drawBell(matrix, buffer, anchor, bellAt,
                (float) Math.toDegrees(Math.atan2(dir.field_72450_a, dir.field_72449_c)),
                (float) (tau * 300.0D), light);

        // pulsing glow around the bell
        float pulse = 0.55f + 0.25f * (float) Math.sin(age * 0.9D);
        // pulse runs from 0.30 to 0.80, so the glow alpha runs from 0.165 to 0.44.
        billboard(matrix, buffer.getBuffer(GLOW), anchor, bellAt,
                0.42f, SOFT, 0xFFD27A, pulse * 0.55f);

        // streak trailing behind the tail while in flight
        if (trail > 0.05f) {
            ribbon(matrix, buffer.getBuffer(GLOW), anchor, handleEnd,
                    handleEnd.func_178788_d(dir.func_186678_a(trail)),
                    0.050f, STREAK, 0x4CFFD27A, FULL_BRIGHT);
        }
    }

    /** The silent needle: two crossed thin steel strips. */
    static void drawSilentNeedle(MatrixStack matrix, IRenderTypeBuffer buffer, Vector3d anchor, Vector3d tip,
            Vector3d dir, int light) {
        // The silent needle is 0.5 long. side is horizontal and up is dir × side, so the two
        // strips cross at right angles and the needle still shows as a thin cross when seen
        // edge-on.
        Vector3d handleEnd = tip.func_178788_d(dir.func_186678_a(0.5D));
        IVertexBuilder cloth = buffer.getBuffer(THREAD);
        Vector3d side = horizontalSide(dir);
        Vector3d up = dir.func_72431_c(side).func_72432_b();
        strip(matrix, cloth, anchor, tip, handleEnd, side, 0.018f, STEEL, 0xFF8890A0, light);
        strip(matrix, cloth, anchor, tip, handleEnd, up, 0.018f, STEEL, 0xFF8890A0, light);
    }

    // ------------------------------------------------------------------ chime bell

    /** Draws a chime by kind: 0 the tell, 1 the illusion, anything else the string bell. */
    public static final class ChimeRenderer extends EntityRenderer<KinBellEntities.BellChimeEntity> {
        ChimeRenderer(EntityRendererManager manager) {
            super(manager);
            // Shadow size zero: no ground shadow is drawn under the chime.
            this.field_76989_e = 0.0f;
        }

        @Override
        public boolean func_225626_a_(KinBellEntities.BellChimeEntity chime, ClippingHelper frustum,
                double x, double y, double z) {
            // Same rule as the senbon: distance only, within 96 blocks, so the bell at the
            // caster's hand and the decoys around the victim are not culled with the chime's box.
            return chime.func_70092_e(x, y, z) < 96.0 * 96.0;
        }

        @Override
        public void func_225623_a_(KinBellEntities.BellChimeEntity chime, float yaw, float partialTicks,
                MatrixStack matrix, IRenderTypeBuffer buffer, int light) {
            // Without an owner, nothing is drawn for any kind, because all three kinds place
            // pieces from the owner's hand, body or likeness.
            LivingEntity thrower = chime.getOwnerEntity();
            if (thrower == null) {
                return;
            }
            Vector3d rootPos = lerpPos(chime, partialTicks);
            // The age is the chime's own age with partial ticks. The default branch handles every
            // kind other than 0 and 1, negative values included.
            float age = chime.age(partialTicks);
            switch (chime.getKind()) {
                default:
                    renderStringBell(chime, thrower, matrix, buffer, rootPos, age, partialTicks, light);
                    break;

                case 0:
                    renderTell(chime, thrower, matrix, buffer, rootPos, age, partialTicks, light);
                    break;

                case 1:
                    renderIllusion(chime, thrower, matrix, buffer, rootPos, age, partialTicks);
                    break;
            }
        }

        @Override
        public ResourceLocation func_110775_a(KinBellEntities.BellChimeEntity chime) {
            return SHEET;
        }
    }

    /**
     * The tell: a bell hanging from the casting hand, and after each ring a few
     * expanding flashes at the bell and a ripple on the ground.
     */
    private static void renderTell(KinBellEntities.BellChimeEntity chime, LivingEntity kin,
            MatrixStack matrix, IRenderTypeBuffer buffer, Vector3d rootPos, float age,
            float partialTicks, int light) {
        // once fading, the bell disappears over eight ticks
        int fadeAt = chime.fadeAt();
        // fade stays at 1 until fadeAt is set and then falls linearly over eight ticks. For
        // example, fadeAt 30 and age 34 give 0.5, and from age 38 on nothing is drawn.
        float fade = fadeAt < 0 ? 1.0f : MathHelper.func_76131_a(1.0f - (age - fadeAt) / 8.0f, 0.0f, 1.0f);
        if (fade <= 0.0f) {
            return;
        }
        // The hand point uses an age-dependent body offset, so the bell follows the casting
        // animation.
        Vector3d hand = KinBellEntities.bodyPoint(kin, KinBellMath.bellHandOffset(age), partialTicks);
        float bodyYaw = MathHelper.func_219799_g(partialTicks, kin.field_70760_ar, kin.field_70761_aq);
        // the bell swings for twelve ticks after a ring
        float sinceRing = fadeAt < 0 ? KinBellMath.sinceRing(age) : -1.0f;
        // sinceRing is -1 while fading, so there is no swing and no flash then. The swing is a
        // 26-degree sine damped to zero at 12 ticks: at sinceRing 6, sin(8.4) ≈ 0.85 gives about
        // 0.85 × 26 × 0.5 ≈ 11 degrees.
        float swing = sinceRing >= 0.0f && sinceRing < 12.0f
                ? (float) Math.sin(sinceRing * 1.4D) * 26.0f * (1.0f - sinceRing / 12.0f) : 0.0f;
        // The bell hangs 0.13 below the hand, and the string runs from the hand to the bell's top.
        Vector3d bell = hand.func_72441_c(0.0D, -0.13D, 0.0D);
        ribbon(matrix, buffer.getBuffer(THREAD), rootPos,
                hand, bell.func_72441_c(0.0D, BELL_RADIUS, 0.0D), 0.014f, STRING, 0xFFFFFFFF, light);
        // -bodyYaw turns the bell with the caster's body.
        drawBell(matrix, buffer, rootPos, bell, -bodyYaw, swing, light);

        // The glow alpha of 0.45 is scaled by fade; the string and the bell body stay fully opaque
        // until fade reaches zero.
        billboard(matrix, buffer.getBuffer(GLOW), rootPos, bell,
                0.5f, SOFT, 0xFFD27A, 0.45f * fade);
        if (sinceRing < 0.0f || fadeAt >= 0) {
            return;
        }

        // three staggered expanding flashes at the bell
        IVertexBuilder glow = buffer.getBuffer(GLOW);
        // Each flash starts 2.5 ticks after the previous one and lives 12 ticks. It grows from
        // 0.25 to 1.75 while its alpha falls as 0.9 × (1 − u)². At sinceRing 5, the first flash is
        // at u ≈ 0.42 (size 0.875, alpha ≈ 0.31), the second at u ≈ 0.21, and the third is just
        // appearing at 0.9 alpha.
        for (int mote = 0; mote < 3; mote++) {
            float local = sinceRing - mote * 2.5f;
            if (local < 0.0f || local > 12.0f) {
                continue;
            }
            float uncurl = local / 12.0f;
            float size = 0.25f + 1.5f * uncurl;
            float warmth = 1.0f - uncurl;
            float alpha = warmth * warmth * 0.9f;
            billboard(matrix, glow, rootPos, bell,
                    size, RING, 0xFFD877, alpha);
        }

        // the expanding ground ripple at the caster's feet
        float alpha = KinBellMath.rippleAlpha(sinceRing);
        // The ripple's alpha and radius come from KinBellMath by time since the ring, and alpha of
        // 0.01 or less is skipped. The ring sits 0.06 above the caster's interpolated feet, just
        // over the ground, at 70% of that alpha.
        if (alpha > 0.01f) {
            double radius = KinBellMath.rippleRadius(sinceRing);
            Vector3d footing = lerpPos(kin, partialTicks).func_72441_c(0.0D, 0.06D, 0.0D);
            flatRing(matrix, glow, rootPos, footing, (float) radius, RING, 0xFFD877, alpha * 0.7f);
        }
    }

    /**
     * The illusion. The victim, when it is the local player, sees decoys of Kin
     * around them with shimmer motes and phantom needles, scaled by the genjutsu
     * screen intensity; everyone else only sees motes circling above the victim.
     */
    private static void renderIllusion(KinBellEntities.BellChimeEntity chime, LivingEntity kin,
            MatrixStack matrix, IRenderTypeBuffer buffer, Vector3d rootPos, float age, float partialTicks) {
        Minecraft client = Minecraft.func_71410_x();
        LivingEntity victim = chime.getVictim();
        if (victim == null) {
            return;
        }
        Vector3d victimPos = lerpPos(victim, partialTicks);
        IVertexBuilder glow = buffer.getBuffer(GLOW);

        // The full illusion is drawn only on the client whose player id matches the chime's victim
        // id; every other client gets the mote branch.
        if (client.field_71439_g != null
                && client.field_71439_g.func_145782_y() == chime.getVictimId()) {
            // Everything in the victim's view scales with the BELL_CHIME screen intensity. At 0.05
            // or below, the victim sees nothing at all, not even the motes that others see.
            float screen = GenjutsuClientEffects.profileIntensity(GenjutsuReleaseRules.Screen.BELL_CHIME);
            if (screen <= 0.05f) {
                return;
            }
            // The real Kin gets shimmer seed 0 and the decoys use seeds 1 upward, so their motes
            // are out of step.
            shimmer(matrix, glow, rootPos, lerpPos(kin, partialTicks),
                    kin.func_213302_cg(), age, 0, screen);
            double cx = victimPos.field_72450_a, cz = victimPos.field_72449_c;
            Vector3d[] decoyFeet = new Vector3d[KinBellMath.DECOY_ANGLES.length];
            // There is one decoy per entry in DECOY_ANGLES. Each offset from the victim's
            // interpolated position comes from the chime's base yaw, radius and age, and groundAt
            // then lowers or raises it to standing height.
            for (int i = 0; i < KinBellMath.DECOY_ANGLES.length; i++) {
                double[] offset = KinBellMath.decoyOffset(i, chime.getBaseYaw(),
                        chime.getRadius(), age);
                Vector3d feet = groundAt(victim, cx + offset[0], victimPos.field_72448_b, cz + offset[1]);
                decoyFeet[i] = feet;
                // Each decoy is turned to face the victim.
                float facing = KinBellMath.yawToward(feet.field_72450_a, feet.field_72449_c,
                        victimPos.field_72450_a, victimPos.field_72449_c);
                renderDecoy(kin, matrix, buffer, rootPos, feet, facing, partialTicks);
                // The builder is fetched again after each decoy, because drawing Kin's entity asks
                // the same buffer source for its own render types.
                glow = buffer.getBuffer(GLOW);
                shimmer(matrix, glow, rootPos, feet, kin.func_213302_cg(), age, i + 1, screen);
                // a ring at the decoy's feet while it feints
                double feint = KinBellMath.feint(age, i);
                // The feint ring has radius 0.4 + 0.9 × feint and alpha feint × 0.5 × screen. For
                // example, feint 0.5 and screen 1 give radius 0.85 and alpha 0.25. Feints of 0.05
                // or less draw no ring.
                if (feint > 0.05D) {
                    flatRing(matrix, glow, rootPos, feet.func_72441_c(0.0D, 0.05D, 0.0D),
                            (float) (0.4D + feint * 0.9D), RING, 0xFFD877, (float) feint * 0.5f * screen);
                }
            }
            // decoyFeet is filled for every decoy before the phantom needles are drawn, because
            // the phantoms start from these points.
            phantomNeedles(kin, victim, matrix, buffer, rootPos, decoyFeet, victimPos, partialTicks);
        } else {
            // motes circling above the victim
            for (int mote = 0; mote < 3; mote++) {
                // Three motes 120 degrees apart circle 0.45 blocks out, once every 2π / 0.16 ≈ 39
                // ticks. They bob by 0.06 around a height 0.12 above the victim's head.
                double phase = age * 0.16D + mote * (Math.PI * 2.0D / 3.0D);
                Vector3d moteAt = victimPos.func_72441_c(Math.cos(phase) * 0.45D,
                        victim.func_213302_cg() + 0.12D + 0.06D * Math.sin(age * 0.3D + mote),
                        Math.sin(phase) * 0.45D);
                billboard(matrix, glow, rootPos, moteAt,
                        0.22f, STAR, 0xFFD877, 0.6f);
            }
        }
    }

    /** Renders Kin once more at the decoy's feet, facing the given yaw; the entity's rotations are restored after. */
    private static void renderDecoy(LivingEntity kin, MatrixStack matrix, IRenderTypeBuffer buffer,
            Vector3d rootPos, Vector3d feet, float yaw, float partialTicks) {
        EntityRendererManager manager = Minecraft.func_71410_x().func_175598_ae();
        // All six yaw fields (current and previous values for rotation, body and head) are saved
        // and then set to the decoy yaw. Interpolation inside the entity renderer therefore gives
        // that same yaw at any partial tick.
        float savedYaw = kin.field_70177_z, prevYaw = kin.field_70126_B,
                savedBody = kin.field_70761_aq, prevBody = kin.field_70760_ar,
                savedHead = kin.field_70759_as, prevHead = kin.field_70758_at;
        try {
            kin.field_70177_z = yaw;
            kin.field_70126_B = yaw;
            kin.field_70761_aq = yaw;
            kin.field_70760_ar = yaw;
            kin.field_70759_as = yaw;
            kin.field_70758_at = yaw;
            // Light is sampled at the block half a block above the decoy's feet, not at Kin's real
            // position.
            int light = WorldRenderer.func_228421_a_(kin.field_70170_p,
                    new BlockPos(feet.field_72450_a, feet.field_72448_b + 0.5D, feet.field_72449_c));
            // The offsets are taken relative to rootPos because the matrix is centred on the
            // chime, not on Kin.
            manager.func_229084_a_(kin,
                    feet.field_72450_a - rootPos.field_72450_a,
                    feet.field_72448_b - rootPos.field_72448_b,
                    feet.field_72449_c - rootPos.field_72449_c,
                    yaw, partialTicks, matrix, buffer, light);
        } finally {
            // The finally block restores the saved values even if rendering throws, so Kin's real
            // rotation and the next frame's interpolation are unchanged.
            kin.field_70177_z = savedYaw;
            kin.field_70126_B = prevYaw;
            kin.field_70761_aq = savedBody;
            kin.field_70760_ar = prevBody;
            kin.field_70759_as = savedHead;
            kin.field_70758_at = prevHead;
        }
    }

    /** Four star motes rising along a body's height and fading in and out. */
    private static void shimmer(MatrixStack matrix, IVertexBuilder glow, Vector3d rootPos,
            Vector3d feet, float bodyHeight, float age, int seed, float intensity) {
        for (int mote = 0; mote < 4; mote++) {
            // phase goes from 0 to 1 every 1 / 0.045 ≈ 22 ticks, offset by a quarter per mote.
            // Height rises from 15% to 100% of the body height and twinkle follows sin(phase·π),
            // so each mote fades in near the feet and out at the top before it wraps back down.
            float phase = (age * 0.045f + mote * 0.25f + seed * 0.13f) % 1.0f;
            // The angle drifts slowly with age. Mote steps of 1.57 rad (about a right angle)
            // spread the four motes around a circle of radius 0.38, and the seed rotates the whole
            // set.
            double angle = seed * 1.7D + mote * 1.57D + age * 0.05D;
            Vector3d at = feet.func_72441_c(Math.cos(angle) * 0.38D,
                    bodyHeight * (0.15D + 0.85D * phase), Math.sin(angle) * 0.38D);
            float twinkle = (float) Math.sin(phase * Math.PI) * 0.45f * intensity;
            billboard(matrix, glow, rootPos, at, 0.16f, STAR, 0xFFD877, twinkle);
        }
    }

    /**
     * For each of Kin's launched needles near the victim, every decoy throws a
     * phantom needle at the victim's chest, alternately offset to either side,
     * which ends in a fading flash.
     */
    private static void phantomNeedles(LivingEntity kin, LivingEntity victim, MatrixStack matrix,
            IRenderTypeBuffer buffer, Vector3d rootPos,
            Vector3d[] decoyFeet, Vector3d victimPos, float partialTicks) {
        // This collects Kin's launched senbon pairs within 32 blocks of the victim along each
        // axis; if there are none, no phantoms are drawn.
        List<KinBellEntities.BellSenbonEntity> mine = kin.field_70170_p.func_175647_a(
                KinBellEntities.BellSenbonEntity.class, new AxisAlignedBB(
                        victimPos, victimPos).func_186662_g(32.0D),
                landed -> landed.isLaunched() && landed.getOwnerEntity() == kin);
        if (mine.isEmpty()) {
            return;
        }
        // The target is the victim's chest, at 62% of their height.
        Vector3d chest = victimPos.func_72441_c(0.0D, victim.func_213302_cg() * 0.62D, 0.0D);
        for (KinBellEntities.BellSenbonEntity pair : mine) {
            // Timing uses each real pair's belled-needle flight age, so the phantoms launch with
            // the real throw, and pairs not yet flying are skipped. Every decoy throws one phantom
            // per pair, so there are pairs × decoys phantoms.
            float age = pair.castAge(partialTicks);
            float flightAge = KinBellMath.flightAge(age, false);
            if (flightAge <= 0.0f) {
                continue;
            }
            for (int i = 0; i < decoyFeet.length; i++) {
                // Each phantom starts at 86% of Kin's height above the decoy's feet. Its target is
                // pushed 0.5 sideways from the chest, to one side for even decoy indices and to
                // the other for odd ones.
                Vector3d at = decoyFeet[i].func_72441_c(0.0D, kin.func_213302_cg() * 0.86D, 0.0D);
                Vector3d to = chest.func_178787_e(horizontalSide(chest.func_178788_d(at).func_72432_b())
                        .func_186678_a((i % 2 == 0 ? 1 : -1) * 0.5D));
                double need = at.func_72438_d(to);
                // Phantoms fly 1.15 blocks per tick of flight age. Until within 0.8 of the target,
                // a full-bright needle is drawn with a trail of up to 1.4. After that, a star
                // flash at the stop point grows from 0.3 to 1.2 and fades over the next 3 blocks
                // of travel. For example, need 5 and flight age 4 give flown 4.6, which is 0.4
                // past 4.2, so flash is 0.133, size 0.42 and alpha 0.78.
                double flown = flightAge * 1.15D;
                Vector3d dir = to.func_178788_d(at).func_72432_b();
                if (flown < need - 0.8D) {
                    drawBelledNeedle(matrix, buffer, rootPos,
                            at.func_178787_e(dir.func_186678_a(flown)),
                            dir, FULL_BRIGHT, age, (float) Math.min(1.4D, flown));
                } else {
                    float flash = (float) ((flown - (need - 0.8D)) / 3.0D);
                    if (flash < 1.0f) {
                        billboard(matrix, buffer.getBuffer(GLOW), rootPos,
                                at.func_178787_e(dir.func_186678_a(need - 0.8D)),
                                0.3f + 0.9f * flash, STAR, 0xFFD877, (1.0f - flash) * 0.9f);
                    }
                }
            }
        }
    }

    /**
     * The string bell: a bell at the anchor tied to the owner's hand by a
     * sagging string that shivers after a ring, a glint crawling along the
     * string, and a flash at the bell after each ring.
     */
    private static void renderStringBell(KinBellEntities.BellChimeEntity chime, LivingEntity kin,
            MatrixStack matrix, IRenderTypeBuffer buffer, Vector3d rootPos, float age,
            float partialTicks, int light) {
        // The bell centre sits one radius above the chime's anchor. riser, at 1.1 radius above
        // that centre, is where the string leaves the bell.
        Vector3d bell = chime.anchor().func_72441_c(0.0D, BELL_RADIUS, 0.0D);
        float sinceRing = chime.sinceRing(age);
        float swing = KinBellMath.stringBellSwing(sinceRing);
        Vector3d tip = KinBellEntities.stringHand(kin, partialTicks);
        Vector3d riser = bell.func_72441_c(0.0D, BELL_RADIUS * 1.1D, 0.0D);
        IVertexBuilder cord = buffer.getBuffer(THREAD);
        // sagging string in segments; a ring makes it shiver for sixteen ticks
        int sections = 10;
        Vector3d previous = riser;
        // The shiver amplitude is 0.06 right after a ring and falls linearly to 0 at 16 ticks; 8
        // ticks after a ring it is 0.03.
        double shiver = sinceRing >= 0.0f && sinceRing < 16.0f
                ? 0.06D * (1.0f - sinceRing / 16.0f) : 0.0D;
        // Each point lies on the straight riser-to-hand line, lowered by up to 0.35 at the middle
        // through sin(tπ). On top of that come three full waves along the string (6π·t) that
        // travel with age and scale with shiver. At t = 1 both terms vanish, so the last segment
        // ends exactly at the hand.
        for (int s = 1; s <= sections; s++) {
            double t = (double) s / sections;
            Vector3d sag = lerp(riser, tip, t)
                    .func_72441_c(0.0D, -Math.sin(t * Math.PI) * 0.35D
                            + Math.sin(t * Math.PI * 6.0D + age * 2.2D) * shiver, 0.0D);
            ribbon(matrix, cord, rootPos, previous, sag, 0.012f, STRING, 0xCCFFFFFF, light);
            previous = sag;
        }
        // The bell has yaw 0, and its swing comes from KinBellMath by time since the ring.
        drawBell(matrix, buffer, rootPos, bell, 0.0f, swing, light);

        // glow at the bell, brighter for ten ticks after a ring
        IVertexBuilder glow = buffer.getBuffer(GLOW);
        // The base glow alpha is 0.3, raised to 0.7 for the ten ticks after a ring.
        billboard(matrix, glow, rootPos, bell,
                0.34f, SOFT, 0xFFD27A, 0.3f + (sinceRing >= 0.0f && sinceRing < 10.0f ? 0.4f : 0.0f));
        // a glint crawls along the string for 18 of every 48 ticks
        float crawl = (age % 48.0f) / 18.0f;
        // age mod 48 divided by 18 stays below 1 for the first 18 ticks of each 48-tick cycle. The
        // glint follows the string's sag curve (without the shiver) and is brightest at
        // mid-string.
        if (crawl < 1.0f) {
            Vector3d moteAt = lerp(riser, tip, crawl).func_72441_c(0.0D,
                    -Math.sin(crawl * Math.PI) * 0.35D, 0.0D);
            billboard(matrix, glow, rootPos, moteAt,
                    0.2f, STAR, 0xFFF2C8, (float) Math.sin(crawl * Math.PI) * 0.8f);
        }

        // expanding flash at the bell after a ring
        if (sinceRing < 0.0f || sinceRing >= 12.0f) {
            return;
        }
        // The flash grows from 0.2 to 1.4 over 12 ticks with alpha 0.8 × (1 − u)²; at 6 ticks it
        // has size 0.8 and alpha 0.2.
        float convergence = sinceRing / 12.0f;
        float size = 0.2f + 1.2f * convergence;
        float alpha = (1.0f - convergence) * (1.0f - convergence) * 0.8f;
        billboard(matrix, glow, rootPos, bell, size, RING, 0xFFD877, alpha);
    }

    // ------------------------------------------------------------------ model builders

    /**
     * The bell body: a slightly squashed sphere with a row of slots near the
     * bottom and a small loop on top. It is yawed and swung about its top,
     * which sits one radius above the centre.
     */
    static void drawBell(MatrixStack matrix, IRenderTypeBuffer buffer, Vector3d rootPos,
            Vector3d bellCenter, float yawDeg, float swingDeg, int light) {
        // The bell body and loop are drawn in a solid pass with the sheet texture. Every vertex is
        // pure white, so the colour comes only from the texture.
        IVertexBuilder solid = buffer.getBuffer(RenderType.func_228640_c_(SHEET));
        matrix.func_227860_a_();
        // Pivot: move to the bell top (centre plus one radius), yaw about Y, swing about Z, then
        // step back down one radius so the body rotates around its top. After this, the vertex
        // origin is the bell centre.
        matrix.func_227861_a_(bellCenter.field_72450_a - rootPos.field_72450_a,
                bellCenter.field_72448_b - rootPos.field_72448_b + BELL_RADIUS,
                bellCenter.field_72449_c - rootPos.field_72449_c);
        matrix.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(yawDeg));
        matrix.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(swingDeg));
        matrix.func_227861_a_(0.0D, -BELL_RADIUS, 0.0D);
        Matrix4f pose = matrix.func_227866_c_().func_227870_a_();
        Matrix3f normal = matrix.func_227866_c_().func_227872_b_();
        // The body is 12 columns by 7 rows of quads between polar angles jπ/7. The top and bottom
        // rows meet at the poles, so their quads collapse to triangles.
        int around = 12;
        int rings = 7;
        float r = BELL_RADIUS;
        for (int j = 0; j < rings; j++) {
            double p0 = Math.PI * j / rings;
            double p1 = Math.PI * (j + 1) / rings;
            // second-to-last row carries the slots, except at two opposite columns
            boolean slitRow = j == rings - 2;
            for (int i = 0; i < around; i++) {
                double a0 = Math.PI * 2.0D * i / around;
                double a1 = Math.PI * 2.0D * (i + 1) / around;
                // Columns 0 and 6 (where i % 6 == 0) stay solid, which leaves ten slot quads in
                // row 5.
                boolean slit = slitRow && i % (around / 2) != 0;
                float[] uv = slit ? SLOT : METAL;
                // The UVs spread the chosen region across the grid so each quad samples its own
                // slice. For example, column 3 of METAL spans u from 0.0625 to about 0.083.
                float u0 = uv[0] + (uv[2] - uv[0]) * i / around;
                float u1 = uv[0] + (uv[2] - uv[0]) * (i + 1) / around;
                float v0 = uv[1] + (uv[3] - uv[1]) * j / rings;
                float v1 = uv[1] + (uv[3] - uv[1]) * (j + 1) / rings;
                // Y is squashed to 92% of the radius, and slot quads are pulled in to 98.5% so
                // they sit slightly inside the surface.
                float squash = 0.92f;
                float[] q0 = sphere(r, p0, a0, squash);
                float[] q1 = sphere(r, p1, a0, squash);
                float[] q2 = sphere(r, p1, a1, squash);
                float[] q3 = sphere(r, p0, a1, squash);
                float shrink = slit ? 0.985f : 1.0f;
                // The corner order p0a0, p1a0, p1a1, p0a1 matches the UV order u0v0, u0v1, u1v1,
                // u1v0.
                vertex(solid, pose, normal, q0, shrink, u0, v0, light);
                vertex(solid, pose, normal, q1, shrink, u0, v1, light);
                vertex(solid, pose, normal, q2, shrink, u1, v1, light);
                vertex(solid, pose, normal, q3, shrink, u1, v0, light);
            }
        }
        // the loop on top
        float lr = r * 0.32f;
        // The loop is eight segments of a circle of radius 0.32r in the XY plane. Its centre is
        // 0.96r + lr above the bell centre, so its lowest point, at 0.96r, sits just over the
        // squashed top at 0.92r. Each segment is a band 0.24r wide in Z, and every loop vertex
        // samples a small corner of METAL.
        for (int i = 0; i < 8; i++) {
            double a0 = Math.PI * 2.0D * i / 8.0D;
            double a1 = Math.PI * 2.0D * (i + 1) / 8.0D;
            float x0 = (float) Math.cos(a0) * lr;
            float y0 = r * 0.96f + (float) Math.sin(a0) * lr + lr;
            float x1 = (float) Math.cos(a1) * lr;
            float y1 = r * 0.96f + (float) Math.sin(a1) * lr + lr;
            float w = r * 0.12f;
            vertex(solid, pose, normal, new float[]{x0, y0, -w}, 1.0f, METAL[0], METAL[1], light);
            vertex(solid, pose, normal, new float[]{x0, y0, w}, 1.0f, METAL[0], METAL[1] + 0.05f, light);
            vertex(solid, pose, normal, new float[]{x1, y1, w}, 1.0f, METAL[0] + 0.05f, METAL[1] + 0.05f, light);
            vertex(solid, pose, normal, new float[]{x1, y1, -w}, 1.0f, METAL[0] + 0.05f, METAL[1], light);
        }
        // Popping restores the caller's matrix.
        matrix.func_227865_b_();
    }

    /** A point on a sphere of radius r at polar angle p and azimuth a, with Y squashed. */
    private static float[] sphere(float r, double p, double a, float squash) {
        // Polar angle 0 is the top (+Y): p = π/2 with a = 0 gives (r, 0, 0). Only Y is multiplied
        // by squash.
        double s = Math.sin(p);
        return new float[]{(float) (Math.cos(a) * s * r), (float) (Math.cos(p) * r * squash),
                (float) (Math.sin(a) * s * r)};
    }

    /** A white vertex whose normal points away from the origin (up at the origin itself). */
    private static void vertex(IVertexBuilder builder, Matrix4f pose, Matrix3f normal, float[] p, float scale,
            float u, float v, int light) {
        // The normal is the direction of the unscaled position, which is radial for sphere points;
        // a near-zero length falls back to straight up. scale moves the position only, not the
        // normal.
        float len = (float) Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
        float nx = len < 1e-05f ? 0.0f : p[0] / len;
        float ny = len < 1e-05f ? 1.0f : p[1] / len;
        float nz = len < 1e-05f ? 0.0f : p[2] / len;
        builder.func_227888_a_(pose, p[0] * scale, p[1] * scale, p[2] * scale).func_225586_a_(255, 255, 255, 255)
                .func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
                .func_227887_a_(normal, nx, ny, nz).func_181675_d();
    }

    /** A strip from a to b, turned to face the camera. */
    static void ribbon(MatrixStack matrix, IVertexBuilder builder, Vector3d rootPos, Vector3d a, Vector3d b,
            float width, float[] uv, int argb, int light) {
        // side = along × view is perpendicular to both the strip and the line to the camera, so
        // the strip's face turns toward the viewer. When looking straight along the strip, the
        // cross product vanishes and nothing is drawn.
        Vector3d camera = cameraPos();
        Vector3d along = b.func_178788_d(a);
        Vector3d view = camera.func_178788_d(a.func_178787_e(b).func_186678_a(0.5D));
        Vector3d side = along.func_72431_c(view);
        if (side.func_189985_c() < 1e-10D) {
            return;
        }
        strip(matrix, builder, rootPos, a, b, side.func_72432_b(), width, uv, argb, light);
    }

    /** A strip from a to b spanning width along the given side direction. */
    static void strip(MatrixStack matrix, IVertexBuilder builder, Vector3d rootPos, Vector3d a, Vector3d b,
            Vector3d side, float width, float[] uv, int argb, int light) {
        // The corners are a+s, a−s, b−s, b+s, so u runs from a to b and v runs across the width.
        // The colour is unpacked from ARGB, and the normal is fixed pointing up, so shading does
        // not depend on the strip's orientation.
        Vector3d s = side.func_186678_a(width * 0.5D);
        Matrix4f pose = matrix.func_227866_c_().func_227870_a_();
        Matrix3f normal = matrix.func_227866_c_().func_227872_b_();
        int alpha = argb >>> 24 & 0xFF;
        int red = argb >> 16 & 0xFF;
        int green = argb >> 8 & 0xFF;
        int blue = argb & 0xFF;
        Vector3d[] corners = {a.func_178787_e(s), a.func_178788_d(s), b.func_178788_d(s), b.func_178787_e(s)};
        float[][] uvs = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
        for (int k = 0; k < 4; k++) {
            Vector3d c = corners[k].func_178788_d(rootPos);
            builder.func_227888_a_(pose, (float) c.field_72450_a, (float) c.field_72448_b, (float) c.field_72449_c)
                    .func_225586_a_(red, green, blue, alpha).func_225583_a_(uvs[k][0], uvs[k][1])
                    .func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
                    .func_227887_a_(normal, 0.0f, 1.0f, 0.0f).func_181675_d();
        }
    }

    /** A camera-facing square of the given size centred on at. */
    static void billboard(MatrixStack matrix, IVertexBuilder builder, Vector3d rootPos, Vector3d at, float size,
            float[] uv, int rgb, float alpha) {
        // Alpha at or below 0.004 is skipped, as is a centre that sits at the camera.
        if (alpha <= 0.004f) {
            return;
        }
        Vector3d camera = cameraPos();
        Vector3d view = camera.func_178788_d(at);
        if (view.func_189985_c() < 1e-06D) {
            return;
        }
        view = view.func_72432_b();
        // right = up × view is horizontal, and when the view is vertical it vanishes and +X is
        // used instead. up = view × right completes the frame, so the square stays upright on
        // screen.
        Vector3d right = new Vector3d(0.0D, 1.0D, 0.0D).func_72431_c(view);
        if (right.func_189985_c() < 1e-06D) {
            right = new Vector3d(1.0D, 0.0D, 0.0D);
        }
        right = right.func_72432_b();
        Vector3d up = view.func_72431_c(right).func_72432_b();
        double h = size * 0.5D;
        // Corners go bottom-left, top-left, top-right, bottom-right, which pairs with the u0v0,
        // u0v1, u1v1, u1v0 order in quad.
        Vector3d[] corners = {at.func_178788_d(right.func_186678_a(h)).func_178788_d(up.func_186678_a(h)),
                at.func_178788_d(right.func_186678_a(h)).func_178787_e(up.func_186678_a(h)),
                at.func_178787_e(right.func_186678_a(h)).func_178787_e(up.func_186678_a(h)),
                at.func_178787_e(right.func_186678_a(h)).func_178788_d(up.func_186678_a(h))};
        quad(matrix, builder, rootPos, corners, uv, rgb, alpha);
    }

    /** A horizontal square around centre, sized so the ring texture shows the given radius. */
    static void flatRing(MatrixStack matrix, IVertexBuilder builder, Vector3d rootPos, Vector3d centre,
            float radius, float[] uv, int rgb, float alpha) {
        if (alpha <= 0.004f || radius <= 0.01f) {
            return;
        }
        // The half-width is radius / 0.78, so the ring in the texture falls at 78% of the
        // half-width. A radius of 1 gives a square about 2.56 wide.
        double h = radius / 0.78D;
        Vector3d[] corners = {centre.func_72441_c(-h, 0.0D, -h), centre.func_72441_c(-h, 0.0D, h),
                centre.func_72441_c(h, 0.0D, h), centre.func_72441_c(h, 0.0D, -h)};
        quad(matrix, builder, rootPos, corners, uv, rgb, alpha);
    }

    /** A full-bright quad through four world-space corners. */
    private static void quad(MatrixStack matrix, IVertexBuilder builder, Vector3d rootPos, Vector3d[] corners,
            float[] uv, int rgb, float alpha) {
        Matrix4f pose = matrix.func_227866_c_().func_227870_a_();
        Matrix3f normal = matrix.func_227866_c_().func_227872_b_();
        // Alpha from 0 to 1 becomes 0 to 255 and is clamped, so values above 1 saturate at 255.
        int a = MathHelper.func_76125_a((int) (alpha * 255.0f), 0, 255);
        float[][] uvs = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
        for (int k = 0; k < 4; k++) {
            Vector3d c = corners[k].func_178788_d(rootPos);
            // Each corner is taken relative to rootPos and gets full-bright light and an up
            // normal, whatever the local light.
            builder.func_227888_a_(pose, (float) c.field_72450_a, (float) c.field_72448_b, (float) c.field_72449_c)
                    .func_225586_a_(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, a)
                    .func_225583_a_(uvs[k][0], uvs[k][1]).func_227891_b_(OverlayTexture.field_229196_a_)
                    .func_227886_a_(FULL_BRIGHT).func_227887_a_(normal, 0.0f, 1.0f, 0.0f).func_181675_d();
        }
    }

    private static Vector3d cameraPos() {
        // World position of the active camera, used by ribbon and billboard to turn quads toward
        // the viewer.
        return Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
    }

    static Vector3d lerpPos(Entity entity, float partialTicks) {
        // Interpolates between the previous tick's position and the current one by partialTicks,
        // so drawn points move smoothly between ticks.
        return new Vector3d(MathHelper.func_219803_d(partialTicks, entity.field_70169_q, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70167_r, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70166_s, entity.func_226281_cx_()));
    }

    private static Vector3d lerp(Vector3d a, Vector3d b, double t) {
        // t = 0 gives a and t = 1 gives b; values in between lie on the straight line.
        return a.func_178787_e(b.func_178788_d(a).func_186678_a(t));
    }

    /** The horizontal direction perpendicular to dir, or +X when dir is vertical. */
    private static Vector3d horizontalSide(Vector3d dir) {
        // (−z, 0, x) is dir's horizontal part turned 90 degrees about Y; for example, dir (0, 0,
        // 1) gives (−1, 0, 0).
        Vector3d side = new Vector3d(-dir.field_72449_c, 0.0D, dir.field_72450_a);
        return side.func_189985_c() < 1e-06D ? new Vector3d(1.0D, 0.0D, 0.0D) : side.func_72432_b();
    }

    /**
     * Finds standing height near (x, y, z): the first free block within two
     * above, then the top of the first solid block up to four below it.
     */
    private static Vector3d groundAt(LivingEntity victim, double x, double y, double z) {
        // Up to three starting blocks (0 to 2 above) are tried, and the first with an empty
        // collision shape is the free block. From it, blocks 1 to 4 below are checked, and the
        // first non-empty one returns its Y plus its shape's top; a bottom slab at y 63 gives
        // 63.5. If all four are empty, the free block's own Y is used. If no free block is found,
        // the input point is returned.
        BlockPos base = new BlockPos(x, y, z);
        for (int up = 0; up <= 2; up++) {
            BlockPos at = base.func_177981_b(up);
            if (victim.field_70170_p.func_180495_p(at).func_196952_d(victim.field_70170_p, at).func_197766_b()) {
                for (int down = 0; down <= 3; down++) {
                    BlockPos below = at.func_177979_c(down + 1);
                    if (!victim.field_70170_p.func_180495_p(below).func_196952_d(victim.field_70170_p, below)
                            .func_197766_b()) {
                        return new Vector3d(x,
                                below.func_177956_o() + victim.field_70170_p.func_180495_p(below)
                                        .func_196952_d(victim.field_70170_p, below).func_197758_c(Direction.Axis.Y),
                                z);
                    }
                }
                return new Vector3d(x, at.func_177956_o(), z);
            }
        }
        return new Vector3d(x, y, z);
    }

    /** The baked model at location, or null when it is absent or the missing model. */
    @Nullable
    private static IBakedModel bakedOrNull(ResourceLocation location) {
        // The model manager hands back its missing model for unknown locations, so comparing
        // against it tells whether the model actually loaded.
        IBakedModel model = Minecraft.func_71410_x().func_209506_al().getModel(location);
        IBakedModel missing = Minecraft.func_71410_x().func_209506_al().func_174951_a();
        return model != null && model != missing ? model : null;
    }

    /** Render types for the glow (additive blending) and the threads (alpha blending). */
    @OnlyIn(Dist.CLIENT)
    private static final class Types extends RenderType {
        /**
         * Additive blending adds the source colour scaled by its alpha to an unchanged
         * destination, so overlapping glows brighten. The clear step restores default blending for
         * render types drawn afterwards.
         */
        private static final RenderState.TransparencyState ADDITIVE = new RenderState.TransparencyState(
                "iceeramen_kin_bell_additive", () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                }, () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });
        /**
         * Colour blends by source alpha, while the alpha channel uses ONE / ONE_MINUS_SRC_ALPHA,
         * so the written alpha builds up over layers rather than being reduced.
         */
        private static final RenderState.TransparencyState ALPHA = new RenderState.TransparencyState(
                "iceeramen_kin_bell_alpha", () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                }, () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /**
         * The constructor only satisfies the superclass. The class is used through its static
         * factories, which use the state constants inherited from RenderState by simple name.
         */
        private Types(String name, VertexFormat format, int drawMode, int bufferSize, boolean delegate,
                boolean sorting, Runnable setup, Runnable clear) {
            super(name, format, drawMode, bufferSize, delegate, sorting, setup, clear);
        }

        static RenderType additive(String name, ResourceLocation texture) {
            // Quads (draw mode 7) with a buffer size of 8192 and sorting on. This factory and
            // translucent differ in the transparency state and in two further state settings.
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 8192, true, true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(ADDITIVE)
                            .func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_).func_228715_a_(field_228494_D_)
                            .func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_).func_228728_a_(true));
        }

        static RenderType translucent(String name, ResourceLocation texture) {
            // Same layout as additive, but with the ALPHA transparency state, used for threads and
            // fallback blades.
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 8192, true, true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(ALPHA)
                            .func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_).func_228715_a_(field_228494_D_)
                            .func_228719_a_(field_228528_t_).func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228495_E_).func_228728_a_(true));
        }
    }
}
