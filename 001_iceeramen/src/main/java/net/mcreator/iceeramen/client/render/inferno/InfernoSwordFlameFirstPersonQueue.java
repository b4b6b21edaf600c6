/*
 * Collects first-person flame attachment poses during a hand render so they can be replayed later.
 * begin opens a transaction for the local player and stores the inverted base pose; capture
 * snapshots the pose of every profile component whose attachment stack matches the item being
 * drawn; drain replays each snapshot into the emitter and empties the list. hasPending lets the
 * hand-render event skip hands that are already queued, and end or clear closes the transaction.
 * All of this state is static and shared by these calls.
 */
package net.mcreator.iceeramen.client.render.inferno;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class InfernoSwordFlameFirstPersonQueue {
	/**
	 * Snapshots waiting for drain; begin, end and clear also empty the list.
	 */
	private static final List<PendingAttachment> PENDING = new ArrayList<>();
	private static ClientPlayerEntity activePlayer;
	/**
	 * While this is true, captures are accepted only for the exact activePlayer instance.
	 */
	private static boolean activeTransaction;
	/**
	 * Survives end(), but begin() and clear() drop it; readers get a copy through
	 * inverseViewBase().
	 */
	private static Matrix4f inverseViewBase;

	private InfernoSwordFlameFirstPersonQueue() {}

	/**
	 * Starts a capture transaction for the local player.
	 */
	public static void begin(ClientPlayerEntity player, MatrixStack matrixStack) {
		clearTransaction();
		// Reset first so that a rejected begin leaves no inverse from an earlier frame.
		inverseViewBase = null;
		Minecraft mc = Minecraft.func_71410_x();
		// Only the player held in mc.field_71439_g may open a transaction; any other player leaves
		// it closed, so capture and hasPending do nothing.
		if (player == null
				|| matrixStack == null
				|| mc == null
				|| player != mc.field_71439_g) {
			return;
		}

		// A copy, so inverting it leaves the stack's own pose untouched.
		Matrix4f base = new Matrix4f(matrixStack.func_227866_c_().func_227870_a_());
		// Store the inverse of the current pose, or null if it cannot be inverted.
		inverseViewBase = base.func_226600_c_() ? base : null;
		activePlayer = player;
		activeTransaction = true;

		// Clear emission for components whose attachment slot is empty.
		InfernoSwordFlameProfile profile = InfernoSwordFlameProfiles.get(player.func_184614_ca());
		if (profile == null) {
			return;
		}
		// Components with empty slots never match a capture, so their emission is cleared here
		// instead of lingering.
		for (InfernoSwordFlameProfile.Component component : profile.getComponents()) {
			if (InfernoSwordFlameProfiles.attachmentStack(player, profile, component).func_190926_b()) {
				InfernoSwordFlameRenderer.clearComponentEmission(player.func_145782_y(),
						profile.getWeaponPath(), component.getId());
			}
		}
	}

	/**
	 * Records the item matrix for every component matching the rendered stack.
	 * No item model is rendered here.
	 */
	public static void capture(LivingEntity entity, ItemStack renderedStack,
			ItemCameraTransforms.TransformType transformType, boolean leftHand,
			MatrixStack matrixStack) {
		// Drops the capture when no transaction is open, for other entities, for empty or null
		// input, while the bridge reports active, or when the weapon should not render.
		if (!activeTransaction
				|| entity == null
				|| entity != activePlayer
				|| renderedStack == null
				|| renderedStack.func_190926_b()
				|| transformType == null
				|| matrixStack == null
				|| InfernoSwordFlameFirstPersonBridge.isEpicFirstPersonActive()
				|| !InfernoSwordFlameRenderer.shouldRenderWeapon(entity)) {
			return;
		}

		// The profile comes from the main-hand stack, and renderedStack only decides which
		// components match it.
		InfernoSwordFlameProfile profile = InfernoSwordFlameProfiles.get(entity.func_184614_ca());
		if (profile == null) {
			return;
		}
		for (InfernoSwordFlameProfile.Component component : profile.getComponents()) {
			ItemStack accessor = InfernoSwordFlameProfiles.attachmentStack(entity, profile, component);
			// Each matching component gets its own entry, so two components whose stacks match the
			// same drawn item are both queued.
			if (!accessor.func_190926_b() && ItemStack.func_77989_b(accessor, renderedStack)) {
				// The matrices are copied because the caller keeps changing its stack after this
				// call returns.
				PENDING.add(new PendingAttachment(entity, profile, component,
						accessor.func_77946_l(), transformType, leftHand,
						new Matrix4f(matrixStack.func_227866_c_().func_227870_a_()),
						new Matrix3f(matrixStack.func_227866_c_().func_227872_b_())));
			}
		}
	}

	/**
	 * The item camera transform is applied here at replay time, on top of the captured pose, using
	 * the current partialTicks.
	 */
	public static void drain(float partialTicks) {
		if (PENDING.isEmpty()) {
			return;
		}
		// The finally block empties the list even if emission throws, so entries are never
		// replayed in a later frame.
		try {
			for (PendingAttachment pending : PENDING) {
				boolean attackActive = pending.entity.func_70678_g(partialTicks) > 0.001F;
				MatrixStack ms = new MatrixStack();
				// Loads the captured pose and normal into the top entry of a fresh stack instead
				// of pushing onto a live one.
				ms.func_227866_c_().func_227870_a_().func_226595_a_(pending.matrix);
				ms.func_227866_c_().func_227872_b_().func_226118_b_(pending.normal);
				InfernoSwordFlameRenderer.applyItemCameraTransform(ms, pending.stack,
						pending.entity, pending.transformType, pending.leftHand);
				InfernoSwordFlameRenderer.emitAttached(pending.entity, pending.profile,
						pending.component, ms, partialTicks, attackActive,
						InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON);
			}
		} finally {
			PENDING.clear();
		}
	}

	/**
	 * Matches entity and profile by identity and the component by attachment slot; returns false
	 * whenever no transaction is open.
	 */
	public static boolean hasPending(LivingEntity entity, InfernoSwordFlameProfile profile,
			InfernoSwordFlameProfile.Attachment attachment) {
		if (!activeTransaction
				|| entity == null
				|| entity != activePlayer
				|| profile == null
				|| attachment == null) {
			return false;
		}
		for (PendingAttachment pending : PENDING) {
			if (pending.entity == entity
					&& pending.profile == profile
					&& pending.component.getAttachment() == attachment) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Closes the transaction but keeps inverseViewBase, which clear() also drops.
	 */
	public static void end() {
		clearTransaction();
	}

	public static void clear() {
		clearTransaction();
		inverseViewBase = null;
	}

	static Matrix4f inverseViewBase() {
		// Returns a copy so callers cannot change the stored matrix; the result is null when the
		// last begin stored no invertible pose.
		return inverseViewBase == null ? null : new Matrix4f(inverseViewBase);
	}

	private static void clearTransaction() {
		PENDING.clear();
		activePlayer = null;
		activeTransaction = false;
	}

	/**
	 * Snapshot of one component's render state at capture time, replayed unchanged by drain.
	 */
	private static final class PendingAttachment {
		private final LivingEntity entity;
		private final InfernoSwordFlameProfile profile;
		private final InfernoSwordFlameProfile.Component component;
		private final ItemStack stack;
		private final ItemCameraTransforms.TransformType transformType;
		private final boolean leftHand;
		private final Matrix4f matrix;
		private final Matrix3f normal;

		private PendingAttachment(LivingEntity entity, InfernoSwordFlameProfile profile,
				InfernoSwordFlameProfile.Component component, ItemStack stack,
				ItemCameraTransforms.TransformType transformType, boolean leftHand,
				Matrix4f matrix, Matrix3f normal) {
			this.entity = entity;
			this.profile = profile;
			this.component = component;
			this.stack = stack;
			this.transformType = transformType;
			this.leftHand = leftHand;
			this.matrix = matrix;
			this.normal = normal;
		}
	}
}
