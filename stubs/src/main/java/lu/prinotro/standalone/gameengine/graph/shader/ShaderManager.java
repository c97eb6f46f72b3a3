/*
 * STAND-IN, not the real engine: the shader cache that user code hands to GLiJ methods.
 */
package lu.prinotro.standalone.gameengine.graph.shader;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ShaderManager {

	private final Map<Class<?>, AbstractShader> shaders = new HashMap<>();

	/** Builds the shader of this class once, through the supplier, and keeps it. */
	public synchronized <T extends AbstractShader> T getAbstractShader(Class<T> type, Supplier<T> factory) {
		AbstractShader cached = shaders.get(type);
		if (cached == null) {
			T created = factory.get();
			created.createUniforms();
			shaders.put(type, created);
			return created;
		}
		return type.cast(cached);
	}
}
