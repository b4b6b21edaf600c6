/*
 * Builds the Susanoo pilot's pose on the client from an Epic Fight skeleton, then hands that pose
 * to the pilot's own renderer to draw. The patched renderer is registered once through the mod
 * event bus. On each frame, render calls sampleOwnerPose, which picks an animation patch and poses
 * its armature for the partial tick. samplePose then reads joints through alias lists and converts
 * their rotations, pivot offsets and skinning matrices into the Geo basis and pixel units. Weapon
 * matrices taken from the Tool joints are attached last. The armature's joint transforms are
 * shared, mutable state: they must be reset and re-posed before they are read.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.compat.epicfight.EpicFightSusanooPilotCompat;
import net.mcreator.iceeramen.compat.epicfight.EpicFightSusanooWeaponCompat;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotEntities;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponActionSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponDefinition;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.BowItem;
import net.minecraft.item.CrossbowItem;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.gameasset.Models;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Client-only Epic Fight patched renderer for the Susanoo pilot. Epic Fight supplies the sampled
 * skeleton pose while the pilot's own renderer draws the model.
 */
@OnlyIn(Dist.CLIENT)
public final class EpicFightSusanooPilotClientCompat {
	/*
	 * Converts Epic Fight joint offsets in blocks into authored Geo pixel units.
	 */
	private static final float GEO_PIXELS_PER_BLOCK = 16.0F;
	/**
	 * findJoint checks each alias list in order and the first joint found wins. Torso and Body
	 * appear in both this list and the lower torso list, so an armature with Torso but no Chest
	 * gives both segments the same joint.
	 */
	private static final String[] BODY_JOINTS = {"Chest", "Torso", "Body"};
	private static final String[] LOWER_TORSO_JOINTS = {"Torso", "Waist", "Body"};
	private static final String[] HEAD_JOINTS = {"Head", "head", "BipedHead"};
	private static final String[] RIGHT_ARM_JOINTS = {"Arm_R", "Shoulder_R", "RightArm"};
	private static final String[] LEFT_ARM_JOINTS = {"Arm_L", "Shoulder_L", "LeftArm"};
	/**
	 * The Hand joints are tried before the Elbow joints, so a rig that has both drives the forearm
	 * from the hand joint.
	 */
	private static final String[] RIGHT_FOREARM_JOINTS = {"Hand_R", "RightHand", "Elbow_R"};
	private static final String[] LEFT_FOREARM_JOINTS = {"Hand_L", "LeftHand", "Elbow_L"};
	private static final String[] RIGHT_LEG_JOINTS = {"Thigh_R", "Leg_R", "RightLeg"};
	private static final String[] LEFT_LEG_JOINTS = {"Thigh_L", "Leg_L", "LeftLeg"};
	/**
	 * Leg_R and Leg_L are also aliases of the upper leg lists. On a rig without Thigh joints, the
	 * upper and lower leg therefore resolve to the same joint and receive the same rotation.
	 */
	private static final String[] RIGHT_LOWER_LEG_JOINTS = {"Leg_R", "Knee_R", "RightLeg"};
	private static final String[] LEFT_LOWER_LEG_JOINTS = {"Leg_L", "Knee_L", "LeftLeg"};
	/**
	 * The Tool joint names are looked up directly, with no aliases. A rig without them gets no
	 * weapon transform for that hand.
	 */
	private static final String RIGHT_TOOL_JOINT = "Tool_R";
	private static final String LEFT_TOOL_JOINT = "Tool_L";
	/**
	 * This flag is read and written only inside the synchronized registerModBus, so concurrent
	 * callers cannot register the class twice.
	 */
	private static boolean registered;

	private EpicFightSusanooPilotClientCompat() {}

	/**
	 * Repeated calls are ignored after the first, so the event handler is subscribed at most once
	 * however many times setup code runs.
	 */
	public static synchronized void registerModBus() {
		if (registered)
			return;
		registered = true;
		// The class object is registered rather than an instance, so only static methods marked
		// @SubscribeEvent, such as onPatchedRendererProviders, receive events.
		FMLJavaModLoadingContext.get().getModEventBus().register(EpicFightSusanooPilotClientCompat.class);
	}

	@SubscribeEvent
	public static void onPatchedRendererProviders(PatchedRenderersEvent.Add event) {
		// Epic Fight is given a constructor reference and builds the patched renderer itself
		// whenever it needs one for the pilot entity type.
		event.addPatchedEntityRenderer(SusanooPilotEntities.SUSANOO_PILOT, EpicFightSusanooPatchedRenderer::new);
	}

	/**
	 * The patched renderer draws nothing itself. It always delegates to the entity's original
	 * renderer, and the Epic Fight patch is switched into a vanilla pass around that call.
	 */
	private static final class EpicFightSusanooPatchedRenderer extends PatchedEntityRenderer<SusanooPilotEntity, EpicFightSusanooPilotCompat.SusanooPilotEntityPatch, EntityRenderer<SusanooPilotEntity>> {
		@Override
		public void render(SusanooPilotEntity entity, EpicFightSusanooPilotCompat.SusanooPilotEntityPatch entityPatch, EntityRenderer<SusanooPilotEntity> originalRenderer, IRenderTypeBuffer buffers,
				MatrixStack matrices, int packedLight, float partialTicks) {
			// Delegate to the original renderer, feeding it the sampled Epic Fight pose when possible.
			if (originalRenderer instanceof SusanooPilotRenderer && entityPatch != null) {
				// The pose is sampled before the vanilla pass begins, so animator and armature
				// state is read outside the begin/end bracket.
				SusanooBipedPose pose = sampleOwnerPose(entity, partialTicks);
				float yaw = lerpWrappedYaw(partialTicks, entity.field_70760_ar, entity.field_70761_aq);
				// The begin and end calls are paired through finally, so the patch leaves the
				// vanilla pass even if drawing throws.
				entityPatch.beginVanillaRendererPass();
				try {
					((SusanooPilotRenderer)originalRenderer).renderWithPose(entity, yaw, partialTicks, matrices, buffers, packedLight, pose);
				} finally {
					entityPatch.endVanillaRendererPass();
				}
				// Returning here keeps the generic branch below from drawing the entity a second
				// time.
				return;
			}
			// When the original renderer is of another type, it draws without a sampled pose. When
			// there is no original renderer at all, nothing is drawn.
			if (originalRenderer != null) {
				if (entityPatch != null)
					entityPatch.beginVanillaRendererPass();
				try {
					// The yaw passed here is the same interpolated body yaw used by the pose
					// branch above.
					originalRenderer.func_225623_a_(entity, lerpWrappedYaw(partialTicks, entity.field_70760_ar, entity.field_70761_aq), partialTicks, matrices, buffers, packedLight);
				} finally {
					if (entityPatch != null)
						entityPatch.endVanillaRendererPass();
				}
			}
		}
	}

	/**
	 * The partial tick is clamped to 0..1 and the yaw difference is wrapped into -180..180 before
	 * interpolating, so the turn goes the short way. For example, previous 170 and current -170
	 * give a raw difference of -340, which wraps to 20; at t=0.5 the result is 180.
	 */
	static float lerpWrappedYaw(float partialTicks, float previousYaw, float yaw) {
		float time = MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
		return previousYaw + MathHelper.func_76142_g(yaw - previousYaw) * time;
	}

	/**
	 * Returns the identity pose whenever the owner, its living patch, the model's armature or the
	 * client animator is missing. Otherwise the result is the sampled pose with weapon transforms
	 * attached.
	 */
	private static SusanooBipedPose sampleOwnerPose(SusanooPilotEntity entity, float partialTicks) {
		PlayerEntity owner = entity == null ? null : entity.getOwnerPlayer();
		if (owner == null)
			return SusanooBipedPose.identity();
		/*
		 * The owner's patch drives the pose by default. At logical stage 4 or during Perfect flight
		 * the pilot's own proxy patch is sampled instead when it is present.
		 */
		EntityPatch<?> rawPatch = owner.getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).orElse(null);
		if (!(rawPatch instanceof LivingEntityPatch<?>))
			return SusanooBipedPose.identity();
		LivingEntityPatch<?> ownerPatch = (LivingEntityPatch<?>)(Object)rawPatch;
		LivingEntityPatch<?> animationPatch = ownerPatch;
		// The proxy patch replaces the owner's only when the pilot's capability really is a
		// SusanooPilotEntityPatch. If it is not, the owner's animation is still used in these
		// states.
		if (entity.getLogicalStage() == 4 || entity.isPerfectFlightActive()) {
			EntityPatch<?> rawProxyPatch = entity.getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).orElse(null);
			if (rawProxyPatch instanceof EpicFightSusanooPilotCompat.SusanooPilotEntityPatch)
				animationPatch = (LivingEntityPatch<?>)(Object)rawProxyPatch;
		}
		// The logical-client model gives the armature whose joints are posed and read below.
		ClientModel model = (ClientModel)(Object)animationPatch.getEntityModel((Models)ClientModels.LOGICAL_CLIENT);
		Armature armature = model == null ? null : model.getArmature();
		if (armature == null || animationPatch.getClientAnimator() == null) {
			return SusanooBipedPose.identity();
		}
		// The order matters: the transforms are reset first and then filled for this partial tick,
		// so getJointTransforms reflects the current frame rather than the previous sample.
		armature.initializeTransform();
		animationPatch.getClientAnimator().setPoseToModel(partialTicks);
		SusanooBipedPose pose = samplePose(armature, armature.getJointTransforms());
		if (entity.isPerfectFlightActive())
			pose = preparePerfectFlightPose(pose, animationPatch);
		// Weapons are resolved from the owner and the owner's patch even when the armature belongs
		// to the proxy patch, so Tool joints are read from whichever skeleton was posed.
		return withAnimatedWeaponTransforms(pose, owner, ownerPatch, armature);
	}

	/**
	 * During Perfect flight, zeroes the head rotation when the base layer is playing Epic Fight's
	 * stock flying animation. Any other pose is left unchanged.
	 */
	private static SusanooBipedPose preparePerfectFlightPose(SusanooBipedPose pose, LivingEntityPatch<?> animationPatch) {
		// Each link in the animator chain is null-checked. If any is missing, active stays null
		// and the pose passes through unchanged.
		DynamicAnimation active = null;
		ClientAnimator animator = animationPatch == null ? null : animationPatch.getClientAnimator();
		if (animator != null && animator.baseLayer != null && animator.baseLayer.animationPlayer != null)
			active = animator.baseLayer.animationPlayer.getAnimation();
		// The real animation is compared rather than the player's entry, so wrapper animations
		// that resolve to BIPED_FLYING still match.
		DynamicAnimation real = active == null ? null : active.getRealAnimation();
		return preparePerfectFlightPose(pose, real == Animations.BIPED_FLYING);
	}

	/**
	 * Zeroes the head rotation of the supplied pose when the stock flying animation is the baseline.
	 */
	static SusanooBipedPose preparePerfectFlightPose(SusanooBipedPose pose, boolean stockFlyingBaseline) {
		// A null pose is rejected, so the boolean overload never quietly returns null to its
		// caller.
		if (pose == null)
			throw new IllegalArgumentException("Epic Fight Perfect flight pose is required.");
		return stockFlyingBaseline ? pose.withHeadRotation(0.0F, 0.0F, 0.0F) : pose;
	}

	/**
	 * Works like sampleOwnerPose but always uses the owner's own patch and never zeroes the flight
	 * head. It then blends the owner's previous and current head yaw, body yaw and pitch into the
	 * head through composeOwnerHeadLook.
	 */
	static SusanooBipedPose sampleGroundedPlayerPose(PlayerEntity owner, float partialTicks) {
		if (owner == null)
			return SusanooBipedPose.identity();
		EntityPatch<?> rawPatch = owner.getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).orElse(null);
		if (!(rawPatch instanceof LivingEntityPatch<?>))
			return SusanooBipedPose.identity();
		LivingEntityPatch<?> ownerPatch = (LivingEntityPatch<?>)(Object)rawPatch;
		ClientModel model = (ClientModel)(Object)ownerPatch.getEntityModel((Models)ClientModels.LOGICAL_CLIENT);
		Armature armature = model == null ? null : model.getArmature();
		if (armature == null || ownerPatch.getClientAnimator() == null)
			return SusanooBipedPose.identity();
		armature.initializeTransform();
		ownerPatch.getClientAnimator().setPoseToModel(partialTicks);
		SusanooBipedPose sampled = withAnimatedWeaponTransforms(samplePose(armature, armature.getJointTransforms()), owner, ownerPatch, armature);
		return SusanooPilotRenderer.composeOwnerHeadLook(sampled, owner.field_70758_at, owner.field_70759_as, owner.field_70760_ar, owner.field_70761_aq,
				owner.field_70127_C, owner.field_70125_A, partialTicks);
	}

	/**
	 * Samples any Epic Fight biped under the requested partial-tick phase.
	 *
	 * <p>
	 * The {@code ownerPatch} provides the {@link yesman.epicfight.api.model.Armature} and
	 * {@link yesman.epicfight.api.client.animation.ClientAnimator}; if the owner, the patch or either
	 * of these is missing, the sampler falls back to the identity pose.
	 */
	static SusanooBipedPose sampleLivingEntityPose(LivingEntity owner, LivingEntityPatch<?> ownerPatch, float partialTicks) {
		// The model is read only after ownerPatch is null-checked. The remaining null checks
		// follow before any transform is touched.
		ClientModel model = ownerPatch == null ? null : (ClientModel)(Object)ownerPatch.getEntityModel((Models)ClientModels.LOGICAL_CLIENT);
		Armature armature = model == null ? null : model.getArmature();
		if (owner == null || ownerPatch == null || armature == null || ownerPatch.getClientAnimator() == null)
			return SusanooBipedPose.identity();
		armature.initializeTransform();
		ownerPatch.getClientAnimator().setPoseToModel(partialTicks);
		// Unlike the player path, this path has no Susanoo weapon state or bow check. Both hands'
		// held stacks go straight to their Tool joints.
		SusanooBipedPose sampled = withAnimatedLivingEntityWeaponTransforms(samplePose(armature, armature.getJointTransforms()), owner, ownerPatch, armature);
		return SusanooPilotRenderer.composeOwnerHeadLook(sampled, owner.field_70758_at, owner.field_70759_as, owner.field_70760_ar, owner.field_70761_aq,
				owner.field_70127_C, owner.field_70125_A, partialTicks);
	}

	/**
	 * Attaches weapon models to the Epic Fight Tool hand joints. Equipped Susanoo weapons use their
	 * virtual stacks per hand; other weapon phases attach only to the left tool joint.
	 */
	private static SusanooBipedPose withAnimatedWeaponTransforms(SusanooBipedPose pose, PlayerEntity owner, LivingEntityPatch<?> ownerPatch, Armature armature) {
		// Client weapon state is keyed by entity id. A null snapshot means no Susanoo weapon is
		// active, and the held bow and hand items are used instead.
		SusanooWeaponClientState.Snapshot weaponState = SusanooWeaponClientState.get(owner.func_145782_y());
		if (weaponState != null) {
			SusanooWeaponDefinition definition = SusanooWeaponClientState.resolveUsable(owner, weaponState.weaponStage);
			// Virtual stacks are used only when the definition is equipment and the phase is
			// EQUIPPED. Every other phase with a snapshot takes the left-tool-only branch below.
			if (definition != null && definition.isEquipment() && weaponState.phase == SusanooWeaponActionSystem.Phase.EQUIPPED) {
				// The right hand is mapped through the primary hand: for a left-handed owner, the
				// right side is the off hand.
				Hand rightHand = owner.func_184591_cq() == HandSide.RIGHT ? Hand.MAIN_HAND : Hand.OFF_HAND;
				Hand leftHand = rightHand == Hand.MAIN_HAND ? Hand.OFF_HAND : Hand.MAIN_HAND;
				// A hand gets a matrix only when the definition assigns it an item. If neither
				// hand gets one, the pose is returned as it is.
				Matrix4f right = definition.itemForHand(rightHand) == null ? null : sampleVirtualWeaponTransform(owner, ownerPatch, armature, rightHand, RIGHT_TOOL_JOINT);
				Matrix4f left = definition.itemForHand(leftHand) == null ? null : sampleVirtualWeaponTransform(owner, ownerPatch, armature, leftHand, LEFT_TOOL_JOINT);
				return right == null && left == null ? pose : pose.withWeaponTransforms(right, left);
			}
			// Here the raw Tool_L transform is used without any item correction, since there is no
			// stack to correct for.
			Matrix4f left = sampleToolTransform(armature, LEFT_TOOL_JOINT);
			return left == null ? pose : pose.withWeaponTransforms(null, left);
		}
		/*
		 * A held bow or crossbow is attached to the left tool joint only.
		 */
		Hand shootableHand = isShootable(owner.func_184586_b(Hand.MAIN_HAND)) ? Hand.MAIN_HAND
				: isShootable(owner.func_184586_b(Hand.OFF_HAND)) ? Hand.OFF_HAND : null;
		// The main hand is checked before the off hand, so when both hold a shootable item, the
		// main-hand stack provides the correction.
		if (shootableHand != null) {
			Matrix4f left = sampleWeaponTransform(owner, ownerPatch, armature, shootableHand, LEFT_TOOL_JOINT);
			return left == null ? pose : pose.withWeaponTransforms(null, left);
		}
		// With no Susanoo state and no shootable item, each hand's held stack is attached to its
		// own side's Tool joint.
		return withAnimatedLivingEntityWeaponTransforms(pose, owner, ownerPatch, armature);
	}

	/**
	 * Sides are derived from the primary hand in the same way as the equipped branch. A hand whose
	 * matrix comes back null contributes nothing.
	 */
	private static SusanooBipedPose withAnimatedLivingEntityWeaponTransforms(SusanooBipedPose pose, LivingEntity owner, LivingEntityPatch<?> ownerPatch, Armature armature) {
		Hand rightHand = owner.func_184591_cq() == HandSide.RIGHT ? Hand.MAIN_HAND : Hand.OFF_HAND;
		Hand leftHand = rightHand == Hand.MAIN_HAND ? Hand.OFF_HAND : Hand.MAIN_HAND;
		Matrix4f right = sampleWeaponTransform(owner, ownerPatch, armature, rightHand, RIGHT_TOOL_JOINT);
		Matrix4f left = sampleWeaponTransform(owner, ownerPatch, armature, leftHand, LEFT_TOOL_JOINT);
		return right == null && left == null ? pose : pose.withWeaponTransforms(right, left);
	}

	private static boolean isShootable(ItemStack stack) {
		// Empty stacks are rejected first, so only a real bow or crossbow item counts.
		return !stack.func_190926_b() && (stack.func_77973_b() instanceof BowItem || stack.func_77973_b() instanceof CrossbowItem);
	}

	/**
	 * Returns the animated Tool joint converted to Geo space with no item correction, or null when
	 * the armature or joint is missing.
	 */
	private static Matrix4f sampleToolTransform(Armature armature, String toolJointName) {
		Joint toolJoint = armature == null ? null : armature.searchJointByName(toolJointName);
		return toolJoint == null ? null : toGeoAttachmentMatrix(toolJoint.getAnimatedTransform());
	}

	private static Matrix4f sampleWeaponTransform(LivingEntity owner, LivingEntityPatch<?> ownerPatch, Armature armature, Hand hand, String toolJointName) {
		ItemStack stack = owner.func_184586_b(hand);
		return sampleWeaponTransform(stack, ownerPatch, armature, hand, toolJointName);
	}

	/**
	 * A null virtual stack yields no matrix for that hand.
	 */
	private static Matrix4f sampleVirtualWeaponTransform(PlayerEntity owner, LivingEntityPatch<?> ownerPatch, Armature armature, Hand hand, String toolJointName) {
		ItemStack stack = EpicFightSusanooWeaponCompat.virtualStack(owner, hand);
		return stack == null ? null : sampleWeaponTransform(stack, ownerPatch, armature, hand, toolJointName);
	}

	/**
	 * Returns null when the stack is empty, the joint or its transform is missing, Epic Fight's
	 * client render engine is not ready, or the item has no renderer or correction. Callers treat
	 * null as "no weapon on this hand".
	 */
	private static Matrix4f sampleWeaponTransform(ItemStack stack, LivingEntityPatch<?> ownerPatch, Armature armature, Hand hand, String toolJointName) {
		Joint toolJoint = armature.searchJointByName(toolJointName);
		if (stack.func_190926_b() || toolJoint == null || toolJoint.getAnimatedTransform() == null || ClientEngine.instance == null || ClientEngine.instance.renderEngine == null)
			return null;
		RenderItemBase itemRenderer = ClientEngine.instance.renderEngine.getItemRenderer(stack.func_77973_b());
		if (itemRenderer == null)
			return null;
		OpenMatrix4f correction = itemRenderer.getCorrectionMatrix(stack, ownerPatch, hand);
		if (correction == null)
			return null;
		// mulFront is applied to a new matrix built from the correction rather than to the
		// returned one, then combined with the joint's animated transform.
		OpenMatrix4f complete = new OpenMatrix4f(correction);
		complete.mulFront(toolJoint.getAnimatedTransform());
		return toGeoAttachmentMatrix(complete);
	}

	/**
	 * Converts an Epic Fight tool attachment matrix into Geo model space by negating the X and Y
	 * columns and mirroring the translation about the 1.5-block biped center.
	 */
	static Matrix4f toGeoAttachmentMatrix(OpenMatrix4f epic) {
		// For example, an Epic Fight translation of (0.3, 1.0, 0.2) blocks becomes (-0.3, 0.5,
		// 0.2): X is negated, Y becomes 1.5 minus Y, and Z is kept.
		if (epic == null)
			throw new IllegalArgumentException("Epic Fight Tool attachment matrix is required.");
		OpenMatrix4f geo = new OpenMatrix4f();
		geo.m00 = -epic.m00;
		geo.m01 = -epic.m01;
		geo.m02 = epic.m02;
		// The fourth element of each rotation row is cleared and m33 is set to 1 below, so the
		// result is a plain affine transform whatever the source's last column held.
		geo.m03 = 0.0F;

		geo.m10 = -epic.m10;
		geo.m11 = -epic.m11;
		geo.m12 = epic.m12;
		geo.m13 = 0.0F;

		geo.m20 = -epic.m20;
		geo.m21 = -epic.m21;
		geo.m22 = epic.m22;
		geo.m23 = 0.0F;

		/*
		 * X is reflected and Y is reflected about the 1.5-block center.
		 */
		geo.m30 = -epic.m30;
		geo.m31 = 1.5F - epic.m31;
		geo.m32 = epic.m32;
		geo.m33 = 1.0F;
		// The OpenMatrix4f is exported as a Mojang Matrix4f so the Geo renderer can consume it.
		return OpenMatrix4f.exportToMojangMatrix(geo);
	}

	/**
	 * Builds the pose in three layers: Euler rotations with their fallbacks, pivot displacements
	 * in pixels, and raw joint matrices for the articulated segments. Each layer resolves the same
	 * alias lists independently.
	 */
	private static SusanooBipedPose samplePose(Armature armature, OpenMatrix4f[] matrices) {
		Euler body = sample(armature, matrices, BODY_JOINTS);
		Euler head = sample(armature, matrices, HEAD_JOINTS);
		Euler rightArm = sample(armature, matrices, RIGHT_ARM_JOINTS);
		Euler leftArm = sample(armature, matrices, LEFT_ARM_JOINTS);
		Euler rightLeg = sample(armature, matrices, RIGHT_LEG_JOINTS);
		Euler leftLeg = sample(armature, matrices, LEFT_LEG_JOINTS);
		/*
		 * Missing core joints use a zero rotation; a missing downstream segment falls back to its
		 * upper segment.
		 */
		Euler rightForearm = sample(armature, matrices, RIGHT_FOREARM_JOINTS);
		Euler leftForearm = sample(armature, matrices, LEFT_FOREARM_JOINTS);
		Euler rightLowerLeg = sample(armature, matrices, RIGHT_LOWER_LEG_JOINTS);
		Euler leftLowerLeg = sample(armature, matrices, LEFT_LOWER_LEG_JOINTS);
		Euler lowerTorso = sample(armature, matrices, LOWER_TORSO_JOINTS);
		// For example, a rig with no Head, head or BipedHead joint gets a zero head rotation,
		// while a rig without Hand_R or its other aliases reuses the right arm's rotation for the
		// forearm.
		body = body == null ? Euler.ZERO : body;
		head = head == null ? Euler.ZERO : head;
		rightArm = rightArm == null ? Euler.ZERO : rightArm;
		leftArm = leftArm == null ? Euler.ZERO : leftArm;
		rightLeg = rightLeg == null ? Euler.ZERO : rightLeg;
		leftLeg = leftLeg == null ? Euler.ZERO : leftLeg;
		rightForearm = rightForearm == null ? rightArm : rightForearm;
		leftForearm = leftForearm == null ? leftArm : leftForearm;
		rightLowerLeg = rightLowerLeg == null ? rightLeg : rightLowerLeg;
		leftLowerLeg = leftLowerLeg == null ? leftLeg : leftLowerLeg;
		lowerTorso = lowerTorso == null ? body : lowerTorso;
		// The numeric arguments are the authored Geo pivots in pixels, such as the right shoulder
		// at (-5, 22, 0). Each is displaced by its joint's sampled matrix.
		Position bodyPosition = sampleAuthoredPivotOffset(armature, matrices, BODY_JOINTS, 0.0F, 24.0F, 0.0F);
		Position headPosition = sampleAuthoredPivotOffset(armature, matrices, HEAD_JOINTS, 0.0F, 24.0F, 0.0F);
		Position rightArmPosition = sampleAuthoredPivotOffset(armature, matrices, RIGHT_ARM_JOINTS, -5.0F, 22.0F, 0.0F);
		Position leftArmPosition = sampleAuthoredPivotOffset(armature, matrices, LEFT_ARM_JOINTS, 5.0F, 22.0F, 0.0F);
		Position rightLegPosition = sampleAuthoredPivotOffset(armature, matrices, RIGHT_LEG_JOINTS, -2.0F, 12.0F, 0.0F);
		Position leftLegPosition = sampleAuthoredPivotOffset(armature, matrices, LEFT_LEG_JOINTS, 2.0F, 12.0F, 0.0F);
		Position rightForearmPosition = sampleAuthoredPivotOffset(armature, matrices, RIGHT_FOREARM_JOINTS, -5.0F, 18.0F, 0.0F);
		Position leftForearmPosition = sampleAuthoredPivotOffset(armature, matrices, LEFT_FOREARM_JOINTS, 5.0F, 18.0F, 0.0F);
		Position rightLowerLegPosition = sampleAuthoredPivotOffset(armature, matrices, RIGHT_LOWER_LEG_JOINTS, -2.0F, 6.0F, 0.0F);
		Position leftLowerLegPosition = sampleAuthoredPivotOffset(armature, matrices, LEFT_LOWER_LEG_JOINTS, 2.0F, 6.0F, 0.0F);
		Position lowerTorsoPosition = sampleAuthoredPivotOffset(armature, matrices, LOWER_TORSO_JOINTS, 0.0F, 18.0F, 0.0F);
		// A matrix is null when its joint is missing or out of range. segment then falls back to
		// its Euler and offset form.
		OpenMatrix4f bodyMatrix = matrix(matrices, findJoint(armature, BODY_JOINTS));
		OpenMatrix4f lowerTorsoMatrix = matrix(matrices, findJoint(armature, LOWER_TORSO_JOINTS));
		OpenMatrix4f rightArmMatrix = matrix(matrices, findJoint(armature, RIGHT_ARM_JOINTS));
		OpenMatrix4f leftArmMatrix = matrix(matrices, findJoint(armature, LEFT_ARM_JOINTS));
		OpenMatrix4f rightForearmMatrix = matrix(matrices, findJoint(armature, RIGHT_FOREARM_JOINTS));
		OpenMatrix4f leftForearmMatrix = matrix(matrices, findJoint(armature, LEFT_FOREARM_JOINTS));
		OpenMatrix4f rightLegMatrix = matrix(matrices, findJoint(armature, RIGHT_LEG_JOINTS));
		OpenMatrix4f leftLegMatrix = matrix(matrices, findJoint(armature, LEFT_LEG_JOINTS));
		OpenMatrix4f rightLowerLegMatrix = matrix(matrices, findJoint(armature, RIGHT_LOWER_LEG_JOINTS));
		OpenMatrix4f leftLowerLegMatrix = matrix(matrices, findJoint(armature, LEFT_LOWER_LEG_JOINTS));
		// Only the six core rotations go through conjugateToVanillaBasis. The translations
		// attached to it are already in Geo pixels and pass through unchanged.
		SusanooBipedPose converted = conjugateToVanillaBasis(
				SusanooBipedPose.of(body.x, body.y, body.z,
						head.x, head.y, head.z,
						rightArm.x, rightArm.y, rightArm.z,
						leftArm.x, leftArm.y, leftArm.z,
						rightLeg.x, rightLeg.y, rightLeg.z,
						leftLeg.x, leftLeg.y, leftLeg.z))
				.withTranslations(
						bodyPosition.x, bodyPosition.y, bodyPosition.z,
						headPosition.x, headPosition.y, headPosition.z,
						rightArmPosition.x, rightArmPosition.y, rightArmPosition.z,
						leftArmPosition.x, leftArmPosition.y, leftArmPosition.z,
						rightLegPosition.x, rightLegPosition.y, rightLegPosition.z,
						leftLegPosition.x, leftLegPosition.y, leftLegPosition.z);
		/*
		 * Add the segmented body and limbs, built from the joint matrices when both are available.
		 */
		converted = converted.withArticulatedBody(
				segment(0.0F, 18.0F, lowerTorsoPosition, lowerTorso, bodyMatrix, lowerTorsoMatrix));
		// Each limb segment is pivoted at the authored elbow or knee, for example the right
		// forearm at (-5, 18) and the right lower leg at (-2, 6).
		return converted.withArticulatedLimbs(
				segment(-5.0F, 18.0F, rightForearmPosition, rightForearm, rightArmMatrix, rightForearmMatrix),
				segment(5.0F, 18.0F, leftForearmPosition, leftForearm, leftArmMatrix, leftForearmMatrix),
				segment(-2.0F, 6.0F, rightLowerLegPosition, rightLowerLeg, rightLegMatrix, rightLowerLegMatrix),
				segment(2.0F, 6.0F, leftLowerLegPosition, leftLowerLeg, leftLegMatrix, leftLowerLegMatrix));
	}

	/**
	 * When either matrix is missing, the lower segment uses its Euler rotation with X and Y
	 * negated, the same basis change conjugateToVanillaBasis applies to the core joints.
	 */
	private static SusanooBipedPose.LimbSegment segment(float pivotX, float pivotY, Position position, Euler epicRotation, OpenMatrix4f upperMatrix, OpenMatrix4f lowerMatrix) {
		if (upperMatrix != null && lowerMatrix != null) {
			/* Both joint matrices are available; use them directly instead of Euler angles. */
			return SusanooBipedPose.LimbSegment.ofSkinningMatrices(pivotX, pivotY, 0.0F,
					toGeoSkinningMatrix(upperMatrix), toGeoSkinningMatrix(lowerMatrix));
		}
		return SusanooBipedPose.LimbSegment.of(pivotX, pivotY, 0.0F, position.x, position.y, position.z,
				-epicRotation.x, -epicRotation.y, epicRotation.z);
	}

	/**
	 * Converts an Epic Fight joint skinning matrix into a Geo-local matrix, including the translation
	 * correction for the 1.5-block biped pivot.
	 */
	static Matrix4f toGeoSkinningMatrix(OpenMatrix4f epic) {
		// The mapping keeps identity unchanged. With epic m11 = 1 and zero translation, m30 = 0,
		// m31 = 1.5 - 1.5 = 0 and m32 = 0, so an unposed joint adds no offset.
		if (epic == null)
			throw new IllegalArgumentException("Epic Fight skinning matrix is required.");
		OpenMatrix4f geo = new OpenMatrix4f();
		geo.m00 = epic.m00;
		geo.m01 = epic.m01;
		geo.m02 = -epic.m02;
		geo.m03 = 0.0F;

		geo.m10 = epic.m10;
		geo.m11 = epic.m11;
		geo.m12 = -epic.m12;
		geo.m13 = 0.0F;

		// The third row negates its first two entries, while rows 0 and 1 negate only their third.
		// Together these mirror the basis on both sides of the rotation.
		geo.m20 = -epic.m20;
		geo.m21 = -epic.m21;
		geo.m22 = epic.m22;
		geo.m23 = 0.0F;

		// The translation row combines the mirrored source translation with the shift that the
		// posed Y axis applies to the 1.5-block pivot. For example, a pure translation of epic m31
		// = 0.1 with identity rotation gives m31 = -0.1.
		geo.m30 = -1.5F * epic.m10 - epic.m30;
		geo.m31 = 1.5F - 1.5F * epic.m11 - epic.m31;
		geo.m32 = 1.5F * epic.m12 + epic.m32;
		geo.m33 = 1.0F;
		return OpenMatrix4f.exportToMojangMatrix(geo);
	}

	/**
	 * For example, the right arm's authored pivot (-5, 22, 0) becomes (0.3125, 1.375, 0) blocks.
	 * If the sampled matrix moves it to (0.3125, 1.5, 0), the difference (0, 0.125, 0) returns as
	 * (0, 2, 0) pixels.
	 */
	private static Position sampleAuthoredPivotOffset(Armature armature, OpenMatrix4f[] matrices, String[] aliases, float authoredX, float authoredY, float authoredZ) {
		Joint joint = findJoint(armature, aliases);
		OpenMatrix4f sampled = matrix(matrices, joint);
		if (sampled == null)
			return Position.ZERO;
		// The authored pivot in Epic Fight space, in blocks with X mirrored.
		Vector3d epicPivot = new Vector3d(-authoredX / GEO_PIXELS_PER_BLOCK, authoredY / GEO_PIXELS_PER_BLOCK, authoredZ / GEO_PIXELS_PER_BLOCK);
		// A missing joint matrix or a null transform result gives a zero offset, so that joint
		// keeps its authored position.
		Vector3d transformed = OpenMatrix4f.transform(sampled, epicPivot);
		if (transformed == null)
			return Position.ZERO;
		return toAuthoredPixelOffset((float)(transformed.field_72450_a - epicPivot.field_72450_a),
				(float)(transformed.field_72448_b - epicPivot.field_72448_b),
				(float)(transformed.field_72449_c - epicPivot.field_72449_c));
	}

	/**
	 * Converts an Epic Fight pivot displacement in blocks into Geo pixel units with X mirrored.
	 */
	static Position toAuthoredPixelOffset(float epicX, float epicY, float epicZ) {
		// Non-finite input throws rather than returning a pose with NaN offsets, and the exception
		// propagates out of the pose sampling.
		if (!Float.isFinite(epicX) || !Float.isFinite(epicY) || !Float.isFinite(epicZ))
			throw new IllegalArgumentException("Epic Fight pose offsets must be finite.");
		// For example, a displacement of (0.25, -0.125, 0) blocks becomes (-4, -2, 0) pixels.
		return new Position(-epicX * GEO_PIXELS_PER_BLOCK, epicY * GEO_PIXELS_PER_BLOCK, epicZ * GEO_PIXELS_PER_BLOCK);
	}

	/**
	 * Converts Epic Fight's sampled Euler angles into the vanilla Geo basis by negating the X and Y
	 * rotations; translations are passed through unchanged.
	 */
	static SusanooBipedPose conjugateToVanillaBasis(SusanooBipedPose sampled) {
		// A null pose throws so that a missing sample cannot turn into a silent identity pose.
		if (sampled == null)
			throw new IllegalArgumentException("Epic Fight Susanoo pose conversion requires a sampled pose.");
		return SusanooBipedPose.of(
				-sampled.bodyX, -sampled.bodyY, sampled.bodyZ,
				-sampled.headX, -sampled.headY, sampled.headZ,
				-sampled.rightArmX, -sampled.rightArmY, sampled.rightArmZ,
				-sampled.leftArmX, -sampled.leftArmY, sampled.leftArmZ,
				-sampled.rightLegX, -sampled.rightLegY, sampled.rightLegZ,
				-sampled.leftLegX, -sampled.leftLegY, sampled.leftLegZ)
				.withTranslations(
						sampled.bodyPositionX, sampled.bodyPositionY, sampled.bodyPositionZ,
						sampled.headPositionX, sampled.headPositionY, sampled.headPositionZ,
						sampled.rightArmPositionX, sampled.rightArmPositionY, sampled.rightArmPositionZ,
						sampled.leftArmPositionX, sampled.leftArmPositionY, sampled.leftArmPositionZ,
						sampled.rightLegPositionX, sampled.rightLegPositionY, sampled.rightLegPositionZ,
						sampled.leftLegPositionX, sampled.leftLegPositionY, sampled.leftLegPositionZ);
	}

	/**
	 * Returns null rather than a zero rotation when the joint or matrix is absent, so samplePose
	 * can choose between a zero fallback and an upper-segment fallback.
	 */
	private static Euler sample(Armature armature, OpenMatrix4f[] matrices, String[] aliases) {
		OpenMatrix4f sampled = matrix(matrices, findJoint(armature, aliases));
		Quaternion rotation = sampled == null ? null : sampled.toQuaternion();
		return rotation == null ? null : toEuler(rotation);
	}

	/**
	 * Aliases are tried in array order, and the first joint the armature finds by that name is
	 * returned.
	 */
	private static Joint findJoint(Armature armature, String[] aliases) {
		if (armature == null || aliases == null)
			return null;
		for (String alias : aliases) {
			Joint joint = armature.searchJointByName(alias);
			if (joint != null)
				return joint;
		}
		return null;
	}

	private static OpenMatrix4f matrix(OpenMatrix4f[] matrices, Joint joint) {
		// Joint ids index directly into the transform array. Negative or out-of-range ids return
		// null instead of throwing.
		if (matrices == null || joint == null || joint.getId() < 0 || joint.getId() >= matrices.length)
			return null;
		return matrices[joint.getId()];
	}

	/**
	 * Extracts X, Y and Z Euler angles from the normalized rotation quaternion.
	 */
	private static Euler toEuler(Quaternion rotation) {
		// The four components are read as x, y, z and w and normalized, so a scaled quaternion
		// gives the same angles.
		double x = rotation.func_195889_a();
		double y = rotation.func_195891_b();
		double z = rotation.func_195893_c();
		double w = rotation.func_195894_d();
		double length = Math.sqrt(x * x + y * y + z * z + w * w);
		// A near-zero quaternion carries no usable direction and maps to no rotation instead of
		// dividing by zero.
		if (length < 1.0E-8D)
			return Euler.ZERO;
		x /= length;
		y /= length;
		z /= length;
		w /= length;

		// These are the standard X-Y-Z extraction terms. For example, (0.7071, 0, 0, 0.7071) gives
		// sinX = 1 and cosX = 0, so X = π/2 radians and Y = Z = 0.
		double sinX = 2.0D * (w * x + y * z);
		double cosX = 1.0D - 2.0D * (x * x + y * y);
		double sinY = 2.0D * (w * y - z * x);
		double sinZ = 2.0D * (w * z + x * y);
		double cosZ = 1.0D - 2.0D * (y * y + z * z);

		// sinY is clamped to -1..1 before asin, because rounding can push it slightly outside that
		// range and asin would return NaN.
		return new Euler((float)Math.atan2(sinX, cosX), (float)Math.asin(Math.max(-1.0D, Math.min(1.0D, sinY))),
				(float)Math.atan2(sinZ, cosZ));
	}

	/**
	 * Holds rotation angles in radians in Epic Fight's basis. Callers negate X and Y when
	 * converting to Geo.
	 */
	private static final class Euler {
		private static final Euler ZERO = new Euler(0.0F, 0.0F, 0.0F);
		private final float x;
		private final float y;
		private final float z;

		private Euler(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	/**
	 * Geo pixel displacement of an animated Epic Fight joint pivot from its authored position.
	 */
	static final class Position {
		/**
		 * ZERO stands for "no displacement" when a joint, its matrix or the transformed point is
		 * missing.
		 */
		private static final Position ZERO = new Position(0.0F, 0.0F, 0.0F);
		final float x;
		final float y;
		final float z;

		private Position(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}
}
