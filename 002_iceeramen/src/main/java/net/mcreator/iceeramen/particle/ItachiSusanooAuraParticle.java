/*
 * Registers a plain particle type and a client particle that rides along with a living carrier.
 * spawnAttached emits one through the particle manager, binds it to the carrier and chooses the
 * primary or accent colour; if the emitted particle is not a CustomParticle, it is expired and
 * null is returned. Each tick the particle first copies the carrier's movement since the last tick
 * and then drifts upward on its own damped velocity while spinning, growing and fading in and out
 * toward PEAK_ALPHA. It expires when its lifetime ends or when the carrier is gone, fails
 * func_70089_S, is in another world, or moves too far in one tick. It draws with its own blended
 * render type and a light level raised to at least 180.
 */
package net.mcreator.iceeramen.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.ref.WeakReference;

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
import net.minecraft.entity.LivingEntity;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.particles.ParticleType;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ItachiSusanooAuraParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
	public static final float SCALE_MULTIPLIER = 1.25F;
	public static final float PEAK_ALPHA = 0.40F;
	public static final int MIN_LIFETIME = 24;
	public static final int LIFETIME_RANGE = 8;

	private static final float PRIMARY_RED = 254.0F / 255.0F;
	private static final float PRIMARY_GREEN = 91.0F / 255.0F;
	private static final float PRIMARY_BLUE = 7.0F / 255.0F;
	private static final float ACCENT_RED = 176.0F / 255.0F;
	private static final float ACCENT_GREEN = 58.0F / 255.0F;
	private static final float ACCENT_BLUE = 34.0F / 255.0F;
	/**
	 * Squared distance, so a carrier that moves more than 2 units in one tick ends the particle
	 * instead of dragging it along.
	 */
	private static final double MAX_CARRIER_STEP_SQ = 4.0D;

	private ItachiSusanooAuraParticle() {
	}

	@SubscribeEvent
	public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
		event.getRegistry().register(particle.setRegistryName("itachi_susanoo_aura"));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticle(ParticleFactoryRegisterEvent event) {
		Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
	}

	@OnlyIn(Dist.CLIENT)
	public static Particle spawnAttached(LivingEntity carrier, double x, double y, double z, boolean accent) {
		Minecraft minecraft = Minecraft.func_71410_x();
		// Refuses to emit for a missing or non-living carrier, or one whose world is not the
		// client world.
		if (carrier == null || !carrier.func_70089_S() || minecraft == null || minecraft.field_71441_e == null
				|| minecraft.field_71441_e != carrier.field_70170_p || minecraft.field_71452_i == null)
			return null;
		Particle emitted = minecraft.field_71452_i.func_199280_a(particle, x, y, z, 0.0D, 0.0D, 0.0D);
		// Any other particle returned for this type is expired at once, so the caller never gets
		// an unattached aura.
		if (emitted instanceof CustomParticle) {
			((CustomParticle) emitted).attachCarrier(carrier, accent);
			return emitted;
		}
		if (emitted != null)
			emitted.func_187112_i();
		return null;
	}

	@OnlyIn(Dist.CLIENT)
	private static final class CustomParticle extends SpriteTexturedParticle {
		private static final IParticleRenderType SUSANOO_AURA_RENDER_TYPE = new IParticleRenderType() {
			@Override
			public void func_217600_a(BufferBuilder bufferBuilder, TextureManager textureManager) {
				RenderSystem.enableDepthTest();
				// Depth writes are turned off so overlapping translucent quads don't hide each
				// other, while the depth test still hides them behind solid geometry.
				RenderSystem.depthMask(false);
				textureManager.func_110577_a(AtlasTexture.field_215262_g);
				RenderSystem.enableBlend();
				RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				// Discards fragments whose alpha is 1/255 or lower.
				RenderSystem.alphaFunc(GL11.GL_GREATER, 1.0F / 255.0F);
				bufferBuilder.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181704_d);
			}

			@Override
			public void func_217599_a(Tessellator tessellator) {
				tessellator.func_78381_a();
				// Restores the depth mask and the default blend function for the render types
				// drawn afterwards.
				RenderSystem.depthMask(true);
				RenderSystem.defaultBlendFunc();
			}

			@Override
			public String toString() {
				return "ICEERAMEN_ITACHI_SUSANOO_AURA";
			}
		};

		private final IAnimatedSprite spriteSet;
		private final float baseScale;
		private final float rollSpeed;
		/**
		 * Held weakly so the particle does not keep the entity reachable; once it is collected,
		 * get() returns null and the particle expires.
		 */
		private WeakReference<LivingEntity> carrier;
		private double lastCarrierX, lastCarrierY, lastCarrierZ;

		private CustomParticle(ClientWorld world, double x, double y, double z, IAnimatedSprite spriteSet) {
			super(world, x, y, z);
			this.spriteSet = spriteSet;
			func_187115_a(0.29999998F, 0.29999998F);
			// baseScale ranges from 0.425 to 0.70; the particle starts at 60% of it and grows to
			// 195% by the end.
			this.baseScale = (0.34F + this.field_187136_p.nextFloat() * 0.22F) * SCALE_MULTIPLIER;
			this.field_70544_f = this.baseScale * 0.60F;
			// Lifetime is 24 to 31 ticks, since nextInt(8) yields 0 to 7.
			this.field_70547_e = MIN_LIFETIME + this.field_187136_p.nextInt(LIFETIME_RANGE);
			this.field_70545_g = 0.0F;
			this.field_190017_n = false;
			// Starts with a sideways drift of up to 0.035 and a rise of 0.125 to 0.185 per tick;
			// alpha starts at 0 and is set by the fade on each tick.
			this.field_187129_i = (this.field_187136_p.nextFloat() - 0.5F) * 0.07F;
			this.field_187130_j = 0.125D + this.field_187136_p.nextFloat() * 0.06F;
			this.field_187131_k = (this.field_187136_p.nextFloat() - 0.5F) * 0.07F;
			this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2.0F);
			this.rollSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.14F;
			func_70538_b(PRIMARY_RED, PRIMARY_GREEN, PRIMARY_BLUE);
			func_82338_g(0.0F);
			func_217568_a(spriteSet);
		}

		private void attachCarrier(LivingEntity carrier, boolean accent) {
			// A carrier that fails the same checks as in spawnAttached expires the particle
			// instead of attaching it.
			if (carrier == null || !carrier.func_70089_S() || carrier.field_70170_p != this.field_187122_b) {
				func_187112_i();
				return;
			}
			this.carrier = new WeakReference<>(carrier);
			this.lastCarrierX = carrier.func_226277_ct_();
			this.lastCarrierY = carrier.func_226278_cu_();
			this.lastCarrierZ = carrier.func_226281_cx_();
			if (accent)
				func_70538_b(ACCENT_RED, ACCENT_GREEN, ACCENT_BLUE);
			else
				func_70538_b(PRIMARY_RED, PRIMARY_GREEN, PRIMARY_BLUE);
		}

		private boolean followCarrierTranslation() {
			LivingEntity attached = this.carrier == null ? null : this.carrier.get();
			if (attached == null || !attached.func_70089_S() || attached.field_70170_p != this.field_187122_b)
				return false;

			double nextX = attached.func_226277_ct_();
			double nextY = attached.func_226278_cu_();
			double nextZ = attached.func_226281_cx_();
			double dx = nextX - this.lastCarrierX;
			double dy = nextY - this.lastCarrierY;
			double dz = nextZ - this.lastCarrierZ;
			double distanceSq = dx * dx + dy * dy + dz * dz;
			// A non-finite distance, from NaN or infinite coordinates, is rejected along with
			// large jumps.
			if (!Double.isFinite(distanceSq) || distanceSq > MAX_CARRIER_STEP_SQ)
				return false;

			// The last position is stored only when the step is accepted; a rejected step expires
			// the particle, so the stale value is never used.
			this.lastCarrierX = nextX;
			this.lastCarrierY = nextY;
			this.lastCarrierZ = nextZ;
			func_187110_a(dx, dy, dz);
			return true;
		}

		@Override
		public IParticleRenderType func_217558_b() {
			return SUSANOO_AURA_RENDER_TYPE;
		}

		@Override
		public int func_189214_a(float partialTick) {
			// Takes the two 8-bit fields of the packed light value and raises each to at least
			// 180; for example 0x00300040 (block 64, sky 48) becomes 180 | 180 << 16.
			int base = super.func_189214_a(partialTick);
			int block = base & 255;
			int sky = (base >> 16) & 255;
			return Math.max(block, 180) | (Math.max(sky, 180) << 16);
		}

		@Override
		public void func_189213_a() {
			this.field_187123_c = this.field_187126_f;
			this.field_187124_d = this.field_187127_g;
			this.field_187125_e = this.field_187128_h;
			// Because of short-circuiting, the carrier is not followed on the tick the lifetime
			// ends; following runs before the particle's own move, so the carrier's movement and
			// the drift add up.
			if (this.field_70546_d++ >= this.field_70547_e || !followCarrierTranslation()) {
				func_187112_i();
				return;
			}

			float life = (float) this.field_70546_d / this.field_70547_e;
			// Alpha ramps up over the first 20% of life and down over the last 30%; at life 0.1,
			// the input 0.5 gives smoothstep 0.5 and an alpha of 0.20.
			float fadeIn = smoothStep(MathHelper.func_76131_a(life / 0.20F, 0.0F, 1.0F));
			float fadeOut = smoothStep(MathHelper.func_76131_a((1.0F - life) / 0.30F, 0.0F, 1.0F));
			func_82338_g(PEAK_ALPHA * Math.min(fadeIn, fadeOut));
			this.field_190015_G = this.field_190014_F;
			// The spin slows to 65% of rollSpeed by the end of life.
			this.field_190014_F += this.rollSpeed * (1.0F - life * 0.35F);
			func_187110_a(this.field_187129_i, this.field_187130_j, this.field_187131_k);
			this.field_187129_i *= 0.94D;
			this.field_187130_j *= 0.97D;
			this.field_187131_k *= 0.94D;
			this.field_70544_f = this.baseScale * (0.60F + life * 1.35F);
			// Passing age and lifetime lets the sprite set choose the frame by the particle's
			// progress.
			func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
		}

		private static float smoothStep(float value) {
			return value * value * (3.0F - 2.0F * value);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static final class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
		private final IAnimatedSprite spriteSet;

		private CustomParticleFactory(IAnimatedSprite spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle func_199234_a(BasicParticleType type, ClientWorld world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new CustomParticle(world, x, y, z, this.spriteSet);
		}
	}
}
