/*
 * Holds a fixed catalog of products bought with CC, each sold in set bundles of amount and cost,
 * and serves that catalog to the menu. putSnapshot writes the visible products with the player's
 * owned counts and rarity odds into a "cc_shop" tag. buy checks the request in a fixed order, then
 * hands enhanced products to BossDropEconomyService as a purchase intent and all other products to
 * buyNormalProduct, passing grantProduct as the callback that credits the player.
 * deliverLedgerProduct credits non-enhanced products directly through the same grantProduct
 * dispatch.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EnhancedEconomyCatalog;
import net.mcreator.iceeramen.systems.economy.EnhancedEconomyCatalog.ClanEntry;
import net.mcreator.iceeramen.systems.economy.EnhancedEconomyCatalog.DnaEntry;
import net.mcreator.iceeramen.systems.economy.EnhancedEconomyCatalog.ImplantVariant;
import net.mcreator.iceeramen.systems.economy.EnhancedEconomyCatalog.Rarity;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.text.StringTextComponent;

public final class ShinobiCcShopService {
   public static final String PRODUCT_CLAN_REROLL = "clan_reroll";
   public static final String PRODUCT_SAGE_MODE_REROLL = "sage_mode_reroll";
   public static final String PRODUCT_SQUAD_REROLL = "squad_reroll";
   public static final String PRODUCT_UNIDENTIFIED_DNA = "unidentified_dna";
   public static final String PRODUCT_LEGENDARY_SWORD = "legendary_sword";
   public static final String PRODUCT_XP_BOOST = "xp_boost";
   public static final String PRODUCT_STAT_RESET = "stat_reset";
   public static final String PRODUCT_ENHANCED_DNA = "enhanced_dna";
   public static final String PRODUCT_ENHANCED_CLAN_REROLL = "enhanced_clan_reroll";
   public static final String PRODUCT_TAILED_BEAST_TOKEN = "tailed_beast_token";
   public static final String SAGE_MODE_DISPLAY_NAME = "Sage Modes";
   public static final String SAGE_MODE_RESOURCE_LABEL = "Sage Credits";
   public static final String SAGE_MODE_DESCRIPTION = "Buy Sage Credits and open Sage Mode card batches.";
   /**
    * Array order sets the order of the snapshot list. getProduct returns the first id that
    * matches, so ids must be unique, and a purchase must name one of a product's bundle amounts
    * exactly (clan_reroll, amount 10, costs 2400). tailed_beast_token has no entry here.
    */
   private static final ShinobiCcShopService.Product[] PRODUCTS = new ShinobiCcShopService.Product[]{
      new ShinobiCcShopService.Product(
         "clan_reroll",
         "Clan Reroll Credits",
         "Clan Credits",
         "Buy clan reroll credits and open clan card batches.",
         new ShinobiCcShopService.Bundle[]{
            new ShinobiCcShopService.Bundle(1, 300),
            new ShinobiCcShopService.Bundle(5, 1300),
            new ShinobiCcShopService.Bundle(10, 2400),
            new ShinobiCcShopService.Bundle(25, 5400),
            new ShinobiCcShopService.Bundle(50, 10000),
            new ShinobiCcShopService.Bundle(100, 18000),
            new ShinobiCcShopService.Bundle(150, 24000)
         }
      ),
      new ShinobiCcShopService.Product(
         "sage_mode_reroll",
         "Sage Modes",
         "Sage Credits",
         "Buy Sage Credits and open Sage Mode card batches.",
         new ShinobiCcShopService.Bundle[]{
            new ShinobiCcShopService.Bundle(1, 3500),
            new ShinobiCcShopService.Bundle(5, 17500),
            new ShinobiCcShopService.Bundle(10, 35000)
         }
      ),
      new ShinobiCcShopService.Product(
         "squad_reroll",
         "Squad Rerolls",
         "Squad Rerolls",
         "Buy squad rerolls to scout permanent squad candidates.",
         new ShinobiCcShopService.Bundle[]{
            new ShinobiCcShopService.Bundle(1, 300),
            new ShinobiCcShopService.Bundle(5, 1300),
            new ShinobiCcShopService.Bundle(10, 2400),
            new ShinobiCcShopService.Bundle(25, 5400),
            new ShinobiCcShopService.Bundle(50, 10000),
            new ShinobiCcShopService.Bundle(100, 18000),
            new ShinobiCcShopService.Bundle(150, 24000)
         }
      ),
      new ShinobiCcShopService.Product(
         "unidentified_dna",
         "Unidentified DNA",
         "DNA Samples",
         "Buy unidentified DNA and identify queued samples.",
         new ShinobiCcShopService.Bundle[]{
            new ShinobiCcShopService.Bundle(1, 120),
            new ShinobiCcShopService.Bundle(10, 1000),
            new ShinobiCcShopService.Bundle(25, 2200),
            new ShinobiCcShopService.Bundle(75, 5600),
            new ShinobiCcShopService.Bundle(150, 10000),
            new ShinobiCcShopService.Bundle(350, 20000)
         }
      ),
      new ShinobiCcShopService.Product(
         "legendary_sword",
         "Legendary Sword Rerolls",
         "Sword Credits",
         "Buy legendary sword credits and open sword card batches.",
         new ShinobiCcShopService.Bundle[]{
            new ShinobiCcShopService.Bundle(1, 700),
            new ShinobiCcShopService.Bundle(5, 3000),
            new ShinobiCcShopService.Bundle(10, 5600),
            new ShinobiCcShopService.Bundle(20, 10000),
            new ShinobiCcShopService.Bundle(50, 22000)
         }
      ),
      new ShinobiCcShopService.Product(
         "xp_boost",
         "2x XP Boosts",
         "Boosts",
         "Buy 20 minute 2x XP activations.",
         new ShinobiCcShopService.Bundle[]{
            new ShinobiCcShopService.Bundle(1, 120),
            new ShinobiCcShopService.Bundle(5, 500),
            new ShinobiCcShopService.Bundle(12, 1000),
            new ShinobiCcShopService.Bundle(30, 2200),
            new ShinobiCcShopService.Bundle(80, 5000)
         }
      ),
      new ShinobiCcShopService.Product(
         "stat_reset",
         "Stat Reset Tokens",
         "Reset Tokens",
         "Buy reset tokens for confirmed stat allocations.",
         new ShinobiCcShopService.Bundle[]{
            new ShinobiCcShopService.Bundle(1, 250),
            new ShinobiCcShopService.Bundle(5, 1000),
            new ShinobiCcShopService.Bundle(15, 2500)
         }
      ),
      new ShinobiCcShopService.Product(
         "enhanced_dna",
         "Enhanced DNA",
         "Roll Credits",
         "Buy tradable enhanced DNA roll credits. Review and open 1-20 at a time in the Boss Vault.",
         new ShinobiCcShopService.Bundle[]{
            new ShinobiCcShopService.Bundle(1, 800),
            new ShinobiCcShopService.Bundle(5, 3800),
            new ShinobiCcShopService.Bundle(10, 7200),
            new ShinobiCcShopService.Bundle(20, 13200),
            new ShinobiCcShopService.Bundle(33, 20000)
         }
      ),
      new ShinobiCcShopService.Product(
         "enhanced_clan_reroll",
         "Enhanced Clan Rerolls",
         "Tradable Credits",
         "Buy tradable enhanced clan credits. Review and open 1-20 at a time for exact clan-and-branch implants.",
         new ShinobiCcShopService.Bundle[]{
            new ShinobiCcShopService.Bundle(1, 2000),
            new ShinobiCcShopService.Bundle(5, 9500),
            new ShinobiCcShopService.Bundle(10, 18000),
            new ShinobiCcShopService.Bundle(20, 32000),
            new ShinobiCcShopService.Bundle(28, 40000)
         }
      )
   };

   private ShinobiCcShopService() {
   }

   /**
    * Returns false for tailed_beast_token and the enhanced ids are true, because only ids listed
    * in PRODUCTS count.
    */
   public static boolean isCatalogProduct(String productId) {
      return getProduct(productId) != null;
   }

   /**
    * Returns 3 with the table as listed, or 0 if the sage product is absent.
    */
   public static int getApprovedSageModeBundleCount() {
      ShinobiCcShopService.Product product = getProduct("sage_mode_reroll");
      return product == null ? 0 : product.bundles.length;
   }

   /**
    * Requires both values to match one listed bundle: (5, 17500) gives true, while (5, 17000) or
    * (2, 7000) give false.
    */
   public static boolean isApprovedSageModeBundle(int amount, int cost) {
      ShinobiCcShopService.Product product = getProduct("sage_mode_reroll");
      ShinobiCcShopService.Bundle bundle = product == null ? null : product.getBundle(amount);
      return bundle != null && bundle.cost == cost;
   }

   /**
    * Builds root["cc_shop"]["products"]; a null player or root leaves root unchanged.
    */
   public static void putSnapshot(ServerPlayerEntity player, CompoundNBT root) {
      if (player != null && root != null) {
         CompoundNBT snapshot = new CompoundNBT();
         snapshot.func_218657_a("products", createCatalogSnapshot(player));
         root.func_218657_a("cc_shop", snapshot);
      }
   }

   /**
    * Checks run in this order: retired token, active tutorial, unknown id, Jonin gate for squad
    * rerolls, then bundle match. Each rejection sends the player a message and a snapshot with
    * false before returning false, so the menu can refresh.
    */
   public static boolean buy(ServerPlayerEntity player, String productId, int amount) {
      if (player == null) {
         return false;
      } else if ("tailed_beast_token".equals(productId)) {
         message(player, "Tailed Beast Tokens are retired. Tailed Beasts are assigned through server lore this season.");
         IceeMenuNetwork.sendSnapshot(player, false);
         return false;
      } else if (ShinobiTutorialSystem.isActive(player)) {
         message(player, "Store unlocks after the tutorial.");
         IceeMenuNetwork.sendSnapshot(player, false);
         return false;
      } else {
         ShinobiCcShopService.Product product = getProduct(productId);
         if (product == null) {
            message(player, "Unknown CC product.");
            IceeMenuNetwork.sendSnapshot(player, false);
            return false;
         } else if ("squad_reroll".equals(product.id) && !isJonin(player)) {
            message(player, "Squad Rerolls unlock after becoming a Jonin.");
            IceeMenuNetwork.sendSnapshot(player, false);
            return false;
         } else {
            // Example: clan_reroll with amount 7 matches no bundle, so the player sees "Invalid
            // Clan Reroll Credits bundle.".
            ShinobiCcShopService.Bundle bundle = product.getBundle(amount);
            if (bundle == null) {
               message(player, "Invalid " + product.displayName + " bundle.");
               IceeMenuNetwork.sendSnapshot(player, false);
               return false;
            } else if (isEnhancedProduct(product.id)) {
               return BossDropEconomyService.issueEnhancedPurchaseIntent(player, product.id, bundle.amount, bundle.cost);
            } else {
               // The grant is passed as a lambda rather than run here, so BossDropEconomyService
               // decides when, or whether, the player is credited.
               return BossDropEconomyService.buyNormalProduct(
                  player, product.id, bundle.amount, bundle.cost, () -> grantProduct(player, product.id, bundle.amount), product.resourceLabel
               );
            }
         }
      }
   }

   /**
    * Writes one tag per visible product, holding its id, its labels, the player's owned_count, the
    * rarity odds and every bundle's amount and cost; squad_reroll is left out unless isJonin is
    * true.
    */
   private static ListNBT createCatalogSnapshot(ServerPlayerEntity player) {
      ListNBT list = new ListNBT();

      for (ShinobiCcShopService.Product product : PRODUCTS) {
         if (!"squad_reroll".equals(product.id) || isJonin(player)) {
            CompoundNBT tag = new CompoundNBT();
            tag.func_74778_a("id", product.id);
            tag.func_74778_a("display", product.displayName);
            tag.func_74778_a("resource_label", product.resourceLabel);
            tag.func_74778_a("description", product.description);
            tag.func_74768_a("owned_count", getOwnedCount(player, product.id));
            tag.func_218657_a("rarity_odds", createRarityOddsSnapshot(product.id));
            ListNBT bundles = new ListNBT();

            for (ShinobiCcShopService.Bundle bundle : product.bundles) {
               CompoundNBT bundleTag = new CompoundNBT();
               bundleTag.func_74768_a("amount", bundle.amount);
               bundleTag.func_74768_a("cost", bundle.cost);
               bundles.add(bundleTag);
            }

            tag.func_218657_a("bundles", bundles);
            list.add(tag);
         }
      }

      return list;
   }

   /**
    * Products without odds (squad_reroll, xp_boost, stat_reset) get an empty list rather than
    * null, so the snapshot tag is always present.
    */
   private static ListNBT createRarityOddsSnapshot(String productId) {
      if ("clan_reroll".equals(productId)) {
         return ShinobiRollService.createClanRarityOddsSnapshot();
      } else if ("sage_mode_reroll".equals(productId)) {
         return ShinobiRollService.createSageModeRarityOddsSnapshot();
      } else if ("unidentified_dna".equals(productId)) {
         return ShinobiRollService.createDnaRarityOddsSnapshot();
      } else if ("legendary_sword".equals(productId)) {
         return ShinobiRollService.createSwordRarityOddsSnapshot();
      } else {
         return "enhanced_dna".equals(productId)
            ? createEnhancedDnaOddsSnapshot()
            : ("enhanced_clan_reroll".equals(productId) ? createEnhancedClanOddsSnapshot() : new ListNBT());
      }
   }

   /**
    * Dispatches on the id string; the enhanced ids and unknown ids match no branch and grant
    * nothing.
    */
   private static void grantProduct(ServerPlayerEntity player, String productId, int amount) {
      if ("clan_reroll".equals(productId)) {
         ShinobiDnaService.addClanRollCredits(player, amount);
      } else if ("sage_mode_reroll".equals(productId)) {
         ShinobiDnaService.addSageModeRollCredits(player, amount);
      } else if ("squad_reroll".equals(productId)) {
         ShinobiSquadSystem.addSquadRerolls(player, amount);
      } else if ("unidentified_dna".equals(productId)) {
         ShinobiDnaService.addUnidentifiedDna(player, amount);
      } else if ("legendary_sword".equals(productId)) {
         ShinobiDnaService.addLegendaryWeaponRollCredits(player, amount);
      } else if ("xp_boost".equals(productId)) {
         XpBoostService.addBoostCount(player, amount);
      } else if ("stat_reset".equals(productId)) {
         ShinobiBuildSystem.addStatResetTokens(player, amount);
      }
   }

   /**
    * Accepts any amount from 1 to 1000000, not only bundle sizes, and re-checks neither the
    * tutorial state nor the Jonin rank; enhanced products and unknown ids return false without
    * granting.
    */
   public static boolean deliverLedgerProduct(ServerPlayerEntity player, String productId, int amount) {
      ShinobiCcShopService.Product product = getProduct(productId);
      if (player != null && product != null && !isEnhancedProduct(productId) && amount > 0 && amount <= 1000000) {
         grantProduct(player, productId, amount);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Covers tailed_beast_token and both enhanced products as well as the grantable ones; any other
    * id counts as 0.
    */
   private static int getOwnedCount(ServerPlayerEntity player, String productId) {
      if ("clan_reroll".equals(productId)) {
         return ShinobiDnaService.getClanRollCredits(player);
      } else if ("sage_mode_reroll".equals(productId)) {
         return ShinobiDnaService.getSageModeRollCredits(player);
      } else if ("squad_reroll".equals(productId)) {
         return ShinobiSquadSystem.getSquadRerolls(player);
      } else if ("unidentified_dna".equals(productId)) {
         return ShinobiDnaService.getUnidentifiedDna(player);
      } else if ("legendary_sword".equals(productId)) {
         return ShinobiDnaService.getLegendaryWeaponRollCredits(player);
      } else if ("xp_boost".equals(productId)) {
         return XpBoostService.getBoostCount(player);
      } else if ("stat_reset".equals(productId)) {
         return ShinobiBuildSystem.getStatResetTokens(player);
      } else if ("enhanced_dna".equals(productId)) {
         return BossDropEconomyService.getEnhancedDnaCount(player);
      } else if ("enhanced_clan_reroll".equals(productId)) {
         return BossDropEconomyService.getEnhancedClanCreditCount(player);
      } else {
         return "tailed_beast_token".equals(productId) ? BossDropEconomyService.getTailedBeastTokenCount(player) : 0;
      }
   }

   /**
    * Linear, case-sensitive scan over PRODUCTS; a null or unlisted id gives null.
    */
   private static ShinobiCcShopService.Product getProduct(String productId) {
      if (productId == null) {
         return null;
      } else {
         for (ShinobiCcShopService.Product product : PRODUCTS) {
            if (product.id.equals(productId)) {
               return product;
            }
         }

         return null;
      }
   }

   /**
    * Compares the story_rank string inside the player's "story" compound to the exact uppercase
    * text "JONIN".
    */
   private static boolean isJonin(ServerPlayerEntity player) {
      if (player == null) {
         return false;
      } else {
         CompoundNBT story = ShinobiBuildSystem.getData(player).func_74775_l("story");
         return "JONIN".equals(story.func_74779_i("story_rank"));
      }
   }

   private static void message(ServerPlayerEntity player, String text) {
      player.func_146105_b(new StringTextComponent(text), false);
   }

   private static boolean isEnhancedProduct(String productId) {
      return "enhanced_dna".equals(productId) || "enhanced_clan_reroll".equals(productId);
   }

   /**
    * Groups DNA entries by rarity. Each row sums the entries' roll weights, read as basis points,
    * and lists every entry with its own share; for example, weights 250 and 1000 in one rarity
    * make a row weight of 1250 with contents "… 2.50%, … 10.00%".
    */
   private static ListNBT createEnhancedDnaOddsSnapshot() {
      Map<Rarity, ShinobiCcShopService.OddsRow> rows = new LinkedHashMap<>();

      for (DnaEntry entry : EnhancedEconomyCatalog.getDnaEntries()) {
         ShinobiCcShopService.OddsRow row = rows.computeIfAbsent(entry.getRarity(), ignored -> new ShinobiCcShopService.OddsRow());
         row.weight = row.weight + entry.getRollWeight();
         row.add(displayId(entry.getAsset().getResultId()) + " " + formatBasisPoints(entry.getRollWeight()));
      }

      return oddsRows(rows);
   }

   private static ListNBT createEnhancedClanOddsSnapshot() {
      Map<Rarity, ShinobiCcShopService.OddsRow> rows = new LinkedHashMap<>();

      for (ClanEntry entry : EnhancedEconomyCatalog.getClanEntries()) {
         ShinobiCcShopService.OddsRow row = rows.computeIfAbsent(entry.getRarity(), ignored -> new ShinobiCcShopService.OddsRow());
         row.weight = row.weight + entry.getRollWeight();
         // Each clan's line shows its own weight, and a parenthesised list of branch weights is
         // added only when the clan has more than one variant.
         StringBuilder contents = new StringBuilder(displayId(entry.getClanId())).append(' ').append(formatBasisPoints(entry.getRollWeight()));
         if (entry.getVariants().size() > 1) {
            contents.append(" (");

            for (int index = 0; index < entry.getVariants().size(); index++) {
               if (index > 0) {
                  contents.append(", ");
               }

               ImplantVariant variant = entry.getVariants().get(index);
               contents.append(displayId(variant.getAsset().getBranchId())).append(' ').append(formatBasisPoints(variant.getBranchWeight()));
            }

            contents.append(')');
         }

         row.add(contents.toString());
      }

      return oddsRows(rows);
   }

   /**
    * Walks Rarity.values() instead of the map, so rows come out in enum order. Rarities that are
    * missing or whose summed weight is 0 are left out, and chance_percent turns basis points into
    * a percent (1250 becomes 12.5).
    */
   private static ListNBT oddsRows(Map<Rarity, ShinobiCcShopService.OddsRow> rows) {
      ListNBT list = new ListNBT();

      for (Rarity rarity : Rarity.values()) {
         ShinobiCcShopService.OddsRow row = rows.get(rarity);
         if (row != null && row.weight > 0) {
            CompoundNBT tag = new CompoundNBT();
            tag.func_74778_a("rarity", displayId(rarity.name()));
            tag.func_74780_a("chance_percent", row.weight / 100.0);
            tag.func_74778_a("contents", row.contents.toString());
            list.add(tag);
         }
      }

      return list;
   }

   /**
    * Lowercases the id, splits it on underscores, capitalises each non-empty part and joins the
    * parts with spaces: "SAGE_MODE" gives "Sage Mode", and "A__B" gives "A B". Null or empty input
    * gives "".
    */
   private static String displayId(String id) {
      if (id != null && !id.isEmpty()) {
         String[] parts = id.toLowerCase().split("_");
         StringBuilder value = new StringBuilder();

         for (String part : parts) {
            if (!part.isEmpty()) {
               if (value.length() > 0) {
                  value.append(' ');
               }

               value.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
         }

         return value.toString();
      } else {
         return "";
      }
   }

   /**
    * Locale.ROOT keeps the decimal point as '.' whatever the server locale; 1234 becomes "12.34%".
    */
   private static String formatBasisPoints(int basisPoints) {
      return String.format(Locale.ROOT, "%.2f%%", basisPoints / 100.0);
   }

   /**
    * Amount and cost are clamped to at least 1, so no bundle matches an amount of 0 or less, and
    * none is free.
    */
   private static final class Bundle {
      private final int amount;
      private final int cost;

      private Bundle(int amount, int cost) {
         this.amount = Math.max(1, amount);
         this.cost = Math.max(1, cost);
      }
   }

   /**
    * Accumulates one rarity's summed weight and a comma-separated list of its entries' text.
    */
   private static final class OddsRow {
      private int weight;
      private final StringBuilder contents = new StringBuilder();

      private void add(String value) {
         if (this.contents.length() > 0) {
            this.contents.append(", ");
         }

         this.contents.append(value);
      }
   }

   /**
    * A null bundle array becomes an empty one, so getBundle returns null instead of throwing.
    */
   private static final class Product {
      private final String id;
      private final String displayName;
      private final String resourceLabel;
      private final String description;
      private final ShinobiCcShopService.Bundle[] bundles;

      private Product(String id, String displayName, String resourceLabel, String description, ShinobiCcShopService.Bundle... bundles) {
         this.id = id;
         this.displayName = displayName;
         this.resourceLabel = resourceLabel;
         this.description = description;
         this.bundles = bundles == null ? new ShinobiCcShopService.Bundle[0] : bundles;
      }

      /**
       * Returns the first bundle whose amount equals the request exactly, or null when none
       * matches.
       */
      private ShinobiCcShopService.Bundle getBundle(int amount) {
         for (ShinobiCcShopService.Bundle bundle : this.bundles) {
            if (bundle.amount == amount) {
               return bundle;
            }
         }

         return null;
      }
   }
}
