/*
 * STAND-IN, not the real engine: a GPU buffer handle with a unique id; there is no GPU to bind it on.
 */
package lu.prinotro.standalone.gameengine.graph.buffer;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AttribArray {

	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

	private final int glId = NEXT_ID.getAndIncrement();

	public int getGlId() {
		return glId;
	}

	public void bind() {
	}
}
