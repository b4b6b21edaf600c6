/*
 * Draws the Tayuya kit's client visuals: a textured tube for the flute, and sound entities shown
 * as violet rings, camera-facing crescents and strands blown downwind. tickClient runs for each
 * carrier entity on the client. It registers a flute with StoryNpcPoseClientState under its owner
 * id, and it stamps the latest song source position and time into two static fields that
 * songSource reads back with an age limit. Both renderers rebuild their geometry every frame from
 * the entity's age plus partialTicks. They turn pose-local rig points into world points through
 * BodyFrame and fluteEnds, then subtract the entity's interpolated position so that vertices are
 * relative to the entity. ModelRegisterHandler binds the two renderers when the model registry
 * event fires.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Random;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.client.render.mode.EmsUchihaNpcRenderPolicy;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.StoryKitVisuals;
import net.mcreator.iceeramen.systems.jutsu.TayuyaKitEntities;
import net.mcreator.iceeramen.systems.jutsu.TayuyaKitMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Client-side renderers for the Tayuya kit: the demonic flute, posed by the
 * owner's story rig, and the sound entities (song phrases and blown strands).
 */
@OnlyIn(Dist.CLIENT)
public final class TayuyaKitRenderers {
	/**
	 * Holds only static members and nested classes, and nothing here creates an instance.
	 */
	private TayuyaKitRenderers() {
	}

	/**
	 * Packed light given to every sound-effect vertex, so rings, crescents and strands ignore the
	 * surrounding light, while the flute tube uses the light value passed in by its caller.
	 */
	private static final int FULL_LIGHT = 0xF000F0;

	static final ResourceLocation FLUTE =
			new ResourceLocation("iceeramen", "textures/jutsu/tayuya/demonic_flute.png");
	/**
	 * Chosen over FLUTE whenever flute.isCracked() is true at render time.
	 */
	static final ResourceLocation FLUTE_CRACKED =
			new ResourceLocation("iceeramen", "textures/jutsu/tayuya/demonic_flute_cracked.png");
	/**
	 * The only texture bound by both sound render types; the ring and strand colours come entirely
	 * from vertex colours.
	 */
	private static final ResourceLocation WHITE =
			new ResourceLocation("iceeramen", "textures/jutsu/dust_release_longcube_white.png");
	/**
	 * Blended layer for the dark bodies of rings, crescents and strands.
	 */
	private static final RenderType INK = KitRenderTypes.translucent("iceeramen_tayuya_ink", WHITE);
	/**
	 * Additive layer (source alpha, destination one) for the pale edges, so overlapping edges
	 * brighten instead of covering each other.
	 */
	private static final RenderType GLOW = KitRenderTypes.additive("iceeramen_tayuya_glow", WHITE);
	/**
	 * A builder that ignores every call and returns itself, so chained vertex calls still work;
	 * SoundRender passes it in place of whichever layer is not drawn in the current pass.
	 */
	static final IVertexBuilder NO_VERTICES = new IVertexBuilder() {
		@Override
		public IVertexBuilder func_225582_a_(double x, double y, double z) {
			return this;
		}


		@Override
		public IVertexBuilder func_225586_a_(int r, int g, int b, int a) {
			return this;
		}


		@Override
		public IVertexBuilder func_225583_a_(float u, float v) {
			return this;
		}


		@Override
		public IVertexBuilder func_225585_a_(int u, int v) {
			return this;
		}


		@Override
		public IVertexBuilder func_225587_b_(int u, int v) {
			return this;
		}


		@Override
		public IVertexBuilder func_225584_a_(float nx, float ny, float nz) {
			return this;
		}


		@Override
		public void func_181675_d() {
		}
	};

	/**
	 * Its handler is an instance method, so an object of this class has to be on the event bus for
	 * the two kit entity types to get their renderers.
	 */
	public static final class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(TayuyaKitEntities.FLUTE,
					manager -> new FluteRender(manager));
			RenderingRegistry.registerEntityRenderingHandler(TayuyaKitEntities.SOUND,
					manager -> new SoundRender(manager));
		}
	}

	// ===== Client tick: pose registration + song source tracking =====

	public static void tickClient(Entity carrier) {
		// Each tick a flute re-registers itself with the pose state under its owner id and
		// refreshes the song source from its owner.
		if (carrier instanceof TayuyaKitEntities.FluteEntity) {
			TayuyaKitEntities.FluteEntity flute =
					(TayuyaKitEntities.FluteEntity) carrier;
			StoryNpcPoseClientState.register(flute.getOwnerId(), flute);
			noteSource(flute.getOwnerEntity());
		} else if (carrier instanceof TayuyaKitEntities.SoundEntity) {
			TayuyaKitEntities.SoundEntity sound =
					(TayuyaKitEntities.SoundEntity) carrier;
			// Only phrase kinds 0 and 5 move the song source; blown strands (kind 1) leave it
			// alone.
			if (sound.getKind() == 0 ||
					sound.getKind() == 5) {
				noteSource(sound.getOwnerEntity());
			}
			// Kinds claimed by TayuyaCursedSealFx get their own client tick, whether or not they
			// also refreshed the song source above.
			if (TayuyaCursedSealFx.handles(sound.getKind())) TayuyaCursedSealFx.tickClient(sound);
		}
	}

	/**
	 * Shared by every carrier on the client, so the most recent noteSource call wins, whichever
	 * owner it came from.
	 */
	@Nullable
	private static Vector3d lastSongSource;
	private static long lastSongMs;


	private static void noteSource(@Nullable LivingEntity owner) {
		// A null owner leaves the previous point and timestamp untouched, so an older source stays
		// readable until it ages out.
		if (owner == null) return;
		// Roughly mouth height: 0.85 of the owner's height.
		lastSongSource = owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.85D, 0.0D);
		lastSongMs = System.currentTimeMillis();
	}

	/** The last noted song source; null when none was noted within maxAgeMs. */
	@Nullable
	public static Vector3d songSource(long maxAgeMs) {
		// Example: noted at 10000 ms with maxAgeMs 500, a call at 10400 returns the point and a
		// call at 10501 returns null; before any note it is always null.
		return lastSongSource != null && System.currentTimeMillis() - lastSongMs <= maxAgeMs ? lastSongSource : null;
	}

	// ===== Shared body frame: pose-local points -> world =====

	// Pose-local offsets are scaled by the given body scale and turned by the
	// owner's interpolated body yaw, anchored at the interpolated feet.
	static final class BodyFrame {
		/**
		 * forward and right are perpendicular unit vectors in the horizontal plane; at yaw 0
		 * forward is (0, 0, 1) and right is (-1, 0, 0).
		 */
		final Vector3d feet,
				forward,
				right;
		/**
		 * Multiplies offsets in point but is ignored by direction.
		 */
		final double scale;

		BodyFrame(LivingEntity owner, float partialTicks) {
			// Treats 1.8 blocks of owner height as scale 1, so a 3.6-tall owner gets scale 2;
			// drawPhrase uses this default, and fluteEnds uses rigScale instead.
			this(owner, partialTicks, owner.func_213302_cg() / 1.8D);
		}


		BodyFrame(LivingEntity owner, float partialTicks, double scale) {
			this.scale = scale;
			float yaw = MathHelper.func_219805_h(partialTicks, owner.field_70760_ar, owner.field_70761_aq);
			double rad = Math.toRadians(yaw);
			// At yaw 90 these become forward (-1, 0, 0) and right (0, 0, -1).
			forward = new Vector3d(-Math.sin(rad), 0.0D, Math.cos(rad));
			right = new Vector3d(-Math.cos(rad), 0.0D, -Math.sin(rad));
			feet = new Vector3d(MathHelper.func_219803_d(partialTicks, owner.field_70169_q, owner.func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, owner.field_70167_r, owner.func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, owner.field_70166_s, owner.func_226281_cx_()));
		}
		/**
		 * Local x goes along right, y straight up and z along forward, each times scale; for
		 * example {0, 1, 0.5} at scale 2 and yaw 0 lands at feet + (0, 2, 1).
		 */
		Vector3d point(double[] local) {
			return feet.func_178787_e(right.func_186678_a(local[0] * scale))
					.func_72441_c(0.0D, local[1] * scale, 0.0D)
					.func_178787_e(forward.func_186678_a(local[2] * scale));
		}

		// Directions are not scaled, only rotated and normalized.
		Vector3d direction(double[] local) {
			// Example: local {1, 0, 1} at yaw 0 gives (-1, 0, 1), which normalizes to about
			// (-0.707, 0, 0.707).
			return right.func_186678_a(local[0]).func_72441_c(0.0D, local[1], 0.0D)
					.func_178787_e(forward.func_186678_a(local[2]))
					.func_72432_b();
		}
	}

	/**
	 * Custom shinobi NPCs multiply EmsUchihaNpcRenderPolicy's model scale by their actor scale;
	 * any other owner gets height divided by 1.95, so a 1.95-tall owner has scale 1.
	 */
	static double rigScale(LivingEntity owner) {
		if (owner instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc =
					(ShinobiNpcEntity.CustomEntity) owner;
			return EmsUchihaNpcRenderPolicy.modelScale(npc) * npc.getActorScale();
		}
		return owner.func_213302_cg() / 1.95D;
	}

	/**
	 * The flute world segment: from the held end (lips minus a stub along the
	 * blow axis) to the open blowing end. Shared by the flute render and the
	 * sound entities' emission point, so the phrase visibly leaves the flute.
	 */
	@Nullable
	static Vector3d[] fluteEnds(LivingEntity owner, float[] rig, float partialTicks) {
		// With no rig there is no pose to place the flute by, so callers get null and draw nothing
		// from it.
		if (rig == null) return null;
		// Uses rigScale rather than BodyFrame's height/1.8 default, so the flute follows the
		// scaled NPC model.
		BodyFrame frame = new BodyFrame(owner, partialTicks, rigScale(owner));
		Vector3d lips = frame.point(TayuyaKitMath.lips(rig));
		Vector3d axis = frame.direction(TayuyaKitMath.fluteAxis(rig));
		// A short stub behind the lips, the rest of the pipe ahead of them.
		Vector3d start = lips.func_178788_d(axis.func_186678_a(0.05D * frame.scale));
		Vector3d end = lips.func_178787_e(axis.func_186678_a(0.6499999999999999D * frame.scale));
		return new Vector3d[] {start, end};
	}

	/**
	 * Blends the previous-tick and current positions by partialTicks; the renderers use this as
	 * the origin that world points are made relative to.
	 */
	private static Vector3d lerpPos(Entity entity, float partialTicks) {
		return new Vector3d(MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
	}

	// ================= Demonic flute =================

	private static final class FluteRender extends EntityRenderer<TayuyaKitEntities.FluteEntity> {
		private FluteRender(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0;
		}


		@Override
		public void func_225623_a_(TayuyaKitEntities.FluteEntity flute, float yaw, float partialTicks,
				MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
			LivingEntity owner = flute.getOwnerEntity();
			float age = flute.field_70173_aa + partialTicks;
			// The pose is sampled at the fractional age so the flute moves between ticks instead
			// of snapping.
			float[] rig = flute.storyPoseRig(age);
			// Skipped with no owner, when owner.func_82150_aj() is true, with no rig, or while
			// rig[0] is below 0.55; for example 0.5 draws nothing and 0.6 draws the tube.
			if (owner == null || owner.func_82150_aj() || rig == null || rig[0] < 0.55F) return;
			Vector3d[] ends = fluteEnds(owner, rig, partialTicks);
			if (ends == null) return;
			// The world ends are shifted by the flute's own interpolated position, because the
			// vertices are emitted relative to the flute entity.
			Vector3d origin = lerpPos(flute, partialTicks);
			// The light value given to every tube vertex comes from the owner, not from the flute
			// entity.
			int light = this.field_76990_c.func_229085_a_(owner, partialTicks);
			IVertexBuilder wood = buffers.getBuffer(RenderType.func_228640_c_(
					flute.isCracked() ? FLUTE_CRACKED : FLUTE));
			// 2.8 cm tube, scaled with the rig.
			double radius = 0.028D * rigScale(owner);
			// Radius 0.028 at rigScale 1 and 0.056 at rigScale 2, always with the same 0.7-scale
			// length.
			tube(stack, wood, ends[0].func_178788_d(origin), ends[1].func_178788_d(origin), radius, light);
		}


		@Override
		public boolean func_225626_a_(TayuyaKitEntities.FluteEntity flute, ClippingHelper frustum,
				double x, double y, double z) {
			// Never culled, because the tube is placed from the owner's pose rather than around
			// the flute entity's own position.
			return true;
		}


		@Override
		public ResourceLocation func_110775_a(TayuyaKitEntities.FluteEntity entity) {
			// Only this method reports FLUTE; the real draw picks FLUTE or FLUTE_CRACKED itself.
			return FLUTE;
		}
	}

	/** An 8-sided tube from a to b, closed by a cap at each end (u runs along the tube, v around it). */
	static void tube(MatrixStack stack, IVertexBuilder builder, Vector3d a, Vector3d b, double radius, int light) {
		Vector3d axis = b.func_178788_d(a);
		double length = axis.func_72433_c();
		// Segments shorter than 0.0001 are skipped, which avoids dividing by a near-zero length.
		if (length < 1.0E-4D) return;
		Vector3d dir = axis.func_186678_a(1.0D / length);
		// side is horizontal and perpendicular to the tube; for a vertical tube the cross product
		// with up vanishes, so +X is used instead.
		Vector3d side = dir.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
		if (side.func_189985_c() < 1.0E-6D) side = new Vector3d(1.0D, 0.0D, 0.0D);
		side = side.func_72432_b();
		// up completes an orthonormal frame with side and dir, so n0 and n1 trace a unit circle
		// around the axis.
		Vector3d up = side.func_72431_c(dir).func_72432_b();
		int sides = 8;
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		// sides use v 0.125..0.875; the caps sample the strip near v 0
		for (int i = 0; i < sides; i++) {
			// Each of the 8 faces spans 45 degrees.
			double a0 = Math.PI * 2.0D * i / sides;
			double a1 = Math.PI * 2.0D * (i + 1) / sides;
			Vector3d n0 = side.func_186678_a(Math.cos(a0)).func_178787_e(up.func_186678_a(Math.sin(a0)));
			Vector3d n1 = side.func_186678_a(Math.cos(a1)).func_178787_e(up.func_186678_a(Math.sin(a1)));
			// Flat shading: each face uses the normalized bisector of its two edge directions as
			// its normal.
			Vector3d nm = n0.func_178787_e(n1).func_72432_b();
			// Each face gets 0.09375 of v: face 0 spans 0.125 to 0.21875, and face 7 ends at
			// 0.875.
			float v0 = 0.125F + 0.75F * i / sides;
			float v1 = 0.125F + 0.75F * (i + 1) / sides;
			// The side quad runs held end (u 0) to open end (u 1) and back, so u follows the
			// pipe's length.
			lit(builder, matrix, normal, a.func_178787_e(n0.func_186678_a(radius)), 0.0F, v0, nm, light);
			lit(builder, matrix, normal, b.func_178787_e(n0.func_186678_a(radius)), 1.0F, v0, nm, light);
			lit(builder, matrix, normal, b.func_178787_e(n1.func_186678_a(radius)), 1.0F, v1, nm, light);
			lit(builder, matrix, normal, a.func_178787_e(n1.func_186678_a(radius)), 0.0F, v1, nm, light);
			// cap at the held end, facing -axis...
			lit(builder, matrix, normal, a, 0.02F, 0.06F, dir.func_186678_a(-1.0D), light);
			lit(builder, matrix, normal, a.func_178787_e(n0.func_186678_a(radius)),
					0.0F, 0.0F, dir.func_186678_a(-1.0D), light);
			lit(builder, matrix, normal, a.func_178787_e(n1.func_186678_a(radius)),
					0.04F, 0.0F, dir.func_186678_a(-1.0D), light);
			lit(builder, matrix, normal, a, 0.02F, 0.06F, dir.func_186678_a(-1.0D), light);
			// ...and the cap at the open end
			lit(builder, matrix, normal, b, 0.98F, 0.06F, dir, light);
			lit(builder, matrix, normal, b.func_178787_e(n1.func_186678_a(radius)),
					1.0F, 0.0F, dir, light);
			lit(builder, matrix, normal, b.func_178787_e(n0.func_186678_a(radius)),
					0.96F, 0.0F, dir, light);
			lit(builder, matrix, normal, b, 0.98F, 0.06F, dir, light);
		}
	}

	/**
	 * Emits one opaque white vertex with the caller's light and a normal passed through the
	 * entry's normal matrix, whereas vertex uses FULL_LIGHT and a fixed up normal.
	 */
	private static void lit(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
			Vector3d pos, float u, float v, Vector3d n, int light) {
		builder.func_227888_a_(matrix, (float) pos.field_72450_a, (float) pos.field_72448_b, (float) pos.field_72449_c)
				.func_225586_a_(255, 255, 255, 255).func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
				.func_227887_a_(normal, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c)
				.func_181675_d();
	}

	// ================= Sound entities =================

	private static final class SoundRender extends EntityRenderer<TayuyaKitEntities.SoundEntity> {
		private SoundRender(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0;
		}


		@Override
		public boolean func_225626_a_(TayuyaKitEntities.SoundEntity sound, ClippingHelper frustum,
				double x, double y, double z) {
			// Never culled, because rings reach getRadius from the entity and strands drift
			// several blocks downwind.
			return true;
		}


		@Override
		public void func_225623_a_(TayuyaKitEntities.SoundEntity sound, float yaw, float partialTicks,
				MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
			float age = sound.field_70173_aa + partialTicks;
			float alpha = sound.alpha(age);
			// Sounds at or below 0.01 alpha draw nothing at all, in either path.
			if (alpha <= 0.01F) return;
			LivingEntity owner = sound.getOwnerEntity();
			Vector3d origin = lerpPos(sound, partialTicks);
			Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
			// Cursed seal kinds skip the two-pass loop and draw entirely through
			// TayuyaCursedSealFx.
			if (TayuyaCursedSealFx.handles(sound.getKind())) {
				TayuyaCursedSealFx.render(sound, owner, origin, camera, age, partialTicks, alpha,
						stack, buffers);
				return;
			}
			// Only one of INK and GLOW is requested per pass, so each draw method runs twice with
			// the same arguments and emits each layer separately.
			for (int pass = 0; pass < 2; pass++) {
				// Pass 0 draws only ink, pass 1 only glow; the other builder
				// discards its vertices.
				IVertexBuilder ink = pass == 0 ? buffers.getBuffer(INK) : NO_VERTICES;
				IVertexBuilder glow = pass == 1 ? buffers.getBuffer(GLOW) : NO_VERTICES;
				switch (sound.getKind()) {
					case 0:
						drawPhrase(stack, ink, glow, sound, owner, origin, camera, age, partialTicks, alpha, false);
						break;
					case 1:
						drawBlown(stack, ink, glow, sound, origin, age, alpha);
						break;
					case 5:
						// Kind 5 is a hidden phrase at 45% of the alpha; unknown kinds draw
						// nothing.
						drawPhrase(stack, ink, glow, sound, owner, origin, camera, age,
								partialTicks, alpha * 0.45F, true);
						break;
					default:
						break;
				}
			}
		}


		@Override
		public ResourceLocation func_110775_a(TayuyaKitEntities.SoundEntity entity) {
			return WHITE;
		}
	}

	// ===== 0 / 5: sound phrases =====

	/**
	 * Expanding pressure rings emitted from the flute's open end (or the mouth
	 * when no flute drives the pose), and crescents riding ahead along the
	 * facing. Hidden phrases (kind 5) are fainter, slower, sparser rings
	 * without crescents.
	 */
	static void drawPhrase(MatrixStack stack, IVertexBuilder ink, IVertexBuilder glow,
			TayuyaKitEntities.SoundEntity sound, @Nullable LivingEntity owner, Vector3d origin,
			Vector3d camera, float age, float partialTicks, float alpha, boolean hidden) {
		// Without an owner the emission point is 1.45 above the entity and the facing comes from
		// the stored yaw.
		Vector3d mouth = origin.func_72441_c(0.0D, 1.45D, 0.0D);
		Vector3d facing = StoryKitVisuals.facing(sound.getDirectionYaw());
		if (owner != null) {
			// With an owner, facing always follows the body yaw, and the frame uses the height/1.8
			// scale.
			BodyFrame frame = new BodyFrame(owner, partialTicks);
			facing = frame.forward;
			Entity driverEntity =
					StoryNpcPoseClientState.driver(owner);
			if (driverEntity instanceof TayuyaKitEntities.FluteEntity) {
				TayuyaKitEntities.FluteEntity flute =
						(TayuyaKitEntities.FluteEntity) driverEntity;
				float[] rig = flute.storyPoseRig(flute.field_70173_aa + partialTicks);
				// A flute driver with no rig keeps the default point 1.45 above the entity.
				Vector3d[] ends = rig == null ? null : fluteEnds(owner, rig, partialTicks);
				if (ends != null) mouth = ends[1];
			} else {
				// Otherwise the phrase leaves the mouth: 1.45 scale above the feet and 0.4 blocks
				// ahead, unscaled.
				mouth = frame.feet.func_72441_c(0.0D, 1.45D * frame.scale, 0.0D)
						.func_178787_e(frame.forward.func_186678_a(0.4D));
			}
		}
		Vector3d local = mouth.func_178788_d(origin);
		float radius = sound.getRadius();
		// A new ring is born every 6 ticks and lives 36 ticks (16 and 44 for hidden phrases), so
		// up to six rings are visible at once, or three when hidden.
		int every = hidden ? 16 : 6;
		float travel = hidden ? 44.0F : 36.0F;
		// --- pressure rings, with an inner echo ring once large enough ---
		for (int k = 0; k < 8; k++) {
			// Birth times snap to multiples of every, so each ring keeps its own timeline as age
			// advances.
			float born = (float) (Math.floor(age / every) - k) * every;
			if (born < 0.0F) continue;
			float t = (age - born) / travel;
			if (t <= 0.0F || t >= 1.0F) continue;
			// Example: radius 5, age 40: the k=0 ring was born at 36, so t is about 0.111, r about
			// 1.18 and the alpha factor about 0.988.
			float r = 0.7F + (radius - 0.7F) * t;
			float a = alpha * (1.0F - t * t);
			ring(stack, ink, glow, local, r, 0.16F + 0.30F * t, a, age * 0.35F + k,
					sound.getSeed() + (int) born);
			// Once a ring passes 1.6 in radius, an echo ring follows 0.9 inside it at 45% alpha
			// with a shifted seed.
			if (r > 1.6F) {
				ring(stack, ink, glow, local, r - 0.9F, 0.08F + 0.12F * t, a * 0.45F,
						age * 0.35F + k + 1.3F, sound.getSeed() + (int) born + 7);
			}
		}
		// Hidden phrases stop after the rings, with no crescents.
		if (hidden) return;
		// --- crescents riding ahead, facing the camera ---
		Vector3d side = facing.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D)).func_72432_b();
		// A crescent is born every 3 ticks and lives 18 ticks, travelling from 0.25 to 5.25 ahead
		// along facing; its bob, sin(born*0.7)*0.15, stays fixed for its lifetime.
		for (int k = 0; k < 7; k++) {
			float born = (float) (Math.floor(age / 3.0F) - k) * 3.0F;
			if (born < 0.0F) continue;
			float t = (age - born) / 18.0F;
			if (t <= 0.0F || t >= 1.0F) continue;
			Vector3d center = local.func_178787_e(facing.func_186678_a(0.25D + 5.0D * t))
					.func_72441_c(0.0D, Math.sin(born * 0.7D) * 0.15D, 0.0D);
			float size = 0.25F + 0.90F * t;
			crescent(stack, ink, glow, center, facing, side, size, alpha * (1.0F - t),
					camera.func_178788_d(origin));
		}
	}

	/** A horizontal ring band with a wavy vertical offset. */
	private static void ring(MatrixStack stack, IVertexBuilder ink, IVertexBuilder glow,
			Vector3d center, float radius, float thickness, float alpha, float phase, int seed) {
		// Segment count is radius*7 clamped to 24..160: radius 2 gives 24, 10 gives 70, and 30
		// gives 160.
		int segments = MathHelper.func_76125_a((int) (radius * 7.0F), 24, 160);
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		int a = MathHelper.func_76125_a((int) (alpha * 200.0F), 0, 255);
		int edge = MathHelper.func_76125_a((int) (alpha * 170.0F), 0, 255);
		// Example: alpha 0.5 gives a body alpha of 100 and an edge alpha of 85; below about 0.01
		// alpha the ring is skipped.
		if (a <= 1) return;
		for (int i = 0; i < segments; i++) {
			double t0 = Math.PI * 2.0D * i / segments;
			double t1 = Math.PI * 2.0D * (i + 1) / segments;
			// Nine ripples of 0.18 plus four of 0.08, shifted by the seed, so the edge moves at
			// most 0.26 up or down; neighbouring segments compute the same offset at their shared
			// angle, so they join.
			double w0 = Math.sin(t0 * 9.0D + phase) * 0.18D + Math.sin(t0 * 4.0D - phase * 0.6D + seed) * 0.08D;
			double w1 = Math.sin(t1 * 9.0D + phase) * 0.18D + Math.sin(t1 * 4.0D - phase * 0.6D + seed) * 0.08D;
			Vector3d p0 = center.func_72441_c(Math.cos(t0) * radius, w0, Math.sin(t0) * radius);
			Vector3d p1 = center.func_72441_c(Math.cos(t1) * radius, w1, Math.sin(t1) * radius);
			double h = thickness;
			// violet body on the ink layer, pale upper edge on the glow layer
			quad(ink, matrix, normal, p0.func_72441_c(0.0D, -h, 0.0D), p1.func_72441_c(0.0D, -h, 0.0D),
					p1.func_72441_c(0.0D, h, 0.0D), p0.func_72441_c(0.0D, h, 0.0D), 104, 44, 178, a, a, a / 3);
			quad(glow, matrix, normal, p0.func_72441_c(0.0D, h, 0.0D), p1.func_72441_c(0.0D, h, 0.0D),
					p1.func_72441_c(0.0D, h * 1.7D, 0.0D), p0.func_72441_c(0.0D, h * 1.7D, 0.0D),
					190, 160, 255, edge, edge, 0);
		}
	}

	/** A thin crescent ribbon facing the camera, riding ahead of the phrase. */
	private static void crescent(MatrixStack stack, IVertexBuilder ink, IVertexBuilder glow,
			Vector3d center, Vector3d facing, Vector3d side, float size, float alpha, Vector3d cameraLocal) {
		int a = MathHelper.func_76125_a((int) (alpha * 210.0F), 0, 255);
		if (a <= 1) return;
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		Vector3d up = new Vector3d(0.0D, 1.0D, 0.0D);
		int segments = 10;
		// Half-width is 0.16*size, tapered by (1 - |s0|*0.7) from full at the middle to 0.3 of it
		// at the tips.
		double width = size * 0.16D;
		for (int i = 0; i < segments; i++) {
			double s0 = -1.0D + 2.0D * i / segments;
			double s1 = -1.0D + 2.0D * (i + 1) / segments;
			Vector3d q0 = arcPoint(center, facing, side, up, s0, size);
			Vector3d q1 = arcPoint(center, facing, side, up, s1, size);
			// extrude across the view direction (camera-facing ribbon)
			Vector3d toCam = cameraLocal.func_178788_d(q0).func_72432_b();
			Vector3d along = q1.func_178788_d(q0);
			Vector3d offset = along.func_72431_c(toCam);
			if (offset.func_189985_c() < 1.0E-8D) continue;
			offset = offset.func_72432_b().func_186678_a(width * (1.0D - Math.abs(s0) * 0.7D));
			quad(ink, matrix, normal, q0.func_178788_d(offset), q1.func_178788_d(offset),
					q1.func_178787_e(offset), q0.func_178787_e(offset), 96, 40, 168, a, a, a);
			// The glow ribbon is 2.2 times wider at a third of the alpha, giving a halo around the
			// ink.
			quad(glow, matrix, normal, q0.func_178788_d(offset.func_186678_a(2.2D)),
					q1.func_178788_d(offset.func_186678_a(2.2D)), q1.func_178787_e(offset.func_186678_a(2.2D)),
					q0.func_178787_e(offset.func_186678_a(2.2D)), 170, 130, 240, a / 3, a / 3, a / 3);
		}
	}

	private static Vector3d arcPoint(Vector3d center, Vector3d facing, Vector3d side, Vector3d up,
			double s, double size) {
		double angle = s * 1.05D; // ~60 degrees each side
		// At s = plus or minus 1 a point sits about 0.226*size behind the centre, 0.867*size up or
		// down and 0.217*size to the side, so the arc bows back away from the facing.
		return center.func_178787_e(facing.func_186678_a(Math.cos(angle) * size * 0.45D - size * 0.45D))
				.func_178787_e(up.func_186678_a(Math.sin(angle) * size))
				.func_178787_e(side.func_186678_a(Math.sin(angle) * size * 0.25D));
	}

	// ===== 1: blown strands scattering downwind =====

	static void drawBlown(MatrixStack stack, IVertexBuilder ink, IVertexBuilder glow,
			TayuyaKitEntities.SoundEntity sound, Vector3d origin, float age, float alpha) {
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		// Seeding with the entity's seed repeats the same 14 strands every frame and in both
		// passes, as long as the nextDouble calls stay in the same count and order.
		Random random = new Random(sound.getSeed());
		Vector3d gust = StoryKitVisuals.facing(sound.getDirectionYaw());
		float t = MathHelper.func_76131_a(age / sound.getLifetime(), 0.0F, 1.0F);
		// Fades linearly over the lifetime; t is clamped, so past the lifetime nothing draws.
		int a = MathHelper.func_76125_a((int) (alpha * (1.0F - t) * 200.0F), 0, 255);
		if (a <= 1) return;
		for (int k = 0; k < 14; k++) {
			// each strand is a small arc of wisps, all swept downwind
			double start = random.nextDouble() * Math.PI * 2.0D;
			double span = 0.35D + random.nextDouble() * 0.5D;
			double r0 = 0.8D + random.nextDouble() * 2.6D;
			// Drift eases out: at t 0.5 a strand has covered 0.75 of its full 2 to 7 block flight.
			double fly = (2.0D + random.nextDouble() * 5.0D) * (1.0D - Math.pow(1.0D - t, 2.0D));
			double lift = 1.0D + random.nextDouble() * 1.2D + t * random.nextDouble() * 1.5D;
			double spin = (random.nextDouble() - 0.5D) * 3.0D * t;
			Vector3d base = new Vector3d(0.0D, lift, 0.0D).func_178787_e(gust.func_186678_a(fly));
			for (int i = 0; i < 6; i++) {
				double a0 = start + spin + span * i / 6.0D;
				double a1 = start + spin + span * (i + 1) / 6.0D;
				// Strand rings widen by 60% over the lifetime while their band thins to half
				// height.
				double r = r0 * (1.0D + t * 0.6D);
				Vector3d p0 = base.func_72441_c(Math.cos(a0) * r, 0.0D, Math.sin(a0) * r);
				Vector3d p1 = base.func_72441_c(Math.cos(a1) * r, 0.0D, Math.sin(a1) * r);
				double h = 0.07D * (1.0D - t * 0.5D);
				quad(ink, matrix, normal, p0.func_72441_c(0.0D, -h, 0.0D), p1.func_72441_c(0.0D, -h, 0.0D),
						p1.func_72441_c(0.0D, h, 0.0D), p0.func_72441_c(0.0D, h, 0.0D), 46, 22, 74, a, a, a / 2);
				// pale upper edge
				quad(glow, matrix, normal, p0.func_72441_c(0.0D, h, 0.0D), p1.func_72441_c(0.0D, h, 0.0D),
						p1.func_72441_c(0.0D, h * 2.2D, 0.0D), p0.func_72441_c(0.0D, h * 2.2D, 0.0D),
						200, 220, 255, a / 2, a / 2, 0);
			}
		}
	}

	// ===== helpers =====

	private static void quad(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
			Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, int r, int g, int b, int a0, int a1, int a2) {
		// p3 shares a2 with p2, so the quad's last edge has a single alpha; the ring and strand
		// bands use that edge to fade their top.
		vertex(builder, matrix, normal, p0, 0.0F, 0.0F, r, g, b, a0);
		vertex(builder, matrix, normal, p1, 1.0F, 0.0F, r, g, b, a1);
		vertex(builder, matrix, normal, p2, 1.0F, 1.0F, r, g, b, a2);
		vertex(builder, matrix, normal, p3, 0.0F, 1.0F, r, g, b, a2);
	}

	private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
			Vector3d pos, float u, float v, int r, int g, int b, int a) {
		// Every sound vertex gets full light and a fixed up normal, so the effects do not shade by
		// orientation.
		builder.func_227888_a_(matrix, (float) pos.field_72450_a, (float) pos.field_72448_b, (float) pos.field_72449_c)
				.func_225586_a_(r, g, b, MathHelper.func_76125_a(a, 0, 255)).func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normal, 0.0F, 1.0F, 0.0F).func_181675_d();
	}

	@OnlyIn(Dist.CLIENT)
	private static final class KitRenderTypes extends RenderType {
		private KitRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize,
				boolean delegate, boolean sorting, Runnable setup, Runnable clear) {
			super(name, format, drawMode, bufferSize, delegate, sorting, setup, clear);
		}

		/**
		 * The setup step switches blending to source alpha plus destination one, and the clear
		 * step restores the default blend.
		 */
		private static final RenderState.TransparencyState ADDITIVE =
				new RenderState.TransparencyState("iceeramen_tayuya_additive", () -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
							GlStateManager.DestFactor.ONE);
				}, () -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		/**
		 * Differs from translucent only in its ADDITIVE transparency state; both take the same
		 * format, mode 7, buffer size 8192 and other states.
		 */
		static RenderType additive(String name, ResourceLocation texture) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 8192, true, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(ADDITIVE).func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_)
							.func_228715_a_(field_228494_D_).func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_)
							.func_228728_a_(true));
		}

		static RenderType translucent(String name, ResourceLocation texture) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 8192, true, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(field_228515_g_).func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_)
							.func_228715_a_(field_228494_D_).func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_)
							.func_228728_a_(true));
		}
	}
}
