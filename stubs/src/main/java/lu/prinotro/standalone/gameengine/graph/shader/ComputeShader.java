/*
 * STAND-IN, not the real engine: base of generated compute shader classes.
 */
package lu.prinotro.standalone.gameengine.graph.shader;

import java.util.Map;

import org.joml.Vector3ic;

import lu.prinotro.standalone.gameengine.graph.shader.part.ComputeShaderPart;

public abstract class ComputeShader extends AbstractShader {

	private final ComputeShaderPart part;

	/** The local size is already in the part's definitions and source. */
	protected ComputeShader(ComputeShaderPart part, Vector3ic localSize) {
		this.part = part;
	}

	/** The definitions a compute part of this local size is built with. */
	protected static Map<String, String> getBaseBuildingDeps(Vector3ic localSize) {
		return Map.of("LOCAL_SIZE_X", Integer.toString(localSize.x()), "LOCAL_SIZE_Y", Integer.toString(localSize.y()),
				"LOCAL_SIZE_Z", Integer.toString(localSize.z()));
	}

	public ComputeShaderPart getPart() {
		return part;
	}
}
