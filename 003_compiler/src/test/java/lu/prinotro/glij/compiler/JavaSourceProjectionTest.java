/*
 * Tests JavaSourceProjection, which replaces shader bodies with delegation code to give a Java
 * view of a GLiJ file. It maps offsets and edits between that view and the original text. Offsets
 * outside a replaced range map both ways, and offsets inside one have no counterpart. A change in
 * the Java text is translated back only when it lies outside every replaced range.
 */
package lu.prinotro.glij.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import org.junit.jupiter.api.Test;

class JavaSourceProjectionTest {

	@Test
	void projectionMapsOffsetsAndEditsOutsideShaderBodies() {
		String source = GLiJProjects.PARTICLES;
		JavaSourceProjection projection = GLiJCompiler.projectJava("Particles.java", source);
		String java = projection.javaSource();
		assertTrue(java.contains("__polyShader.dispatch(blocking, groups)"));
		int glij = source.indexOf("public static void draw");
		// Text before a replaced range maps to the same text in the Java form, in both directions.
		assertEquals(OptionalInt.of(java.indexOf("public static void draw")), projection.toJavaOffset(glij));
		assertEquals(OptionalInt.of(glij), projection.toOriginalOffset(java.indexOf("public static void draw")));
		// An offset inside a shader body has no Java counterpart.
		assertEquals(OptionalInt.empty(), projection.toJavaOffset(source.indexOf("gl_GlobalInvocationID")));
		// The end of the source maps to the end of the Java text.
		assertEquals(OptionalInt.of(java.length()), projection.toJavaOffset(source.length()));

		int imports = java.indexOf("import org.joml.Matrix4f;");
		String edited = java.substring(0, imports) + "import java.util.List;\n" + java.substring(imports);
		// The Edit gives a start and end in the GLiJ text and the text to put there; applying it
		// must add the same import to the source.
		JavaSourceProjection.Edit edit = projection.translateJavaChange(edited).orElseThrow();
		assertEquals(source.substring(0, source.indexOf("import org.joml.Matrix4f;")) + "import java.util.List;\n"
				+ source.substring(source.indexOf("import org.joml.Matrix4f;")),
				source.substring(0, edit.start()) + edit.replacement() + source.substring(edit.end()));
		int delegation = java.indexOf("__polyCache");
		// A change inside generated delegation code cannot be mapped back, so no edit is returned.
		assertEquals(Optional.empty(), projection.translateJavaChange(java.substring(0, delegation) + "x" + java.substring(delegation)));
		// Unchanged Java yields no edit.
		assertEquals(Optional.empty(), projection.translateJavaChange(java));
		// A file without shader methods is its own projection.
		assertEquals("class A {}", GLiJCompiler.projectJava("A.java", "class A {}").javaSource());
	}

	@Test
	void replacementsMustNotOverlap() {
		// The four characters "{xy}" at [2, 6) become the three characters "{z}". So source offset
		// 7, the "d" after the range, shifts back one to 6.
		JavaSourceProjection projection = JavaSourceProjection.create("ab{xy}cd", List.of(new JavaSourceProjection.Replacement(2, 6, "{z}")));
		assertEquals("ab{z}cd", projection.javaSource());
		assertEquals(OptionalInt.of(6), projection.toJavaOffset(7));
		// The start of a replaced range counts as inside it, so it has no Java offset.
		assertEquals(OptionalInt.empty(), projection.toJavaOffset(2));
		// The ranges [1, 4) and [3, 5) share offset 3, so the replacements are refused.
		assertThrows(IllegalArgumentException.class, () -> JavaSourceProjection.create("abcdef",
				List.of(new JavaSourceProjection.Replacement(1, 4, ""), new JavaSourceProjection.Replacement(3, 5, ""))));
	}
}
