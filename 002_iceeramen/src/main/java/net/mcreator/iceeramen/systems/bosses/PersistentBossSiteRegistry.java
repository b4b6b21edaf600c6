/*
 * Builds a fixed table of persistent boss sites once, at class load, keyed by site id, together
 * with a reverse index from each boss template id to its owning site. The static block registers
 * every site and then checks that no two arenas overlap, all before any lookup can run.
 * Registration rejects duplicate site ids, templates unknown to ShinobiNpcTemplateRegistry, and
 * templates claimed by two sites, and any such failure throws during class initialization. Lookups
 * trim and lower-case their input, while keys are stored exactly as they were registered.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.minecraft.util.math.BlockPos;

/** Single authoritative metadata source for isolated persistent boss encounters. */
public final class PersistentBossSiteRegistry {
   /**
    * The static block passes literal strings rather than these constants, so each constant must
    * stay equal to its literal for lookups by constant to succeed.
    */
   public static final String ENHANCED_CLAN = "enhanced_clan";
   public static final String KG_DUST = "kg_dust";
   public static final String KG_LAVA = "kg_lava";
   public static final String KG_ICE = "kg_ice";
   public static final String KG_SCORCH = "kg_scorch";
   public static final String KG_BOIL = "kg_boil";
   public static final String PAIN = "seven_paths_pain";
   public static final String EMS_UCHIHA = "ems_uchiha";
   /**
    * Defaults for every site built through site(). The enhanced clan site also uses all three,
    * while the Pain site keeps both radii but sets its own respawn of 54000 ticks.
    */
   private static final double ACTIVATION_RADIUS = 32.0;
   private static final double ARENA_RADIUS = 64.0;
   private static final int RESPAWN_TICKS = 6000;
   /**
    * Insertion-ordered, so all() and siteIds() list sites in registration order, and
    * validateArenaSeparation walks them in that order.
    */
   private static final Map<String, PersistentBossSiteDefinition> SITES = new LinkedHashMap<>();
   /**
    * Maps a template id to its owning site. register fills it with one entry per template and
    * rejects a second owner.
    */
   private static final Map<String, PersistentBossSiteDefinition> BY_TEMPLATE = new LinkedHashMap<>();

   private PersistentBossSiteRegistry() {
   }

   static {
      // Takes its template list from the template registry and sets the final constructor flag to
      // true directly instead of deriving it as site() does.
      register(
         new PersistentBossSiteDefinition(
            "enhanced_clan",
            "enhanced_clan_world",
            new BlockPos(708, 67, 1328),
            ACTIVATION_RADIUS,
            ARENA_RADIUS,
            RESPAWN_TICKS,
            ShinobiNpcTemplateRegistry.enhancedClanBossIds(),
            true
         )
      );
      // kg_dust passes two templates, so site() sets its final flag to true; the single-template
      // sites below get false.
      register(site("kg_dust", new BlockPos(-5597, 60, -3065), "kg_world_boss_onoki", "kg_world_boss_mu"));
      register(site("kg_lava", new BlockPos(-3701, 48, -3233), "kg_world_boss_roshi"));
      register(site("kg_ice", new BlockPos(2151, 54, -268), "kg_world_boss_haku"));
      register(site("kg_scorch", new BlockPos(2137, 43, 4260), "kg_world_boss_pakura"));
      register(site("kg_boil", new BlockPos(-418, 77, -3042), "kg_world_boss_mei"));
      register(site("ems_uchiha", new BlockPos(-1078, 52, -2312), "ems_uchiha_world_boss"));
      // Pain is built directly with a one-element template list, the flag false, and a 54000-tick
      // respawn, nine times the 6000 default.
      register(
         new PersistentBossSiteDefinition(
            "seven_paths_pain",
            "seven_paths_pain",
            new BlockPos(-3084, 72, -1788),
            ACTIVATION_RADIUS,
            ARENA_RADIUS,
            54000,
            Collections.<String>singletonList("pain_world_body"),
            false
         )
      );
      // Runs after every register call so that all sites are compared; a new site has to be
      // registered above this call.
      validateArenaSeparation();
   }

   public static List<PersistentBossSiteDefinition> all() {
      return Collections.<PersistentBossSiteDefinition>unmodifiableList(new ArrayList<>(SITES.values()));
   }

   public static int size() {
      return SITES.size();
   }

   public static List<String> siteIds() {
      return Collections.<String>unmodifiableList(new ArrayList<>(SITES.keySet()));
   }

   @Nullable
   public static PersistentBossSiteDefinition find(String siteId) {
      // Null gives null. An input of " KG_ICE " is normalized to "kg_ice" and matches, but a key
      // registered in upper case could never be found.
      return siteId == null ? null : SITES.get(siteId.trim().toLowerCase(Locale.ROOT));
   }

   /**
    * Throwing form of find, for callers that require the site to exist; the message shows "null"
    * for a null id.
    */
   public static PersistentBossSiteDefinition get(String siteId) {
      PersistentBossSiteDefinition result = find(siteId);
      if (result == null) {
         throw new IllegalArgumentException("Unknown persistent boss site " + String.valueOf(siteId) + ".");
      } else {
         return result;
      }
   }

   @Nullable
   public static PersistentBossSiteDefinition forTemplate(String templateId) {
      // Normalizes the template id the same way find does, while BY_TEMPLATE keys are stored
      // exactly as registered.
      return templateId == null ? null : BY_TEMPLATE.get(templateId.trim().toLowerCase(Locale.ROOT));
   }

   public static boolean isReservedTemplate(String templateId) {
      return forTemplate(templateId) != null;
   }

   /**
    * Both id arguments are siteId, and the radii and respawn are the defaults. The final flag is
    * true only when more than one template is passed.
    */
   private static PersistentBossSiteDefinition site(String siteId, BlockPos anchor, String... templates) {
      return new PersistentBossSiteDefinition(
         siteId,
         siteId,
         anchor,
         ACTIVATION_RADIUS,
         ARENA_RADIUS,
         RESPAWN_TICKS,
         Arrays.asList(templates),
         templates.length > 1
      );
   }

   /**
    * Checks the site id first, then checks each template in list order against the template
    * registry and against existing owners. A failure partway leaves the earlier entries in the
    * maps, but the exception aborts class initialization.
    */
   private static void register(PersistentBossSiteDefinition site) {
      if (SITES.put(site.getSiteId(), site) != null) {
         throw new IllegalStateException("Duplicate persistent boss site " + site.getSiteId() + ".");
      } else {
         for (String templateId : site.getTemplateIds()) {
            if (ShinobiNpcTemplateRegistry.find(templateId) == null) {
               throw new IllegalStateException(
                  "Persistent boss site " + site.getSiteId() + " references unknown template " + templateId + "."
               );
            }

            if (BY_TEMPLATE.put(templateId, site) != null) {
               throw new IllegalStateException("Persistent boss template belongs to more than one site: " + templateId + ".");
            }
         }
      }
   }

   /**
    * Compares each unordered pair once, using the dx and dz anchor differences. Two default arenas
    * need a squared distance above (64+64)² = 16384, so anchors exactly 128 apart still throw
    * because the check uses <=.
    */
   private static void validateArenaSeparation() {
      List<PersistentBossSiteDefinition> sites = all();

      for (int first = 0; first < sites.size(); first++) {
         for (int second = first + 1; second < sites.size(); second++) {
            PersistentBossSiteDefinition left = sites.get(first);
            PersistentBossSiteDefinition right = sites.get(second);
            double minimum = left.getArenaRadius() + right.getArenaRadius();
            double dx = left.getAnchor().func_177958_n() - right.getAnchor().func_177958_n();
            double dz = left.getAnchor().func_177952_p() - right.getAnchor().func_177952_p();
            if (dx * dx + dz * dz <= minimum * minimum) {
               throw new IllegalStateException("Persistent boss arenas overlap: " + left.getSiteId() + " and " + right.getSiteId() + ".");
            }
         }
      }
   }
}
