/*
 * Records a shader method body's brace offsets, inner text and annotation kind.
 */
package lu.prinotro.glij.compiler.source;

public record MethodRegion(int openBrace, int closeBrace, String shaderBody, String kind) {
}
