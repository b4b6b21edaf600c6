package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.items.TayuyaCursedSealOutfits;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.TayuyaClanProgression;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleClanLines;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.monster.IMob;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tayuya clan engine: "Summoning: Doki", the Melody rolls and Revolt of the Demon World.
 *
 * <p>One {@link Squad} per player holds the three summoned {@link DokiEntity}. Summoning: Doki is a
 * toggle: cast again to dismiss. The squad drains chakra upkeep while it stands; dismiss, personal
 * death, dimension change and logout end it and free its entities.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TayuyaClanDoki {
	static final String NOT_READY = "The Doki aren't ready yet.";

	private static final Map<UUID, Squad> SQUADS = new HashMap<>();

	static final String REVOLT_NEEDS_SEAL = "Revolt of the Demon World needs the full Cursed Seal Stage 2 set worn (hat, chest and pants).";

	private TayuyaClanDoki() {
	}

	/** Slot cast of Summoning: Doki; casting again dismisses the squad. */
	public static boolean castSummonFromSlot(JutsuCastContext ctx) {
		JutsuCastContext cast = JutsuCastContext.require(ctx, "Summoning: Doki", "tayuya_clan_summon_doki");
		ServerPlayerEntity owner = cast.getPlayer();
		if (!canStart(owner))
			return finish(cast, false);
		Squad existing = SQUADS.get(owner.func_110124_au());
		// Counts only Doki that are alive and not dismissing. A squad that is still leaving lets a
		// new summon through instead of dismissing again.
		if (existing != null && existing.alive() > 0) {
			dismiss(owner);
			// Dismissing takes no chakra and always sets a fixed 200-tick cooldown.
			JutsuCombatService.setModernCooldownFixed(owner, cast.getSlot(), cast.getRequirement(), 200);
			return true;
		}
		if (!JutsuCombatService.hasMoveChakra(owner, 90.0, "Summoning: Doki affordability"))
			return false;
		existing = summon(owner);
		if (existing == null) {
			tell(owner, "There is no room for the Doki here.");
			return finish(cast, false);
		}
		existing.slot = cast.getSlot();
		existing.requirement = cast.getRequirement();
		// Chakra is only taken once all three Doki stand, so a cast with no room costs nothing; if
		// the spend still fails, the new squad is torn down at once.
		if (!cast.spendChakra(90.0)) {
			forceEnd(owner);
			return false;
		}
		cast.setCooldown(200);
		return true;
	}

	/** Slot cast of a Melody roll. */
	public static boolean castMelodyFromSlot(JutsuCastContext ctx, TayuyaClanMath.DokiKind kind) {
		JutsuCastContext cast = JutsuCastContext.require(ctx, "Melody", kind.melodyId);
		ServerPlayerEntity owner = cast.getPlayer();
		if (!canStart(owner))
			return finish(cast, false);
		double cost = TayuyaClanMath.melodyChakraCost(kind);
		// Returns without finish, so the dispatcher's own failure message is left in place.
		if (!JutsuCombatService.hasMoveChakra(owner, cost, "Melody affordability"))
			return false;
		// The Melody runs before chakra is spent, so a missing lead or special target costs
		// nothing.
		if (!melody(owner, kind, true))
			return finish(cast, false);
		if (!cast.spendChakra(cost))
			return false;
		cast.setCooldown(TayuyaClanMath.melodyCooldownTicks(kind));
		return true;
	}

	/** Slot cast of Revolt of the Demon World. */
	public static boolean castRevoltFromSlot(JutsuCastContext ctx) {
		JutsuCastContext cast = JutsuCastContext.require(ctx, "Revolt of the Demon World", "tayuya_clan_revolt_of_the_demon_world");
		ServerPlayerEntity owner = cast.getPlayer();
		// The seal and squad checks come before the affordability check, so the player hears the
		// specific reason first.
		if (!canStart(owner) || !revoltReady(owner))
			return finish(cast, false);
		if (!JutsuCombatService.hasMoveChakra(owner, 200.0, "Revolt of the Demon World affordability"))
			return false;
		if (!revolt(owner))
			return finish(cast, false);
		if (!cast.spendChakra(200.0))
			return false;
		// 1800 ticks is 90 seconds at 20 ticks per second.
		cast.setCooldown(1800);
		return true;
	}

	/**
	 * Returns {@code handled}; on failure the dispatcher's own failure message is suppressed, since
	 * these moves already told the player why.
	 */
	private static boolean finish(JutsuCastContext cast, boolean handled) {
		if (!handled)
			cast.suppressFailureMessage();
		return handled;
	}

	private static boolean canStart(@Nullable ServerPlayerEntity player) {
		// Requires a living player in a server world who is not jutsu-silenced. Every cast entry
		// point passes through here first.
		return player != null && player.func_70089_S() && player.field_70170_p instanceof ServerWorld
				&& !CombatControlStatusSystem.isJutsuSilenced(player);
	}

	// ===== SUMMONING: DOKI =====

	/** Toggle: a second cast dismisses the existing Doki. */
	public static boolean castSummon(@Nullable ServerPlayerEntity player) {
		if (!canStart(player))
			return false;
		if (hasDoki(player)) {
			dismiss(player);
			return true;
		}
		return summon(player) != null;
	}

	// ===== MELODY =====

	public static boolean castMelody(@Nullable ServerPlayerEntity player, TayuyaClanMath.DokiKind kind) {
		return canStart(player) && melody(player, kind, true);
	}

	// ===== REVOLT OF THE DEMON WORLD (Seal Stage 2) =====

	public static boolean castRevolt(@Nullable ServerPlayerEntity player) {
		return canStart(player) && revoltReady(player) && revolt(player);
	}

	static boolean revoltReady(ServerPlayerEntity owner) {
		if (!TayuyaClanMath.revoltSealMet(TayuyaCursedSealOutfits.wornSetStage(owner))) {
			tell(owner, REVOLT_NEEDS_SEAL);
			return false;
		}
		if (!hasDoki(owner)) {
			tell(owner, "Summon the Doki first: Revolt plays through them.");
			return false;
		}
		return true;
	}

	private static boolean revolt(ServerPlayerEntity owner) {
		Squad squad = SQUADS.get(owner.func_110124_au());
		if (squad != null && DokiRevolt.castForPlayer(owner, squad.doki.values()) > 0)
			return true;
		tell(owner, "The Doki are busy: none can play the Ninth Movement now.");
		return false;
	}

	// ===== QUERY SEAMS =====

	public static boolean hasDoki(@Nullable ServerPlayerEntity player) {
		Squad squad = player == null ? null : SQUADS.get(player.func_110124_au());
		return squad != null && squad.alive() > 0;
	}

	@Nullable
	public static DokiEntity doki(@Nullable ServerPlayerEntity player, TayuyaClanMath.DokiKind kind) {
		Squad squad = player == null ? null : SQUADS.get(player.func_110124_au());
		DokiEntity doki = squad == null ? null : squad.doki.get(kind);
		// Dead or removed Doki come back as null. A Doki that is still dismissing is returned.
		return doki != null && doki.func_70089_S() && !doki.field_70128_L ? doki : null;
	}

	// ===== SQUAD HOUSEKEEPING =====

	@Nullable
	private static Squad summon(ServerPlayerEntity owner) {
		ServerWorld world = (ServerWorld) owner.field_70170_p;
		Squad squad = new Squad(owner);
		// Recording the stage at summon makes rescaleDokiHealth a no-op until the worn stage
		// actually changes.
		squad.sealStage = TayuyaCursedSealOutfits.wornSetStage(owner);
		float maxHealth = TayuyaClanMath.dokiMaxHealth(TayuyaCursedSealOutfits.tayuyaBonus(squad.sealStage));
		for (TayuyaClanMath.DokiKind kind : TayuyaClanMath.DokiKind.values()) {
			// Place each kind at its spot around the owner, snapped onto the ground; fall back to
			// the owner's position when no ground is found or the spot is blocked.
			double[] local = DokiRig.toWorld(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_(), owner.field_70177_z,
					DokiEntityRules.summonSpot(kind));
			Vector3d base = NpcSubstitutionReaction.groundAt(world, local[0], owner.func_226278_cu_(), local[2]);
			Vector3d spawn = base != null ? base : owner.func_213303_ch();
			DokiEntity doki = new DokiEntity(TayuyaClanDokiEntities.DOKI, world);
			float spawnYaw = owner.field_70177_z;
			doki.func_70012_b(spawn.field_72450_a, spawn.field_72448_b, spawn.field_72449_c, spawnYaw, 0.0F);
			doki.field_70759_as = spawnYaw;
			doki.field_70761_aq = spawnYaw;
			if (!world.func_226669_j_(doki))
				doki.func_70012_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_(), spawnYaw, 0.0F);
			doki.configure(squad, kind);
			doki.setMaxHealthTo(maxHealth);
			doki.setMode(DokiEntityRules.Mode.GUARD);
			doki.setFocused(false);
			// Entities added earlier in this loop are discarded and the squad is never put in
			// SQUADS, so a failed spawn leaves no partial roster.
			if (!world.func_217376_c(doki)) {
				// Never leave a half-squad.
				for (DokiEntity placed : squad.doki.values())
					placed.func_70106_y();
				return null;
			}
			squad.doki.put(kind, doki);
			DokiVfx.smoke(owner, spawn, 2.4F);
		}
		// Registered only after every kind has spawned; until then hasDoki, the tick handler and
		// onHurt do not see this squad.
		SQUADS.put(owner.func_110124_au(), squad);
		TayuyaFlute.play(owner, 24, 0);
		DokiConductor.play(owner, "doki_summon_bars", 1.0F, 1.0F);
		DokiVfx.notes(owner, null, 3, 24);
		return squad;
	}

	/**
	 * Plays a Melody row: the Doki of that kind takes the lead, and every living Doki takes the
	 * kind's mode and dances the riff. {@code special} additionally queues the lead's special at a
	 * target and fails when there is none.
	 */
	static boolean melody(ServerPlayerEntity owner, TayuyaClanMath.DokiKind kind, boolean special) {
		Squad squad = SQUADS.get(owner.func_110124_au());
		DokiEntity lead = squad == null ? null : squad.doki.get(kind);
		if (lead == null || !lead.func_70089_S() || lead.field_70128_L || lead.isDismissing()) {
			tell(owner, squad == null || squad.alive() == 0 ? "Summon the Doki first."
					: DokiEntity.displayName(kind) + " has fallen.");
			return false;
		}
		DokiEntityRules.Mode mode = DokiEntityRules.Mode.forKind(kind);
		// Lead and mode are stored before the target lookup, so they persist even when the special
		// then fails.
		squad.focus = kind;
		squad.mode = mode;
		int riffTicks = 16;
		for (DokiEntity doki : squad.doki.values()) {
			if (doki == null || !doki.func_70089_S())
				continue;
			doki.setFocused(doki == lead);
			doki.setMode(mode);
			doki.dance(riffTicks);
		}
		// The flute plays 4 ticks longer than the dance, 20 ticks in all.
		TayuyaFlute.play(owner, riffTicks + 4, 0);
		DokiConductor.play(owner, riffSound(kind), 1.0F, 1.0F);
		DokiVfx.notes(owner, lead, kind.ordinal(), riffTicks);
		if (!special)
			return true;
		LivingEntity target = specialTarget(squad, owner, lead, kind);
		if (target == null) {
			tell(owner, DokiEntity.displayName(kind) + " takes the lead, but there is no enemy for its special.");
			return false;
		}
		lead.queueSpecial(target, riffTicks);
		return true;
	}

	/** The riff sound played for each Doki kind. */
	static String riffSound(TayuyaClanMath.DokiKind kind) {
		switch (kind) {
		case CLUB:
			return "doki_riff_drone";
		case CLAW:
			return "doki_riff_trill";
		default:
			// Covers NEEDLE and any kind without its own case.
			return "doki_riff_chirp";
		}
	}

	/** Needle takes the nearest candidate within 8 blocks of the owner; the other kinds prefer the
	 * owner's focus target, then the lead's current target, then the nearest candidate within 24
	 * blocks of the lead. */
	@Nullable
	private static LivingEntity specialTarget(Squad squad, ServerPlayerEntity owner, DokiEntity lead, TayuyaClanMath.DokiKind kind) {
		List<LivingEntity> candidates = squad.candidates(lead);
		if (kind == TayuyaClanMath.DokiKind.NEEDLE) {
			LivingEntity nearest = null;
			// Needle measures from the owner with an inclusive 8-block limit. The other kinds
			// below measure from the lead with a strict 24-block limit.
			double best = 8.0;
			for (LivingEntity candidate : candidates) {
				double d = candidate.func_70032_d(owner);
				if (d <= best) {
					best = d;
					nearest = candidate;
				}
			}
			return nearest;
		}
		LivingEntity focus = squad.focusTarget();
		// The owner's focus target must also lie within 24 blocks of the lead. The lead's current
		// target has no distance check beyond legal().
		if (focus != null && squad.legal(lead, focus) && focus.func_70032_d(lead) <= 24.0)
			return focus;
		LivingEntity current = lead.currentTarget();
		if (current != null && current.func_70089_S() && squad.legal(lead, current))
			return current;
		LivingEntity nearest = null;
		double best = 24.0;
		for (LivingEntity candidate : candidates) {
			double d = candidate.func_70032_d(lead);
			if (d < best) {
				best = d;
				nearest = candidate;
			}
		}
		return nearest;
	}

	private static void dismiss(ServerPlayerEntity owner) {
		// Removed from SQUADS first, so alive() and hasDoki stop seeing this squad even while the
		// Doki play out their own dismissal.
		Squad squad = SQUADS.remove(owner.func_110124_au());
		if (squad == null)
			return;
		for (DokiEntity doki : squad.doki.values())
			if (doki != null && doki.func_70089_S() && !doki.field_70128_L)
				doki.dismiss();
		TayuyaFlute.play(owner, 12, 0);
	}

	/** No-op: being hit or silenced does not end the squad. */
	public static void interrupt(@Nullable ServerPlayerEntity player) {
	}

	/** Ends the squad at once and removes its Doki, each with a smoke burst. */
	public static void forceEnd(@Nullable ServerPlayerEntity player) {
		if (player == null)
			return;
		Squad squad = SQUADS.remove(player.func_110124_au());
		if (squad == null)
			return;
		for (DokiEntity doki : squad.doki.values()) {
			// Unlike dismiss, this removes even Doki that are already dead or dismissing, as long
			// as they are not yet removed.
			if (doki == null || doki.field_70128_L)
				continue;
			doki.release();
			if (doki.field_70170_p instanceof ServerWorld)
				DokiVfx.smoke(doki, doki.func_213303_ch(), 2.4F);
			doki.func_70106_y();
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			forceEnd((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			forceEnd((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		// A cancelled death leaves the squad in place.
		if (event != null && !event.isCanceled() && event.getEntityLiving() instanceof ServerPlayerEntity)
			forceEnd((ServerPlayerEntity) event.getEntityLiving());
	}

	/** Records who hits a squad's owner or Doki from range (a projectile, or from over 5 blocks). */
	@SubscribeEvent
	public static void onHurt(LivingHurtEvent event) {
		LivingEntity victim = event.getEntityLiving();
		// Server side only. The empty check skips all work when no squads exist.
		if (victim == null || victim.field_70170_p.field_72995_K || SQUADS.isEmpty())
			return;
		Squad squad = null;
		if (victim instanceof DokiEntity && ((DokiEntity) victim).master() instanceof Squad)
			squad = (Squad) ((DokiEntity) victim).master();
		else if (victim instanceof ServerPlayerEntity)
			squad = SQUADS.get(victim.func_110124_au());
		if (squad == null)
			return;
		DamageSource source = event.getSource();
		Entity attacker = source == null ? null : source.func_76346_g();
		if (!(attacker instanceof LivingEntity))
			return;
		// && binds tighter than ||: ranged means a projectile source, or a direct source that
		// differs from the true attacker. A melee hit from more than 5 blocks away also counts.
		boolean ranged = source.func_76352_a() || source.func_76364_f() != null && source.func_76364_f() != attacker;
		if (ranged || attacker.func_70032_d(victim) > 5.0)
			squad.ranged.put((LivingEntity) attacker, victim.field_70170_p.func_82737_E());
	}

	/** Drops squads whose owner is gone or whose Doki have all fallen, and every 20 ticks takes the
	 * chakra upkeep and rescales Doki health to the worn seal stage. */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || SQUADS.isEmpty())
			return;
		// Iterates over a copy because the body removes entries from SQUADS, through remove,
		// dismiss and onDokiFell.
		for (Squad squad : new ArrayList<>(SQUADS.values())) {
			ServerPlayerEntity player = squad.player();
			if (player == null || !player.func_70089_S()) {
				// The owner is offline or dead, so the Doki are discarded outright rather than
				// dismissed.
				SQUADS.remove(squad.owner);
				for (DokiEntity doki : squad.doki.values())
					if (doki != null && !doki.field_70128_L)
						doki.func_70106_y();
				continue;
			}
			if (squad.alive() == 0) {
				SQUADS.remove(squad.owner);
				continue;
			}
			// The counter starts at 0, so the first charge of 3 chakra falls on the 20th tick
			// after summoning. At 20 ticks a second that is 3 chakra per second.
			if (++squad.upkeepTicks >= 20) {
				squad.upkeepTicks = 0;
				if (!JutsuCombatService.spendMoveChakra(player, 3.0, "Summoning: Doki upkeep")) {
					tell(player, "Out of chakra: the Doki leave.");
					dismiss(player);
					continue;
				}
				rescaleDokiHealth(squad, TayuyaCursedSealOutfits.wornSetStage(player));
			}
		}
	}

	/** When the worn seal stage changes, sets every live Doki's max health for the new stage and
	 * carries its current health over through {@link TayuyaClanMath#rescaledHealth}. A no-op while
	 * the stage is unchanged. */
	static void rescaleDokiHealth(Squad squad, int stage) {
		if (stage == squad.sealStage)
			return;
		squad.sealStage = stage;
		float maxHealth = TayuyaClanMath.dokiMaxHealth(TayuyaCursedSealOutfits.tayuyaBonus(stage));
		for (DokiEntity doki : squad.doki.values()) {
			if (doki == null || !doki.func_70089_S() || doki.field_70128_L)
				continue;
			// Reads the current and old max health before the attribute changes, so the
			// carried-over health is worked out against the old max and then set under the new
			// one.
			float health = TayuyaClanMath.rescaledHealth(doki.func_110143_aJ(), doki.func_110138_aP(), maxHealth);
			doki.func_110148_a(Attributes.field_233818_a_).func_111128_a(maxHealth);
			doki.func_70606_j(health);
		}
	}

	/** Every 40 ticks, opens Revolt of the Demon World for a player wearing the full seal set and,
	 * when it opens, tells them and requests a menu snapshot. */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// The check runs every 40 ticks. Using remainder 7 rather than 0 spreads this check across
		// ticks instead of running it on the same tick as other 40-tick work.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity) || event.player.field_70173_aa % 40 != 7)
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		if (!TayuyaClanMath.revoltSealMet(TayuyaCursedSealOutfits.wornSetStage(player)))
			return;
		// The message and snapshot request follow only when openSeal returns true.
		if (!ChronicleClanLines.openSeal(player, "tayuya_clan_revolt_of_the_demon_world", true))
			return;
		player.func_146105_b(new StringTextComponent("The Cursed Seal answers the score: ")
				.func_240699_a_(TextFormatting.GOLD)
				.func_230529_a_(new StringTextComponent("Revolt of the Demon World").func_240699_a_(TextFormatting.YELLOW))
				.func_230529_a_(new StringTextComponent(" can now be learned in the Jutsu tree ("
						+ TayuyaClanProgression.jpCost("tayuya_clan_revolt_of_the_demon_world") + " JP) \u00b7 Progression > Clan")
						.func_240699_a_(TextFormatting.GOLD)),
				false);
		IceeMenuSnapshotScheduler.request(player, false, "tayuya revolt seal");
	}

	private static void tell(@Nullable ServerPlayerEntity player, String message) {
		if (player != null)
			player.func_146105_b(new StringTextComponent(message).func_240699_a_(TextFormatting.GRAY), true);
	}

	/** Server-side state of one player's summoned Doki: the roster, the current lead and mode, and
	 * the target facts the Doki AI reads (DokiMaster). */
	static final class Squad implements DokiMaster {
		final UUID owner;
		final ServerWorld world;
		final Map<TayuyaClanMath.DokiKind, DokiEntity> doki = new EnumMap<>(TayuyaClanMath.DokiKind.class);
		/** Last game time each attacker hit the owner or a Doki from range. */
		final Map<LivingEntity, Long> ranged = new WeakHashMap<>();
		@Nullable
		TayuyaClanMath.DokiKind focus; // the kind that took the lead in the last Melody
		DokiEntityRules.Mode mode = DokiEntityRules.Mode.GUARD;
		int slot = -1; // slot of the Summoning: Doki cast, for the fallen-squad cooldown
		@Nullable
		JutsuRequirement requirement;
		int upkeepTicks;
		int sealStage;
		private boolean fallenCooldown;

		Squad(ServerPlayerEntity player) {
			this.owner = player.func_110124_au();
			this.world = (ServerWorld) player.field_70170_p;
		}

		@Nullable
		ServerPlayerEntity player() {
			// Looked up through the server's player list by UUID on every call; returns null once
			// the owner is offline.
			PlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(owner);
			return player instanceof ServerPlayerEntity ? (ServerPlayerEntity) player : null;
		}

		int alive() {
			int alive = 0;
			for (DokiEntity d : doki.values())
				if (d != null && d.func_70089_S() && !d.field_70128_L && !d.isDismissing())
					alive++;
			return alive;
		}

		@Override
		@Nullable
		public LivingEntity body() {
			return player();
		}

		@Override
		public UUID id() {
			return owner;
		}

		@Nullable
		@Override
		public UUID playerId() {
			return owner;
		}

		@Override
		public boolean legal(DokiEntity self, LivingEntity candidate) {
			ServerPlayerEntity player = player();
			// Excludes the asking Doki and every Doki of this same squad. 28 * 28 = 784 is
			// compared with the squared distance to the owner, that is, a 28-block radius.
			return player != null && candidate != self && !(candidate instanceof DokiEntity && ((DokiEntity) candidate).master() == this)
					&& InuzukaPartnerCombat.legalFor(player, candidate) && candidate.func_70068_e(player) <= 28.0 * 28.0;
		}

		@Override
		public List<LivingEntity> candidates(DokiEntity self) {
			List<LivingEntity> out = new ArrayList<>();
			ServerPlayerEntity player = player();
			if (player == null)
				return out;
			// Who attacked or was struck by the owner and the Doki recently, and recent ranged attackers.
			add(out, self, player.func_70643_av());
			LivingEntity struck = player.func_110144_aD();
			// Whoever the owner last struck counts only within 200 ticks (10 seconds) of that hit.
			// The ranged map uses the same window.
			if (struck != null && player.field_70173_aa - player.func_142013_aG() <= 200)
				add(out, self, struck);
			for (DokiEntity d : doki.values())
				if (d != null)
					add(out, self, d.func_70643_av());
			long now = player.field_70170_p.func_82737_E();
			for (Map.Entry<LivingEntity, Long> e : ranged.entrySet())
				if (now - e.getValue() <= 200)
					add(out, self, e.getKey());
			// Mobs nearby hunting the owner or one of the Doki.
			double radius = 18.0;
			// The box reaches 18 blocks out horizontally and 6 blocks vertically around the
			// owner's bounding box.
			AxisAlignedBB aura = player.func_174813_aQ().func_72314_b(radius, 6.0, radius);
			for (MobEntity mob : player.field_70170_p.func_175647_a(MobEntity.class, aura, m -> m.func_70089_S())) {
				LivingEntity hunted = mob.func_70638_az();
				if (hunted == player || hunted instanceof DokiEntity && ((DokiEntity) hunted).master() == this)
					add(out, self, mob);
			}
			// RAMPAGE also takes monsters and players crowding the focus target.
			LivingEntity focus = focusTarget();
			if (mode == DokiEntityRules.Mode.RAMPAGE && focus != null) {
				add(out, self, focus);
				double near = 5.0;
				// In RAMPAGE only, monsters and players within 5 blocks horizontally and 3
				// vertically of the focus target are also taken, subject to legal().
				for (LivingEntity e : player.field_70170_p.func_175647_a(LivingEntity.class, focus.func_174813_aQ().func_72314_b(near, 3.0, near),
						e -> e.func_70089_S() && (e instanceof IMob || e instanceof PlayerEntity)))
					add(out, self, e);
			}
			return out;
		}

		private void add(List<LivingEntity> out, DokiEntity self, @Nullable LivingEntity candidate) {
			// The contains check keeps each candidate once, since the same entity can arrive from
			// several sources above.
			if (candidate != null && candidate.func_70089_S() && !out.contains(candidate) && legal(self, candidate))
				out.add(candidate);
		}

		@Nullable
		@Override
		public LivingEntity focusTarget() {
			ServerPlayerEntity player = player();
			if (player == null)
				return null;
			LivingEntity struck = player.func_110144_aD();
			if (struck != null && struck.func_70089_S() && player.field_70173_aa - player.func_142013_aG() <= 200)
				return struck;
			LivingEntity revenge = player.func_70643_av();
			return revenge != null && revenge.func_70089_S() ? revenge : null;
		}

		@Override
		public boolean conducts(DokiEntity doki) {
			return DokiRevolt.isPouring(doki);
		}

		@Override
		public boolean isRangedAttacker(LivingEntity candidate) {
			Long since = ranged.get(candidate);
			// An attacker counts as ranged only if its last recorded ranged hit falls within the
			// past 200 ticks.
			return since != null && candidate.field_70170_p.func_82737_E() - since <= 200;
		}

		@Override
		public boolean strike(DokiEntity self, LivingEntity target, float amount, String requirementId) {
			ServerPlayerEntity player = player();
			return player != null && InuzukaPartnerCombat.strike(self, player, target, amount, requirementId);
		}

		@Override
		public void onDokiFell(DokiEntity fallen) {
			ServerPlayerEntity player = player();
			// fallenCooldown makes the squad-ending branch run at most once, even if several Doki
			// report falling.
			if (player != null && !fallenCooldown) {
				int standing = 0;
				// The fallen Doki is excluded by identity, because it may still count as alive
				// while this runs.
				for (DokiEntity d : doki.values())
					if (d != null && d != fallen && d.func_70089_S() && !d.field_70128_L && !d.isDismissing())
						standing++;
				tell(player, DokiEntity.displayName(fallen.kind()) + " has fallen.");
				if (standing == 0) {
					fallenCooldown = true;
					SQUADS.remove(owner);
					// Only slot casts record a slot. Squads from castSummon keep -1 and get no
					// fallen cooldown, and neither does slot 0.
					if (slot >= 1 && requirement != null)
						JutsuCombatService.setModernCooldownFixed(player, slot, requirement, 1200);
				}
			}
		}
	}
}
