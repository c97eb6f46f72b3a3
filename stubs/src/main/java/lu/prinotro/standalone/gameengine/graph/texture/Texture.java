/*
 * STAND-IN, not the real engine: a texture that remembers the slot it was last bound to.
 */
package lu.prinotro.standalone.gameengine.graph.texture;

public class Texture {

	private int slot = -1;

	public void bind(int slot) {
		this.slot = slot;
	}

	public int getBoundSlot() {
		return slot;
	}
}
