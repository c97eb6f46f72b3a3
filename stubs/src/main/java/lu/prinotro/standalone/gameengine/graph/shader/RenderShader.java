/*
 * STAND-IN, not the real engine: base of generated render shader classes.
 */
package lu.prinotro.standalone.gameengine.graph.shader;

import lu.prinotro.standalone.gameengine.graph.shader.part.AbstractShaderPart;

public abstract class RenderShader extends AbstractShader {

	private final AbstractShaderPart vertex, fragment;

	protected RenderShader(AbstractShaderPart vertex, AbstractShaderPart fragment) {
		this.vertex = vertex;
		this.fragment = fragment;
	}

	public AbstractShaderPart getVertex() {
		return vertex;
	}

	public AbstractShaderPart getFragment() {
		return fragment;
	}
}
