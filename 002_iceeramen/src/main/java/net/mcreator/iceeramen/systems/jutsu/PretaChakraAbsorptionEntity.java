/*
 * Holds the visible state of one Preta absorption session: the owner it follows, a tick window of
 * at most 160 ticks, a random seed and up to 12 short reaction flashes. The server calls
 * configure, then react on hits. Each tick it keeps the entity at the owner's mid-height, drops
 * flashes older than 8 ticks and discards the entity once the owner is gone or the window ends.
 * State reaches clients as one compound snapshot, both in the spawn payload and through a synced
 * data parameter. The client validates it fully in applySnapshot before overwriting anything, and
 * the entity is never written to or kept from a save.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Transient visual for a Preta chakra absorption session; it is never saved.
 */
public final class PretaChakraAbsorptionEntity extends Entity implements IEntityAdditionalSpawnData {
    public static final double BARRIER_RADIUS = 1.3D;
    public static final int REACTION_TICKS = 8;
    public static final int MAX_REACTIONS = 12;
    /**
     * Synced copy of the whole state; clients rebuild their fields from it rather than from
     * separate parameters.
     */
    private static final DataParameter<CompoundNBT> SNAPSHOT = EntityDataManager.func_187226_a(PretaChakraAbsorptionEntity.class,
            DataSerializers.field_192734_n);

    private UUID ownerUuid;
    /**
     * -1 until configured. Clients find the owner by this network id, the server by ownerUuid.
     */
    private int ownerEntityId = -1;
    private long startTick;
    private long endTick;
    private int seed;
    /**
     * Incremented before use, so the first reaction gets sequence 1.
     */
    private int reactionSequence;
    private boolean configured;
    /**
     * Set when the reaction list changes; the server tick sends a new snapshot only then.
     */
    private boolean dirty;
    private final List<Reaction> reactions=new ArrayList<>();
    /**
     * Read-only view over the live list, so callers of getReactions see later changes without
     * copying.
     */
    private final List<Reaction> visibleReactions=Collections.unmodifiableList(reactions);

    /** MCreator / Forge SpawnEntity constructor. */
    public PretaChakraAbsorptionEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        // The packet itself is not read here; readSpawnData fills in the state afterwards.
        this(RinneganJutsuEntities.CHAKRA_ABSORPTION, world);
    }

    public PretaChakraAbsorptionEntity(EntityType<? extends PretaChakraAbsorptionEntity> type, World world) {
        super(type, world);
        this.field_70145_X = true;
        this.func_189654_d(true);
    }

    /** Binds the visual to its owner and active tick window; server side only. */
    public void configure(LivingEntity owner, long start, long end) {
        // Rejects a null owner, an owner in another world, a client-side call and a window that is
        // empty, reversed or longer than 160 ticks. applySnapshot checks the same 160 limit, so
        // the two must change together.
        if(owner == null || owner.field_70170_p != this.field_70170_p || this.field_70170_p.field_72995_K
                || end <= start || end - start > 160L)
            throw new IllegalArgumentException("Preta visual requires a server owner and at most 160 active ticks.");
        this.ownerUuid = owner.func_110124_au();
        this.ownerEntityId = owner.func_145782_y();
        this.startTick=start;
        this.endTick=end;
        this.seed=this.field_70146_Z.nextInt();
        this.configured=true;
        follow(owner);
        sync();
    }

    @Override
    protected void func_70088_a() {
        // Starts as an empty tag, and func_184206_a ignores empty snapshots, so clients do not
        // apply this default.
        this.field_70180_af.func_187214_a(SNAPSHOT,new CompoundNBT());
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // Motion, collision-free movement and no gravity are re-set every tick, so the entity
        // stays pinned to its owner.
        this.func_213317_d(Vector3d.field_186680_a);
        this.field_70145_X=true;
        this.func_189654_d(true);
        LivingEntity owner = getOwnerLiving();
        long now = this.field_70170_p.func_82737_E();
        // Only the server expires the entity: when it is unconfigured, the owner is missing, dead
        // or removed, or the game time has reached endTick. Clients wait for the server's removal.
        if(!this.field_70170_p.field_72995_K &&
                (!this.configured||owner==null||!owner.func_70089_S()||owner.field_70128_L||now>=this.endTick)) {
            this.func_70106_y();
            return;
        }
        if(owner!=null)
            follow(owner);
        // Runs on both sides; e.g. a flash from tick 100 is dropped at tick 108.
        if(this.reactions.removeIf(reaction -> now-reaction.startTick>=REACTION_TICKS))
            this.dirty=true;
        if(!this.field_70170_p.field_72995_K && this.dirty)
            sync();
    }

    private void follow(LivingEntity owner) {
        // Centred at half the owner's height, the same centre react measures hits from.
        this.func_70107_b(owner.func_226277_ct_(),owner.func_226278_cu_()+owner.func_213302_cg()*0.5D,
                owner.func_226281_cx_());
    }

    /** Queues a short reaction flash, keeping at most MAX_REACTIONS. */
    public void react(Vector3d point, boolean area, boolean siphon) {
        // Server only, after configure, and only for finite points within the coordinate bound.
        if(this.field_70170_p.field_72995_K||!this.configured||!finite(point))
            return;
        long now=this.field_70170_p.func_82737_E();
        if(now>=this.endTick)
            return;
        LivingEntity owner = getOwnerLiving();
        if(owner==null)
            return;
        Vector3d absorbedPoint = owner.func_213303_ch().func_72441_c(0.0D,owner.func_213302_cg()*0.5D,0.0D);
        Vector3d delta = point.func_178788_d(absorbedPoint);
        // A siphon point more than 16 blocks from the owner's centre (256 is 16 squared) is
        // ignored.
        if(siphon&&delta.func_189985_c()>256.0D)
            return;
        // A non-siphon hit is projected onto the 1.3-radius barrier and stored relative to the
        // owner's centre; a hit at the exact centre gets (0, 0, 1.3). A siphon keeps its absolute
        // world point.
        Vector3d placed = siphon?point:delta.func_189985_c()<1.0E-8D?new Vector3d(0,0,BARRIER_RADIUS):
                delta.func_72432_b().func_186678_a(BARRIER_RADIUS);
        this.reactions.removeIf(reaction->now-reaction.startTick>=REACTION_TICKS);
        // The list is in insertion order, so index 0 is the oldest flash and the one evicted when
        // 12 are held.
        if(this.reactions.size()>=MAX_REACTIONS)
            this.reactions.remove(0);
        // A siphon is never marked as an area hit.
        this.reactions.add(new Reaction(placed,now,++this.reactionSequence,area&&!siphon,siphon));
        this.dirty=true;
    }

    public LivingEntity getOwnerLiving() {
        // The client looks up by entity id and the server by UUID. Either result is accepted only
        // if it is living, has the stored UUID and is in this world; otherwise null.
        Entity owner = this.field_70170_p.field_72995_K ? this.field_70170_p.func_73045_a(this.ownerEntityId)
                : this.ownerUuid==null?null:((ServerWorld)this.field_70170_p).func_217461_a(this.ownerUuid);
        return owner instanceof LivingEntity&&this.ownerUuid!=null&&this.ownerUuid.equals(owner.func_110124_au())&&
                owner.field_70170_p==this.field_70170_p?(LivingEntity)owner:null;
    }

    public List<Reaction> getReactions() {
        return this.visibleReactions;
    }

    public long getStartTick() {
        return this.startTick;
    }

    public long getEndTick() {
        return this.endTick;
    }

    public int getVisualSeed() {
        return this.seed;
    }

    public boolean isConfigured() {
        return this.configured;
    }

    @Override
    public AxisAlignedBB func_184177_bl() {
        // The box grows by 10.2 around a PainPathEntity owner and by 1.5 otherwise, then stretches
        // to cover the line from the entity to each siphon point so those stay rendered.
        AxisAlignedBB box = this.func_174813_aQ().func_186662_g(this.getOwnerLiving() instanceof PainPathEntity?10.2D:1.5D);
        for(Reaction reaction : this.reactions)
            if(reaction.siphon)
                box = box.func_111270_a(new AxisAlignedBB(this.func_213303_ch(),reaction.origin).func_186662_g(0.2D));
        return box;
    }

    @Override
    public boolean func_70067_L() {
        return false;
    }

    @Override
    protected void func_70037_a(CompoundNBT tag) {
        // Any saved copy that is loaded removes itself at once; together with the false return
        // below, nothing carries over a reload.
        this.func_70106_y();
    }

    @Override
    protected void func_213281_b(CompoundNBT tag) {}

    @Override
    public boolean func_184198_c(CompoundNBT tag) {
        return false;
    }

    @Override
    public IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private void sync() {
        // Publishing the snapshot clears dirty, so the next tick sends nothing unless another
        // change happens.
        this.field_70180_af.func_187227_b(SNAPSHOT,encodeSnapshot());
        this.dirty=false;
    }

    private CompoundNBT encodeSnapshot() {
        CompoundNBT tag = new CompoundNBT();
        // applySnapshot rejects any version other than 1.
        tag.func_74768_a("Version",1);
        if(this.ownerUuid!=null)
            tag.func_186854_a("Owner",this.ownerUuid);
        tag.func_74768_a("OwnerId",this.ownerEntityId);
        tag.func_74772_a("Start",this.startTick);
        tag.func_74772_a("End",this.endTick);
        tag.func_74768_a("Seed",this.seed);
        ListNBT list = new ListNBT();
        for(Reaction reaction : this.reactions) {
            CompoundNBT item = new CompoundNBT();
            item.func_74780_a("X",reaction.origin.field_72450_a);
            item.func_74780_a("Y",reaction.origin.field_72448_b);
            item.func_74780_a("Z",reaction.origin.field_72449_c);
            item.func_74772_a("Tick",reaction.startTick);
            item.func_74768_a("Sequence",reaction.sequence);
            item.func_74757_a("Area",reaction.area);
            item.func_74757_a("Siphon",reaction.siphon);
            list.add(item);
        }
        tag.func_218657_a("Reactions",list);
        return tag;
    }

    private void applySnapshot(CompoundNBT tag) {
        // The header must have version 1, an owner UUID, a non-negative entity id and start, and a
        // window of 1 to 160 ticks; anything else throws.
        if(tag==null||tag.func_74762_e("Version")!=1||!tag.func_186855_b("Owner")||
                tag.func_74762_e("OwnerId")<0||tag.func_74763_f("Start")<0L||
                tag.func_74763_f("End")<=tag.func_74763_f("Start")||
                tag.func_74763_f("End")-tag.func_74763_f("Start")>160L)
            throw new IllegalArgumentException("Invalid Preta absorption visual snapshot.");
        // Fully validate before mutating this entity.
        List<Reaction> decoded = decodeReactions(tag.func_150295_c("Reactions",10),tag.func_74763_f("Start"),
                tag.func_74763_f("End"));
        this.ownerUuid=tag.func_186857_a("Owner");
        this.ownerEntityId=tag.func_74762_e("OwnerId");
        this.startTick=tag.func_74763_f("Start");
        this.endTick=tag.func_74763_f("End");
        this.seed=tag.func_74762_e("Seed");
        // The list is refilled in place so that visibleReactions keeps viewing it.
        this.reactions.clear();
        this.reactions.addAll(decoded);
        this.configured=true;
    }

    static List<Reaction> decodeReactions(ListNBT list,long start,long end) {
        // More than 12 entries are rejected, matching the cap react keeps.
        if(list.size()>MAX_REACTIONS)
            throw new IllegalArgumentException("Too many Preta visual reactions.");
        List<Reaction> result = new ArrayList<>();
        for(int i=0;i<list.size();i++) {
            CompoundNBT item=list.func_150305_b(i);
            Vector3d point = new Vector3d(item.func_74769_h("X"),item.func_74769_h("Y"),item.func_74769_h("Z"));
            boolean siphon=item.func_74767_n("Siphon");
            long tick=item.func_74763_f("Tick");
            // A non-siphon offset must lie within radius 2 (squared length 4), which allows the
            // 1.3 barrier. Every tick must fall in [start, end).
            if(!finite(point)||(!siphon&&point.func_189985_c()>4.0D)||tick<start||tick>=end)
                throw new IllegalArgumentException("Invalid Preta visual reaction.");
            result.add(new Reaction(point,tick,item.func_74762_e("Sequence"),item.func_74767_n("Area")&&!siphon,siphon));
        }
        return result;
    }

    private static boolean finite(Vector3d point) {
        // Each axis must be finite and within 30,000,000 in magnitude.
        return point!=null&&Double.isFinite(point.field_72450_a)&&Double.isFinite(point.field_72448_b)&&
                Double.isFinite(point.field_72449_c)&&Math.abs(point.field_72450_a)<=30_000_000D&&
                Math.abs(point.field_72448_b)<=30_000_000D&&Math.abs(point.field_72449_c)<=30_000_000D;
    }

    @Override
    public void func_184206_a(DataParameter<?> key) {
        super.func_184206_a(key);
        // Client side only: a non-empty snapshot update replaces the state, and an invalid one
        // throws from applySnapshot.
        if(this.field_70170_p!=null&&this.field_70170_p.field_72995_K &&
                SNAPSHOT.equals(key)&&!this.field_70180_af.func_187225_a(SNAPSHOT).isEmpty())
            applySnapshot(this.field_70180_af.func_187225_a(SNAPSHOT));
    }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        // The spawn payload is the same snapshot that the synced parameter carries.
        buffer.func_150786_a(encodeSnapshot());
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        // The payload must hold exactly one compound, with nothing before or after it.
        StrictPacketValidator.requirePayload(buffer,"Preta absorption visual spawn");
        applySnapshot(buffer.func_150793_b());
        StrictPacketValidator.requireNoTrailingBytes(buffer,"Preta absorption visual spawn");
    }

    /**
     * An immutable flash record. origin is relative to the owner's centre for barrier hits and an
     * absolute world point for siphons.
     */
    public static final class Reaction {
        public final Vector3d origin;
        public final long startTick;
        public final int sequence;
        public final boolean area;
        public final boolean siphon;

        Reaction(Vector3d origin,long startTick,int sequence,boolean area,boolean siphon) {
            this.origin=origin;
            this.startTick=startTick;
            this.sequence=sequence;
            this.area=area;
            this.siphon=siphon;
        }
    }
}
