/*
 * A short-lived combat clone bound to one server player. configure stores the owner's UUID in
 * synced data, sets the name, health, speed and lifetime, and mirrors the owner's equipment. On
 * each server tick the living-update override checks the owner and the owner's pup link, and calls
 * poof when any check fails. poof runs its side effects at most once before removal. Strikes are
 * delegated to InuzukaPartnerCombat using the reach and timing values defined here.
 */
package net.mcreator.iceeramen.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.AkamaruPupEntity;
import net.mcreator.iceeramen.systems.jutsu.InuzukaClanEntities;
import net.mcreator.iceeramen.systems.jutsu.InuzukaClanJutsu;
import net.mcreator.iceeramen.systems.jutsu.InuzukaPartner;
import net.mcreator.iceeramen.systems.jutsu.InuzukaPartnerCombat;
import net.mcreator.iceeramen.systems.jutsu.InuzukaStoryVisuals;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.goal.SwimGoal;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraftforge.fml.network.FMLPlayMessages;

public class InuzukaBeastCloneEntity extends CreatureEntity implements InuzukaPartner {
   /**
    * The owner UUID is held as a string in synced entity data and registered as empty in
    * func_70088_a; an empty string means there is no owner.
    */
   private static final DataParameter<String> OWNER = EntityDataManager.func_187226_a(InuzukaBeastCloneEntity.class, DataSerializers.field_187194_d);
   /**
    * Counted in ticks against field_70173_aa; stays 600 until configure replaces it.
    */
   private int lifetime = 600;
   /**
    * Set once by poof, after which the tick and damage handlers stop acting.
    */
   private boolean finished;

   /**
    * The packet's contents are ignored; the type is always BEAST_HUMAN_CLONE.
    */
   public InuzukaBeastCloneEntity(FMLPlayMessages.SpawnEntity packet, World world){ this(InuzukaClanEntities.BEAST_HUMAN_CLONE, world); }

   public InuzukaBeastCloneEntity(EntityType<? extends InuzukaBeastCloneEntity> type, World world){
      super(type, world);
      this.field_70728_aV = 0;
      this.field_70138_W = 1.0F;
      // Every equipment slot's float is zeroed here, and copyOwnerEquipment zeroes it again after
      // each copy.
      for(EquipmentSlotType slot : EquipmentSlotType.values()) this.func_184642_a(slot, 0.0F);
   }

   @Override protected void func_70088_a() { super.func_70088_a(); this.field_70180_af.func_187214_a(OWNER, ""); }
   @Override protected void func_184651_r() { this.field_70714_bg.func_75776_a(0, new SwimGoal(this)); this.field_70714_bg.func_75776_a(1, InuzukaPartnerCombat.fightGoal(this, 1.2D)); }

   /**
    * Must run on the server before the clone acts; without it there is no owner and the first
    * server tick removes the clone.
    */
   public void configure(ServerPlayerEntity owner, int lifetimeTicks){
      if(owner == null) throw new IllegalArgumentException("A Beast Human Clone needs a server player owner.");
      this.field_70180_af.func_187227_b(OWNER, owner.func_110124_au().toString());
      this.func_200203_b(new StringTextComponent("Akamaru"));
      this.func_174805_g(false);
      float health = InuzukaClanJutsu.beastCloneHealth();
      this.func_110148_a(Attributes.field_233818_a_).func_111128_a(health); this.func_110148_a(Attributes.field_233821_d_).func_111128_a(0.33D); this.func_70606_j(health);
      // Clamped so zero or negative input still gives a positive lifetime, e.g. configure(owner,
      // -5) sets 1 and the clone goes once its age reaches 1.
      this.lifetime = Math.max(1, lifetimeTicks);
      this.copyOwnerEquipment(owner);
   }

   /**
    * A malformed string yields null instead of throwing, so callers treat it the same as having no
    * owner.
    */
   @Override @Nullable public UUID getOwnerId(){ String raw = this.field_70180_af.func_187225_a(OWNER); if(raw == null || raw.isEmpty()) return null; try{ return UUID.fromString(raw);}catch(IllegalArgumentException invalid){ return null; } }
   @Override @Nullable public PlayerEntity getOwnerPlayer(){ UUID id = this.getOwnerId(); return id == null || this.field_70170_p == null ? null : this.field_70170_p.func_217371_b(id); }

   @Override public void func_70636_d(){
      // Only the server runs the checks below; a finished clone still gets the base update but
      // nothing more.
      this.func_82168_bl(); super.func_70636_d(); if(this.field_70170_p.field_72995_K || this.finished) return;
      // The pup is looked up only for a server-player owner. Distance is compared squared: an
      // owner 100 blocks away gives 10000, which is above 96*96 = 9216, so the clone poofs.
      PlayerEntity found=this.getOwnerPlayer(); ServerPlayerEntity owner=found instanceof ServerPlayerEntity?(ServerPlayerEntity)found:null; AkamaruPupEntity pup=owner==null?null:AkamaruPupEntity.partnerOf(owner);
      // The clone vanishes once its owner or pup link is lost, it strays too far, or its time runs out.
      if(owner==null || !owner.func_70089_S() || owner.field_70170_p!=this.field_70170_p || owner.func_175149_v() || this.func_70068_e(owner)>96.0D*96.0D || pup==null || !pup.isCloneBody(this) || this.field_70173_aa>=this.lifetime){ this.poof(); return; }
      // Recopies at ages 0, 10, 20 and so on, so gear changes show up within ten ticks.
      if(this.field_70173_aa % 10 == 0) this.copyOwnerEquipment(owner);
   }

   public void poof(){
      // The flag is set before the side effects, so a later call from death or the tick handler
      // returns at once.
      if(this.finished) return; this.finished=true;
      // onCloneGone gets the owner id, possibly null, and the position taken before removal.
      if(!this.field_70170_p.field_72995_K){ InuzukaStoryVisuals.cloneSmoke(this,true); AkamaruPupEntity.onCloneGone(this.getOwnerId(),this.func_213303_ch()); }
      this.func_70106_y();
   }

   @Override public double partnerReach(){ return 2.2D; }
   @Override public int partnerStrikeTicks(){ return 18; }

   @Override public boolean partnerStrike(LivingEntity target){
      PlayerEntity owner=this.getOwnerPlayer(); if(!(owner instanceof ServerPlayerEntity)) return false;
      // Needs a server-player owner. Damage is fixed at 7 and tagged with this clone's source key.
      this.func_184609_a(Hand.MAIN_HAND); boolean hit=InuzukaPartnerCombat.strike(this,(ServerPlayerEntity)owner,target,7.0F,"inuzuka_clan_beast_human_clone");
      // The sound plays only on a hit, with pitch between 1.0 and 1.1.
      if(hit) this.field_70170_p.func_184148_a(null,this.func_226277_ct_(),this.func_226278_cu_()+1.0D,this.func_226281_cx_(),SoundEvents.field_187727_dV,SoundCategory.PLAYERS,0.7F,1.0F+this.field_70146_Z.nextFloat()*0.1F);
      return hit;
   }

   /**
    * Damage is refused on the client, after poof, when it comes from the owner, or when it is
    * blocked by village PvP protection. DamageSource.field_76380_i skips base damage and poofs,
    * returning true.
    */
   @Override public boolean func_70097_a(DamageSource source,float amount){ if(this.field_70170_p.field_72995_K || this.finished) return false; if(InuzukaPartnerCombat.isFromOwner(this,this.getOwnerId(),source) || ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(source,this)) return false; if(source==DamageSource.field_76380_i){ this.poof(); return true; } return super.func_70097_a(source,amount); }
   /**
    * Death on the server always ends in poof, so the pup is notified.
    */
   @Override public void func_70645_a(DamageSource cause){ super.func_70645_a(cause); if(!this.field_70170_p.field_72995_K) this.poof(); }
   /**
    * Returns the amount unchanged; func_70655_b below does the same.
    */
   @Override protected float func_70672_c(DamageSource source,float damage){ return damage; }
   @Override protected float func_70655_b(DamageSource source,float damage){ return damage; }
   @Override protected void func_82167_n(Entity entity){}
   @Override public boolean func_213397_c(double distanceToClosestPlayer){ return false; }
   @Override protected boolean func_146066_aG(){ return false; }
   @Override public boolean func_184222_aU(){ return true; }
   // Clones are never saved; one loaded from disk removes itself.
   @Override public boolean func_184198_c(CompoundNBT compound){ return false; }
   @Override public boolean func_70039_c(CompoundNBT compound){ return false; }
   @Override public void func_70037_a(CompoundNBT compound){ super.func_70037_a(compound); this.func_70106_y(); }

   /**
    * A slot is replaced only when ItemStack.func_77989_b reports the stacks differ. An empty owner
    * slot becomes the shared empty stack; otherwise the clone stores func_77946_l's result, not
    * the owner's own stack.
    */
   private void copyOwnerEquipment(ServerPlayerEntity owner){ for(EquipmentSlotType slot : EquipmentSlotType.values()){ ItemStack stack=owner.func_184582_a(slot), current=this.func_184582_a(slot); if(!ItemStack.func_77989_b(stack,current)) this.func_184201_a(slot, stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l()); this.func_184642_a(slot,0.0F); } }
}
