/*
 * Plain unit tests, needing no workbench, for GpuHighlightRegions, which finds shader spans in
 * GLiJ source, and GpuLexicalHighlighter, which classifies tokens inside them. SOURCE holds a
 * @ShaderFunction body, the two stage blocks of a @GlRender method, and a Java method whose string
 * literal looks like a stage header.
 */
package lu.prinotro.glij.eclipse.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GpuHighlightingTest {

	private static final String SOURCE = """
			class A {
			    @ShaderFunction
			    static float half(float x) { return x * 0.5; }
			    @GlRender
			    void draw(@Uniform(name = "m") Matrix4f model, Mesh mesh) {
			        vertex(in vec3 p) : { void main() { gl_Position = model * vec4(p, 1.0); } }
			        fragment() { void main() {} }
			    }
			    void java() { String s = "vertex() { }"; }
			}
			""";

	@Test
	void shaderRegionsCoverFunctionBodiesAndStageBlocksOnly() {
		List<GpuHighlightRegions.Span> spans = GpuHighlightRegions.find(SOURCE);
		// Three spans: the half body, the vertex block and the fragment block; the string literal
		// yields none.
		assertEquals(3, spans.size(), spans.toString());
		assertTrue(GpuHighlightRegions.contains(SOURCE, SOURCE.indexOf("x * 0.5")));
		assertTrue(GpuHighlightRegions.contains(SOURCE, SOURCE.indexOf("gl_Position")));
		assertTrue(GpuHighlightRegions.contains(SOURCE, SOURCE.indexOf("fragment()")));
		// The parameters of draw lie outside every region.
		assertFalse(GpuHighlightRegions.contains(SOURCE, SOURCE.indexOf("Mesh mesh")));
		assertFalse(GpuHighlightRegions.contains(SOURCE, SOURCE.indexOf("String s")));
		// While a body is still being typed, the open body runs to the end of the text.
		String typing = SOURCE.substring(0, SOURCE.indexOf("return x"));
		assertTrue(GpuHighlightRegions.contains(typing, typing.length() - 1));
	}

	@Test
	void tokensAreClassifiedWithUniformsFromTheSignature() {
		int start = SOURCE.indexOf("vertex(");
		// Uniforms come from @Uniform parameters of the method around start, under the parameter
		// name (model, not "m"); mesh has no @Uniform.
		Set<String> uniforms = GpuLexicalHighlighter.uniforms(SOURCE, start);
		assertEquals(Set.of("model"), uniforms);
		String line = "#define K 2\nvoid main() { gl_Position = model * vec4(p, 1.0); // done\n}";
		// Each token is rendered as its text, "=", and its category, covering the whole string.
		List<String> categories = GpuLexicalHighlighter.scan(line, 0, line.length(), uniforms).stream()
				.map(token -> line.substring(token.start(), token.end()) + "=" + token.category()).toList();
		// Whitespace and punctuation give no tokens. model is a uniform because it is in the set,
		// and p, being unknown, counts as a variable.
		assertEquals(List.of("#define K 2=preprocessor", "void=keyword", "main=function", "gl_Position=systemConstant", "model=uniform",
				"vec4=type", "p=variable", "1.0=number", "// done=comment"), categories);
	}
}
