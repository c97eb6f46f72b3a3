package lu.prinotro.glij.api;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * A simple Semaphore used for synchronizing GPU kernel completion.
 *
 * This class allows the caller to poll if a kernel has finished, wait for
 * completion, and release associated resources.
 */
public class Semaphore implements AutoCloseable {

	/** Supplies the completion status (true if the kernel has finished). */
	private final BooleanSupplier poll;

	/** Blocks until the associated kernel has completed execution. */
	private final Runnable waitForCompletion;

	/** Releases any resources held by this semaphore. */
	private final Runnable release;

	/** Tracks whether this semaphore has been closed. */
	private final AtomicBoolean closed = new AtomicBoolean();

	/**
	 * Constructs a new Semaphore with the specified behaviors.
	 *
	 * @param poll Supplies the completion status.
	 * @param waitForCompletion Blocks until the associated kernel has finished.
	 * @param release Releases associated resources.
	 */
	public Semaphore(BooleanSupplier poll, Runnable waitForCompletion, Runnable release) {
		// All three callbacks are required; a null fails here instead of at first use.
		this.poll = Objects.requireNonNull(poll);
		this.waitForCompletion = Objects.requireNonNull(waitForCompletion);
		this.release = Objects.requireNonNull(release);
	}

	/**
	 * Polls to determine whether the associated kernel has finished execution.
	 *
	 * @return true if the kernel has completed; false otherwise.
	 */
	public boolean isDone() {
		// Asks the supplier on every call; no completion state is cached here.
		return this.poll.getAsBoolean();
	}

	/**
	 * Blocks until the associated kernel has completed execution.
	 * This call delegates to the internal waitForCompletion runnable.
	 */
	public void await() {
		// Waiting does not release resources; close() is still needed afterwards.
		this.waitForCompletion.run();
	}

	/**
	 * Releases any resources held by this semaphore.
	 * This method is called automatically when closing the semaphore and ensures that
	 * release is performed only once.
	 */
	@Override
	public void close() {
		// Only the first close runs release, even if several threads close at once; later calls do
		// nothing.
		if (this.closed.compareAndSet(false, true)) {
			this.release.run();
		}
	}
}
