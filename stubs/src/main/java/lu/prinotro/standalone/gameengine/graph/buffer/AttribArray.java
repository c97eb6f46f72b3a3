/*
 * STAND-IN, not the real engine: a GPU buffer handle with a unique id and its data kept in memory.
 */
package lu.prinotro.standalone.gameengine.graph.buffer;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AttribArray {

	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

	private final int glId = NEXT_ID.getAndIncrement();
	private boolean bound;

	public int getGlId() {
		return glId;
	}

	public void bind() {
		bound = true;
	}

	public boolean isBound() {
		return bound;
	}
}
