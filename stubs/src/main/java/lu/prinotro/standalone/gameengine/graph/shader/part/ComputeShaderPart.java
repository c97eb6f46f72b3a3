/*
 * STAND-IN, not the real engine: a compute stage with the definitions it was built with.
 */
package lu.prinotro.standalone.gameengine.graph.shader.part;

import java.util.Map;

public final class ComputeShaderPart extends AbstractShaderPart {

	private final Map<String, String> definitions;

	ComputeShaderPart(String source, Map<String, String> definitions) {
		super(source);
		this.definitions = Map.copyOf(definitions);
	}

	public Map<String, String> getDefinitions() {
		return definitions;
	}
}
