/*
 * Client-side riding control for owned summons and mounts. Each client tick it reads the mouse,
 * movement and mode keys, packs them into flag bits with forward and strafe in the range -1 to 1,
 * and sends them to the server, throttled by a shared send cadence. Raw mouse and click events are
 * cancelled while riding, so vanilla attacks and item use do not fire. Left and right presses are
 * instead buffered until the next tick. Sneak sends a dismount request. A use press is recorded
 * against a looked-at sage summon so that only a genuine press lets the boarding click through.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastCompanionEntity;
import net.mcreator.iceeramen.systems.jutsu.AnimalInputNetwork;
import net.mcreator.iceeramen.systems.jutsu.AnimalRules;
import net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity;
import net.mcreator.iceeramen.systems.jutsu.DragonSageEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonEntity;
import net.mcreator.iceeramen.systems.jutsu.GamabuntaEntity;
import net.mcreator.iceeramen.systems.jutsu.GamakichiEntity;
import net.mcreator.iceeramen.systems.jutsu.MandaEntity;
import net.mcreator.iceeramen.systems.jutsu.SageSummonRules;
import net.mcreator.iceeramen.systems.jutsu.WoodGolemEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.util.InputMappings;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class AnimalMountInput {
	/**
	 * Increments once per sent input packet and is shared by normal input and dismount requests.
	 */
	private static int sequence;
	/**
	 * Bits 1 and 2 are buffered from raw mouse presses and then cleared at the next end-of-tick
	 * send. A quick click between ticks still reaches the server even if polling misses it.
	 */
	private static int pendingButtons;
	/**
	 * Holds the entity id of the sage summon the use key was pressed on. A value of -1 means no
	 * pending press.
	 */
	private static int mountPressEntity = -1;
	/**
	 * Holds the player's tick count at that press and is compared against the tick count at click
	 * time.
	 */
	private static int mountPressTick;
	private static final PerfectSusanooFlightClientKeyHandler.TogglePulseState DRAGON_FLIGHT = new PerfectSusanooFlightClientKeyHandler.TogglePulseState();
	private static final AnimalRules.InputCadence SEND = new AnimalRules.InputCadence();

	private AnimalMountInput() {
	}

	public static void register() {
		MinecraftForge.EVENT_BUS.register(new AnimalMountInput());
		M1JutsuClientInputRouter.register();
	}

	/**
	 * Returns true only when the local player's mount is one of the listed summon types and
	 * belongs to the player. Most types match by entity id, while the tailed beast matches by
	 * UUID.
	 */
	public static boolean riding(Minecraft mc) {
		if (mc.field_71439_g == null)
			return false;
		Entity mount = mc.field_71439_g.func_184187_bx();
		return (mount instanceof AnimalSummonEntity animal && animal.ownerId() == mc.field_71439_g.func_145782_y())
				|| (mount instanceof DragonSageEntity dragon && dragon.ownerId() == mc.field_71439_g.func_145782_y())
				|| (mount instanceof GamakichiEntity frog && frog.ownerId() == mc.field_71439_g.func_145782_y())
				|| (mount instanceof MandaEntity manda && manda.ownerId() == mc.field_71439_g.func_145782_y())
				|| (mount instanceof WoodGolemEntity wood && wood.ownerId() == mc.field_71439_g.func_145782_y())
				|| (mount instanceof GamabuntaEntity toad && toad.ownerId() == mc.field_71439_g.func_145782_y())
				|| (mount instanceof ExplosionC2DragonEntity dragon && dragon.ownerId() == mc.field_71439_g.func_145782_y())
				|| (mount instanceof TailedBeastCompanionEntity tailedBeast
						&& mc.field_71439_g.func_110124_au().equals(tailedBeast.ownerUuid()));
	}

	@SubscribeEvent
	public void tick(TickEvent.ClientTickEvent e) {
		Minecraft mc = Minecraft.func_71410_x();
		// The start phase only handles dismount, so a held sneak is acted on as early as possible
		// in the tick.
		if (e.phase == TickEvent.Phase.START) {
			if (canControl(mc) && sneakDown(mc))
				requestDismount(mc);
			return;
		}
		boolean dragon = mc.field_71439_g != null && mc.field_71439_g.func_184187_bx() instanceof DragonSageEntity && riding(mc);
		// The flight toggle is updated on every end tick, even when not riding, so its state
		// follows the key state consistently.
		boolean flight = DRAGON_FLIGHT.update(dragon && mc.field_71462_r == null && mc.func_195544_aj(), PerfectSusanooFlightClientKeyHandler.isFlightKeyDown());
		// Leaving the mount resets the cadence and drops buffered clicks, so nothing stale is sent
		// on the next ride.
		if (!riding(mc)) {
			SEND.reset();
			pendingButtons = 0;
			return;
		}
		if (canControl(mc) && sneakDown(mc)) {
			requestDismount(mc);
			return;
		}
		Entity ridden = mc.field_71439_g.func_184187_bx();
		long window = mc.func_228018_at_().func_198092_i();
		// Buffered clicks count only while no screen is open and the window is focused, and they
		// are consumed either way.
		int flags = mc.field_71462_r == null && mc.func_195544_aj() ? pendingButtons : 0;
		pendingButtons = 0;
		float forward = 0.0F;
		float strafe = 0.0F;
		if (mc.field_71462_r == null && mc.func_195544_aj()) {
			// Input flag bits: 1 attack, 2 use, 4 jump, 8 descend/flight, 0x20 sprint
			if (GLFW.glfwGetMouseButton(window, 0) == 1)
				flags |= 1;
			if (GLFW.glfwGetMouseButton(window, 1) == 1)
				flags |= 2;
			if (mc.field_71474_y.field_74314_A.func_151470_d())
				flags |= 4;
			// On the dragon, bit 8 follows the flight toggle. On other mounts, bit 8 follows a
			// fixed GLFW key polled directly.
			if (dragon ? flight : GLFW.glfwGetKey(window, 86) == 1)
				flags |= 8;
			if ((ridden instanceof WoodGolemEntity || ridden instanceof TailedBeastCompanionEntity)
					&& mc.field_71474_y.field_151444_V.func_151470_d())
				flags |= 0x20;
			// Opposite keys cancel each other. For example, forward and back held together give 1
			// - 1 = 0, and left alone gives strafe 1.
			forward = (mc.field_71474_y.field_74351_w.func_151470_d() ? 1 : 0) - (mc.field_71474_y.field_74368_y.func_151470_d() ? 1 : 0);
			strafe = (mc.field_71474_y.field_74370_x.func_151470_d() ? 1 : 0) - (mc.field_71474_y.field_74366_z.func_151470_d() ? 1 : 0);
		}
		float yaw = MathHelper.func_76142_g(mc.field_71439_g.field_70177_z);
		float pitch = mc.field_71439_g.field_70125_A;
		// While flight is active, a packet is sent every tick regardless of the cadence.
		if (SEND.shouldSend(mc.field_71439_g.field_70173_aa, ridden.func_145782_y(), flags, forward, strafe, yaw, pitch) || flight)
			IceeramenMod.PACKET_HANDLER.sendToServer(new AnimalInputNetwork.Input(ridden.func_145782_y(), sequence++, flags, forward, strafe, yaw, pitch));
	}

	/**
	 * Returns true when no screen is open, the window is focused and the player rides an owned
	 * mount. Callers rely on this before they dereference the mount.
	 */
	private static boolean canControl(Minecraft mc) {
		return mc.field_71462_r == null && mc.func_195544_aj() && riding(mc);
	}

	/**
	 * Checks the bound key itself as well as the binding state, so a held sneak is seen even if
	 * the binding's pressed state is not set. A negative key code means the binding is unbound.
	 */
	private static boolean sneakDown(Minecraft mc) {
		InputMappings.Input key = mc.field_71474_y.field_228046_af_.getKey();
		if (mc.field_71474_y.field_228046_af_.func_151470_d())
			return true;
		if (key.func_197937_c() < 0)
			return false;
		long window = mc.func_228018_at_().func_198092_i();
		if (key.func_197938_b() == InputMappings.Type.MOUSE)
			return GLFW.glfwGetMouseButton(window, key.func_197937_c()) == 1;
		return key.func_197938_b() == InputMappings.Type.KEYSYM && InputMappings.func_216506_a(window, key.func_197937_c());
	}

	/**
	 * Assumes the player has a mount, which callers guarantee through the canControl check. The
	 * request sends flag 16 with zero movement and still goes through the cadence, so a held key
	 * does not flood the server.
	 */
	private static void requestDismount(Minecraft mc) {
		pendingButtons = 0;
		int entity = mc.field_71439_g.func_184187_bx().func_145782_y();
		float yaw = MathHelper.func_76142_g(mc.field_71439_g.field_70177_z), pitch = mc.field_71439_g.field_70125_A;
		// Flag 16 asks the server to dismount
		if (SEND.shouldSend(mc.field_71439_g.field_70173_aa, entity, 16, 0, 0, yaw, pitch))
			IceeramenMod.PACKET_HANDLER.sendToServer(new AnimalInputNetwork.Input(entity, sequence++, 16, 0, 0, yaw, pitch));
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public void key(InputEvent.KeyInputEvent e) {
		Minecraft mc = Minecraft.func_71410_x();
		if (e.getAction() == GLFW.GLFW_PRESS && mc.field_71474_y.field_74313_G.func_197976_a(e.getKey(), e.getScanCode()))
			recordMountPress(mc);
		if (e.getAction() == GLFW.GLFW_PRESS && canControl(mc) && mc.field_71474_y.field_228046_af_.func_197976_a(e.getKey(), e.getScanCode()))
			requestDismount(mc);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public void raw(InputEvent.RawMouseEvent e) {
		// Right-button events are left alone entirely when the tailed beast form input owns item
		// use.
		if (e.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT && TailedBeastFormClientInput.ownsUseItem())
			return;
		Minecraft mc = Minecraft.func_71410_x();
		if (e.getAction() == GLFW.GLFW_PRESS && mc.field_71474_y.field_74313_G.func_197984_a(e.getButton()))
			recordMountPress(mc);
		// A mouse-bound sneak cancels both the press and the release while controlling, but only
		// the press requests a dismount.
		if (canControl(mc) && mc.field_71474_y.field_228046_af_.func_197984_a(e.getButton())) {
			if (e.getAction() == GLFW.GLFW_PRESS)
				requestDismount(mc);
			e.setCanceled(true);
			return;
		}
		// Left and right events are cancelled while riding so vanilla does not act on them. Press
		// events are turned into buffered bits 1 and 2.
		if (mc.field_71462_r == null && riding(mc) && (e.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT || e.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT)) {
			if (e.getAction() == GLFW.GLFW_PRESS)
				pendingButtons |= e.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT ? 1 : 2;
			e.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public void click(InputEvent.ClickInputEvent e) {
		if (e.isUseItem() && TailedBeastFormClientInput.ownsUseItem())
			return;
		Minecraft mc = Minecraft.func_71410_x();
		// Boarding a sage summon goes through only if a use press was recorded on that same entity
		// 0 to 2 ticks earlier. Clearing the record afterwards lets one press authorise one click.
		if (e.isUseItem() && !riding(mc) && lookedAtSage(mc) != null) {
			boolean pressed = mc.field_71439_g != null && mc.field_71462_r == null && mc.func_195544_aj()
					&& mountPressEntity == lookedAtSage(mc).func_145782_y()
					&& mc.field_71439_g.field_70173_aa - mountPressTick >= 0
					&& mc.field_71439_g.field_70173_aa - mountPressTick <= 2;
			SummonMountClientDebug.boardingDecision(pressed, mountPressEntity,
					mc.field_71439_g == null ? -1 : mc.field_71439_g.field_70173_aa - mountPressTick);
			mountPressEntity = -1;
			if (!pressed) {
				e.setCanceled(true);
				e.setSwingHand(false);
			}
			return;
		}
		// While riding, attack and use clicks are cancelled without a swing, because the input
		// reaches the server through the packets sent by the tick handler.
		if (riding(mc) && (e.isAttack() || e.isUseItem())) {
			e.setCanceled(true);
			e.setSwingHand(false);
		}
	}

	private static void recordMountPress(Minecraft mc) {
		// Clears the record first, so a press that does not qualify leaves no old target behind.
		mountPressEntity = -1;
		if (mc.field_71439_g == null || mc.field_71462_r != null || !mc.func_195544_aj() || riding(mc))
			return;
		Entity target = lookedAtSage(mc);
		if (target != null) {
			mountPressEntity = target.func_145782_y();
			mountPressTick = mc.field_71439_g.field_70173_aa;
		}
	}

	private static Entity lookedAtSage(Minecraft mc) {
		if (!(mc.field_71476_x instanceof EntityRayTraceResult ray))
			return null;
		Entity target = ray.func_216348_a();
		// A multi-part hit resolves to its parent, so aiming at any part of a large summon counts
		// as aiming at the summon.
		if (target instanceof PartEntity<?> part)
			target = part.getParent();
		return SageSummonRules.isSummon(target) ? target : null;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public void hands(RenderHandEvent e) {
		// Hides the first-person hands while the local player rides a cloaked animal summon.
		if (riding(Minecraft.func_71410_x()) && Minecraft.func_71410_x().field_71439_g.func_184187_bx() instanceof AnimalSummonEntity animal && animal.cloaked())
			e.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public void player(RenderPlayerEvent.Pre e) {
		// Hides any rendered player, not only the local one, whose mount is a cloaked animal
		// summon.
		if (e.getPlayer().func_184187_bx() instanceof AnimalSummonEntity animal && animal.cloaked())
			e.setCanceled(true);
	}
}
