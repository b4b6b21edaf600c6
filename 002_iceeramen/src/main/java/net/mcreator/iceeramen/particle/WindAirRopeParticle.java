/*
 * Defines a translucent streak particle, the wind air rope, and registers it through Forge's mod
 * event bus under the name wind_air_rope. Data carries six parameters (colour, width, length,
 * lifetime, brightness and vertical drift). It converts them to and from codec form, command text
 * and network bytes, and its constructor rejects out-of-range values whichever route builds it. On
 * the client, registerParticle hooks a factory that turns each Data into a CustomParticle. That
 * particle ticks its motion, size and fade, then draws itself as a camera-facing quad aligned with
 * its motion, under a render type that blends without writing depth.
 */
package net.mcreator.iceeramen.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;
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
import net.minecraft.client.renderer.ActiveRenderInfo;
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
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class WindAirRopeParticle {

	/**
	 * The single type shared by registration, the factory hook and Data's type getter; its codec
	 * getter returns Data.CODEC, so codec reading also ends in Data's constructor checks.
	 */
	public static final ParticleType<Data> particle = new ParticleType<Data>(false, Data.DESERIALIZER) {
		public Codec<Data> func_230522_e_() {
			return Data.CODEC;
		}
	};

	/**
	 * Arguments pass straight to the Data constructor, so any value outside its ranges throws
	 * IllegalArgumentException here, at the caller.
	 */
	public static Data rope(int argb, float width, float length, int maxAge, int brightness, float floatSpeed) {
		return new Data(argb, width, length, maxAge, brightness, floatSpeed);
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("wind_air_rope"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		// Each sprite set supplied for this type gets its own factory, which hands that same set
		// to every particle it creates.
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
	}

	public static class Data implements IParticleData {
		/**
		 * Field names here are the keys in codec form; decoding ends in Data::new, so decoded
		 * values face the same range checks as every other route.
		 */
		public static final Codec<Data> CODEC = RecordCodecBuilder.create(instance -> instance
				.group(Codec.INT.fieldOf("color").forGetter(Data::getColor), Codec.FLOAT.fieldOf("width").forGetter(Data::getWidth),
						Codec.FLOAT.fieldOf("length").forGetter(Data::getLength), Codec.INT.fieldOf("max_age").forGetter(Data::getMaxAge),
						Codec.INT.fieldOf("brightness").forGetter(Data::getBrightness), Codec.FLOAT.fieldOf("float_speed").forGetter(Data::getFloatSpeed))
				.apply(instance, Data::new));
		public static final IParticleData.IDeserializer<Data> DESERIALIZER = new IParticleData.IDeserializer<Data>() {
			// Parses command text in which each of the six values is preceded by exactly one
			// space, in constructor order. The colour is read as a signed decimal int, so an ARGB
			// colour with alpha of 128 or more must be written as a negative number; 0x80FFFFFF,
			// for example, is -2130706433. Out-of-range values surface as IllegalArgumentException
			// from the constructor, not as CommandSyntaxException.
			public Data func_197544_b(ParticleType<Data> type, StringReader reader) throws CommandSyntaxException {
				reader.expect(' ');
				int color = reader.readInt();
				reader.expect(' ');
				float width = (float) reader.readDouble();
				reader.expect(' ');
				float length = (float) reader.readDouble();
				reader.expect(' ');
				int maxAge = reader.readInt();
				reader.expect(' ');
				int brightness = reader.readInt();
				reader.expect(' ');
				float floatSpeed = (float) reader.readDouble();
				return new Data(color, width, length, maxAge, brightness, floatSpeed);
			}

			// Reads the fields in exactly the order func_197553_a writes them, with both ints
			// using the read method that pairs with the write method used there; changing one side
			// without the other misreads every later field.
			public Data func_197543_b(ParticleType<Data> type, PacketBuffer buffer) {
				int color = buffer.readInt();
				float width = buffer.readFloat();
				float length = buffer.readFloat();
				int maxAge = buffer.func_150792_a();
				int brightness = buffer.func_150792_a();
				float floatSpeed = buffer.readFloat();
				// Runs only after all six fields are consumed, so it has to stay the last read.
				StrictPacketValidator.requireNoTrailingBytes(buffer, "Wind Air Rope particle data");
				return new Data(color, width, length, maxAge, brightness, floatSpeed);
			}
		};
		private final int color;
		private final float width;
		private final float length;
		private final int maxAge;
		private final int brightness;
		private final float floatSpeed;

		/**
		 * Colour accepts any int; the other five are checked in order and the first failing one
		 * throws. Example: width 2.5 fails against [0.04, 2.0], and maxAge 0 fails against [1,
		 * 80].
		 */
		public Data(int color, float width, float length, int maxAge, int brightness, float floatSpeed) {
			this.color = color;
			this.width = requireFiniteRange("Wind Air Rope width", width, 0.04F, 2.0F);
			this.length = requireFiniteRange("Wind Air Rope length", length, 0.18F, 4.5F);
			this.maxAge = requireIntRange("Wind Air Rope max age", maxAge, 1, 80);
			this.brightness = requireIntRange("Wind Air Rope brightness", brightness, 0, 240);
			this.floatSpeed = requireFiniteRange("Wind Air Rope float speed", floatSpeed, -0.03F, 0.03F);
		}

		private static float requireFiniteRange(String field, float value, float min, float max) {
			// NaN would slip past both comparisons, since every comparison with NaN is false, so
			// it is rejected explicitly; infinities would already fail the bounds.
			if (Float.isNaN(value) || Float.isInfinite(value) || value < min || value > max) {
				throw new IllegalArgumentException(
						field + " must be finite and in range [" + min + ", " + max + "], got " + value + ".");
			}
			return value;
		}

		private static int requireIntRange(String field, int value, int min, int max) {
			if (value < min || value > max) {
				throw new IllegalArgumentException(field + " must be in range [" + min + ", " + max + "], got " + value + ".");
			}
			return value;
		}

		public ParticleType<?> func_197554_b() {
			return particle;
		}

		public void func_197553_a(PacketBuffer buffer) {
			buffer.writeInt(this.color);
			buffer.writeFloat(this.width);
			buffer.writeFloat(this.length);
			// The same method writes maxAge and brightness; func_197543_b reads them back with its
			// matching method.
			buffer.func_150787_b(this.maxAge);
			buffer.func_150787_b(this.brightness);
			buffer.writeFloat(this.floatSpeed);
		}

		public String func_197555_a() {
			// Locale.ROOT keeps a dot as the decimal separator so the text stays readable by the
			// parser above. Width and length are rounded to two decimals and float speed to four,
			// so this text can differ from the stored values; a width of 0.123 comes out as 0.12.
			return String.format(Locale.ROOT, "%s %d %.2f %.2f %d %d %.4f", Registry.field_212632_u.func_177774_c(this.func_197554_b()), this.color,
					this.width, this.length, this.maxAge, this.brightness, this.floatSpeed);
		}

		public int getColor() {
			return this.color;
		}

		public float getWidth() {
			return this.width;
		}

		public float getLength() {
			return this.length;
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
	private static class CustomParticleFactory implements IParticleFactory<Data> {
		private final IAnimatedSprite spriteSet;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		public Particle func_199234_a(Data data, ClientWorld world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(world, x, y, z, xSpeed, ySpeed, zSpeed, data, this.spriteSet);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class CustomParticle extends SpriteTexturedParticle {
		/**
		 * One shared instance, so every rope particle is drawn under this single setup and
		 * teardown.
		 */
		private static final IParticleRenderType WIND_ROPE_RENDER_TYPE = new IParticleRenderType() {
			public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
				// Depth writes are off while the batch draws, so overlapping translucent ropes do
				// not cut each other out; depth testing itself is left unchanged.
				RenderSystem.depthMask(false);
				textureManager.func_110577_a(AtlasTexture.field_215262_g);
				RenderSystem.enableBlend();
				// Colour blends by source alpha over what is behind; the alpha channel uses its
				// own pair of factors.
				RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
						GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				RenderSystem.alphaFunc(516, 0.003921569F);
				bufferBuilder.func_181668_a(7, DefaultVertexFormats.field_181704_d);
			}

			public void func_217599_a(Tessellator tessellator) {
				// Flushes the batch before restoring depth writes and the default blend, so the
				// next render type starts from that state.
				tessellator.func_78381_a();
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}

			public String toString() {
				return "ICEERAMEN_WIND_ROPE";
			}
		};
		/**
		 * Sizes after the per-particle random spread; the render sizes are recomputed from these
		 * every tick.
		 */
		private final float baseWidth;
		private final float baseLength;
		private final float baseAlpha;
		private final float floatSpeed;
		private final int brightness;
		/**
		 * Written by func_189213_a and read by func_225606_a_ when the quad is built.
		 */
		private float renderWidth;
		private float renderLength;

		protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, Data data, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			// The spawn speeds are stored as given; func_189213_a adds drift to the vertical one
			// and damps all three each tick, and the renderer takes its axis from them.
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			this.field_190017_n = false;
			this.field_70545_g = 0.0F;
			this.field_70547_e = data.getMaxAge();
			// Random spread: width is scaled by 0.92 to 1.08 and length by 0.94 to 1.06, so a
			// requested width of 0.5 lands between 0.46 and 0.54.
			this.baseWidth = data.getWidth() * (0.92F + this.field_187136_p.nextFloat() * 0.16F);
			this.baseLength = data.getLength() * (0.94F + this.field_187136_p.nextFloat() * 0.12F);
			this.renderWidth = this.baseWidth;
			this.renderLength = this.baseLength;
			this.field_70544_f = this.baseWidth;
			// Channels are unpacked from ARGB; alpha 0x80 gives a base alpha of 128/255, about
			// 0.502. Base alpha is kept because the tick fade always scales from it rather than
			// from the current alpha.
			this.baseAlpha = (float) (data.getColor() >> 24 & 255) / 255.0F;
			float red = (float) (data.getColor() >> 16 & 255) / 255.0F;
			float green = (float) (data.getColor() >> 8 & 255) / 255.0F;
			float blue = (float) (data.getColor() & 255) / 255.0F;
			// A single jitter of up to ±0.025 is added to all three channels alike, so the shade
			// shifts evenly, and each result is clamped to [0, 1].
			float shadeJitter = (this.field_187136_p.nextFloat() - 0.5F) * 0.05F;
			this.func_70538_b(MathHelper.func_76131_a(red + shadeJitter, 0.0F, 1.0F), MathHelper.func_76131_a(green + shadeJitter, 0.0F, 1.0F), MathHelper.func_76131_a(blue + shadeJitter, 0.0F, 1.0F));
			this.func_82338_g(this.baseAlpha);
			this.floatSpeed = data.getFloatSpeed();
			this.brightness = data.getBrightness();
			this.func_217568_a(spriteSet);
		}

		// A positive brightness is used for both sky and block light; zero keeps the world light.
		public int func_189214_a(float partialTick) {
			// Example: brightness 240 gives (240 << 16) | 240 = 15728880; the constructor keeps
			// the value within 0 to 240.
			return this.brightness > 0 ? (this.brightness << 16) | this.brightness : super.func_189214_a(partialTick);
		}

		public IParticleRenderType func_217558_b() {
			return WIND_ROPE_RENDER_TYPE;
		}

		// Draws a quad stretched along the motion direction and turned towards the camera.
		public void func_225606_a_(IVertexBuilder buffer, ActiveRenderInfo renderInfo, float partialTicks) {
			Vector3d camera = renderInfo.func_216785_c();
			// Position is interpolated between the previous and current values by partialTicks, so
			// motion looks smooth between ticks.
			double x = MathHelper.func_219803_d(partialTicks, this.field_187123_c, this.field_187126_f);
			double y = MathHelper.func_219803_d(partialTicks, this.field_187124_d, this.field_187127_g);
			double z = MathHelper.func_219803_d(partialTicks, this.field_187125_e, this.field_187128_h);
			Vector3d center = new Vector3d(x, y, z);
			// The stretch axis prefers the current speed. If that is nearly zero it falls back to
			// the last step's displacement, then to the z axis, so a resting rope still gets a
			// direction.
			Vector3d axis = new Vector3d(this.field_187129_i, this.field_187130_j, this.field_187131_k);
			if (axis.func_189985_c() < 1.0E-5D) {
				axis = new Vector3d(this.field_187126_f - this.field_187123_c, this.field_187127_g - this.field_187124_d, this.field_187128_h - this.field_187125_e);
			}
			if (axis.func_189985_c() < 1.0E-5D) {
				axis = new Vector3d(0.0D, 0.0D, 1.0D);
			}
			axis = axis.func_72432_b();
			// Direction from the rope to the camera; if the camera sits on the centre, z is used
			// instead.
			Vector3d view = camera.func_178788_d(center);
			if (view.func_189985_c() < 1.0E-5D) {
				view = new Vector3d(0.0D, 0.0D, 1.0D);
			}
			// Crossing the axis with the view direction gives a width direction at right angles to
			// both, which turns the quad towards the camera while its long side stays on the axis.
			// When the rope points straight at the camera the result vanishes, so world up is
			// tried, and if the axis is vertical too, x.
			Vector3d widthAxis = axis.func_72431_c(view.func_72432_b());
			if (widthAxis.func_189985_c() < 1.0E-5D) {
				widthAxis = axis.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
			}
			if (widthAxis.func_189985_c() < 1.0E-5D) {
				widthAxis = new Vector3d(1.0D, 0.0D, 0.0D);
			}
			widthAxis = widthAxis.func_72432_b();
			Vector3d halfLong = axis.func_186678_a(this.renderLength * 0.5D);
			Vector3d halfWide = widthAxis.func_186678_a(this.renderWidth * 0.5D);
			// Corners go round the rectangle, with the camera position subtracted so the written
			// coordinates are camera-relative. U runs along the length (maxU at the back end, minU
			// at the front) and V runs across the width.
			Vector3d p0 = center.func_178788_d(halfLong).func_178788_d(halfWide).func_178788_d(camera);
			Vector3d p1 = center.func_178788_d(halfLong).func_178787_e(halfWide).func_178788_d(camera);
			Vector3d p2 = center.func_178787_e(halfLong).func_178787_e(halfWide).func_178788_d(camera);
			Vector3d p3 = center.func_178787_e(halfLong).func_178788_d(halfWide).func_178788_d(camera);
			float minU = this.func_217563_c();
			float maxU = this.func_217564_d();
			float minV = this.func_217562_e();
			float maxV = this.func_217560_f();
			int light = this.func_189214_a(partialTicks);
			buffer.func_225582_a_(p0.field_72450_a, p0.field_72448_b, p0.field_72449_c).func_225583_a_(maxU, maxV).func_227885_a_(this.field_70552_h,
					this.field_70553_i, this.field_70551_j, this.field_82339_as).func_227886_a_(light).func_181675_d();
			buffer.func_225582_a_(p1.field_72450_a, p1.field_72448_b, p1.field_72449_c).func_225583_a_(maxU, minV).func_227885_a_(this.field_70552_h,
					this.field_70553_i, this.field_70551_j, this.field_82339_as).func_227886_a_(light).func_181675_d();
			buffer.func_225582_a_(p2.field_72450_a, p2.field_72448_b, p2.field_72449_c).func_225583_a_(minU, minV).func_227885_a_(this.field_70552_h,
					this.field_70553_i, this.field_70551_j, this.field_82339_as).func_227886_a_(light).func_181675_d();
			buffer.func_225582_a_(p3.field_72450_a, p3.field_72448_b, p3.field_72449_c).func_225583_a_(minU, maxV).func_227885_a_(this.field_70552_h,
					this.field_70553_i, this.field_70551_j, this.field_82339_as).func_227886_a_(light).func_181675_d();
		}

		public void func_189213_a() {
			// Saving the current position first gives the renderer its interpolation start and
			// gives the axis fallback its step.
			this.field_187123_c = this.field_187126_f;
			this.field_187124_d = this.field_187127_g;
			this.field_187125_e = this.field_187128_h;
			// The age is compared before it increments. With maxAge 20, ticks at ages 0 to 19
			// animate with life from 0.05 to 1.0, and the tick starting at 20 removes the
			// particle; at life 1.0 fade is zero, so the last drawn frames are fully transparent.
			if (this.field_70546_d++ >= this.field_70547_e) {
				this.func_187112_i();
			} else {
				float life = (float) this.field_70546_d / (float) this.field_70547_e;
				// Scale-in reaches full size once life hits 1/24. With maxAge 80, age 3 gives
				// 3/80*24 = 0.9 and age 4 gives 1.0, while any maxAge of 24 or less starts at full
				// size.
				float scaleIn = MathHelper.func_76131_a(life * 24.0F, 0.0F, 1.0F);
				// Drift is added before the move, then all three speeds are damped by 0.935.
				// Ignoring anything the move call changes, a constant floatSpeed makes the stored
				// vertical speed settle near 0.935/0.065, about 14.4, times floatSpeed.
				this.field_187130_j += this.floatSpeed;
				this.func_187110_a(this.field_187129_i, this.field_187130_j, this.field_187131_k);
				this.field_187129_i *= 0.935D;
				this.field_187130_j *= 0.935D;
				this.field_187131_k *= 0.935D;
				// Over the lifetime width grows by up to 8% and length shrinks by up to 12%, so a
				// rope thickens and shortens as it ages.
				this.renderWidth = this.baseWidth * scaleIn * (1.0F + life * 0.08F);
				this.renderLength = this.baseLength * scaleIn * (1.0F - life * 0.12F);
				// Quadratic fade: life 0.5 keeps 75% of base alpha, and life 0.9 keeps 19%.
				float fade = 1.0F - life * life;
				this.func_82338_g(MathHelper.func_76131_a(this.baseAlpha * fade, 0.0F, 1.0F));
			}
		}
	}
}
