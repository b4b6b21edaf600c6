/*
 * Builds one companion entity type for each raid beast when the class loads, by walking the raid
 * registry's entries and wrapping each profile in an Entry. Each entry is stored under the beast
 * id and under its entity type. Callers can look up by beast id, which throws when the id is
 * unknown, or by entity type, which returns null. Each built type creates companion entities bound
 * to the profile it was made from, on both server and client.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.world.World;
import net.minecraftforge.fml.network.FMLPlayMessages;

public final class TailedBeastCompanionRegistry {
   /**
    * Insertion order is kept, so entries() lists companions in the same order the raid registry
    * yields them.
    */
   private static final Map<String, TailedBeastCompanionRegistry.Entry> BY_BEAST = new LinkedHashMap<>();
   /**
    * Keys are compared by reference, so only the exact type instances built here will match.
    */
   private static final Map<EntityType<?>, TailedBeastCompanionRegistry.Entry> BY_TYPE = new IdentityHashMap<>();

   private TailedBeastCompanionRegistry() {
   }

   public static List<TailedBeastCompanionRegistry.Entry> entries() {
      // Copies the values before wrapping them, so the returned list is a fixed snapshot that
      // callers cannot modify.
      return Collections.unmodifiableList(new ArrayList<>(BY_BEAST.values()));
   }

   public static TailedBeastCompanionRegistry.Entry forBeast(String beastId) {
      TailedBeastCompanionRegistry.Entry entry = BY_BEAST.get((Object)beastId);
      // An unknown beast id fails loudly here, while entry(type) returns null for an unknown type.
      if (entry == null) {
         throw new IllegalArgumentException("No companion for beast: " + beastId);
      } else {
         return entry;
      }
   }

   public static TailedBeastCompanionRegistry.Entry entry(EntityType<?> type) {
      return BY_TYPE.get(type);
   }

   // One companion entity type per raid beast, keyed by beast id and by entity type.
   static {
      Iterator iterator = TailedBeastRaidRegistry.entries().iterator();

      while(iterator.hasNext()) {
         TailedBeastRaidRegistry.Entry raid = (TailedBeastRaidRegistry.Entry)iterator.next();
         TailedBeastCompanionRegistry.Entry entry = new TailedBeastCompanionRegistry.Entry(
            raid.profile.beastId() + "_companion", raid.profile
         );
         // A repeated beast id would replace the earlier entry here, but both types would still
         // stay in BY_TYPE.
         BY_BEAST.put(raid.profile.beastId(), entry);
         BY_TYPE.put(entry.type, entry);
      }
   }

   public static final class Entry {
      public final String id;
      public final TailedBeastRaidProfile profile;
      public final EntityType<TailedBeastCompanionEntity> type;

      private Entry(String id, TailedBeastRaidProfile profile) {
         this.id = id;
         this.profile = Objects.requireNonNull(profile);
         // The server factory and the client factory below both pass this entry's profile, so a
         // spawned companion gets the same profile on either side.
         this.type = EntityType.Builder.func_220322_a(
               (entityType, world) -> new TailedBeastCompanionEntity(entityType, world, this.profile), EntityClassification.MISC
            )
            .setCustomClientFactory(this::createClient)
            .func_200706_c()
            .func_220321_a(0.6F, 1.8F)
            .setTrackingRange(192)
            .setUpdateInterval(1)
            .setShouldReceiveVelocityUpdates(true)
            .func_206830_a(id);
         // The registry name uses the same id that the type was built with, in the iceeramen
         // namespace.
         this.type.setRegistryName("iceeramen", id);
      }

      private TailedBeastCompanionEntity createClient(FMLPlayMessages.SpawnEntity packet, World world) {
         // The spawn packet is not read; the type and profile come from this entry.
         return new TailedBeastCompanionEntity(this.type, world, this.profile);
      }
   }
}
