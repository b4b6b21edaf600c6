/*
 * Defines a configurable smoke particle. A Data record carries its colour, scale, lifetime,
 * brightness and vertical drift, and a client particle draws it. Data can be built from CODEC,
 * from the space-separated text read by DESERIALIZER and written by func_197555_a, or from packet
 * bytes written by func_197553_a and read back in the same order. Every path ends in the Data
 * constructor, which rejects out-of-range values. On the mod bus the type is registered as
 * wind_air_smoke, and on the client a factory turns each Data into a CustomParticle that drifts by
 * floatSpeed, slows, grows slightly and fades quadratically under its own blend setup.
 */
package net.mcreator.iceeramen.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.IAnimatedSprite;
import net.minecraft.client.particle.IParticleFactory;
import net.minecraft.client.particle.IParticleRenderType;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteTexturedParticle;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.network.PacketBuffer;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleType;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.registry.Registry;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class WindAirSmokeParticle {

    /**
     * Built with DESERIALIZER for text and packet input; the override supplies CODEC for
     * codec-based encoding of the same five values.
     */
    public static final ParticleType<Data> particle = new ParticleType<Data>(false, Data.DESERIALIZER) {
        @Override
        public Codec<Data> func_230522_e_() {
            return Data.CODEC;
        }
    };

    /**
     * Shorthand for the constructor, so it throws IllegalArgumentException on the same
     * out-of-range values.
     */
    public static Data smoke(int color, float scale, int maxAge, int brightness, float floatSpeed) {
        return new Data(color, scale, maxAge, brightness, floatSpeed);
    }

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("wind_air_smoke"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        // Client-only: binds a factory per sprite set, so every spawned wind_air_smoke becomes a
        // CustomParticle sharing that set.
        Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
    }

    public static class Data implements IParticleData {
        /**
         * The field names are the keys in encoded form; decoding builds through Data::new, so
         * out-of-range values throw from the constructor instead of yielding a Data.
         */
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("color").forGetter(Data::getColor),
                Codec.FLOAT.fieldOf("scale").forGetter(Data::getScale),
                Codec.INT.fieldOf("max_age").forGetter(Data::getMaxAge),
                Codec.INT.fieldOf("brightness").forGetter(Data::getBrightness),
                Codec.FLOAT.fieldOf("float_speed").forGetter(Data::getFloatSpeed)
        ).apply(instance, Data::new));

        public static final IParticleData.IDeserializer<Data> DESERIALIZER = new IParticleData.IDeserializer<Data>() {
            @Override
            public Data func_197544_b(ParticleType<Data> type, StringReader reader) throws CommandSyntaxException {
                // Each of the five values must follow a single space, in constructor order, e.g. "
                // -1 1.5 40 240 0.01" for opaque white; the leading space separates them from the
                // type id that func_197555_a writes first.
                reader.expect(' ');
                int color = reader.readInt();
                reader.expect(' ');
                // Read as a double and narrowed to float; the constructor checks the narrowed
                // value.
                float scale = (float) reader.readDouble();
                reader.expect(' ');
                int maxAge = reader.readInt();
                reader.expect(' ');
                int brightness = reader.readInt();
                reader.expect(' ');
                float floatSpeed = (float) reader.readDouble();
                return new Data(color, scale, maxAge, brightness, floatSpeed);
            }

            @Override
            public Data func_197543_b(ParticleType<Data> type, PacketBuffer buffer) {
                // Must mirror func_197553_a exactly: int color, float scale, maxAge and brightness
                // through func_150792_a, then float floatSpeed. Reordering one side alone shifts
                // every later field.
                int color = buffer.readInt();
                float scale = buffer.readFloat();
                int maxAge = buffer.func_150792_a();
                int brightness = buffer.func_150792_a();
                float floatSpeed = buffer.readFloat();
                StrictPacketValidator.requireNoTrailingBytes(buffer, "Wind Air Smoke particle data");
                return new Data(color, scale, maxAge, brightness, floatSpeed);
            }
        };

        private final int color;
        private final float scale;
        private final int maxAge;
        private final int brightness;
        private final float floatSpeed;

        /**
         * color is stored unchecked because any int splits into four valid bytes. The other four
         * fields are range-checked and throw IllegalArgumentException naming the field and the bad
         * value.
         */
        public Data(int color, float scale, int maxAge, int brightness, float floatSpeed) {
            this.color = color;
            this.scale = requireFiniteRange("Wind Air Smoke scale", scale, 0.06F, 24.0F);
            this.maxAge = requireIntRange("Wind Air Smoke max age", maxAge, 1, 160);
            // brightness is later packed into both 16-bit halves by func_189214_a, and 0 means the
            // superclass value is used instead.
            this.brightness = requireIntRange("Wind Air Smoke brightness", brightness, 0, 240);
            this.floatSpeed = requireFiniteRange("Wind Air Smoke float speed", floatSpeed, -0.03F, 0.03F);
        }

        private static float requireFiniteRange(String field, float value, float min, float max) {
            // The NaN test is needed because every comparison with NaN is false, so NaN would pass
            // the range test on its own; the bounds are inclusive, so 0.06 and 24.0 are accepted.
            if (Float.isNaN(value) || Float.isInfinite(value) || value < min || value > max) {
                throw new IllegalArgumentException(field + " must be finite and in range [" + min + ", " + max + "], got " + value + ".");
            }
            return value;
        }

        /**
         * Inclusive on both ends: for maxAge, 1 and 160 pass while 0 and 161 throw.
         */
        private static int requireIntRange(String field, int value, int min, int max) {
            if (value < min || value > max) {
                throw new IllegalArgumentException(field + " must be in range [" + min + ", " + max + "], got " + value + ".");
            }
            return value;
        }

        @Override
        public ParticleType<?> func_197554_b() {
            return particle;
        }

        @Override
        public void func_197553_a(PacketBuffer buffer) {
            buffer.writeInt(this.color);
            buffer.writeFloat(this.scale);
            buffer.func_150787_b(this.maxAge);
            buffer.func_150787_b(this.brightness);
            buffer.writeFloat(this.floatSpeed);
        }

        @Override
        public String func_197555_a() {
            // Writes the registry id, then the five values in the order DESERIALIZER reads them.
            // scale is rounded to two decimals and floatSpeed to four, so a text round trip can
            // shift them, e.g. scale 1.234 comes back as 1.23.
            return String.format(Locale.ROOT, "%s %d %.2f %d %d %.4f", Registry.field_212632_u.func_177774_c(this.func_197554_b()),
                    this.color, this.scale, this.maxAge, this.brightness, this.floatSpeed);
        }

        public int getColor() {
            return this.color;
        }

        public float getScale() {
            return this.scale;
        }

        public int getMaxAge() {
            return this.maxAge;
        }

        public int getBrightness() {
            return this.brightness;
        }

        public float getFloatSpeed() {
            return this.floatSpeed;
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticle extends SpriteTexturedParticle {
        /**
         * Shared by all wind smoke particles. Begin turns off depth writes and sets blending
         * before the batch is filled. End draws the batch first and only then restores depth
         * writes and default blending, so the batch itself is drawn with the translucent setup.
         */
        private static final IParticleRenderType WIND_SMOKE_RENDER_TYPE = new IParticleRenderType() {
            @Override
            public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
                RenderSystem.depthMask(false);
                textureManager.func_110577_a(AtlasTexture.field_215262_g);
                RenderSystem.enableBlend();
                // Colour is blended by source alpha, while the alpha channel takes the source
                // unscaled (ONE) over one minus source alpha.
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                        GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                RenderSystem.alphaFunc(516, 0.003921569F);
                bufferBuilder.func_181668_a(7, DefaultVertexFormats.field_181704_d);
            }

            @Override
            public void func_217599_a(Tessellator tessellator) {
                tessellator.func_78381_a();
                RenderSystem.depthMask(true);
                RenderSystem.defaultBlendFunc();
            }

            @Override
            public String toString() {
                return "ICEERAMEN_WIND_SMOKE";
            }
        };

        /**
         * Per-particle values fixed at spawn: baseScale and baseAlpha are the reference values the
         * tick scales, and rotSpeed is the constant spin added each tick.
         */
        private final float baseScale;
        private final float baseAlpha;
        private final float floatSpeed;
        private final int brightness;
        private final float rotSpeed;

        protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, Data data, IAnimatedSprite spriteSet) {
            super(world, x, y, z);
            this.field_187129_i = vx;
            this.field_187130_j = vy;
            this.field_187131_k = vz;
            this.field_190017_n = false;
            this.field_70545_g = 0.0F;
            // The lifetime in update ticks comes straight from Data, so it is 1 to 160.
            this.field_70547_e = data.getMaxAge();
            // Randomised size: scale × 0.75 × a factor in [0.88, 1.12), so scale 2.0 gives a base
            // between 1.32 and just under 1.68.
            this.baseScale = data.getScale() * 0.75F * (0.88F + this.field_187136_p.nextFloat() * 0.24F);
            this.field_70544_f = this.baseScale;

            // color is read as ARGB, and its top byte sets baseAlpha, e.g. 0x80FFFFFF gives
            // 128/255 ≈ 0.50. A top byte of zero leaves the particle fully transparent for its
            // whole life, since later alpha only scales baseAlpha.
            this.baseAlpha = ((data.getColor() >> 24) & 0xFF) / 255.0F;
            float r = ((data.getColor() >> 16) & 0xFF) / 255.0F;
            float g = ((data.getColor() >> 8) & 0xFF) / 255.0F;
            float b = (data.getColor() & 0xFF) / 255.0F;
            // One jitter in [-0.04, 0.04) is added to all three channels, which varies the shade
            // without shifting the hue; each channel is then clamped to [0, 1].
            float shadeJitter = (this.field_187136_p.nextFloat() - 0.5F) * 0.08F;
            this.func_70538_b(MathHelper.func_76131_a(r + shadeJitter, 0.0F, 1.0F),
                    MathHelper.func_76131_a(g + shadeJitter, 0.0F, 1.0F),
                    MathHelper.func_76131_a(b + shadeJitter, 0.0F, 1.0F));
            this.func_82338_g(this.baseAlpha);

            this.floatSpeed = data.getFloatSpeed();
            this.brightness = data.getBrightness();
            // Random start angle in [0, 2π) and a spin under ±0.0175 per tick, so neighbouring
            // puffs do not turn in step.
            this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2.0F);
            this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.035F;
            this.func_217568_a(spriteSet);
        }

        @Override
        public int func_189214_a(float partialTick) {
            if (this.brightness > 0) {
                return (this.brightness << 16) | this.brightness;
            }
            return super.func_189214_a(partialTick);
        }

        @Override
        public IParticleRenderType func_217558_b() {
            return WIND_SMOKE_RENDER_TYPE;
        }

        @Override
        public void func_189213_a() {
            // The three current coordinates are copied into the previous-coordinate fields before
            // anything moves; the stall test below compares against these copies.
            this.field_187123_c = this.field_187126_f;
            this.field_187124_d = this.field_187127_g;
            this.field_187125_e = this.field_187128_h;

            // Post-increment: the counter is compared before it grows. With maxAge 1, the first
            // tick runs and the second calls func_187112_i and returns, so the particle gets
            // exactly maxAge full updates.
            if (this.field_70546_d++ >= this.field_70547_e) {
                this.func_187112_i();
                return;
            }

            // Computed after the increment, so life runs from 1/maxAge up to 1.
            float life = (float) this.field_70546_d / (float) this.field_70547_e;
            // Size ramps in over the first 1/32 of life. With maxAge 160 it reaches full size at
            // tick 5, while any maxAge of 32 or less is already full size on the first update.
            float scaleIn = MathHelper.func_76131_a(life * 32.0F, 0.0F, 1.0F);
            this.field_190015_G = this.field_190014_F;
            this.field_190014_F += this.rotSpeed;

            // floatSpeed is added before damping each tick, so vertical speed settles where v = (v
            // + s) × 0.96, i.e. v = 24s, which is 0.72 per tick for s = 0.03.
            this.field_187130_j += this.floatSpeed;
            this.func_187110_a(this.field_187129_i, this.field_187130_j, this.field_187131_k);

            // If the second coordinate did not change during the move, horizontal velocity rises
            // 8%. After the drag below, the net factor is 1.08 × 0.96 ≈ 1.037 per tick, so stalled
            // smoke spreads sideways.
            if (this.field_187127_g == this.field_187124_d) {
                this.field_187129_i *= 1.08D;
                this.field_187131_k *= 1.08D;
            }

            // Uniform 4% drag per tick on all axes.
            this.field_187129_i *= 0.96F;
            this.field_187130_j *= 0.96F;
            this.field_187131_k *= 0.96F;

            // While field_187132_l is set, horizontal motion takes an extra ×0.7, outweighing the
            // stall boost.
            if (this.field_187132_l) {
                this.field_187129_i *= 0.7D;
                this.field_187131_k *= 0.7D;
            }

            // Size grows up to 18% over the lifetime: with scaleIn at 1, life 0.5 gives 1.09 ×
            // baseScale.
            this.field_70544_f = this.baseScale * scaleIn * (1.0F + life * 0.18F);
            // Alpha falls quadratically: life 0.5 keeps 75% of baseAlpha, and life 1 reaches 0.
            this.func_82338_g(MathHelper.func_76131_a(this.baseAlpha * (1.0F - life * life), 0.0F, 1.0F));
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticleFactory implements IParticleFactory<Data> {
        private final IAnimatedSprite spriteSet;

        private CustomParticleFactory(IAnimatedSprite spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle func_199234_a(Data data, ClientWorld world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new CustomParticle(world, x, y, z, xSpeed, ySpeed, zSpeed, data, this.spriteSet);
        }
    }
}
