package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * A second player logged in for the cast tests, alone at its own spot, so that casts leave the
 * launcher's player as it was; it keeps the messages sent to it.
 */
final class TestCaster extends ServerPlayerEntity {
	private static int joined;
	final List<String> messages = new ArrayList<>();

	private TestCaster(MinecraftServer server, ServerWorld world, GameProfile profile) {
		super(server, world, profile);
	}

	/** Joins, skips the tutorial and unlocks everything (as the operator's commands do), then takes the extra unlocks. */
	static TestCaster join(String... unlocks) throws Exception {
		MinecraftServer server = LaunchedMod.launcher().getServer();
		String name = "Caster" + ++joined;
		TestCaster caster = new TestCaster(server, LaunchedMod.launcher().getPlayer().func_71121_q(),
				new GameProfile(UUID.randomUUID(), name));
		caster.func_70107_b(1000.0D * joined, 64.0D, 0.0D);
		new ServerPlayNetHandler(server, null, caster);
		server.func_184103_al().addPlayer(caster);
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(caster));
		LaunchedMod.run("skiptutorial " + name);
		LaunchedMod.run("unlockall " + name);
		for (String unlock : unlocks)
			ShinobiUnlockService.grantUnlock(caster, unlock);
		return caster;
	}

	@Override
	public void func_145747_a(ITextComponent message, UUID sender) {
		messages.add(message.getString());
	}

	@Override
	public void func_146105_b(ITextComponent message, boolean actionBar) {
		messages.add(message.getString());
	}

	/** Binds the jutsu to the slot its type takes and taps that slot's key; the input lockout of an earlier cast has run out. */
	void cast(String requirementId) {
		tick(30);
		tap(requirementId);
	}

	/** Binds the jutsu to the slot its type takes and taps that slot's key at once. */
	void tap(String requirementId) {
		String type = JutsuRequirementRegistry.get(requirementId).getSlotType();
		press("mode".equals(type) ? 7 : "dojutsu".equals(type) ? 8 : 1, requirementId, 0);
	}

	/**
	 * A fresh caster on a floor, a bandit 8 blocks ahead, casts the words of the line in turn (words with ':' are
	 * unlocks it takes first) and taps the last. With no refusal: whether that cast spent chakra, started its
	 * cooldown, spawned something or turned a mode on; else whether it cost nothing and answered the refusal.
	 */
	static boolean acts(String line, String refusal) throws Exception {
		String[] words = line.split(" ");
		TestCaster caster = join(Arrays.stream(words).filter(word -> word.contains(":")).toArray(String[]::new));
		try {
			caster.floor(true);
			caster.npcAhead("bandit", 8.0D);
			String[] casts = Arrays.stream(words).filter(word -> !word.contains(":")).toArray(String[]::new);
			String id = casts[casts.length - 1];
			for (int i = 0; i < casts.length - 1; i++)
				caster.cast(casts[i]);
			caster.tick(30);
			caster.messages.clear();
			double chakra = caster.chakra();
			int entities = caster.near(Entity.class).size();
			boolean mode = JutsuCombatService.hasActiveCombatMode(caster);
			caster.tap(id);
			if (refusal != null)
				return caster.chakra() == chakra && caster.messages.stream().anyMatch(message -> message.contains(refusal));
			return caster.chakra() < chakra || JutsuCombatService.remainingCooldown(caster, id) > 0
					|| caster.near(Entity.class).size() > entities || !mode && JutsuCombatService.hasActiveCombatMode(caster);
		} finally {
			caster.leave();
		}
	}

	/** The lines of acts that fail acts(line, null), then the ids of refused (id, refusal pairs) that fail acts(id, refusal). */
	static List<String> failedActs(String[] acts, String[] refused) throws Exception {
		List<String> failed = new ArrayList<>();
		for (String line : acts)
			if (!acts(line, null))
				failed.add(line);
		for (int i = 0; i < refused.length; i += 2)
			if (!acts(refused[i], refused[i + 1]))
				failed.add(refused[i]);
		return failed;
	}

	/** The NPC loadout keys whose cast, by a bandit 8 blocks ahead of a fresh caster on a floor, fails. */
	static List<String> failedNpcCasts(String[] keys) throws Exception {
		List<String> failed = new ArrayList<>();
		for (String key : keys) {
			TestCaster caster = join();
			try {
				caster.floor(true);
				if (!NpcJutsuCaster.cast(caster.npcAhead("bandit", 8.0D), caster, key))
					failed.add(key);
			} finally {
				caster.leave();
			}
		}
		return failed;
	}

	/** Binds the jutsu to the slot and holds the slot's key for the given ticks, as the client sends both. */
	void press(int slot, String requirementId, int heldTicks) {
		IceeramenMod.PACKET_HANDLER.receiveFromClient(this, new IceeMenuNetwork.AssignCombatSlotC2SPacket(slot, requirementId));
		IceeramenMod.PACKET_HANDLER.receiveFromClient(this, new IceeMenuNetwork.CombatSlotKeyStateC2SPacket(slot, true));
		tick(heldTicks);
		IceeramenMod.PACKET_HANDLER.receiveFromClient(this, new IceeMenuNetwork.CombatSlotKeyStateC2SPacket(slot, false));
	}

	double chakra() {
		return JutsuCombatService.getRawChakra(this, "test");
	}

	/** The living entities of the type within 500 blocks (half the way to the next caster's spot). */
	List<Entity> live(EntityType<?> type) {
		return field_70170_p.func_175674_a(this, func_174813_aQ().func_186662_g(500.0D), entity -> entity.func_200600_R() == type);
	}

	/** The entities of the class within 48 blocks. */
	<T extends Entity> List<T> near(Class<T> type) {
		return field_70170_p.func_175647_a(type, func_174813_aQ().func_186662_g(48.0D), null);
	}

	/** A template NPC standing the distance ahead of this player, facing it. */
	ShinobiNpcEntity.CustomEntity npcAhead(String templateId, double distance) {
		ShinobiNpcEntity.CustomEntity npc = ShinobiNpcEntity.createForTemplate(func_71121_q(), templateId);
		npc.func_70012_b(func_226277_ct_(), func_226278_cu_(), func_226281_cx_() + distance, 180.0F, 0.0F);
		field_70170_p.func_217376_c(npc);
		return npc;
	}

	/** Lays a stone floor (the stand-in world has no terrain) under this player, who stands on it, or takes it away. */
	void floor(boolean stone) {
		func_230245_c_(stone);
		BlockState state = (stone ? Blocks.field_150348_b : Blocks.field_150350_a).func_176223_P();
		for (int x = -24; x <= 24; x++)
			for (int z = -24; z <= 24; z++)
				field_70170_p.func_180501_a(new BlockPos(func_226277_ct_() + x, func_226278_cu_() - 1, func_226281_cx_() + z), state, 3);
	}

	void tick(int ticks) {
		for (int i = 0; i < ticks; i++)
			func_184102_h().func_71217_p(() -> true);
	}

	/** Logs out, taking everything near it and its floor away. */
	void leave() {
		floor(false);
		for (Entity entity : field_70170_p.func_175674_a(this, func_174813_aQ().func_186662_g(64.0D), null))
			entity.func_70106_y();
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(this));
		func_184102_h().func_184103_al().removePlayer(this);
	}
}
