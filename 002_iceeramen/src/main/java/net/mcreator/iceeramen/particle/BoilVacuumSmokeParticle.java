/*
 * Defines the boil vacuum smoke particle. It is a registered particle type whose Data carries a
 * packed ARGB color, scale, lifetime, light level and vertical drift, with a codec, a
 * command-string reader and a packet reader and writer. On the client, a factory builds one
 * rotating sprite particle per spawn; it grows, drifts and fades over its lifetime and draws with
 * its own translucent render type. Data's constructor enforces the ranges, so smoke fails on
 * out-of-range input while clampedSmoke coerces values into range first.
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
public class BoilVacuumSmokeParticle {
	public static final ParticleType<BoilVacuumSmokeParticle.Data> particle = new ParticleType<BoilVacuumSmokeParticle.Data>(false, Data.DESERIALIZER) {
		public Codec<Data> func_230522_e_() {
			return Data.CODEC;
		}
	};

	/**
	 * Passes values straight to Data, so any out-of-range value throws IllegalArgumentException.
	 */
	public static Data smoke(int color, float scale, int maxAge, int brightness, float floatSpeed) {
		return new Data(color, scale, maxAge, brightness, floatSpeed);
	}

	/**
	 * Coerces each value into Data's allowed range before construction. Scale 30 becomes 24, max
	 * age 0 becomes 1, brightness 300 becomes 240, and a NaN float speed becomes -0.04.
	 */
	public static Data clampedSmoke(int color, float scale, int maxAge, int brightness, float floatSpeed) {
		return new Data(color, clamp(scale, 0.06F, 24.0F), Math.max(1, Math.min(160, maxAge)), Math.max(0, Math.min(240, brightness)), clamp(floatSpeed, -0.04F, 0.04F));
	}

	private static float clamp(float value, float min, float max) {
		// NaN or infinite input maps to the lower bound, which is negative for float speed, not to
		// zero.
		if (Float.isNaN(value) || Float.isInfinite(value))
			return min;
		return Math.max(min, Math.min(max, value));
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("boil_vacuum_smoke"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// Registers the factory with the client particle manager, so each spawn receives the
		// sprite set loaded for this type.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, sprite -> new CustomParticleFactory(sprite));
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticleFactory implements IParticleFactory<Data> {
		private final net.minecraft.client.particle.IAnimatedSprite spriteSet;

		private CustomParticleFactory(net.minecraft.client.particle.IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle func_199234_a(Data typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, typeIn, this.spriteSet);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		/**
		 * Setup turns depth writes off, binds the particle atlas, enables standard alpha blending
		 * and sets an alpha test with a 1/255 reference. The end step draws the batch and then
		 * restores depth writes and default blending.
		 */
		private static final IParticleRenderType BOIL_SMOKE_RENDER_TYPE = new IParticleRenderType() {
			@Override
			public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
				RenderSystem.depthMask(false);
				textureManager.func_110577_a(AtlasTexture.field_215262_g);
				RenderSystem.enableBlend();
				RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				RenderSystem.alphaFunc(516, 1.0F / 255.0F);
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
				return "ICEERAMEN_BOIL_SMOKE";
			}
		};

		private final float baseScale;
		private final float baseAlpha;
		private final float floatSpeed;
		private final int brightness;
		private final float rotSpeed;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, Data data, net.minecraft.client.particle.IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			field_187129_i = vx;
			field_187130_j = vy;
			field_187131_k = vz;
			// Collision and gravity are off, so movement comes only from the spawn velocity and
			// floatSpeed.
			field_190017_n = false;
			field_70545_g = 0.0F;
			field_70547_e = data.getMaxAge();
			// Base size is 75% of the data scale times a random 0.88–1.12 factor: scale 2 gives a
			// size between 1.32 and 1.68.
			baseScale = data.getScale() * 0.75F * (0.88F + field_187136_p.nextFloat() * 0.24F);
			field_70544_f = this.baseScale;
			// The color is unpacked as ARGB with alpha in the top byte. 0x80FFFFFF gives white at
			// alpha 128/255, about 0.50; a zero top byte makes the smoke invisible.
			baseAlpha = (float) (data.getColor() >> 24 & 255) / 255.0F;
			float r = (float) (data.getColor() >> 16 & 255) / 255.0F;
			float g = (float) (data.getColor() >> 8 & 255) / 255.0F;
			float b = (float) (data.getColor() & 255) / 255.0F;
			func_70538_b(r, g, b);
			func_82338_g(baseAlpha);
			floatSpeed = data.getFloatSpeed();
			brightness = data.getBrightness();
			// The roll starts at a random angle in 0 to 2π and spins by up to ±0.021 radians per
			// tick.
			field_190014_F = field_187136_p.nextFloat() * (float) Math.PI * 2.0F;
			rotSpeed = (field_187136_p.nextFloat() - 0.5F) * 0.042F;
			func_217568_a(spriteSet);
		}

		@Override
		public int func_189214_a(float partialTicks) {
			// A nonzero brightness is packed into both halves of the light value, so 240 gives
			// 0xF000F0. Zero falls back to the lighting the base class computes.
			return brightness > 0 ? (brightness << 16) | brightness : super.func_189214_a(partialTicks);
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return BOIL_SMOKE_RENDER_TYPE;
		}

		@Override
		public void func_189213_a() {
			// The previous position is saved before moving so rendering can interpolate between
			// ticks.
			field_187123_c = field_187126_f;
			field_187124_d = field_187127_g;
			field_187125_e = field_187128_h;
			// The comparison uses the age before the increment, so the particle updates maxAge
			// times and is removed on the following tick.
			if (field_70546_d++ >= field_70547_e) {
				func_187112_i();
				return;
			}
			float life = (float) field_70546_d / (float) field_70547_e;
			// Size ramps in over the first 5% of life: with max age 100, age 1 gives 0.2 and age 5
			// reaches full size. It then grows to 1.32 times the base by the end.
			float appearScale = MathHelper.func_76131_a(life * 20.0F, 0.0F, 1.0F);
			field_190015_G = field_190014_F;
			field_190014_F += rotSpeed;
			// floatSpeed is added before each move, and all three speeds are damped by 0.925
			// afterwards. The vertical step therefore levels off near floatSpeed / 0.075, about
			// 13.3 times floatSpeed per tick.
			field_187130_j += floatSpeed;
			func_187110_a(field_187129_i, field_187130_j, field_187131_k);
			field_187129_i *= 0.925D;
			field_187130_j *= 0.925D;
			field_187131_k *= 0.925D;
			field_70544_f = baseScale * appearScale * (1.0F + life * 0.32F);
			// Alpha falls with the square of life: at half life it is 75% of the base, and it
			// reaches zero on the last update.
			func_82338_g(MathHelper.func_76131_a(baseAlpha * (1.0F - life * life), 0.0F, 1.0F));
		}
	}

	public static class Data implements IParticleData {
		public static final Codec<Data> CODEC = RecordCodecBuilder.create(builder -> builder.group(Codec.INT.fieldOf("color").forGetter(Data::getColor), Codec.FLOAT.fieldOf("scale").forGetter(Data::getScale), Codec.INT.fieldOf("max_age").forGetter(Data::getMaxAge), Codec.INT.fieldOf("brightness").forGetter(Data::getBrightness), Codec.FLOAT.fieldOf("float_speed").forGetter(Data::getFloatSpeed)).apply(builder, Data::new));
		public static final IParticleData.IDeserializer<Data> DESERIALIZER = new IParticleData.IDeserializer<Data>() {
			@Override
			public Data func_197544_b(ParticleType<Data> particleTypeIn, StringReader reader) throws CommandSyntaxException {
				// The command form is five space-separated values in this order: color, scale, max
				// age, brightness, float speed. Out-of-range values surface as
				// IllegalArgumentException from the constructor, not as a syntax error.
				reader.expect(' ');
				int color = reader.readInt();
				reader.expect(' ');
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
			public Data func_197543_b(ParticleType<Data> particleTypeIn, PacketBuffer buffer) {
				// Read order and encodings must match func_197553_a: int color, float scale,
				// variable-length max age and brightness, then float speed.
				int color = buffer.readInt();
				float scale = buffer.readFloat();
				int maxAge = buffer.func_150792_a();
				int brightness = buffer.func_150792_a();
				float floatSpeed = buffer.readFloat();
				// The buffer is handed to StrictPacketValidator after the five reads and before
				// construction, which then range-checks the fields.
				StrictPacketValidator.requireNoTrailingBytes(buffer, "Boil Vacuum Smoke particle data");
				return new Data(color, scale, maxAge, brightness, floatSpeed);
			}
		};

		private final int color;
		private final float scale;
		private final int maxAge;
		private final int brightness;
		private final float floatSpeed;

		/**
		 * Color accepts any int; the other four fields throw IllegalArgumentException outside
		 * their ranges.
		 */
		public Data(int color, float scale, int maxAge, int brightness, float floatSpeed) {
			this.color = color;
			this.scale = requireFiniteRange("Boil Vacuum Smoke scale", scale, 0.06F, 24.0F);
			this.maxAge = requireIntRange("Boil Vacuum Smoke max age", maxAge, 1, 160);
			this.brightness = requireIntRange("Boil Vacuum Smoke brightness", brightness, 0, 240);
			this.floatSpeed = requireFiniteRange("Boil Vacuum Smoke float speed", floatSpeed, -0.04F, 0.04F);
		}

		private static float requireFiniteRange(String field, float value, float minimum, float maximum) {
			if (Float.isNaN(value) || Float.isInfinite(value) || value < minimum || value > maximum)
				throw new IllegalArgumentException(field + " must be finite and in range [" + minimum + ", " + maximum + "], got " + value + ".");
			return value;
		}

		private static int requireIntRange(String field, int value, int minimum, int maximum) {
			if (value < minimum || value > maximum)
				throw new IllegalArgumentException(field + " must be in range [" + minimum + ", " + maximum + "], got " + value + ".");
			return value;
		}

		@Override
		public ParticleType<?> func_197554_b() {
			return particle;
		}

		@Override
		public void func_197553_a(PacketBuffer buffer) {
			buffer.writeInt(color);
			buffer.writeFloat(scale);
			buffer.func_150787_b(maxAge);
			buffer.func_150787_b(brightness);
			buffer.writeFloat(floatSpeed);
		}

		@Override
		public String func_197555_a() {
			// Prints the registry name and then the fields, rounding scale to 2 and float speed to
			// 4 decimals. Text parsed back from this string can differ slightly from the original
			// values.
			return String.format(Locale.ROOT, "%s %d %.2f %d %d %.4f", Registry.field_212632_u.func_177774_c(func_197554_b()), color, scale, maxAge, brightness, floatSpeed);
		}

		public int getColor() {
			return color;
		}

		public float getScale() {
			return scale;
		}

		public int getMaxAge() {
			return maxAge;
		}

		public int getBrightness() {
			return brightness;
		}

		public float getFloatSpeed() {
			return floatSpeed;
		}
	}
}
