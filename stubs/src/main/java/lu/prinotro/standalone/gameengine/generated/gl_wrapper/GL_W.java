/*
 * STAND-IN, not the real engine: the game engine that generated shader classes call can't be had,
 * so this records the OpenGL calls it gets instead of reaching a GPU. With no GPU, work is done as
 * soon as it is issued: a live fence is always signalled, and a deleted or unknown one fails.
 */
package lu.prinotro.standalone.gameengine.generated.gl_wrapper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class GL_W {

	public static final int GL_TRIANGLES = 0x0004, GL_UNSIGNED_INT = 0x1405, GL_SHADER_STORAGE_BUFFER = 0x90D2,
			GL_SHADER_STORAGE_BARRIER_BIT = 0x2000, GL_SYNC_GPU_COMMANDS_COMPLETE = 0x9117, GL_SYNC_FLUSH_COMMANDS_BIT = 0x1,
			GL_ALREADY_SIGNALED = 0x911A, GL_CONDITION_SATISFIED = 0x911C, GL_WAIT_FAILED = 0x911D;

	private static final List<String> CALLS = new CopyOnWriteArrayList<>();
	private static final Set<Long> FENCES = ConcurrentHashMap.newKeySet();
	private static final AtomicLong NEXT_FENCE = new AtomicLong(1);

	private GL_W() {}

	/** The calls received so far, oldest first, as "name(arg, ...)". */
	public static List<String> calls() {
		return List.copyOf(CALLS);
	}

	public static void reset() {
		CALLS.clear();
		FENCES.clear();
	}

	private static void record(String name, Object... args) {
		CALLS.add(name + "(" + String.join(", ", java.util.Arrays.stream(args).map(String::valueOf).toList()) + ")");
	}

	public static void glBindBufferBase(int target, int index, int buffer) {
		record("glBindBufferBase", target, index, buffer);
	}

	public static void glDispatchCompute(int x, int y, int z) {
		record("glDispatchCompute", x, y, z);
	}

	public static void glMemoryBarrier(int barriers) {
		record("glMemoryBarrier", barriers);
	}

	public static void glDrawArrays(int mode, int first, int count) {
		record("glDrawArrays", mode, first, count);
	}

	public static void glDrawElements(int mode, int count, int type, long indices) {
		record("glDrawElements", mode, count, type, indices);
	}

	public static long glFenceSync(int condition, int flags) {
		long fence = NEXT_FENCE.getAndIncrement();
		FENCES.add(fence);
		record("glFenceSync", condition, flags);
		return fence;
	}

	public static int glClientWaitSync(long fence, int flags, long timeout) {
		record("glClientWaitSync", fence, flags, timeout);
		return FENCES.contains(fence) ? GL_ALREADY_SIGNALED : GL_WAIT_FAILED;
	}

	public static void glDeleteSync(long fence) {
		FENCES.remove(fence);
		record("glDeleteSync", fence);
	}
}
