/*
 * STAND-IN, not the real engine: a mesh's vertex and index counts, with no GPU buffers to bind.
 */
package lu.prinotro.standalone.gameengine.graph.mesh;

public class Mesh {

	private final int vertexCount, indicesCount;

	public Mesh(int vertexCount, int indicesCount) {
		this.vertexCount = vertexCount;
		this.indicesCount = indicesCount;
	}

	public void bind() {
	}

	public void unbind() {
	}

	public int getVertexCount() {
		return vertexCount;
	}

	public int getIndicesCount() {
		return indicesCount;
	}
}
