/*
 * STAND-IN, not the real engine: a shader program's uniforms and binding state, kept in memory.
 */
package lu.prinotro.standalone.gameengine.graph.shader;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractShader {

	private final Map<String, Object> uniforms = new HashMap<>();
	private boolean bound;

	/** Called once by {@link ShaderManager} after the shader is built. */
	public void createUniforms() {
	}

	public void createUniform(String name) {
		uniforms.putIfAbsent(name, null);
	}

	public void setUniform(String name, Object value) {
		if (!uniforms.containsKey(name))
			throw new IllegalStateException("Uniform not created: " + name);
		if (!bound)
			throw new IllegalStateException("Shader not bound while setting " + name);
		uniforms.put(name, value);
	}

	public Object getUniform(String name) {
		return uniforms.get(name);
	}

	public void bind() {
		bound = true;
	}
}
