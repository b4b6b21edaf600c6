/*
 * Keeps area-jutsu mining fatigue on living entities as per-target contributions, each with its
 * own expiry time. apply records a contribution, but only on the server while an area jutsu
 * context is current. amplifier prunes stale entries and returns the strongest remaining
 * amplifier. It runs on every server living update and on each break-speed event, where that
 * strongest value scales the mining speed through the deep-forest controller's multiplier.
 * Lifecycle events drop a target's entries when it leaves the world, is cloned, logs out, dies,
 * has its world unloaded, or when the server stops.
 */
package net.mcreator.iceeramen.systems.jutsu;

import com.google.common.collect.MapMaker;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.entity.LivingEntity;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen") public final class AreaMiningFatigueController
{
	/**
	 * Keys are weak, so an entity dropped everywhere else does not stay alive in here. Each value
	 * maps "effectId:sourceId" to one contribution, and the inner maps are plain HashMaps.
	 */
	private static final ConcurrentMap<LivingEntity, Map<String, Contribution>> SOURCES = new MapMaker().weakKeys().makeMap();
	private AreaMiningFatigueController() { }
	public static boolean apply(LivingEntity target, String sourceId, int ticks, int amplifier)
	{
		JutsuEffectContext.Context context = JutsuEffectContext.current();
		// Records nothing on the client, for a dead or worldless target, outside an area context,
		// for ticks of zero or less, for a negative amplifier, or when burst protection or
		// provenance suppression covers the target.
		if(target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K || !target.func_70089_S() || context == null || !context.isArea() || ticks <= 0 || amplifier < 0 || CombatControlBurstSystem.blocksIncomingControl(target) || JutsuControlProvenance.isSuppressed(context, target))return false;
		// The key pairs effect id with source id, so one source under two effects keeps two
		// entries. Reapplying the same pair replaces the old entry; for example, ticks 100 at game
		// time 5000 resets the expiry to 5100.
		String key = context.getEffectId() + ":" + sourceId;
		SOURCES.computeIfAbsent(target, ignored -> new HashMap<>()).put(key, new Contribution(sourceId, amplifier, target.field_70170_p.func_82737_E() + ticks, context));
		return true;
	}
	public static void clearSource(LivingEntity target, String sourceId)
	{
		Map<String, Contribution> sources = target == null ? null : SOURCES.get(target);
		if(sources == null)return;
		// Only entries from this source whose context matches the current area are removed. The
		// same source applied under another area context survives.
		sources.entrySet().removeIf(e -> Objects.equals(sourceId, e.getValue().source)
				&& JutsuControlProvenance.matchesCurrentArea(e.getValue().context));
		if(sources.isEmpty())SOURCES.remove(target);
	}
	/**
	 * Drops every contribution on the target, whatever its source or context.
	 */
	public static void clearForExamReset(LivingEntity target) { SOURCES.remove(target); }
	/**
	 * Runs the pruning pass of amplifier and discards the amplifier it returns.
	 */
	public static void clearProtectedAreaContributions(LivingEntity target) { amplifier(target); }
	/**
	 * Returns -1 when nothing applies, otherwise the highest live amplifier. As a side effect it
	 * removes expired, wrong-world and suppressed entries, and it removes the target's whole entry
	 * once nothing is left.
	 */
	private static int amplifier(LivingEntity target)
	{
		Map<String, Contribution> sources = target == null ? null : SOURCES.get(target);
		if(sources == null)return -1;
		if(target.field_70170_p == null || !target.func_70089_S() || CombatControlBurstSystem.blocksIncomingControl(target))
		{
			SOURCES.remove(target);
			return -1;
		}
		// An entry expires when the game time reaches its stored time, so an entry ending at 5100
		// is already gone at time 5100.
		sources.entrySet().removeIf(e -> e.getValue().until <= target.field_70170_p.func_82737_E()
				|| e.getValue().context.getWorld() != target.field_70170_p
				|| JutsuControlProvenance.isSuppressed(e.getValue().context, target));
		int strongest = -1;
		// With amplifiers 0 and 2 remaining, the result is 2; amplifiers from several sources are
		// not added together.
		for(Contribution contribution : sources.values())strongest = Math.max(strongest, contribution.amplifier);
		if(sources.isEmpty())SOURCES.remove(target);
		return strongest;
	}
	/**
	 * Lowest priority makes the scaling act on the speed after other handlers have set it.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST) public static void onBreakSpeed(PlayerEvent.BreakSpeed event)
	{
		int area = amplifier(event.getPlayer());
		if(area < 0)return;
		EffectInstance vanilla = event.getPlayer().func_70660_b(Effects.field_76419_f);
		// Takes the higher of the vanilla mining fatigue amplifier and the deep-forest managed
		// amplifier, with -1 when neither exists. The multiplier is then given both the area
		// amplifier and this existing level.
		int existing = Math.max(vanilla == null ? -1 : vanilla.func_76458_c(),
				DeepForestMiningFatigueController.getManagedAmplifier(event.getPlayer()));
		event.setNewSpeed(event.getNewSpeed() * DeepForestMiningFatigueController.supplementalBreakSpeedMultiplier(area, existing));
	}
	/**
	 * Pruning on every server update removes expired entries even when the entity never breaks a
	 * block.
	 */
	@SubscribeEvent public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) { if(event.getEntityLiving().field_70170_p != null && !event.getEntityLiving().field_70170_p.field_72995_K)amplifier(event.getEntityLiving()); }
	@SubscribeEvent public static void onLeave(EntityLeaveWorldEvent event) { SOURCES.remove(event.getEntity()); }
	/**
	 * Both the old and the new player instance are cleared, so contributions do not carry over a
	 * respawn.
	 */
	@SubscribeEvent public static void onClone(PlayerEvent.Clone event) { SOURCES.remove(event.getOriginal()); SOURCES.remove(event.getPlayer()); }
	@SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { SOURCES.remove(event.getPlayer()); }
	@SubscribeEvent public static void onDeath(LivingDeathEvent event) { SOURCES.remove(event.getEntityLiving()); }
	/**
	 * Removes every target whose current world is the one being unloaded.
	 */
	@SubscribeEvent public static void onUnload(WorldEvent.Unload event) { SOURCES.keySet().removeIf(target -> target.field_70170_p == event.getWorld()); }
	@SubscribeEvent public static void onStopped(FMLServerStoppedEvent event) { SOURCES.clear(); }

	private static final class Contribution
	{
		private final String source; private final int amplifier; private final long until; private final JutsuEffectContext.Context context;
		private Contribution(String source, int amplifier, long until, JutsuEffectContext.Context context)
		{ this.source = source; this.amplifier = amplifier; this.until = until; this.context = context; }
	}
}
