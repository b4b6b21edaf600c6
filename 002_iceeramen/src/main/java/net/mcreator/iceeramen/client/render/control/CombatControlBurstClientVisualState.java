/*
 * Keeps a client-side record of which entities have the "cc_unstoppable" status and draws a
 * fire-style aura and a red "UNSTOPPABLE" label over them. onStatusVisual fills the shared STATES
 * map, keyed by entity id. onClientTick counts each entry down and drops it when it expires or the
 * entity can no longer be found. Which draw path runs depends on the entity. Players under the
 * human boulder effect are drawn from canceled pre-render events. Other living entities are drawn
 * from the post-render event. Normal players get the aura from the player layer and the label from
 * the nameplate event. Every path first passes getRenderableState.
 */
package net.mcreator.iceeramen.client.render.control;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.iceeramen.client.render.mode.IceeHudPreviewRenderContext;
import net.mcreator.iceeramen.client.render.mode.IceePlayerFullModelRenderContext;
import net.mcreator.iceeramen.client.render.tsuchigumo.TsuchigumoEruptionAuraRenderSupport;
import net.mcreator.iceeramen.gui.shinobi.IceeFont;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.CombatControlBurstSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameplateEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class CombatControlBurstClientVisualState {
    private static final String LABEL = "UNSTOPPABLE";
    private static final int LABEL_COLOR = 0xFFFF3030;
    private static final int FULL_LIGHT = 0x00F000F0;
    private static final double MAX_RENDER_DISTANCE_SQ = 64.0D * 64.0D;

    private static final Map<Integer, VisualState> STATES = new HashMap<>();

    private CombatControlBurstClientVisualState() {
    }

    /**
     * Returns false for any other status id so the caller can route it elsewhere, and true once
     * handled. An inactive update must carry zero remaining ticks and removes the entry. An active
     * update replaces any existing entry, so elapsed time and freshSnapshot restart from the new
     * value.
     */
    public static boolean onStatusVisual(int entityId, String statusId, boolean active, int remainingTicks) {
        if (!"cc_unstoppable".equals(statusId)) return false;
        if (entityId <= 0)
            throw new IllegalArgumentException("Unstoppable visual entity id must be positive: " + entityId + ".");
        if (!active) {
            if (remainingTicks != 0)
                throw new IllegalArgumentException("Inactive Unstoppable visual must have zero remaining ticks.");
            STATES.remove(entityId);
            return true;
        }
        int checkedRemaining = CombatControlBurstSystem.requireVisualRemainingTicks(remainingTicks);
        STATES.put(entityId, new VisualState(checkedRemaining));
        return true;
    }

    @SubscribeEvent
    public static void onClientTick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        // Reacting only to the END phase gives one countdown step per client tick.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        // With no client or world there is nothing to draw against, so all entries are dropped.
        if (minecraft == null || minecraft.field_71441_e == null) {
            STATES.clear();
            return;
        }
        Iterator<Map.Entry<Integer, VisualState>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, VisualState> entry = iterator.next();
            VisualState state = entry.getValue();
            // Branch order matters. A missing entity is dropped first. A fresh snapshot then
            // spends its first tick without counting down, so the tick it arrived on is not
            // charged twice. For example, a snapshot with 3 remaining is cleared of freshness on
            // tick 1, drops to 2 and 1 on ticks 2 and 3, and is removed on tick 4.
            if (minecraft.field_71441_e.func_73045_a(entry.getKey()) == null) {
                iterator.remove();
            } else if (state.freshSnapshot) {
                state.freshSnapshot = false;
            } else if (--state.remainingTicks <= 0) {
                iterator.remove();
            } else {
                state.elapsedTicks++;
            }
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld().func_201670_d()) STATES.clear();
    }

    /**
     * Lowest priority with receiveCanceled lets this see the final canceled state. It draws only
     * when the render was canceled and human boulder is active, because the player layer does not
     * run for a canceled render.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        PlayerEntity player = event.getPlayer();
        if (event.isCanceled() && player != null && AkimichiJutsuSystem.isHumanBoulderActive(player))
            renderIfActive(player, event.getPartialRenderTick(), event.getMatrixStack(), event.getBuffers());
    }

    /**
     * Same rule as the player pre-render handler, reached through the generic living-entity event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        if (event.isCanceled() && entity instanceof PlayerEntity && AkimichiJutsuSystem.isHumanBoulderActive(entity))
            renderIfActive(entity, event.getPartialRenderTick(), event.getMatrixStack(), event.getBuffers());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity entity = event.getEntity();
        // Players are left to the layer, nameplate and canceled-pre paths, so this post-render
        // path covers only non-player entities that are not under human boulder.
        if (entity == null || entity instanceof PlayerEntity || AkimichiJutsuSystem.isHumanBoulderActive(entity)) return;
        renderIfActive(entity, event.getPartialRenderTick(), event.getMatrixStack(), event.getBuffers());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderNameplate(RenderNameplateEvent event) {
        if (!(event.getEntity() instanceof PlayerEntity)) return;
        PlayerEntity player = (PlayerEntity) event.getEntity();
        // Boulder players get their label from the canceled pre-render handlers instead. The local
        // player in first person is skipped so the label does not cover the view.
        if (AkimichiJutsuSystem.isHumanBoulderActive(player) || shouldSkipFirstPersonOwner(player)) return;
        renderLabelIfActive(player, event.getMatrixStack(), event.getRenderTypeBuffer());
    }

    /** Called from the player layer with the layer coordinate frame. */
    public static void renderPlayerAuraFromLayer(PlayerEntity player, float partialTick, MatrixStack stack,
            IRenderTypeBuffer buffers) {
        if (player == null || shouldSkipFirstPersonOwner(player)) return;
        VisualState state = getRenderableState(player);
        if (state == null) return;
        // The layer's frame is offset by 1.501 on Y and mirrored on X and Y before the aura is
        // drawn. Only the aura is drawn here, since the nameplate handler supplies the label.
        stack.func_227860_a_();
        stack.func_227861_a_(0.0D, 1.501F, 0.0D);
        stack.func_227862_a_(-1.0F, -1.0F, 1.0F);
        renderAura(player, state, partialTick, stack, buffers);
        stack.func_227865_b_();
    }

    private static void renderIfActive(LivingEntity entity, float partialTick,
            MatrixStack stack, IRenderTypeBuffer buffers) {
        VisualState state = getRenderableState(entity);
        if (state == null) return;
        renderAura(entity, state, partialTick, stack, buffers);
        renderLabel(entity, stack, buffers);
    }

    private static void renderLabelIfActive(LivingEntity entity, MatrixStack stack, IRenderTypeBuffer buffers) {
        if (getRenderableState(entity) != null) renderLabel(entity, stack, buffers);
    }

    private static VisualState getRenderableState(LivingEntity entity) {
        VisualState state = entity == null ? null : STATES.get(entity.func_145782_y());
        Minecraft minecraft = Minecraft.func_71410_x();
        // Returns null when there is no entry, the countdown has reached zero, the view entity is
        // missing, the entity fails the func_82150_aj check, or it is more than 64 blocks away
        // (squared distance over 4096).
        if (state == null || state.remainingTicks <= 0 || minecraft == null || minecraft.func_175606_aa() == null
                || entity.func_82150_aj()
                || minecraft.func_175606_aa().func_70068_e(entity) > MAX_RENDER_DISTANCE_SQ) return null;
        return state;
    }

    private static void renderAura(LivingEntity entity, VisualState state, float partialTick,
            MatrixStack stack, IRenderTypeBuffer buffers) {
        // Age combines whole elapsed ticks with the frame fraction. The 100 passed next is the
        // same full duration that VisualState measures elapsed time against.
        float visualAge = state.elapsedTicks + partialTick;
        TsuchigumoEruptionAuraRenderSupport.renderAttached(entity, visualAge,
                100, visualSeed(entity), stack, buffers);
    }

    private static boolean shouldSkipFirstPersonOwner(PlayerEntity player) {
        // Preview and full-model contexts always draw, even for the local player.
        if (IceeHudPreviewRenderContext.isActive() || IceePlayerFullModelRenderContext.isActive()) return false;
        Minecraft minecraft = Minecraft.func_71410_x();
        return minecraft != null && minecraft.field_71439_g == player && minecraft.field_71474_y != null
                && minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
    }

    private static void renderLabel(LivingEntity entity, MatrixStack stack, IRenderTypeBuffer buffers) {
        Minecraft minecraft = Minecraft.func_71410_x();
        stack.func_227860_a_();
        // The label sits 0.48 blocks above the entity's height and is centred by shifting left
        // half its width.
        stack.func_227861_a_(0.0D, entity.func_213302_cg() + 0.48D, 0.0D);
        stack.func_227863_a_(minecraft.func_175598_ae().func_229098_b_());
        // Vanilla nameplate text scale.
        stack.func_227862_a_(-0.025F, -0.025F, 0.025F);
        Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
        float x = -IceeFont.worldWidth(LABEL) * 0.5F;
        IceeFont.renderWorldString(LABEL, x, 0F, LABEL_COLOR, true, matrix, buffers, false, FULL_LIGHT);
        stack.func_227865_b_();
    }

    private static int visualSeed(LivingEntity entity) {
        // XOR folds the 128-bit UUID into 32 bits. Each entity therefore gets a seed that stays
        // the same across frames, keeping its aura pattern stable.
        long mixed = entity.func_110124_au().getMostSignificantBits()
                ^ entity.func_110124_au().getLeastSignificantBits();
        return (int) (mixed ^ (mixed >>> 32));
    }

    private static final class VisualState {
        private int remainingTicks;
        private int elapsedTicks;
        private boolean freshSnapshot = true;

        private VisualState(int remainingTicks) {
            this.remainingTicks = remainingTicks;
            // Elapsed time within the full 100-tick visual duration.
            this.elapsedTicks = 100 - remainingTicks;
        }
    }
}
