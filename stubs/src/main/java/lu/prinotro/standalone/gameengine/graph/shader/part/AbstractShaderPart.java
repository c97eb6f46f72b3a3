/*
 * STAND-IN, not the real engine: a shader stage's source, read from the class path. Nothing is
 * compiled, since there is no GPU.
 */
package lu.prinotro.standalone.gameengine.graph.shader.part;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public abstract class AbstractShaderPart {

	private static final String CLASSPATH = "classpath:/";

	private final String source;

	protected AbstractShaderPart(String source) {
		this.source = source;
	}

	/** Reads a "classpath:/..." resource; a ".comp" file gives a {@link ComputeShaderPart}. */
	public static AbstractShaderPart load(String location) {
		return load(location, Map.of());
	}

	public static AbstractShaderPart load(String location, Map<String, String> definitions) {
		if (!location.startsWith(CLASSPATH))
			throw new IllegalArgumentException("Not a class path location: " + location);
		String resource = location.substring(CLASSPATH.length());
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try (InputStream in = (loader == null ? AbstractShaderPart.class.getClassLoader() : loader).getResourceAsStream(resource)) {
			if (in == null)
				throw new IllegalArgumentException("Missing shader resource: " + location);
			String source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return location.endsWith(".comp") ? new ComputeShaderPart(source, definitions)
					: new AbstractShaderPart(source) {};
		} catch (IOException failure) {
			throw new UncheckedIOException(failure);
		}
	}

	public String getSource() {
		return source;
	}
}
