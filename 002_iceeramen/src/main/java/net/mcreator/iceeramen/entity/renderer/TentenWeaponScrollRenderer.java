package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.systems.jutsu.TentenTwinRisingDragons;
import net.mcreator.iceeramen.systems.jutsu.TentenTwinRisingDragonsMath;
import net.mcreator.iceeramen.systems.jutsu.TentenWeaponScroll;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Renderers for Ten Ten's scroll jutsu:
 * <ul>
 *   <li>{@link ScrollRenderer} - the opening weapon scroll held by the user.</li>
 *   <li>{@link WeaponRenderer} - flying kunai/shuriken projectiles, posed along their travel
 *       direction with spin and a white streak trail.</li>
 *   <li>{@link DragonScrollsRenderer} - the two spiralling scrolls of Twin Rising Dragons.</li>
 * </ul>
 * The static tick helpers register the owner's pose and sync its body yaw to the scroll.
 */
@OnlyIn(Dist.CLIENT)
public final class TentenWeaponScrollRenderer {
	private static final ResourceLocation PAPER =
			new ResourceLocation("iceeramen", "textures/jutsu/dust_release_longcube_white.png");

	// Special baked models loaded for the thrown weapons.
	public static final ResourceLocation KUNAI_MODEL =
			new ResourceLocation("iceeramen", "projectile/weapon_scroll_kunai");
	public static final ResourceLocation SHURIKEN_MODEL =
			new ResourceLocation("iceeramen", "projectile/weapon_scroll_shuriken");

	// Scale applied to the baked kunai model.
	private static final float KUNAI_SCALE = 1.45F;

	// Streak ribbon drawn behind flying kunai: a flat quad along the flight path.
	private static final float STREAK_LENGTH = 1.6F;
	private static final float STREAK_WIDTH = 0.22F;
	private static final RenderType STREAK =
			RenderType.func_228644_e_(new ResourceLocation("minecraft", "textures/block/white_concrete.png"));

	// Scale applied to the baked shuriken model.
	private static final float SHURIKEN_SCALE = 1.0F;

	private TentenWeaponScrollRenderer() {
	}

	/**
	 * The subscriber method is non-static, so an instance of this class must be registered on the
	 * event bus, not the class itself.
	 */
	public static final class ModelRegisterHandler {
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			// Special models must be added during this event to get baked. Without this,
			// bakedOrNull returns null and no weapon is drawn.
			ModelLoader.addSpecialModel(KUNAI_MODEL);
			ModelLoader.addSpecialModel(SHURIKEN_MODEL);
			RenderingRegistry
					.registerEntityRenderingHandler(TentenWeaponScroll.WEAPON_SCROLL, ScrollRenderer::new);
			RenderingRegistry
					.registerEntityRenderingHandler(TentenWeaponScroll.SCROLL_WEAPON, WeaponRenderer::new);
			RenderingRegistry
					.registerEntityRenderingHandler(TentenTwinRisingDragons.DRAGON_SCROLLS, DragonScrollsRenderer::new);
		}
	}

	/**
	 * Without an owner this does nothing. Otherwise it registers the pose under the owner's id and
	 * forces the owner's body yaw to the scroll's facing on every call.
	 */
	public static void tickDragonScrolls(TentenTwinRisingDragons.DragonScrollsEntity scrolls) {
		LivingEntity owner = scrolls.getOwnerEntity();
		if (owner == null) {
			return;
		}
		StoryNpcPoseClientState.register(owner.func_145782_y(), scrolls);
		owner.field_70761_aq = scrolls.getFacing();
	}

	/**
	 * Renders the dragon scrolls as two spirals: each a wooden roller with red caps at its
	 * base plus a paper ribbon climbing the spiral - ivory field with red border bands and a
	 * dark stripe every few segments.
	 */
	public static final class DragonScrollsRenderer extends EntityRenderer<TentenTwinRisingDragons.DragonScrollsEntity> {
		private static final RenderType PAPER_RENDER = RenderType.func_228640_c_(PAPER);
		private static final double SEGMENT = 0.11;
		private static final float TRIM = 0.055F;

		DragonScrollsRenderer(EntityRendererManager manager) {
			super(manager);
			// Zero shadow size: no shadow is drawn under the entity.
			this.field_76989_e = 0.0F;
		}

		@Override
		public boolean func_225626_a_(TentenTwinRisingDragons.DragonScrollsEntity entity, ClippingHelper camera,
				double camX, double camY, double camZ) {
			// 9216 is 96 squared, so the entity draws whenever it is within 96 blocks. The
			// ClippingHelper is ignored, so this holds even when the entity is outside the view
			// frustum.
			return entity.func_70092_e(camX, camY, camZ) < 9216.0;
		}

		@Override
		public void func_225623_a_(TentenTwinRisingDragons.DragonScrollsEntity entity, float yaw, float partialTicks,
				MatrixStack stack, IRenderTypeBuffer buffer, int light) {
			float age = entity.field_70173_aa + partialTicks;
			float climb = entity.climbAt(age);
			float open = entity.openAt(age);
			IVertexBuilder builder = buffer.getBuffer(PAPER_RENDER);
			float spin = entity.spinAt(age);
			float plant = entity.spinYaw();
			// The roller rises over the first four ticks; at age 2 it stands about 0.26 tall.
			float stand = MathHelper.func_76131_a(age / 4.0F, 0.0F, 1.0F);
			for (int spiral = 0; spiral < 2; spiral++) {
				Vector3d base = TentenTwinRisingDragonsMath.spiralPoint(spiral, 0.0, plant, spin);
				// Roller at the spiral base, growing to full height over the first ticks,
				// with red caps at both ends.
				float rollerTop = 0.529F * stand;
				// Rollers shorter than 0.02 are not drawn at all.
				if (rollerTop > 0.02F) {
					cylinder(stack, builder, base, 0.0F, rollerTop, 0.075F, 82, 48, 35, light);
					// The caps are 0.06 tall, and their 0.085 radius is wider than the 0.075
					// roller so the red rims stand out. Below 0.12 of roller height the two caps
					// overlap.
					cylinder(stack, builder, base, 0.0F, Math.min(rollerTop, 0.06F), 0.085F, 155, 31, 25, light);
					cylinder(stack, builder, base, Math.max(0.0F, rollerTop - 0.06F), rollerTop, 0.085F, 155, 31, 25, light);
				}
				double top = 7.2 * climb;
				float half = 0.23F * open;
				// The roller is still drawn while the ribbon is too short or narrow to show.
				if (top < 0.05 || half < 0.01F) {
					continue;
				}
				// At full climb, top is 7.2, which gives ceil(7.2 / 0.11) = 66 segments. The floor
				// of two keeps very short ribbons at two quads or more.
				int segments = Math.max(2, (int) Math.ceil(top / SEGMENT));
				// At full open, half is 0.23 and inner is 0.175, leaving red bands 0.055 wide.
				float inner = half - TRIM * open;
				for (int i = 0; i < segments; i++) {
					double h0 = top * i / segments;
					double h1 = top * (i + 1) / segments;
					// Lifting by half puts the ribbon's lower edge on the spiral line, so the
					// paper spans from the spiral up to 2 × half above it.
					Vector3d c0 = TentenTwinRisingDragonsMath.spiralPoint(spiral, h0, plant, spin)
							.func_72441_c(0.0, half, 0.0);
					Vector3d c1 = TentenTwinRisingDragonsMath.spiralPoint(spiral, h1, plant, spin)
							.func_72441_c(0.0, half, 0.0);
					// Outward direction from the spiral axis, used as the paper normal.
					Vector3d n0 = new Vector3d(c0.field_72450_a, 0.0, c0.field_72449_c).func_72432_b();
					Vector3d n1 = new Vector3d(c1.field_72450_a, 0.0, c1.field_72449_c).func_72432_b();
					// Ivory field in the middle, red border bands on both edges.
					strip(stack, builder, c0, c1, n0, n1, -inner, inner, 247, 241, 222, light); // ivory paper
					strip(stack, builder, c0, c1, n0, n1, inner, half, 145, 29, 26, light);
					strip(stack, builder, c0, c1, n0, n1, -half, -inner, 145, 29, 26, light);
					// Dark stripe every sixth segment when the paper is wide enough.
					if (i % 6 == 3 && inner > 0.08F) {
						// Slight normal offset so the stripe never z-fights the ivory field.
						Vector3d m0 = c0.func_178787_e(n0.func_186678_a(0.006));
						Vector3d m1 = c1.func_178787_e(n1.func_186678_a(0.006));
						strip(stack, builder, m0, m1, n0, n1, -inner * 0.45F, inner * 0.45F, 46, 34, 30, light);
					}
				}
			}
		}

		/**
		 * Emits one quad between two cross-sections; from and to are vertical offsets added to c0
		 * and c1.
		 */
		private static void strip(MatrixStack stack, IVertexBuilder builder, Vector3d c0, Vector3d c1,
				Vector3d n0, Vector3d n1, float from, float to, int red, int green, int blue, int light) {
			MatrixStack.Entry entry = stack.func_227866_c_();
			paperVertex(builder, entry, c0.func_72441_c(0.0, from, 0.0), n0, red, green, blue, light);
			paperVertex(builder, entry, c1.func_72441_c(0.0, from, 0.0), n1, red, green, blue, light);
			paperVertex(builder, entry, c1.func_72441_c(0.0, to, 0.0), n1, red, green, blue, light);
			paperVertex(builder, entry, c0.func_72441_c(0.0, to, 0.0), n0, red, green, blue, light);
		}

		private static void cylinder(MatrixStack stack, IVertexBuilder builder, Vector3d at, float bottom,
				float top, float radius, int red, int green, int blue, int light) {
			MatrixStack.Entry entry = stack.func_227866_c_();
			Vector3d up = new Vector3d(0.0, 1.0, 0.0);
			Vector3d topCenter = at.func_72441_c(0.0, top, 0.0);
			// Ten sides of 36° each. Every side emits a wall quad plus a top-cap wedge whose first
			// and last vertices are both the centre. The bottom is left open.
			for (int side = 0; side < 10; side++) {
				double a = side * Math.PI / 5.0;
				double b = (side + 1) * Math.PI / 5.0;
				Vector3d na = new Vector3d(Math.cos(a), 0.0, Math.sin(a));
				Vector3d nb = new Vector3d(Math.cos(b), 0.0, Math.sin(b));
				Vector3d a0 = at.func_178787_e(na.func_186678_a(radius)).func_72441_c(0.0, bottom, 0.0);
				Vector3d b0 = at.func_178787_e(nb.func_186678_a(radius)).func_72441_c(0.0, bottom, 0.0);
				Vector3d a1 = a0.func_72441_c(0.0, top - bottom, 0.0);
				Vector3d b1 = b0.func_72441_c(0.0, top - bottom, 0.0);
				paperVertex(builder, entry, a0, na, red, green, blue, light);
				paperVertex(builder, entry, a1, na, red, green, blue, light);
				paperVertex(builder, entry, b1, nb, red, green, blue, light);
				paperVertex(builder, entry, b0, nb, red, green, blue, light);
				paperVertex(builder, entry, topCenter, up, red, green, blue, light);
				paperVertex(builder, entry, b1, up, red, green, blue, light);
				paperVertex(builder, entry, a1, up, red, green, blue, light);
				paperVertex(builder, entry, topCenter, up, red, green, blue, light);
			}
		}

		private static void paperVertex(IVertexBuilder builder, MatrixStack.Entry entry, Vector3d point,
				Vector3d normal, int red, int green, int blue, int light) {
			// Vertex colour only; the UV samples a fixed point of the white texture.
			builder.func_227888_a_(entry.func_227870_a_(), (float) point.field_72450_a, (float) point.field_72448_b,
							(float) point.field_72449_c)
					.func_225586_a_(red, green, blue, 255).func_225583_a_(0.5F, 0.5F)
					.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
					.func_227887_a_(entry.func_227872_b_(), (float) normal.field_72450_a, (float) normal.field_72448_b,
							(float) normal.field_72449_c)
					.func_181675_d();
		}

		@Override
		public ResourceLocation func_110775_a(TentenTwinRisingDragons.DragonScrollsEntity entity) {
			return PAPER;
		}
	}

	public static void tickScroll(TentenWeaponScroll.WeaponScrollEntity scroll) {
		LivingEntity owner = scroll.getOwnerEntity();
		if (owner == null) {
			return;
		}
		StoryNpcPoseClientState.register(owner.func_145782_y(), scroll);
		owner.field_70761_aq = scroll.getScrollYaw();
	}

	public static final class ScrollRenderer extends EntityRenderer<TentenWeaponScroll.WeaponScrollEntity> {
		ScrollRenderer(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public boolean func_225626_a_(TentenWeaponScroll.WeaponScrollEntity entity, ClippingHelper camera,
				double camX, double camY, double camZ) {
			return entity.func_70092_e(camX, camY, camZ) < 9216.0;
		}

		@Override
		public void func_225623_a_(TentenWeaponScroll.WeaponScrollEntity entity, float yaw, float partialTicks,
				MatrixStack stack, IRenderTypeBuffer buffer, int light) {
			float open = entity.openAt(partialTicks);
			// Nothing is drawn until open passes 0.01.
			if (open <= 0.01F) {
				return;
			}
			// The scroll widens from a narrow roll to full width as it opens.
			float width = 0.09F + open * 0.90999997F;
			float height = 0.5F;
			stack.func_227860_a_();
			// The finally block pairs the pop with the push even if drawing throws, so later
			// renderers get a balanced stack.
			try {
				// Turn to the scroll's yaw and center it horizontally.
				stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-entity.getScrollYaw()));
				// Shifting by half the width after the yaw turn keeps the scroll centred as it
				// widens. At full open the width is about 1.0 and the shift is 0.5.
				stack.func_227861_a_(-width * 0.5F, 0.0, 0.0);
				SaiJutsuEntityRenderer.renderPlainScroll(stack, buffer, width, height, open, open * 6.0F, light);
			} finally {
				stack.func_227865_b_();
			}
		}

		@Override
		public ResourceLocation func_110775_a(TentenWeaponScroll.WeaponScrollEntity entity) {
			return PAPER;
		}
	}

	public static final class WeaponRenderer extends EntityRenderer<TentenWeaponScroll.ScrollWeaponProjectile> {
		WeaponRenderer(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public boolean func_225626_a_(TentenWeaponScroll.ScrollWeaponProjectile entity, ClippingHelper camera,
				double camX, double camY, double camZ) {
			return entity.func_70092_e(camX, camY, camZ) < 9216.0;
		}

		@Override
		public void func_225623_a_(TentenWeaponScroll.ScrollWeaponProjectile entity, float yaw, float partialTicks,
				MatrixStack stack, IRenderTypeBuffer buffer, int light) {
			// Kind 0 is the kunai; any other value uses the shuriken model.
			boolean kunai = entity.getKind() == 0;
			IBakedModel model = bakedOrNull(kunai ? KUNAI_MODEL : SHURIKEN_MODEL);
			Vector3d direction = entity.drawDirection();
			if (model == null || direction == null) {
				return; // Missing model or no direction: nothing to draw.
			}
			// A direction of (0,0,-1) gives 0° and (1,0,0) gives -90°.
			float heading = (float) Math.toDegrees(Math.atan2(-direction.field_72450_a, -direction.field_72449_c));
			// The clamp keeps asin from returning NaN if the y component lands just past ±1.
			float pitch = (float) Math.toDegrees(Math.asin(MathHelper.func_151237_a(direction.field_72448_b, -1.0, 1.0)));
			float age = entity.field_70173_aa + partialTicks;
			stack.func_227860_a_();
			try {
				// Stuck weapons are pushed slightly forward along their direction.
				if (entity.isStuck()) {
					// The 0.12-block push is along the raw direction in world axes, applied before
					// any rotation.
					stack.func_227861_a_(direction.field_72450_a * 0.12, direction.field_72448_b * 0.12,
							direction.field_72449_c * 0.12);
				}
				// Rotate to the flight heading, then pitch the nose.
				stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(heading));
				stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(pitch));
				if (!kunai) {
					// Shuriken tilt left or right, alternating by entity id.
					stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_((entity.func_145782_y() & 1) == 0 ? 24.0F : -24.0F));
					// Stuck shuriken keep a fixed per-id angle; flying ones spin.
					float spin = entity.isStuck() ? entity.func_145782_y() * 37.0F : age * 52.0F + entity.func_145782_y() * 37.0F;
					stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(spin));
				}
				// Grow up to +50% between 10 and 40 blocks from the camera so distant
				// weapons stay readable.
				double toCamera = Math.sqrt(entity.func_195048_a(this.field_76990_c.field_217783_c.func_216785_c()));
				// At 25 blocks the boost is 1.25. A kunai at 40 blocks or more ends up at 1.45 ×
				// 1.5 ≈ 2.18.
				float farBoost = 1.0F + (float) MathHelper.func_151237_a((toCamera - 10.0) / 30.0, 0.0, 1.0) * 0.5F;
				float scale = (kunai ? KUNAI_SCALE : SHURIKEN_SCALE) * farBoost;
				stack.func_227862_a_(scale, scale, scale);
				// Baked models span 0..1 in each axis. Shifting by half after scaling centres the
				// scaled model on the entity.
				stack.func_227861_a_(-0.5, -0.5, -0.5);
				RenderType layer = RenderType.func_228640_c_(AtlasTexture.field_110575_b);
				// Item buffer with glint turned off.
				IVertexBuilder vertices = ItemRenderer.func_229113_a_(buffer, layer, true, false);
				Minecraft.func_71410_x().func_175599_af()
						.func_229114_a_(model, ItemStack.field_190927_a, light, OverlayTexture.field_229196_a_, stack, vertices);
			} finally {
				stack.func_227865_b_();
			}
			// This runs after the pop, so the streak's offsets use world-aligned axes at the
			// entity origin and ignore the model's heading, pitch and scale. Only flying kunai get
			// a streak, starting after the first tick.
			if (kunai && !entity.isStuck() && age > 1.0F) {
				this.drawStreak(entity, direction, age, stack, buffer, light);
			}
		}

		/**
		 * Draws the streak as a camera-facing quad behind the flying weapon, fading toward its
		 * tail and growing in length over the first ticks of flight.
		 */
		private void drawStreak(TentenWeaponScroll.ScrollWeaponProjectile entity, Vector3d direction, float age,
				MatrixStack stack, IRenderTypeBuffer buffer, int light) {
			Vector3d dir = direction.func_72432_b();
			Vector3d view = this.field_76990_c.field_217783_c.func_216785_c()
					.func_178788_d(entity.func_213303_ch());
			Vector3d side = dir.func_72431_c(view); // ribbon width axis (faces the camera)
			// When the camera looks straight along the flight path, the cross product vanishes.
			// Returning here avoids normalising a near-zero vector.
			if (side.func_189985_c() < 1.0E-6) {
				return;
			}
			// The streak reaches full length four ticks after it starts. At age 3, grow is 0.5 and
			// the tail sits 0.8 blocks behind.
			float grow = MathHelper.func_76131_a((age - 1.0F) / 4.0F, 0.0F, 1.0F);
			side = side.func_72432_b().func_186678_a(STREAK_WIDTH * 0.5);
			Vector3d tail = dir.func_186678_a(-STREAK_LENGTH * grow);
			Vector3d head = dir.func_186678_a(-0.25); // from just behind the weapon's center
			IVertexBuilder builder = buffer.getBuffer(STREAK);
			MatrixStack.Entry entry = stack.func_227866_c_();
			streakVertex(builder, entry, head.func_178787_e(side), 232, 236, 242, 140, light);
			streakVertex(builder, entry, head.func_178788_d(side), 232, 236, 242, 140, light);
			// The tail is a fifth of the head's half-width (0.022 against 0.11), and alpha drops
			// from 140 to 0, so the ribbon tapers and fades.
			streakVertex(builder, entry, tail.func_178788_d(side.func_186678_a(0.2)), 210, 216, 224, 0, light);
			streakVertex(builder, entry, tail.func_178787_e(side.func_186678_a(0.2)), 210, 216, 224, 0, light);
		}

		private static void streakVertex(IVertexBuilder builder, MatrixStack.Entry entry, Vector3d point,
				int red, int green, int blue, int alpha, int light) {
			builder.func_227888_a_(entry.func_227870_a_(), (float) point.field_72450_a, (float) point.field_72448_b,
							(float) point.field_72449_c)
					.func_225586_a_(red, green, blue, alpha).func_225583_a_(0.5F, 0.5F)
					.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
					.func_227887_a_(entry.func_227872_b_(), 0.0F, 1.0F, 0.0F).func_181675_d();
		}

		@Override
		public ResourceLocation func_110775_a(TentenWeaponScroll.ScrollWeaponProjectile entity) {
			return AtlasTexture.field_110575_b;
		}
	}

	private static IBakedModel bakedOrNull(ResourceLocation location) {
		IBakedModel model = Minecraft.func_71410_x().func_209506_al().getModel(location);
		IBakedModel missing = Minecraft.func_71410_x().func_209506_al().func_174951_a();
		// An unknown name yields the manager's missing model. Treating it like null makes the
		// weapon skip drawing instead of showing the missing-model cube.
		return model == null || model == missing ? null : model;
	}
}
