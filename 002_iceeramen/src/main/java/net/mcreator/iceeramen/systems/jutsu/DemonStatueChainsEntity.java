/*
 * On the server, a chain entity holds enemies captured with full stuns under its controlKey and
 * drags them each tick toward a ring around its owner. It deals damage on ages OuterPathRules
 * marks, and at age 35 drains each still-held target and starts a new hold. Owner id, owner UUID,
 * start tick and target ids share one synchronised tag so clients can resolve and draw them, while
 * client ticking goes to a callback installed through setClientTick. Targets that stop being
 * enemies or lose the stun are released one by one. Removal releases the rest and happens when the
 * window finishes, the owner turns ineligible or changes world, or no target remains.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class DemonStatueChainsEntity extends Entity {
   /**
    * Defaults to a no-op until a client-side callback is installed.
    */
   private static Consumer<DemonStatueChainsEntity> clientTick = cast -> {
   };

   public static void setClientTick(Consumer<DemonStatueChainsEntity> callback) {
      clientTick = callback;
   }

   /**
    * One tag carries everything clients need; it has to be replaced, not mutated, to be resent.
    */
   private static final DataParameter<CompoundNBT> STATE = EntityDataManager.func_187226_a(DemonStatueChainsEntity.class, DataSerializers.field_192734_n);
   private LivingEntity owner;
   private final List<LivingEntity> targets = new ArrayList<>();
   private boolean ended;
   private final OuterPathRules.ChainWindow window = new OuterPathRules.ChainWindow();
   /**
    * Starts at Long.MIN_VALUE so the first server tick always runs.
    */
   private long lastTick = Long.MIN_VALUE;

   public DemonStatueChainsEntity(EntityType<? extends DemonStatueChainsEntity> type, World world) {
      super(type, world);
      // Gravity is disabled; the entity is moved onto the owner each tick instead.
      this.func_189654_d(true);
   }

   public DemonStatueChainsEntity(FMLPlayMessages.SpawnEntity packet, World world) {
      this(OuterPathEntities.CHAINS, world);
   }

   protected void func_70088_a() {
      this.field_70180_af.func_187214_a(STATE, new CompoundNBT());
   }

   public String controlKey() {
      // Built from this entity's UUID, so stuns from two chain casts by the same owner stay apart.
      return "demon_statue_chains_" + this.func_110124_au();
   }

   /**
    * Keeps and marks captive only the targets the full stun accepts; returns false when none were,
    * after still writing the start state and moving onto the owner.
    */
   boolean initialize(LivingEntity owner, List<LivingEntity> selected) {
      this.owner = owner;

      for (LivingEntity target : selected) {
         if (CombatControlStatusSystem.tryFullStunFrom(owner, target, 76, target.func_213303_ch(), this.controlKey())) {
            this.targets.add(target);
            OuterPathJutsu.captive(target, this);
         }
      }

      CompoundNBT state = new CompoundNBT();
      state.func_74768_a("owner", owner.func_145782_y());
      state.func_186854_a("ownerUuid", owner.func_110124_au());
      state.func_74772_a("start", this.field_70170_p.func_82737_E());
      this.field_70180_af.func_187227_b(STATE, state);
      this.syncTargets();
      this.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
      return !this.targets.isEmpty();
   }

   private void syncTargets() {
      // The tag is copied first because setting back the same mutated instance would compare equal
      // to the stored value and not be resent.
      CompoundNBT state = this.field_70180_af.func_187225_a(STATE).func_74737_b();
      state.func_74783_a("targets", this.targets.stream().mapToInt(Entity::func_145782_y).toArray());

      // UUIDs sit under target0, target1 and so on beside the id array, letting clients reject a
      // recycled network id.
      for (int i = 0; i < this.targets.size(); i++) {
         state.func_186854_a("target" + i, this.targets.get(i).func_110124_au());
      }

      this.field_70180_af.func_187227_b(STATE, state);
   }

   public Entity ownerEntity() {
      // Resolves the owner by network id and returns it only if its UUID matches the stored one,
      // else null.
      Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(STATE).func_74762_e("owner"));
      return entity != null
            && this.field_70180_af.func_187225_a(STATE).func_186855_b("ownerUuid")
            && entity.func_110124_au().equals(this.field_70180_af.func_187225_a(STATE).func_186857_a("ownerUuid"))
         ? entity
         : null;
   }

   public List<Entity> renderTargets() {
      List<Entity> result = new ArrayList<>();
      CompoundNBT state = this.field_70180_af.func_187225_a(STATE);
      int[] ids = state.func_74759_k("targets");

      // Only the first six ids are resolved; an id whose entity is missing or whose UUID differs
      // is skipped.
      for (int i = 0; i < Math.min(6, ids.length); i++) {
         Entity entity = this.field_70170_p.func_73045_a(ids[i]);
         if (entity != null && state.func_186855_b("target" + i) && entity.func_110124_au().equals(state.func_186857_a("target" + i))) {
            result.add(entity);
         }
      }

      return result;
   }

   public int age() {
      // Ticks since the stored start, never negative.
      return (int)Math.max(0L, this.field_70170_p.func_82737_E() - this.field_70180_af.func_187225_a(STATE).func_74763_f("start"));
   }

   boolean ownsCaptive(Entity target) {
      return !this.ended && this.targets.contains(target);
   }

   boolean contains(Entity target) {
      // Needs both that this chain still holds the target and that the stun under this key is
      // still in force.
      return this.ownsCaptive(target) && CombatControlStatusSystem.isFullyStunnedFrom(this.owner, target, this.controlKey());
   }

   @Override
   public void func_70071_h_() {
      super.func_70071_h_();
      if (this.field_70170_p.field_72995_K) {
         clientTick.accept(this);
      } else {
         if (!this.ended && this.owner != null && OuterPathJutsu.eligible(this.owner, "rinnegan_demon_statue_chains") && this.owner.field_70170_p == this.field_70170_p) {
            // Stops the body from running twice in one game tick.
            if (this.lastTick == this.field_70170_p.func_82737_E()) {
               return;
            }

            this.lastTick = this.field_70170_p.func_82737_E();
            int age = this.age();
            if (this.window.finished(age)) {
               this.func_70106_y();
               return;
            }

            boolean pulse = this.window.pulse(age);
            boolean changed = false;
            Iterator<LivingEntity> iterator = this.targets.iterator();

            while (iterator.hasNext()) {
               LivingEntity target = iterator.next();
               if (OuterPathJutsu.enemy(this.owner, target)
                  && CombatControlStatusSystem.isFullyStunnedFrom(this.owner, target, this.controlKey())) {
                  if (pulse) {
                     // Targets are pulled onto a ring around the owner, spaced by 60 degrees.
                     int index = this.targets.indexOf(target);
                     // The index comes from the current list, so after a release the remaining
                     // targets shift into the freed slots.
                     double angle = Math.toRadians(this.owner.field_70177_z) + index * Math.PI / 3.0;
                     // The ring has a 2-block radius at the owner's height.
                     Vector3d destination = this.owner.func_213303_ch().func_72441_c(-Math.sin(angle) * 2.0, 0.0, Math.cos(angle) * 2.0);
                     // Each pulse covers 1/(36 - age) of the remaining gap: at age 20 a sixteenth,
                     // at age 35 all of it.
                     Vector3d delta = destination.func_178788_d(target.func_213303_ch()).func_186678_a(1.0 / (double)(36 - age));
                     CombatControlStatusSystem.moveFullStunAnchorTowardFrom(this.owner, target, target.func_213303_ch().func_178787_e(delta), this.controlKey());
                     if (OuterPathRules.chainDamagePulse(age)) {
                        OuterPathJutsu.hit(this.owner, null, target, "rinnegan_demon_statue_chains", 1.0F);
                     }

                     // Only live targets still held under this key are drained and given a new
                     // hold at their current spot.
                     if (age == 35 && target.func_70089_S() && this.contains(target)) {
                        OuterPathJutsu.drain(this.owner, target, "rinnegan_demon_statue_chains", 0.1, true);
                        CombatControlStatusSystem.beginFullStunHoldFrom(this.owner, target, 41, target.func_213303_ch(), this.controlKey());
                     }
                  }
               } else {
                  // Removal goes through the iterator so the loop continues; the synced list is
                  // rewritten once afterwards.
                  this.finishCapture(target);
                  iterator.remove();
                  changed = true;
               }
            }

            if (changed) {
               this.syncTargets();
            }

            if (!this.targets.isEmpty()) {
               this.func_70107_b(this.owner.func_226277_ct_(), this.owner.func_226278_cu_(), this.owner.func_226281_cx_());
            } else {
               this.func_70106_y();
            }
         } else {
            this.func_70106_y();
         }
      }
   }

   private void finishCapture(LivingEntity target) {
      try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enter(null)) {
         if (this.owner != null) {
            // Clearing by owner UUID and this key lifts only this chain's stun.
            CombatControlStatusSystem.clearFullStunFrom(this.owner.func_110124_au(), target, this.controlKey());
         }

         OuterPathJutsu.releaseCaptive(target, this);
         CombatControlBurstSystem.releaseDeferredAfterKingOfHell(target);
      }
   }

   public void func_70106_y() {
      // ended makes the release run once; clients and repeat calls go straight to the base
      // removal.
      if (!this.field_70170_p.field_72995_K && !this.ended) {
         this.ended = true;
         this.window.end();

         for (LivingEntity target : this.targets) {
            this.finishCapture(target);
         }

         this.targets.clear();
         OuterPathJutsu.forget(this);
      }

      super.func_70106_y();
   }

   public AxisAlignedBB func_184177_bl() {
      // The render box grows by 32 blocks each way.
      return this.func_174813_aQ().func_186662_g(32.0);
   }

   public boolean func_70112_a(double distanceSquared) {
      // Rendering is allowed up to 128 blocks away, since 16384 is 128 squared.
      return distanceSquared < 16384.0;
   }

   /**
    * Nothing is saved, so any reloaded chain has no owner and removes itself on its first server
    * tick.
    */
   protected void func_70037_a(CompoundNBT nbt) {
   }

   protected void func_213281_b(CompoundNBT nbt) {
   }

   public IPacket<?> func_213297_N() {
      return NetworkHooks.getEntitySpawningPacket(this);
   }
}
