/*
 * Client-side rendering and per-tick particle effects for four jutsu entities: a petrification
 * crust, a stone volley, a dulling powder tag and a petal storm. The nested handler registers a
 * renderer factory for each entity type when models are registered. The renderers rebuild every
 * visual each frame from the entity's age plus partial ticks and its seed, so positions come out
 * the same from frame to frame. tickVolley and tickStorm are meant to run once per client tick,
 * and tickStorm fills the storm's trail list that StormRender later reads and fades.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Iterator;

import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
import net.mcreator.iceeramen.particle.MuddyEarthParticlesParticle;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.KarenbanaPetalStorm;
import net.mcreator.iceeramen.systems.jutsu.MoonDullingPowder;
import net.mcreator.iceeramen.systems.jutsu.MoonMercenaryMath;
import net.mcreator.iceeramen.systems.jutsu.MoonPetrificationGauntlet;
import net.mcreator.iceeramen.systems.jutsu.MoonStoneLevitation;
import net.minecraft.block.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * 月之傭兵系列招式實體的客戶端渲染：石化外殼、石礫群、鈍化粉末與彼岸花花瓣暴風，
 * 以及石礫與花瓣暴風的客戶端粒子 tick。
 */
@OnlyIn(Dist.CLIENT)
public final class MoonMercenaryRenderers {

	private static final int FULL_LIGHT = 15728880;
	/**
	 * Cutout render type over the block texture atlas, so VolleyRender can draw stones with
	 * sprites taken from any block state.
	 */
	private static final RenderType STONE_CUTOUT = RenderType.func_228640_c_(AtlasTexture.field_110575_b);

	private MoonMercenaryRenderers() {
	}

	/**
	 * When the model registry event fires, each of the four entity types gets its renderer
	 * factory; an entity type not listed here gets no renderer from this class.
	 */
	public static final class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(MoonPetrificationGauntlet.CRUST, CrustRender::new);
			RenderingRegistry.registerEntityRenderingHandler(MoonStoneLevitation.VOLLEY, VolleyRender::new);
			RenderingRegistry.registerEntityRenderingHandler(MoonDullingPowder.POWDER, PowderRender::new);
			RenderingRegistry.registerEntityRenderingHandler(KarenbanaPetalStorm.STORM, StormRender::new);
		}
	}

	/** 以 lastTick→tick 插值的實體位置。 */
	static Vector3d lerp(Entity entity, float partialTicks) {
		// Each axis blends last-tick and current position by partialTicks; e.g. last x 10, current
		// x 14, partialTicks 0.25 gives x 11.
		return new Vector3d(
				MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
	}

	// ==================== 方塊貼圖 ====================
	private static TextureAtlasSprite sprite(BlockState state) {
		// Asks the block renderer's model shapes for the sprite of the given state, so stones take
		// the texture of whatever block the volley carries.
		return Minecraft.func_71410_x().func_175602_ab().func_175023_a().func_178122_a(state);
	}

	// ==================== 石化外殼 ====================
	private static final class CrustRender extends EntityRenderer<MoonPetrificationGauntlet.CrustEntity> {
		CrustRender(EntityRendererManager manager) {
			super(manager);
			// A shadow size of zero turns off the ground shadow under the entity.
			this.field_76989_e = 0f;
		}

		// 只走預設渲染。
		@Override
		public void func_225623_a_(MoonPetrificationGauntlet.CrustEntity crust, float entityYaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
			super.func_225623_a_(crust, entityYaw, partialTicks, stack, buffers, packedLight);
		}

		@Override
		public ResourceLocation func_110775_a(MoonPetrificationGauntlet.CrustEntity crust) {
			return AtlasTexture.field_110575_b;
		}
	}

	// ==================== 碎石群：待命／飛行 ====================
	private static final class VolleyRender extends EntityRenderer<MoonStoneLevitation.VolleyEntity> {
		VolleyRender(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0f;
		}

		@Override
		public void func_225623_a_(MoonStoneLevitation.VolleyEntity volley, float entityYaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
			// Adding partialTicks to the tick age keeps the orbit and flight smooth between ticks.
			float age = volley.field_70173_aa + partialTicks;
			// The matrix stack already sits at this interpolated position, so every world-space
			// corner below has origin subtracted.
			Vector3d origin = MoonMercenaryRenderers.lerp(volley, partialTicks);
			TextureAtlasSprite sprite = MoonMercenaryRenderers.sprite(volley.getBlockState());
			IVertexBuilder builder = buffers.getBuffer(STONE_CUTOUT);
			int count = volley.getCount();
			// 點名目標的渲染位置——待命時朝它瞄準（僅渲染）。
			LivingEntity target = volley.getTarget();
			// For the first 24 ticks a live target is tracked at 55% of its height (a 1.8-tall
			// target is aimed at 0.99 above its feet); after that, or with no target, the volley's
			// stored aim is used.
			Vector3d liveAim = (target != null && age < 24f)
					? MoonMercenaryRenderers.lerp(target, partialTicks).func_72441_c(0, target.func_213302_cg() * 0.55, 0)
					: volley.aim();
			for (int i = 0; i < count; i++) {
				// Stone i waits on the ring while age < launchTick(i), then switches to flight
				// timed from that tick.
				float launch = MoonMercenaryMath.launchTick(i);
				Vector3d at;
				float grind;
				Vector3d forward;
				float roll;
				if (age < launch) {
					// 待命：沿環排列，由翻滾逐漸轉向瞄準點
					if (volley.isStopped(i))
						continue;
					// Ring position depends on age and seed, so tickVolley computes the same spot
					// for its dust.
					at = MoonMercenaryMath.ringPosition(volley.center(), i, count, age, volley.getSeed());
					grind = MoonMercenaryMath.grind(age);
					Vector3d toAim = liveAim.func_178788_d(at);
					Vector3d tumble = new Vector3d(Math.cos(age * 0.13 + i * 2.1), Math.sin(age * 0.11 + i) * 0.6, Math.sin(age * 0.13 + i * 2.1));
					// grind blends the tumble direction into the direction to the aim point: at
					// grind 0 the stone points along its tumble, at grind 1 straight at the
					// target.
					forward = tumble.func_72432_b().func_186678_a(1 - grind).func_178787_e(toAim.func_72432_b().func_186678_a(grind));
					// Roll fades out as grind rises, so a fully formed stone stops spinning before
					// launch.
					roll = age * 0.05f * (1 - grind);
				} else {
					// 飛行：沿發射方向前進
					if (volley.isStopped(i) && volley.stopTravel(i) < 0)
						continue;
					double travel = MoonMercenaryMath.travel(age - launch);
					// Past the stone's client travel cap it is no longer drawn, which ends each
					// stone's flight.
					if (travel >= volley.clientTravelCap(i))
						continue;
					forward = volley.flightDirection(i);
					at = volley.launchPoint(i).func_178787_e(forward.func_186678_a(travel));
					grind = 1f; // 飛行段保持完全成形
					roll = (age - launch) * 0.6f;
				}
				// 塊尺寸：隨機 0.9~1.15 基底
				double s = 0.9 + 0.25 * MoonMercenaryMath.noise(volley.getSeed(), i, 3);
				Vector3d[] frame = MoonStoneDebris.frame(forward, roll);
				// 前縮後擴：角落 noise 0.85~1.15，跟 grind 收窄乘一起＝塊不整齊、大致收窄。
				Vector3d[] corners = new Vector3d[8];
				// Corner index bits choose the corner: bit 0 sets the x sign, bit 1 the y sign,
				// bit 2 front or back; e.g. c = 5 is +x, −y, front.
				for (int c = 0; c < 8; c++) {
					double sx = (c & 1) == 0 ? -1 : 1;
					double sy = (c & 2) == 0 ? -1 : 1;
					boolean front = (c & 4) != 0;
					double jitter = 0.85 + 0.3 * MoonMercenaryMath.noise(volley.getSeed(), i * 8 + c, 5);
					// At grind 1 the front face shrinks to 0.08 of its width and the back to 0.75,
					// giving a point; at grind 0 both stay full size.
					double narrow = front ? (1 - 0.92 * grind) : (1 - 0.25 * grind);
					double x = sx * 0.3 * s * jitter * narrow;
					double y = sy * 0.26 * s * jitter * narrow;
					// 前端隨 grind 拉長成尖，後段只略微拉長。
					double z = front ? (0.34 + 0.55 * grind) * s : -0.34 * s * (1 + 0.15 * grind);
					// Offsets are laid along the frame's three axes around the stone's centre,
					// then made relative to the entity origin.
					corners[c] = at.func_178787_e(frame[0].func_186678_a(x)).func_178787_e(frame[1].func_186678_a(y)).func_178787_e(frame[2].func_186678_a(z)).func_178788_d(origin);
				}
				// Light is sampled at each stone's own block, not taken from packedLight, because
				// stones can be far from the entity.
				int light = WorldRenderer.func_228421_a_(volley.field_70170_p, new BlockPos(at));
				MoonStoneDebris.drawHexahedron(stack, builder, corners, at.func_178788_d(origin), sprite, light, 0xFFFFFF, 255);
			}
			super.func_225623_a_(volley, entityYaw, partialTicks, stack, buffers, packedLight);
		}

		@Override
		public ResourceLocation func_110775_a(MoonStoneLevitation.VolleyEntity entity) {
			return AtlasTexture.field_110575_b;
		}
	}

	/** 石礫的客戶端 ambient 粒子（每顆隔 tick 吐一次）。 */
	public static void tickVolley(MoonStoneLevitation.VolleyEntity volley) {
		// Uses the integer tick age and the same skip rules as VolleyRender, so particles appear
		// only where a stone is drawn.
		int age = volley.field_70173_aa;
		int count = volley.getCount();
		for (int i = 0; i < count; i++) {
			int launch = MoonMercenaryMath.launchTick(i);
			if (volley.isStopped(i) && age < launch)
				continue; // 待命中停下的塊不吐粒子
			if (age < launch) {
				// 待命時吐黃土伴塵
				if (age >= 10 && age <= 26 && (age + i) % 2 == 0) {
					Vector3d at = MoonMercenaryMath.ringPosition(volley.center(), i, count, age, volley.getSeed());
					// The key mixes seed, age and stone index so each emission asks the shared
					// visual budget with its own key.
					if (JutsuVisualBudget.tryConsumeAmbient(volley.field_70170_p, at, volley.getSeed() * 31 + age * 7 + i))
						volley.field_70170_p.func_195594_a(MuddyEarthParticlesParticle.particle, at.field_72450_a + (volley.field_70170_p.field_73012_v.nextDouble() - 0.5) * 0.4, at.field_72448_b - 0.2, at.field_72449_c + (volley.field_70170_p.field_73012_v.nextDouble() - 0.5) * 0.4, 0, -0.02, 0);
				}
			} else {
				if (volley.isStopped(i) && volley.stopTravel(i) < 0)
					continue;
				double travel = MoonMercenaryMath.travel(age - launch);
				if (travel >= volley.clientTravelCap(i))
					continue;
				// Flying stones also emit only every other tick, staggered by index like the
				// waiting dust.
				if ((age + i) % 2 != 0)
					continue;
				Vector3d at = volley.launchPoint(i).func_178787_e(volley.flightDirection(i).func_186678_a(travel));
				if (JutsuVisualBudget.tryConsumeAmbient(volley.field_70170_p, at, volley.getSeed() * 31 + age * 7 + i))
					volley.field_70170_p.func_195594_a(BoilVacuumSmokeParticle.clampedSmoke(0x40A09888, 0.35f, 14, 20, 0), at.field_72450_a, at.field_72448_b, at.field_72449_c, 0, 0.004, 0);
			}
		}
	}

	// ==================== 鈍化粉末：符紙 + 毒霧 ====================
	private static final class PowderRender extends EntityRenderer<MoonDullingPowder.PowderEntity> {
		PowderRender(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0f;
		}

		@Override
		public void func_225623_a_(MoonDullingPowder.PowderEntity powder, float entityYaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
			float age = powder.field_70173_aa + partialTicks;
			Vector3d origin = MoonMercenaryRenderers.lerp(powder, partialTicks);
			Vector3d landing = powder.landing();
			// The tag leaves the hand at age 5 and lands at age 15, a 10-tick flight.
			float release = 5f;
			float landed = release + 10f;
			// 符紙從出手起沿弧線飛到 landing，著地後微微搖擺直到消失。
			if (age >= release && age < 47f) {
				// Base yaw comes from the seed, so one powder keeps the same heading on every
				// frame.
				float yaw = (float) (MoonMercenaryMath.noise(powder.getSeed(), 0, 1) * Math.PI * 2);
				float pitch = 0, roll = 0;
				Vector3d at;
				if (age < landed) {
					// t runs from 0 to 1 over the flight; at age 10, t = 0.5, so spin is 0.5 and
					// 1.25π extra yaw is added.
					float t = (age - release) / 10f;
					at = MoonMercenaryMath.tagArc(powder.from(), landing, t);
					float spin = 1 - t; // 出手轉、著地定
					yaw += spin * (float) Math.PI * 2.5f;
					pitch = MathHelper.func_76126_a(age * 1.7f) * 0.8f * spin;
					roll = MathHelper.func_76134_b(age * 1.3f) * 0.5f * spin;
				} else {
					at = landing.func_72441_c(0, 0.015, 0); // 抬 1.5cm 避免 z-fighting
					pitch = MathHelper.func_76126_a(age * 2.3f) * 0.03f; // 微小側搖
				}
				TagPaperRenderer.Frame frame = ExplosiveTagRenderers.paperFrame(at.func_178788_d(origin), yaw, pitch, roll);
				// Light is read 0.2 above the tag's position.
				int light = WorldRenderer.func_228421_a_(powder.field_70170_p, new BlockPos(at.func_72441_c(0, 0.2, 0)));
				TagPaperRenderer.draw(stack, buffers, light, frame, 1, 0f, false, 0f, age, powder.getSeed());
			}
			// The mist is queued on every frame, whether or not the paper is being drawn.
			MoonPoisonMistRenderer.queue(powder, partialTicks);
			super.func_225623_a_(powder, entityYaw, partialTicks, stack, buffers, packedLight);
		}

		@Override
		public ResourceLocation func_110775_a(MoonDullingPowder.PowderEntity powder) {
			return TagPaperRenderer.PAPER_TEXTURE;
		}
	}

	// ==================== 花瓣暴風：花瓣群 + 尾跡 ====================
	private static final class StormRender extends EntityRenderer<KarenbanaPetalStorm.StormEntity> {
		StormRender(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0f;
		}

		@Override
		public void func_225623_a_(KarenbanaPetalStorm.StormEntity storm, float entityYaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
			float age = storm.field_70173_aa + partialTicks;
			int end = storm.getEndAge();
			// Any negative end age is passed on as −1.
			float alpha = MoonMercenaryMath.stormAlpha(age, end < 0 ? -1 : end);
			IVertexBuilder builder = buffers.getBuffer(GenjutsuDriftClientEffect.PETAL_RENDER);
			int seed = storm.getSeed();
			// Petals are skipped entirely once the storm alpha drops to 0.01 or below.
			if (alpha > 0.01f) {
				int petals = 120;
				for (int k = 0; k < petals; k++) {
					// Four noise values per petal, each with its own salt, drive its ring, phase,
					// height and launch delay.
					double r0 = MoonMercenaryMath.noise(seed, k, 11), r1 = MoonMercenaryMath.noise(seed, k, 13), r2 = MoonMercenaryMath.noise(seed, k, 17), r3 = MoonMercenaryMath.noise(seed, k, 19);
					// Petals start up to r3·4 ticks late; a petal whose local time is not yet
					// positive is skipped.
					float t = age - (float) (r3 * 4); // 依序散出、各自起落
					if (t <= 0)
						continue;
					// 各花瓣的環半徑，內側較密。
					double ring = 2.2 + Math.sqrt(r0) * 4.1;
					// Radius approaches the ring as 1 − e^(−t/7); at t = 7 it reaches about 63% of
					// the ring.
					double radius = ring * (1 - Math.exp(-t / 7.0)); // 由中心指數趨近環半徑
					// A ring of 2.2 gives ω ≈ 0.098 rad/tick and one of 6.3 gives ≈ 0.057; every
					// fifth petal (k % 5 == 0) turns the other way.
					double omega = (0.05 + 0.07 * (1 - ring / 7)) * (k % 5 == 0 ? -1 : 1); // 內側略快、少數反轉
					double angle = r1 * Math.PI * 2 + t * omega;
					double y = 0.15 + r2 * 2.6 + Math.sin(t * 0.12 + r3 * 6) * 0.25;
					// After the end age each petal drifts outward 0.09 and sinks 0.035 per tick
					// past the end.
					if (end >= 0 && age > end) {
						float after = age - end; // 花瓣的散場：外擴＋下沉
						radius += after * 0.09;
						y -= after * 0.035;
					}
					double x = Math.cos(angle) * radius, z = Math.sin(angle) * radius;
					// Alpha is scaled by 0.7–1.0 with height noise r2 and clamped to 0–255.
					int a = MathHelper.func_76125_a((int) (215 * alpha * (0.7f + 0.3f * (float) r2)), 0, 255);
					float size = (float) (0.07 + MoonMercenaryMath.noise(seed, k, 23) * 0.05);
					// Height is floored at 0.03 so petals never sink below the entity's base.
					GenjutsuDriftClientEffect.drawPetal(stack, builder, x, Math.max(0.03, y), z, size, (float) (t * (0.2 + r1 * 0.2) + r0 * 6), (float) (t * (0.15 + r2 * 0.18) + r3 * 6), 255, 180 + (int) (r3 * 30), 214, a);
				}
			}
			// 花瓣渦旋交給 MoonPetalVortexRenderer。
			MoonPetalVortexRenderer.queue(storm, partialTicks);
			// Trail rows hold world coordinates, so the origin is subtracted from each.
			Vector3d origin = MoonMercenaryRenderers.lerp(storm, partialTicks);
			for (double[] row : storm.trail) { // [x,y,z,bornAge,idx]；顯示 26 tick
				float t = age - (float) row[3];
				// Only rows aged 0 to 26 ticks are drawn.
				if (t < 0 || t > 26)
					continue;
				int index = (int) row[4];
				// Fade rises over the first 2 ticks and falls over the last 10; at t = 20 it is 1
				// × 0.6 = 0.6.
				float fade = MathHelper.func_76131_a(t / 2f, 0, 1) * MathHelper.func_76131_a((26 - t) / 10f, 0, 1);
				// Each row's index offsets its sway phase, so neighbouring trail petals don't move
				// in step.
				double x = row[0] - origin.field_72450_a + Math.sin(t * (0.2)+index) * 0.08;
				// Trail petals sink 0.028 per tick of age.
				double y = row[1] - origin.field_72448_b - t * 0.028;
				double z = row[2] - origin.field_72449_c + Math.cos(t * (0.2)+index) * 0.08;
				GenjutsuDriftClientEffect.drawPetal(stack, builder, x, y, z, 0.06f, t * (0.3f) + index, t * (0.22f) + index * 0.7f, 255, 205, 225, (int) (200 * fade));
			}
			super.func_225623_a_(storm, entityYaw, partialTicks, stack, buffers, packedLight);
		}

		@Override
		public ResourceLocation func_110775_a(KarenbanaPetalStorm.StormEntity storm) {
			return GenjutsuDriftClientEffect.PETAL_TEXTURE;
		}
	}

	/** 尾跡採樣：每 tick 在施術者身上記點（[x,y,z,bornAge,idx]），超過 28 tick 移除。 */
	public static void tickStorm(KarenbanaPetalStorm.StormEntity storm) {
		int age = storm.field_70173_aa;
		// Rows older than 28 ticks are dropped; the renderer has already faded them out at 26.
		for (Iterator<double[]> it = storm.trail.iterator(); it.hasNext();)
			if (age - it.next()[3] > 28)
				it.remove();
		// inTell limits sampling to the storm's tell phase; pruning above still runs every tick.
		if (!storm.inTell(age))
			return; // 只在預告期採樣
		LivingEntity owner = storm.getOwnerEntity();
		if (owner == null)
			return;
		// Up to two rows per tick, and none once the list holds 90; the second row is born half a
		// tick later, and size + age gives each row a distinct phase index.
		for (int i = 0; i < 2 && storm.trail.size() < 90; i++)
			storm.trail.add(new double[]{owner.func_226277_ct_() + (storm.field_70170_p.field_73012_v.nextDouble() - 0.5) * 0.5, owner.func_226278_cu_() + 0.25 + storm.field_70170_p.field_73012_v.nextDouble() * 1.3, owner.func_226281_cx_() + (storm.field_70170_p.field_73012_v.nextDouble() - 0.5) * 0.5, age + i * 0.5, storm.trail.size() + age});
		// 施術者身上的蓄力煙霧。
		Vector3d at = owner.func_213303_ch().func_72441_c(0, 0.9, 0);
		// Charge smoke at the caster's chest height is spawned only when the ambient budget allows
		// it.
		if (JutsuVisualBudget.tryConsumeAmbient(storm.field_70170_p, at, storm.getSeed() * 31 + age))
			storm.field_70170_p.func_195594_a(BoilVacuumSmokeParticle.clampedSmoke(0x30FFC4DC, 0.4f, 26, 60, 0.004f), at.field_72450_a, at.field_72448_b, at.field_72449_c, 0, 0, 0);
	}

	@OnlyIn(Dist.CLIENT)
	private static final class MoonRenderTypes extends RenderType {
		/**
		 * Blending with SRC_ALPHA, ONE adds colour onto what is behind it; the teardown lambda
		 * turns blending off and restores the default blend function.
		 */
		private static final RenderState.TransparencyState ADDITIVE = new RenderState.TransparencyState("iceeramen_moon_merc_additive", () -> {
			RenderSystem.enableBlend();
			RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		}, () -> {
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
		});

		/**
		 * Extending RenderType lets this class use RenderType's protected state fields and factory
		 * in additive().
		 */
		private MoonRenderTypes(String name, VertexFormat fmt, int mode, int buf, boolean cr, boolean rS, Runnable st, Runnable en) {
			super(name, fmt, mode, buf, cr, rS, st, en);
		}

		/** 以指定紋理建立加法混合的 RenderType。 */
		private static RenderType additive(String name, ResourceLocation tex) {
			// Draws quads (GL mode 7) with a 4096-byte buffer, using the given texture and the
			// additive transparency defined above.
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 4096, true, true, RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(tex, false, false)).func_228726_a_(ADDITIVE).func_228716_a_(RenderType.field_228533_y_).func_228713_a_(RenderType.field_228517_i_).func_228714_a_(RenderType.field_228491_A_).func_228715_a_(RenderType.field_228494_D_).func_228719_a_(RenderType.field_228529_u_).func_228722_a_(RenderType.field_228531_w_).func_228727_a_(RenderType.field_228496_F_).func_228728_a_(true));
		}
	}
}
