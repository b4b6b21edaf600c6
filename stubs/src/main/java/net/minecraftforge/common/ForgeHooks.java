// Stand-in for Forge (host, not rebuilt): net.minecraftforge.common.ForgeHooks, only the members the mod calls.
package net.minecraftforge.common;

import net.minecraft.entity.LivingEntity;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.util.DamageSource;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

// Posts the living-entity events on the game bus and answers what the listeners decided.
public class ForgeHooks {
	// True when the attack goes on (no listener canceled it).
	public static boolean onLivingAttack(LivingEntity entity, DamageSource src, float amount) {
		return !MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(entity, src, amount));
	}

	// The damage left after the listeners, 0 when one canceled it.
	public static float onLivingHurt(LivingEntity entity, DamageSource src, float amount) {
		LivingHurtEvent event = new LivingHurtEvent(entity, src, amount);
		return (MinecraftForge.EVENT_BUS.post(event) ? 0 : event.getAmount());
	}

	// True when a listener canceled the death.
	public static boolean onLivingDeath(LivingEntity entity, DamageSource src) {
		return MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(entity, src));
	}

	public static void onLivingJump(LivingEntity entity) {
		MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(entity));
	}

	// The chat line to broadcast after the listeners, null when one canceled it.
	public static ITextComponent onServerChatEvent(ServerPlayNetHandler net, String raw, ITextComponent comp) {
		ServerChatEvent event = new ServerChatEvent(net.field_147369_b, net.field_147369_b.func_146103_bH().getName(), raw, comp);
		if (MinecraftForge.EVENT_BUS.post(event))
			return null;
		return event.getComponent();
	}
}
