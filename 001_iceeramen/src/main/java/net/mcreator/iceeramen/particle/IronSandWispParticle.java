/*
 * Defines a particle whose data carries a scale, a lifetime in ticks and a per-tick vertical
 * drift, together with the client particle that draws it. Data checks its three values in its
 * constructor, and it is rebuilt through the same constructor whether it comes from the codec, a
 * command string or a network buffer. The mod-bus handlers register the type and, on the client, a
 * factory that builds a CustomParticle from each Data and sprite set. Each tick the particle turns
 * its velocity, adds the drift, damps, grows and fades until its age reaches the lifetime.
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
	@SuppressWarnings("deprecation")
	public static final ParticleType<Data> particle = new ParticleType<Data>(false, Data.DESERIALIZER) {
		@Override
		public Codec<Data> func_230522_e_() {
			return Data.CODEC;
		}
	};

	private IronSandWispParticle() {
	}

	/**
	 * Goes through the checking constructor, so out-of-range arguments throw
	 * IllegalArgumentException here as well.
	 */
	public static Data wisp(float scale, int maxAge, float floatSpeed) {
		return new Data(scale, maxAge, floatSpeed);
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("iron_sand_wisp"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
	}

	public static final class Data implements IParticleData {
		/**
		 * Decoding ends in Data::new, so a stored value outside the allowed ranges throws instead
		 * of producing a particle.
		 */
		public static final Codec<Data> CODEC = RecordCodecBuilder.create(instance -> {
			return instance
					.group(Codec.FLOAT.fieldOf("scale").forGetter(Data::getScale), Codec.INT.fieldOf("max_age").forGetter(Data::getMaxAge),
							Codec.FLOAT.fieldOf("float_speed").forGetter(Data::getFloatSpeed))
					.apply(instance, Data::new);
		});
		public static final IParticleData.IDeserializer<Data> DESERIALIZER = new IParticleData.IDeserializer<Data>() {
			@Override
			public Data func_197544_b(ParticleType<Data> type, StringReader reader) throws CommandSyntaxException {
				reader.expect(' ');
				float scale = (float) reader.readDouble();
				reader.expect(' ');
				int maxAge = reader.readInt();
				reader.expect(' ');
				float floatSpeed = (float) reader.readDouble();
				try {
					return new Data(scale, maxAge, floatSpeed);
				} catch (IllegalArgumentException e) {
					throw new SimpleCommandExceptionType(new LiteralMessage(e.getMessage())).createWithContext(reader);
				}
			}

			@Override
			public Data func_197543_b(ParticleType<Data> type, PacketBuffer buffer) {
				// The read order float, var-int, float must match func_197553_a exactly, or every
				// field after the first mismatch is misread.
				Data data = new Data(buffer.readFloat(), buffer.func_150792_a(), buffer.readFloat());
				// The buffer is handed on only after all three fields have been consumed, so the
				// check sees only what lies past this record.
				StrictPacketValidator.requireNoTrailingBytes(buffer, "Iron sand wisp particle data");
				return data;
			}
		};
		private final float scale;
		private final int maxAge;
		private final float floatSpeed;

		/**
		 * Allowed values: scale from 0.05 to 4, lifetime from 2 to 80 ticks, drift from -0.04 to
		 * 0.04, all bounds inclusive.
		 */
		public Data(float scale, int maxAge, float floatSpeed) {
			this.scale = requireFiniteRange("Iron sand wisp scale", scale, 0.05F, 4.0F);
			this.maxAge = requireIntRange("Iron sand wisp max age", maxAge, 2, 80);
			this.floatSpeed = requireFiniteRange("Iron sand wisp float speed", floatSpeed, -0.04F, 0.04F);
		}

		@Override
		public ParticleType<?> func_197554_b() {
			return particle;
		}

		@Override
		public void func_197553_a(PacketBuffer buffer) {
			buffer.writeFloat(this.scale);
			buffer.func_150787_b(this.maxAge);
			buffer.writeFloat(this.floatSpeed);
		}

		@Override
		public String func_197555_a() {
			// Locale.ROOT keeps '.' as the decimal point so the parser can read the string back;
			// scale 0.5, age 20, drift 0.01 print as "<id> 0.500 20 0.0100", and extra digits are
			// rounded off.
			return String.format(Locale.ROOT, "%s %.3f %d %.4f", Registry.field_212632_u.func_177774_c(func_197554_b()), this.scale, this.maxAge,
					this.floatSpeed);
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

		private static float requireFiniteRange(String name, float value, float min, float max) {
			// The explicit finiteness test is needed because NaN fails both comparisons and would
			// otherwise pass.
			if (!Float.isFinite(value) || value < min || value > max)
				throw new IllegalArgumentException(name + " must be finite and in range [" + min + ", " + max + "].");
			return value;
		}

		private static int requireIntRange(String name, int value, int min, int max) {
			if (value < min || value > max)
				throw new IllegalArgumentException(name + " must be in range [" + min + ", " + max + "].");
			return value;
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static final class CustomParticle extends SpriteTexturedParticle {
		/**
		 * Four RGB tones that grow lighter down the table; the constructor picks one at random.
		 */
		private static final float[][] PALETTE = { { 0.58F, 0.61F, 0.68F }, { 0.70F, 0.72F, 0.79F }, { 0.82F, 0.84F, 0.91F },
				{ 0.94F, 0.95F, 1.00F } };

		private final IAnimatedSprite spriteSet;
		private final float baseScale, baseAlpha, floatSpeed, turnSpeed;

		private CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, Data data,
				IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			this.field_190017_n = false;
			this.field_70545_g = 0.0F;
			this.field_70547_e = data.getMaxAge();
			// Each particle varies the scale by 0.82 to 1.16; a scale of 1 gives a baseScale
			// between 0.82 and 1.16, and the particle starts at 20% of that.
			this.baseScale = data.getScale() * (0.82F + this.field_187136_p.nextFloat() * 0.34F);
			this.field_70544_f = this.baseScale * 0.20F;
			this.baseAlpha = 0.48F + this.field_187136_p.nextFloat() * 0.18F;
			this.floatSpeed = data.getFloatSpeed();
			// A random turn of -0.05 to 0.05 radians per tick, used both for the velocity rotation
			// and for the spin.
			this.turnSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.10F;
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2.0F);
			float[] color = PALETTE[this.field_187136_p.nextInt(PALETTE.length)];
			func_70538_b(color[0], color[1], color[2]);
			func_82338_g(this.baseAlpha);
			func_217566_b(spriteSet);
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			this.field_187123_c = this.field_187126_f;
			this.field_187124_d = this.field_187127_g;
			this.field_187125_e = this.field_187128_h;
			this.field_190015_G = this.field_190014_F;
			// Expires once the counter reaches the lifetime; the post-increment means a lifetime
			// of 20 gives 20 animated ticks.
			if (this.field_70546_d++ >= this.field_70547_e) {
				func_187112_i();
				return;
			}
			float life = (float) this.field_70546_d / this.field_70547_e;
			// Full size is reached early: life*8 hits 1 at life 0.125, which with a lifetime of 40
			// is age 5.
			float scaleIn = smoothstep(MathHelper.func_76131_a(life * 8.0F, 0.0F, 1.0F));
			// Fading starts at life 0.48; at life 0.74 the input is 0.5, smoothstep gives 0.5, and
			// the alpha is half of baseAlpha.
			float fade = 1.0F - smoothstep(MathHelper.func_76131_a((life - 0.48F) / 0.52F, 0.0F, 1.0F));
			double cos = Math.cos(this.turnSpeed);
			double sin = Math.sin(this.turnSpeed);
			double oldX = this.field_187129_i;
			// Rotates the vx/vz velocity pair by turnSpeed, so the particle curls around a
			// vertical axis without gaining speed.
			this.field_187129_i = oldX * cos - this.field_187131_k * sin;
			this.field_187131_k = oldX * sin + this.field_187131_k * cos;
			this.field_187130_j += this.floatSpeed;
			func_187110_a(this.field_187129_i, this.field_187130_j, this.field_187131_k);
			// Damping is applied after the move, so the drift added this tick is partly kept: a
			// constant drift tends toward about 10 times floatSpeed per tick.
			this.field_187129_i *= 0.91D;
			this.field_187130_j *= 0.91D;
			this.field_187131_k *= 0.91D;
			this.field_190014_F += this.turnSpeed * (0.45F + life * 0.65F);
			// Once faded in, the size grows from 0.72 to 1.34 times baseScale over the lifetime.
			this.field_70544_f = this.baseScale * scaleIn * (0.72F + life * 0.62F);
			func_82338_g(this.baseAlpha * fade);
			func_217566_b(this.spriteSet);
		}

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
			return new CustomParticle(world, x, y, z, xSpeed, ySpeed, zSpeed, data, this.spriteSet);
		}
	}
}
