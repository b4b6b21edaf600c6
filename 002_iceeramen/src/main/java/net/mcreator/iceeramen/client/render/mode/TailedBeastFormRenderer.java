/*
 * Stands in for the player model, and for the first-person hands, with a geo-model beast body for
 * any player whose client form state calls for it, cancelling the normal draw. render picks the
 * visible stage and tail count, then chooses a clip through animation and blends bone poses
 * through samplePoses. It stores the result in the state's fullTransition so a later stage-four
 * handoff can reuse it. It then draws the body and bone layers and cross-fades them with the plain
 * player body and cloak layer. Models are cached by name in a static map, and cloakFadePass is set
 * only while renderCloakFade draws the cloak layer.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoBonePose;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastBodySystem;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastRig;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Replaces the player and first-person hand rendering with the tailed-beast form. */
public final class TailedBeastFormRenderer { private static final Map<String,GeoModelAsset> MODELS = new LinkedHashMap<>(); private static boolean cloakFadePass;
private TailedBeastFormRenderer(){}
/** True while the fading cloak layer is being drawn beneath the form.*/
public static boolean isCloakFadePass(){return cloakFadePass;}
/**
 * True when state exists and the final player check passes, and either the current stage is 2 or
 * more or the previous stage was 2 or more and under 10 ticks have passed since transitionTick.
 * This keeps a shrinking beast drawn while it fades back to the cloak; for example, previous stage
 * 3, transitionTick 100 and now 107.5 gives 7.5, so it still replaces.
 */
public static boolean replaces(AbstractClientPlayerEntity player){TailedBeastFormClientState.State state=TailedBeastFormClientState.get(player);return state!=null&&(state.form.stage>=2||(state.previous.stage>=2&&TailedBeastFormClock.now(player,0f)-state.transitionTick<10.0))&&!player.func_175149_v();}
/**
 * Runs at highest priority, draws the form, and then cancels the event, so the normal player
 * renderer never draws this player.
 */
@SubscribeEvent(priority=EventPriority.HIGHEST) public static void player(RenderPlayerEvent.Pre event){if(!(event.getPlayer() instanceof AbstractClientPlayerEntity)) return;AbstractClientPlayerEntity player=(AbstractClientPlayerEntity)event.getPlayer();if(!replaces(player))return;render(player,event.getPartialRenderTick(),event.getMatrixStack(),event.getBuffers(),event.getLight());event.setCanceled(true);}
/**
 * Applies the same replacement to players that reach the generic living render event.
 */
@SubscribeEvent(priority=EventPriority.HIGHEST) public static void living(RenderLivingEvent.Pre<?,?> event){if(!(event.getEntity() instanceof AbstractClientPlayerEntity)) return;AbstractClientPlayerEntity player=(AbstractClientPlayerEntity)event.getEntity();if(!replaces(player))return;render(player,event.getPartialRenderTick(),event.getMatrixStack(),event.getBuffers(),event.getLight());event.setCanceled(true);}
/**
 * Hides the local player's first-person hands whenever the form replaces them; nothing is drawn in
 * their place here.
 */
@SubscribeEvent(priority=EventPriority.HIGHEST) public static void hand(RenderHandEvent event){if(replaces(Minecraft.func_71410_x().field_71439_g)) event.setCanceled(true);}
/**
 * The cache key is base plus "_" plus material, so each name is built only on its first request.
 * Bases starting with "tailed_beast_form_" load a static model; all others also load the animation
 * file named after the base, which every material of that base shares.
 */
public static GeoModelAsset model(String base,String material){String name=base+"_"+material;return MODELS.computeIfAbsent(name,key->base.startsWith("tailed_beast_form_")?GeoModelAsset.staticModel(new ResourceLocation("iceeramen","geo/tailed_beast/"+name+".geo.json"),"geometry."+name):GeoModelAsset.animatedModel(new ResourceLocation("iceeramen","geo/tailed_beast/"+name+".geo.json"),"geometry."+name,new ResourceLocation("iceeramen","animations/tailed_beast/"+base+".animation.json")));}
/**
 * Stage 4 defers to the full rig's base name and stage 2 uses the single stage-two model. Any
 * other stage uses the bone-stage model numbered by the beast's tail count; for example, a
 * nine-tailed beast gives "bone_stage_tailed_beast_9".
 */
public static String base(int stage,String beastId){if(stage==4)return FullTailedBeastRig.of(beastId).base();return stage==2?"stage_two_tailed_beast":"bone_stage_tailed_beast_"+TailedBeastDefinitionRegistry.require(beastId).getTailNumber();}

/**
 * Draws nothing if the state is missing, if the first player check holds, or if the first-person
 * owner is skipped. Stage 4 never draws this body: the terminal renderer handles action 4 or a
 * failed player check, and otherwise only the outgoing bone body draws, and only while no full
 * body exists yet.
 */
public static void render(AbstractClientPlayerEntity player,float partial,MatrixStack stack,IRenderTypeBuffer buffers,int light){TailedBeastFormClientState.State state=TailedBeastFormClientState.get(player);if(state==null||player.func_82150_aj()||TailedBeastCloakRenderer.shouldSkipFirstPersonOwner(player))return;double now=TailedBeastFormClock.now(player,partial);if(state.form.stage==4){if(state.action==4||!player.func_70089_S())FullTailedBeastBodyRenderer.terminal(player,state,partial,stack,buffers,light);else if(FullTailedBeastBodySystem.body(player)==null)renderOutgoingBone(player,state,partial,now,stack,buffers,light);return;}
// Ticks since the transition are scaled over 10 and smoothstepped. For example, 2.5 ticks gives
// 0.25, then 0.0625 × 2.5 = 0.15625; 5 ticks gives 0.5.
float transition=MathHelper.func_76131_a((float)(now-state.transitionTick)/10.0f,0f,1f);transition=transition*transition*(3f-2f*transition);
// Stage 1 means returning to the cloak, so the previous stage's model and tail count stay on
// screen while they fade out. The animation is already folded into composed local poses, so
// playback stays a static pose.
boolean returningToCloak=state.form.stage==1;int visibleStage=returningToCloak?state.previous.stage:state.form.stage;int visibleTails=returningToCloak?state.previous.tails:state.form.tails;String base=base(visibleStage,state.beastId);Animation animation=animation(player,state,now);GeoAnimationPlayback playback=GeoAnimationPlayback.staticPose();Map<String,GeoBonePose> composed=samplePoses(state,base,animation,now);GeoRenderOptions options=tailOptions(visibleTails).withLocalBonePoses(composed);float yaw=facingYaw(player,partial);
// Only stages 2 and 3 are kept, giving begin a fresh snapshot to hand off when stage 4 starts.
state.fullTransition.remember(base,visibleStage,visibleTails,composed,yaw,now);
// Returning to the cloak fades from 1 to 0, and arriving from the cloak (stage 1) or the full form
// (stage 4) fades in with transition. Any other previous stage, for example 2 to 3, is fully
// opaque. The push is paired with the pop in finally so a failed draw cannot leave the matrix
// stack unbalanced.
float formAlpha=returningToCloak?1f-transition:(state.previous.stage!=1&&state.previous.stage!=4?1f:transition);float remainingChakra=UzumakiChainsSealingVisuals.remainingChakra(player,partial);float alpha=formAlpha*remainingChakra;stack.func_227860_a_();try{stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-yaw));stack.func_227862_a_(1f,-1f,-1f);stack.func_227861_a_(0.0,-1.5,0.0);
// While chakra is draining, the player body shows through with the complementary share; for
// example, remaining 0.25 and formAlpha 1 draws the beast at 0.25 and the player at 0.75.
if(remainingChakra<1f)renderPlayerBody(player,partial,stack,buffers,light,formAlpha*(1f-remainingChakra));
// The cloak fade draws only within the 10-tick window of a move into or out of the cloak, and only
// while the player check passes. Its alpha mirrors formAlpha, so the cloak fades out as the beast
// fades in. The texture frame comes from the ticks since activation, written as two zero-padded
// digits.
if((state.previous.stage==1||returningToCloak)&&transition<1f&&player.func_70089_S())renderCloakFade(player,partial,stack,buffers,light,returningToCloak?transition:(1f-transition));int frame=TailedBeastAnimationTiming.textureFrame(now-state.activationTick);ResourceLocation texture=new ResourceLocation("iceeramen",String.format(Locale.ROOT,"textures/entities/tailed_beast/chakra_%02d.png",frame));GeoRenderSnapshot body=GeoModelRenderer.INSTANCE.sample(model(base,"body"),playback,options);
// The chakra body uses a fixed light value rather than the supplied world light.
body.render(stack,buffers.getBuffer(RenderType.func_228644_e_(texture)),15728880,OverlayTexture.field_229196_a_,1f,1f,1f,alpha);
// Only stage 3 adds the bone layer, sampled with the same options so it follows the body's poses,
// and lit with world light.
if(visibleStage==3){ResourceLocation bone=new ResourceLocation("iceeramen","textures/entities/tailed_beast/"+base+"_bone.png");GeoModelRenderer.INSTANCE.sample(model(base,"bone"),playback,options).render(stack,buffers.getBuffer(RenderType.func_228644_e_(bone)),light,OverlayTexture.field_229196_a_,1f,1f,1f,alpha);}
// The bomb charge is drawn only at full chakra and reuses the already sampled body snapshot.
if(remainingChakra==1f)PlayerTailedBeastBombCharge.render(player,state,base,now,body,stack,buffers);
}finally{stack.func_227865_b_();}
}
/**
 * Tails above the visible count have their whole subtree hidden, and shown tails fan evenly
 * between -65 and 65 degrees of yaw. For example, 3 tails give -65, 0 and 65. A single tail gets
 * 0, which also avoids dividing by zero, and a count of 0 hides all nine.
 */
private static GeoRenderOptions tailOptions(int visibleTails){GeoRenderOptions options=GeoRenderOptions.defaults();for(int tail=1;tail<=9;tail++){String bone="tail_"+tail+"_01";if(tail>visibleTails)
options=options.hideSubtree(bone);else options=options.withAdditiveBonePose(bone,GeoBonePose.rotationDegrees(0f,(visibleTails==1?0f:-65f+(130f*(tail-1)/(visibleTails-1))),0f));}return options;}
/**
 * Draws the last stage-2 or stage-3 snapshot fading out during the first 10 ticks of a full-form
 * transition. If begin captured nothing, a stage-3 idle pose with the previous tail count is
 * registered through fallback and read back.
 */
static void renderOutgoingBone(AbstractClientPlayerEntity player,TailedBeastFormClientState.State state,float partial,double now,MatrixStack stack,IRenderTypeBuffer buffers,int light){if(!state.fullTransition.active(now))return;TailedBeastFullFormTransition.Snapshot outgoing=state.fullTransition.outgoing(now);if(outgoing==null){String base=base(3,state.beastId);Map<String,GeoBonePose> idle=GeoModelRenderer.INSTANCE.sampleLocalPoses(model(base,"body"),GeoAnimationPlayback.clip("animation."+base+".idle",TailedBeastTailAnimation.idleTime(state.activationTick,now)));
// The outgoing body keeps its captured yaw and poses and draws both body and bone layers at the
// transition alpha times remaining chakra. rendered(now) then records the draw for
// lastRenderedTick.
state.fullTransition.fallback(base,3,state.previous.tails,idle,facingYaw(player,partial),now);outgoing=state.fullTransition.outgoing(now);}if(outgoing==null)return;float alpha=state.fullTransition.alpha(now)*UzumakiChainsSealingVisuals.remainingChakra(player,partial);GeoRenderOptions options=tailOptions(outgoing.tails).withLocalBonePoses(outgoing.poses);stack.func_227860_a_();try{stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-outgoing.yaw));stack.func_227862_a_(1f,-1f,-1f);stack.func_227861_a_(0.0,-1.5,0.0);int frame=TailedBeastAnimationTiming.textureFrame(now-state.activationTick);ResourceLocation bodyTexture=new ResourceLocation("iceeramen",String.format(Locale.ROOT,"textures/entities/tailed_beast/chakra_%02d.png",frame));GeoModelRenderer.INSTANCE.sample(model(outgoing.base,"body"),GeoAnimationPlayback.staticPose(),options).render(stack,buffers.getBuffer(RenderType.func_228644_e_(bodyTexture)),15728880,OverlayTexture.field_229196_a_,1f,1f,1f,alpha);ResourceLocation boneTexture=new ResourceLocation("iceeramen","textures/entities/tailed_beast/"+outgoing.base+"_bone.png");GeoModelRenderer.INSTANCE.sample(model(outgoing.base,"bone"),GeoAnimationPlayback.staticPose(),options).render(stack,buffers.getBuffer(RenderType.func_228644_e_(boneTexture)),light,OverlayTexture.field_229196_a_,1f,1f,1f,alpha);state.fullTransition.rendered(now);}finally{stack.func_227865_b_();}}
/** Form facing yaw, frame-interpolated between client ticks. */
public static float facingYaw(AbstractClientPlayerEntity player,float partial){TailedBeastFormClientState.State state=TailedBeastFormClientState.get(player);if(state!=null&&state.facingInitialized)return TailedBeastFormFacing.interpolate(state.previousFacingYaw,state.facingYaw,partial);return TailedBeastFormFacing.interpolate(player.field_70126_B,player.field_70177_z,partial);}

/**
 * The instance tick identifies one run of a clip, so poseBlend can tell a restart from a
 * continuation. Action clips key on actionTick, jump keys on jumpTick, crouch clips key on
 * crouchTick, and everything else keys on activationTick.
 */
public static Map<String,GeoBonePose> samplePoses(TailedBeastFormClientState.State state,String base,Animation animation,double now){
        long instance=state.activationTick;
        if("punch_swipe".equals(animation.clip)||"tailed_beast_bomb".equals(animation.clip)||"roar".equals(animation.clip)||"death".equals(animation.clip)){
            instance=state.actionTick;
        }else if("jump".equals(animation.clip)){
            instance=state.locomotion.jumpTick;
        }else if(animation.clip.startsWith("crouch")){
            instance=state.locomotion.crouchTick;
        }

        Map<String,GeoBonePose> target=GeoModelRenderer.INSTANCE.sampleLocalPoses(
            model(base,"body"),
            GeoAnimationPlayback.clip("animation."+base+"."+animation.clip,animation.time)
        );
        // For the bomb, the clock is rebuilt as actionTick plus seconds × 20, so blending follows
        // the bomb's own age; every other clip uses now.
        double clipNow="tailed_beast_bomb".equals(animation.clip)?state.actionTick+(animation.time*20.0):now;
        Map<String,GeoBonePose> body=state.poseBlend.sample(base,animation.clip,instance,clipNow,target);
        boolean bomb="tailed_beast_bomb".equals(animation.clip);
        // Apart from the bomb, tails sample the idle clip separately, so they keep idling under
        // any body clip before tailAnimation merges the two.
        Map<String,GeoBonePose> tails=bomb?target:GeoModelRenderer.INSTANCE.sampleLocalPoses(
            model(base,"body"),
            GeoAnimationPlayback.clip("animation."+base+".idle",TailedBeastTailAnimation.idleTime(state.activationTick,now))
        );
        return state.tailAnimation.apply(base,bomb,bomb?state.actionTick:state.activationTick,clipNow,body,tails);
    }

/** Draws the real player body and its cloak layer at the given fade alpha. */
private static void renderCloakFade(AbstractClientPlayerEntity player,float partial,MatrixStack stack,IRenderTypeBuffer buffers,int light,float alpha){renderPlayerBody(player,partial,stack,buffers,light,alpha);PlayerRenderer renderer=Minecraft.func_71410_x().func_175598_ae().getSkinMap().get("slim".equals(player.func_175154_l())?"slim":"default");if(renderer==null)return;cloakFadePass=true;try{new TailedBeastCloakLayer((IEntityRenderer)renderer,"slim".equals(player.func_175154_l())).func_225628_a_(stack,buffers,light,player,player.field_184619_aG,player.field_70721_aZ,partial,player.field_70173_aa+partial,0f,player.field_70125_A);}finally{cloakFadePass=false;}}
/**
 * Chooses the slim or default renderer from the skin model string and skips drawing if none is
 * registered. It prepares the shared player model from the player's current fields and draws it
 * with the player's skin texture at the given alpha.
 */
private static void renderPlayerBody(AbstractClientPlayerEntity player,float partial,MatrixStack stack,IRenderTypeBuffer buffers,int light,float alpha){PlayerRenderer renderer=Minecraft.func_71410_x().func_175598_ae().getSkinMap().get("slim".equals(player.func_175154_l())?"slim":"default");if(renderer==null)return;PlayerModel<AbstractClientPlayerEntity> model=renderer.func_217764_d();model.func_178719_a(true);model.func_212843_a_(player,player.field_184619_aG,player.field_70721_aZ,partial);model.func_225597_a_(player,player.field_184619_aG,player.field_70721_aZ,player.field_70173_aa+partial,0f,player.field_70125_A);model.func_225598_a_(stack,buffers.getBuffer(RenderType.func_228644_e_(player.func_110306_p())),light,OverlayTexture.field_229196_a_,1f,1f,1f,alpha);}
/**
 * Picks clips in priority order: death, bomb, punch, jump, crouch, roar, then run, walk or idle.
 * actionAge is bomb-clock ticks divided by 20 and clamped at 0.
 */
public static Animation animation(AbstractClientPlayerEntity player,TailedBeastFormClientState.State state,double now){double actionAge=Math.max(0.0,(TailedBeastBombClientClock.age(player,state,now)/20.0));if(state.action==4||!player.func_70089_S())return new Animation("death",actionAge);
// The bomb runs for 5.6 s, but after 4.0 s it continues only while the player is not jumping or
// crouching and horizontal movement per tick is at most 0.005, so moving cuts off its tail end.
if(state.action==2&&actionAge<5.6&&(actionAge<4.0||!state.locomotion.jumping()&&!state.locomotion.crouching&&Math.hypot(player.func_226277_ct_()-player.field_70169_q,player.func_226281_cx_()-player.field_70166_s)<=0.005))return new Animation("tailed_beast_bomb",actionAge);
// A punch swipe owns only the first 0.5 s of its action.
if(state.action==3&&actionAge<0.5)return new Animation("punch_swipe",TailedBeastAnimationTiming.swipeTime(actionAge));
// A jump wins unless the player has landed and is crouching.
TailedBeastLocomotionState movement=state.locomotion;if(movement.jumping()&&(movement.landingTick==Long.MIN_VALUE||!movement.crouching))return new Animation("jump",movement.jumpTime(now));
// The first 0.2 s of a crouch plays the entry clip, followed by the loop, or by the walk at 1.3×
// when moving. For example, age 0.7 while moving gives (0.7 − 0.2) × 1.3 = 0.65.
boolean crouching=movement.crouching;double speed=Math.hypot(player.func_226277_ct_()-player.field_70169_q,player.func_226281_cx_()-player.field_70166_s);if(crouching){double age=Math.max(0.0,(now-movement.crouchTick)/20.0);if(age<0.2)return new Animation("crouch",TailedBeastAnimationTiming.crouchEntryTime(age));return new Animation(speed>0.005?"crouch_walk":"crouch_loop",(age-0.2)*(speed>0.005?1.3:1.0));}
// Roar plays for 2.4 s unless interrupted and yields to jump and crouch. Walk, run and idle time
// counts from activation; for example, 40 ticks while moving gives 2.0 × 1.3 = 2.6.
if(state.action==1&&actionAge<2.4&&!state.roarInterrupted)return new Animation("roar",actionAge);double rate=0.0;if(speed>0.005)rate=player.func_70051_ag()?1.3:1.3;else rate=1.0;return new Animation(speed>0.005?(player.func_70051_ag()?"run":"walk"):"idle",Math.max(0.0,(now-state.activationTick)/20.0)*rate);}
/**
 * Holds a clip name with a time in seconds into that clip.
 */
public static final class Animation{public final String clip;public final double time;Animation(String clip,double time){this.clip=clip;this.time=time;}}}
