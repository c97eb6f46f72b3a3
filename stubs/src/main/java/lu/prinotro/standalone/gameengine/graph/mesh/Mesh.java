/*
 * STAND-IN, not the real engine: a mesh's vertex and index counts, with no GPU buffers.
 */
package lu.prinotro.standalone.gameengine.graph.mesh;

public class Mesh {

	private final int vertexCount, indicesCount;
	private boolean bound;

	public Mesh(int vertexCount, int indicesCount) {
		this.vertexCount = vertexCount;
		this.indicesCount = indicesCount;
	}

	public void bind() {
		bound = true;
	}

	public void unbind() {
		bound = false;
	}

	public boolean isBound() {
		return bound;
	}

	public int getVertexCount() {
		return vertexCount;
	}

	public int getIndicesCount() {
		return indicesCount;
	}
}
