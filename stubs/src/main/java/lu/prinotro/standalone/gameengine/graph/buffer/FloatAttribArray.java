/*
 * STAND-IN, not the real engine: a float storage buffer.
 */
package lu.prinotro.standalone.gameengine.graph.buffer;

public class FloatAttribArray extends AttribArray {
}
