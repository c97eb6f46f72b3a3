/*
 * Turns an Eclipse project into a Maven source layout, and maps filesystem paths under the project
 * location back to workspace handles. read keeps one layout per project in a synchronized weak map
 * and reuses it while the pom.xml modification time matches the stored one. A missing pom is
 * recorded as a null time. workspaceFile and workspaceFolder normalize both paths, reject anything
 * outside the project root, and build the handle from the root-relative path.
 */
package lu.prinotro.glij.eclipse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import lu.prinotro.glij.compiler.MavenSourceLayout;
import lu.prinotro.glij.compiler.SourceLayout;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;

/** Bridges between Maven layout discovery and Eclipse resource paths. */
public final class EclipseSourceLayouts {

	/**
	 * Pairs the pom.xml timestamp seen when the layout was read with the layout built from it; a
	 * null timestamp means no pom existed then.
	 */
	private record Cached(FileTime modified, SourceLayout layout) {}

	private EclipseSourceLayouts() {}

	/**
	 * Weak keys let an entry disappear once its project handle is no longer referenced elsewhere,
	 * and the synchronized wrapper lets concurrent callers share the map.
	 */
	private static final Map<IProject, Cached> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Reads the project Maven layout. The result is cached until the modification time of {@code pom.xml} changes.
	 */
	public static SourceLayout read(final IProject project) throws IOException {
		if(project.getLocation() == null) {
			throw new IOException("Project has no local filesystem location: " + project.getName());
		}

		final Path root = project.getLocation().toFile().toPath();
		final Path pom = root.resolve("pom.xml");
		// For example, if pom.xml is deleted after a cached read, modified becomes null and
		// differs from the stored time, so the layout is read again.
		final FileTime modified = Files.exists(pom) ? Files.getLastModifiedTime(pom) : null;
		final Cached cached = CACHE.get(project);

		// Objects.equals treats two nulls as equal, so a project without a pom keeps reusing its
		// cached layout.
		if(cached != null && Objects.equals(cached.modified(), modified)) {
			return cached.layout();
		}

		final SourceLayout layout = MavenSourceLayout.read(root);
		CACHE.put(project, new Cached(modified, layout));
		return layout;
	}

	/** Converts a project-local filesystem path to a workspace file handle. */
	public static IFile workspaceFile(final IProject project, final Path file) {
		if(project.getLocation() == null) {
			return null;
		}

		final Path root = project.getLocation().toFile().toPath().toAbsolutePath().normalize();
		final Path target = file.toAbsolutePath().normalize();

		// Path.startsWith compares whole name elements, so /ws/proj2/a is not treated as inside
		// /ws/proj.
		if(!target.startsWith(root)) {
			return null;
		}

		// Backslashes are replaced so that Windows separators become the '/' segments used by
		// Eclipse paths.
		return project.getFile(new org.eclipse.core.runtime.Path(root.relativize(target).toString().replace('\\', '/')));
	}

	/** Converts a project-local folder path to a workspace folder handle. */
	public static IFolder workspaceFolder(final IProject project, final Path folder) {
		if(project.getLocation() == null) {
			return null;
		}

		final Path root = project.getLocation().toFile().toPath().toAbsolutePath().normalize();
		final Path target = folder.toAbsolutePath().normalize();

		// A path equal to the root is also rejected, so a returned folder handle always names a
		// subfolder of the project.
		if(!target.startsWith(root) || target.equals(root)) {
			return null;
		}

		return project.getFolder(new org.eclipse.core.runtime.Path(root.relativize(target).toString().replace('\\', '/')));
	}

}
