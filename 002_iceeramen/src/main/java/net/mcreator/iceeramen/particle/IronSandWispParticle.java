/*
 * Defines a configurable wisp particle and its six-value parameter record, with a codec, a
 * command-text form and a packet form, plus the client-side particle that drifts, turns and fades.
 * Registration runs on the mod event bus: the type is registered under "iron_sand_wisp", and on
 * the client a factory is bound to it that builds one particle per spawn from the record. The
 * record's constructor checks every range, so values from the codec, a command string, a packet or
 * the two helper methods all meet the same limits. The particle runs its own tick rather than the
 * base one, so it handles its own movement, growth, fade and expiry.
 */
package net.mcreator.iceeramen.particle;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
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
public final class IronSandWispParticle {
    /**
     * The anonymous subclass supplies Data.CODEC as the type's codec, and DESERIALIZER covers the
     * command-text and packet forms.
     */
    public static final ParticleType<Data> particle = new ParticleType<Data>(false, Data.DESERIALIZER) {
        @Override
        public Codec<Data> func_230522_e_() {
            return Data.CODEC;
        }
    };

    private IronSandWispParticle() {
    }

    /**
     * Red -1 tells the particle to pick a palette colour, and green and blue -1 are then unused
     * but must still pass the colour check. Scale outside 0.05–4, maxAge outside 2–80 or
     * floatSpeed outside ±0.04 throws IllegalArgumentException.
     */
    public static Data wisp(float scale, int maxAge, float floatSpeed) {
        return new Data(scale, maxAge, floatSpeed, -1.0F, -1.0F, -1.0F);
    }

    /**
     * The fixed sandy tint is later multiplied by a per-particle random factor of 0.88–1.08.
     */
    public static Data desertWisp(float scale, int maxAge, float floatSpeed) {
        return new Data(scale, maxAge, floatSpeed, 0.86F, 0.69F, 0.30F);
    }

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("iron_sand_wisp"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        // Runs only on the client: the particle manager passes the sprite set to
        // CustomParticleFactory's constructor, and that factory then builds each particle.
        Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
    }

    public static final class Data implements IParticleData {
        /**
         * Decoded values go through Data::new, so the constructor's range checks also apply to
         * codec input.
         */
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.FLOAT.fieldOf("scale").forGetter(Data::getScale),
                Codec.INT.fieldOf("max_age").forGetter(Data::getMaxAge),
                Codec.FLOAT.fieldOf("float_speed").forGetter(Data::getFloatSpeed),
                Codec.FLOAT.fieldOf("red").forGetter(Data::getRed),
                Codec.FLOAT.fieldOf("green").forGetter(Data::getGreen),
                Codec.FLOAT.fieldOf("blue").forGetter(Data::getBlue)
        ).apply(instance, Data::new));

        public static final IParticleData.IDeserializer<Data> DESERIALIZER = new IParticleData.IDeserializer<Data>() {
            @Override
            public Data func_197544_b(ParticleType<Data> type, StringReader reader) throws CommandSyntaxException {
                // Command text follows the type id as six values, each after a single space, in
                // the order scale, maxAge, floatSpeed, red, green, blue, for example " 1.0 20 0.01
                // -1 -1 -1".
                reader.expect(' ');
                float scale = (float) reader.readDouble();
                reader.expect(' ');
                int maxAge = reader.readInt();
                reader.expect(' ');
                float floatSpeed = (float) reader.readDouble();
                reader.expect(' ');
                float red = (float) reader.readDouble();
                reader.expect(' ');
                float green = (float) reader.readDouble();
                reader.expect(' ');
                float blue = (float) reader.readDouble();
                // A failed range check becomes a CommandSyntaxException that carries the message
                // and the reader's position, so command parsing reports it like any other syntax
                // error.
                try {
                    return new Data(scale, maxAge, floatSpeed, red, green, blue);
                } catch (IllegalArgumentException e) {
                    throw new SimpleCommandExceptionType(new LiteralMessage(e.getMessage())).createWithContext(reader);
                }
            }

            @Override
            public Data func_197543_b(ParticleType<Data> type, PacketBuffer buffer) {
                // Java evaluates arguments left to right, so this reads float, var-int, then four
                // floats, which is the exact order the write method produces; reordering either
                // side breaks the other.
                Data data = new Data(buffer.readFloat(), buffer.func_150792_a(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
                // The buffer is passed to StrictPacketValidator, with a label, only after all six
                // fields have been read.
                StrictPacketValidator.requireNoTrailingBytes(buffer, "Iron sand wisp particle data");
                return data;
            }
        };

        private final float scale;
        private final int maxAge;
        private final float floatSpeed;
        private final float red;
        private final float green;
        private final float blue;

        /**
         * All bounds are inclusive. A maxAge below 2 throws, which also keeps the divisor in the
         * particle's life fraction above zero.
         */
        public Data(float scale, int maxAge, float floatSpeed, float red, float green, float blue) {
            this.scale = requireFiniteRange("Iron sand wisp scale", scale, 0.05F, 4.0F);
            this.maxAge = requireIntRange("Iron sand wisp max age", maxAge, 2, 80);
            this.floatSpeed = requireFiniteRange("Iron sand wisp float speed", floatSpeed, -0.04F, 0.04F);
            // The particle looks only at red's sign to choose between tint and palette; a tint
            // value above 1 fails here rather than being clamped.
            this.red = requireColor(red);
            this.green = requireColor(green);
            this.blue = requireColor(blue);
        }

        @Override
        public ParticleType<?> func_197554_b() {
            return particle;
        }

        @Override
        public void func_197553_a(PacketBuffer buffer) {
            buffer.writeFloat(scale);
            buffer.func_150787_b(maxAge);
            buffer.writeFloat(floatSpeed);
            buffer.writeFloat(red);
            buffer.writeFloat(green);
            buffer.writeFloat(blue);
        }

        @Override
        public String func_197555_a() {
            // Writes the registry key and then the values in the order the deserializer reads
            // them. floatSpeed gets four decimals because its range is ±0.04, so a value like
            // 0.0125 keeps all its digits. Locale.ROOT keeps '.' as the decimal separator, so
            // readDouble can parse the text back.
            return String.format(Locale.ROOT, "%s %.3f %d %.4f %.3f %.3f %.3f", Registry.field_212632_u.func_177774_c(this.func_197554_b()), scale, maxAge, floatSpeed, red, green, blue);
        }

        public float getScale() {
            return scale;
        }

        public int getMaxAge() {
            return maxAge;
        }

        public float getFloatSpeed() {
            return floatSpeed;
        }

        public float getRed() {
            return red;
        }

        public float getGreen() {
            return green;
        }

        public float getBlue() {
            return blue;
        }

        private static float requireColor(float value) {
            if (!Float.isFinite(value) || value < -1.0F || value > 1.0F) {
                throw new IllegalArgumentException("Iron sand wisp color must be in [-1, 1].");
            }
            return value;
        }

        private static float requireFiniteRange(String name, float value, float min, float max) {
            // Float.isFinite rejects NaN and both infinities before the range compare.
            if (!Float.isFinite(value) || value < min || value > max) {
                throw new IllegalArgumentException(name + " must be finite and in range [" + min + ", " + max + "].");
            }
            return value;
        }

        private static int requireIntRange(String name, int value, int min, int max) {
            if (value < min || value > max) {
                throw new IllegalArgumentException(name + " must be in range [" + min + ", " + max + "].");
            }
            return value;
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static final class CustomParticle extends SpriteTexturedParticle {
        /**
         * Four grey-blue colours, used only when the data's red component is negative.
         */
        private static final float[][] PALETTE = {
                {0.58F, 0.61F, 0.68F},
                {0.70F, 0.72F, 0.79F},
                {0.82F, 0.84F, 0.91F},
                {0.94F, 0.95F, 1.00F}
        };

        private final IAnimatedSprite spriteSet;
        private final float baseScale;
        private final float baseAlpha;
        private final float floatSpeed;
        /**
         * Random in [-0.05, 0.05) radians per tick; it drives both the turning of the velocity and
         * the sprite's roll.
         */
        private final float turnSpeed;

        private CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, Data data, IAnimatedSprite spriteSet) {
            super(world, x, y, z);
            this.spriteSet = spriteSet;
            field_187129_i = vx;
            field_187130_j = vy;
            field_187131_k = vz;
            // Collision is off and gravity is zero, so floatSpeed and the spawn velocity are the
            // only motion.
            field_190017_n = false;
            field_70545_g = 0.0F;
            field_70547_e = data.getMaxAge();
            // The random factor is 0.82–1.16, so scale 1.0 gives a base of 0.82–1.16. The particle
            // starts at one fifth of that and grows as the tick updates its size.
            this.baseScale = data.getScale() * (0.82F + field_187136_p.nextFloat() * 0.34F);
            field_70544_f = baseScale * 0.20F;
            this.baseAlpha = 0.48F + field_187136_p.nextFloat() * 0.18F;
            this.floatSpeed = data.getFloatSpeed();
            this.turnSpeed = (field_187136_p.nextFloat() - 0.5F) * 0.10F;
            this.field_190014_F = field_187136_p.nextFloat() * ((float) Math.PI * 2.0F);
            // A negative red component means no tint was given: pick a random palette colour instead.
            if (data.getRed() >= 0.0F) {
                // One factor is shared by all three channels to keep the hue, then each is
                // clamped: the desert red at the top factor is 0.86 × 1.08 ≈ 0.929.
                float variation = 0.88F + field_187136_p.nextFloat() * 0.20F;
                func_70538_b(MathHelper.func_76131_a(data.getRed() * variation, 0.0F, 1.0F),
                        MathHelper.func_76131_a(data.getGreen() * variation, 0.0F, 1.0F),
                        MathHelper.func_76131_a(data.getBlue() * variation, 0.0F, 1.0F));
            } else {
                float[] color = PALETTE[field_187136_p.nextInt(PALETTE.length)];
                func_70538_b(color[0], color[1], color[2]);
            }
            func_82338_g(baseAlpha);
            func_217566_b(spriteSet);
        }

        public IParticleRenderType func_217558_b() {
            // The translucent sheet is needed for the per-tick alpha fade to show.
            return IParticleRenderType.field_217603_c;
        }

        @Override
        public void func_189213_a() {
            // The base tick is not called, so previous position and roll must be saved here for
            // frame interpolation, before anything moves.
            this.field_187123_c = this.field_187126_f;
            this.field_187124_d = this.field_187127_g;
            this.field_187125_e = this.field_187128_h;
            this.field_190015_G = this.field_190014_F;
            // The age is compared before it is incremented: with maxAge 20 the particle updates on
            // 20 ticks and expires on the next. On every update the life fraction falls in (0, 1].
            if (this.field_70546_d++ >= this.field_70547_e) {
                this.func_187112_i();
                return;
            }

            float life = (float) field_70546_d / (float) field_70547_e;
            // scaleIn reaches 1 at life 0.125, and fade starts at life 0.48 and reaches 0 at 1.
            // Example: maxAge 40, age 30 gives life 0.75, an input of 0.519, a smoothstep of about
            // 0.53 and fade ≈ 0.47.
            float scaleIn = smoothstep(MathHelper.func_76131_a(life * 8.0F, 0.0F, 1.0F));
            float fade = 1.0F - smoothstep(MathHelper.func_76131_a((life - 0.48F) / 0.52F, 0.0F, 1.0F));
            double cos = Math.cos(turnSpeed);
            double sin = Math.sin(turnSpeed);
            // Rotates the horizontal velocity about the vertical axis by turnSpeed; the old x must
            // be kept because x is overwritten before z uses it.
            double oldX = field_187129_i;
            field_187129_i = oldX * cos - field_187131_k * sin;
            field_187131_k = oldX * sin + field_187131_k * cos;
            // Lift is added before the move and damping comes after, so the distance moved each
            // tick approaches floatSpeed / 0.09, which is about 0.44 blocks for 0.04.
            field_187130_j += floatSpeed;
            func_187110_a(field_187129_i, field_187130_j, field_187131_k);
            field_187129_i *= 0.91D;
            field_187130_j *= 0.91D;
            field_187131_k *= 0.91D;
            // The roll rate rises from 0.45× to 1.1× turnSpeed over the particle's life.
            field_190014_F += turnSpeed * (0.45F + life * 0.65F);
            // Size goes from 0.72× to 1.34× the base, scaled by the early scale-in.
            field_70544_f = baseScale * scaleIn * (0.72F + life * 0.62F);
            func_82338_g(baseAlpha * fade);
            func_217566_b(spriteSet);
        }

        /**
         * Callers clamp the input to [0, 1], where this eases from 0 to 1 with flat ends.
         */
        private static float smoothstep(float value) {
            return value * value * (3.0F - 2.0F * value);
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static final class CustomParticleFactory implements IParticleFactory<Data> {
        private final IAnimatedSprite spriteSet;

        private CustomParticleFactory(IAnimatedSprite spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle func_199234_a(Data data, ClientWorld world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new CustomParticle(world, x, y, z, xSpeed, ySpeed, zSpeed, data, spriteSet);
        }
    }
}
