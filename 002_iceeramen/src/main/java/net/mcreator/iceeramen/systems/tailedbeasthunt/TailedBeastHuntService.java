/*
 * Runs server-side hunts in which six chosen ANBU of one village pursue a lore-authorized
 * jinchuriki of another village. Every hunt, capture and cooldown lives in
 * TailedBeastHuntSavedData and is persisted after each change. A hunt is declared in SEARCH, moves
 * to ASSEMBLY when a selected attacker hits the holder and the holder is teleported to an arena,
 * then to COMBAT when the tick loop sees the preparation deadline pass. Every ending goes through
 * finish; an attacker win records a capture that the winning Kage assigns, and recoverCaptures
 * advances captures so an interrupted grant is replayed. Forge events supply hits, deaths, logins
 * and a periodic tick, and each state change pushes fresh NBT snapshots to online players.
 */
package net.mcreator.iceeramen.systems.tailedbeasthunt;

import static net.mcreator.iceeramen.systems.governance.VillageLeadershipService.busy;
import static net.mcreator.iceeramen.systems.governance.VillageLeadershipService.pending;
import static net.mcreator.iceeramen.systems.governance.VillageLeadershipService.ready;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.governance.VillageLeadershipSavedData;
import net.mcreator.iceeramen.systems.integration.FastTravelSystem;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.TailedBeastCollectionService;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntSavedData.Capture;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntSavedData.Hunt;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStartedEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Subscribed to the mod's Forge event bus so the static handlers below receive server events; all
 * working state is static or held in saved data, and the private constructor keeps the class from
 * being instantiated.
 */
@Mod.EventBusSubscriber(modid="iceeramen")
public final class TailedBeastHuntService {
	/**
	 * Counts server ticks since the last stop; tick acts only on every 20th count and runs capture
	 * recovery when the count is also a multiple of 100, so recovery happens on every fifth
	 * processed pass.
	 */
	private static int ticks;
	/**
	 * True from the stopping event until the next start, so logouts caused by the shutdown are not
	 * turned into offline timers for hunts that the stopping handler has already ended.
	 */
	private static boolean stopping;
	/**
	 * Wall-clock time of each player's last accepted request, read and written only by throttle;
	 * entries are dropped on logout and the whole map is cleared when the server stops.
	 */
	private static final Map<UUID, Long> REQUESTS = new HashMap<UUID, Long>();
	private TailedBeastHuntService() {
	}
	/**
	 * Returns a copy rather than a view, so callers can call finish, which removes from d.hunts,
	 * while they iterate without a concurrent modification failure; a null server or an empty map
	 * gives an empty list.
	 */
	public static Collection<Hunt> active(MinecraftServer s) {
		if(s == null) {
			return Collections.emptyList();
		}
		TailedBeastHuntSavedData d = TailedBeastHuntSavedData.get(s);
		return d.hunts.isEmpty() ? Collections.<Hunt>emptyList() : new ArrayList<Hunt>(d.hunts.values());
	}
	/**
	 * Base permission for the hunt screen: it needs a dedicated server runtime, a ready village
	 * snapshot, membership of a village, no pending state, and the rank of Kage or advisor or a
	 * place in the village's ANBU roster. The declare and allocate checks and the snapshot flags
	 * all build on this result.
	 */
	public static boolean canOpen(ServerPlayerEntity p) {
		if(p == null || p.func_184102_h() == null || !FastTravelSystem.isDedicatedServerRuntime(p)) {
			return false;
		}
		LuckPermsVillageIntegration.PlayerVillageSnapshot v = LuckPermsVillageIntegration.inspect(p);
		return ready(v) && v.isInVillage() && !pending(p)
			&& (v.isKage() || v.isAdvisor() || VillageLeadershipSavedData.get(p.func_184102_h()).village(v.village).anbu.containsKey(p.func_110124_au()));
	}
	/**
	 * Checks canOpen first, so a captain must also pass every base gate; comparing the player's
	 * UUID to the roster captain gives false when the roster has no captain.
	 */
	private static boolean captain(ServerPlayerEntity p, LuckPermsVillageIntegration.PlayerVillageSnapshot v) {
		return canOpen(p)
			&& p.func_110124_au().equals(VillageLeadershipSavedData.get(p.func_184102_h()).village(v.village).captain);
	}
	/**
	 * Rejects a request that arrives less than 250 ms after this player's last accepted one, and
	 * the rejection does not move the clock: if a request is accepted at 1000 ms, one at 1200 is
	 * refused (200 < 250) and one at 1250 is accepted.
	 */
	private static boolean throttle(ServerPlayerEntity p) {
		if(p == null || p.func_184102_h() == null) {
			return false;
		}
		long now = System.currentTimeMillis();
		long previous = REQUESTS.getOrDefault(p.func_110124_au(), 0L);
		if(now - previous < 250L) {
			return false;
		}
		REQUESTS.put(p.func_110124_au(), now);
		return true;
	}
	/**
	 * Checks run in a fixed order and the first one that fails sends a notice and returns. Only
	 * the failed IGN lookup starts a cooldown; every other rejection leaves the village's clocks
	 * untouched.
	 */
	public static void declare(ServerPlayerEntity p, String ign, Set<UUID> team) {
		if(!throttle(p)) {
			return;
		}
		LuckPermsVillageIntegration.PlayerVillageSnapshot av = LuckPermsVillageIntegration.inspect(p);
		if(!captain(p, av)) {
			notice(p, "Only your ANBU captain can declare a hunt.");
			return;
		}
		MinecraftServer s = p.func_184102_h();
		TailedBeastHuntSavedData d = TailedBeastHuntSavedData.get(s);
		long now = System.currentTimeMillis();
		// Cooldown values are absolute expiry times in epoch milliseconds; a village with no entry
		// reads as 0, which means no cooldown.
		if(d.declaringCooldowns.getOrDefault(av.village, 0L) > now) {
			notice(p, "Your village is on its 24-hour declaration cooldown.");
			return;
		}
		if(villageBusy(d, av.village)) {
			notice(p, "Your village already has a hunt in progress.");
			return;
		}
		// The rule on team makeup is left to TailedBeastHuntPolicy, which is given the attacking
		// village's roster UUIDs, the chosen team and the roster captain.
		if(!TailedBeastHuntPolicy.validParticipants(VillageLeadershipSavedData.get(s).village(av.village).anbu.keySet(), team, VillageLeadershipSavedData.get(s).village(av.village).captain)) {
			notice(p, "Choose exactly six hunters from your ANBU roster: you, the captain, and five more.");
			return;
		}
		// Each selected UUID must map to an online player who is alive, not spectating, ready, in
		// the captain's village, not pending and not busy; one failure rejects the whole
		// declaration.
		for(UUID id : team) {
			ServerPlayerEntity member = s.func_184103_al().func_177451_a(id);
			LuckPermsVillageIntegration.PlayerVillageSnapshot s2 = member == null ? null : LuckPermsVillageIntegration.inspect(member);
			if(member == null || !member.func_70089_S() || member.func_175149_v() || !ready(s2)
					|| !av.village.equals(s2.village) || pending(member) || busy(id)) {
				notice(p, "All six selected ANBU must be online, alive and available in your village.");
				return;
			}
		}
		// The whole string must be 1 to 16 letters, digits or underscores before it is used for an
		// online lookup by name.
		if(ign == null || !ign.matches("[A-Za-z0-9_]{1,16}")) {
			notice(p, "Enter a valid player IGN.");
			return;
		}
		ServerPlayerEntity target = s.func_184103_al().func_152612_a(ign);
		String beast = target == null ? "" : TailedBeastCollectionService.getSelectedLoreAuthorizedBeast(target);
		// When no online player has the name, the null check short-circuits, so the beast value is
		// only consulted for a real target.
		if(target == null || !TailedBeastCollectionService.isLoreAuthorized(target, beast)) {
			// A name that does not resolve to an online lore holder still starts and persists the
			// declaring cooldown, so each failed lookup costs the village its declaration window.
			d.declaringCooldowns.put(av.village, now + TailedBeastHuntConfig.declaringCooldownMillis());
			d.persist(s);
			notice(p, "That IGN is not an online lore jinchuriki. Your village's 24-hour cooldown has started.");
			return;
		}
		LuckPermsVillageIntegration.PlayerVillageSnapshot defense = LuckPermsVillageIntegration.inspect(target);
		// The defender must be ready, belong to a village other than the attackers', be alive and
		// not spectating, and be neither pending nor busy.
		if(!ready(defense) || !defense.isInVillage() || av.village.equals(defense.village)
				|| !target.func_70089_S() || target.func_175149_v() || pending(target) || busy(target.func_110124_au())) {
			notice(p, "That holder is not available for a hunt.");
			return;
		}
		// Ownership for the target is synced at the current time before the protection deadline of
		// the selected beast is read; a deadline later than now blocks the hunt.
		TailedBeastHuntOwnership.sync(target, now);
		if(TailedBeastHuntOwnership.protectedUntil(target, beast) > now) {
			notice(p, "That holder is still within their new-beast protection period.");
			return;
		}
		// Three more gates: the defending village's defense cooldown, the beast's own cooldown,
		// and whether the defending village already takes part in a stored hunt.
		if(d.defenseCooldowns.getOrDefault(defense.village, 0L) > now
			|| d.beastCooldowns.getOrDefault(beast, 0L) > now || villageBusy(d, defense.village)) {
			notice(p, "That beast or defending village is not available for another hunt yet.");
			return;
		}
		Hunt h = new Hunt(UUID.randomUUID(), target.func_110124_au());
		h.targetName = target.func_200200_C_().getString();
		h.beastId = beast;
		h.attackingVillage = av.village;
		h.defendingVillage = defense.village;
		h.attackers.addAll(team);
		h.radius = TailedBeastHuntConfig.arenaRadius();
		// The search window in wall-clock time: with findSeconds of 600 the deadline is now +
		// 600000 ms. The announcement uses whole minutes, so 150 seconds would read as 2.
		h.deadline = now + TailedBeastHuntConfig.findSeconds() * 1000L;
		d.hunts.put(h.id, h);
		// All three cooldowns start at declaration rather than at the outcome; the defending
		// village and the beast share the defended-cooldown length.
		d.declaringCooldowns.put(av.village, now + TailedBeastHuntConfig.declaringCooldownMillis());
		d.defenseCooldowns.put(defense.village, now + TailedBeastHuntConfig.defendedCooldownMillis());
		d.beastCooldowns.put(beast, now + TailedBeastHuntConfig.defendedCooldownMillis());
		d.persist(s);
		// The defense flag is false, so only the attackers and the attacking village's screen
		// users are told; the defending village learns nothing during the search.
		announce(h, s, "Hunt declared. The six selected ANBU have " + TailedBeastHuntConfig.findSeconds() / 60
			+ " minutes to find and hit " + h.targetName + ".", false);
		notice(p, "Hunt declared. Only your six selected participants can trigger the hunt.");
		sync(s);
	}
	/**
	 * A linear scan over stored hunts; a village counts as busy while it is attacker or defender
	 * in any of them, which lets declare hold each village to one hunt at a time.
	 */
	private static boolean villageBusy(TailedBeastHuntSavedData d, String village) {
		for(Hunt h : d.hunts.values()) {
			if(village.equals(h.attackingVillage) || village.equals(h.defendingVillage)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Called for every damaging attack on a player. It returns true only when this hit turned a
	 * SEARCH hunt into ASSEMBLY, and the caller then cancels the attack. A hunt is skipped unless
	 * the hit player is its holder and the attacker is a listed attacker who has not been
	 * eliminated.
	 */
	public static boolean onTargetHit(ServerPlayerEntity a, ServerPlayerEntity t) {
		if(a == null || t == null || a.func_184102_h() != t.func_184102_h()) {
			return false;
		}
		for(Hunt h : active(t.func_184102_h())) {
			if(!"SEARCH".equals(h.phase) || !h.target.equals(t.func_110124_au())
					|| !h.attackers.contains(a.func_110124_au()) || h.eliminated.contains(a.func_110124_au())) {
				continue;
			}
			// An expired search found here ends the hunt in the defenders' favour before the tick
			// loop would reach it.
			if(h.deadline <= System.currentTimeMillis()) {
				finish(h, t.func_184102_h(), false, "The search time expired.");
				return false;
			}
			LuckPermsVillageIntegration.PlayerVillageSnapshot s = LuckPermsVillageIntegration.inspect(a);
			// If the attacker no longer meets the village, life or roster checks, the method
			// returns false for every hunt, not only this one.
			if(!ready(s) || !h.attackingVillage.equals(s.village) || !a.func_70089_S() || a.func_175149_v()
					|| !VillageLeadershipSavedData.get(t.func_184102_h()).village(h.attackingVillage).anbu.containsKey(a.func_110124_au())) {
				return false;
			}
			if(!TailedBeastCollectionService.isLoreAuthorized(t, h.beastId)) {
				finish(h, t.func_184102_h(), false, "The exact lore assignment was revoked.");
				return false;
			}
			MinecraftServer server = t.func_184102_h();
			// The arena is always placed in the overworld, and findArenaCenter uses that world's
			// random source; a null centre leaves the search running with its deadline unchanged.
			ServerWorld arena = server.func_71218_a(World.field_234918_g_);
			BlockPos center = TailedBeastHuntArena.findArenaCenter(arena, h.radius, arena.field_73012_v);
			if(center == null) {
				notice(a, "No valid hunt arena land was found. The search remains active.");
				return false;
			}
			// The search deadline is kept so that a failed teleport can put the hunt back exactly
			// as it was.
			long searchDeadline = h.deadline;
			// Phase, centre, dimension and the preparation deadline are set and persisted before
			// the teleport; the rollback block below undoes them and persists again if the holder
			// does not arrive.
			h.center = center;
			h.dimension = arena.func_234923_W_().func_240901_a_().toString();
			h.phase = "ASSEMBLY";
			h.deadline = System.currentTimeMillis() + TailedBeastHuntConfig.preparationSeconds() * 1000L;
			TailedBeastHuntSavedData.get(server).persist(server);
			// The holder is dismounted first so the teleport moves the player alone.
			t.func_184210_p();
			t.func_200619_a(arena, center.func_177958_n() + 0.5, center.func_177956_o(), center.func_177952_p() + 0.5,
					t.field_70177_z, t.field_70125_A);
			// Arrival is confirmed by world identity and a squared distance of at most 4.0 (2
			// blocks) from the block centre: landing 1.5 blocks off gives 2.25 and passes, while
			// 2.5 blocks off gives 6.25 and triggers the rollback.
			if(t.field_70170_p != arena || t.func_70092_e(center.func_177958_n() + 0.5,
					center.func_177956_o(), center.func_177952_p() + 0.5) > 4.0D) {
				h.phase = "SEARCH";
				// Restores the origin centre and the saved search deadline while the phase returns
				// to SEARCH.
				h.center = BlockPos.field_177992_a;
				h.deadline = searchDeadline;
				TailedBeastHuntSavedData.get(server).persist(server);
				notice(a, "The holder's teleport was blocked. The search remains active.");
				return false;
			}
			// The holder is recorded as entered; validChainsTarget later requires this before any
			// extraction can target them.
			h.entered.add(h.target);
			TailedBeastHuntSavedData.get(server).persist(server);
			announce(h, server,
					"The jinchuriki has been located. Follow the hunt arrow; combat begins after assembly. Entering locks you into the arena until elimination.",
					true);
			sync(server);
			return true;
		}
		return false;
	}
	/**
	 * Death handler path. An expired timer may end each hunt first, then the player is eliminated
	 * only in phases where TailedBeastHuntPolicy says death eliminates. A player who plays no part
	 * in a hunt matches neither branch of the per-hunt eliminate, so nothing changes.
	 */
	public static void eliminate(ServerPlayerEntity p) {
		if(p == null || p.func_184102_h() == null) {
			return;
		}
		MinecraftServer s = p.func_184102_h();
		for(Hunt h : active(s)) {
			if(expireTerminalTimer(h, s, System.currentTimeMillis())) {
				continue;
			}
			if(TailedBeastHuntPolicy.deathEliminates(h.phase)) {
				eliminate(h, s, p.func_110124_au(), "The jinchuriki was eliminated before the four-person sealing completed.");
			}
		}
	}
	/**
	 * Returns true when the hunt ended. Any offline record is cleared first so the same player is
	 * not processed again. Set.add returns false for a player already eliminated, so a repeat
	 * elimination neither persists nor rechecks the outcome. Losing a recorded sealer cancels the
	 * extraction.
	 */
	private static boolean eliminate(Hunt h, MinecraftServer server, UUID id, String holderReason) {
		h.offlineSince.remove(id);
		if(h.target.equals(id)) {
			finish(h, server, false, holderReason);
			return true;
		}
		if((h.attackers.contains(id) || h.entered.contains(id)) && h.eliminated.add(id)) {
			if(h.chainsSealers.contains(id)) {
				clearChainsSealing(h);
			}
			TailedBeastHuntSavedData.get(server).persist(server);
			if(TailedBeastHuntPolicy.allAttackersEliminated(h.attackers, h.eliminated)) {
				finish(h, server, false, "All six attacking ANBU were eliminated.");
				return true;
			}
		}
		return false;
	}
	/**
	 * The holder is always tracked; attackers and entered players who are not eliminated are
	 * tracked only in phases where death eliminates. Insertion order puts the holder first.
	 */
	private static Set<UUID> reconnectTracked(Hunt h) {
		Set<UUID> tracked = new LinkedHashSet<UUID>();
		tracked.add(h.target);
		if(TailedBeastHuntPolicy.deathEliminates(h.phase)) {
			tracked.addAll(h.attackers);
			tracked.addAll(h.entered);
			tracked.removeAll(h.eliminated);
		}
		return tracked;
	}
	private static void markOffline(Hunt h, MinecraftServer server, UUID id, String name, long now) {
		// putIfAbsent makes this idempotent: the first call records the time and announces, and
		// later calls for a player who is still offline return at once, which keeps the original
		// time.
		if(!reconnectTracked(h).contains(id) || h.offlineSince.putIfAbsent(id, now) != null) {
			return;
		}
		// A holder or sealer who goes offline during an extraction cancels it, so sealing must
		// start again with four present casters.
		if(h.chainsSealingStartedTick >= 0L && (h.target.equals(id) || h.chainsSealers.contains(id))) {
			clearChainsSealing(h);
			TailedBeastHuntSavedData.get(server).persist(server);
		}
		announce(h, server, name + " is offline and has "
				+ 60L + " seconds to reconnect before "
				+ (h.target.equals(id) ? "the hunt ends." : "being eliminated."),
				TailedBeastHuntPolicy.deathEliminates(h.phase));
	}
	/**
	 * Reached from the logout handler only when the server is not stopping.
	 */
	private static void disconnected(ServerPlayerEntity p) {
		MinecraftServer s = p.func_184102_h();
		if(s == null) {
			return;
		}
		long now = System.currentTimeMillis();
		for(Hunt h : active(s)) {
			if(expireTerminalTimer(h, s, now)) {
				continue;
			}
			markOffline(h, s, p.func_110124_au(), p.func_200200_C_().getString(), now);
		}
	}
	private static void reconnected(ServerPlayerEntity p) {
		MinecraftServer s = p.func_184102_h();
		if(s == null) {
			return;
		}
		for(Hunt h : active(s)) {
			// Removing the offline record stops the reconnect expiry; the announcement is made
			// only where a record existed.
			if(h.offlineSince.remove(p.func_110124_au()) != null) {
				announce(h, s, p.func_200200_C_().getString() + " reconnected to the hunt.",
						TailedBeastHuntPolicy.deathEliminates(h.phase));
			}
		}
	}
	/**
	 * Runs on each processed tick. Offline records for players no longer tracked are dropped
	 * first, for example after a phase change or an elimination. Tracked players missing from the
	 * player list are then marked, which also covers the records wiped at startup. It returns true
	 * as soon as an elimination ends the hunt, so the caller skips it.
	 */
	private static boolean expireDisconnects(Hunt h, MinecraftServer server, long now) {
		Set<UUID> tracked = reconnectTracked(h);
		h.offlineSince.keySet().retainAll(tracked);
		for(UUID id : tracked) {
			if(server.func_184103_al().func_177451_a(id) == null) {
				markOffline(h, server, id, offlineName(h, server, id), now);
			}
		}
		// The keys are iterated over a copy because eliminate removes entries from offlineSince.
		for(UUID id : new ArrayList<UUID>(h.offlineSince.keySet())) {
			Long since = h.offlineSince.get(id);
			if(since == null || !TailedBeastHuntPolicy.reconnectExpired(since, now)) {
				continue;
			}
			String name = offlineName(h, server, id);
			if(eliminate(h, server, id, "The jinchuriki did not reconnect in time.")) {
				return true;
			}
			announce(h, server, name + " did not reconnect in time and was eliminated.", true);
		}
		return false;
	}
	/**
	 * The holder's stored name is used directly; other players are looked up in the server's
	 * profile cache, with a generic label when no name is known.
	 */
	private static String offlineName(Hunt h, MinecraftServer server, UUID id) {
		if(h.target.equals(id)) {
			return h.targetName;
		}
		GameProfile profile = server.func_152358_ax().func_152652_a(id);
		return profile == null || profile.getName() == null ? "A hunt participant" : profile.getName();
	}
	public static boolean onSealed(ServerPlayerEntity sealer, ServerPlayerEntity t) {
		// A single seal action never completes a hunt.
		return false;
	}
	/**
	 * A fixed token of hunt id, target, beast and attacking village taken when it was resolved.
	 * chainsHunt looks the hunt up again and rejects the token if any field no longer matches, so
	 * a stale candidate cannot act on a changed or replaced hunt. Only
	 * resolveChainsSealingCandidate can create one.
	 */
	public static final class ChainsSealingCandidate {
		public final UUID huntId;
		public final UUID targetId;
		public final String beastId;
		public final String attackingVillage;
		private ChainsSealingCandidate(Hunt h) {
			huntId = h.id;
			targetId = h.target;
			beastId = h.beastId;
			attackingVillage = h.attackingVillage;
		}
	}
	/**
	 * Returns a candidate for the first COMBAT hunt whose holder is this target, where an
	 * extraction is running or combat time remains, and where both target and caster pass
	 * validation; otherwise it returns null.
	 */
	public static ChainsSealingCandidate resolveChainsSealingCandidate(ServerPlayerEntity caster,
			ServerPlayerEntity t) {
		if(caster == null || t == null || t.func_184102_h() == null || caster.func_184102_h() != t.func_184102_h()) {
			return null;
		}
		for(Hunt h : active(t.func_184102_h())) {
			if("COMBAT".equals(h.phase)
					&& h.target.equals(t.func_110124_au())
					&& (h.chainsSealingStartedTick >= 0L || h.deadline > System.currentTimeMillis())
					&& validChainsTarget(h, t)
					&& validChainsCaster(h, caster, t)) {
				return new ChainsSealingCandidate(h);
			}
		}
		return null;
	}
	public static boolean validateChainsSealingParticipants(ChainsSealingCandidate candidate,
			ServerPlayerEntity t, Collection<ServerPlayerEntity> casters) {
		Hunt h = chainsHunt(candidate, t);
		// Exactly four casters are required, and the target must still be valid.
		if(h == null || casters == null || casters.size() != 4 || !validChainsTarget(h, t)) {
			return false;
		}
		Set<UUID> ids = new LinkedHashSet<UUID>();
		for(ServerPlayerEntity c : casters) {
			// Duplicate UUIDs fail at ids.add, so four entries for one player are rejected, and
			// each distinct caster must pass validChainsCaster.
			if(c == null || !ids.add(c.func_110124_au()) || !validChainsCaster(h, c, t)) {
				return false;
			}
		}
		// Once an extraction has started, the caster set must equal the recorded sealers;
		// Set.equals ignores order, but any replacement caster fails.
		return TailedBeastHuntPolicy.validChainsSealers(h.attackers, h.entered, h.eliminated, ids)
				&& (h.chainsSealingStartedTick < 0L || ids.equals(h.chainsSealers));
	}
	public static boolean beginChainsSealing(ChainsSealingCandidate candidate,
			ServerPlayerEntity t, Collection<ServerPlayerEntity> casters) {
		// Beyond validation, the holder's health must be at most 10% of maximum: with 20 max
		// health the sealing starts only at 2.0 or below. Completion does not recheck health.
		if(!validateChainsSealingParticipants(candidate, t, casters) || t.func_110143_aJ() > t.func_110138_aP() * 0.10F) {
			return false;
		}
		Hunt h = chainsHunt(candidate, t);
		// A repeat call during a running extraction returns true without restarting the clock or
		// changing the sealers.
		if(h.chainsSealingStartedTick >= 0L) {
			return true;
		}
		// The start is stored as overworld game time, so the extraction counts ticks rather than
		// wall-clock time.
		h.chainsSealingStartedTick = chainsClock(t.func_184102_h());
		for(ServerPlayerEntity c : casters) {
			h.chainsSealers.add(c.func_110124_au());
		}
		// Ensures at least a minute of combat time from this point, so if the extraction is
		// cancelled the combat timer resumes from this extended deadline.
		h.deadline = Math.max(h.deadline,
				System.currentTimeMillis() + 60000L);
		TailedBeastHuntSavedData.get(t.func_184102_h()).persist(t.func_184102_h());
		announce(h, t.func_184102_h(),
				"Four Uzumaki Chains have secured the jinchuriki. Protect the sealers for the 60-second extraction.",
				true);
		sync(t.func_184102_h());
		return true;
	}
	public static boolean completeChainsSealing(ChainsSealingCandidate candidate,
			ServerPlayerEntity t, Collection<ServerPlayerEntity> casters) {
		if(!validateChainsSealingParticipants(candidate, t, casters)) {
			return false;
		}
		Hunt h = chainsHunt(candidate, t);
		// Completion needs a started extraction and no remaining ticks by the policy's count on
		// the same game clock; the four casters must still be exactly the recorded sealers.
		if(h.chainsSealingStartedTick < 0L
				|| TailedBeastHuntPolicy.chainsSealingRemaining(h.chainsSealingStartedTick,
						chainsClock(t.func_184102_h())) > 0) {
			return false;
		}
		finish(h, t.func_184102_h(), true, "The four-person Uzumaki Chains extraction completed.");
		return true;
	}
	public static void cancelChainsSealing(ChainsSealingCandidate candidate, ServerPlayerEntity t) {
		Hunt h = chainsHunt(candidate, t);
		// Does nothing when no extraction is running; otherwise the sealers are cleared and both
		// villages are told.
		if(h == null || h.chainsSealingStartedTick < 0L) {
			return;
		}
		clearChainsSealing(h);
		TailedBeastHuntSavedData.get(t.func_184102_h()).persist(t.func_184102_h());
		announce(h, t.func_184102_h(),
				"The extraction was interrupted. Four active chains are required to start it again.", true);
		sync(t.func_184102_h());
	}
	public static int getChainsSealingRemainingTicks(ChainsSealingCandidate candidate, ServerPlayerEntity t) {
		Hunt h = chainsHunt(candidate, t);
		// With no valid hunt the full 1200 ticks are reported, which is 60 seconds at 20 ticks per
		// second, the length the announcement states.
		return h == null ? 1200
				: TailedBeastHuntPolicy.chainsSealingRemaining(h.chainsSealingStartedTick, chainsClock(t.func_184102_h()));
	}
	/**
	 * Looks the hunt up again by id and checks it against the token. A COMBAT hunt whose deadline
	 * has passed stays valid only while an extraction is running.
	 */
	private static Hunt chainsHunt(ChainsSealingCandidate candidate, ServerPlayerEntity t) {
		if(candidate == null || t == null || t.func_184102_h() == null
				|| !candidate.targetId.equals(t.func_110124_au())) {
			return null;
		}
		Hunt h = TailedBeastHuntSavedData.get(t.func_184102_h()).hunts.get(candidate.huntId);
		return h == null || !"COMBAT".equals(h.phase)
				|| !candidate.targetId.equals(h.target)
				|| !candidate.beastId.equals(h.beastId)
				|| !candidate.attackingVillage.equals(h.attackingVillage)
				|| (h.chainsSealingStartedTick < 0L && h.deadline <= System.currentTimeMillis()) ? null : h;
	}
	/**
	 * The holder must be alive, not flagged removed, not spectating, entered, not offline, not
	 * eliminated and still lore-authorized. The identity check against the player list rejects an
	 * entity object left over from before a relog.
	 */
	private static boolean validChainsTarget(Hunt h, ServerPlayerEntity t) {
		if(!t.func_70089_S() || t.field_70128_L || t.func_175149_v()
				|| !h.entered.contains(t.func_110124_au())
				|| h.offlineSince.containsKey(t.func_110124_au())
				|| h.eliminated.contains(t.func_110124_au())
				|| !TailedBeastCollectionService.isLoreAuthorized(t, h.beastId)
				|| t.func_184102_h().func_184103_al().func_177451_a(t.func_110124_au()) != t) {
			return false;
		}
		LuckPermsVillageIntegration.PlayerVillageSnapshot s = LuckPermsVillageIntegration.inspect(t);
		// The holder must also still belong to the defending village, with a ready snapshot and
		// nothing pending.
		return ready(s) && h.defendingVillage.equals(s.village) && !pending(t);
	}
	/**
	 * A caster must share the holder's server and world object and be alive, not removed and not
	 * spectating. The caster must be a listed attacker who has entered, is neither eliminated nor
	 * offline, and is the entity the player list currently holds. The arena combat decision for
	 * caster and holder must also be exactly 1.
	 */
	private static boolean validChainsCaster(Hunt h, ServerPlayerEntity c, ServerPlayerEntity t) {
		if(c.func_184102_h() != t.func_184102_h() || c.field_70170_p != t.field_70170_p
				|| !c.func_70089_S() || c.field_70128_L || c.func_175149_v()
				|| !h.attackers.contains(c.func_110124_au()) || !h.entered.contains(c.func_110124_au())
				|| h.eliminated.contains(c.func_110124_au()) || h.offlineSince.containsKey(c.func_110124_au())
				|| t.func_184102_h().func_184103_al().func_177451_a(c.func_110124_au()) != c
				|| TailedBeastHuntArena.combatDecision(c, t) != 1) {
			return false;
		}
		LuckPermsVillageIntegration.PlayerVillageSnapshot s = LuckPermsVillageIntegration.inspect(c);
		// The caster must also still be in the attacking village and on its ANBU roster; a player
		// removed from the roster mid-hunt can no longer seal.
		return ready(s) && h.attackingVillage.equals(s.village) && !pending(c)
				&& VillageLeadershipSavedData.get(t.func_184102_h()).village(h.attackingVillage).anbu
						.containsKey(c.func_110124_au());
	}
	private static long chainsClock(MinecraftServer s) {
		return s.func_71218_a(World.field_234918_g_).func_82737_E();
	}
	private static void clearChainsSealing(Hunt h) {
		// -1 is the marker for no extraction; every check in this class tests the start tick with
		// >= 0 or < 0.
		h.chainsSealingStartedTick = -1L;
		h.chainsSealers.clear();
	}
	/**
	 * Ends a hunt whose deadline has passed, except during ASSEMBLY, which the tick loop advances
	 * to COMBAT, and during a running extraction. It returns true only when it ended the hunt.
	 */
	private static boolean expireTerminalTimer(Hunt h, MinecraftServer s, long now) {
		if(h.deadline > now || "ASSEMBLY".equals(h.phase) || h.chainsSealingStartedTick >= 0L) {
			return false;
		}
		finish(h, s, false, "The hunt timer expired.");
		return true;
	}
	private static void finish(Hunt h, MinecraftServer s, boolean attackers, String reason) {
		TailedBeastHuntSavedData d = TailedBeastHuntSavedData.get(s);
		// Makes finish idempotent: several paths can end the same hunt in one pass, and only the
		// first one that still finds it stored has any effect.
		if(!d.hunts.containsKey(h.id)) {
			return;
		}
		// On an attacker win, a capture is recorded and the winning attacking village and the
		// beast receive the defended cooldown, counted from the finish rather than from the
		// declaration.
		if(attackers) {
			d.captures.put(h.id, new Capture(h.id, h.target, h.beastId, h.attackingVillage));
			long cd = System.currentTimeMillis() + TailedBeastHuntConfig.defendedCooldownMillis();
			d.defenseCooldowns.put(h.attackingVillage, cd);
			d.beastCooldowns.put(h.beastId, cd);
		}
		// The hunt is removed and persisted before recovery and announcements run, so nothing they
		// trigger can see it as active.
		d.hunts.remove(h.id);
		d.persist(s);
		if(attackers) {
			// Recovery runs at once so the new capture is advanced without waiting for the next
			// periodic pass.
			recoverCaptures(s);
		}
		announce(h, s, reason + (attackers ? " The exact beast is secured for the winning village's Kage."
			: " The defending village retains the beast."), true);
		sync(s);
	}
	/**
	 * Kage-only and throttled. The first AVAILABLE capture of the actor's village for this beast
	 * is chosen. The recipient must be online, alive, not spectating, ready, in the same village,
	 * neither pending nor busy, and must not already hold that beast.
	 */
	public static void allocate(ServerPlayerEntity actor, String beastId, UUID recipientId) {
		if(!throttle(actor)) {
			return;
		}
		LuckPermsVillageIntegration.PlayerVillageSnapshot actorVillage = LuckPermsVillageIntegration.inspect(actor);
		if(!canOpen(actor) || !actorVillage.isKage()) {
			notice(actor, "Only your village's Kage can allocate a captured beast.");
			return;
		}
		MinecraftServer s = actor.func_184102_h();
		TailedBeastHuntSavedData d = TailedBeastHuntSavedData.get(s);
		Capture c = null;
		for(Capture x : d.captures.values()) {
			if("AVAILABLE".equals(x.phase) && actorVillage.village.equals(x.village) && x.beastId.equals(beastId)) {
				c = x;
				break;
			}
		}
		ServerPlayerEntity recipient = recipientId == null ? null : s.func_184103_al().func_177451_a(recipientId);
		LuckPermsVillageIntegration.PlayerVillageSnapshot recipientSnapshot = recipient == null ? null
				: LuckPermsVillageIntegration.inspect(recipient);
		if(c == null || recipient == null || !recipient.func_70089_S() || recipient.func_175149_v()
				|| !ready(recipientSnapshot) || !actorVillage.village.equals(recipientSnapshot.village)
				|| pending(recipient) || busy(recipientId)
				|| TailedBeastCollectionService.isLoreAuthorized(recipient, beastId)) {
			notice(actor, "Choose an available online village member who does not already own that exact beast.");
			return;
		}
		// The capture is marked ALLOCATING and persisted before recoverCaptures performs the
		// grant, so a failure leaves a record for recovery to retry.
		c.recipient = recipientId;
		c.phase = "ALLOCATING";
		d.persist(s);
		recoverCaptures(s);
		// The notice reports the grant only if recovery reached COMPLETE in this call; otherwise
		// the allocation stays saved for later recovery.
		notice(actor, "COMPLETE".equals(c.phase) ? "The captured beast was granted to " + recipient.func_200200_C_().getString() + "."
			: "Allocation is saved and awaiting player-data recovery.");
		sync(s);
	}
	/**
	 * Removes the chosen village clocks and returns how many were still running. An expired entry
	 * is removed but not counted: an active declaring clock and an expired defense clock give 1.
	 */
	public static int resetVillageCooldowns(MinecraftServer s, String village, boolean declaring, boolean defense) {
		TailedBeastHuntSavedData d = TailedBeastHuntSavedData.get(s);
		long now = System.currentTimeMillis();
		int cleared = (declaring ? clearClock(d.declaringCooldowns, village, now) : 0)
				+ (defense ? clearClock(d.defenseCooldowns, village, now) : 0);
		d.persist(s);
		sync(s);
		return cleared;
	}
	public static int resetBeastCooldown(MinecraftServer s, String beastId) {
		TailedBeastHuntSavedData d = TailedBeastHuntSavedData.get(s);
		int cleared = clearClock(d.beastCooldowns, beastId, System.currentTimeMillis());
		d.persist(s);
		sync(s);
		return cleared;
	}
	public static int resetAllCooldowns(MinecraftServer s) {
		TailedBeastHuntSavedData d = TailedBeastHuntSavedData.get(s);
		long now = System.currentTimeMillis();
		int cleared = 0;
		// All three maps are emptied, and only clocks with time remaining add to the returned
		// count.
		for(Map<String, Long> clocks : Arrays.asList(d.declaringCooldowns, d.defenseCooldowns, d.beastCooldowns)) {
			for(Long until : clocks.values()) {
				if(TailedBeastHuntPolicy.remaining(until, now) > 0L) {
					cleared++;
				}
			}
			clocks.clear();
		}
		d.persist(s);
		sync(s);
		return cleared;
	}
	/**
	 * Returns 1 only if the key existed and its clock still had time left; the entry is removed
	 * either way.
	 */
	private static int clearClock(Map<String, Long> clocks, String key, long now) {
		Long until = clocks.remove(key);
		return until != null && TailedBeastHuntPolicy.remaining(until, now) > 0L ? 1 : 0;
	}
	/**
	 * Advances each capture on its own, over a copy of the values. An exception is logged and
	 * leaves that capture in its current phase, so the next pass (login, periodic tick, finish or
	 * allocate) retries it.
	 */
	private static void recoverCaptures(MinecraftServer s) {
		TailedBeastHuntSavedData d = TailedBeastHuntSavedData.get(s);
		for(Capture c : new ArrayList<Capture>(d.captures.values())) {
			try {
				// Persisting before the revoke means a revoke that throws keeps the capture in
				// REVOKING for another attempt, and the phase becomes AVAILABLE only after the
				// revoke returns.
				if("REVOKING".equals(c.phase)) {
					d.persist(s);
					TailedBeastHuntTransfers.revoke(s, c.former, c.beastId);
					c.phase = "AVAILABLE";
					d.persist(s);
				}
				if("ALLOCATING".equals(c.phase)) {
					// If the recipient's saved data already shows this capture's grant, for
					// example after a stop between the grant and the COMPLETE persist, the capture
					// is only marked complete and no second grant is made.
					if(TailedBeastHuntTransfers.allocationSaved(s, c.recipient, c.beastId, c.id)) {
						c.phase = "COMPLETE";
						d.persist(s);
						continue;
					}
					ServerPlayerEntity p = s.func_184103_al().func_177451_a(c.recipient);
					// An offline recipient keeps the allocation pending rather than losing it.
					if(p == null) {
						continue;
					}
					LuckPermsVillageIntegration.PlayerVillageSnapshot v = LuckPermsVillageIntegration.inspect(p);
					// A recipient who is temporarily unavailable is skipped and tried again on a
					// later pass.
					if(!ready(v) || pending(p) || busy(c.recipient)
							|| !p.func_70089_S() || p.func_175149_v()) {
						continue;
					}
					boolean already = TailedBeastCollectionService.isLoreAuthorized(p, c.beastId);
					// ours means the player already carries this capture's audit-tagged
					// assignment, so the grant is being resumed and the village and ownership
					// checks are skipped.
					boolean ours = TailedBeastHuntTransfers.hasAssignment(p.getPersistentData(), c.beastId,
							TailedBeastHuntTransfers.audit(c.id));
					// When the grant is not resumed and the recipient has left the village or
					// already holds the beast, the capture returns to AVAILABLE for the Kage to
					// choose again.
					if(!ours && (!c.village.equals(v.village) || already)) {
						c.recipient = null;
						c.phase = "AVAILABLE";
						d.persist(s);
						continue;
					}
					// Persist the final recipient before touching player data. If the server stops
					// during the grant, recovery replays this exact assignment.
					d.persist(s);
					TailedBeastHuntTransfers.grant(p, c.beastId, c.id);
					c.phase = "COMPLETE";
					d.persist(s);
				}
			} catch(Exception ex) {
				IceeramenMod.LOGGER.error("Tailed beast transfer {} remains pending: {}", c.id, ex.toString());
			}
		}
	}
	/**
	 * Builds the NBT that the client screen reads. Permission flags, cooldowns and configured
	 * durations are always written. Roster lists are added only for players who can open the
	 * screen, and at most one hunt is described.
	 */
	public static CompoundNBT snapshot(ServerPlayerEntity p) {
		CompoundNBT n = new CompoundNBT();
		if(p == null || p.func_184102_h() == null) {
			return n;
		}
		LuckPermsVillageIntegration.PlayerVillageSnapshot v = LuckPermsVillageIntegration.inspect(p);
		boolean open = canOpen(p);
		boolean leaderReady = ready(v);
		n.func_74757_a("Visible", open);
		n.func_74757_a("CanDeclare", open && captain(p, v));
		n.func_74757_a("CanAllocate", open && v.isKage());
		MinecraftServer s = p.func_184102_h();
		TailedBeastHuntSavedData d = TailedBeastHuntSavedData.get(s);
		long now = System.currentTimeMillis();
		n.func_74772_a("DeclareCooldownMs", TailedBeastHuntPolicy.remaining(
			d.declaringCooldowns.getOrDefault(v.village, 0L), now));
		n.func_74772_a("DefenseCooldownMs", TailedBeastHuntPolicy.remaining(
			d.defenseCooldowns.getOrDefault(v.village, 0L), now));
		n.func_74768_a("FindSeconds", TailedBeastHuntConfig.findSeconds());
		n.func_74768_a("PreparationSeconds", TailedBeastHuntConfig.preparationSeconds());
		n.func_74768_a("HuntSeconds", TailedBeastHuntConfig.huntSeconds());
		// Whole hours by integer division: 86400000 ms gives 24 and 5400000 ms gives 1.
		n.func_74772_a("DeclaringCooldownHours", TailedBeastHuntConfig.declaringCooldownMillis() / 3_600_000L);
		n.func_74772_a("DefendedCooldownHours", TailedBeastHuntConfig.defendedCooldownMillis() / 3_600_000L);
		n.func_74772_a("GrantProtectionHours", TailedBeastHuntConfig.grantProtectionMillis() / 3_600_000L);
		// Roster, online, recipient and inventory lists are built only for players allowed to open
		// the screen.
		if(open) {
			ListNBT anbu = new ListNBT();
			ListNBT online = new ListNBT();
			ListNBT recipients = new ListNBT();
			ListNBT inventory = new ListNBT();
			VillageLeadershipSavedData.Village roster = VillageLeadershipSavedData.get(s).village(v.village);
			roster.anbu.forEach((id, name) -> {
				CompoundNBT row = row(id, name);
				row.func_74757_a("Online", s.func_184103_al().func_177451_a(id) != null);
				row.func_74757_a("Captain", id.equals(roster.captain));
				anbu.add(row);
			});
			for(ServerPlayerEntity online2 : s.func_184103_al().func_181057_v()) {
				online.add(row(online2.func_110124_au(), online2.func_200200_C_().getString()));
				LuckPermsVillageIntegration.PlayerVillageSnapshot ov = LuckPermsVillageIntegration.inspect(online2);
				// Recipients are listed only for a Kage and are limited to available members of
				// the same village; whether they already hold the beast is checked later in
				// allocate.
				if(v.isKage() && ready(ov) && v.village.equals(ov.village) && online2.func_70089_S()
						&& !online2.func_175149_v() && !pending(online2) && !busy(online2.func_110124_au())) {
					CompoundNBT row = row(online2.func_110124_au(), online2.func_200200_C_().getString());
					row.func_74757_a("Online", true);
					recipients.add(row);
				}
			}
			if(v.isKage()) {
				// The inventory lists the village's AVAILABLE captures with display names from the
				// registry.
				for(Capture c : d.captures.values()) {
					if(v.village.equals(c.village) && "AVAILABLE".equals(c.phase)) {
						CompoundNBT row = new CompoundNBT();
						row.func_74778_a("BeastId", c.beastId);
						row.func_74778_a("Name", TailedBeastDefinitionRegistry.require(c.beastId).getDisplayName());
						inventory.add(row);
					}
				}
			}
			n.func_218657_a("Anbu", anbu);
			n.func_218657_a("OnlinePlayers", online);
			n.func_218657_a("Recipients", recipients);
			n.func_218657_a("Inventory", inventory);
		}
		for(Hunt h : d.hunts.values()) {
			boolean attacker = h.attackers.contains(p.func_110124_au());
			boolean attackingKage = open && h.attackingVillage.equals(v.village);
			boolean defending = leaderReady && h.defendingVillage.equals(v.village);
			// Since && binds tighter than ||, a hunt is skipped when the player has no part in it,
			// or when it is still in SEARCH and the player is not on the attacking side; the
			// holder and defenders therefore see nothing during the search.
			if(!attacker && !defending && !attackingKage && !h.target.equals(p.func_110124_au())
					|| ("SEARCH".equals(h.phase) && !attacker && !attackingKage)) {
				continue;
			}
			n.func_74757_a("Active", true);
			n.func_74778_a("Phase", h.phase);
			n.func_74772_a("RemainingMs", TailedBeastHuntPolicy.remaining(h.deadline, now));
			if(h.chainsSealingStartedTick >= 0L) {
				n.func_74757_a("ChainsSealing", true);
				n.func_74768_a("ChainsSealingRemainingTicks", TailedBeastHuntPolicy.chainsSealingRemaining(
						h.chainsSealingStartedTick, chainsClock(s)));
			}
			n.func_74778_a("Target", h.targetName);
			n.func_74778_a("BeastId", h.beastId);
			n.func_74757_a("Entered", h.entered.contains(p.func_110124_au()));
			n.func_74757_a("Eliminated", h.eliminated.contains(p.func_110124_au()));
			// Navigation is shown outside SEARCH to attackers, defenders and the holder who are
			// not eliminated; attacking-village screen users who are not attackers get no arrow.
			n.func_74757_a("NavigationActive", !"SEARCH".equals(h.phase)
				&& (attacker || defending || h.target.equals(p.func_110124_au()))
				&& !h.eliminated.contains(p.func_110124_au()));
			n.func_74778_a("Dimension", h.dimension);
			n.func_74780_a("X", h.center.func_177958_n() + 0.5D);
			n.func_74780_a("Y", h.center.func_177956_o());
			n.func_74780_a("Z", h.center.func_177952_p() + 0.5D);
			n.func_74768_a("Radius", h.radius);
			// Only the first matching hunt is written to the snapshot.
			break;
		}
		return n;
	}
	private static CompoundNBT row(UUID id, String name) {
		CompoundNBT n = new CompoundNBT();
		// The UUID is stored with the NBT helper for unique ids, so the client reads it back as a
		// UUID.
		n.func_186854_a("Id", id);
		n.func_74778_a("Name", name);
		return n;
	}
	public static void requestRefresh(ServerPlayerEntity p) {
		// Throttled and limited to players who can open the screen; a refused request sends
		// nothing.
		if(throttle(p) && canOpen(p)) {
			TailedBeastHuntNetwork.sendSnapshot(p, snapshot(p));
		}
	}
	private static void notice(ServerPlayerEntity p, String s) {
		// The message goes both to chat and into a fresh snapshot under Notice, so the open screen
		// can show it too.
		p.func_146105_b(new StringTextComponent(s), false);
		CompoundNBT n = snapshot(p);
		n.func_74778_a("Notice", s);
		TailedBeastHuntNetwork.sendSnapshot(p, n);
	}
	/**
	 * Listed attackers always receive the message. Other ready players receive it if they are in
	 * the attacking village and can open the screen, or, when defense is true, if they are in the
	 * defending village.
	 */
	private static void announce(Hunt h, MinecraftServer s, String message, boolean defense) {
		for(ServerPlayerEntity p : s.func_184103_al().func_181057_v()) {
			LuckPermsVillageIntegration.PlayerVillageSnapshot v = LuckPermsVillageIntegration.inspect(p);
			if(h.attackers.contains(p.func_110124_au()) || (ready(v)
					&& ((h.attackingVillage.equals(v.village) && canOpen(p)) || (defense && h.defendingVillage.equals(v.village))))) {
				p.func_146105_b(new StringTextComponent(message), false);
			}
		}
	}
	/**
	 * Rebuilds and sends a snapshot for every online player; this runs after each state change and
	 * on each processed tick.
	 */
	private static void sync(MinecraftServer s) {
		for(ServerPlayerEntity p : s.func_184103_al().func_181057_v()) {
			TailedBeastHuntNetwork.sendSnapshot(p, snapshot(p));
		}
	}
	/**
	 * Runs at lowest priority and, by Forge's default, never sees an attack that was already
	 * cancelled. Zero-damage attacks are ignored. When the hit triggers the arena, the attack is
	 * cancelled so the first hit deals no damage.
	 */
	@SubscribeEvent(priority=EventPriority.LOWEST)
	public static void hit(LivingAttackEvent e) {
		if(e.getAmount() <= 0.0F || !(e.getEntityLiving() instanceof ServerPlayerEntity)
				|| !(e.getEntityLiving().field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerPlayerEntity responsible = ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(
				e.getSource(), e.getEntityLiving(), (ServerWorld) e.getEntityLiving().field_70170_p);
		if(onTargetHit(responsible, (ServerPlayerEntity) e.getEntityLiving())) {
			e.setCanceled(true);
		}
	}
	/**
	 * Every player death goes through eliminate, which decides per hunt whether the death matters.
	 */
	@SubscribeEvent(priority=EventPriority.LOWEST)
	public static void death(LivingDeathEvent e) {
		if(e.getEntityLiving() instanceof ServerPlayerEntity) {
			eliminate((ServerPlayerEntity) e.getEntityLiving());
		}
	}
	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
		// The throttle entry is removed even during shutdown, when the offline handling is
		// skipped.
		if(!stopping && e.getPlayer() instanceof ServerPlayerEntity) {
			disconnected((ServerPlayerEntity) e.getPlayer());
		}
		REQUESTS.remove(e.getPlayer().func_110124_au());
	}
	/**
	 * Highest priority clears offline timers before other login handlers run; recovery then lets a
	 * recipient who was waiting offline receive a pending grant on joining.
	 */
	@SubscribeEvent(priority=EventPriority.HIGHEST)
	public static void login(PlayerEvent.PlayerLoggedInEvent e) {
		if(!(e.getPlayer() instanceof ServerPlayerEntity)) {
			return;
		}
		reconnected((ServerPlayerEntity) e.getPlayer());
		recoverCaptures(e.getPlayer().func_184102_h());
	}
	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent e) {
		// Acts at the end of every 20th server tick, about once a second at 20 ticks per second; a
		// single-player server is skipped.
		if(e.phase != TickEvent.Phase.END || ++ticks % 20 != 0) {
			return;
		}
		MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
		if(s == null || s.func_71264_H()) {
			return;
		}
		try {
			long now = System.currentTimeMillis();
			for(Hunt h : active(s)) {
				// For each hunt, in order: an ended timer, expired disconnects, an offline holder
				// (skipped), a lost authorization, and then phase timing.
				if(expireTerminalTimer(h, s, now) || expireDisconnects(h, s, now)) {
					continue;
				}
				ServerPlayerEntity target = s.func_184103_al().func_177451_a(h.target);
				if(target == null) {
					continue;
				}
				if(!TailedBeastCollectionService.isLoreAuthorized(target, h.beastId)) {
					finish(h, s, false, "The exact lore assignment is no longer held.");
					continue;
				}
				// A lapsed ASSEMBLY deadline starts combat with a fresh timer: with huntSeconds of
				// 300 the deadline becomes now + 300000 ms. Any other lapsed, non-sealing hunt
				// ends.
				if(h.deadline <= now && h.chainsSealingStartedTick < 0L) {
					if("ASSEMBLY".equals(h.phase)) {
						h.phase = "COMBAT";
						h.deadline = now + TailedBeastHuntConfig.huntSeconds() * 1000L;
						TailedBeastHuntSavedData.get(s).persist(s);
						announce(h, s, "Tailed beast hunt combat has begun!", true);
					} else {
						finish(h, s, false, "The hunt timer expired.");
					}
				}
			}
			if(ticks % 100 == 0) {
				recoverCaptures(s);
			}
			sync(s);
		} catch(Exception ex) {
			IceeramenMod.LOGGER.error("Tailed beast hunt tick failed; durable state retained", ex);
		}
	}
	@SubscribeEvent
	public static void started(FMLServerStartedEvent e) {
		stopping = false;
		TailedBeastHuntSavedData d = TailedBeastHuntSavedData.get(e.getServer());
		boolean changed = false;
		for(Hunt h : d.hunts.values()) {
			// Wall-clock offline times from before a restart are discarded; expireDisconnects then
			// marks absent players again with a fresh time.
			h.offlineSince.clear();
			// A running extraction is cleared at startup, so sealing never resumes across a
			// restart and four casters must begin it again.
			if(h.chainsSealingStartedTick >= 0L) {
				clearChainsSealing(h);
				changed = true;
			}
		}
		if(changed) {
			d.persist(e.getServer());
		}
	}
	@SubscribeEvent
	public static void stopping(FMLServerStoppingEvent e) {
		// The flag is set before hunts end so the shutdown logouts that follow start no offline
		// timers; every active hunt then ends in the defenders' favour.
		stopping = true;
		for(Hunt h : active(e.getServer())) {
			finish(h, e.getServer(), false, "The server is stopping; this hunt was cancelled.");
		}
	}
	@SubscribeEvent
	public static void stopped(FMLServerStoppedEvent e) {
		// Resets the static tick counter and throttle map, which would otherwise carry into the
		// next server started in the same JVM.
		ticks = 0;
		REQUESTS.clear();
	}

}
