package net.mcreator.iceeramen.systems.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.weapons.StarterKatanaCombatEvents;
import net.mcreator.iceeramen.systems.weapons.StarterKatanaProgression;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

import yesman.epicfight.config.ConfigManager;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/** The mod's Epic Fight integrations, each run from a start that declares Epic Fight loaded. */
class EpicFightIntegrationsTest {
	private static final List<String> EPIC_FIGHT = List.of("--mods", "epicfight");

	private static ServerPlayerEntity player() {
		return ClientLaunch.launcher().getPlayer();
	}

	private static ServerPlayerEntity target(String name) {
		ServerWorld world = player().func_71121_q();
		return new ServerPlayerEntity(world.func_73046_m(), world, new GameProfile(UUID.randomUUID(), name));
	}

	/** A Lightning Blade hit as the game makes it on a melee hit. */
	private static boolean lightningBladeSlows(ServerPlayerEntity target) {
		ItemStack blade = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("iceeramen", "lightning_blade")));
		blade.func_77973_b().func_77644_a(blade, target, player());
		return StatusController.isActive(target, "movement_slow");
	}

	/** Combat mode turns Epic Fight's battle mode on; the blade's slow lands in it and not after the player goes back to mining mode. */
	static String combatEffectByEpicFightMode() {
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player(), new IceeMenuNetwork.ToggleCombatModeC2SPacket());
		PlayerPatch<?> patch = (PlayerPatch<?>) player().getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).orElse(null);
		boolean battle = patch.isBattleMode();
		boolean slowedInBattle = lightningBladeSlows(target("First"));
		patch.toMiningMode(true);
		return battle + " " + slowedInBattle + " " + lightningBladeSlows(target("Second"));
	}

	/** The skill book loot flags the mod turned off at setup, then a death's drops without the skill book. */
	static String configValues() {
		List<ItemEntity> drops = new ArrayList<>();
		for (ItemStack drop : new ItemStack[] {new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("epicfight", "skillbook"))),
				new ItemStack(Items.field_151116_aA)})
			drops.add(new ItemEntity(player().field_70170_p, 0, 64, 0, drop));
		MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(target("Dead"), DamageSource.field_76377_j, drops, 0, true));
		return ConfigManager.SKILLBOOK_MOB_LOOT.get() + " " + ConfigManager.SKILLBOOK_CHEST_LOOT.get() + " "
				+ drops.stream().map(drop -> drop.func_92059_d().func_77973_b().getRegistryName().toString()).reduce("", String::concat);
	}

	/**
	 * Epic Fight puts the main-hand modifiers of an item going to the offhand, the katana's tier bonus among them, on its
	 * offhand damage; a head slot change leaves it, the katana's own change takes it off.
	 */
	static String starterKatanaOffhand() {
		ServerPlayerEntity player = player();
		ItemStack katana = new ItemStack(ForgeRegistries.ITEMS.getValue(StarterKatanaProgression.STARTER_KATANA_ID));
		ModifiableAttributeInstance offhand = player.func_110148_a(ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("epicfight", "offhand_attack_damage")));
		offhand.func_233767_b_(new AttributeModifier(StarterKatanaCombatEvents.getTierAttackDamageModifierId(), "tier", 1.5D, AttributeModifier.Operation.ADDITION));
		player.func_184201_a(EquipmentSlotType.OFFHAND, katana);
		MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(player, EquipmentSlotType.HEAD, ItemStack.field_190927_a, new ItemStack(Items.field_151027_R)));
		boolean keptOnHeadChange = offhand.func_111127_a(StarterKatanaCombatEvents.getTierAttackDamageModifierId()) != null;
		MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(player, EquipmentSlotType.OFFHAND, ItemStack.field_190927_a, katana));
		return keptOnHeadChange + " " + (offhand.func_111127_a(StarterKatanaCombatEvents.getTierAttackDamageModifierId()) != null);
	}

	/** A silent-killing strike from behind the player by an NPC of the template, in its own mist; the animation its patch plays. */
	private static String silentKillingStrike(String template, int z) {
		ServerPlayerEntity player = player();
		ServerWorld world = player.func_71121_q();
		StandInTerrain.floor(world, 0, 64, z, 12);
		player.func_70107_b(0.5D, 64, z + 0.5D);
		ShinobiNpcEntity.CustomEntity npc = ShinobiNpcEntity.createForTemplate(world, template);
		npc.func_70107_b(0.5D, 64, z + 6.5D);
		world.func_217376_c(npc);
		float health = player.func_110143_aJ();
		NpcJutsuCaster.cast(npc, player, "npc_hidden_mist");
		for (int tick = 0; tick < 20; tick++)
			ClientLaunch.tick();
		boolean cast = NpcJutsuCaster.cast(npc, player, "npc_silent_killing");
		for (int tick = 0; tick < 40; tick++)
			ClientLaunch.tick();
		LivingEntityPatch<?> patch = (LivingEntityPatch<?>) npc.getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).orElse(null);
		return cast + " " + (patch == null ? "no-patch"
				: patch.getClientAnimator().baseLayer.animationPlayer.getAnimation() == Animations.BIPED_MOB_ONEHAND1 ? "slash" : "other")
				+ " " + (player.func_110143_aJ() < health);
	}

	/**
	 * A data pack gives the bandit NPC an Epic Fight mob patch (after reload): its strike plays Epic Fight's one-handed
	 * slash, whose collider owns the hit; a sand bandit, which has none, strikes directly.
	 */
	static String npcStrike() throws Exception {
		LaunchedMod.withDataPack("data/iceeramen/epicfight_mobpatch/bandit.json", "{}", () -> ClientLaunch.command("reload"));
		String patched = silentKillingStrike("bandit", 0);
		return patched + " / " + silentKillingStrike("sand_bandit", 200);
	}

	/** The client's messages binding the jutsu to the slot and tapping its key; then the cast's input lockout passes. */
	private static void cast(int slot, String requirementId) {
		IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.AssignCombatSlotC2SPacket(slot, requirementId));
		IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.CombatSlotKeyStateC2SPacket(slot, true));
		ClientLaunch.tick();
		IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.CombatSlotKeyStateC2SPacket(slot, false));
		for (int tick = 0; tick < 30; tick++)
			ClientLaunch.tick();
	}

	/** A left click in the world: whether the mod took it from the game's attack, and whether the server swung the player's hand. */
	private static String click() {
		player().field_82175_bq = false;
		InputEvent.RawMouseEvent click = new InputEvent.RawMouseEvent(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
		MinecraftForge.EVENT_BUS.post(click);
		ClientLaunch.tick();
		return click.isCanceled() + "/" + player().field_82175_bq;
	}

	/**
	 * A click before Susanoo is up stays the game's attack; at grounded stage three in combat mode Epic Fight owns the
	 * attack and the click is left to it, and in mining mode the Susanoo's basic attack takes it (the client's request,
	 * the server's swing from the Susanoo's hand; nothing stands ahead).
	 */
	static String susanooBasicAttack() {
		String before = click();
		cast(8, "itachi_ms");
		for (int stage = 1; stage <= 3; stage++)
			cast(1, SusanooModeSystem.REQUIREMENT_ID);
		StringBuilder clicks = new StringBuilder(before);
		for (int mode = 0; mode < 2; mode++) {
			IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.ToggleCombatModeC2SPacket());
			ClientLaunch.tick();
			clicks.append(' ').append(click());
		}
		return clicks.toString();
	}

	@Test
	void aJutsuCombatEffectLandsOnlyInEpicFightBattleMode() throws Exception {
		assertEquals("true true false", ClientLaunch.start(EPIC_FIGHT, EpicFightIntegrationsTest.class, "combatEffectByEpicFightMode",
				"skiptutorial Player").result);
	}

	@Test
	void aSusanooBasicAttackIsEpicFightsInCombatModeAndTheModsInMiningMode() throws Exception {
		assertEquals("false/false false/false true/true", ClientLaunch.start(List.of("--client", "--mods", "epicfight"), EpicFightIntegrationsTest.class,
				"susanooBasicAttack", "skiptutorial Player", "unlockall Player", "set susanoo type itachi Player", "set susanoo stage 3 Player").result);
	}

	@Test
	void theModTurnsOffEpicFightSkillBookLoot() throws Exception {
		assertEquals("false false minecraft:leather", ClientLaunch.start(EPIC_FIGHT, EpicFightIntegrationsTest.class, "configValues").result);
	}

	@Test
	void theStarterKatanaTierBonusLeavesEpicFightOffhandDamage() throws Exception {
		assertEquals("true false", ClientLaunch.start(EPIC_FIGHT, EpicFightIntegrationsTest.class, "starterKatanaOffhand").result);
	}

	@Test
	void anNpcStrikePlaysThroughItsEpicFightPatch() throws Exception {
		assertEquals("true slash false / true no-patch true",
				ClientLaunch.start(EPIC_FIGHT, EpicFightIntegrationsTest.class, "npcStrike", "skiptutorial Player").result);
	}
}
