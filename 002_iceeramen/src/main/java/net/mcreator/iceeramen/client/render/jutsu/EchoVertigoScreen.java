package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.gui.shinobi.ShinobiUi;
import net.mcreator.iceeramen.systems.jutsu.DosuEchoDrill;
import net.mcreator.iceeramen.systems.jutsu.DosuEchoMath;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.util.MovementInput;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.InputUpdateEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The victim's view of the Echo Drill genjutsu: a swinging camera, sluggish and wobbling movement
 * input, and a gray clouding overlay with phantom ripple rings until the daze ends.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class EchoVertigoScreen {
	private static final String VIGNETTE = "jutsu_feedback/genjutsu_vignette.png";
	private static final String RIPPLE_SPRITE = "jutsu_feedback/phantom_ripple.png";

	/**
	 * Weak so this static field does not keep a removed daze entity reachable; starts empty.
	 */
	private static WeakReference<DosuEchoDrill.DazeEntity> tracked = new WeakReference<>(null);

	private EchoVertigoScreen() {
	}

	public static void track(DosuEchoDrill.DazeEntity daze) {
		Minecraft minecraft = Minecraft.func_71410_x();
		// Only a daze targeting the local player is tracked, and a newer one replaces the older;
		// nothing is tracked while there is no local player.
		if (minecraft.field_71439_g != null && daze.getTargetId() == minecraft.field_71439_g.func_145782_y()) {
			tracked = new WeakReference<>(daze);
		}
	}

	@Nullable
	private static DosuEchoDrill.DazeEntity current() {
		DosuEchoDrill.DazeEntity daze = tracked.get();
		Minecraft minecraft = Minecraft.func_71410_x();
		// A tracked daze counts only while it is alive, in the player's own world and still
		// targeting the player; otherwise every effect reads strength 0.
		if (daze == null || !daze.func_70089_S() || minecraft.field_71439_g == null
				|| daze.field_70170_p != minecraft.field_71439_g.field_70170_p || daze.getTargetId() != minecraft.field_71439_g.func_145782_y()) {
			return null;
		}
		return daze;
	}

	/** Screen-effect strength for the tracked daze, computed by {@link DosuEchoMath#screenStrength}; 0 when none. */
	public static float strength(float partialTick) {
		DosuEchoDrill.DazeEntity daze = current();
		return daze == null ? 0.0F : DosuEchoMath.screenStrength(daze.field_70173_aa + partialTick, daze.getEndAge());
	}

	private static float age(float partialTick) {
		DosuEchoDrill.DazeEntity daze = current();
		return daze == null ? 0 : daze.field_70173_aa + partialTick;
	}

	public static boolean isActive() {
		// Uses the same 0.01 cutoff as the camera and overlay handlers.
		return strength(0) > 0.01F;
	}

	/** Drops the tracked daze once it is gone or no longer targets the local player. */
	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Clears the reference at tick end once current() rejects it, so a dead or retargeted daze
		// is not rechecked every frame.
		if (event.phase == TickEvent.Phase.END && tracked.get() != null && current() == null) {
			tracked.clear();
		}
	}

	@SubscribeEvent
	public static void onCameraSetup(EntityViewRenderEvent.CameraSetup event) {
		float partial = (float) event.getRenderPartialTicks();
		float s = strength(partial);
		if (s <= 0.01F) {
			return;
		}
		// Age in ticks over 20 gives seconds. At full strength roll peaks near 6.5 degrees (5 +
		// 1.5), yaw 2.2 and pitch 1.6.
		double t = age(partial) / 20.0D;
		// Disorientation: a strong signature roll plus small yaw/pitch so it never looks scripted-still.
		float roll = (float) (Math.sin(t * 2.1D) * 5.0D + Math.sin(t * 4.7D + 1.0D) * 1.5D);
		float yaw = (float) Math.sin(t * 1.5D + 0.4D) * 2.2F;
		float pitch = (float) Math.sin(t * 2.6D) * 1.6F;
		// Offsets are added to the existing angles and scaled by strength, so at s = 0.5 peak roll
		// is about 3.25 degrees.
		event.setRoll(event.getRoll() + roll * s);
		event.setYaw(event.getYaw() + yaw * s);
		event.setPitch(event.getPitch() + pitch * s);
	}

	/**
	 * Controls feel: stops sprinting, caps forward input and adds a sideways wobble while walking
	 * forward. Runs at LOW priority.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onInputUpdate(InputUpdateEvent event) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (event.getPlayer() != minecraft.field_71439_g || event.getMovementInput() == null) {
			return;
		}
		// Sampled without partial ticks. The 0.05 cutoff is above the 0.01 render cutoff, so a
		// faint tail still shows on screen but no longer touches the controls.
		float s = strength(0);
		if (s <= 0.05F) {
			return;
		}
		ClientPlayerEntity player = minecraft.field_71439_g;
		MovementInput input = event.getMovementInput();
		// Sprinting is switched off on every input update while the daze is strong enough.
		if (player.func_70051_ag()) {
			player.func_70031_b(false);
		}
		// The ring feels like wading through space.
		if (input.field_192832_b > 0.79F) {
			input.field_192832_b = 0.79F;
		}
		// The wobble applies only while pushing forward past 0.1. At s = 1 it adds up to ±0.3 to
		// strafe input, clamped to [-1, 1].
		if (input.field_192832_b > 0.1F) {
			double t = age(0) / 20.0D;
			input.field_78902_a = MathHelper.func_76131_a(
					input.field_78902_a + (float) Math.sin(t * 3.1D) * 0.30F * s, -1.0F, 1.0F);
		}
	}

	/** Above all other overlays: dark fog from the edges + swarming phantom ripple rings. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onOverlayPost(RenderGameOverlayEvent.Post event) {
		// Draws once per frame, on the ALL pass only.
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
			return;
		}
		float partial = event.getPartialTicks();
		float s = strength(partial);
		if (s <= 0.01F) {
			return;
		}
		MainWindow window = event.getWindow();
		int width = window.func_198107_o();
		int height = window.func_198087_p();
		MatrixStack stack = event.getMatrixStack();
		double t = age(partial) / 20.0D;

		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// Swaying dark fog from the edges; two drifting copies read as a disturbed, breathing haze.
		int shift = (int) Math.round(Math.sin(t * 1.9D) * width * 0.018D * s);
		// Fog alphas scale with strength: 107 and 61 at s = 1, about 53 and 30 at s = 0.5.
		int darkA = MathHelper.func_76125_a((int) (107.1F * s), 0, 255);
		int darkB = MathHelper.func_76125_a((int) (61.199997F * s), 0, 255);
		// The two fog copies move opposite ways by shift. On a 1000-pixel-wide window at s = 1
		// that peaks at 18 pixels.
		ShinobiUi.drawSprite(stack, VIGNETTE, shift, 0, width, height, 256, 144, (darkA << 24) | 0x1E2329);
		ShinobiUi.drawSprite(stack, VIGNETTE, -shift, 0, width, height, 256, 144, (darkB << 24) | 0x5C646E);
		// Flat neutral whiteout pulsing over the fog.
		float flash = 0.5F + 0.5F * (float) Math.sin(t * 9.0D);
		// The flash alpha swings between 5% and 11% of 255 times s, roughly 12 to 28 at full
		// strength.
		int flashAlpha = MathHelper.func_76125_a((int) (255.0F * (0.05F + 0.06F * flash) * s), 0, 255);
		AbstractGui.func_238467_a_(stack, 0, 0, width, height, (flashAlpha << 24) | 0xDDE3E9);

		// Phantom ripple rings racing out from both side edges.
		for (int side = -1; side <= 1; side += 2) {
			// Each side's rings are centred on its screen edge at mid-height, and the two sides
			// are rotated 90 degrees in opposite directions.
			float cx = side < 0 ? 0 : width;
			float cy = height * 0.5F;
			float rotation = side < 0 ? -90.0F : 90.0F;
			for (int k = 0; k < 3; k++) {
				// Phase p in [0, 1) repeats every 0.6 s. The three rings are a third apart, and
				// the right side is offset by 0.17. A ring grows from 10% to 46% of the smaller
				// screen side while alpha falls quadratically (p = 0.5 gives 50 at s = 1).
				float p = (float) ((t / 0.6D + k / 3.0D + (side > 0 ? 0.17D : 0.0D)) % 1.0D);
				int ringSize = (int) (Math.min(width, height) * (0.1F + 0.36F * p));
				int alpha = MathHelper.func_76125_a((int) (200.0F * s * (1.0F - p) * (1.0F - p)), 0, 255);
				// The skip happens before the push, so push and pop stay balanced.
				if (alpha <= 2 || ringSize <= 2) {
					continue;
				}
				stack.func_227860_a_();
				stack.func_227861_a_(cx, cy, 0.0D);
				stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rotation));
				// Dark rim behind a pale thin ripple so it stays visible on bright backgrounds.
				int rim = (int) (ringSize * 1.06F);
				int rimAlpha = MathHelper.func_76125_a((int) (alpha * 0.45F), 0, 255);
				ShinobiUi.drawSprite(stack, RIPPLE_SPRITE, -rim, 0, rim * 2, rim, 128, 64, (rimAlpha << 24) | 0x2B323B);
				ShinobiUi.drawSprite(stack, RIPPLE_SPRITE, -ringSize, 0, ringSize * 2, ringSize, 128, 64, (alpha << 24) | 0xF6F9FC);
				stack.func_227865_b_();
			}
		}
		// Resets the shader colour to white and the blend function to default for whatever renders
		// next.
		RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.defaultBlendFunc();
	}
}
