/*
 * Draws the Sai scroll-and-ink-lion technique on the client. A scroll held by a player is drawn in
 * third person by a player layer and in first person from the hand-render event, and both paths
 * find the scroll through findHeldScroll. ScrollRenderer draws scroll casts that no player owns,
 * and LionRenderer draws the lion projectiles once they are released or splattering. While the
 * scroll is held, lions still emerging from it are drawn by the scroll path instead. In first
 * person, sprites are placed in view space using the projection's focal scale and drawn with an
 * identity stack, and per-projectile view state lives in a weak map.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.jutsu.JutsuFirstPersonRenderBridge;
import net.mcreator.iceeramen.client.render.jutsu.SaiFirstPersonLionLayout;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkFlushVisualMath;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkRenderMath;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkRenderTypes;
import net.mcreator.iceeramen.client.render.jutsu.SaiInkSplatRenderer;
import net.mcreator.iceeramen.client.render.jutsu.SaiLionSpriteFrames;
import net.mcreator.iceeramen.client.render.jutsu.SaiLionViewState;
import net.mcreator.iceeramen.client.render.jutsu.SaiScrollLionArtwork;
import net.mcreator.iceeramen.systems.jutsu.SaiInkFlushEntity;
import net.mcreator.iceeramen.systems.jutsu.SaiInkLionProjectile;
import net.mcreator.iceeramen.systems.jutsu.SaiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.SaiScrollCastEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.CrossbowItem;
import net.minecraft.item.Items;
import net.minecraft.item.ShootableItem;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
public final class SaiJutsuEntityRenderer {
	/**
	 * Sprite atlases indexed by the view number that SaiLionViewState or SaiScrollLionArtwork
	 * returns; LION_ASPECTS and LION_RENDERS use the same index order, so the three arrays must
	 * change together.
	 */
	private static final ResourceLocation[] LION_VIEWS = {
			new ResourceLocation("iceeramen", "textures/jutsu/sai/lion_front_atlas.png"),
			new ResourceLocation("iceeramen", "textures/jutsu/sai/lion_quarter_atlas.png"),
			new ResourceLocation("iceeramen", "textures/jutsu/sai/lion_side_atlas.png"),
			new ResourceLocation("iceeramen", "textures/jutsu/sai/lion_rear_quarter_atlas.png")};
	private static final ResourceLocation LION_HEAD =
			new ResourceLocation("iceeramen", "textures/jutsu/sai/lion_head.png");
	/**
	 * Width-to-height ratio of each view atlas, used to derive a quad's half-width from its
	 * half-height; for example, half-height 1.1 in view 1 gives half-width 1.1 × 4/3 ≈ 1.47.
	 */
	private static final float[] LION_ASPECTS = {1.5F, 4.0F / 3.0F, 1.5F, 1.5F};
	private static final float HEAD_ASPECT = 1.2F;
	/**
	 * Half-height of a fully formed lion sprite; renderLionCutout multiplies it by the formed
	 * factor, so formed 0.22 gives 0.242.
	 */
	private static final float LION_HALF_HEIGHT = 1.1F;
	private static final ResourceLocation PAPER =
			new ResourceLocation("iceeramen", "textures/jutsu/dust_release_longcube_white.png");
	/**
	 * Paper, rollers and edge strips are vertex-coloured geometry drawn through this render type,
	 * and geometryQuad samples the texture at its centre (0.5, 0.5).
	 */
	private static final RenderType PAPER_RENDER = RenderType.func_228640_c_(PAPER);
	private static final RenderType[] LION_RENDERS = {SaiInkRenderTypes.cutout(LION_VIEWS[0]),
			SaiInkRenderTypes.cutout(LION_VIEWS[1]), SaiInkRenderTypes.cutout(LION_VIEWS[2]),
			SaiInkRenderTypes.cutout(LION_VIEWS[3])};
	private static final RenderType HEAD_RENDER = SaiInkRenderTypes.cutout(LION_HEAD);
	/**
	 * Ink ribbons, curls and wake discs reuse the paper texture at its centre texel and take their
	 * colour from the vertex colour, where 0 gives black and 255 gives white.
	 */
	private static final RenderType INK_RENDER = SaiInkRenderTypes.cutout(PAPER);
	/**
	 * The keys are weak, so the map does not keep removed projectiles alive; directionState
	 * creates an entry lazily the first time a lion is drawn.
	 */
	private static final Map<SaiInkLionProjectile, SaiLionViewState> LION_VIEW_STATES =
			new WeakHashMap<>();

	private SaiJutsuEntityRenderer() {}

	/**
	 * Registers both entity renderers when models are registered; this takes effect only if an
	 * instance of this class is put on an event bus.
	 */
	public static final class ModelRegisterHandler {
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(SaiJutsuEntities.SCROLL_CAST,
					ScrollRenderer::new);
			RenderingRegistry.registerEntityRenderingHandler(SaiJutsuEntities.INK_LION,
					LionRenderer::new);
		}
	}

	/**
	 * Returns the first living scroll cast whose owner id matches the owner and whose age at
	 * partial tick 0 still shows a scroll, searching the owner's bounding box grown by 12 blocks.
	 * It returns null for a null owner, a missing world, a server-side world or a dead owner. When
	 * several casts match, the order of the world query decides which one is returned.
	 */
	public static SaiScrollCastEntity findHeldScroll(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null || !owner.field_70170_p.field_72995_K
				|| !owner.func_70089_S())
			return null;
		for (SaiScrollCastEntity cast : owner.field_70170_p.func_175647_a(SaiScrollCastEntity.class,
				owner.func_174813_aQ().func_186662_g(12.0),
				candidate -> candidate.func_70089_S()
						&& candidate.getOwnerEntityId() == owner.func_145782_y()))
			if (SaiInkRenderMath.hasScroll(cast.getCastAge(0.0F)))
				return cast;
		return null;
	}

	/**
	 * Third-person layer that draws a held scroll and/or ink flush in the player's left hand.
	 */
	public static final class SaiScrollHeldPlayerLayer extends LayerRenderer<
			AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
		public SaiScrollHeldPlayerLayer(
				IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer) {
			super(renderer);
		}

		@Override
		public void func_225628_a_(MatrixStack stack, IRenderTypeBuffer buffer, int light,
				AbstractClientPlayerEntity player, float limbSwing, float limbSwingAmount, float partialTicks,
				float age, float yaw, float pitch) {
			// The first-person owner is skipped here because the hand-render handler draws that
			// view, and a fully crow-concealed player shows nothing in hand.
			if (player == null || player.func_175149_v() || player.func_82150_aj()
					|| CrowConcealmentClientState.isFullyConcealed(player)
					|| isFirstPersonOwner(player))
				return;
			SaiScrollCastEntity cast = findHeldScroll(player);
			SaiInkFlushEntity flush = SaiInkFlushRenderer.findHeldFlush(player);
			if (cast == null && flush == null)
				return;
			// Moves to the left arm's transform, then shifts and tilts the stack by 80 degrees so
			// the scroll lies across the hand; the pushed matrix entry is popped in finally even
			// if a draw throws.
			stack.func_227860_a_();
			try {
				func_215332_c().func_225599_a_(HandSide.LEFT, stack);
				stack.func_227861_a_(0.0D, 0.65D, -0.12D);
				stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-80.0F));
				if (cast != null)
					renderHeldScroll(cast, stack, buffer, partialTicks, light, false);
				if (flush != null)
					SaiInkFlushRenderer.renderHeld(flush, stack, buffer, partialTicks, light, false);
			} finally {
				stack.func_227865_b_();
			}
		}
	}

	/**
	 * Draws the held scroll or flush in the local player's own first-person hand pass.
	 */
	@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
	public static final class FirstPersonScrollRenderHandler {
		private FirstPersonScrollRenderHandler() {}

		/**
		 * Runs at lowest priority and never cancels the event.
		 */
		@SubscribeEvent(priority = EventPriority.LOWEST)
		public static void onRenderHand(RenderHandEvent event) {
			Minecraft minecraft = Minecraft.func_71410_x();
			// Draws nothing unless the local player and world exist and the camera is first
			// person, and also draws nothing while the bridge reports its patched first-person
			// path as active.
			if (minecraft.field_71439_g == null || minecraft.field_71441_e == null
					|| !isFirstPersonOwner(minecraft.field_71439_g)
					|| JutsuFirstPersonRenderBridge.isPatchedFirstPersonActive())
				return;
			if (CrowConcealmentClientState.isFullyConcealed(minecraft.field_71439_g))
				return;
			// The event fires once per hand, and this choice picks the single pass (main or off
			// hand) that draws the scroll, so it is never drawn twice in a frame. The inputs are:
			// whether an item is in use, whether the active hand is the off hand, whether the item
			// in use is shootable, whether the main hand is empty, and whether the off hand holds
			// a charged crossbow.
			boolean offHand = SaiInkFlushVisualMath.useOffHandPass(
					minecraft.field_71439_g.func_184587_cr(),
					minecraft.field_71439_g.func_184600_cs() == Hand.OFF_HAND,
					minecraft.field_71439_g.func_184607_cu().func_77973_b() instanceof ShootableItem,
					minecraft.field_71439_g.func_184614_ca().func_190926_b(),
					minecraft.field_71439_g.func_184592_cb().func_77973_b() == Items.field_222114_py
							&& CrossbowItem.func_220012_d(minecraft.field_71439_g.func_184592_cb()));
			if (event.getHand() != (offHand ? Hand.OFF_HAND : Hand.MAIN_HAND))
				return;
			SaiScrollCastEntity cast = findHeldScroll(minecraft.field_71439_g);
			SaiInkFlushEntity flush = SaiInkFlushRenderer.findHeldFlush(minecraft.field_71439_g);
			if (cast == null && flush == null)
				return;
			MatrixStack stack = event.getMatrixStack();
			stack.func_227860_a_();
			try {
				// Timing comes from the scroll when there is one, otherwise from the flush.
				float age = cast != null ? cast.getCastAge(event.getPartialTicks())
						: flush.getCastAge(event.getPartialTicks());
				// pull raises the scroll into view as the cast begins: with pull 0 the y offset is
				// -0.42 - 0.26 = -0.68, and with pull 1 it is -0.42.
				float pull = SaiInkRenderMath.smooth(age / 4.0F);
				stack.func_227861_a_(-0.52D, -0.42D - (1.0D - pull) * 0.26D, -0.9D);
				stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-24.0F));
				applyFirstPersonScrollOffset(stack);
				if (cast != null)
					renderHeldScroll(cast, stack, event.getBuffers(), event.getPartialTicks(),
							event.getLight(), true);
				if (flush != null)
					SaiInkFlushRenderer.renderHeld(flush, stack, event.getBuffers(),
							event.getPartialTicks(), event.getLight(), true);
			} finally {
				stack.func_227865_b_();
			}
		}
	}

	/**
	 * Shifts the stack by a fixed offset measured along the screen axes. If the current matrix
	 * cannot be inverted, the offset is applied unchanged in the stack's local axes.
	 */
	public static void applyFirstPersonScrollOffset(MatrixStack stack) {
		// The offset is given in view space; map it back through the current transform
		// so the translation happens along the screen axes.
		Vector4f offset = new Vector4f(-0.20F, 0.12F, -0.06F, 0.0F);
		// Inversion works on a copy, so the stack's own matrix is not changed; w = 0 makes the
		// offset a direction, so the matrix's translation does not affect it.
		Matrix4f inverse = stack.func_227866_c_().func_227870_a_().func_226601_d_();
		if (inverse.func_226600_c_())
			offset.func_229372_a_(inverse);
		stack.func_227861_a_(offset.func_195910_a(), offset.func_195913_b(),
				offset.func_195914_c());
	}

	/**
	 * Draws the scroll at the current stack origin: curved paper, two rollers, four lion drawings
	 * and, late in the cast, the emerging lions. It draws nothing once hasScroll is false for the
	 * cast age. The same routine serves the player layer, the hand pass and ScrollRenderer, and
	 * only the firstPerson flag changes scale and the emergence path.
	 */
	public static void renderHeldScroll(SaiScrollCastEntity cast, MatrixStack stack,
			IRenderTypeBuffer buffer, float partialTicks, int light, boolean firstPerson) {
		float age = cast.getCastAge(partialTicks);
		if (!SaiInkRenderMath.hasScroll(age))
			return;
		// Overall size factor, applied as a uniform scale to everything drawn below.
		float remaining = SaiInkRenderMath.scrollScale(age);
		// The paper widens as the scroll unrolls.
		float width = 0.075F + SaiInkRenderMath.opening(age) * 0.98F;
		stack.func_227860_a_();
		try {
			// The first-person copy is drawn at 80% of the third-person size.
			float scale = remaining * (firstPerson ? 0.80F : 1.0F);
			stack.func_227862_a_(scale, scale, scale);
			float height = 0.52F;
			IVertexBuilder paper = buffer.getBuffer(PAPER_RENDER);
			float open = SaiInkRenderMath.opening(age);
			renderCurvedPaper(stack, paper, width, height, open, light);
			// Rollers sit at both paper edges and spin in opposite directions, by 0.22 radians per
			// tick of cast age.
			roller(stack, paper, 0.0F, height, age * 0.22F, light);
			roller(stack, paper, width, height, -age * 0.22F, light);
			// Each drawing is drawn twice, at z -0.010 and +0.010. The paper's front and back
			// faces sit at depth +0.006 and -0.006, so the art lies just outside both faces and
			// shows from either side without depth fighting.
			for (int lion = 0; lion < 4; ++lion) {
				IVertexBuilder artwork =
						buffer.getBuffer(LION_RENDERS[SaiScrollLionArtwork.view(lion)]);
				renderScrollLionArtwork(stack, artwork, lion, width, height, open, -0.010F,
						light);
				renderScrollLionArtwork(stack, artwork, lion, width, height, open, 0.010F,
						light);
			}
			if (SaiInkRenderMath.hasHeldLions(age))
				renderEmergence(cast, stack, buffer, age, width, light, firstPerson);
		} finally {
			stack.func_227865_b_();
		}
	}

	/**
	 * Draws only the paper and rollers, with no lion art or emergence, using the same paper
	 * geometry as renderHeldScroll.
	 */
	public static void renderPlainScroll(MatrixStack stack, IRenderTypeBuffer buffer, float width,
			float height, float open, float rollerAngle, int light) {
		IVertexBuilder paper = buffer.getBuffer(PAPER_RENDER);
		renderCurvedPaper(stack, paper, width, height, open, light);
		roller(stack, paper, 0.0F, height, rollerAngle, light);
		roller(stack, paper, width, height, -rollerAngle, light);
	}

	/**
	 * Third-person emergence. For each of the four lions it draws an ink ribbon from a point on
	 * the paper to an end point, then either a head quad or the lion sprite at that end. Lions
	 * whose projectile is splattering or removed are skipped.
	 */
	private static void renderEmergence(SaiScrollCastEntity cast, MatrixStack stack,
			IRenderTypeBuffer buffer, float age, float width, int light, boolean firstPerson) {
		if (firstPerson) {
			renderFirstPersonEmergence(cast, stack, buffer, age, width, light);
			return;
		}
		// The floor of 0.035 keeps the ribbon and head from collapsing to nothing at the start of
		// emergence.
		float emerge = Math.max(0.035F, SaiInkRenderMath.emergence(age));
		for (int lion = 0; lion < 4; ++lion) {
			float paperX = SaiScrollLionArtwork.emergenceX(lion, width);
			// across is the x position normalised to 0..1 of the paper width. paperY / 0.26
			// normalises y to the paper's half-height (0.52 / 2), matching what paperDepth
			// expects. The start point sits 0.013 behind the curved surface.
			float across = paperX / width;
			float paperY = SaiScrollLionArtwork.centerY(lion);
			Vector3d start =
					new Vector3d(paperX, paperY,
							SaiInkRenderMath.paperDepth(across, paperY / 0.26F,
									SaiInkRenderMath.opening(age)) - 0.013D);
			// firstPerson is false on this path, so the spread is (lion - 1.5) × 0.48, giving
			// -0.72, -0.24, 0.24 and 0.72 for lions 0 to 3.
			double fan = (lion - 1.5D) * (firstPerson ? 0.29D : 0.48D);
			// Odd lions rise higher (0.87 against 0.60) and later lions reach further back. For
			// example, lion 2 at emerge 1 ends 0.60 up and 0.81 back.
			Vector3d end = start.func_72441_c(fan * emerge,
					(0.60D + (lion % 2) * 0.27D) * emerge, -(0.55D + lion * 0.13D) * emerge);
			SaiInkLionProjectile projectile = findEmergingLion(cast, lion);
			if (projectile != null && (projectile.isSplattering() || projectile.field_70128_L))
				continue;
			// When the projectile exists, the end point is pulled toward its interpolated world
			// position mapped into this stack's space, scaled by emerge, so at emerge 1 the ribbon
			// ends exactly on the flying lion. If that mapping fails (non-invertible matrix), the
			// scripted end point is kept.
			if (projectile != null) {
				Vector3d worldPoint = new Vector3d(
						MathHelper.func_219803_d(
								Minecraft.func_71410_x().func_184121_ak(),
								projectile.field_70142_S, projectile.func_226277_ct_()),
						MathHelper.func_219803_d(Minecraft.func_71410_x().func_184121_ak(),
								projectile.field_70137_T, projectile.func_226278_cu_()),
						MathHelper.func_219803_d(Minecraft.func_71410_x().func_184121_ak(),
								projectile.field_70136_U, projectile.func_226281_cx_()));
				Vector3d localEndpoint = worldPointInLocalSpace(stack, worldPoint);
				if (localEndpoint != null)
					end = start.func_178787_e(localEndpoint.func_178788_d(start)
							.func_186678_a(emerge));
			}
			// Control point of the quadratic Bézier: it fans 1.2× wider than the end and dips
			// slightly, giving the ribbon its arc.
			Vector3d control = start.func_72441_c(fan * 1.20D * emerge,
					-0.12D * emerge, -(0.50D + lion * 0.09D) * emerge);
			renderInkRibbon(stack, buffer, light, start, control, end, emerge, lion);
			// Below cast age 11 only a head is shown, growing from 0.085 toward 0.325. After that
			// the full sprite is shown, with formed 0.22 + 0.78 × smooth((age - 10) / 4); at age
			// 14 the argument reaches 1.
			if (age < 11.0F) {
				float headSize = 0.085F + emerge * 0.240F;
				cameraQuad(stack, buffer.getBuffer(HEAD_RENDER), end, headSize * HEAD_ASPECT,
						headSize, 0.0F, 255, light);
			} else {
				float formed = SaiInkRenderMath.smooth((age - 10.0F) / 4.0F);
				// Passing age - 14 as the animation age starts the running frames at cast age 14.
				renderLionCutout(projectile, cast.getOwnerLiving(), stack, buffer, end,
						0.22F + formed * 0.78F, age - 14.0F, lion, light);
			}
		}
	}

	/**
	 * First-person emergence. Start points are taken from the hand stack into view space, then
	 * placed by SaiFirstPersonLionLayout and drawn with an identity stack. This keeps the lions
	 * positioned on screen rather than following the hand transform.
	 */
	private static void renderFirstPersonEmergence(SaiScrollCastEntity cast,
			MatrixStack handStack, IRenderTypeBuffer buffer, float age, float width,
			int light) {
		// A new stack is the identity, so points given to it are already in view coordinates.
		MatrixStack viewStack = new MatrixStack();
		// false selects the hand-pass projection, matching the space that the hand stack's points
		// land in.
		Vector3d focal = projectionFocal(false);
		float emerge = Math.max(0.035F, SaiInkRenderMath.emergence(age));
		for (int index = 0; index < 4; ++index) {
			SaiInkLionProjectile lion = findEmergingLion(cast, index);
			if (lion != null && (lion.isSplattering() || lion.field_70128_L))
				continue;
			float paperX = SaiScrollLionArtwork.emergenceX(index, width);
			float across = paperX / width;
			float paperY = SaiScrollLionArtwork.centerY(index);
			Vector3d start = viewPoint(handStack,
					new Vector3d(paperX, paperY, SaiInkRenderMath.paperDepth(across,
							paperY / 0.26F, SaiInkRenderMath.opening(age)) - 0.013D));
			int view = directionView(lion, cast.getOwnerLiving());
			// The aspect follows what will be drawn: the head ratio before age 11, the sprite's
			// bounding aspect for the chosen view after that.
			double aspect = age < 11.0F ? HEAD_ASPECT
					: SaiLionSpriteFrames.boundingAspect(view, LION_ASPECTS[view]);
			SaiFirstPersonLionLayout.Placement placement =
					SaiFirstPersonLionLayout.emerging(index, age, start, focal.field_72450_a,
							focal.field_72448_b, aspect);
			// The control point sits 58% of the way from start to centre, then is lowered below
			// the lower of the two by 0.12 × emerge so the ribbon sags. For example, start y -0.3,
			// centre y 0.1 and emerge 1 give control y -0.42.
			Vector3d control = start.func_178787_e(placement.center.func_178788_d(start)
					.func_186678_a(0.58D));
			control = new Vector3d(control.field_72450_a,
					Math.min(start.field_72448_b, placement.center.field_72448_b)
							- 0.12D * emerge,
					control.field_72449_c);
			// The ribbon is drawn only when the layout allows all three points; it is 40% thinner
			// than in third person.
			if (SaiFirstPersonLionLayout.canDrawRibbon(start, control, placement.center))
				renderInkRibbon(viewStack, buffer, light, start, control, placement.center,
						emerge * 0.60F, index);
			if (age < 11.0F)
				cameraQuad(viewStack, buffer.getBuffer(HEAD_RENDER), placement.center,
						placement.halfHeight * HEAD_ASPECT,
						placement.halfHeight, 0.0F, 255, light);
			else
				renderDirectionalLion(lion, cast.getOwnerLiving(), viewStack, buffer,
						placement.center,
						(float) (placement.halfHeight
								/ SaiLionSpriteFrames.verticalExtent(view)),
						age - 14.0F, index, light);
		}
	}

	/**
	 * Transforms a local point (w = 1, so translation applies) by the current pose matrix, giving
	 * its position in the stack's root space.
	 */
	private static Vector3d viewPoint(MatrixStack stack, Vector3d localPoint) {
		Vector4f point = new Vector4f(
				(float) localPoint.field_72450_a, (float) localPoint.field_72448_b,
				(float) localPoint.field_72449_c, 1.0F);
		point.func_229372_a_(stack.func_227866_c_().func_227870_a_());
		return new Vector3d(point.func_195910_a(), point.func_195913_b(),
				point.func_195914_c());
	}

	/**
	 * Returns the projection matrix's x and y scale factors (the diagonal terms, as absolute
	 * values), found by transforming unit x and y directions. These are what the first-person
	 * layout uses to convert between view space and screen placement.
	 */
	private static Vector3d projectionFocal(boolean worldProjection) {
		Minecraft minecraft = Minecraft.func_71410_x();
		Matrix4f projection = minecraft.field_71460_t.func_228382_a_(
				minecraft.field_71460_t.func_215316_n(), minecraft.func_184121_ak(),
				worldProjection);
		Vector4f x = new Vector4f(1.0F, 0.0F, 0.0F, 0.0F);
		Vector4f y = new Vector4f(0.0F, 1.0F, 0.0F, 0.0F);
		x.func_229372_a_(projection);
		y.func_229372_a_(projection);
		return new Vector3d(Math.abs(x.func_195910_a()), Math.abs(y.func_195913_b()), 0.0D);
	}

	/**
	 * Returns the first live lion within 6 blocks of the cast that carries this cast's id and the
	 * given index, or null if there is none.
	 */
	private static SaiInkLionProjectile findEmergingLion(SaiScrollCastEntity cast, int index) {
		for (SaiInkLionProjectile lion : cast.field_70170_p.func_175647_a(
				SaiInkLionProjectile.class, cast.func_174813_aQ().func_186662_g(6.0),
				entity -> entity.func_70089_S()
						&& entity.getScrollEntityId() == cast.func_145782_y()
						&& entity.getLionIndex() == index))
			return lion;
		return null;
	}

	/**
	 * Maps a world point into this stack's local space. It subtracts the camera position, rotates
	 * the result into view space using the camera's rotation, then applies the inverse pose
	 * matrix. It returns null when that matrix cannot be inverted.
	 */
	private static Vector3d worldPointInLocalSpace(MatrixStack stack, Vector3d worldPoint) {
		Minecraft minecraft = Minecraft.func_71410_x();
		Vector3d cameraDelta =
				worldPoint.func_178788_d(minecraft.func_175598_ae().field_217783_c.func_216785_c());
		Vector3d viewPoint = SaiFirstPersonLionLayout.worldOffsetToView(cameraDelta,
				minecraft.func_175598_ae().func_229098_b_());
		Vector4f point = new Vector4f((float) viewPoint.field_72450_a,
				(float) viewPoint.field_72448_b, (float) viewPoint.field_72449_c, 1.0F);
		Matrix4f inverse = stack.func_227866_c_().func_227870_a_().func_226601_d_();
		if (!inverse.func_226600_c_())
			return null;
		point.func_229372_a_(inverse);
		return new Vector3d(point.func_195910_a(), point.func_195913_b(), point.func_195914_c());
	}

	/**
	 * Renderer for scroll cast entities; it is registered in ModelRegisterHandler and casts no
	 * shadow.
	 */
	public static final class ScrollRenderer extends EntityRenderer<SaiScrollCastEntity> {
		public ScrollRenderer(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(SaiScrollCastEntity cast, float yaw, float partialTicks,
				MatrixStack stack, IRenderTypeBuffer buffer, int light) {
			// Casts owned by a client player are drawn by the held-scroll layer or hand pass, so
			// drawing them here as well would duplicate the scroll.
			if (cast.getOwnerLiving() instanceof AbstractClientPlayerEntity)
				return;
			stack.func_227860_a_();
			try {
				// Turns the scroll to face the camera, then shifts it 0.4 to the left before
				// drawing it at full third-person scale.
				stack.func_227863_a_(field_76990_c.func_229098_b_());
				stack.func_227861_a_(-0.4D, 0.0D, 0.0D);
				renderHeldScroll(cast, stack, buffer, partialTicks, light, false);
			} finally {
				stack.func_227865_b_();
			}
		}

		/**
		 * The returned texture is not used for drawing, since the scroll selects its own render
		 * types.
		 */
		@Override
		public ResourceLocation func_110775_a(SaiScrollCastEntity cast) {
			return PAPER;
		}
	}

	/**
	 * Renderer for lion projectiles, covering the splat, the emerging head and the galloping
	 * sprite with its ink wake.
	 */
	public static final class LionRenderer extends EntityRenderer<SaiInkLionProjectile> {
		public LionRenderer(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(SaiInkLionProjectile lion, float yaw, float partialTicks,
				MatrixStack stack, IRenderTypeBuffer buffer, int light) {
			// Nothing is drawn for the first 8 ticks of cast age.
			if (lion.getCastAge(partialTicks) < 8.0F)
				return;
			if (lion.isSplattering()) {
				if (isFirstPersonOwner(lion.getOwnerLiving()) && !lion.isInkGrounded()) {
					Vector3d focal = projectionFocal(true);
					// Skip the splat while its view-space center can't be drawn, and shrink it
					// by depth so it doesn't fill the screen when close to the camera.
					Vector3d center = viewPoint(stack, Vector3d.field_186680_a);
					if (!SaiFirstPersonLionLayout.canDrawRibbon(center, center, center))
						return;
					// Worked example: with focal y 1.73, a splat 10 units ahead (z = -10) gets
					// scale 0.16 × 10 / (1.73 × 1.35) ≈ 0.69, and one at 5 units gets about 0.34.
					// The scale is capped at 1 for distant splats.
					float scale = (float) Math.min(1.0D, 0.16D * -center.field_72449_c
							/ (focal.field_72448_b * 1.35D));
					stack.func_227860_a_();
					try {
						stack.func_227862_a_(scale, scale, scale);
						SaiInkSplatRenderer.render(lion, stack, buffer, partialTicks, light);
					} finally {
						stack.func_227865_b_();
					}
				} else {
					SaiInkSplatRenderer.render(lion, stack, buffer, partialTicks, light);
				}
				return;
			}
			// While the owner still holds the scroll, an emerging lion is drawn by the scroll's
			// emergence path, so it is skipped here.
			if (lion.isEmerging()
					&& findHeldScroll(lion.getOwnerLiving()) != null)
				return;
			float age = lion.getFlightAge(partialTicks);
			float formed =
					lion.isEmerging() ? SaiInkRenderMath.emergence(lion.getCastAge(partialTicks))
							: 1.0F;
			// Head-only phase: in first person it is placed in view space and drawn with an
			// identity stack, otherwise it is drawn at the entity origin.
			if (lion.isEmerging() && lion.getCastAge(partialTicks) < 11.0F) {
				float headSize = 0.085F + formed * 0.240F;
				if (isFirstPersonOwner(lion.getOwnerLiving())) {
					Vector3d focal = projectionFocal(true);
					SaiFirstPersonLionLayout.Placement placement =
							SaiFirstPersonLionLayout.emerging(lion.getLionIndex(),
									lion.getCastAge(partialTicks),
									viewPoint(stack, Vector3d.field_186680_a), focal.field_72450_a,
									focal.field_72448_b, HEAD_ASPECT);
					cameraQuad(new MatrixStack(), buffer.getBuffer(HEAD_RENDER), placement.center,
							placement.halfHeight * HEAD_ASPECT,
							placement.halfHeight, 0.0F, 255, light);
				} else
					cameraQuad(stack, buffer.getBuffer(HEAD_RENDER), Vector3d.field_186680_a,
							headSize * HEAD_ASPECT, headSize, 0.0F, 255, light);
				return;
			}
			// The gallop phase drives a small vertical bob of up to ±0.025.
			float gallop = SaiInkRenderMath.gallopPhase(age, lion.getLionIndex());
			renderLionCutout(lion, lion.getOwnerLiving(), stack, buffer,
					new Vector3d(0.0D, MathHelper.func_76126_a(gallop * 2.0F) * 0.025D, 0.0D),
					lion.isEmerging()
							? 0.22F + SaiInkRenderMath.smooth(
									(lion.getCastAge(partialTicks) - 10.0F) / 4.0F) * 0.78F
							: 1.0F,
					age, lion.getLionIndex(), light);
			// The ink wake appears only on released lions. For the first-person owner it also
			// requires the lion to be more than 6 blocks away (squared distance 36).
			if (!lion.isEmerging()
					&& (!isFirstPersonOwner(lion.getOwnerLiving())
							|| lion.func_70068_e(lion.getOwnerLiving()) > 36.0D))
				renderInkWake(lion, stack, buffer, age, light);
		}

		@Override
		public ResourceLocation func_110775_a(SaiInkLionProjectile lion) {
			return LION_VIEWS[0];
		}
	}

	/**
	 * Draws the lion sprite with a given growth factor. For the first-person owner it re-places
	 * the sprite in view space, draws it with an identity stack, and draws nothing when the
	 * placement is not visible. Otherwise it draws directly at center in the given stack.
	 */
	private static void renderLionCutout(SaiInkLionProjectile lion, LivingEntity owner,
			MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center, float formed, float age,
			int lionIndex, int light) {
		float halfHeight = LION_HALF_HEIGHT * formed;
		if (isFirstPersonOwner(owner)) {
			Vector3d focal = projectionFocal(true);
			int view = directionView(lion, owner);
			double verticalExtent = SaiLionSpriteFrames.verticalExtent(view);
			// The released layout takes the sprite's visible half-height (halfHeight ×
			// verticalExtent) and the current cast age to decide where the lion sits on screen.
			SaiFirstPersonLionLayout.Placement placement =
					SaiFirstPersonLionLayout.released(lionIndex,
							lion.getCastAge(Minecraft.func_71410_x().func_184121_ak()),
							viewPoint(stack, center), halfHeight * verticalExtent,
							focal.field_72450_a, focal.field_72448_b,
							SaiLionSpriteFrames.boundingAspect(view, LION_ASPECTS[view]));
			if (placement.visible)
				renderDirectionalLion(lion, owner, new MatrixStack(), buffer, placement.center,
						(float) (placement.halfHeight / verticalExtent), age, lionIndex,
						light);
			return;
		}
		renderDirectionalLion(lion, owner, stack, buffer, center, halfHeight, age, lionIndex,
				light);
	}

	/**
	 * View index only, taken from the same per-lion state that renderDirectionalLion uses.
	 */
	private static int directionView(SaiInkLionProjectile lion, LivingEntity owner) {
		return directionState(lion, owner).view();
	}

	/**
	 * Works out which sprite view faces the camera. The facing is the owner's look vector while
	 * the lion is null or emerging, otherwise its interpolated yaw heading, with +z as the
	 * fallback when there is no owner. It then updates the lion's stored state using only the
	 * horizontal x and z parts of the facing and of the vector from lion to camera. A null lion
	 * gets a throwaway state, so nothing carries over between frames for it.
	 */
	private static SaiLionViewState directionState(SaiInkLionProjectile lion, LivingEntity owner) {
		float partial = Minecraft.func_71410_x().func_184121_ak();
		Vector3d forward = (lion == null || lion.isEmerging())
				? owner == null ? new Vector3d(0.0D, 0.0D, 1.0D) : owner.func_70040_Z()
				: SaiLionViewState.interpolatedHeading(lion.field_70126_B, lion.field_70177_z, partial);
		Vector3d position = lion == null
				? (owner == null ? Vector3d.field_186680_a : owner.func_213303_ch())
				: new Vector3d(
						MathHelper.func_219803_d(partial, lion.field_70142_S,
								lion.func_226277_ct_()),
						MathHelper.func_219803_d(partial, lion.field_70137_T,
								lion.func_226278_cu_()),
						MathHelper.func_219803_d(partial, lion.field_70136_U,
								lion.func_226281_cx_()));
		Vector3d camera = Minecraft.func_71410_x().func_175598_ae().field_217783_c.func_216785_c()
				.func_178788_d(position);
		SaiLionViewState state = lion == null ? new SaiLionViewState()
				: LION_VIEW_STATES.computeIfAbsent(lion, ignored -> new SaiLionViewState());
		return state.update(forward.field_72450_a, forward.field_72449_c, camera.field_72450_a,
				camera.field_72449_c);
	}

	/**
	 * Draws one animation frame from the chosen view atlas. Mirroring swaps u0 and u1. The quad
	 * centre is shifted by the frame's own centre offset along the camera axes, so the body stays
	 * in place as frames change.
	 */
	private static void renderDirectionalLion(SaiInkLionProjectile lion, LivingEntity owner,
			MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center, float halfHeight,
			float age, int lionIndex, int light) {
		SaiLionViewState selection = directionState(lion, owner);
		int view = selection.view();
		boolean mirror = selection.mirrored();
		int frame = SaiInkRenderMath.runningFrame(age, lionIndex);
		float u0 = SaiInkRenderMath.frameU0(frame);
		float u1 = SaiInkRenderMath.frameU1(frame);
		Vector3d[] axes = cameraAxes(stack);
		center = center.func_178787_e(axes[0].func_186678_a(
						SaiLionSpriteFrames.centerX(view, frame, mirror) * halfHeight
								* LION_ASPECTS[view]))
				.func_178787_e(axes[1].func_186678_a(
						SaiLionSpriteFrames.centerY(view, frame) * halfHeight));
		cameraQuadUv(stack, buffer.getBuffer(LION_RENDERS[view]), center,
				halfHeight * LION_ASPECTS[view], halfHeight, 0.0F, 255, light,
				mirror ? u1 : u0, SaiInkRenderMath.frameV0(frame),
				mirror ? u0 : u1, SaiInkRenderMath.frameV1(frame));
	}

	/**
	 * Approximates a quadratic Bézier with 18 segments whose half-width grows from 0.015 to 0.135,
	 * times formed. Each segment gets a black band plus a white band at 79% width, lifted 0.003
	 * along right × up so it layers over the black. At segments 4, 8, 12 and 16 it adds a 16-step
	 * spiral curl that turns 3.5π radians, with its radius growing to 0.62 of the width and its
	 * phase offset by the lion index.
	 */
	private static void renderInkRibbon(MatrixStack stack, IRenderTypeBuffer buffer, int light,
			Vector3d start, Vector3d control, Vector3d end, float formed, int lionIndex) {
		IVertexBuilder ink = buffer.getBuffer(INK_RENDER);
		Vector3d[] axes = cameraAxes(stack);
		Vector3d near = axes[0].func_72431_c(axes[1]).func_72432_b().func_186678_a(0.003D);
		Vector3d previous = start;
		for (int segment = 1; segment <= 18; ++segment) {
			double t = segment / 18.0D;
			double inverse = 1.0D - t;
			Vector3d point = start.func_186678_a(inverse * inverse)
					.func_178787_e(control.func_186678_a(2.0D * inverse * t))
					.func_178787_e(end.func_186678_a(t * t));
			float width = (0.015F + (float) t * 0.120F) * formed;
			cameraRibbon(stack, ink, previous, point, width, 0, light);
			cameraRibbon(stack, ink, previous.func_178787_e(near), point.func_178787_e(near),
					width * 0.79F, 255, light);
			if (segment % 4 == 0) {
				Vector3d center = point.func_178787_e(near.func_186678_a(3.0D));
				Vector3d curlStart = center;
				for (int curl = 1; curl <= 16; ++curl) {
					double p = curl / 16.0D;
					double angle = p * Math.PI * 3.5D + lionIndex;
					Vector3d curlEnd = center
							.func_178787_e(axes[0].func_186678_a(Math.cos(angle) * width * p * 0.62D))
							.func_178787_e(axes[1].func_186678_a(Math.sin(angle) * width * p * 0.62D));
					cameraRibbon(stack, ink, curlStart, curlEnd, 0.004F, 0, light);
					curlStart = curlEnd;
				}
			}
			previous = point;
		}
	}

	/**
	 * Returns the camera's right and up directions in this stack's local space, both normalised,
	 * by applying the inverse pose matrix to view-space x and y. If the matrix cannot be inverted,
	 * the plain x and y axes are returned.
	 */
	private static Vector3d[] cameraAxes(MatrixStack stack) {
		Matrix4f inverse = stack.func_227866_c_().func_227870_a_().func_226601_d_();
		Vector4f right = new Vector4f(1.0F, 0.0F, 0.0F, 0.0F);
		Vector4f up = new Vector4f(0.0F, 1.0F, 0.0F, 0.0F);
		if (inverse.func_226600_c_()) {
			right.func_229372_a_(inverse);
			up.func_229372_a_(inverse);
		}
		return new Vector3d[] {
				new Vector3d(right.func_195910_a(), right.func_195913_b(), right.func_195914_c())
						.func_72432_b(),
				new Vector3d(up.func_195910_a(), up.func_195913_b(), up.func_195914_c())
						.func_72432_b()};
	}

	private static void cameraQuad(MatrixStack stack, IVertexBuilder builder, Vector3d center,
			float halfWidth, float halfHeight, float rotation, int alpha, int light) {
		cameraQuadUv(stack, builder, center, halfWidth, halfHeight, rotation, alpha, light,
				0.0F, 0.0F, 1.0F, 1.0F);
	}

	/**
	 * Billboard quad spanning ±halfWidth by ±halfHeight around center in the camera plane,
	 * optionally turned by rotation degrees. The bottom vertices take v1 and the top take v0, so
	 * textures appear upright.
	 */
	private static void cameraQuadUv(MatrixStack stack, IVertexBuilder builder, Vector3d center,
			float halfWidth, float halfHeight, float rotation, int alpha, int light,
			float u0, float v0, float u1, float v1) {
		Vector3d[] axes = cameraAxes(stack);
		double angle = Math.toRadians(rotation);
		Vector3d right = axes[0].func_186678_a(Math.cos(angle))
						.func_178787_e(axes[1].func_186678_a(Math.sin(angle)))
						.func_186678_a(halfWidth);
		Vector3d up = axes[1].func_186678_a(Math.cos(angle))
						.func_178788_d(axes[0].func_186678_a(Math.sin(angle)))
						.func_186678_a(halfHeight);
		quad(stack, builder, center.func_178788_d(right).func_178788_d(up),
				center.func_178787_e(right).func_178788_d(up),
				center.func_178787_e(right).func_178787_e(up),
				center.func_178788_d(right).func_178787_e(up), u0, v1, u1, v0, 255, 255, 255,
				alpha, light);
	}

	/**
	 * Screen-facing strip: side is the camera's right axis with its component along the segment
	 * removed. When the segment runs almost parallel to right (squared length below 1e-5), the up
	 * axis is used instead. monochrome sets grey level, 0 for black and 255 for white.
	 */
	private static void cameraRibbon(MatrixStack stack, IVertexBuilder builder, Vector3d start,
			Vector3d end, float halfWidth, int monochrome, int light) {
		Vector3d direction = end.func_178788_d(start).func_72432_b();
		Vector3d[] axes = cameraAxes(stack);
		Vector3d side =
				axes[0].func_178788_d(direction.func_186678_a(axes[0].func_72430_b(direction)));
		if (side.func_189985_c() < 1.0e-5D)
			side = axes[1]
					.func_178788_d(direction.func_186678_a(axes[1].func_72430_b(direction)));
		side = side.func_72432_b().func_186678_a(halfWidth);
		quad(stack, builder, start.func_178788_d(side), end.func_178788_d(side),
				end.func_178787_e(side), start.func_178787_e(side), 0.5F, 0.5F, 0.5F, 0.5F,
				monochrome, monochrome, monochrome, 255, light);
	}

	/**
	 * Ragged ink blob made of sides triangles, each a quad with the centre repeated. Each rim
	 * point's radius varies between 78% and 100% through a sine of side and seed. The blob is
	 * skipped when either radius is below 0.0001 or alpha is not positive.
	 */
	private static void inkDisc(MatrixStack stack, IVertexBuilder builder, Vector3d center,
			float radiusX, float radiusY, int sides, int seed, int alpha, int light) {
		if (radiusX < 0.0001F || radiusY < 0.0001F || alpha <= 0) return;
		Vector3d[] axes = cameraAxes(stack);
		for (int side = 0; side < sides; ++side) {
			double a = side * Math.PI * 2.0D / sides;
			double b = (side + 1) * Math.PI * 2.0D / sides;
			double roughA = 0.78D + Math.abs(Math.sin(side * 37.0D + seed)) * 0.22D;
			double roughB = 0.78D + Math.abs(Math.sin((side + 1) * 37.0D + seed)) * 0.22D;
			Vector3d pointA = center
					.func_178787_e(axes[0].func_186678_a(Math.cos(a) * radiusX * roughA))
					.func_178787_e(axes[1].func_186678_a(Math.sin(a) * radiusY * roughA));
			Vector3d pointB = center
					.func_178787_e(axes[0].func_186678_a(Math.cos(b) * radiusX * roughB))
					.func_178787_e(axes[1].func_186678_a(Math.sin(b) * radiusY * roughB));
			quad(stack, builder, center, pointA, pointB, center, 0.5F, 0.5F, 0.5F, 0.5F, 0, 0, 0,
					alpha, light);
		}
	}

	/**
	 * Five drops trail behind the lion's motion, spaced 0.2 apart in a cycle that advances 0.17
	 * per tick. Worked example: at age 10, drop 0 has progress 0.7, sits 1.17 back and 0.53 down,
	 * and has radius 0.0105 and alpha 49. Drops shrink and fade to zero as progress reaches 1.
	 */
	private static void renderInkWake(SaiInkLionProjectile lion, MatrixStack stack,
			IRenderTypeBuffer buffer, float age, int light) {
		Vector3d backwards = lion.getReplicatedMotion().func_72432_b().func_186678_a(-1.0D);
		for (int drop = 0; drop < 5; ++drop) {
			float progress = (age * 0.17F + drop * 0.20F) % 1.0F;
			Vector3d center = backwards.func_186678_a(0.4D + progress * 1.1D)
					.func_72441_c(
							MathHelper.func_76126_a(drop * 8.1F + lion.getVisualSeed())
									* progress * 0.12D,
							-0.37D - progress * 0.23D, 0.0D);
			float radius = 0.035F * (1.0F - progress);
			inkDisc(stack, buffer.getBuffer(INK_RENDER), center, radius, radius * 0.58F, 8, drop,
					(int) ((1.0F - progress) * 165.0F), light);
		}
	}

	/**
	 * Builds the paper as 18 columns by 6 bands. The band edges at ±0.9 form thin red trim bands
	 * at top and bottom. The front face sits at +0.006 and the back face at -0.006 from the curved
	 * surface, with the back's winding reversed so it faces outward. Edge strips close the
	 * thickness along the top, bottom, left and right borders.
	 */
	private static void renderCurvedPaper(MatrixStack stack, IVertexBuilder builder, float width,
			float height, float open, int light) {
		float[] rows = {-1.0F, -0.90F, -0.50F, 0.0F, 0.50F, 0.90F, 1.0F};
		for (int column = 0; column < 18; ++column) {
			float u0 = column / 18.0F;
			float u1 = (column + 1) / 18.0F;
			for (int row = 0; row < rows.length - 1; ++row) {
				float v0 = rows[row], v1 = rows[row + 1];
				Vector3d p0 = paperPoint(u0 * width, v0 * height * 0.5F, width, height, open, 0.006F);
				Vector3d p1 = paperPoint(u1 * width, v0 * height * 0.5F, width, height, open, 0.006F);
				Vector3d p2 = paperPoint(u1 * width, v1 * height * 0.5F, width, height, open, 0.006F);
				Vector3d p3 = paperPoint(u0 * width, v1 * height * 0.5F, width, height, open, 0.006F);
				Vector3d b0 = p0.func_72441_c(0, 0, -0.012D), b1 = p1.func_72441_c(0, 0, -0.012D);
				Vector3d b2 = p2.func_72441_c(0, 0, -0.012D), b3 = p3.func_72441_c(0, 0, -0.012D);
				boolean trim = row == 0 || row == rows.length - 2;
				geometryQuad(stack, builder, p0, p1, p2, p3, trim ? 145 : 247, trim ? 29 : 241, trim ? 26 : 222,
						light);
				geometryQuad(stack, builder, b3, b2, b1, b0, trim ? 145 : 239, trim ? 29 : 231, trim ? 26 : 209,
						light);
				if (row == 0)
					geometryQuad(stack, builder, p0, b0, b1, p1, 115, 26, 22, light);
				if (row == rows.length - 2)
					geometryQuad(stack, builder, p3, p2, b2, b3, 115, 26, 22, light);
				if (column == 0)
					geometryQuad(stack, builder, p0, p3, b3, b0, 198, 178, 137, light);
				if (column == 17)
					geometryQuad(stack, builder, p1, b1, b2, p2, 198, 178, 137, light);
			}
		}
	}

	/**
	 * Normalises x to 0..1 of the width and y to -1..1 of the half-height before asking paperDepth
	 * for the curve.
	 */
	private static Vector3d paperPoint(float x, float y, float width, float height, float open,
			float offset) {
		return new Vector3d(x, y,
				SaiInkRenderMath.paperDepth(x / width, y * 2.0F / height, open) + offset);
	}

	/**
	 * Roller layout with height 0.52: the core (radius 0.046) spans ±0.296, red bands (0.052) run
	 * from 0.255 to 0.296 at each end, and knobs (0.023) extend out to ±0.328.
	 */
	private static void roller(MatrixStack stack, IVertexBuilder builder, float x, float height,
			float angle, int light) {
		cylinder(stack, builder, x, -height * 0.57F, height * 0.57F, 0.046F, angle, 82, 48, 35,
				light);
		cylinder(stack, builder, x, -height * 0.57F, -height * 0.49F, 0.052F, angle, 155, 31, 25,
				light);
		cylinder(stack, builder, x, height * 0.49F, height * 0.57F, 0.052F, angle, 155, 31, 25,
				light);
		cylinder(stack, builder, x, -height * 0.63F, -height * 0.57F, 0.023F, angle, 42, 30,
				24, light);
		cylinder(stack, builder, x, height * 0.57F, height * 0.63F, 0.023F, angle, 42, 30, 24,
				light);
	}

	/**
	 * Vertical twelve-sided cylinder at x, centred on z = 0, turned by angle. Each 30° side adds a
	 * wall quad plus a bottom and a top triangle, each a quad with its centre repeated.
	 */
	private static void cylinder(MatrixStack stack, IVertexBuilder builder, float x, float bottom,
			float top, float radius, float angle, int red, int green, int blue, int light) {
		for (int side = 0; side < 12; ++side) {
			double a = side * Math.PI / 6.0D + angle, b = (side + 1) * Math.PI / 6.0D + angle;
			Vector3d a0 = new Vector3d(x + Math.cos(a) * radius, bottom, Math.sin(a) * radius);
			Vector3d b0 = new Vector3d(x + Math.cos(b) * radius, bottom, Math.sin(b) * radius);
			Vector3d a1 = a0.func_72441_c(0, top - bottom, 0);
			Vector3d b1 = b0.func_72441_c(0, top - bottom, 0);
			geometryQuad(stack, builder, a0, a1, b1, b0, red, green, blue, light);
			Vector3d bottomCenter = new Vector3d(x, bottom, 0.0D);
			Vector3d topCenter = new Vector3d(x, top, 0.0D);
			geometryQuad(stack, builder, bottomCenter, a0, b0, bottomCenter, red, green, blue, light);
			geometryQuad(stack, builder, topCenter, b1, a1, topCenter, red, green, blue, light);
		}
	}

	/**
	 * Copies the artwork mesh into vectors and draws each face. Each face is textured with the UV
	 * rectangle spanned by its first and third vertices, which quad spreads over all four corners.
	 */
	private static void renderScrollLionArtwork(MatrixStack stack, IVertexBuilder builder,
			int drawing, float width, float height, float open, float offset, int light) {
		SaiScrollLionArtwork.Mesh artwork =
				SaiScrollLionArtwork.drawing(drawing, width, height, open, offset);
		Vector3d[] vertices = new Vector3d[artwork.vertexCount()];
		for (int vertex = 0; vertex < vertices.length; ++vertex)
			vertices[vertex] = new Vector3d(artwork.x(vertex), artwork.y(vertex),
					artwork.z(vertex));
		for (int face = 0; face < artwork.quadCount(); ++face) {
			int t0 = artwork.vertexIndex(face, 0);
			int t1 = artwork.vertexIndex(face, 1);
			int t2 = artwork.vertexIndex(face, 2);
			int t3 = artwork.vertexIndex(face, 3);
			quad(stack, builder, vertices[t0], vertices[t1], vertices[t2], vertices[t3],
					artwork.u(t0), artwork.v(t0), artwork.u(t2), artwork.v(t2), 255, 255, 255,
					255, light);
		}
	}

	/**
	 * Flat-shaded coloured quad: the normal is the cross product of (p1 - p0) and (p2 - p0), so
	 * vertex order sets which way it faces. UV is fixed at 0.5 and alpha at 255.
	 */
	private static void geometryQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p0,
			Vector3d p1, Vector3d p2, Vector3d p3, int red, int green, int blue, int light) {
		Vector3d faceNormal =
				p1.func_178788_d(p0).func_72431_c(p2.func_178788_d(p0)).func_72432_b();
		Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
		Matrix3f normal = stack.func_227866_c_().func_227872_b_();
		for (Vector3d point : new Vector3d[] {p0, p1, p2, p3})
			builder.func_227888_a_(matrix, (float) point.field_72450_a,
							(float) point.field_72448_b, (float) point.field_72449_c)
					.func_225586_a_(red, green, blue, 255).func_225583_a_(0.5F, 0.5F)
					.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
					.func_227887_a_(normal, (float) faceNormal.field_72450_a,
							(float) faceNormal.field_72448_b, (float) faceNormal.field_72449_c)
					.func_181675_d();
	}

	/**
	 * Strip whose side is the direction turned 90° within the x-y plane, so it lies flat in that
	 * plane rather than facing the camera.
	 */
	private static void ribbon(MatrixStack stack, IVertexBuilder builder, Vector3d start,
			Vector3d end, float halfWidth, int red, int green, int blue, int alpha, int light) {
		Vector3d direction = end.func_178788_d(start).func_72432_b();
		Vector3d side =
				new Vector3d(-direction.field_72448_b, direction.field_72450_a, 0.0D).func_72432_b()
						.func_186678_a(halfWidth);
		quad(stack, builder, start.func_178788_d(side), end.func_178788_d(side),
				end.func_178787_e(side), start.func_178787_e(side), 0.5F, 0.5F, 0.5F, 0.5F, red,
				green, blue, alpha, light);
	}

	/**
	 * Assigns UVs in corner order: p0 gets (u0, v0), p1 (u1, v0), p2 (u1, v1) and p3 (u0, v1).
	 */
	private static void quad(MatrixStack stack, IVertexBuilder builder, Vector3d p0, Vector3d p1,
			Vector3d p2, Vector3d p3, float u0, float v0, float u1, float v1, int red, int green,
			int blue, int alpha, int light) {
		Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
		Matrix3f normal = stack.func_227866_c_().func_227872_b_();
		vertex(builder, matrix, normal, p0, u0, v0, red, green, blue, alpha, light);
		vertex(builder, matrix, normal, p1, u1, v0, red, green, blue, alpha, light);
		vertex(builder, matrix, normal, p2, u1, v1, red, green, blue, alpha, light);
		vertex(builder, matrix, normal, p3, u0, v1, red, green, blue, alpha, light);
	}

	/**
	 * Writes one vertex with no overlay and a fixed (0, 0, -1) normal transformed by the stack's
	 * normal matrix.
	 */
	private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
			Vector3d point, float u, float v, int red, int green, int blue, int alpha, int light) {
		builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b,
						(float) point.field_72449_c)
				.func_225586_a_(red, green, blue, alpha).func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
				.func_227887_a_(normal, 0.0F, 0.0F, -1.0F).func_181675_d();
	}

	/**
	 * True only when the entity is the local player object and the camera is in first-person mode;
	 * null gives false.
	 */
	private static boolean isFirstPersonOwner(LivingEntity player) {
		Minecraft minecraft = Minecraft.func_71410_x();
		return player != null && minecraft.field_71439_g == player
				&& minecraft.field_71474_y != null
				&& minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
	}
}
