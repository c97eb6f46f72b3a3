/*
 * Reads the GLiJ plugin configuration from a project's pom.xml and turns it into a SourceLayout of
 * source-to-output mappings plus one resource directory. read parses the POM with DOCTYPE
 * declarations and external entities disabled, collects properties for ${...} substitution and
 * locates the plugin configuration. It then resolves each value through value() and path(),
 * falling back to the GLiJCompiler defaults. Without a POM or a plugin configuration the
 * SourceLayout defaults are returned, and parse or configuration errors surface as IOException.
 */
package lu.prinotro.glij.compiler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Extracts the GLiJ Maven plugin source mappings from a project. Roots and output paths are returned
 * normalized; configuration in build/plugins takes precedence over build/pluginManagement.
 */
public final class MavenSourceLayout {
	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private MavenSourceLayout() {
	}

	public static SourceLayout read(Path projectRoot) throws IOException {
		Path root = projectRoot.toAbsolutePath().normalize();
		Path pom = root.resolve("pom.xml");
		// Without a POM, defaults are returned rooted at the normalized project root.
		if (!Files.isRegularFile(pom))
			return SourceLayout.defaults(root);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPEs and external entities in the POM.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			Element project = factory.newDocumentBuilder().parse(pom.toFile()).getDocumentElement();
			// Built-in properties go in first, so a same-named entry in <properties> replaces
			// them.
			Map<String, String> properties = new HashMap<>();
			properties.put("project.basedir", root.toString());
			properties.put("basedir", root.toString());
			properties.put("project.build.sourceDirectory", root.resolve("src/main/java").toString());
			Element props = child(project, "properties");
			if (props != null)
				for (Element property : children(props))
					properties.put(property.getTagName(), property.getTextContent().trim());
			Element build = child(project, "build");
			// Plugins are searched first; pluginManagement is only consulted when no configuration
			// was found there.
			Element config = findConfiguration(build == null ? null : child(build, "plugins"));
			if (config == null && build != null) {
				Element management = child(build, "pluginManagement");
				config = findConfiguration(management == null ? null : child(management, "plugins"));
			}
			if (config == null)
				return SourceLayout.defaults(root);

			// Project-wide extension list, used both as each directory's fallback and for the
			// single-directory form.
			String globalExt = value(config, "fileExtensions", GLiJCompiler.DEFAULT_EXTENSION, properties);
			Path resources = path(root, value(config, "generatedResourcesDirectory",
					GLiJCompiler.DEFAULT_RESOURCE_OUTPUT_DIRECTORY, properties));
			Element dirs = child(config, "directories");
			List<SourceDirectory> mappings = new ArrayList<>();
			// Each <directory> entry fills a missing source, output or extension list from the
			// defaults or the global list.
			if (dirs != null)
				for (Element entry : children(dirs, "directory"))
					mappings.add(new SourceDirectory(
							path(root, value(entry, "source", GLiJCompiler.DEFAULT_SOURCE_DIRECTORY, properties)),
							path(root, value(entry, "output", GLiJCompiler.DEFAULT_JAVA_OUTPUT_DIRECTORY, properties)),
							GLiJCompiler.normalizeExtensions(value(entry, "fileExtensions", globalExt, properties))));
			// Without directory entries, the flat sourceDirectory and generatedJavaDirectory
			// settings describe one mapping.
			if (mappings.isEmpty()) {
				mappings.add(new SourceDirectory(
						path(root, value(config, "sourceDirectory", GLiJCompiler.DEFAULT_SOURCE_DIRECTORY, properties)),
						path(root, value(config, "generatedJavaDirectory", GLiJCompiler.DEFAULT_JAVA_OUTPUT_DIRECTORY,
								properties)),
						GLiJCompiler.normalizeExtensions(globalExt)));
			}
			return new SourceLayout(mappings, resources);
		} catch (Exception failure) {
			// IOExceptions pass through unchanged; parser errors and IllegalArgumentExceptions
			// from unresolved or cyclic properties or bad extensions are wrapped together with the
			// POM path.
			if (failure instanceof IOException io)
				throw io;
			throw new IOException("Cannot read GLiJ configuration from " + pom + ": " + failure.getMessage(), failure);
		}
	}

	/**
	 * Absolute values are kept and relative ones resolve against the project root; both are
	 * normalized, so a/../b becomes b.
	 */
	private static Path path(Path root, String raw) {
		Path path = Path.of(raw);
		return (path.isAbsolute() ? path : root.resolve(path)).normalize();
	}

	/**
	 * A missing or blank element takes the fallback, which then goes through the same
	 * substitution.
	 */
	private static String value(Element parent, String name, String fallback, Map<String, String> properties) {
		Element element = child(parent, name);
		String result = element == null ? fallback : element.getTextContent().trim();
		if (result.isEmpty())
			return fallback;
		// Each pass replaces every placeholder in the current text, and values that contain
		// placeholders themselves are expanded on the next pass. Example: with a=${b} and b=x,
		// ${a} becomes ${b}, then x, and the third pass finds nothing and returns x. Text still
		// holding a placeholder after twelve passes is reported as cyclic.
		for (int n = 0; n < 12; n++) {
			Matcher matcher = Pattern.compile("\\$\\{([^}]+)}").matcher(result);
			if (!matcher.find())
				return result;
			StringBuilder replaced = new StringBuilder();
			do {
				// An unknown name aborts resolution instead of leaving the placeholder in place.
				String variable = properties.get(matcher.group(1));
				if (variable == null)
					throw new IllegalArgumentException("Unresolved Maven property ${" + matcher.group(1) + "}");
				// quoteReplacement keeps dollar signs and backslashes in values, such as Windows
				// paths, literal.
				matcher.appendReplacement(replaced, Matcher.quoteReplacement(variable));
			} while (matcher.find());
			matcher.appendTail(replaced);
			result = replaced.toString();
		}
		throw new IllegalArgumentException("Cyclic Maven property in: " + result);
	}

	/**
	 * Returns the first glij-maven-plugin configuration: the plugin-level element wins over
	 * executions, and among executions the first one that has a configuration wins; a matching
	 * plugin without any moves the search on to the next plugin.
	 */
	private static Element findConfiguration(Element plugins) {
		if (plugins == null)
			return null;
		for (Element plugin : children(plugins, "plugin")) {
			if (!"glij-maven-plugin".equals(text(plugin, "artifactId")))
				continue;
			Element direct = child(plugin, "configuration");
			if (direct != null)
				return direct;
			Element executions = child(plugin, "executions");
			// children returns an empty list when the executions element is missing, so the loop
			// simply does nothing.
			for (Element execution : children(executions, "execution")) {
				Element configured = child(execution, "configuration");
				if (configured != null)
					return configured;
			}
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element element = child(parent, name);
		return element == null ? "" : element.getTextContent().trim();
	}

	/**
	 * Searches only direct child elements and returns the first match, so nested elements with the
	 * same tag are ignored.
	 */
	private static Element child(Element parent, String name) {
		if (parent == null)
			return null;
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element element && name.equals(element.getTagName()))
				return element;
		return null;
	}

	/**
	 * Returns element children only, skipping text and comment nodes, and an empty list for a null
	 * parent.
	 */
	private static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<>();
		if (parent == null)
			return result;
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element element)
				result.add(element);
		return result;
	}

	private static List<Element> children(Element parent, String name) {
		return children(parent).stream().filter(element -> name.equals(element.getTagName())).toList();
	}
}
