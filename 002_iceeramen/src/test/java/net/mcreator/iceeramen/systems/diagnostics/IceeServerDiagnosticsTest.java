/*
 * Starts a diagnostics session, runs the Discord link command twice and stops the session. It then
 * reads the JSON report whose path the stop reply prints, expecting the provider dispatch
 * operation counted with exactly two invocations. Stopping a second time must report that nothing
 * is running.
 */
package net.mcreator.iceeramen.systems.diagnostics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.mcreator.iceeramen.LaunchedMod;

class IceeServerDiagnosticsTest {
	@Test
	void aSessionCountsTheOperationsRunDuringItInItsReport() throws Exception {
		assertTrue(LaunchedMod.run("iceperf start 60 1 1").contains("Started IceeRamen diagnostics session"));
		LaunchedMod.run("icediscord link");
		LaunchedMod.run("icediscord link");
		String stopped = LaunchedMod.run("iceperf stop");
		// The path is cut from the first slash up to the end of ".json", so the stop reply must
		// hold an absolute path ending in that extension.
		Path report = Paths.get(stopped.substring(stopped.indexOf('/'), stopped.indexOf(".json") + 5));
		// The file is polled every 50 ms up to 100 times, so the report has about five seconds to
		// appear before it is read.
		for (int wait = 0; wait < 100 && !Files.exists(report); wait++)
			Thread.sleep(50);
		JsonObject json = new JsonParser().parse(new String(Files.readAllBytes(report), StandardCharsets.UTF_8)).getAsJsonObject();
		boolean counted = false;
		// The flag is set only if one entry both names the dispatch operation and has 2
		// invocations.
		for (JsonElement operation : json.getAsJsonArray("operations"))
			counted |= "discord.action.provider_dispatch".equals(operation.getAsJsonObject().get("operation").getAsString())
					&& operation.getAsJsonObject().get("invocations").getAsInt() == 2;
		assertTrue(counted, json.getAsJsonArray("operations").toString());
		assertTrue(LaunchedMod.run("iceperf stop").contains("IceeRamen diagnostics are not running."));
	}
}
