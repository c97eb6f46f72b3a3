/*
 * STAND-IN, not the real engine: a float storage buffer.
 */
package lu.prinotro.standalone.gameengine.graph.buffer;

public class FloatAttribArray extends AttribArray {

	private final float[] data;

	public FloatAttribArray(float... data) {
		this.data = data.clone();
	}

	public float[] getData() {
		return data.clone();
	}
}
