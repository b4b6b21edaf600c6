/*
 * Starts the mod through the shared launcher and checks that what it registered matches what its
 * compiled classes declare: tagged elements, dedicated-server event subscribers, network messages,
 * entities and items, plus the counts printed in the launch output.
 */
package net.mcreator.iceeramen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.registries.ForgeRegistries;

class IceeramenStartTest {
	private static StandInLauncher launcher;
	private static List<Class<?>> builtClasses;

	@BeforeAll
	static void start() throws Exception {
		launcher = LaunchedMod.launcher();
		// The directory the mod's classes were loaded from is walked for .class files, and each
		// relative path becomes a class name with '/' replaced by '.'.
		Path classes = Paths.get(IceeramenMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (Stream<Path> files = Files.walk(classes)) {
			builtClasses = files.filter(file -> file.toString().endsWith(".class")).map(file -> {
				String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
				try {
					// Passing false loads each class without running its static initializers, so
					// listing them starts no mod code.
					return Class.forName(name, false, IceeramenMod.class.getClassLoader());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}).collect(Collectors.toList());
		}
	}

	@Test
	void launcherStartsTheModWithWhatItsBuiltClassesDeclare() {
		IceeramenMod mod = (IceeramenMod) launcher.getModInstance("iceeramen");
		long tagged = builtClasses.stream().filter(c -> c.isAnnotationPresent(IceeramenModElements.ModElement.Tag.class)).count();
		long serverSubscribers = builtClasses.stream().filter(c -> {
			Mod.EventBusSubscriber subscriber = c.getAnnotation(Mod.EventBusSubscriber.class);
			// A subscriber counts when its modid is empty or iceeramen and its sides include the
			// dedicated server.
			return subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals("iceeramen"))
					&& Arrays.asList(subscriber.value()).contains(Dist.DEDICATED_SERVER);
		}).count();
		assertEquals(tagged, mod.elements.getElements().size());
		assertEquals(serverSubscribers, launcher.getSubscribers().size());
		assertEquals(mod.elements.getMessageCount(), IceeramenMod.PACKET_HANDLER.messageCount());
		// Every entity key in the registry is compared, not only this mod's, while the item count
		// below keeps only keys in the iceeramen namespace.
		assertEquals(mod.elements.entities.size(), ForgeRegistries.ENTITIES.getKeys().size());
		assertEquals(mod.elements.items.size(), ForgeRegistries.ITEMS.getKeys().stream().filter(id -> id.func_110624_b().equals("iceeramen")).count());
		assertTrue(LaunchedMod.output().contains("Elements: " + tagged), LaunchedMod.output());
		assertTrue(LaunchedMod.output().contains("Network messages: " + mod.elements.getMessageCount()), LaunchedMod.output());
	}
}
