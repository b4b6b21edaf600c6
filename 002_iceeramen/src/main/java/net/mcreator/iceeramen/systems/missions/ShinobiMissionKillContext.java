/*
 * An immutable record of one kill, an NPC or a player victim, that mission criteria are tested
 * against. The npc and player factories fill a private Builder. They credit the kill to the
 * killer's world and horizontal position, falling back to the victim's, then gather the target's
 * natures, kekkei genkai and clans from an NPC template or from a player's unlocks. The match
 * methods treat a missing or NONE criterion as satisfied. Real criteria are checked against the
 * tier, the trait sets, the damage-source attribution or the village area rules.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;

public final class ShinobiMissionKillContext {
	private final ServerPlayerEntity killer;
	private final ServerPlayerEntity victimPlayer;
	private final ShinobiNpcEntity.CustomEntity victimNpc;
	private final ShinobiNpcTemplate npcTemplate;
	private final ShinobiRankTier npcTier;
	private final ShinobiMissionCriteria.PvpMode pvpMode;
	private final ShinobiMissionAttribution attribution;
	private final ServerWorld world;
	/**
	 * Horizontal coordinates used for area checks: the killer's position, the victim's if there is
	 * no killer, or 0,0 if neither exists.
	 */
	private final double x;
	private final double z;
	/**
	 * The sets are shared with the Builder rather than copied; factories fill them before build
	 * and nothing changes them afterward.
	 */
	private final Set<String> targetNatures;
	private final Set<String> targetKgs;
	private final Set<String> targetClans;

	private ShinobiMissionKillContext(Builder builder) {
		this.killer = builder.killer;
		this.victimPlayer = builder.victimPlayer;
		this.victimNpc = builder.victimNpc;
		this.npcTemplate = builder.npcTemplate;
		// The Builder already defaults these, but byName or the factories may pass null, so the
		// constructor re-applies the D tier, NONE mode and empty attribution defaults.
		this.npcTier = builder.npcTier == null ? ShinobiRankTier.D : builder.npcTier;
		this.pvpMode = builder.pvpMode == null ? ShinobiMissionCriteria.PvpMode.NONE : builder.pvpMode;
		this.attribution = builder.attribution == null ? ShinobiMissionAttribution.empty() : builder.attribution;
		this.world = builder.world;
		this.x = builder.x;
		this.z = builder.z;
		this.targetNatures = builder.targetNatures;
		this.targetKgs = builder.targetKgs;
		this.targetClans = builder.targetClans;
	}

	public ServerPlayerEntity getKiller() {
		return killer;
	}

	public boolean isNpcKill() {
		return victimNpc != null;
	}

	public boolean isPlayerKill() {
		return victimPlayer != null;
	}

	public ShinobiNpcTemplate getNpcTemplate() {
		return npcTemplate;
	}

	public ShinobiRankTier getNpcTier() {
		return npcTier;
	}

	public ShinobiMissionCriteria.PvpMode getPvpMode() {
		return pvpMode;
	}

	public ShinobiMissionAttribution getAttribution() {
		return attribution;
	}

	public boolean targetTierAtLeast(ShinobiRankTier tier) {
		// Player victims satisfy any tier requirement. For NPCs the enum ordinals are compared,
		// and a null requirement means D. For example, a D-tier NPC fails a requirement that sits
		// later in the enum than D.
		return isPlayerKill() || npcTier.ordinal() >= (tier == null ? ShinobiRankTier.D : tier).ordinal();
	}

	public boolean matchesTargetTrait(ShinobiMissionCriteria.TraitKind kind, String value) {
		// A blank value or NONE kind means no trait filter, so any target passes. Otherwise the
		// value is trimmed and lower-cased before lookup, so " Uchiha " is checked as "uchiha".
		if (kind == null || kind == ShinobiMissionCriteria.TraitKind.NONE || value == null || value.trim().isEmpty()) {
			return true;
		}
		String normalized = normalize(value);
		if (kind == ShinobiMissionCriteria.TraitKind.NATURE) {
			return targetNatures.contains(normalized);
		}
		if (kind == ShinobiMissionCriteria.TraitKind.KG) {
			return targetKgs.contains(normalized);
		}
		if (kind == ShinobiMissionCriteria.TraitKind.CLAN) {
			return containsClan(targetClans, normalized);
		}
		return false;
	}

	public boolean matchesKillRequirement(ShinobiMissionCriteria.KillRequirementKind kind, String value) {
		if (kind == null || kind == ShinobiMissionCriteria.KillRequirementKind.NONE) {
			return true;
		}
		// Once a real requirement is set, a kill whose damage source produced no attribution can
		// never satisfy it.
		if (attribution == null || attribution.isEmpty()) {
			return false;
		}
		if (kind == ShinobiMissionCriteria.KillRequirementKind.MOVE) {
			return attribution.matchesMove(value);
		}
		if (kind == ShinobiMissionCriteria.KillRequirementKind.NATURE) {
			return attribution.matchesNature(value);
		}
		if (kind == ShinobiMissionCriteria.KillRequirementKind.KG) {
			return attribution.matchesKg(value);
		}
		if (kind == ShinobiMissionCriteria.KillRequirementKind.CLAN) {
			return attribution.matchesClan(value);
		}
		return false;
	}

	public boolean matchesArea(ShinobiMissionCriteria.AreaKind areaKind, String village) {
		if (areaKind == null || areaKind == ShinobiMissionCriteria.AreaKind.ANY) {
			return true;
		}
		if (areaKind == ShinobiMissionCriteria.AreaKind.VILLAGE_PVE_RING) {
			// Both area checks run on the credited world and position, which is the killer's
			// location rather than where the victim fell.
			return ShinobiMissionAreaRules.isInVillagePveRing(world, x, z, village);
		}
		if (areaKind == ShinobiMissionCriteria.AreaKind.VILLAGE_PVP_RADIUS) {
			return ShinobiMissionAreaRules.isInVillagePvpRadius(world, x, z, village);
		}
		return false;
	}

	public static ShinobiMissionKillContext npc(ServerPlayerEntity killer, ShinobiNpcEntity.CustomEntity npc, DamageSource source) {
		ShinobiNpcTemplate template = npc == null ? null : npc.getTemplate();
		ShinobiRankTier tier = npc == null ? ShinobiRankTier.D : ShinobiRankTier.byName(npc.getTierName());
		// The killer's world wins when the killer is on a server world; otherwise the NPC's server
		// world, or null.
		ServerWorld world = creditedWorld(killer, npc != null && npc.field_70170_p instanceof ServerWorld ? (ServerWorld) npc.field_70170_p : null);
		double creditedX = killer == null ? npc == null ? 0.0D : npc.func_226277_ct_() : killer.func_226277_ct_();
		double creditedZ = killer == null ? npc == null ? 0.0D : npc.func_226281_cx_() : killer.func_226281_cx_();
		Builder builder = builder(killer)
				.victimNpc(npc, template, tier)
				.source(source)
				.world(world, creditedX, creditedZ);
		// Without a template the NPC contributes no traits, so any nature, KG or clan filter fails
		// for it.
		if (template != null) {
			builder.targetNatures.addAll(template.getNatures());
			builder.targetKgs.addAll(template.getKgs());
			builder.targetClans.addAll(template.getClans());
		}
		return builder.build();
	}

	public static ShinobiMissionKillContext player(ServerPlayerEntity killer, ServerPlayerEntity victim, DamageSource source, ShinobiMissionCriteria.PvpMode pvpMode) {
		ServerWorld world = creditedWorld(killer, victim != null && victim.field_70170_p instanceof ServerWorld ? (ServerWorld) victim.field_70170_p : null);
		double creditedX = killer == null ? victim == null ? 0.0D : victim.func_226277_ct_() : killer.func_226277_ct_();
		double creditedZ = killer == null ? victim == null ? 0.0D : victim.func_226281_cx_() : killer.func_226281_cx_();
		Builder builder = builder(killer)
				.victimPlayer(victim)
				.source(source)
				.pvpMode(pvpMode)
				.world(world, creditedX, creditedZ);
		// Player victims take their traits from unlocks instead of a template.
		collectPlayerTraits(victim, builder.targetNatures, builder.targetKgs, builder.targetClans);
		return builder.build();
	}

	private static ServerWorld creditedWorld(ServerPlayerEntity killer, ServerWorld fallback) {
		return killer != null && killer.field_70170_p instanceof ServerWorld ? (ServerWorld) killer.field_70170_p : fallback;
	}

	private static Builder builder(ServerPlayerEntity killer) {
		return new Builder(killer);
	}

	private static void collectPlayerTraits(ServerPlayerEntity player, Set<String> natures, Set<String> kgs, Set<String> clans) {
		if (player == null) {
			return;
		}
		for (ShinobiRollService.DnaDefinition dna : ShinobiRollService.getDnaDefinitions()) {
			if (ShinobiUnlockService.hasUnlock(player, dna.getUnlockId())) {
				// Each unlocked DNA goes to natures if it is a basic nature and otherwise to the
				// KG set; unlocked clans go to the clan set, all normalized.
				if (dna.isBasicNature()) {
					natures.add(normalize(dna.getId()));
				} else {
					kgs.add(normalize(dna.getId()));
				}
			}
		}
		for (ShinobiRollService.ClanDefinition clan : ShinobiRollService.getClanDefinitions()) {
			if (ShinobiUnlockService.hasUnlock(player, clan.getUnlockId())) {
				clans.add(normalize(clan.getId()));
			}
		}
	}

	/**
	 * Beyond an exact match, a plain family name also accepts listed variant ids. A required
	 * "uchiha" passes for a target holding only "itachi_uchiha", but a required "itachi_uchiha"
	 * does not pass for plain "uchiha".
	 */
	private static boolean containsClan(Set<String> clans, String required) {
		if (clans.contains(required)) {
			return true;
		}
		if ("uzumaki".equals(required)) {
			return clans.contains("naruto_uzumaki") || clans.contains("red_hair_uzumaki");
		}
		if ("uchiha".equals(required)) {
			return clans.contains("sasuke_uchiha") || clans.contains("itachi_uchiha");
		}
		if ("aburame".equals(required)) {
			return clans.contains("shino_aburame");
		}
		return false;
	}

	private static String normalize(String value) {
		// Null becomes the empty string, so callers can normalize without null checks.
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Collects fields for one context. Each factory calls the setters it needs, fills the trait
	 * sets in place, then calls build once.
	 */
	private static final class Builder {
		private final ServerPlayerEntity killer;
		private ServerPlayerEntity victimPlayer;
		private ShinobiNpcEntity.CustomEntity victimNpc;
		private ShinobiNpcTemplate npcTemplate;
		private ShinobiRankTier npcTier = ShinobiRankTier.D;
		private ShinobiMissionCriteria.PvpMode pvpMode = ShinobiMissionCriteria.PvpMode.NONE;
		private ShinobiMissionAttribution attribution = ShinobiMissionAttribution.empty();
		private ServerWorld world;
		private double x;
		private double z;
		private final Set<String> targetNatures = new HashSet<>();
		private final Set<String> targetKgs = new HashSet<>();
		private final Set<String> targetClans = new HashSet<>();

		private Builder(ServerPlayerEntity killer) {
			this.killer = killer;
		}

		private Builder victimNpc(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template, ShinobiRankTier tier) {
			this.victimNpc = npc;
			this.npcTemplate = template;
			this.npcTier = tier;
			return this;
		}

		private Builder victimPlayer(ServerPlayerEntity victim) {
			this.victimPlayer = victim;
			return this;
		}

		private Builder source(DamageSource source) {
			// The attribution is derived from the damage source here, so a kill context's move,
			// nature, KG and clan requirements all depend on what fromDamageSource extracts.
			this.attribution = ShinobiMissionAttribution.fromDamageSource(source);
			return this;
		}

		private Builder pvpMode(ShinobiMissionCriteria.PvpMode pvpMode) {
			this.pvpMode = pvpMode;
			return this;
		}

		private Builder world(ServerWorld world, double x, double z) {
			this.world = world;
			this.x = x;
			this.z = z;
			return this;
		}

		private ShinobiMissionKillContext build() {
			return new ShinobiMissionKillContext(this);
		}
	}
}
