/*
 * Each jar in the folder is handled in file-name order and takes one of three routes. Batik and
 * xml-apis-ext jars are collected for one merged bundle, xmlgraphics-commons is wrapped on its
 * own, and every other jar that has a Bundle-SymbolicName is copied under its symbolic name and
 * version. The entries collected, with start directives from START, are written twice by config:
 * once as the product list, and once as that list followed by the test bundles. wrap and copied
 * work together so that merged jars lose their manifests and signatures but keep their service
 * registrations.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Assembles an Eclipse IDE from the Maven Central jars in a folder: every bundle goes to
 * plugins/BSN_version.jar, the Batik CSS jars and XML Graphics (plain jars on Central) are wrapped
 * into the bundles Eclipse requires, and configuration/config.ini lists every bundle to install.
 *
 * Usage: java Assemble.java JARS_DIR ECLIPSE_DIR [TEST_JAR_PREFIX ...]
 * The test bundles go to plugins/ too, but only configuration-tests/config.ini installs them.
 */
public class Assemble {

	private static final Map<String, String> START = Map.of("org.eclipse.equinox.common", "@2:start", "org.apache.felix.scr", "@2:start",
			"org.eclipse.equinox.event", "@2:start", "org.apache.aries.spifly.dynamic.bundle", "@2:start", "org.eclipse.core.runtime", "@start");

	public static void main(String[] args) throws IOException {
		Path jars = Path.of(args[0]), eclipse = Path.of(args[1]), plugins = eclipse.resolve("plugins");
		Files.createDirectories(plugins);
		// The plugins folder is emptied first so that bundles left from an earlier run are not
		// installed alongside the new ones.
		try (Stream<Path> old = Files.list(plugins)) {
			for (Path file : old.toList())
				Files.delete(file);
		}
		Map<String, String> bundles = new LinkedHashMap<>();
		List<String> testBundles = new ArrayList<>();
		List<Path> batik = new ArrayList<>();
		// Sorting makes the order repeatable, and the LinkedHashMap keeps that order into
		// osgi.bundles.
		for (Path jar : Files.list(jars).filter(jar -> jar.toString().endsWith(".jar")).sorted().toList()) {
			String name = jar.getFileName().toString();
			if (name.startsWith("batik-") || name.startsWith("xml-apis-ext")) {
				batik.add(jar);
				continue;
			}
			if (name.startsWith("xmlgraphics-commons")) {
				bundles.put("org.apache.xmlgraphics", wrap(plugins, "org.apache.xmlgraphics", version(name), List.of(jar), Map.of()));
				continue;
			}
			Attributes main;
			try (JarFile file = new JarFile(jar.toFile())) {
				// A jar without a manifest gets empty attributes, so its symbolic name is null and
				// the check below skips it.
				main = file.getManifest() == null ? new Attributes() : file.getManifest().getMainAttributes();
			}
			String symbolic = main.getValue("Bundle-SymbolicName");
			// Compile-only jars and other systems' fragments are left out.
			if (symbolic == null || name.startsWith("osgi.annotation") || symbolic.startsWith("org.osgi.namespace.")
					|| symbolic.startsWith("org.eclipse.jdt.launching.macosx"))
				continue;
			// The header can carry directives, so "org.eclipse.swt;singleton:=true" becomes
			// "org.eclipse.swt".
			symbolic = symbolic.split(";")[0].trim();
			Path target = plugins.resolve(symbolic + "_" + main.getValue("Bundle-Version") + ".jar");
			Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
			// Fragments never get a start directive. Any other bundle gets its START entry or
			// nothing, so "org.eclipse.core.runtime" becomes "org.eclipse.core.runtime@start".
			String entry = symbolic + (main.getValue("Fragment-Host") == null ? START.getOrDefault(symbolic, "") : "");
			// Test prefixes are matched against the jar file name, not the symbolic name. The
			// framework and the launcher are copied to plugins but kept out of osgi.bundles.
			if (args.length > 2 && List.of(args).subList(2, args.length).stream().anyMatch(name::startsWith))
				testBundles.add(entry);
			else if (!symbolic.equals("org.eclipse.osgi") && !symbolic.equals("org.eclipse.equinox.launcher"))
				bundles.put(symbolic, entry);
		}
		if (!batik.isEmpty()) {
			// The merged bundle takes its version from the batik-css jar. If Batik jars are
			// present but none is batik-css, orElseThrow stops the run.
			String version = batik.stream().map(jar -> jar.getFileName().toString()).filter(n -> n.startsWith("batik-css-")).map(Assemble::version)
					.findFirst().orElseThrow();
			// These four packages are exported with the versions given here, and every other
			// merged package gets the Batik version.
			bundles.put("org.apache.batik.css", wrap(plugins, "org.apache.batik.css", version, batik,
					Map.of("org.w3c.css.sac", "1.3.0", "org.w3c.css.sac.helpers", "1.3.0", "org.w3c.dom.svg", "1.1.0", "org.w3c.dom.smil", "1.0.0")));
		}
		config(eclipse.resolve("configuration"), bundles.values());
		List<String> all = new ArrayList<>(bundles.values());
		all.addAll(testBundles);
		config(eclipse.resolve("configuration-tests"), all);
	}

	private static void config(Path folder, java.util.Collection<String> bundles) throws IOException {
		Files.createDirectories(folder);
		// Bundles listed without a level start at level 4.
		Files.writeString(folder.resolve("config.ini"), "osgi.bundles=" + String.join(",", bundles) + "\nosgi.bundles.defaultStartLevel=4\n"
				+ "eclipse.product=org.eclipse.platform.ide\neclipse.application=org.eclipse.ui.ide.workbench\n");
	}

	/** "batik-css-1.19.jar" gives "1.19.0". */
	private static String version(String jarName) {
		String version = jarName.replaceAll("^.*?-(\\d[\\w.]*)\\.jar$", "$1");
		// Only a name with exactly one dot gets ".0" appended, so "x-3.2.1.jar" keeps "3.2.1" and
		// "x-7.jar" keeps "7".
		return version.chars().filter(c -> c == '.').count() == 1 ? version + ".0" : version;
	}

	/** Merges plain jars into one bundle that exports all their packages, without their signatures. */
	private static String wrap(Path plugins, String symbolic, String version, List<Path> jars, Map<String, String> packageVersions) throws IOException {
		// The TreeSet sorts the package names and removes duplicates that appear in more than one
		// jar, so each package is exported once.
		Set<String> packages = new TreeSet<>();
		for (Path jar : jars)
			try (JarFile file = new JarFile(jar.toFile())) {
				file.stream().map(JarEntry::getName).filter(name -> copied(name) && name.endsWith(".class"))
						.forEach(name -> packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.')));
			}
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", symbolic);
		main.putValue("Bundle-Version", version);
		main.putValue("Export-Package", String.join(",", packages.stream()
				.map(p -> p + ";version=\"" + packageVersions.getOrDefault(p, version) + "\"").toList()));
		// No Import-Package is generated, so this lets the merged classes load any package at run
		// time.
		main.putValue("DynamicImport-Package", "*");
		// JarOutputStream rejects a duplicate entry name, so when several jars share a path, the
		// first jar in the list wins.
		Set<String> seen = new HashSet<>();
		// The output uses the same symbolic_version.jar naming as the copied bundles.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(plugins.resolve(symbolic + "_" + version + ".jar")), manifest)) {
			for (Path jar : jars)
				try (JarFile file = new JarFile(jar.toFile())) {
					for (JarEntry entry : file.stream().toList()) {
						if (entry.isDirectory() || !copied(entry.getName()) || !seen.add(entry.getName()))
							continue;
						out.putNextEntry(new JarEntry(entry.getName()));
						try (InputStream in = file.getInputStream(entry)) {
							in.transferTo(out);
						}
						out.closeEntry();
					}
				}
		}
		// The caller stores the symbolic name alone as the config entry, so wrapped bundles get no
		// start directive.
		return symbolic;
	}

	/** Manifests and signatures of the merged jars are dropped; service registrations stay. */
	private static boolean copied(String name) {
		// META-INF/services files are kept so that ServiceLoader still finds the providers in the
		// merged jar.
		return !name.startsWith("META-INF/") || name.startsWith("META-INF/services/");
	}
}
