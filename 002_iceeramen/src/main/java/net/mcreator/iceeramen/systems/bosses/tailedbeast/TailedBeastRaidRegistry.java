/*
 * Builds one EntityType for each tailed beast raid boss when the class loads, and indexes each
 * Entry both by string id and by its type. A lookup by id or by type yields the profile that every
 * entity created from that type receives. entries lists the bosses in registration order.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.fml.network.FMLPlayMessages;

public final class TailedBeastRaidRegistry {
   /**
    * Keyed by identity, since each Entry builds its own EntityType instance.
    */
   private static final Map<EntityType<?>, Entry> BY_TYPE = new IdentityHashMap();
   /**
    * Insertion order here is the order entries() returns.
    */
   private static final Map<String, Entry> BY_ID = new LinkedHashMap();

   private TailedBeastRaidRegistry() {
   }

   /**
    * A repeated beastId replaces the id mapping but leaves the earlier type in BY_TYPE.
    */
   private static void add(String beastId, TailedBeastRaidProfile profile, int primary, int secondary) {
      Entry entry = new Entry(beastId, profile, primary, secondary);
      BY_ID.put(beastId, entry);
      BY_TYPE.put(entry.type, entry);
   }

   public static List<Entry> entries() {
      // Returns a read-only copy, so later changes to the map do not show through.
      return Collections.unmodifiableList(new ArrayList(BY_ID.values()));
   }

   public static Entry require(String beastId) {
      Entry entry = BY_ID.get(beastId);
      if (entry == null) {
         throw new IllegalArgumentException("Unknown raid entity: " + beastId);
      } else {
         return entry;
      }
   }

   /**
    * Unlike entry, which returns null for an unknown type, this throws.
    */
   public static TailedBeastRaidProfile profile(EntityType<?> type) {
      Entry entry = BY_TYPE.get(type);
      if (entry == null) {
         throw new IllegalArgumentException("Unregistered raid entity type: " + type);
      } else {
         return entry.profile;
      }
   }

   public static Entry entry(EntityType<?> type) {
      return BY_TYPE.get(type);
   }

   static {
      // Both maps are declared above this block, so they are initialized before add runs.
      add("shukaku_boss", ShukakuRaidProfile.INSTANCE, 12952933, 3161449);
      add("matatabi_boss", MatatabiRaidProfile.INSTANCE, 3379163, 1515841);
      add("isobu_boss", IsobuRaidProfile.INSTANCE, 8885130, 6831177);
      add("son_goku_boss", SonGokuRaidProfile.INSTANCE, 11354929, 14532200);
      add("kokuo_boss", KokuoRaidProfile.INSTANCE, 15526367, 10911076);
      add("saiken_boss", SaikenRaidProfile.INSTANCE, 14149571, 7834723);
      add("chomei_boss", ChomeiRaidProfile.INSTANCE, 5341558, 15053404);
      add("gyuki_boss", GyukiRaidProfile.INSTANCE, 12161394, 6700882);
      add("kurama_raid_boss", KuramaRaidProfile.INSTANCE, 13662258, 4598047);
   }

   public static final class Entry {
      public final String id;
      public final TailedBeastRaidProfile profile;
      public final EntityType<TailedBeastRaidEntity> type;
      public final ResourceLocation eggId;
      public final int primaryColor;
      public final int secondaryColor;

      private Entry(String id, TailedBeastRaidProfile profile, int primaryColor, int secondaryColor) {
         this.id = id;
         // profile is stored before the builder lambdas are made, and they read it each time an
         // entity is created.
         this.profile = Objects.requireNonNull(profile);
         this.primaryColor = primaryColor;
         this.secondaryColor = secondaryColor;
         this.eggId = new ResourceLocation("iceeramen", id + "_spawn_egg");
         // Both the server factory and the custom client factory build the entity with this
         // entry's profile. The type is tracked at range 192 with update interval 1 and with
         // velocity updates.
         this.type = EntityType.Builder.func_220322_a((EntityType<TailedBeastRaidEntity> entityType, World level) -> {
            return new TailedBeastRaidEntity(entityType, level, this.profile);
         }, EntityClassification.MONSTER).setCustomClientFactory(this::createClient).func_220321_a(0.6F, 1.8F).setTrackingRange(192).setUpdateInterval(1).setShouldReceiveVelocityUpdates(true).func_206830_a(id);
         // The registry name uses the iceeramen namespace and the same id as the builder.
         this.type.setRegistryName("iceeramen", id);
      }

      private TailedBeastRaidEntity createClient(FMLPlayMessages.SpawnEntity packet, World world) {
         return new TailedBeastRaidEntity(this.type, world, this.profile);
      }
   }
}
