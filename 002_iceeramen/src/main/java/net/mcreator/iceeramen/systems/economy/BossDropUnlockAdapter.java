/*
 * Maps economy assets of the enhanced DNA and clan implant kinds to progression unlock ids, and
 * checks, validates or grants those unlocks for a server player. A static initializer builds three
 * immutable lookup tables: DNA result id to unlock, clan result id to base unlock, and
 * "clan:branch" key to branch unlock. It also checks the DNA table against the standard DNA
 * definitions. isAlreadyUnlocked, deliverUnlock and unlockId branch on the asset kind in the same
 * way, while requireApplicationEligibility checks only the Rinnegan path case. Clan implants
 * resolve through exactClanUnlock, which tries the branch table before the base clan table. The
 * tailed beast bond kind and any other kind are rejected with IllegalArgumentException.
 */
package net.mcreator.iceeramen.systems.economy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.economy.VirtualAssetKey.Kind;
import net.mcreator.iceeramen.systems.progression.PowerChainGate;
import net.mcreator.iceeramen.systems.progression.RinneganPathProgression;
import net.mcreator.iceeramen.systems.progression.RinneganPathProgression.PathDefinition;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.player.ServerPlayerEntity;

final class BossDropUnlockAdapter {
  /**
   * Keyed by the DNA asset's result id; the values must match ShinobiRollService's standard unlock
   * ids.
   */
  private static final Map<String, String> DNA_UNLOCKS;
  /**
   * Keyed by the clan result id. It holds the fixed clans followed by every rollable Rinnegan
   * path, and a path id equal to a fixed clan key would replace that clan's value.
   */
  private static final Map<String, String> CLAN_UNLOCKS;
  /**
   * Keys have the form "resultId:branchId", the same string that exactClanUnlock builds from an
   * asset.
   */
  private static final Map<String, String> BRANCH_UNLOCKS;

  static {
    LinkedHashMap<String, String> dna = new LinkedHashMap<>();
    // These DNA assets intentionally map to their established standard unlocks.
    dna.put("fire", "iceeramen:fire_release");
    dna.put("water", "iceeramen:water_release");
    dna.put("earth", "iceeramen:earth_release");
    dna.put("lightning", "iceeramen:lightning_release");
    dna.put("wind", "iceeramen:wind_release");
    dna.put("boil", "iceeramen:boil_release");
    dna.put("lava", "iceeramen:lava_release");
    dna.put("ice", "iceeramen:ice_release");
    dna.put("scorch", "iceeramen:scorch");
    dna.put("dust", "iceeramen:dust_release");
    dna.put("magnet", "iceeramen:magnet_release");
    dna.put("storm", "iceeramen:storm_release");
    dna.put("explosion", "iceeramen:explosion_release");
    // The size check together with the per-entry check below rejects any missing, extra or
    // differing DNA mapping. The exception is thrown during static initialization, so the class
    // fails to load and every later use of it fails too.
    if (dna.size() != ShinobiRollService.getDnaDefinitions().size())
      throw new IllegalStateException("Enhanced DNA unlock mappings do not match the standard DNA table.");
    for (ShinobiRollService.DnaDefinition standard : ShinobiRollService.getDnaDefinitions())
      if (!standard.getUnlockId().equals(dna.get(standard.getId())))
        throw new IllegalStateException("Enhanced DNA unlock mapping differs from standard DNA for " + standard.getId() + ".");
    DNA_UNLOCKS = Collections.unmodifiableMap(dna);

    LinkedHashMap<String, String> clans = new LinkedHashMap<>();
    clans.put("nara", "iceeramen:nara");
    clans.put("aburame", "iceeramen:aburame");
    clans.put("iburi", "iceeramen:iburi");
    clans.put("akimichi", "iceeramen:akimichi");
    clans.put("sai", "iceeramen:sai");
    clans.put("kaguya", "iceeramen:kaguya");
    clans.put("hyuga", "iceeramen:hyuga");
    clans.put("uzumaki", "iceeramen:uzumaki");
    clans.put("tsuchigumo", "iceeramen:tsuchigumo");
    clans.put("uchiha", "iceeramen:uchiha");
    clans.put("senju", "iceeramen:senju");
    clans.put("namikaze", "iceeramen:namikaze");
    clans.put("kurenai", "iceeramen:kurenai_clan");
    clans.put("tayuya", "iceeramen:tayuya_clan");
    clans.put("tenten", "iceeramen:tenten_clan");
    clans.put("inuzuka", "iceeramen:inuzuka_clan");
    clans.put("lee", "iceeramen:lee_clan");
    // Rinnegan paths are added as clan-level entries, which lets a path implant resolve as a base
    // clan unlock when it has no branch.
    for (PathDefinition path : RinneganPathProgression.getRollablePaths())
      clans.put(path.getId(), path.getUnlockId());
    CLAN_UNLOCKS = Collections.unmodifiableMap(clans);

    LinkedHashMap<String, String> branches = new LinkedHashMap<>();
    branches.put("aburame:shino", "iceeramen:shino_aburame");
    branches.put("uzumaki:red_hair", "iceeramen:red_hair_uzu");
    branches.put("uzumaki:naruto", "iceeramen:naruto_uzumaki");
    branches.put("tsuchigumo:tsuchigumo", "iceeramen:fury_unlock");
    branches.put("uchiha:sasuke", "iceeramen:sasuke_uchiha");
    branches.put("uchiha:itachi", "iceeramen:itachi_uchiha");
    branches.put("uchiha:obito", "iceeramen:uchiha_obito_branch");
    branches.put("uchiha:kakashi", "iceeramen:uchiha_kakashi_branch");
    branches.put("senju:wood", "iceeramen:senju_wood_branch");
    branches.put("senju:hashirama_wood", "iceeramen:senju_hashirama_wood_branch");
    branches.put("namikaze:namikaze", "iceeramen:namikaze_teleportation_seal_unlock");
    BRANCH_UNLOCKS = Collections.unmodifiableMap(branches);
  }

  private BossDropUnlockAdapter() {
  }

  /**
   * For a clan implant, the player counts as unlocked if they hold the exact (branch or base)
   * unlock or already hold the path key for that result id. An unmapped branch throws
   * IllegalStateException from exactClanUnlock instead of returning false.
   */
  static boolean isAlreadyUnlocked(ServerPlayerEntity player, VirtualAssetKey asset) {
    requirePlayer(player);
    if (asset == null)
      throw new IllegalArgumentException("Enhanced asset application requires an asset.");
    if (asset.getKind() == Kind.ENHANCED_DNA)
      return ShinobiUnlockService.hasUnlock(player, requireDnaUnlock(asset.getResultId()));
    if (asset.getKind() == Kind.CLAN_IMPLANT)
      return ShinobiUnlockService.hasUnlock(player, exactClanUnlock(asset))
          || PowerChainGate.holdsPathKey(player, asset.getResultId());
    if (asset.getKind() == Kind.TAILED_BEAST_BOND)
      throw new IllegalArgumentException("Tailed Beast Tokens are retired. "
          + "Tailed Beasts are assigned through server lore this season.");
    throw new IllegalArgumentException("Asset cannot be applied to progression: " + asset + ".");
  }

  /**
   * Only a clan implant whose result id is a Rinnegan path clan is gated, by requiring base
   * Rinnegan. Every other asset passes without any check.
   */
  static void requireApplicationEligibility(ServerPlayerEntity player, VirtualAssetKey asset) {
    requirePlayer(player);
    if (asset.getKind() == Kind.CLAN_IMPLANT && RinneganPathProgression.isPathClan(asset.getResultId())
        && !RinneganPathProgression.hasBaseRinnegan(player))
      throw new IllegalArgumentException("Awaken Rinnegan before implanting a Rinnegan Path.");
  }

  static void deliverUnlock(ServerPlayerEntity player, VirtualAssetKey asset) {
    requirePlayer(player);
    if (asset == null)
      throw new IllegalArgumentException("Enhanced unlock delivery requires an asset.");
    if (asset.getKind() == Kind.ENHANCED_DNA) {
      ShinobiUnlockService.grantUnlock(player, requireDnaUnlock(asset.getResultId()));
      return;
    }
    if (asset.getKind() == Kind.CLAN_IMPLANT) {
      // When PowerChainGate reports that a path key applies instead, nothing is granted and
      // reconcile is not run.
      if (PowerChainGate.pathKeyInstead(player, asset.getResultId()))
        return;
      String baseUnlock = CLAN_UNLOCKS.get(asset.getResultId());
      // This fails before anything is granted. An unmapped branch, by contrast, throws from
      // exactClanUnlock only after the base unlock below has already been granted.
      if (baseUnlock == null)
        throw new IllegalStateException("Missing base clan unlock mapping for " + asset + ".");
      // Baseline clan entry precedes every branch mutation, including Rinnegan paths.
      ShinobiUnlockService.grantUnlock(player, baseUnlock);
      String exactUnlock = exactClanUnlock(asset);
      // The second grant is skipped when no branch applies. For example, uchiha with branch sasuke
      // grants "iceeramen:uchiha" and then "iceeramen:sasuke_uchiha", while uchiha with no branch
      // grants the base unlock once.
      if (!baseUnlock.equals(exactUnlock))
        ShinobiUnlockService.grantUnlock(player, exactUnlock);
      // Runs after both grants, so that Rinnegan path state sees the final set of unlocks.
      RinneganPathProgression.reconcile(player);
      return;
    }
    if (asset.getKind() == Kind.TAILED_BEAST_BOND)
      throw new IllegalArgumentException("Tailed Beast Tokens are retired. "
          + "Tailed Beasts are assigned through server lore this season.");
    throw new IllegalArgumentException("Asset cannot deliver a progression unlock: " + asset + ".");
  }

  /**
   * Does the same kind dispatch as deliverUnlock but needs no player and grants nothing. For a
   * clan implant it returns the most specific unlock.
   */
  static String unlockId(VirtualAssetKey asset) {
    if (asset == null)
      throw new IllegalArgumentException("Enhanced unlock lookup requires an asset.");
    if (asset.getKind() == Kind.ENHANCED_DNA)
      return requireDnaUnlock(asset.getResultId());
    if (asset.getKind() == Kind.CLAN_IMPLANT)
      return exactClanUnlock(asset);
    if (asset.getKind() == Kind.TAILED_BEAST_BOND)
      throw new IllegalArgumentException("Tailed Beast Tokens are retired. "
          + "Tailed Beasts are assigned through server lore this season.");
    throw new IllegalArgumentException("Asset has no progression unlock: " + asset + ".");
  }

  /**
   * Example: result "uzumaki" with branch "naruto" gives the key "uzumaki:naruto", which maps to
   * "iceeramen:naruto_uzumaki". An asset that has a branch with no mapping throws rather than
   * falling back to the base clan unlock.
   */
  private static String exactClanUnlock(VirtualAssetKey asset) {
    String branchKey = asset.getResultId() + ":" + asset.getBranchId();
    String branchUnlock = BRANCH_UNLOCKS.get(branchKey);
    if (branchUnlock != null)
      return branchUnlock;
    String baseUnlock = CLAN_UNLOCKS.get(asset.getResultId());
    if (baseUnlock != null && !asset.hasBranch())
      return baseUnlock;
    throw new IllegalStateException("Missing exact clan unlock mapping for " + asset + ".");
  }

  /**
   * An unknown DNA result id is treated as a broken mapping (IllegalStateException), not as bad
   * input.
   */
  private static String requireDnaUnlock(String resultId) {
    String unlock = DNA_UNLOCKS.get(resultId);
    if (unlock == null)
      throw new IllegalStateException("Missing enhanced DNA unlock mapping for " + resultId + ".");
    return unlock;
  }

  private static void requirePlayer(ServerPlayerEntity player) {
    if (player == null)
      throw new IllegalArgumentException("Enhanced unlock delivery requires a server player.");
  }
}
