/*
 * A client-only smoke particle textured from row 2 of an 8×8 atlas, created through one of two
 * factories. Homing particles accelerate toward a living target and vanish on reaching it or when
 * it becomes invalid. Fountain particles rise, stop rising once blocked, render full-bright and
 * live 6 ticks. The visual seed fixes the size, the colour jitter and, for homing, the lifetime.
 * All particles share a custom render type that sets blending before the batch and restores
 * default state after it.
 */
package net.mcreator.iceeramen.client.render.tsuchigumo;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.IParticleRenderType;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.TexturedParticle;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TsuchigumoSourceSmokeParticle extends TexturedParticle {

    private static final ResourceLocation SOURCE_ATLAS =
            new ResourceLocation("iceeramen", "textures/jutsu/tsuchigumo/particles.png");

    private static final float CELL_SIZE = 1.0F / 8.0F;
    /**
     * Slightly less than the 0.125 cell width, so texture coordinates stay just inside the cell
     * and do not reach the next column or row.
     */
    private static final float CELL_MAX_OFFSET = 0.124875F;
    private static final int SOURCE_ROW = 2;
    private static final int FULL_LIGHT = 0x00F000F0;
    private static final double HOMING_ACCELERATION = 0.10D;
    private static final double VELOCITY_DAMPING = 0.96D;

    /**
     * Begin sets depth test on, depth writes off and alpha blending, binds the atlas and starts a
     * quad batch. End draws the batch and returns depth writes, blend and alpha test to their
     * defaults, so later rendering does not inherit this state.
     */
    private static final IParticleRenderType SOURCE_SMOKE_RENDER_TYPE = new IParticleRenderType () {
        @Override
        public void func_217600_a(BufferBuilder buffer, TextureManager textures) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            textures.func_110577_a(SOURCE_ATLAS);
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.alphaFunc(516, 0.003921569F);
            buffer.func_181668_a(7, DefaultVertexFormats.field_181704_d);
        }

        @Override
        public void func_217599_a(Tessellator tessellator) {
            tessellator.func_78381_a();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.defaultAlphaFunc();
        }

        @Override
        public String toString() {
            return "ICEERAMEN_TSUCHIGUMO_SOURCE_SMOKE";
        }
    };

    private final Mode mode;
    @Nullable
    private final LivingEntity homingTarget;
    private final float sourceScale;
    private final float sourceAlpha;
    private final boolean fullBright;

    private TsuchigumoSourceSmokeParticle(ClientWorld world,
                                          double x,
                                          double y,
                                          double z,
                                          double velocityX,
                                          double velocityY,
                                          double velocityZ,
                                          Mode mode,
                                          @Nullable LivingEntity homingTarget,
                                          float sourceScale,
                                          int maximumAge,
                                          int argb,
                                          boolean fullBright,
                                          long visualSeed) {
        super(world, x, y, z);
        this.mode = mode;
        this.homingTarget = homingTarget;

        Random visualRandom = new Random(visualSeed);
        // Multiplier in [1.0, 2.0). With sourceScale 1 the final size ranges from 0.075 to 0.15.
        float sourceRandomScale = (visualRandom.nextFloat() * 0.5F + 0.5F) * 2.0F;
        this.sourceScale = 0.075F * sourceScale * sourceRandomScale;
        this.field_70544_f = this.sourceScale;
        this.field_70547_e = Math.max(1, maximumAge);
        this.field_187129_i = velocityX;
        this.field_187130_j = velocityY;
        this.field_187131_k = velocityZ;

        // Only fountain particles turn on the inherited field_190017_n flag; homing particles keep
        // it off.
        this.field_190017_n = mode == Mode.FOUNTAIN;
        this.field_70545_g = 0.0F;
        this.fullBright = fullBright;

        // Alpha and RGB are unpacked from ARGB bytes. 0xFFFFFFFF gives opaque white, and the
        // fountain's 0x60FFFFFF gives alpha 96/255 ≈ 0.376.
        this.sourceAlpha = ((argb >>> 24) & 0xFF) / 255.0F;
        float red = ((argb >>> 16) & 0xFF) / 255.0F;
        float green = ((argb >>> 8) & 0xFF) / 255.0F;
        float blue = (argb & 0xFF) / 255.0F;
        // One offset of up to ±0.05 shifts all three channels alike, so the colour changes in
        // brightness but not in hue.
        float colorJitter = (visualRandom.nextFloat() - 0.5F) * 0.10F;
        red = jitterChannel(red, colorJitter);
        green = jitterChannel(green, colorJitter);
        blue = jitterChannel(blue, colorJitter);
        this.func_70538_b(red, green, blue);
        this.func_82338_g(this.sourceAlpha);
    }

    @Nullable
    public static Particle spawnHoming(ClientWorld world,
                                       LivingEntity homingTarget,
                                       double x,
                                       double y,
                                       double z,
                                       double velocityX,
                                       double velocityY,
                                       double velocityZ,
                                       float sourceScale,
                                       long visualSeed) {
        // Returns null without spawning when the world is not the client's current world, the
        // target fails func_70089_S or is in another world, or the scale is non-finite or not
        // positive.
        if (!canSpawn(world) || homingTarget == null || !homingTarget.func_70089_S()
                || homingTarget.field_70170_p != world || !Float.isFinite(sourceScale) || sourceScale <= 0.0F) {
            return null;
        }

        // The seed is xor-mixed, so these draws differ from the constructor's Random(visualSeed)
        // stream.
        Random deterministic = new Random(visualSeed ^ 0x5DEECE66DL);
        // The divisor lies in [0.2, 1.0), so the base age is 8 to 40 ticks. Example: a draw of 0.5
        // gives 8 / 0.6 = 13; scale 1.5 then gives 19.
        int baseMaximumAge = (int) (8.0D / (deterministic.nextDouble() * 0.8D + 0.2D));
        int maximumAge = Math.max(1, (int) (baseMaximumAge * sourceScale));
        TsuchigumoSourceSmokeParticle particle = new TsuchigumoSourceSmokeParticle(
                world, x, y, z, velocityX, velocityY, velocityZ,
                Mode.HOMING, homingTarget, sourceScale, maximumAge, 0xFFFFFFFF, false, visualSeed);
        Minecraft.func_71410_x().field_71452_i.func_78873_a(particle);
        return particle;
    }

    @Nullable
    public static Particle spawnFountain(ClientWorld world,
                                         double x,
                                         double y,
                                         double z,
                                         double upwardVelocity,
                                         float sourceScale,
                                         long visualSeed) {
        if (!canSpawn(world) || !Double.isFinite(upwardVelocity)
                || !Float.isFinite(sourceScale) || sourceScale <= 0.0F) {
            return null;
        }

        TsuchigumoSourceSmokeParticle particle = new TsuchigumoSourceSmokeParticle(
                world, x, y, z, 0.0D, upwardVelocity, 0.0D,
                Mode.FOUNTAIN, null, sourceScale, 6, 0x60FFFFFF, true, visualSeed);
        Minecraft.func_71410_x().field_71452_i.func_78873_a(particle);
        return particle;
    }

    @Override
    public void func_189213_a() {
        this.field_187123_c = this.field_187126_f;
        this.field_187124_d = this.field_187127_g;
        this.field_187125_e = this.field_187128_h;

        // Age is compared before it is incremented, so a particle with maximum age N ticks N times
        // and is removed on the next tick. The previous-position fields are set before this, so
        // interpolation still has valid values.
        if (this.field_70546_d++ >= this.field_70547_e) {
            this.func_187112_i();
            return;
        }
        if (this.mode == Mode.HOMING) {
            tickHoming();
        } else {
            tickFountain();
        }

        // Alpha fades along a curve: full at birth, 0.875 of sourceAlpha at half life, and half at
        // the end.
        float life = MathHelper.func_76131_a(this.field_70546_d / (float) this.field_70547_e, 0.0F, 1.0F);
        this.func_82338_g(this.sourceAlpha * (1.0F - life * life * 0.50F));
    }

    private void tickHoming() {
        LivingEntity target = this.homingTarget;
        // The particle is removed as soon as its target dies, is removed, or changes world, so it
        // never keeps homing at a stale entity.
        if (target == null || !target.func_70089_S() || target.field_70128_L
                || target.field_70170_p != this.field_187122_b) {
            this.func_187112_i();
            return;
        }

        AxisAlignedBB particleBounds = this.func_187116_l();
        AxisAlignedBB targetBounds = target.func_174813_aQ();
        // Checked before moving. The particle is removed once it is inside the target's box or
        // this tick's step would reach it.
        if (targetBounds.func_72326_a(particleBounds)
                || clipsMotion(targetBounds, particleBounds, this.field_187129_i, this.field_187130_j, this.field_187131_k)) {
            this.func_187112_i();
            return;
        }

        Vector3d position = new Vector3d(this.field_187126_f, this.field_187127_g, this.field_187128_h);
        // Aims at mid-height of the target rather than at its feet.
        Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
        Vector3d difference = targetCenter.func_178788_d(position);
        // Skips acceleration when the particle is almost at the center, where normalizing a
        // near-zero vector would be unstable.
        if (difference.func_189985_c() > 1.0E-8D) {
            // A fixed 0.10 push toward the target is added before moving and damping is applied
            // after. Without a target the speed would decay by a factor of 0.96 each tick.
            Vector3d acceleration = difference.func_72432_b().func_186678_a(HOMING_ACCELERATION);
            this.field_187129_i += acceleration.field_72450_a;
            this.field_187130_j += acceleration.field_72448_b;
            this.field_187131_k += acceleration.field_72449_c;
        }
        this.func_187110_a(this.field_187129_i, this.field_187130_j, this.field_187131_k);
        dampenVelocity();
    }

    private void tickFountain() {
        double beforeY = this.field_187127_g;
        this.func_187110_a(this.field_187129_i, this.field_187130_j, this.field_187131_k);
        // If the move left the height unchanged while still moving vertically, the rise was
        // blocked; vertical speed is zeroed so the particle does not keep pushing into the
        // obstacle.
        if (this.field_187127_g == beforeY && this.field_187130_j != 0.0D)
            this.field_187130_j = 0.0D;
        dampenVelocity();
    }

    private void dampenVelocity() {
        this.field_187129_i *= VELOCITY_DAMPING;
        this.field_187130_j *= VELOCITY_DAMPING;
        this.field_187131_k *= VELOCITY_DAMPING;
    }

    /**
     * Each axis is tested on its own against the current boxes. Motion counts as a hit if it would
     * close the gap on an axis where the boxes already overlap on the other two axes.
     */
    private static boolean clipsMotion(AxisAlignedBB obstacle,
                                       AxisAlignedBB moving,
                                       double motionX,
                                       double motionY,
                                       double motionZ) {
        return clipsX(obstacle, moving, motionX)
                || clipsY(obstacle, moving, motionY)
                || clipsZ(obstacle, moving, motionZ);
    }

    private static boolean clipsX(AxisAlignedBB obstacle, AxisAlignedBB moving, double motion) {
        // Without overlap in Y and Z, movement along X cannot reach the obstacle.
        if (moving.field_72337_e <= obstacle.field_72338_b || moving.field_72338_b >= obstacle.field_72337_e
                || moving.field_72334_f <= obstacle.field_72339_c || moving.field_72339_c >= obstacle.field_72334_f) {
            return false;
        }
        // Example: the obstacle starts 0.2 beyond the particle's max X and motion is +0.3, so 0.2
        // < 0.3 is a hit. A gap exactly equal to the motion is not.
        if (motion > 0.0D && moving.field_72336_d <= obstacle.field_72340_a)
            return obstacle.field_72340_a - moving.field_72336_d < motion;
        if (motion < 0.0D && moving.field_72340_a >= obstacle.field_72336_d)
            return obstacle.field_72336_d - moving.field_72340_a > motion;
        return false;
    }

    private static boolean clipsY(AxisAlignedBB obstacle, AxisAlignedBB moving, double motion) {
        if (moving.field_72336_d <= obstacle.field_72340_a || moving.field_72340_a >= obstacle.field_72336_d
                || moving.field_72334_f <= obstacle.field_72339_c || moving.field_72339_c >= obstacle.field_72334_f) {
            return false;
        }
        if (motion > 0.0D && moving.field_72337_e <= obstacle.field_72338_b)
            return obstacle.field_72338_b - moving.field_72337_e < motion;
        if (motion < 0.0D && moving.field_72338_b >= obstacle.field_72337_e)
            return obstacle.field_72337_e - moving.field_72338_b > motion;
        return false;
    }

    private static boolean clipsZ(AxisAlignedBB obstacle, AxisAlignedBB moving, double motion) {
        if (moving.field_72336_d <= obstacle.field_72340_a || moving.field_72340_a >= obstacle.field_72336_d
                || moving.field_72337_e <= obstacle.field_72338_b || moving.field_72338_b >= obstacle.field_72337_e) {
            return false;
        }
        if (motion > 0.0D && moving.field_72334_f <= obstacle.field_72339_c)
            return obstacle.field_72339_c - moving.field_72334_f < motion;
        if (motion < 0.0D && moving.field_72339_c >= obstacle.field_72334_f)
            return obstacle.field_72334_f - moving.field_72339_c > motion;
        return false;
    }

    /**
     * Size grows from zero to full within the first 1/32 of the lifetime, then holds. With a
     * maximum age of 13 it is full after about 0.4 ticks.
     */
    @Override
    public float func_217561_b(float partialTicks) {
        float visualAge = this.field_70546_d + partialTicks;
        float grow = MathHelper.func_76131_a(visualAge * 32.0F / this.field_70547_e, 0.0F, 1.0F);
        return this.sourceScale * grow;
    }

    @Override
    protected int func_189214_a(float partialTicks) {
        // Full-bright particles ignore world lighting and use the FULL_LIGHT constant; the rest
        // use the inherited light value.
        return this.fullBright ? FULL_LIGHT : super.func_189214_a(partialTicks);
    }

    @Override
    public IParticleRenderType func_217558_b() {
        return SOURCE_SMOKE_RENDER_TYPE;
    }

    @Override
    protected float func_217563_c() {
        return frameColumn() * CELL_SIZE;
    }

    @Override
    protected float func_217564_d() {
        return func_217563_c() + CELL_MAX_OFFSET;
    }

    @Override
    protected float func_217562_e() {
        return SOURCE_ROW * CELL_SIZE;
    }

    @Override
    protected float func_217560_f() {
        return func_217562_e() + CELL_MAX_OFFSET;
    }

    private int frameColumn() {
        // Frames run from column 7 to column 0 over the lifetime. Example: maximum age 6 at age 3
        // gives 7 - 24 / 6 = 3; the clamp covers the final tick, where the age reaches the
        // maximum.
        return MathHelper.func_76125_a(7 - this.field_70546_d * 8 / Math.max(1, this.field_70547_e), 0, 7);
    }

    private static boolean canSpawn(ClientWorld world) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // Requires that the given world is the one the client currently shows and that
        // field_71452_i, which receives the new particle, is set.
        return world != null && minecraft != null && minecraft.field_71441_e == world && minecraft.field_71452_i != null;
    }

    private static float jitterChannel(float channel, float jitter) {
        float value = channel + jitter;
        // A shifted value that leaves [0, 1] is dropped rather than clamped, so that channel keeps
        // its unjittered value; white at 1.0 plus 0.03 stays 1.0.
        return value >= 0.0F && value <= 1.0F ? value : channel;
    }

    private enum Mode {
        HOMING,
        FOUNTAIN
    }
}
