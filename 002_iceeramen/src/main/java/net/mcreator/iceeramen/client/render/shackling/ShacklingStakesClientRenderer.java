/*
 * Draws the client-side shackling effect: six stakes driven in around each victim, an animated red
 * mist of puffs, a tinted cube around the local victim, an orbiting cinematic camera, and the
 * escape prompt on the HUD. Session data comes from ShacklingStakesClientState, and the local
 * visual and escape sessions must carry the same session id before the camera or prompt is used.
 * The camera state is shared static fields. The client tick moves the current values into the
 * previous ones and eases toward a new target. The per-frame camera hooks then interpolate between
 * those two snapshots using the partial tick. resetCamera clears everything whenever the local
 * session stops being valid.
 */
package net.mcreator.iceeramen.client.render.shackling;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Collection;

import net.mcreator.iceeramen.client.jutsu.ShacklingStakesClientState;
import net.mcreator.iceeramen.gui.shinobi.IceeFont;
import net.mcreator.iceeramen.gui.shinobi.ShinobiUi;
import net.mcreator.iceeramen.systems.jutsu.DustBeamClashClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.Pose;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for the client side only, so every handler below runs on the
 * render/client thread.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class ShacklingStakesClientRenderer {
	private static final ResourceLocation RUST_TEXTURE =
			new ResourceLocation("iceeramen", "textures/effect/shackling_stake_rust.png");
	private static final ResourceLocation CLOUD_TEXTURE =
			new ResourceLocation("iceeramen", "textures/effect/shackling_clouds.png");
	/**
	 * Sizes both mist arrays and the outer loop in renderRedMist; frame indexes 0..7 map to
	 * texture files numbered 1..8.
	 */
	private static final int RED_MIST_FRAME_COUNT = 8;
	/**
	 * Must stay declared before RED_MIST_RENDERS: static initializers run in textual order, and
	 * createRedMistRenders reads this array, which would still be null if the two were swapped.
	 */
	private static final ResourceLocation[] RED_MIST_TEXTURES = createRedMistTextures();
	private static final RenderType[] RED_MIST_RENDERS = createRedMistRenders();
	/**
	 * Both render types are built once at class load and reused every frame.
	 */
	private static final RenderType STAKE_RENDER = RenderType.func_228640_c_(RUST_TEXTURE);
	private static final RenderType CLOUD_RENDER = RenderType.func_228644_e_(CLOUD_TEXTURE);
	private static final StakeModel STAKE_MODEL = new StakeModel();
	/**
	 * Packed light value 240 | (240 << 16), i.e. block and sky light both at maximum, so stakes,
	 * mist and cloud cube ignore world lighting.
	 */
	private static final int FULL_LIGHT = 15728880;

	/**
	 * stakePlacement splits these indexes into three rows of two (index / 2) with alternating
	 * sides (index % 2).
	 */
	private static final int STAKE_COUNT = 6;
	/**
	 * Age in ticks by which every stake is fully inserted; stake i starts at i * 0.7, so the last
	 * one (index 5) starts at 3.5 and has 8.5 ticks to finish.
	 */
	private static final float STAKE_INSERTION_TICKS = 12.0F;
	private static final float STAKE_WIDTH_SCALE = 0.44F;
	private static final float STAKE_LENGTH_SCALE = 0.5F;
	private static final float PROMPT_SCALE = 3.4F;
	private static final float PROGRESS_SCALE = 1.15F;

	/**
	 * Camera offset from the focus point: 4.55 forward, 1.85 sideways and 0.85 up gives an
	 * unclipped distance of about 4.99 blocks.
	 */
	private static final double CAMERA_DISTANCE = 4.55D;
	private static final double CAMERA_SIDE = 1.85D;
	private static final double CAMERA_HEIGHT = 0.85D;
	/**
	 * Gap kept between the camera and the wall it would otherwise touch, in blocks.
	 */
	private static final double CAMERA_WALL_PADDING = 0.42D;
	/**
	 * Fraction of the remaining distance (or angle) covered per client tick; at 0.28 a 1-block gap
	 * shrinks to 0.72 after one tick and about 0.52 after two.
	 */
	private static final float CAMERA_EASE = 0.28F;
	private static final float CAMERA_ROTATION_EASE = 0.34F;

	/**
	 * Previous/current pairs let the render-time hooks interpolate the tick-rate camera smoothly
	 * across partial ticks.
	 */
	private static Vector3d previousCameraPos;
	private static Vector3d currentCameraPos;
	private static float previousCameraYaw;
	private static float currentCameraYaw;
	private static float previousCameraPitch;
	private static float currentCameraPitch;
	/**
	 * Fade runs from 0 to 1 in steps of 0.2 per tick, so the camera fully takes over five ticks
	 * after a session starts.
	 */
	private static float previousCameraFade;
	private static float cameraFade;
	/**
	 * Id of the session the camera state belongs to; 0 after a reset, and any other id makes
	 * tickCamera snap instead of ease.
	 */
	private static int cameraSessionId;

	private ShacklingStakesClientRenderer() {}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Only the END phase is handled, so the camera advances exactly once per client tick.
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft minecraft = Minecraft.func_71410_x();
		// Any missing world, player or inactive local victim state clears the camera so a later
		// session starts from a snap.
		if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null
				|| !ShacklingStakesClientState.isLocalVictimActive()) {
			resetCamera();
			return;
		}

		ShacklingStakesClientState.VisualSession visualSession = ShacklingStakesClientState.getLocalVisualSession();
		ShacklingStakesClientState.EscapeSession escapeSession = ShacklingStakesClientState.getLocalEscape();
		// A visual and an escape session from different sessions would mix two effects, so
		// mismatched ids also reset.
		if (visualSession == null || escapeSession == null
				|| visualSession.getSessionId() != escapeSession.getSessionId()) {
			resetCamera();
			return;
		}

		// The local player's input fields are forced to zero/false every tick while shackled,
		// before the camera is advanced.
		minecraft.field_71439_g.field_71158_b.field_192832_b = 0.0F;
		minecraft.field_71439_g.field_71158_b.field_78902_a = 0.0F;
		minecraft.field_71439_g.field_71158_b.field_78901_c = false;
		minecraft.field_71439_g.field_71158_b.field_228350_h_ = false;
		minecraft.field_71439_g.func_70031_b(false);
		tickCamera(minecraft, visualSession);
	}

	/**
	 * Highest priority so the effect is drawn before other world-last handlers.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRenderWorld(RenderWorldLastEvent event) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null) return;
		Collection<ShacklingStakesClientState.VisualSession> sessions = ShacklingStakesClientState.getVisualSessions();
		if (sessions == null || sessions.isEmpty()) return;

		// Active camera position; every draw below translates world positions relative to it
		// because the matrix stack is camera-relative here.
		Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
		MatrixStack matrixStack = event.getMatrixStack();
		IRenderTypeBuffer.Impl buffer = minecraft.func_228019_au_().func_228487_b_();
		ShacklingStakesClientState.VisualSession localVisual = ShacklingStakesClientState.getLocalVisualSession();
		if (localVisual != null && ShacklingStakesClientState.isLocalVictimActive()) {
			renderCloudRoom(localVisual, camera, matrixStack, buffer);
			renderCinematicLocalPlayer(minecraft, localVisual, camera, event.getPartialTicks(), matrixStack, buffer);
		}
		for (ShacklingStakesClientState.VisualSession session : sessions) {
			// A negative remaining-tick count marks a session that is not to be drawn, in both the
			// stake and mist passes.
			if (session == null || session.getRemainingTicks() < 0) continue;
			renderStakes(session, camera, event.getPartialTicks(), matrixStack, buffer);
		}
		// Mist is drawn after all stakes, and across all sessions at once, so each mist texture's
		// buffer is requested once per frame.
		renderRedMist(sessions, camera, event.getPartialTicks(), matrixStack, buffer);
		// Draws everything queued into this buffer during the handler, so the effect appears
		// within this event rather than later.
		buffer.func_228461_a_();
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onCameraSetup(EntityViewRenderEvent.CameraSetup event) {
		// Yields to the dust-beam clash camera when that one is active, so the two cinematic
		// cameras never both write the angles.
		if (!isCinematicCameraActive() || DustBeamClashClientState.isCinematicCameraActive()) return;
		float partial = (float) event.getRenderPartialTicks();
		// Yaw goes through the wrapped interpolation so a turn across ±180 degrees takes the short
		// way; pitch needs no wrapping.
		float yaw = interpolateAngle(previousCameraYaw, currentCameraYaw, partial);
		float pitch = MathHelper.func_219799_g(partial, previousCameraPitch, currentCameraPitch);
		ShacklingStakesClientState.VisualSession session = ShacklingStakesClientState.getLocalVisualSession();
		float shake = pulseShake(session, partial);
		// Without a session the shake is already 0, so the fallback age only keeps the sine terms
		// defined.
		double age = session == null ? partial : (double) session.getAgeTicks() + partial;
		// Shake adds small oscillations on all three axes; at the pulse peak of 1.25 the offsets
		// reach about ±1.0 yaw, ±0.56 pitch and ±0.44 roll degrees.
		event.setYaw(yaw + (float) Math.sin(age * 2.7D) * shake * 0.8F);
		event.setPitch(pitch + (float) Math.cos(age * 3.1D) * shake * 0.45F);
		event.setRoll((float) Math.sin(age * 4.2D + 0.7D) * shake * 0.35F);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onFogColors(EntityViewRenderEvent.FogColors event) {
		if (!ShacklingStakesClientState.isLocalVictimActive()) return;
		event.setRed(0.19F);
		event.setGreen(0.006F);
		event.setBlue(0.012F);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onFogDensity(EntityViewRenderEvent.FogDensity event) {
		if (!ShacklingStakesClientState.isLocalVictimActive()) return;
		event.setDensity(0.115F);
		// Forge only applies a custom fog density when the event is canceled, so this cancel is
		// what makes the 0.115 density take effect.
		event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRenderHand(RenderHandEvent event) {
		if (!ShacklingStakesClientState.isLocalVictimActive()) return;
		event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onOverlayPre(RenderGameOverlayEvent.Pre event) {
		if (!ShacklingStakesClientState.isLocalVictimActive()) return;
		if (event.getType() == RenderGameOverlayEvent.ElementType.CROSSHAIRS) event.setCanceled(true);
	}

	/**
	 * Lowest priority so the vignette and prompt are drawn after other post-overlay handlers, on
	 * top of them.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onOverlayPost(RenderGameOverlayEvent.Post event) {
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL
				|| !ShacklingStakesClientState.isLocalVictimActive()) return;
		ShacklingStakesClientState.EscapeSession escapeSession = ShacklingStakesClientState.getLocalEscape();
		ShacklingStakesClientState.VisualSession visualSession = ShacklingStakesClientState.getLocalVisualSession();
		if (escapeSession == null || visualSession == null
				|| escapeSession.getSessionId() != visualSession.getSessionId()) return;
		Minecraft minecraft = Minecraft.func_71410_x();
		int screenWidth = minecraft.func_228018_at_().func_198107_o();
		int screenHeight = minecraft.func_228018_at_().func_198087_p();
		MatrixStack matrixStack = event.getMatrixStack();
		renderVignette(matrixStack, screenWidth, screenHeight, pulseShake(visualSession, event.getPartialTicks()));
		// Colors are ARGB ints; each value is negative, meaning its alpha byte is 0xFF, so
		// everything is drawn opaque.
		renderEscapePrompt(matrixStack, screenWidth, screenHeight, escapeSession,
				-1,
				-725522,
				-11730936,
				-1788748,
				-14286843
		);
	}

	/**
	 * Public with caller-chosen colors so other screens can draw the same prompt; does nothing for
	 * a null session or a zero prompt character.
	 */
	public static void renderEscapePrompt(MatrixStack matrixStack, int screenWidth, int screenHeight,
			ShacklingStakesClientState.EscapeSession session, int keyColor, int textColor, int outlineColor, int barColor, int barBackground) {
		if (session == null) return;
		char prompt = session.getPrompt();
		if (prompt == 0) return;
		String promptText = Character.toString(prompt);
		// Centers the single prompt character horizontally; the keycap sprite is 48x24 centered at
		// 20% of screen height, e.g. on a 480x270 screen it is drawn at (216, 42).
		int promptX = screenWidth / 2 - IceeFont.width(promptText, PROMPT_SCALE) / 2;
		int promptY = IceeFont.drawYForVisualCenter(screenHeight * 0.20F, PROMPT_SCALE);
		ShinobiUi.drawSprite(matrixStack, "jutsu_feedback/escape_keycap.png",
				screenWidth / 2 - 24, Math.round(screenHeight * 0.20F) - 12, 48, 24, 48, 24, keyColor);
		IceeFont.drawStringWithOutline(matrixStack, promptText, promptX, promptY, PROMPT_SCALE, textColor, outlineColor);

		// Progress line such as "3 / 10", centered 35 pixels below the prompt.
		String progress = session.getProgress() + " / " + session.getRequired();
		int progressX = screenWidth / 2 - IceeFont.width(progress, PROGRESS_SCALE) / 2;
		int progressY = IceeFont.drawYForVisualCenter(screenHeight * 0.20F + 35.0F, PROGRESS_SCALE);
		IceeFont.drawStringWithOutline(matrixStack, progress, progressX, progressY, PROGRESS_SCALE, barColor, barBackground);
	}

	/**
	 * Returns null when the cinematic camera is inactive so the caller keeps its own position;
	 * otherwise blends from the caller's position toward the eased target by the fade.
	 */
	public static Vector3d getCinematicCameraPosition(float partialTick, Vector3d currentPosition) {
		if (!isCinematicCameraActive() || currentCameraPos == null) return null;
		Vector3d previous = previousCameraPos == null ? currentCameraPos : previousCameraPos;
		Vector3d target = lerp(previous, currentCameraPos, partialTick);
		float alpha = MathHelper.func_219799_g(partialTick, previousCameraFade, cameraFade);
		// A fade of at least 0.999 skips the blend; e.g. on the first tick (fade 0 to 0.2) at
		// partial 0.5 the result is only 10% of the way to the target.
		if (currentPosition == null || alpha >= 0.999F) return target;
		return lerp(currentPosition, target, alpha);
	}

	public static boolean isCinematicCameraActive() {
		// The 0.01 threshold keeps the camera inactive until the first fade step has been applied
		// after a reset.
		return ShacklingStakesClientState.isLocalVictimActive() && currentCameraPos != null && cameraFade > 0.01F;
	}

	/**
	 * Draws the six stakes of one session, each sliding in along its own direction until fully
	 * inserted at STAKE_INSERTION_TICKS.
	 */
	private static void renderStakes(ShacklingStakesClientState.VisualSession session, Vector3d camera,
			float partialTick, MatrixStack matrixStack, IRenderTypeBuffer.Impl buffer) {
		Vector3d anchor = session.getAnchor();
		if (anchor == null) return;
		// Uses whichever of the two age measures is further along, so the stakes never appear less
		// inserted than either clock implies.
		float age = Math.max(session.getAgeTicks() + partialTick,
				session.getDurationTicks() - session.getRemainingTicks() + partialTick);
		Vector3d facing = forwardFromYaw(session.getFacingYaw());
		// Horizontal vector perpendicular to facing, (z, 0, -x); stake sides are measured along
		// it.
		Vector3d right = new Vector3d(facing.field_72449_c, 0.0D, -facing.field_72450_a);
		IVertexBuilder vertexBuilder = buffer.getBuffer(STAKE_RENDER);
		for (int index = 0; index < STAKE_COUNT; index++) {
			StakePlacement placement = stakePlacement(index, session.getSeed(), facing, right);
			float start = index * 0.7F;
			// Example: index 2 starts at 1.4; at age 5.7 the ratio is 4.3 / 10.6 ≈ 0.41,
			// smoothstep gives ≈ 0.36, and the stake origin is pulled back (1 - 0.36) * 2.35 ≈ 1.5
			// blocks along its direction.
			float insertion = smoothstep(MathHelper.func_76131_a((age - start) / (STAKE_INSERTION_TICKS - start), 0.0F, 1.0F));
			Vector3d stakeOrigin = anchor.func_178787_e(placement.offset)
					.func_178788_d(placement.direction.func_186678_a((1.0D - insertion) * 2.35D));

			// Each stake's translation, rotation and scale are isolated by this call and its
			// matching one after rendering, so they don't pile onto the next stake.
			matrixStack.func_227860_a_();
			matrixStack.func_227861_a_(stakeOrigin.field_72450_a - camera.field_72450_a,
					stakeOrigin.field_72448_b - camera.field_72448_b,
					stakeOrigin.field_72449_c - camera.field_72449_c);
			orientLocalZ(matrixStack, placement.direction);
			// Per-stake length factor between 0.93 and 1.11, stable across frames because it
			// depends only on seed and index.
			float lengthVariation = 0.93F + hash01(session.getSeed() * 31 + index * 97) * 0.18F;
			matrixStack.func_227862_a_(STAKE_WIDTH_SCALE, STAKE_WIDTH_SCALE, STAKE_LENGTH_SCALE * lengthVariation);
			STAKE_MODEL.render(matrixStack, vertexBuilder, FULL_LIGHT, OverlayTexture.field_229196_a_);
			matrixStack.func_227865_b_();
		}
	}

	/**
	 * Deterministic placement: row 0 sits highest (1.52) and widest (0.31), row 2 lowest (0.58)
	 * and narrowest (0.18); even indexes go to side -1, odd ones to side +1.
	 */
	private static StakePlacement stakePlacement(int index, long seed, Vector3d facing, Vector3d right) {
		double side = index % 2 == 0 ? -1.0D : 1.0D;
		int row = index / 2;
		double height = row == 0 ? 1.52D : row == 1 ? 1.02D : 0.58D;
		double lateral = side * (row == 0 ? 0.31D : row == 1 ? 0.24D : 0.18D);
		double forward = row == 1 ? 0.04D : -0.03D;
		// Jitter lies in [-0.5, 0.5), shifting the lateral offset by at most ±0.04 blocks.
		float jitter = hash01(seed * 43L + index * 131) - 0.5F;
		Vector3d insertionPoint = right.func_186678_a(lateral + jitter * 0.08D)
				.func_178787_e(facing.func_186678_a(forward))
				.func_72441_c(0.0D, height, 0.0D);
		// Row 1 points against facing, the other rows with it; the sideways component opposes the
		// stake's side and grows by 0.10 per row, and the vertical tilt is -0.25, -0.08 or +0.17
		// by row.
		Vector3d direction = facing.func_186678_a(row == 1 ? -0.86D : 0.86D)
				.func_178787_e(right.func_186678_a(-side * (0.42D + row * 0.10D)))
				.func_72441_c(0.0D, row == 0 ? -0.25D : row == 1 ? -0.08D : 0.17D, 0.0D);
		// Stakes 1 and 4 have their direction reversed and tipped slightly downward, breaking the
		// otherwise symmetric pattern.
		if (index == 4 || index == 1) direction = direction.func_186678_a(-1.0D).func_72441_c(0.0D, -0.06D, 0.0D);
		// Direction is normalized, falling back to facing when it is near zero.
		return new StakePlacement(insertionPoint, safeNormalize(direction, facing));
	}

	/**
	 * Frame is the outer loop so each mist render type's buffer is requested once; every session
	 * is revisited per frame and its puffs are filtered to that frame.
	 */
	private static void renderRedMist(Collection<ShacklingStakesClientState.VisualSession> sessions, Vector3d camera,
			float partialTick, MatrixStack matrixStack, IRenderTypeBuffer.Impl buffer) {
		for (int frame = 0; frame < RED_MIST_FRAME_COUNT; frame++) {
			IVertexBuilder vertexBuilder = buffer.getBuffer(RED_MIST_RENDERS[frame]);
			for (ShacklingStakesClientState.VisualSession session : sessions) {
				if (session == null || session.getRemainingTicks() < 0) continue;
				renderRedMistFrame(session, camera, partialTick, frame, matrixStack, vertexBuilder);
			}
		}
	}

	private static void renderRedMistFrame(ShacklingStakesClientState.VisualSession session, Vector3d camera,
			float partialTick, int frame, MatrixStack matrixStack, IVertexBuilder vertexBuilder) {
		Vector3d anchor = session.getAnchor();
		if (anchor == null) return;
		// Mist uses only the session's age ticks, unlike the stakes, which also consult remaining
		// ticks.
		float age = session.getAgeTicks() + partialTick;
		float growth = ShacklingStakesMistLayout.growth(age);
		double distanceSquared = anchor.func_72436_e(camera);
		// The layout helper picks the puff count from the squared distance to the camera, then
		// splits it into a tight inner band and an outer remainder.
		int totalPuffs = ShacklingStakesMistLayout.puffCountForDistanceSquared(distanceSquared);
		int innerPuffs = ShacklingStakesMistLayout.innerPuffCount(totalPuffs);
		renderRedMistBand(session, anchor, camera, age, growth, innerPuffs, true, frame, matrixStack, vertexBuilder);
		renderRedMistBand(session, anchor, camera, age, growth, totalPuffs - innerPuffs, false, frame, matrixStack, vertexBuilder);
	}

	private static void renderRedMistBand(ShacklingStakesClientState.VisualSession session, Vector3d anchor,
			Vector3d camera, float age, float growth, int puffCount, boolean tight, int frame,
			MatrixStack matrixStack, IVertexBuilder vertexBuilder) {
		for (int ordinal = 0; ordinal < puffCount; ordinal++) {
			// Only puffs whose current frame matches the texture being drawn are emitted in this
			// pass.
			if (ShacklingStakesMistLayout.frame(session.getSeed(), age, ordinal, tight) != frame) continue;
			ShacklingStakesMistLayout.Puff puff = ShacklingStakesMistLayout.puff(session.getSeed(), age, ordinal, tight);
			double x = anchor.field_72450_a + puff.getOffsetX();
			double y = anchor.field_72448_b + puff.getHeight();
			double z = anchor.field_72449_c + puff.getOffsetZ();
			// Growth scales size from 45% up to 100% and multiplies alpha, which is clamped to
			// 0..255 after conversion.
			float size = puff.getSize() * (0.45F + growth * 0.55F);
			int alpha = MathHelper.func_76125_a((int) (puff.getAlpha() * growth * 255.0F), 0, 255);
			matrixStack.func_227860_a_();
			matrixStack.func_227861_a_(x - camera.field_72450_a, y - camera.field_72448_b, z - camera.field_72449_c);
			// Turns the quad's local +Z toward the camera so each puff faces the viewer, then
			// applies the puff's own rotation in degrees.
			orientLocalZ(matrixStack, new Vector3d(camera.field_72450_a - x, camera.field_72448_b - y, camera.field_72449_c - z));
			matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(puff.getRotationDegrees()));
			drawQuad(matrixStack, vertexBuilder, size, puff.getRed(), puff.getGreen(), puff.getBlue(), alpha);
			matrixStack.func_227865_b_();
		}
	}

	private static ResourceLocation[] createRedMistTextures() {
		ResourceLocation[] textures = new ResourceLocation[RED_MIST_FRAME_COUNT];
		for (int index = 0; index < RED_MIST_FRAME_COUNT; index++) {
			textures[index] = new ResourceLocation("iceeramen",
					"textures/particle/boil_vacuum_smoke_" + (index + 1) + ".png");
		}
		return textures;
	}

	/**
	 * One render type per mist frame, each with a unique name and its own texture.
	 */
	private static RenderType[] createRedMistRenders() {
		RenderType[] renders = new RenderType[RED_MIST_FRAME_COUNT];
		for (int index = 0; index < RED_MIST_FRAME_COUNT; index++) {
			renders[index] = RedMistRenderTypes.translucent(
					"iceeramen_shackling_red_mist_" + (index + 1),
					RED_MIST_TEXTURES[index]
			);
		}
		return renders;
	}

	/**
	 * Cloud cube centered 1.15 above the anchor, rotated by age * 0.035 degrees plus a per-seed
	 * start angle of 0..31 degrees.
	 */
	private static void renderCloudRoom(ShacklingStakesClientState.VisualSession session, Vector3d camera,
			MatrixStack matrixStack, IRenderTypeBuffer.Impl buffer) {
		Vector3d anchor = session.getAnchor();
		if (anchor == null) return;
		matrixStack.func_227860_a_();
		matrixStack.func_227861_a_(anchor.field_72450_a - camera.field_72450_a,
				anchor.field_72448_b + 1.15D - camera.field_72448_b,
				anchor.field_72449_c - camera.field_72449_c);
		matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(
				(session.getAgeTicks() * 0.035F) + (session.getSeed() & 31)));
		IVertexBuilder vertexBuilder = buffer.getBuffer(CLOUD_RENDER);
		// Inside-out cube around the victim, seen from within.
		drawInsideCube(matrixStack, vertexBuilder, 9.0F, 175);
		matrixStack.func_227865_b_();
	}

	/**
	 * In first person the game does not draw the local player's own body, so it is drawn here to
	 * be visible from the detached camera; other views already draw it.
	 */
	private static void renderCinematicLocalPlayer(Minecraft minecraft,
			ShacklingStakesClientState.VisualSession session, Vector3d camera,
			float partialTick, MatrixStack matrixStack, IRenderTypeBuffer.Impl buffer) {
		if (minecraft.field_71474_y == null
				|| minecraft.field_71474_y.func_243230_g() != PointOfView.FIRST_PERSON
				|| !(minecraft.field_71439_g instanceof ClientPlayerEntity)) return;
		ClientPlayerEntity player = minecraft.field_71439_g;
		PlayerRenderer renderer = (PlayerRenderer) minecraft.func_175598_ae().func_78713_a(player);
		if (renderer == null) return;
		// Interpolates between the previous and current tick positions so the body matches the
		// frame's partial tick.
		Vector3d position = new Vector3d(
				MathHelper.func_219803_d(partialTick, player.field_70142_S, player.func_226277_ct_()),
				MathHelper.func_219803_d(partialTick, player.field_70137_T, player.func_226278_cu_()),
				MathHelper.func_219803_d(partialTick, player.field_70136_U, player.func_226281_cx_())
		);
		// Snapshot of every field applyFrozen overwrites; the finally block restores them and
		// rebalances the matrix stack even if rendering throws, so the frozen pose never leaks
		// into the real player.
		PlayerRenderState saved = new PlayerRenderState(player);
		matrixStack.func_227860_a_();
		matrixStack.func_227861_a_(position.field_72450_a - camera.field_72450_a,
				position.field_72448_b - camera.field_72448_b,
				position.field_72449_c - camera.field_72449_c);
		try {
			saved.applyFrozen(player, session.getFacingYaw());
			// Light is sampled at the block containing the player's eye-height position.
			int light = WorldRenderer.func_228421_a_(minecraft.field_71441_e,
					new BlockPos(player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_()));
			renderer.func_225623_a_(player, session.getFacingYaw(), partialTick, matrixStack, buffer, light);
		} finally {
			saved.restore(player);
			matrixStack.func_227865_b_();
		}
	}

	/**
	 * Current values are copied to previous first, so the frame hooks interpolate between this
	 * tick's and last tick's camera.
	 */
	private static void tickCamera(Minecraft minecraft, ShacklingStakesClientState.VisualSession session) {
		previousCameraPos = currentCameraPos;
		previousCameraYaw = currentCameraYaw;
		previousCameraPitch = currentCameraPitch;
		previousCameraFade = cameraFade;

		CameraTarget target = computeCameraTarget(minecraft, session);
		if (target == null) {
			resetCamera();
			return;
		}
		// A new session, or the first tick after a reset, snaps both snapshots to the target and
		// restarts the fade instead of easing from a stale position.
		if (cameraSessionId != session.getSessionId() || currentCameraPos == null) {
			cameraSessionId = session.getSessionId();
			currentCameraPos = target.position;
			previousCameraPos = target.position;
			currentCameraYaw = target.yaw;
			previousCameraYaw = target.yaw;
			currentCameraPitch = target.pitch;
			previousCameraPitch = target.pitch;
			cameraFade = 0.0F;
			previousCameraFade = 0.0F;
		} else {
			currentCameraPos = lerp(currentCameraPos, target.position, CAMERA_EASE);
			// Yaw is eased along the wrapped difference, so a change from 170 to -170 moves 20
			// degrees rather than 340.
			currentCameraYaw += MathHelper.func_76142_g(target.yaw - currentCameraYaw) * CAMERA_ROTATION_EASE;
			currentCameraPitch = MathHelper.func_219799_g(CAMERA_ROTATION_EASE, currentCameraPitch, target.pitch);
		}
		// Fade grows by 0.2 per tick, capped at 1.
		cameraFade = Math.min(1.0F, cameraFade + 0.20F);
	}

	/**
	 * Builds camera spots on both sides of the victim and picks one; the seed's low bit chooses
	 * which side is preferred.
	 */
	private static CameraTarget computeCameraTarget(Minecraft minecraft,
			ShacklingStakesClientState.VisualSession session) {
		Vector3d anchor = session.getAnchor();
		if (anchor == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null) return null;
		Vector3d focus = anchor.func_72441_c(0.0D, 1.05D, 0.0D);
		Vector3d forward = forwardFromYaw(session.getFacingYaw());
		Vector3d right = new Vector3d(forward.field_72449_c, 0.0D, -forward.field_72450_a);
		int preferredSign = (session.getSeed() & 1L) == 0L ? 1 : -1;
		CameraCandidate preferred = cameraCandidate(minecraft, focus, forward, right.func_186678_a(preferredSign));
		CameraCandidate alternate = cameraCandidate(minecraft, focus, forward, right.func_186678_a(-preferredSign));
		// The preferred side wins unless the alternate keeps more than 0.55 extra distance after
		// wall clipping; e.g. 2.0 against 2.6 gives 2.55 < 2.6, so the alternate is used.
		CameraCandidate selected = preferred.safeDistance + 0.55D >= alternate.safeDistance ? preferred : alternate;
		// Aim is 0.12 above the focus point.
		float[] rotation = lookRotation(selected.position, focus.func_72441_c(0.0D, 0.12D, 0.0D));
		return new CameraTarget(selected.position, rotation[0], rotation[1]);
	}

	private static CameraCandidate cameraCandidate(Minecraft minecraft, Vector3d focus, Vector3d forward,
			Vector3d side) {
		// Requested spot is 4.55 forward, 1.85 sideways and 0.85 up from the focus, before any
		// wall adjustment.
		Vector3d requested = focus.func_178787_e(forward.func_186678_a(CAMERA_DISTANCE))
				.func_178787_e(side.func_186678_a(CAMERA_SIDE))
				.func_72441_c(0.0D, CAMERA_HEIGHT, 0.0D);
		Vector3d safe = wallAdjustedCamera(minecraft, focus, requested);
		return new CameraCandidate(safe, safe.func_72438_d(focus));
	}

	/**
	 * Casts a block ray from focus to the requested spot and pulls the camera in front of any hit.
	 */
	private static Vector3d wallAdjustedCamera(Minecraft minecraft, Vector3d focus, Vector3d requested) {
		Vector3d requestedOffset = requested.func_178788_d(focus);
		double requestedDistance = requestedOffset.func_72433_c();
		// Skipped when the offset is almost zero, because normalizing it below would divide by
		// nearly nothing.
		if (requestedDistance < 0.001D) return requested;
		BlockRayTraceResult hitResult = minecraft.field_71441_e.func_217299_a(new RayTraceContext(
				focus, requested, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE,
				minecraft.field_71439_g));
		if (hitResult.func_216346_c() != RayTraceResult.Type.BLOCK) return requested;
		// Example: a wall hit 3.0 blocks out puts the camera at 2.58; the result is clamped to at
		// least 0.12 and at most the requested distance.
		double safeDistance = MathHelper.func_151237_a(
				hitResult.func_216347_e().func_72438_d(focus) - CAMERA_WALL_PADDING,
				0.12D,
				requestedDistance
		);
		return focus.func_178787_e(requestedOffset.func_72432_b().func_186678_a(safeDistance));
	}

	/**
	 * Clears all camera state; the null position makes isCinematicCameraActive false and forces
	 * the next tickCamera to snap.
	 */
	private static void resetCamera() {
		previousCameraPos = null;
		currentCameraPos = null;
		previousCameraYaw = 0.0F;
		currentCameraYaw = 0.0F;
		previousCameraPitch = 0.0F;
		currentCameraPitch = 0.0F;
		previousCameraFade = 0.0F;
		cameraFade = 0.0F;
		cameraSessionId = 0;
	}

	/**
	 * Pulses every 10 ticks, each lasting 3.5 ticks and decaying linearly from 1.25; none before
	 * age 10. Example: age 21.75 gives saw 1.75 and shake (1 - 0.5) * 1.25 = 0.625.
	 */
	private static float pulseShake(ShacklingStakesClientState.VisualSession session, float partialTick) {
		if (session == null) return 0.0F;
		float age = Math.max(session.getAgeTicks(), session.getDurationTicks() - session.getRemainingTicks())
				+ partialTick;
		float saw = age % 10.0F;
		if (age < 10.0F || saw >= 3.5F) return 0.0F;
		return (1.0F - saw / 3.5F) * 1.25F;
	}

	/**
	 * Base vignette is always drawn; a second tinted pass adds alpha shake * 34, clamped to 52, so
	 * the 1.25 peak gives 42 and 0.625 gives 21.
	 */
	private static void renderVignette(MatrixStack matrixStack, int screenWidth, int screenHeight, float shake) {
		ShinobiUi.drawSprite(matrixStack, "jutsu_feedback/shackling_vignette.png",
				0, 0, screenWidth, screenHeight, 256, 144);
		if (shake > 0.01F) {
			int alpha = MathHelper.func_76125_a((int) (shake * 34.0F), 0, 52);
			ShinobiUi.drawSprite(matrixStack, "jutsu_feedback/shackling_vignette.png",
					0, 0, screenWidth, screenHeight, 256, 144, (alpha << 24) | 0x00ff7078);
		}
	}

	/**
	 * Rotates local +Z onto the given direction: a heading angle from atan2(x, z), then a tilt of
	 * asin(-y); e.g. straight up (0,1,0) gives heading 0 and tilt -90. A zero vector falls back to
	 * +Z.
	 */
	private static void orientLocalZ(MatrixStack matrixStack, Vector3d direction) {
		Vector3d normalized = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
		float yaw = (float) Math.toDegrees(Math.atan2(normalized.field_72450_a, normalized.field_72449_c));
		float pitch = (float) Math.toDegrees(Math.asin(MathHelper.func_151237_a(-normalized.field_72448_b, -1.0D, 1.0D)));
		matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(yaw));
		matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(pitch));
	}

	/**
	 * Square centered on the origin in the local XY plane with normal +Z, so after orientLocalZ it
	 * faces along the chosen direction; V runs from 1 at the bottom to 0 at the top.
	 */
	private static void drawQuad(MatrixStack matrixStack, IVertexBuilder vertexBuilder, float size,
			int red, int green, int blue, int alpha) {
		float half = size * 0.5F;
		MatrixStack.Entry entry = matrixStack.func_227866_c_();
		Matrix4f pose = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		vertex(vertexBuilder, pose, normal, -half, -half, 0.0F, 0.0F, 1.0F, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
		vertex(vertexBuilder, pose, normal, half, -half, 0.0F, 1.0F, 1.0F, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
		vertex(vertexBuilder, pose, normal, half, half, 0.0F, 1.0F, 0.0F, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
		vertex(vertexBuilder, pose, normal, -half, half, 0.0F, 0.0F, 0.0F, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
	}

	/**
	 * Six faces whose normals all point toward the center, matching a cube viewed from inside; the
	 * floor face uses a darker color than the other five.
	 */
	private static void drawInsideCube(MatrixStack matrixStack, IVertexBuilder buffer,
			float halfExtent, int alpha) {
		MatrixStack.Entry entry = matrixStack.func_227866_c_();
		Matrix4f pose = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		int red = 104;
		int green = 10;
		int blue = 17;
		face(buffer, pose, normal, -halfExtent, -halfExtent, -halfExtent,
				halfExtent, -halfExtent, -halfExtent, halfExtent, halfExtent, -halfExtent,
				-halfExtent, halfExtent, -halfExtent, 0.0F, 0.0F, 1.0F, red, green, blue, alpha);
		face(buffer, pose, normal, halfExtent, -halfExtent, halfExtent,
				-halfExtent, -halfExtent, halfExtent, -halfExtent, halfExtent, halfExtent,
				halfExtent, halfExtent, halfExtent, 0.0F, 0.0F, -1.0F, red, green, blue, alpha);
		face(buffer, pose, normal, -halfExtent, -halfExtent, halfExtent,
				-halfExtent, -halfExtent, -halfExtent, -halfExtent, halfExtent, -halfExtent,
				-halfExtent, halfExtent, halfExtent, 1.0F, 0.0F, 0.0F, red, green, blue, alpha);
		face(buffer, pose, normal, halfExtent, -halfExtent, -halfExtent,
				halfExtent, -halfExtent, halfExtent, halfExtent, halfExtent, halfExtent,
				halfExtent, halfExtent, -halfExtent, -1.0F, 0.0F, 0.0F, red, green, blue, alpha);
		face(buffer, pose, normal, -halfExtent, halfExtent, -halfExtent,
				halfExtent, halfExtent, -halfExtent, halfExtent, halfExtent, halfExtent,
				-halfExtent, halfExtent, halfExtent, 0.0F, -1.0F, 0.0F, red, green, blue, alpha);
		face(buffer, pose, normal, -halfExtent, -halfExtent, halfExtent,
				halfExtent, -halfExtent, halfExtent, halfExtent, -halfExtent, -halfExtent,
				-halfExtent, -halfExtent, -halfExtent, 0.0F, 1.0F, 0.0F, 64, 4, 10, alpha);
	}

	/**
	 * Emits four corners in the given order, with texture corners (0,1), (1,1), (1,0) and (0,0).
	 */
	private static void face(IVertexBuilder buffer, Matrix4f pose, Matrix3f normal,
			float x0, float y0, float z0, float x1, float y1, float z1,
			float x2, float y2, float z2, float x3, float y3, float z3,
			float nx, float ny, float nz, int red, int green, int blue, int alpha) {
		vertex(buffer, pose, normal, x0, y0, z0, 0.0F, 1.0F, red, green, blue, alpha, nx, ny, nz);
		vertex(buffer, pose, normal, x1, y1, z1, 1.0F, 1.0F, red, green, blue, alpha, nx, ny, nz);
		vertex(buffer, pose, normal, x2, y2, z2, 1.0F, 0.0F, red, green, blue, alpha, nx, ny, nz);
		vertex(buffer, pose, normal, x3, y3, z3, 0.0F, 0.0F, red, green, blue, alpha, nx, ny, nz);
	}

	/**
	 * Chains position, color, texture, overlay, light and normal in that order, and always uses
	 * FULL_LIGHT.
	 */
	private static void vertex(IVertexBuilder buffer, Matrix4f pose, Matrix3f normal,
			float x, float y, float z, float u, float v, int red, int green, int blue,
			int alpha, float nx, float ny, float nz) {
		buffer.func_227888_a_(pose, x, y, z).func_225586_a_(red, green, blue, alpha).func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normal, nx, ny, nz).func_181675_d();
	}

	/**
	 * Yaw 0 maps to +Z and yaw 90 to (-1, 0, 0), matching the game's rotation convention.
	 */
	private static Vector3d forwardFromYaw(float yaw) {
		double radians = Math.toRadians(yaw);
		return new Vector3d(-Math.sin(radians), 0.0D, Math.cos(radians));
	}

	/**
	 * Inverse of forwardFromYaw: a target straight along +Z gives atan2(1, 0) - 90 = 0 yaw; pitch
	 * is negative when the target is above.
	 */
	private static float[] lookRotation(Vector3d from, Vector3d to) {
		Vector3d delta = to.func_178788_d(from);
		double horizontal = Math.sqrt(delta.field_72450_a * delta.field_72450_a
				+ delta.field_72449_c * delta.field_72449_c);
		float yaw = (float) Math.toDegrees(Math.atan2(delta.field_72449_c, delta.field_72450_a)) - 90.0F;
		float pitch = (float) (-Math.toDegrees(Math.atan2(delta.field_72448_b, horizontal)));
		return new float[] {yaw, pitch};
	}

	private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		// Threshold is on squared length, so vectors shorter than about 3.2e-4 use the fallback.
		if (vector == null || vector.func_189985_c() < 1.0E-7D) return fallback;
		return vector.func_72432_b();
	}

	/**
	 * Deterministic hash to [0, 1): folds the long into an int, mixes it with shifts and
	 * multiplies, clears the sign bit and divides by 2^31.
	 */
	private static float hash01(long value) {
		int mixed = (int) (value ^ (value >>> 32));
		mixed ^= mixed >>> 16;
		mixed *= 0x7feb352d;
		mixed ^= mixed >>> 15;
		mixed *= 0x846ca68b;
		mixed ^= mixed >>> 16;
		return (mixed & Integer.MAX_VALUE) / 2147483648.0F;
	}

	/**
	 * Cubic ease 3x² - 2x³ on clamped input; 0.25 maps to 0.15625, 0.5 to 0.5.
	 */
	private static float smoothstep(float value) {
		float x = MathHelper.func_76131_a(value, 0.0F, 1.0F);
		return x * x * (3.0F - 2.0F * x);
	}

	/**
	 * Alpha is clamped, so the result always lies on the segment between the two points.
	 */
	private static Vector3d lerp(Vector3d from, Vector3d to, float alpha) {
		float value = MathHelper.func_76131_a(alpha, 0.0F, 1.0F);
		return new Vector3d(
				MathHelper.func_219803_d(value, from.field_72450_a, to.field_72450_a),
				MathHelper.func_219803_d(value, from.field_72448_b, to.field_72448_b),
				MathHelper.func_219803_d(value, from.field_72449_c, to.field_72449_c)
		);
	}

	/**
	 * Wraps the difference to the shortest turn; from 170 to -170 at alpha 0.5 gives 180.
	 */
	private static float interpolateAngle(float from, float to, float alpha) {
		return from + MathHelper.func_76142_g(to - from)
				* MathHelper.func_76131_a(alpha, 0.0F, 1.0F);
	}

	/**
	 * Holds pose, swimming, sneaking, rotation, limb and swing values read from the player, so
	 * restore can put back exactly what applyFrozen replaces.
	 */
	private static final class PlayerRenderState {
		private final Pose forcedPose;
		private final Pose pose;
		private final boolean swimming;
		private final boolean sneaking;
		private final float yaw;
		private final float prevYaw;
		private final float pitch;
		private final float prevPitch;
		private final float renderYaw;
		private final float prevRenderYaw;
		private final float headYaw;
		private final float prevHeadYaw;
		private final float limbSwing;
		private final float limbAmount;
		private final float prevLimbAmount;
		private final float swing;
		private final float prevSwing;

		private PlayerRenderState(ClientPlayerEntity player) {
			this.forcedPose = player.getForcedPose();
			this.pose = player.func_213283_Z();
			this.swimming = player.func_203007_ba();
			this.sneaking = player.func_225608_bj_();
			this.yaw = player.field_70177_z;
			this.prevYaw = player.field_70126_B;
			this.pitch = player.field_70125_A;
			this.prevPitch = player.field_70127_C;
			this.renderYaw = player.field_70761_aq;
			this.prevRenderYaw = player.field_70760_ar;
			this.headYaw = player.field_70759_as;
			this.prevHeadYaw = player.field_70758_at;
			this.limbSwing = player.field_184619_aG;
			this.limbAmount = player.field_70721_aZ;
			this.prevLimbAmount = player.field_184618_aE;
			this.swing = player.field_70733_aJ;
			this.prevSwing = player.field_70732_aI;
		}

		/**
		 * Sets standing, not swimming and not sneaking, points body and head yaws (current and
		 * previous) at faceYaw, and zeroes pitch, limb motion and swing, so the model is drawn
		 * still and interpolation adds no motion.
		 */
		private void applyFrozen(ClientPlayerEntity player, float faceYaw) {
			player.setForcedPose(Pose.STANDING);
			player.func_213301_b(Pose.STANDING);
			player.func_204711_a(false);
			player.func_226284_e_(false);
			player.field_70177_z = player.field_70126_B = faceYaw;
			player.field_70125_A = player.field_70127_C = 0.0F;
			player.field_70761_aq = player.field_70760_ar = faceYaw;
			player.field_70759_as = player.field_70758_at = faceYaw;
			player.field_184619_aG = 0.0F;
			player.field_70721_aZ = player.field_184618_aE = 0.0F;
			player.field_70733_aJ = player.field_70732_aI = 0.0F;
		}

		private void restore(ClientPlayerEntity player) {
			player.setForcedPose(this.forcedPose);
			player.func_213301_b(this.pose);
			player.func_204711_a(this.swimming);
			player.func_226284_e_(this.sneaking);
			player.field_70177_z = this.yaw;
			player.field_70126_B = this.prevYaw;
			player.field_70125_A = this.pitch;
			player.field_70127_C = this.prevPitch;
			player.field_70761_aq = this.renderYaw;
			player.field_70760_ar = this.prevRenderYaw;
			player.field_70759_as = this.headYaw;
			player.field_70758_at = this.prevHeadYaw;
			player.field_184619_aG = this.limbSwing;
			player.field_70721_aZ = this.limbAmount;
			player.field_184618_aE = this.prevLimbAmount;
			player.field_70733_aJ = this.swing;
			player.field_70732_aI = this.prevSwing;
		}
	}

	/**
	 * Subclasses RenderType only to reach its protected factory and state constants.
	 */
	private static final class RedMistRenderTypes extends RenderType {
		/**
		 * Alpha blending for color with separate factors for alpha; the clear task turns blending
		 * off and restores the default blend function.
		 */
		private static final TransparencyState TRANSLUCENT_TRANSPARENCY = new TransparencyState(
				"iceeramen_shackling_red_mist_transparency",
				() -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFuncSeparate(
							GlStateManager.SourceFactor.SRC_ALPHA,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
							GlStateManager.SourceFactor.ONE,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				},
				() -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		private RedMistRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize,
				boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		/**
		 * Builds a quad-mode (7), sorted render type with a 65536-byte buffer for one mist
		 * texture.
		 */
		private static RenderType translucent(String name, ResourceLocation texture) {
			return func_228633_a_(
					name,
					DefaultVertexFormats.field_227849_i_,
					7,
					65536,
					true,
					true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(TRANSLUCENT_TRANSPARENCY)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_)
							.func_228728_a_(true)
			);
		}
	}

	/**
	 * Stake geometry on a 128x128 texture, laid out along local Z from the head at -47 to the tip
	 * ending at 16, so orientLocalZ points the tip along the stake direction.
	 */
	private static final class StakeModel {
		private final ModelRenderer head;
		private final ModelRenderer collar;
		private final ModelRenderer rearShaft;
		private final ModelRenderer midShaft;
		private final ModelRenderer tip;

		/**
		 * The 63-unit span is about 3.9 blocks at the model's 1/16 unit scale; STAKE_LENGTH_SCALE
		 * halves that to about 2 before the length variation.
		 */
		private StakeModel() {
			head = new ModelRenderer(128, 128, 0, 0);
			head.func_228303_a_(-7.5F, -7.5F, -47.0F, 15.0F, 15.0F, 9.0F, 0.0F, false);
			collar = new ModelRenderer(128, 128, 0, 26);
			collar.func_228303_a_(-5.5F, -5.5F, -39.0F, 11.0F, 11.0F, 5.0F, 0.0F, false);
			rearShaft = new ModelRenderer(128, 128, 32, 0);
			rearShaft.func_228303_a_(-3.5F, -3.5F, -35.0F, 7.0F, 7.0F, 29.0F, 0.0F, false);
			midShaft = new ModelRenderer(128, 128, 60, 0);
			midShaft.func_228303_a_(-2.5F, -2.5F, -6.0F, 5.0F, 5.0F, 15.0F, 0.0F, false);
			tip = new ModelRenderer(128, 128, 78, 0);
			tip.func_228303_a_(-1.5F, -1.5F, 9.0F, 3.0F, 3.0F, 7.0F, 0.0F, false);
		}

		/**
		 * All five boxes go into the same vertex builder with the same light and overlay.
		 */
		private void render(MatrixStack matrixStack, IVertexBuilder vertexBuilder, int light, int overlay) {
			this.head.func_228308_a_(matrixStack, vertexBuilder, light, overlay);
			this.collar.func_228308_a_(matrixStack, vertexBuilder, light, overlay);
			this.rearShaft.func_228308_a_(matrixStack, vertexBuilder, light, overlay);
			this.midShaft.func_228308_a_(matrixStack, vertexBuilder, light, overlay);
			this.tip.func_228308_a_(matrixStack, vertexBuilder, light, overlay);
		}
	}

	/**
	 * Offset is relative to the session anchor; direction is unit length.
	 */
	private static final class StakePlacement {
		private final Vector3d offset;
		private final Vector3d direction;

		private StakePlacement(Vector3d offset, Vector3d direction) {
			this.offset = offset;
			this.direction = direction;
		}
	}

	private static final class CameraTarget {
		private final Vector3d position;
		private final float yaw;
		private final float pitch;

		private CameraTarget(Vector3d position, float yaw, float pitch) {
			this.position = position;
			this.yaw = yaw;
			this.pitch = pitch;
		}
	}

	/**
	 * safeDistance is the focus-to-camera distance after the wall adjustment, used to compare the
	 * two sides.
	 */
	private static final class CameraCandidate {
		private final Vector3d position;
		private final double safeDistance;

		private CameraCandidate(Vector3d position, double safeDistance) {
			this.position = position;
			this.safeDistance = safeDistance;
		}
	}
}
