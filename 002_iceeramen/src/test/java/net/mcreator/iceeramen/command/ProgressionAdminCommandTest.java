/*
 * Drives progression admin commands against a second online player: boost credits add up, chakra
 * colour and unknown-player errors are reported, and test engagement rewards are granted. Reward
 * replies come back as translation keys with bracketed arguments. inEnglish renders them through
 * the mod's en_us lang file, so the English text can be checked as the client shows it.
 */
package net.mcreator.iceeramen.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

class ProgressionAdminCommandTest {
	@Test
	void creditsAddUpForAnOnlinePlayerAndColorsAreSetForEveryTarget() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity iruka = StandInTerrain.secondPlayer(world, "Iruka", 0, 64, 0);
		try {
			LaunchedMod.run("xpboost grant Iruka 2");
			// Credits accumulate: the 2 granted above plus 3 gives "now 5".
			assertTrue(LaunchedMod.run("xpboost grant Iruka 3").contains("Granted 3 2x XP boost credit(s) to Iruka (now 5)."));
			assertTrue(LaunchedMod.run("legendary sword reroll grant Nobody 1").contains("Player not found or not online: Nobody."));
			// @a reaches both online players, the launcher's and Iruka.
			assertTrue(LaunchedMod.run("chakracolor set @a red").contains("Set persistent chakra color to Red for 2 player(s)."));
			assertTrue(LaunchedMod.run("chakracolor set Iruka blue").contains("Unknown chakra color 'blue'."));
		} finally {
			StandInTerrain.logout(iruka);
		}
	}

	@Test
	void aTestRewardIsCreatedDurablyOnceThenReplayed() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity izumo = StandInTerrain.secondPlayer(world, "Izumo", 0, 64, 0);
		try {
			String key = "commands.iceeramen.engagement_rewards.";
			// The summary's arguments are milestone, instance, created, already held and players,
			// as the English line checked below shows. A first grant of all creates 7.
			assertTrue(LaunchedMod.run("iceprogression rewards grant all 9 Izumo").contains(key + "grant_summary[all, 9, 7, 0, 1]"));
			// The milestone name is echoed in lower case. The all grant above already created this
			// milestone, so 0 are created and 1 is already held.
			assertTrue(LaunchedMod.run("iceprogression rewards grant Daily_Login 9 Izumo").contains(key + "grant_summary[daily_login, 9, 0, 1, 1]"));
			assertTrue(LaunchedMod.run("iceprogression rewards grant nosuch 9 Izumo").contains(key + "unknown_milestone[nosuch]"));
		} finally {
			StandInTerrain.logout(izumo);
		}
	}

	/** The output with each translation key and its [arguments] read through the mod's English lang file, as the client shows them. */
	private static String inEnglish(String output) throws Exception {
		JsonObject lang;
		try (Reader reader = new InputStreamReader(ProgressionAdminCommandTest.class.getResourceAsStream("/assets/iceeramen/lang/en_us.json"),
				StandardCharsets.UTF_8)) {
			lang = new JsonParser().parse(reader).getAsJsonObject();
		}
		StringBuffer english = new StringBuffer();
		// Matches dotted lower-case keys with an optional bracketed group. For example,
		// "a.b_c[all, 9]" gives the key "a.b_c" and the arguments "all, 9".
		Matcher key = Pattern.compile("([a-z_]+(?:\\.[a-z_]+)+)(?:\\[([^\\]]*)\\])?").matcher(output);
		// Each match becomes its lang entry, formatted with the arguments split on ", ". Keys
		// missing from the lang file stay as written. quoteReplacement keeps any $ or \ in the
		// text literal.
		while (key.find())
			key.appendReplacement(english, Matcher.quoteReplacement(!lang.has(key.group(1)) ? key.group()
					: String.format(lang.get(key.group(1)).getAsString(), (Object[]) (key.group(2) == null ? new String[0] : key.group(2).split(", ")))));
		// Copies the text after the last match.
		key.appendTail(english);
		return english.toString();
	}

	@Test
	void theRewardLinesReadInEnglishWithTheirValues() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity ino = StandInTerrain.secondPlayer(world, "Ino", 0, 64, 0);
		try {
			// The three replies are joined and rendered in one pass; each key is matched on its
			// own.
			String told = inEnglish(LaunchedMod.run("iceprogression rewards grant all 9 Ino") + LaunchedMod.run("iceprogression rewards complete daily Ino")
					+ LaunchedMod.run("iceprogression rewards grant nosuch 9 Ino"));
			assertTrue(told.contains("Test grant of all (instance 9): 7 created, 0 already held, for 1 player(s)."), told);
			assertTrue(told.contains("Completed the daily active time of 1 of 1 player(s); "), told);
			assertTrue(told.contains("Unknown engagement reward milestone 'nosuch'."), told);
			// Sent to the operator player as it logged in.
			assertTrue(inEnglish(LaunchedMod.output()).contains("An engagement reward is ready to claim."));
		} finally {
			StandInTerrain.logout(ino);
		}
	}
}
