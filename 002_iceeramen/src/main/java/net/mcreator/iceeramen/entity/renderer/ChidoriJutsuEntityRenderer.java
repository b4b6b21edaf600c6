/*
 * Draws the Chidori lightning effects on the client: the charge held in an owner's hand, the
 * Chidori entity's dissolve after a miss, and impact bursts. Three entity kinds are wrapped in
 * HeldChidoriVisualState adapters, so the player layer, the NPC layer and the first-person hand
 * event all use one renderHeld path. Each caller first finds its entity by scanning near the
 * owner. renderHeld then either hands off to ChidoriCel when LightningCel enables it, or builds
 * the geometry here. Bolt shapes come from seeded integer hashes (mix, random01) that are
 * re-rolled every few ticks, and every vertex goes into the blend modes defined in
 * ChidoriRenderTypes.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.List;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.jutsu.JutsuFirstPersonRenderBridge;
import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.LightningJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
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
public final class ChidoriJutsuEntityRenderer {
	/**
	 * Packed lightmap value written on every vertex this class emits and passed to the base entity
	 * render, in place of the light value callers supply.
	 */
	private static final int FULL_LIGHT = 0x00F000F0;
	/**
	 * Vanilla block texture bound by the textured solid core type and returned as the Chidori
	 * entity's texture; sphere vertices sample it with per-cell UVs and are tinted by vertex
	 * colour.
	 */
	private static final ResourceLocation CLEAN_LIGHT = new ResourceLocation("minecraft",
			"textures/block/white_concrete.png");
	private static final ResourceLocation ARC_TEXTURE = new ResourceLocation("iceeramen",
			"textures/particle/lightning_vfx_arc_1.png");
	private static final ResourceLocation HAZE_TEXTURE = new ResourceLocation("iceeramen",
			"textures/particle/lightning_vfx_haze_1.png");
	private static final ResourceLocation STATIC_FORCE_FLASH = new ResourceLocation("iceeramen",
			"textures/particle/static_force_flash_1.png");
	/**
	 * Shared with other classes in the package; used for sphere longitude steps and to turn hash
	 * values in [0, 1] into phase angles.
	 */
	static final float TWO_PI = (float) (Math.PI * 2.0D);
	/**
	 * Render types are built once during static initialisation and reused every frame; the
	 * package-visible ones are also used by other renderers in this package.
	 */
	private static final RenderType CORE_RENDER = ChidoriRenderTypes.solid("iceeramen_chidori_depth_core",
			CLEAN_LIGHT);
	private static final RenderType KNOT_CORE_RENDER = ChidoriRenderTypes.untexturedSolid("iceeramen_chidori_energy_knot_core");
	private static final RenderType PLASMA_RENDER = ChidoriRenderTypes.untexturedAdditive("iceeramen_chidori_energy_knot_plasma");
	static final RenderType SPEAR_CORE_RENDER = ChidoriRenderTypes.untexturedSolid("iceeramen_chidori_spear_depth_core");
	static final RenderType SPEAR_GLOW_RENDER = ChidoriRenderTypes.untexturedAdditive("iceeramen_chidori_spear_additive_glow");
	/**
	 * ARC and HAZE differ only in texture and the sorting flag: haze and flash quads are sorted,
	 * arc ribbons are not.
	 */
	static final RenderType ARC_RENDER = ChidoriRenderTypes.additive("iceeramen_chidori_arc", ARC_TEXTURE, false);
	static final RenderType HAZE_RENDER = ChidoriRenderTypes.additive("iceeramen_chidori_haze", HAZE_TEXTURE, true);
	static final RenderType FLASH_RENDER = ChidoriRenderTypes.additive("iceeramen_chidori_energy_knot_flash", STATIC_FORCE_FLASH, true);
	/**
	 * Applied on both held paths in renderHeld; for example the third-person layers pass 0.93,
	 * giving 0.93 * 1.25 = 1.1625 before the state, pulse and formation factors.
	 */
	static final float HELD_EFFECT_SCALE_MULTIPLIER = 1.25f;

	private ChidoriJutsuEntityRenderer() {
	}

	/**
	 * Read-only view of whichever entity is drawn in the hand, so renderHeld need not know which
	 * of the three entity kinds it received. isHeldState gates drawing entirely, isFormed skips
	 * the 12-tick formation ramp, getHandScale and getHandAlpha feed the size and fade, and
	 * getVisualSeed fixes the random bolt layout. Getters take partialTicks so values are
	 * interpolated between ticks.
	 */
	public interface HeldChidoriVisualState {
		boolean isHeldState();

		boolean isFormed();

		boolean isThrustState();

		boolean isOutwardDischargeState();

		float getAge(float partialTicks);

		float getHandScale(float partialTicks);

		float getHandAlpha(float partialTicks);

		int getVisualSeed();

		LivingEntity getOwner();

		/**
		 * Only the Chidori adapter overrides this, so the current and spear adapters always draw
		 * the blue palette.
		 */
		default boolean isPurpleLightning() {
			return false;
		}
	}

	/**
	 * Adapter for the Chidori entity: held and formed are delegated to the entity, states 2 and 3
	 * count as thrust, and the hand alpha never fades. Every getter tolerates a null entity and
	 * returns a neutral value.
	 */
	private static final class ChidoriHeldVisualState implements HeldChidoriVisualState {
		private final LightningJutsuEntities.ChidoriEntity entity;

		private ChidoriHeldVisualState(LightningJutsuEntities.ChidoriEntity entity) {
			this.entity = entity;
		}

		public boolean isHeldState() {
			return entity != null && entity.isHeldState();
		}

		public boolean isFormed() {
			return entity != null && entity.isFormed();
		}

		public boolean isThrustState() {
			if (entity == null) {
				return false;
			}
			int state = entity.getState();
			// The thrust flag only reaches the ChidoriCel path; renderHeldGeometry does not take
			// it.
			return state == 2 || state == 3;
		}

		public boolean isOutwardDischargeState() {
			return false;
		}

		public float getAge(float partialTicks) {
			// Age is whole ticks lived plus the frame fraction, for example 40 ticks at
			// partialTicks 0.5 gives 40.5, so animation stays smooth between ticks.
			return entity == null ? 0.0F : entity.field_70173_aa + partialTicks;
		}

		public float getHandScale(float partialTicks) {
			// State 2 enlarges the held effect by 13 percent; all other states use the base size.
			return entity != null && entity.getState() == 2 ? 1.13F : 1.0F;
		}

		public float getHandAlpha(float partialTicks) {
			return 1.0F;
		}

		public int getVisualSeed() {
			return entity == null ? 0 : entity.getVisualSeed();
		}

		public LivingEntity getOwner() {
			return entity == null ? null : entity.getOwner();
		}

		public boolean isPurpleLightning() {
			return entity != null && entity.isPurpleLightning();
		}
	}

	/**
	 * Adapter for the current entity: states 0 and 1 are held, state 2 is the outward discharge,
	 * and state 3 fades out over four ticks of phase age. A dead entity is never reported as held.
	 */
	private static final class CurrentHeldVisualState implements HeldChidoriVisualState {
		private final LightningJutsuEntities.ChidoriCurrentEntity entity;

		private CurrentHeldVisualState(LightningJutsuEntities.ChidoriCurrentEntity entity) {
			this.entity = entity;
		}

		public boolean isHeldState() {
			if (entity == null || !entity.func_70089_S()) {
				return false;
			}
			int state = entity.getState();
			return state == 0 || state == 1;
		}

		public boolean isFormed() {
			// Anything past state 0 counts as formed, so renderHeld skips the formation ramp from
			// state 1 on.
			return entity != null && entity.getState() != 0;
		}

		public boolean isThrustState() {
			return false;
		}

		public boolean isOutwardDischargeState() {
			return entity != null && entity.getState() == 2;
		}

		public float getAge(float partialTicks) {
			return entity == null ? 0.0F : entity.field_70173_aa + partialTicks;
		}

		public float getHandScale(float partialTicks) {
			if (entity == null) {
				return 1.0F;
			}
			// During the outward discharge the hand effect shrinks to 82 percent.
			if (entity.getState() == 2) {
				return 0.82F;
			}
			if (entity.getState() == 3) {
				// In state 3 the size follows the fade: alpha 1 gives scale 1.0, alpha 0.5 gives
				// 0.45 + 0.275 = 0.725, alpha 0 gives 0.45.
				float fade = getHandAlpha(partialTicks);
				return 0.45F + fade * 0.55F;
			}
			return 1.0F;
		}

		public float getHandAlpha(float partialTicks) {
			if (entity == null || entity.getState() != 3) {
				return 1.0F;
			}
			// Progress runs from 0 to 1 over four ticks of phase age; for example phase age 2
			// gives progress 0.5, smoothstep 0.5 and alpha 0.5.
			float progress = MathHelper.func_76131_a(entity.getPhaseAge(partialTicks) / 4.0F, 0.0F, 1.0F);
			return 1.0F - smoothstep(progress);
		}

		public int getVisualSeed() {
			return entity == null ? 0 : entity.getVisualSeed();
		}

		public LivingEntity getOwner() {
			return entity == null ? null : entity.getOwner();
		}
	}

	/**
	 * Adapter for the spear entity: states 0 to 2 are held, state 2 is the thrust and is also
	 * treated as formed, and size and alpha never change.
	 */
	private static final class SpearHeldVisualState implements HeldChidoriVisualState {
		private final LightningJutsuEntities.ChidoriSpearEntity entity;

		private SpearHeldVisualState(LightningJutsuEntities.ChidoriSpearEntity entity) {
			this.entity = entity;
		}

		public boolean isHeldState() {
			if (entity == null || !entity.func_70089_S()) {
				return false;
			}
			int state = entity.getState();
			return state == 0 || state == 1 || state == 2;
		}

		public boolean isFormed() {
			return entity != null && (entity.isFormed() || entity.getState() == 2);
		}

		public boolean isThrustState() {
			return entity != null && entity.getState() == 2;
		}

		public boolean isOutwardDischargeState() {
			return false;
		}

		public float getAge(float partialTicks) {
			return entity == null ? 0.0F : entity.field_70173_aa + partialTicks;
		}

		public float getHandScale(float partialTicks) {
			return 1.0F;
		}

		public float getHandAlpha(float partialTicks) {
			return 1.0F;
		}

		public int getVisualSeed() {
			return entity == null ? 0 : entity.getVisualSeed();
		}

		public LivingEntity getOwner() {
			return entity == null ? null : entity.getOwner();
		}
	}

	/**
	 * Each factory returns null for a null entity, so findHeldVisual can pass findHeldSpear's
	 * result straight through and renderHeld then draws nothing.
	 */
	public static HeldChidoriVisualState heldVisualState(LightningJutsuEntities.ChidoriEntity entity) {
		return entity == null ? null : new ChidoriHeldVisualState(entity);
	}

	public static HeldChidoriVisualState heldVisualState(LightningJutsuEntities.ChidoriCurrentEntity entity) {
		return entity == null ? null : new CurrentHeldVisualState(entity);
	}

	public static HeldChidoriVisualState heldVisualState(LightningJutsuEntities.ChidoriSpearEntity entity) {
		return entity == null ? null : new SpearHeldVisualState(entity);
	}

	/**
	 * Registers the renderer factories for the Chidori and purple lightning chain entity types
	 * when the model registry event reaches an instance of this class.
	 */
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(LightningJutsuEntities.CHIDORI, ChidoriRenderer::new);
			RenderingRegistry.registerEntityRenderingHandler(LightningJutsuEntities.PURPLE_LIGHTNING_CHAIN,
					PurpleLightningChainRenderer::new);
		}
	}

	/**
	 * Renders the free Chidori entity itself; outside the miss dissolve it draws no geometry of
	 * its own.
	 */
	public static final class ChidoriRenderer extends EntityRenderer<LightningJutsuEntities.ChidoriEntity> {
		public ChidoriRenderer(EntityRendererManager manager) {
			super(manager);
			// A shadow size of zero, so the effect casts no ground shadow.
			this.field_76989_e = 0.0F;
		}

		public void func_225623_a_(LightningJutsuEntities.ChidoriEntity entity, float entityYaw, float partialTicks,
				MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
			// The dissolve is drawn only in state 4, and only when the entity's position is at
			// least 0.1 blocks (squared distance 0.01) from its impact position.
			if (entity != null && entity.getState() == 4
					&& entity.getImpactPosition().func_72436_e(entity.func_213303_ch()) >= 0.01D) {
				renderHandDissolve(entity, partialTicks, stack, buffer);
			}
			// The base render still runs in every case, with FULL_LIGHT instead of the world light
			// value.
			super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
		}

		public ResourceLocation func_110775_a(LightningJutsuEntities.ChidoriEntity entity) {
			return CLEAN_LIGHT;
		}
	}

	/**
	 * Null-safe; each call adds another layer, so calling it twice on the same renderer would draw
	 * the held effect twice.
	 */
	public static void addHeldPlayerLayer(PlayerRenderer renderer) {
		if (renderer != null) {
			renderer.func_177094_a(new ChidoriHeldPlayerLayer(renderer));
		}
	}

	/**
	 * Draws the held effect on a rendered player's primary arm in third person or on other
	 * players.
	 */
	public static final class ChidoriHeldPlayerLayer
			extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
		public ChidoriHeldPlayerLayer(
				IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer) {
			super(renderer);
		}

		public void func_225628_a_(MatrixStack stack, IRenderTypeBuffer buffer, int packedLight,
				AbstractClientPlayerEntity player, float limbSwing, float limbSwingAmount, float partialTicks,
				float ageInTicks, float netHeadYaw, float headPitch) {
			// Spectators and fully concealed players show nothing. The local player in
			// first-person view is also skipped, because FirstPersonHeldRenderHandler draws that
			// view.
			if (player == null || player.func_175149_v() || CrowConcealmentClientState.isFullyConcealed(player)
					|| shouldSkipFirstPersonOwner(player)) {
				return;
			}
			HeldChidoriVisualState chidori = findHeldVisual(player);
			if (chidori == null) {
				return;
			}
			HandSide side = player.func_184591_cq();
			// Mirrors the sideways offset for left-handed entities.
			float sideSign = side == HandSide.LEFT ? -1.0F : 1.0F;
			stack.func_227860_a_();
			((PlayerModel) func_215332_c()).func_225599_a_(side, stack);
			// After the model moves the matrix onto the primary arm, this offset places the effect
			// at the hand.
			stack.func_227861_a_(sideSign * 0.055F, 0.69D, -0.115D);
			// Third-person scale 0.93, with the level of detail chosen from the distance to the
			// local player.
			renderHeld(chidori, stack, buffer, partialTicks, 0.93F, getHeldLod(player), false);
			stack.func_227865_b_();
		}
	}

	/**
	 * Same placement as the player layer, for shinobi NPCs; invisible NPCs are skipped, and no
	 * concealment or first-person checks apply.
	 */
	public static final class ChidoriHeldNpcLayer extends
			LayerRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> {
		public ChidoriHeldNpcLayer(
				IEntityRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> renderer) {
			super(renderer);
		}

		public void func_225628_a_(MatrixStack stack, IRenderTypeBuffer buffer, int packedLight,
				ShinobiNpcEntity.CustomEntity npc, float limbSwing, float limbSwingAmount, float partialTicks,
				float ageInTicks, float netHeadYaw, float headPitch) {
			if (npc == null || npc.func_82150_aj()) {
				return;
			}
			HeldChidoriVisualState chidori = findHeldVisual(npc);
			if (chidori == null) {
				return;
			}
			HandSide side = npc.func_184591_cq();
			float sideSign = side == HandSide.LEFT ? -1.0F : 1.0F;
			stack.func_227860_a_();
			func_215332_c().func_225599_a_(side, stack);
			stack.func_227861_a_(sideSign * 0.055F, 0.69D, -0.115D);
			renderHeld(chidori, stack, buffer, partialTicks, 0.93F, getHeldLod(npc), false);
			stack.func_227865_b_();
		}
	}

	/**
	 * Draws the local player's held effect and any active spear beam in first-person view, using
	 * the matrix and buffers of the hand render event.
	 */
	@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
	public static final class FirstPersonHeldRenderHandler {
		private FirstPersonHeldRenderHandler() {
		}

		/**
		 * Lowest priority, so other handlers of the event run before this one.
		 */
		@SubscribeEvent(priority = EventPriority.LOWEST)
		public static void onRenderHand(RenderHandEvent event) {
			// The event fires once per hand; drawing only on the main hand keeps the effect from
			// being drawn twice in a frame.
			if (event.getHand() != Hand.MAIN_HAND) {
				return;
			}
			Minecraft minecraft = Minecraft.func_71410_x();
			// Needs a client, a player, a world and settings, and only runs in first-person view.
			if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null
					|| minecraft.field_71474_y == null
					|| minecraft.field_71474_y.func_243230_g() != PointOfView.FIRST_PERSON) {
				return;
			}
			// While the bridge reports its patched first-person path as active, this handler draws
			// nothing.
			if (JutsuFirstPersonRenderBridge.isPatchedFirstPersonActive()) {
				return;
			}
			if (CrowConcealmentClientState.isFullyConcealed(minecraft.field_71439_g)) {
				return;
			}
			HeldChidoriVisualState chidori = findHeldVisual(minecraft.field_71439_g);
			LightningJutsuEntities.ChidoriSpearEntity activeSpearBeam = findActiveSpearBeam(minecraft.field_71439_g);
			// Either source is enough; renderHeld ignores a null visual, so a lone spear beam
			// still draws.
			if (chidori == null && activeSpearBeam == null) {
				return;
			}
			HandSide side = minecraft.field_71439_g.func_184591_cq();
			float sideSign = side == HandSide.LEFT ? -1.0F : 1.0F;
			// The square root of the swing progress pulls the effect inward as the arm swings; for
			// example swing 0.25 gives root 0.5, and the right-hand x offset becomes 0.43 - 0.0225
			// = 0.4075. Equip progress lowers it by up to 0.08.
			float swingRoot = MathHelper
					.func_76129_c(MathHelper.func_76131_a(event.getSwingProgress(), 0.0F, 1.0F));
			MatrixStack stack = event.getMatrixStack();
			stack.func_227860_a_();
			stack.func_227861_a_(sideSign * (0.43F - swingRoot * 0.045F),
					-0.36F - event.getEquipProgress() * 0.08F, -0.88D);
			// First person always uses scale 0.80 and full detail (LOD 0).
			renderHeld(chidori, stack, event.getBuffers(), event.getPartialTicks(), 0.80F, 0, true);
			if (activeSpearBeam != null) {
				ChidoriSpearJutsuEntityRenderer.renderFirstPersonBeam(activeSpearBeam, stack, event.getBuffers(), event.getPartialTicks());
			}
			stack.func_227865_b_();
		}
	}

	/**
	 * Finds the held Chidori owned by this entity, client side only and only while the owner is
	 * alive. It searches the owner's box grown by 12 blocks, keeps live entities in held state
	 * whose stored owner id matches, and returns the one closest by squared distance. If two are
	 * equally close, the first in the list wins; if none match, the result is null.
	 */
	public static LightningJutsuEntities.ChidoriEntity findHeldChidori(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null || !owner.field_70170_p.field_72995_K || !owner.func_70089_S()) {
			return null;
		}
		AxisAlignedBB search = owner.func_174813_aQ().func_186662_g(12.0D);
		List<LightningJutsuEntities.ChidoriEntity> candidates = owner.field_70170_p.func_175647_a(
				LightningJutsuEntities.ChidoriEntity.class, search,
				candidate -> candidate != null && candidate.func_70089_S() && candidate.isHeldState()
						&& candidate.getOwnerEntityId() == owner.func_145782_y());
		LightningJutsuEntities.ChidoriEntity nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (LightningJutsuEntities.ChidoriEntity candidate : candidates) {
			double distance = candidate.func_213303_ch().func_72436_e(owner.func_213303_ch());
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = candidate;
			}
		}
		return nearest;
	}

	/**
	 * Like findHeldChidori, but with an 18-block reach and matching the owner by reference. A
	 * state 3 current is kept only once its radius at partialTicks 0 is at most 0.02; larger state
	 * 3 currents are exactly the case renderCurrentDissolveSource draws.
	 */
	public static LightningJutsuEntities.ChidoriCurrentEntity findHeldCurrent(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null || !owner.field_70170_p.field_72995_K || !owner.func_70089_S()) {
			return null;
		}
		AxisAlignedBB search = owner.func_174813_aQ().func_186662_g(18.0D);
		List<LightningJutsuEntities.ChidoriCurrentEntity> candidates = owner.field_70170_p.func_175647_a(
				LightningJutsuEntities.ChidoriCurrentEntity.class, search, candidate -> candidate != null
						&& candidate.func_70089_S() && candidate.getOwner() == owner
						&& (candidate.getState() != 3 || candidate.getCurrentRadius(0.0F) <= 0.02F));
		LightningJutsuEntities.ChidoriCurrentEntity nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (LightningJutsuEntities.ChidoriCurrentEntity candidate : candidates) {
			double distance = candidate.func_213303_ch().func_72436_e(owner.func_213303_ch());
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = candidate;
			}
		}
		return nearest;
	}

	/**
	 * Spear lookup with a 36-block reach; any state except 3 counts as held.
	 */
	public static LightningJutsuEntities.ChidoriSpearEntity findHeldSpear(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null || !owner.field_70170_p.field_72995_K || !owner.func_70089_S()) {
			return null;
		}
		AxisAlignedBB search = owner.func_174813_aQ().func_186662_g(36.0D);
		List<LightningJutsuEntities.ChidoriSpearEntity> candidates = owner.field_70170_p.func_175647_a(
				LightningJutsuEntities.ChidoriSpearEntity.class, search,
				candidate -> candidate != null && candidate.func_70089_S()
						&& candidate.getOwnerEntityId() == owner.func_145782_y()
						&& candidate.getState() != 3);
		LightningJutsuEntities.ChidoriSpearEntity nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (LightningJutsuEntities.ChidoriSpearEntity candidate : candidates) {
			double distance = candidate.func_213303_ch().func_72436_e(owner.func_213303_ch());
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = candidate;
			}
		}
		return nearest;
	}

	/**
	 * Matches spears in state 2 or 3, so in state 2 the same spear can be both the held visual and
	 * the first-person beam.
	 */
	public static LightningJutsuEntities.ChidoriSpearEntity findActiveSpearBeam(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null || !owner.field_70170_p.field_72995_K || !owner.func_70089_S()) {
			return null;
		}
		AxisAlignedBB search = owner.func_174813_aQ().func_186662_g(36.0D);
		List<LightningJutsuEntities.ChidoriSpearEntity> candidates = owner.field_70170_p.func_175647_a(
				LightningJutsuEntities.ChidoriSpearEntity.class, search,
				candidate -> candidate != null && candidate.func_70089_S()
						&& candidate.getOwnerEntityId() == owner.func_145782_y()
						&& (candidate.getState() == 2 || candidate.getState() == 3));
		LightningJutsuEntities.ChidoriSpearEntity nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (LightningJutsuEntities.ChidoriSpearEntity candidate : candidates) {
			double distance = candidate.func_213303_ch().func_72436_e(owner.func_213303_ch());
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = candidate;
			}
		}
		return nearest;
	}

	/**
	 * Priority is fixed: a held Chidori wins over a current, and a current over a spear, whatever
	 * their distances. Up to three area scans run per call.
	 */
	public static HeldChidoriVisualState findHeldVisual(LivingEntity owner) {
		LightningJutsuEntities.ChidoriEntity chidori = findHeldChidori(owner);
		if (chidori != null) return heldVisualState(chidori);
		LightningJutsuEntities.ChidoriCurrentEntity current = findHeldCurrent(owner);
		if (current != null) return heldVisualState(current);
		return heldVisualState(findHeldSpear(owner));
	}

	/**
	 * LOD 0 for the local player itself or when there is no local player. Otherwise the squared
	 * distance picks the level: under 30 blocks gives 0, under 62 gives 1, beyond that 2. For
	 * example 40 blocks gives 1600 < 3844, so 1.
	 */
	public static int getHeldLod(LivingEntity owner) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71439_g == owner) {
			return 0;
		}
		double distanceSq = minecraft.field_71439_g.func_70068_e(owner);
		return distanceSq < 30.0D * 30.0D ? 0 : distanceSq < 62.0D * 62.0D ? 1 : 2;
	}

	/**
	 * True only when the player being drawn is the local player and the camera is in first person.
	 */
	private static boolean shouldSkipFirstPersonOwner(AbstractClientPlayerEntity player) {
		Minecraft minecraft = Minecraft.func_71410_x();
		return minecraft != null && minecraft.field_71439_g == player && minecraft.field_71474_y != null
				&& minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
	}

	public static void renderHeld(LightningJutsuEntities.ChidoriEntity chidori, MatrixStack stack,
			IRenderTypeBuffer buffer, float partialTicks, float renderScale, int lod, boolean firstPerson) {
		// Wraps the entity in its adapter; a null entity becomes a null state, and the overload
		// below returns at once.
		renderHeld(heldVisualState(chidori), stack, buffer, partialTicks, renderScale, lod, firstPerson);
	}

	public static void renderHeld(HeldChidoriVisualState chidori, MatrixStack stack,
			IRenderTypeBuffer buffer, float partialTicks, float renderScale, int lod, boolean firstPerson) {
		// Nothing is drawn unless the adapter reports held state; this covers both null and
		// finished entities.
		if (chidori == null || !chidori.isHeldState()) return;
		float age = chidori.getAge(partialTicks);
		// Unformed effects grow over their first 12 ticks; for example age 6 gives 0.5 before
		// smoothstep, which maps it to 0.5.
		float formation = chidori.isFormed() ? 1.0F
				: smoothstep(MathHelper.func_76131_a(age / 12.0F, 0.0F, 1.0F));
		float statePulse = chidori.getHandScale(partialTicks);
		// A pulse between 0.915 and 1.005; the low eight bits of the seed offset the phase, so
		// effects nearby do not pulse in step.
		float pulse = 0.96F + 0.045F * MathHelper
				.func_76126_a(age * 2.8F + (chidori.getVisualSeed() & 255) * 0.07F);
		// For example renderScale 0.93, state scale 1, pulse 1 and formation 0.5 give 0.93 * 1.25
		// * (0.28 + 0.36) = 0.744.
		float finalScale = renderScale * HELD_EFFECT_SCALE_MULTIPLIER * statePulse * pulse
				* (0.28F + formation * 0.72F);
		// Alpha starts at 0.32 while forming, reaches 1 when formed, and is then multiplied by the
		// adapter's hand alpha.
		float alpha = (0.32F + formation * 0.68F) * chidori.getHandAlpha(partialTicks);
		int boundedLod = MathHelper.func_76125_a(lod, 0, 2);
		// The cel path receives the scale without pulse or formation and applies formation and
		// alpha itself; the early return keeps the geometry below from also being drawn.
		if (LightningCel.chidoriEnabled()) {
			ChidoriCel.held(stack, buffer, age, chidori.getVisualSeed(),
					renderScale * HELD_EFFECT_SCALE_MULTIPLIER * statePulse,
					formation, chidori.getHandAlpha(partialTicks),
					chidori.isThrustState(), boundedLod, firstPerson,
					chidori.isPurpleLightning());
			return;
		}
		renderHeldGeometry(stack, buffer, age, chidori.getVisualSeed(), finalScale, alpha, boundedLod,
				firstPerson, chidori.isPurpleLightning());
	}

	/**
	 * Draws the shrinking source left behind by a current in state 3 whose radius is still above
	 * 0.02, which is exactly the case findHeldCurrent excludes. The fade runs over four ticks of
	 * phase age, and the size falls from 0.7626 * pulse toward 45 percent of that. It always uses
	 * the blue palette and the third-person sizes.
	 */
	public static void renderCurrentDissolveSource(LightningJutsuEntities.ChidoriCurrentEntity current, MatrixStack stack,
			IRenderTypeBuffer buffer, float partialTicks, int lod) {
		if (current == null || current.getState() != 3 || current.getCurrentRadius(partialTicks) <= 0.02F) return;
		float progress = MathHelper.func_76131_a(current.getPhaseAge(partialTicks) / 4.0F, 0.0F, 1.0F);
		float alpha = 1.0F - smoothstep(progress);
		float age = current.field_70173_aa + partialTicks;
		float pulse = 0.96F + 0.045F * MathHelper.func_76126_a(age * 2.8F + (current.getVisualSeed() & 255) * 0.07F);
		float scale = 0.7626F * pulse * (0.45F + alpha * 0.55F);
		renderHeldGeometry(stack, buffer, age, current.getVisualSeed(), scale, alpha,
				MathHelper.func_76125_a(lod, 0, 2), false, false);
	}

	/**
	 * Scales uniformly about the current origin, then layers the energy knot, the arc branches and
	 * the haze sparks; the matrix pushed here is popped before returning.
	 */
	private static void renderHeldGeometry(MatrixStack stack, IRenderTypeBuffer buffer, float age,
			int visualSeed, float scale, float alpha, int boundedLod, boolean firstPerson, boolean purple) {
		stack.func_227860_a_();
		stack.func_227862_a_(scale, scale, scale);
		renderEnergyKnot(stack, buffer, age, visualSeed, alpha, firstPerson, purple);
		renderHeldBranches(stack, buffer.getBuffer(ARC_RENDER), age, visualSeed, boundedLod, alpha, firstPerson, purple);
		// The sparks' seed is XORed with a salt so their layout differs from the branches that use
		// the same visual seed.
		renderHeldSparks(stack, buffer.getBuffer(HAZE_RENDER), age, visualSeed ^ 0x005A17, boundedLod,
				alpha, firstPerson, purple);
		stack.func_227865_b_();
	}

	/**
	 * Builds the central knot from three nested deformed spheres: an opaque solid core of radius
	 * 0.075 and two additive plasma shells at 0.105 and 0.132. Two camera-facing flash quads
	 * follow, spinning in opposite directions at 23 and 31 degrees per tick. Plasma and flash
	 * alphas are on a 0 to 255 scale, so alpha 1 with full shimmer gives the inner shell 76.
	 */
	private static void renderEnergyKnot(MatrixStack stack, IRenderTypeBuffer buffer, float age,
			int seed, float alpha, boolean firstPerson, boolean purple) {
		int darkR = purple ? 0x70 : 0x84;
		int darkG = purple ? 0x2E : 0xDA;
		int darkB = 0xFF;
		int midR = purple ? 0xBF : 0x1A;
		int midG = purple ? 0x49 : 0x91;
		int midB = purple ? 0xFF : 0xEB;
		// The core is passed a fixed alpha of 0xFF, so only the plasma shells and the flashes fade
		// with the alpha argument.
		drawIrregularEnergyMesh(stack, buffer.getBuffer(KNOT_CORE_RENDER), 0.075F, 6, 12, 0.140F, age, seed,
				0x0019A4, darkR, darkG, darkB, 0xFF, 0xF4, 0xFF, 0xFF);
		// Inner shimmer ranges from 0.68 to 1.0 and outer shimmer from 0.58 to 1.0, each with its
		// own seeded phase and rate.
		float innerShimmer = 0.84F + 0.16F * MathHelper
				.func_76126_a(age * 1.91F + seedPhase(seed, 0x002B17));
		float outerShimmer = 0.79F + 0.21F * MathHelper
				.func_76126_a(age * 1.47F + seedPhase(seed, 0x0041C3));
		drawIrregularEnergyMesh(stack, buffer.getBuffer(PLASMA_RENDER), 0.105F, 5, 10, 0.120F, age, seed,
				0x002B17, midR, midG, midB, 0xE2, 0xB1, 0xFF, clampAlpha(alpha * innerShimmer * 76.0F));
		drawIrregularEnergyMesh(stack, buffer.getBuffer(PLASMA_RENDER), 0.132F, 5, 10, 0.140F, age, seed,
				0x0041C3, purple ? 0x61 : 0x08, purple ? 0x14 : 0x69, purple ? 0xC6 : 0xDC,
				purple ? 0xC4 : 0x74, purple ? 0x6F : 0xE0, 0xFF, clampAlpha(alpha * outerShimmer * 47.0F));
		// radians to degrees
		float flashPhase = seedPhase(seed, 0x005EED) * 57.295776F;
		// First person uses smaller flash quads and lower flash alpha than third person.
		drawCameraLockedQuad(stack, buffer.getBuffer(FLASH_RENDER), Vector3d.field_186680_a, firstPerson ? 0.19F : 0.23F,
				firstPerson ? 0.11F : 0.14F, flashPhase + age * 23.0F, purple ? 0xB8 : 0x54, purple ? 0x5B : 0xCD,
				0xFF, clampAlpha(alpha * (firstPerson ? 78.0F : 94.0F)));
		drawCameraLockedQuad(stack, buffer.getBuffer(FLASH_RENDER), Vector3d.field_186680_a, firstPerson ? 0.12F : 0.15F,
				firstPerson ? 0.18F : 0.22F, -flashPhase - age * 31.0F, 0xDA, 0xF8, 0xFF,
				clampAlpha(alpha * (firstPerson ? 105.0F : 122.0F)));
	}

	/**
	 * Emits a latitude-longitude sphere as quads: latitude runs from -pi/2 to pi/2 in rings steps
	 * and longitude goes fully around in segments steps. Each cell writes its four corners in
	 * order, so 6 rings and 12 segments give 72 quads and 288 vertices. Shared corners are
	 * computed again per cell but land on the same positions, because the deformation depends only
	 * on angles, age and seed.
	 */
	private static void drawIrregularEnergyMesh(MatrixStack stack, IVertexBuilder builder, float baseRadius,
			int rings, int segments, float maxDeformation, float age, int seed, int phaseSalt,
			int recessedR, int recessedG, int recessedB, int raisedR, int raisedG, int raisedB, int alpha) {
		// Returns without drawing for tiny radii, too few rings or segments to enclose a volume,
		// or an invisible alpha.
		if (baseRadius <= 0.001F || rings < 2 || segments < 3 || alpha <= 0) return;
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		for (int ring = 0; ring < rings; ring++) {
			float phi0 = -(float) Math.PI / 2.0F + (float) Math.PI * ring / rings;
			float phi1 = -(float) Math.PI / 2.0F + (float) Math.PI * (ring + 1) / rings;
			for (int segment = 0; segment < segments; segment++) {
				float theta0 = TWO_PI * segment / segments;
				float theta1 = TWO_PI * (segment + 1) / segments;
				irregularEnergyVertex(builder, matrix, normal, baseRadius, phi0, theta0, maxDeformation,
						age, seed, phaseSalt, recessedR, recessedG, recessedB, raisedR, raisedG, raisedB, alpha);
				irregularEnergyVertex(builder, matrix, normal, baseRadius, phi0, theta1, maxDeformation,
						age, seed, phaseSalt, recessedR, recessedG, recessedB, raisedR, raisedG, raisedB, alpha);
				irregularEnergyVertex(builder, matrix, normal, baseRadius, phi1, theta1, maxDeformation,
						age, seed, phaseSalt, recessedR, recessedG, recessedB, raisedR, raisedG, raisedB, alpha);
				irregularEnergyVertex(builder, matrix, normal, baseRadius, phi1, theta0, maxDeformation,
						age, seed, phaseSalt, recessedR, recessedG, recessedB, raisedR, raisedG, raisedB, alpha);
			}
		}
	}

	private static void irregularEnergyVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
			float baseRadius, float phi, float theta, float maxDeformation, float age, int seed,
			int phaseSalt, int recessedR, int recessedG, int recessedB, int raisedR, int raisedG,
			int raisedB, int alpha) {
		// The deformation lies in [-1, 1] and scales the radius by at most 14 percent either way;
		// with maxDeformation 0.12 a deformation of -1 gives 0.88 of the base radius.
		float deformation = energyDeformation(phi, theta, age, seed, phaseSalt);
		float radius = baseRadius * (1.0F + MathHelper.func_76131_a(maxDeformation, 0.0F, 0.14F) * deformation);
		float cosPhi = MathHelper.func_76134_b(phi);
		float x = MathHelper.func_76134_b(theta) * cosPhi;
		float y = MathHelper.func_76126_a(phi);
		float z = MathHelper.func_76126_a(theta) * cosPhi;
		// Heat maps the deformation to [0, 1]: bulging areas move toward the raised colour and
		// dents toward the recessed one, so deformation 0 lands halfway between them.
		float heat = MathHelper.func_76131_a((deformation + 1.0F) * 0.5F, 0.0F, 1.0F);
		int r = MathHelper.func_76125_a(Math.round(MathHelper.func_219799_g(heat, recessedR, raisedR)), 0, 255);
		int g = MathHelper.func_76125_a(Math.round(MathHelper.func_219799_g(heat, recessedG, raisedG)), 0, 255);
		int b = MathHelper.func_76125_a(Math.round(MathHelper.func_219799_g(heat, recessedB, raisedB)), 0, 255);
		// The normal is the undeformed sphere direction, and UV is fixed at 0, 0 for these meshes.
		builder.func_227888_a_(matrix, x * radius, y * radius, z * radius)
				.func_225586_a_(r, g, b, alpha)
				.func_225583_a_(0.0F, 0.0F)
				.func_227891_b_(OverlayTexture.field_229196_a_)
				.func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normal, x, y, z)
				.func_181675_d();
	}

	/**
	 * Sums three drifting sine waves weighted 0.46, 0.32 and 0.22, which add up to 1, so the sum
	 * already stays within [-1, 1]; the clamp only guards against float rounding. Each shell
	 * passes its own salt, so the three shells bulge in different places.
	 */
	private static float energyDeformation(float phi, float theta, float age, int seed, int phaseSalt) {
		float phaseA = seedPhase(seed, phaseSalt);
		float phaseB = seedPhase(seed, phaseSalt ^ 0x006D2B);
		float phaseC = seedPhase(seed, phaseSalt ^ 0x0017A9);
		float first = MathHelper.func_76126_a(theta * 3.0F + phaseA + age * 0.37F) * 0.46F;
		float second = MathHelper.func_76126_a(phi * 4.0F - theta * 2.0F + phaseB - age * 0.43F) * 0.32F;
		float third = MathHelper.func_76126_a((theta + phi) * 5.0F + phaseC + age * 0.29F) * 0.22F;
		return MathHelper.func_76131_a(first + second + third, -1.0F, 1.0F);
	}

	/**
	 * Turns a seed and salt into a fixed angle in [0, 2pi]; only the low five bits of the salt
	 * feed random01's salt argument.
	 */
	private static float seedPhase(int seed, int salt) {
		return (float) random01(seed ^ salt, salt & 31) * TWO_PI;
	}

	/**
	 * Draws an impact burst over the entity's duration: a core sphere, a spinning haze quad, an
	 * expanding pressure ring and a set of branching bolts. The flash fades over the first 44
	 * percent of the progress; the residual holds until 64 percent and then fades. For example
	 * progress 0.22 gives a flash of 1 - smoothstep(0.5) = 0.5, and progress 0.82 gives a residual
	 * of 0.5.
	 */
	public static void renderImpact(LightningStyleVfxEntity.CustomEntity entity, float partialTicks,
			MatrixStack stack, IRenderTypeBuffer buffer, boolean purple) {
		if (entity == null) return;
		if (LightningCel.chidoriEnabled()) {
			ChidoriCel.impact(entity, partialTicks, stack, buffer, purple);
			return;
		}
		float age = entity.field_70173_aa + partialTicks;
		float progress = MathHelper.func_76131_a(age / entity.getDurationTicks(), 0.0F, 1.0F);
		float flash = 1.0F - smoothstep(MathHelper.func_76131_a(progress / 0.44F, 0.0F, 1.0F));
		float residual = progress < 0.64F ? 1.0F : 1.0F - smoothstep((progress - 0.64F) / 0.36F);
		// The radius is kept between 0.65 and 4 blocks, so every size derived from it stays
		// bounded.
		float radius = MathHelper.func_76131_a(entity.getRadius(), 0.65F, 4.0F);
		// The forward axis points from origin to end; when they coincide it falls back to +Z.
		Vector3d forward = safeNormalize(entity.getEndVec().func_178788_d(entity.getOriginVec()),
				new Vector3d(0.0D, 0.0D, 1.0D));
		int seed = entity.getVisualSeed();
		// After the flash ends, the core keeps 35 percent of the residual alpha instead of
		// vanishing.
		drawSphere(stack, buffer.getBuffer(CORE_RENDER), radius * (0.055F + flash * 0.13F), 6, 12,
				purple ? 202 : 238, purple ? 128 : 251, 255, clampAlpha(255.0F * Math.max(flash, residual * 0.35F)));
		drawCameraLockedQuad(stack, buffer.getBuffer(HAZE_RENDER), Vector3d.field_186680_a,
				radius * (0.48F + flash * 0.72F), radius * (0.48F + flash * 0.72F), age * 23.0F,
				purple ? 84 : 110, purple ? 24 : 215, purple ? 214 : 255,
				clampAlpha((44.0F + flash * 148.0F) * residual));
		IVertexBuilder arcs = buffer.getBuffer(ARC_RENDER);
		// The ring grows from 0.12 radius to 1.30 radius with ease-out; at progress 0.5 it is
		// radius * (0.12 + 0.75 * 1.18) = 1.005 radius, and its width narrows to 40 percent by the
		// end.
		float ringRadius = radius * (0.12F + easeOut(progress) * 1.18F);
		renderPressureRing(stack, arcs, forward, ringRadius, radius * 0.027F * (1.0F - progress * 0.6F),
				residual, seed, purple);
		renderImpactBranches(stack, arcs, forward, radius, age, seed, residual, purple);
	}

	/**
	 * Miss dissolve at the entity origin: alpha and size fall over five ticks of phase age, while
	 * a core sphere, a haze quad and five short bolts shrink with the alpha.
	 */
	private static void renderHandDissolve(LightningJutsuEntities.ChidoriEntity chidori, float partialTicks,
			MatrixStack stack, IRenderTypeBuffer buffer) {
		if (LightningCel.chidoriEnabled()) {
			ChidoriCel.missDissolve(chidori, partialTicks, stack, buffer);
			return;
		}
		float progress = MathHelper.func_76131_a(chidori.getPhaseAge(partialTicks) / 5.0F, 0.0F, 1.0F);
		float alpha = 1.0F - smoothstep(progress);
		float scale = 0.45F + (1.0F - progress) * 0.55F;
		stack.func_227860_a_();
		stack.func_227862_a_(scale, scale, scale);
		drawSphere(stack, buffer.getBuffer(CORE_RENDER), 0.075F * alpha, 4, 8, 228, 248, 255,
				clampAlpha(alpha * 245.0F));
		drawCameraLockedQuad(stack, buffer.getBuffer(HAZE_RENDER), Vector3d.field_186680_a, 0.24F * alpha,
				0.24F * alpha, progress * 120.0F, 100, 210, 255, clampAlpha(alpha * 104.0F));
		IVertexBuilder arcs = buffer.getBuffer(ARC_RENDER);
		// The bolt layout is re-rolled every two ticks, so the bolts jump rather than sliding.
		int frame = MathHelper.func_76141_d((chidori.field_70173_aa + partialTicks) / 2.0F);
		for (int i = 0; i < 5; i++) {
			int seed = mix(chidori.getVisualSeed() ^ frame * 0x27D4EB2D ^ i * 0x165667B1);
			Vector3d direction = randomUnitVector(seed);
			// Each bolt starts 0.025 from the centre and reaches between 0.16 and 0.44 along a
			// random direction, scaled by alpha so it retracts as it fades.
			drawLayeredJaggedBolt(stack, arcs, direction.func_186678_a(0.025D),
					direction.func_186678_a((0.16D + random01(seed, 3) * 0.28D) * alpha),
					0.012F, seed, 5, alpha * 0.76F);
		}
		stack.func_227865_b_();
	}

	/**
	 * Draws the held effect's arcs: primary branches first, then thinner fine branches. Each start
	 * point sits just off the core in a random direction. The branch is bent by a fixed outward
	 * bias, pointing further toward -Z in first person, and drawn as a jagged bolt of five to
	 * eight segments.
	 */
	private static void renderHeldBranches(MatrixStack stack, IVertexBuilder builder, float age, int seed,
			int lod, float alpha, boolean firstPerson, boolean purple) {
		// LOD 0, 1 and 2 give 24, 14 and 6 branches in total.
		int primaryCount = lod == 0 ? 10 : lod == 1 ? 6 : 3;
		int fineCount = lod == 0 ? 14 : lod == 1 ? 8 : 3;
		for (int i = 0; i < primaryCount + fineCount; i++) {
			boolean fine = i >= primaryCount;
			// The refresh interval cycles through 2, 3 and 4 ticks by index, so the branches
			// re-roll out of step and the arcs flicker instead of all jumping together.
			int refresh = 2 + i % 3;
			int frame = MathHelper.func_76141_d(age / refresh);
			int branchSeed = mix(seed ^ i * 0x45D9F3B ^ frame * 0x27D4EB2D);
			Vector3d radial = randomUnitVector(branchSeed);
			Vector3d outwardBias = firstPerson ? new Vector3d(0.0D, -0.08D, -0.52D)
					: new Vector3d(0.0D, -0.13D, -0.20D);
			Vector3d direction = safeNormalize(radial.func_178787_e(outwardBias), radial);
			// Primary branches are 0.40 to 0.86 long and fine branches 0.20 to 0.51, and first
			// person scales both by 0.72.
			double baseLength = fine ? 0.20D + random01(branchSeed, 2) * 0.31D
					: 0.40D + random01(branchSeed, 3) * 0.46D;
			double length = baseLength * (firstPerson ? 0.72D : 1.0D);
			Vector3d from = radial.func_186678_a(fine ? 0.035D : 0.055D);
			Vector3d to = from.func_178787_e(direction.func_186678_a(length));
			int segments = 5 + Math.floorMod(branchSeed, 4);
			float width = fine ? 0.010F : 0.021F;
			drawLayeredJaggedBoltPalette(stack, builder, from, to, width, branchSeed, segments,
					alpha * (fine ? 0.72F : 1.0F), purple);
		}
	}

	private static void renderHeldSparks(MatrixStack stack, IVertexBuilder builder, float age, int seed,
			int lod, float alpha, boolean firstPerson, boolean purple) {
		// Full detail gives 6 sparks in first person and 8 otherwise, LOD 1 gives 4, and LOD 2
		// draws none.
		int count = lod == 0 ? (firstPerson ? 6 : 8) : lod == 1 ? 4 : 0;
		int frame = MathHelper.func_76141_d(age / 3.0F);
		for (int i = 0; i < count; i++) {
			int sparkSeed = mix(seed ^ frame * 0x1F123BB5 ^ i * 0x6C8E9CF5);
			Vector3d direction = randomUnitVector(sparkSeed);
			double distance = (0.18D + random01(sparkSeed, 5) * 0.48D) * (firstPerson ? 0.72D : 1.0D);
			Vector3d center = direction.func_186678_a(distance);
			// The blink stays between 0.45 and 1.0, with each spark offset in phase by its index.
			float blink = 0.45F + 0.55F * Math.abs(MathHelper.func_76126_a(age * 4.8F + i * 1.73F));
			float size = 0.018F + (float) random01(sparkSeed, 6) * 0.032F;
			// Each spark is a spinning quad 2.8 times wider than it is tall, 0.018 to 0.05 in
			// half-height.
			drawCameraLockedQuad(stack, builder, center, size * 2.8F, size, age * 59.0F + i * 31.0F,
					purple ? 229 : 222, purple ? 174 : 249, 255, clampAlpha(alpha * blink * 210.0F));
		}
	}

	/**
	 * Draws 22 bolts re-rolled every two ticks. The first 9 lean along the forward axis and are
	 * thicker and fully bright; the other 13 spray in random directions at 74 percent alpha. Eight
	 * filaments then join pairs of random points on a shell around the centre.
	 */
	private static void renderImpactBranches(MatrixStack stack, IVertexBuilder builder, Vector3d forward,
			float radius, float age, int seed, float alpha, boolean purple) {
		int frame = MathHelper.func_76141_d(age / 2.0F);
		int branchCount = 22;
		for (int i = 0; i < branchCount; i++) {
			int branchSeed = mix(seed ^ frame * 0x27D4EB2D ^ i * 0x165667B1);
			Vector3d radial = randomUnitVector(branchSeed);
			Vector3d direction = i < 9 ? safeNormalize(forward.func_186678_a(0.70D)
					.func_178787_e(radial.func_186678_a(0.72D)), forward) : radial;
			// Branch lengths run from 0.42 to 1.54 times the impact radius.
			double length = (0.42D + random01(branchSeed, 11) * 1.12D) * radius;
			Vector3d start = radial.func_186678_a(random01(branchSeed, 12) * 0.10D * radius);
			Vector3d end = start.func_178787_e(direction.func_186678_a(length));
			int segments = 5 + Math.floorMod(branchSeed, 4);
			drawLayeredJaggedBoltPalette(stack, builder, start, end, radius * (i < 9 ? 0.025F : 0.016F),
					branchSeed, segments, alpha * (i < 9 ? 1.0F : 0.74F), purple);
		}
		for (int i = 0; i < 8; i++) {
			// The filament seed does not include the frame, so the eight filaments keep the same
			// shape for the whole impact.
			int filamentSeed = mix(seed ^ i * 0x5BD1E995);
			Vector3d a = randomUnitVector(filamentSeed).func_186678_a(radius * (0.28D + random01(filamentSeed, 15) * 0.20D));
			Vector3d b = randomUnitVector(filamentSeed ^ 0x6E624EB7).func_186678_a(radius * (0.30D + random01(filamentSeed, 16) * 0.25D));
			drawLayeredJaggedBoltPalette(stack, builder, a, b, radius * 0.010F, filamentSeed, 5, alpha * 0.54F, purple);
		}
	}

	/**
	 * Builds two axes perpendicular to the normal and traces a 36-segment loop in that plane. Each
	 * point's radius is jittered by up to plus or minus 6.5 percent from the seed alone, so the
	 * wobble stays fixed over time. Each segment is drawn twice: a dim halo at three times the
	 * width and a bright narrow core.
	 */
	private static void renderPressureRing(MatrixStack stack, IVertexBuilder builder, Vector3d normal,
			float radius, float width, float alpha, int seed, boolean purple) {
		// A nearly vertical normal would be almost parallel to +Y, so the reference axis switches
		// to +X to keep the cross product from vanishing.
		Vector3d reference = Math.abs(normal.field_72448_b) > 0.82D ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D);
		Vector3d right = safeNormalize(normal.func_72431_c(reference), new Vector3d(1.0D, 0.0D, 0.0D));
		Vector3d up = safeNormalize(right.func_72431_c(normal), new Vector3d(0.0D, 1.0D, 0.0D));
		int segments = 36;
		Vector3d previous = right.func_186678_a(radius);
		for (int i = 1; i <= segments; i++) {
			double angle = (double) TWO_PI * i / segments;
			double noise = 1.0D + (random01(seed, i + 30) - 0.5D) * 0.13D;
			Vector3d point = right.func_186678_a(Math.cos(angle) * radius * noise)
					.func_178787_e(up.func_186678_a(Math.sin(angle) * radius * noise));
			drawCameraFacingRibbon(stack, builder, previous, point, width * 3.0F, purple ? 92 : 72,
					purple ? 24 : 190, purple ? 220 : 255, clampAlpha(alpha * 70.0F));
			drawCameraFacingRibbon(stack, builder, previous, point, width, purple ? 210 : 225,
					purple ? 132 : 250, 255, clampAlpha(alpha * 225.0F));
			previous = point;
		}
	}

	/**
	 * Blue-palette shortcut used by other renderers in the package.
	 */
	static void drawLayeredJaggedBolt(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to,
			float width, int seed, int segments, float alpha) {
		drawLayeredJaggedBoltPalette(stack, builder, from, to, width, seed, segments, alpha, false);
	}

	/**
	 * Splits the line into segments and offsets each inner point sideways and upward by seeded
	 * amounts. Each segment is drawn as three stacked ribbons, a wide faint glow, a middle band
	 * and a thin bright core. Zero-length lines, hairline widths and near-invisible alphas return
	 * without drawing.
	 */
	private static void drawLayeredJaggedBoltPalette(MatrixStack stack, IVertexBuilder builder, Vector3d from,
			Vector3d to, float width, int seed, int segments, float alpha, boolean purple) {
		Vector3d delta = to.func_178788_d(from);
		if (delta.func_189985_c() < 0.000001D || width <= 0.001F || alpha <= 0.01F) return;
		Vector3d direction = delta.func_72432_b();
		Vector3d reference = Math.abs(direction.field_72448_b) > 0.82D
				? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D);
		Vector3d side = safeNormalize(direction.func_72431_c(reference), new Vector3d(1.0D, 0.0D, 0.0D));
		Vector3d up = safeNormalize(side.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
		double length = delta.func_72433_c();
		// Zigzag amplitude grows with length but is bounded: length 0.5 gives 0.09, while length 2
		// would give 0.36 and is capped at 0.22.
		double jitter = MathHelper.func_76131_a((float) (length * 0.18D), 0.035F, 0.22F);
		Vector3d previous = from;
		for (int i = 1; i <= segments; i++) {
			double t = (double) i / segments;
			// The sine envelope is zero at both ends and largest at the middle, so the bolt stays
			// pinned to from and to.
			double envelope = Math.sin(Math.PI * t);
			// Sideways offsets reach plus or minus the jitter and upward offsets plus or minus
			// 0.775 of it; the last point gets no offset, so the bolt ends exactly at to.
			double sideOffset = i == segments ? 0.0D : (random01(seed, i * 2 + 70) - 0.5D) * 2.0D * jitter * envelope;
			double upOffset = i == segments ? 0.0D : (random01(seed, i * 2 + 71) - 0.5D) * 1.55D * jitter * envelope;
			Vector3d point = from.func_178787_e(delta.func_186678_a(t))
					.func_178787_e(side.func_186678_a(sideOffset))
					.func_178787_e(up.func_186678_a(upOffset));
			drawCameraFacingRibbon(stack, builder, previous, point, width * 3.2F, purple ? 133 : 65,
					purple ? 39 : 184, 255, clampAlpha(alpha * 88.0F));
			drawCameraFacingRibbon(stack, builder, previous, point, width * 1.45F, purple ? 213 : 143,
					purple ? 116 : 224, 255, clampAlpha(alpha * 205.0F));
			drawCameraFacingRibbon(stack, builder, previous, point, width * 0.48F, 249,
					purple ? 225 : 253, 255, clampAlpha(alpha * 255.0F));
			previous = point;
		}
	}

	/**
	 * Draws a flat strip from start to end, turned to face the viewer. The view's right and up
	 * axes are taken through the inverse of the current pose matrix into local space, and the
	 * right axis is projected onto the plane perpendicular to the line. The result, scaled by
	 * halfWidth, gives the strip's two long edges. If the matrix cannot be inverted, world X and Y
	 * are used instead.
	 */
	static void drawCameraFacingRibbon(MatrixStack stack, IVertexBuilder builder, Vector3d start,
			Vector3d end, float halfWidth, int r, int g, int b, int alpha) {
		Vector3d line = end.func_178788_d(start);
		if (line.func_189985_c() < 0.0000001D || halfWidth <= 0.0005F || alpha <= 0) return;
		MatrixStack.Entry entry = stack.func_227866_c_();
		// A copy of the pose matrix is inverted in place, and the boolean result says whether
		// inversion succeeded, so the original pose stays untouched.
		Matrix4f inverse = entry.func_227870_a_().func_226601_d_();
		Vector3d cameraRight = new Vector3d(1.0D, 0.0D, 0.0D);
		Vector3d cameraUp = new Vector3d(0.0D, 1.0D, 0.0D);
		if (inverse.func_226600_c_()) {
			Vector4f right4 = new Vector4f(1.0F, 0.0F, 0.0F, 0.0F);
			Vector4f up4 = new Vector4f(0.0F, 1.0F, 0.0F, 0.0F);
			right4.func_229372_a_(inverse);
			up4.func_229372_a_(inverse);
			cameraRight = new Vector3d(right4.func_195910_a(), right4.func_195913_b(), right4.func_195914_c());
			cameraUp = new Vector3d(up4.func_195910_a(), up4.func_195913_b(), up4.func_195914_c());
		}
		Vector3d direction = line.func_72432_b();
		Vector3d projected = cameraRight.func_178788_d(direction.func_186678_a(cameraRight.func_72430_b(direction)));
		// When the line runs along the view's right axis the projection collapses, so the up axis
		// is projected instead.
		if (projected.func_189985_c() < 0.000001D) {
			projected = cameraUp.func_178788_d(direction.func_186678_a(cameraUp.func_72430_b(direction)));
		}
		Vector3d side = safeNormalize(projected, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(halfWidth);
		Vector3d normalDirection = safeNormalize(direction.func_72431_c(side), new Vector3d(0.0D, 1.0D, 0.0D));
		drawQuad(stack, builder, start.func_178788_d(side), end.func_178788_d(side), end.func_178787_e(side),
				start.func_178787_e(side), r, g, b, alpha, normalDirection);
	}

	/**
	 * Billboard quad around center, lying in the view plane and rotated by rotationDegrees within
	 * it. Unlike the ribbon, it draws nothing if the pose matrix cannot be inverted. At 90
	 * degrees, axisA becomes up * halfWidth and axisB becomes -right * halfHeight.
	 */
	static void drawCameraLockedQuad(MatrixStack stack, IVertexBuilder builder, Vector3d center, float halfWidth,
			float halfHeight, float rotationDegrees, int r, int g, int b, int alpha) {
		if (alpha <= 0 || halfWidth <= 0.001F || halfHeight <= 0.001F) return;
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f inverse = entry.func_227870_a_().func_226601_d_();
		if (!inverse.func_226600_c_()) return;
		Vector4f right4 = new Vector4f(1.0F, 0.0F, 0.0F, 0.0F);
		Vector4f up4 = new Vector4f(0.0F, 1.0F, 0.0F, 0.0F);
		right4.func_229372_a_(inverse);
		up4.func_229372_a_(inverse);
		Vector3d right = safeNormalize(new Vector3d(right4.func_195910_a(), right4.func_195913_b(), right4.func_195914_c()),
				new Vector3d(1.0D, 0.0D, 0.0D));
		Vector3d up = safeNormalize(new Vector3d(up4.func_195910_a(), up4.func_195913_b(), up4.func_195914_c()),
				new Vector3d(0.0D, 1.0D, 0.0D));
		// Converts degrees to radians with pi / 180.
		float radians = rotationDegrees * 0.017453292F;
		Vector3d axisA = right.func_186678_a(MathHelper.func_76134_b(radians))
				.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(radians)))
				.func_186678_a(halfWidth);
		Vector3d axisB = up.func_186678_a(MathHelper.func_76134_b(radians))
				.func_178787_e(right.func_186678_a(-MathHelper.func_76126_a(radians)))
				.func_186678_a(halfHeight);
		drawQuad(stack, builder, center.func_178788_d(axisA).func_178788_d(axisB),
				center.func_178787_e(axisA).func_178788_d(axisB),
				center.func_178787_e(axisA).func_178787_e(axisB),
				center.func_178788_d(axisA).func_178787_e(axisB), r, g, b, alpha,
				safeNormalize(right.func_72431_c(up), new Vector3d(0.0D, 0.0D, 1.0D)));
	}

	/**
	 * Same latitude-longitude quad layout as drawIrregularEnergyMesh, with a constant radius, one
	 * colour and UVs spanning 0 to 1 in each cell.
	 */
	private static void drawSphere(MatrixStack stack, IVertexBuilder builder, float radius, int rings,
			int segments, int r, int g, int b, int alpha) {
		if (radius <= 0.001F || alpha <= 0) return;
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		for (int ring = 0; ring < rings; ring++) {
			float phi0 = -(float) Math.PI / 2.0F + (float) Math.PI * ring / rings;
			float phi1 = -(float) Math.PI / 2.0F + (float) Math.PI * (ring + 1) / rings;
			for (int segment = 0; segment < segments; segment++) {
				float theta0 = TWO_PI * segment / segments;
				float theta1 = TWO_PI * (segment + 1) / segments;
				sphereVertex(builder, matrix, normal, radius, phi0, theta0, 0.0F, 1.0F, r, g, b, alpha);
				sphereVertex(builder, matrix, normal, radius, phi0, theta1, 1.0F, 1.0F, r, g, b, alpha);
				sphereVertex(builder, matrix, normal, radius, phi1, theta1, 1.0F, 0.0F, r, g, b, alpha);
				sphereVertex(builder, matrix, normal, radius, phi1, theta0, 0.0F, 0.0F, r, g, b, alpha);
			}
		}
	}

	private static void sphereVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, float radius,
			float phi, float theta, float u, float v, int r, int g, int b, int alpha) {
		float cosPhi = MathHelper.func_76134_b(phi);
		float x = MathHelper.func_76134_b(theta) * cosPhi;
		float y = MathHelper.func_76126_a(phi);
		float z = MathHelper.func_76126_a(theta) * cosPhi;
		builder.func_227888_a_(matrix, x * radius, y * radius, z * radius)
				.func_225586_a_(r, g, b, alpha)
				.func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_)
				.func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normal, x, y, z)
				.func_181675_d();
	}

	/**
	 * Emits the corners in the order given, with UVs (0,1), (1,1), (1,0), (0,0), and one shared
	 * normal that falls back to +Y when degenerate; callers must pass the corners in order around
	 * the quad.
	 */
	private static void drawQuad(MatrixStack stack, IVertexBuilder builder, Vector3d corner0, Vector3d corner1,
			Vector3d corner2, Vector3d corner3, int r, int g, int b, int alpha, Vector3d normalDirection) {
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		Vector3d n = safeNormalize(normalDirection, new Vector3d(0.0D, 1.0D, 0.0D));
		vertex(builder, matrix, normal, corner0, 0.0F, 1.0F, r, g, b, alpha, n);
		vertex(builder, matrix, normal, corner1, 1.0F, 1.0F, r, g, b, alpha, n);
		vertex(builder, matrix, normal, corner2, 1.0F, 0.0F, r, g, b, alpha, n);
		vertex(builder, matrix, normal, corner3, 0.0F, 0.0F, r, g, b, alpha, n);
	}

	private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
			Vector3d point, float u, float v, int r, int g, int b, int alpha, Vector3d n) {
		builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b,
				(float) point.field_72449_c)
				.func_225586_a_(r, g, b, alpha)
				.func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_)
				.func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normal, (float) n.field_72450_a, (float) n.field_72448_b,
						(float) n.field_72449_c)
				.func_181675_d();
	}

	/**
	 * Picks y uniformly in [-1, 1] and an angle uniformly around the axis, which spreads points
	 * evenly over the unit sphere; the max guards the square root against a tiny negative from
	 * rounding.
	 */
	private static Vector3d randomUnitVector(int seed) {
		double y = random01(seed, 0) * 2.0D - 1.0D;
		double angle = random01(seed, 1) * Math.PI * 2.0D;
		double flat = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
		return new Vector3d(Math.cos(angle) * flat, y, Math.sin(angle) * flat);
	}

	/**
	 * Deterministic value in [0, 1] that depends only on seed and salt; the same pair always gives
	 * the same shape. The low 24 bits are divided by 2^24 - 1, so all 24 bits set give exactly
	 * 1.0.
	 */
	static double random01(int seed, int salt) {
		int value = mix(seed ^ salt * 0x9E3779B9);
		return (value & 0x00FFFFFF) / 16777215.0D;
	}

	/**
	 * Integer hash built from alternating xor-shifts and multiplies; Java int multiplication wraps
	 * on overflow, which the mixing depends on. It is fully deterministic, so seeds that include a
	 * frame counter change only when the frame changes.
	 */
	static int mix(int value) {
		value ^= value >>> 16;
		value *= 0x7FEB352D;
		value ^= value >>> 15;
		value *= 0x846CA68B;
		value ^= value >>> 16;
		return value;
	}

	/**
	 * Squared lengths under 1e-7 count as zero; in that case the normalised fallback is returned,
	 * or +Y when the fallback is null or zero too.
	 */
	static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		if (vector == null || vector.func_189985_c() < 0.0000001D) {
			return fallback == null || fallback.func_189985_c() < 0.0000001D
					? new Vector3d(0.0D, 1.0D, 0.0D) : fallback.func_72432_b();
		}
		return vector.func_72432_b();
	}

	/**
	 * Clamped 3x^2 - 2x^3 curve with flat ends; for example 0.25 gives 0.15625 and 0.5 gives 0.5.
	 */
	static float smoothstep(float value) {
		float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
		return clamped * clamped * (3.0F - 2.0F * clamped);
	}

	/**
	 * Quadratic ease-out: fast at first, then slowing; 0.5 gives 0.75.
	 */
	private static float easeOut(float value) {
		float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
		return 1.0F - (1.0F - clamped) * (1.0F - clamped);
	}

	/**
	 * Rounds and clamps to a colour byte, so 300 becomes 255 and -4 becomes 0; callers pre-scale,
	 * for example alpha * 205.
	 */
	static int clampAlpha(float alpha) {
		return MathHelper.func_76125_a(Math.round(alpha), 0, 255);
	}

	/**
	 * Subclass of RenderType so the factory methods can reach its protected state objects and
	 * constructor.
	 */
	private static final class ChidoriRenderTypes extends RenderType {
		/**
		 * Additive blending adds source colour weighted by its alpha onto the destination, so
		 * overlapping bolts and glows brighten rather than cover each other; clearing restores the
		 * default blend function.
		 */
		private static final RenderState.TransparencyState ADDITIVE = new RenderState.TransparencyState(
				"iceeramen_chidori_additive",
				() -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
							GlStateManager.DestFactor.ONE);
				},
				() -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});
		/**
		 * Solid types turn blending off during setup and restore the default blend function when
		 * cleared.
		 */
		private static final RenderState.TransparencyState SOLID = new RenderState.TransparencyState(
				"iceeramen_chidori_solid",
				RenderSystem::disableBlend,
				() -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		private ChidoriRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize,
				boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		/**
		 * Textured additive type with a 65536-byte buffer; the caller chooses whether its quads
		 * are sorted.
		 */
		private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(ADDITIVE)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_)
							.func_228728_a_(true));
		}

		/**
		 * Textured solid type with a 32768-byte buffer and no sorting.
		 */
		private static RenderType solid(String name, ResourceLocation texture) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 32768, true, false,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(SOLID)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228495_E_)
							.func_228728_a_(true));
		}

		/**
		 * Solid type without the texture state, used where vertices carry UV 0, 0 and only colour
		 * matters.
		 */
		private static RenderType untexturedSolid(String name) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 32768, false, false,
					RenderType.State.func_228694_a_()
							.func_228724_a_(field_228523_o_)
							.func_228726_a_(SOLID)
							.func_228716_a_(field_228533_y_)
							.func_228723_a_(field_228520_l_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228495_E_)
							.func_228728_a_(false));
		}

		/**
		 * Additive counterpart of untexturedSolid, with sorting enabled and the larger buffer.
		 */
		private static RenderType untexturedAdditive(String name) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, false, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(field_228523_o_)
							.func_228726_a_(ADDITIVE)
							.func_228716_a_(field_228533_y_)
							.func_228723_a_(field_228520_l_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_)
							.func_228728_a_(false));
		}
	}
}
