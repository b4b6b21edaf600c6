// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.loading.ModDiscoverer, finds each folder or
// jar on the classpath that holds META-INF/mods.toml, reads the mods it declares, and scans its classes'
// annotations with ASM; then adds the stand-in mods the start declares loaded, each with its mod class scanned.
package net.minecraftforge.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.ElementType;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.language.ModFileScanData;

public class ModDiscoverer {
	/**
	 * Only lines of the form key = "value" with a double-quoted string are read, and only inside
	 * [[mods]] tables. Forge parses mods.toml as full TOML, so it also reads single-quoted and
	 * multi-line strings, numbers, booleans, arrays and the other tables such as dependencies, all
	 * of which this stub drops.
	 */
	private static final Pattern KEY_VALUE = Pattern.compile("^\\s*(\\w+)\\s*=\\s*\"([^\"]*)\"");

	private static final class ModInfo implements IModInfo {
		final Map<String, String> values = new LinkedHashMap<>();

		@Override
		public String getModId() {
			return values.get("modId");
		}

		@Override
		public String getDisplayName() {
			return values.getOrDefault("displayName", getModId());
		}

		@Override
		public String getVersion() {
			return values.getOrDefault("version", "0.0NONE");
		}
	}

	/**
	 * The hosts' stand-ins that a start may declare loaded mods, by mod id, with the class Forge constructs for each
	 * (Xaero's maps need none here).
	 */
	private static final Map<String, String> STAND_IN_MODS = new TreeMap<>(Map.of("epicfight", "yesman.epicfight.main.EpicFightMod",
			"xaerominimap", "", "xaeroworldmap", ""));

	/** The mods on the classpath, then the named stand-in mods (an id with no stand-in is refused). */
	public static ModList discover(ClassLoader loader, List<String> standInMods) throws IOException {
		List<ModFileInfo> files = new ArrayList<>();
		Enumeration<URL> manifests = loader.getResources("META-INF/mods.toml");
		while (manifests.hasMoreElements()) {
			URL url = manifests.nextElement();
			List<IModInfo> mods;
			try (InputStream in = url.openStream()) {
				mods = readManifest(in);
			}
			ModFileScanData scan = new ModFileScanData();
			Path root;
			if ("jar".equals(url.getProtocol())) {
				JarURLConnection connection = (JarURLConnection) url.openConnection();
				connection.setUseCaches(false);
				root = toPath(connection.getJarFileURL());
				try (JarFile jar = new JarFile(root.toFile())) {
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						JarEntry entry = entries.nextElement();
						if (entry.getName().endsWith(".class"))
							try (InputStream in = jar.getInputStream(entry)) {
								scanClass(in.readAllBytes(), scan);
							}
					}
				}
			} else {
				root = toPath(url).getParent().getParent();
				try (Stream<Path> walk = Files.walk(root)) {
					for (Path file : (Iterable<Path>) walk.filter(p -> p.toString().endsWith(".class"))::iterator)
						scanClass(Files.readAllBytes(file), scan);
				}
			}
			files.add(new ModFileInfo(new ModFile(root, scan), mods));
		}
		for (String modId : standInMods) {
			String modClass = STAND_IN_MODS.get(modId);
			if (modClass == null)
				throw new IllegalArgumentException("No stand-in for the mod " + modId + "; the stand-in mods are " + STAND_IN_MODS.keySet());
			ModFileScanData scan = new ModFileScanData();
			if (!modClass.isEmpty())
				try (InputStream in = loader.getResourceAsStream(modClass.replace('.', '/') + ".class")) {
					scanClass(in.readAllBytes(), scan);
				}
			ModInfo mod = new ModInfo();
			mod.values.put("modId", modId);
			files.add(new ModFileInfo(new ModFile(null, scan), List.of(mod)));
		}
		return new ModList(files);
	}

	private static Path toPath(URL url) throws IOException {
		try {
			return Paths.get(url.toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/** Reads the [[mods]] tables of a mods.toml: each table's quoted string keys. */
	static List<IModInfo> readManifest(InputStream in) throws IOException {
		List<IModInfo> mods = new ArrayList<>();
		ModInfo current = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null;) {
			String trimmed = line.trim();
			if (trimmed.startsWith("[")) {
				current = null;
				if (trimmed.equals("[[mods]]")) {
					current = new ModInfo();
					mods.add(current);
				}
				continue;
			}
			Matcher matcher = KEY_VALUE.matcher(line);
			if (current != null && matcher.find())
				current.values.put(matcher.group(1), matcher.group(2));
		}
		// A [[mods]] table that has no modId is dropped here without notice, whereas Forge rejects
		// the mod file with an error for the missing modId.
		mods.removeIf(mod -> mod.getModId() == null);
		return mods;
	}

	private static void scanClass(byte[] bytes, ModFileScanData scan) {
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		Type classType = Type.getObjectType(node.name);
		add(scan, node.visibleAnnotations, ElementType.TYPE, classType, node.name.replace('/', '.'));
		for (FieldNode field : node.fields)
			add(scan, field.visibleAnnotations, ElementType.FIELD, classType, field.name);
		for (MethodNode method : node.methods)
			add(scan, method.visibleAnnotations, ElementType.METHOD, classType, method.name + method.desc);
	}

	private static void add(ModFileScanData scan, List<AnnotationNode> annotations, ElementType target, Type classType, String member) {
		if (annotations == null)
			return;
		for (AnnotationNode annotation : annotations) {
			Map<String, Object> values = new LinkedHashMap<>();
			if (annotation.values != null)
				for (int i = 0; i + 1 < annotation.values.size(); i += 2)
					values.put((String) annotation.values.get(i), annotation.values.get(i + 1));
			scan.addAnnotation(new ModFileScanData.AnnotationData(Type.getType(annotation.desc), target, classType, member, values));
		}
	}
}
