/*
 * Queues the local player's first-person held-item poses during a frame so that flame and
 * lightning attachments can be drawn from them later in that frame. Calls follow the order begin,
 * then capture once per rendered item, then drain, then end. Begin resets the shared static state,
 * stores the inverted base view matrix and arms the transaction for the client's own player.
 * Capture snapshots the matrices for every profile component whose attachment stack matches the
 * rendered item. Drain rebuilds a matrix stack from each snapshot and passes it to the flame and
 * lightning renderers. The stored inverse survives end and is dropped only by clear or the next
 * begin.
 */
package net.mcreator.iceeramen.client.render.inferno;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.client.render.weapons.KibaBladeLightningRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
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
     * Shared by every static method and filled only by capture; drain, begin, end and clear each
     * empty it.
     */
    private static final List<PendingAttachment> PENDING = new ArrayList<>();
    /**
     * Capture and hasPending accept only this exact entity instance.
     */
    private static ClientPlayerEntity activePlayer;
    private static boolean activeTransaction;
    private static Matrix4f inverseViewBase;

    private InfernoSwordFlameFirstPersonQueue() {
    }

    public static void begin(ClientPlayerEntity player, MatrixStack matrixStack) {
        // Starting fresh drops any captures from a frame that was never drained.
        clearTransaction();
        inverseViewBase = null;
        Minecraft minecraft = Minecraft.func_71410_x();
        // Only the client's own player starts a transaction; for anyone else activeTransaction
        // stays false, so capture and hasPending ignore all later calls.
        if (player == null || matrixStack == null || minecraft == null || player != minecraft.field_71439_g) {
            return;
        }
        // Keep the inverse of the base view matrix; dropped if it cannot be inverted
        Matrix4f inverseView = new Matrix4f(matrixStack.func_227866_c_().func_227870_a_());
        inverseViewBase = inverseView.func_226600_c_() ? inverseView : null;
        activePlayer = player;
        activeTransaction = true;

        InfernoSwordFlameProfile profile = InfernoSwordFlameProfiles.get(player.func_184614_ca());
        if (profile == null) {
            return;
        }
        // A component with no attachment stack can never be queued by capture, so its emission is
        // cleared here rather than left from an earlier frame.
        for (InfernoSwordFlameProfile.Component component : profile.getComponents()) {
            if (InfernoSwordFlameProfiles.attachmentStack(player, profile, component).func_190926_b()) {
                InfernoSwordFlameRenderer.clearComponentEmission(player.func_145782_y(), profile.getWeaponPath(),
                        component.getId());
            }
        }
    }

    public static void capture(
            LivingEntity entity,
            ItemStack renderedStack,
            ItemCameraTransforms.TransformType transformType,
            boolean leftHand,
            MatrixStack matrixStack,
            IRenderTypeBuffer renderBuffer
    ) {
        // An item is rejected if no transaction is active, it belongs to another entity, it is
        // empty, the epic first-person bridge is active, or neither renderer wants to draw this
        // entity's weapon.
        if (!activeTransaction || entity == null || entity != activePlayer || renderedStack == null
                || renderedStack.func_190926_b() || transformType == null || matrixStack == null || renderBuffer == null
                || InfernoSwordFlameFirstPersonBridge.isEpicFirstPersonActive()
                || (!InfernoSwordFlameRenderer.shouldRenderWeapon(entity)
                && !KibaBladeLightningRenderer.shouldRenderWeapon(entity))) {
            return;
        }
        InfernoSwordFlameProfile profile = InfernoSwordFlameProfiles.get(entity.func_184614_ca());
        if (profile == null) {
            return;
        }
        for (InfernoSwordFlameProfile.Component component : profile.getComponents()) {
            ItemStack attachmentStack = InfernoSwordFlameProfiles.attachmentStack(entity, profile, component);
            // One rendered item can match several components, and each match is queued separately.
            if (!attachmentStack.func_190926_b() && ItemStack.func_77989_b(attachmentStack, renderedStack)) {
                // The stack and both matrices are copied because the caller keeps changing its
                // matrix stack after capture returns; the buffer is kept by reference and used at
                // drain time.
                PENDING.add(new PendingAttachment(entity, profile, component,
                        attachmentStack.func_77946_l(), transformType, leftHand,
                        new Matrix4f(matrixStack.func_227866_c_().func_227870_a_()),
                        new Matrix3f(matrixStack.func_227866_c_().func_227872_b_()),
                        renderBuffer));
            }
        }
    }

    public static void drain(float partialTicks) {
        if (PENDING.isEmpty()) {
            return;
        }
        try {
            for (PendingAttachment pending : PENDING) {
                // Any attack animation value above 0.001 counts as an active attack; a value of 0
                // gives false.
                boolean attackActive = pending.entity.func_70678_g(partialTicks) > 0.001F;
                MatrixStack matrixStack = new MatrixStack();
                // The fresh stack's top pose is overwritten with the captured position and normal
                // matrices, so the item camera transform applies on top of the pose as it was at
                // capture.
                matrixStack.func_227866_c_().func_227870_a_().func_226595_a_(pending.matrix);
                matrixStack.func_227866_c_().func_227872_b_().func_226118_b_(pending.normal);
                InfernoSwordFlameRenderer.applyItemCameraTransform(matrixStack, pending.stack, pending.entity,
                        pending.transformType, pending.leftHand);
                // Each renderer is checked again here, so a weapon that stopped qualifying after
                // capture is skipped.
                if (InfernoSwordFlameRenderer.shouldRenderWeapon(pending.entity)) {
                    InfernoSwordFlameRenderer.emitAttached(pending.entity, pending.profile, pending.component,
                            matrixStack, partialTicks, attackActive,
                            InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON);
                }
                if (KibaBladeLightningRenderer.shouldRenderWeapon(pending.entity)) {
                    KibaBladeLightningRenderer.renderAttached(pending.entity, pending.profile, pending.component,
                            matrixStack, pending.renderBuffer, partialTicks, attackActive);
                }
            }
        } finally {
            // Clearing in finally means an exception in a renderer cannot make the same entries
            // replay on the next drain.
            PENDING.clear();
        }
    }

    public static boolean hasPending(
            LivingEntity entity,
            InfernoSwordFlameProfile profile,
            InfernoSwordFlameProfile.Attachment attachment
    ) {
        // Outside a transaction, or for any entity other than the active player, the answer is
        // always false.
        if (!activeTransaction || entity == null || entity != activePlayer || profile == null || attachment == null) {
            return false;
        }
        for (PendingAttachment pending : PENDING) {
            // Entity and profile are compared by identity and the attachment by enum value, so an
            // equal but different profile object does not match.
            if (pending.entity == entity && pending.profile == profile
                    && pending.component.getAttachment() == attachment) {
                return true;
            }
        }
        return false;
    }

    public static void end() {
        // Only the transaction is closed; the stored inverse view stays readable until clear or
        // the next begin.
        clearTransaction();
    }

    public static void clear() {
        clearTransaction();
        inverseViewBase = null;
    }

    static Matrix4f inverseViewBase() {
        // A copy is returned so callers cannot change the stored matrix; null means no begin
        // succeeded or the matrix could not be inverted.
        return inverseViewBase == null ? null : new Matrix4f(inverseViewBase);
    }

    private static void clearTransaction() {
        PENDING.clear();
        activePlayer = null;
        activeTransaction = false;
    }

    /**
     * One captured item pose together with everything drain needs to replay it without the
     * original matrix stack.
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
        private final IRenderTypeBuffer renderBuffer;

        private PendingAttachment(
                LivingEntity entity,
                InfernoSwordFlameProfile profile,
                InfernoSwordFlameProfile.Component component,
                ItemStack stack,
                ItemCameraTransforms.TransformType transformType,
                boolean leftHand,
                Matrix4f matrix,
                Matrix3f normal,
                IRenderTypeBuffer renderBuffer
        ) {
            this.entity = entity;
            this.profile = profile;
            this.component = component;
            this.stack = stack;
            this.transformType = transformType;
            this.leftHand = leftHand;
            this.matrix = matrix;
            this.normal = normal;
            this.renderBuffer = renderBuffer;
        }
    }
}
