package org.eclipse.fx.core;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * <p>
 * Simple representation of a URI
 * </p>
 * <p>
 * The URI is provided to allow operation that pertain to lookup from within the OSGi bundle system
 * </p>
 */
public interface URI {

	/**
	 * @return the host component of this URI. Can be null
	 */
	public @Nullable String host();

	/**
	 * @return <code>true</code> if this URI uses an OSGi bundle within the EquinoxBundle and
	 *         <code>false</code> otherwise
	 */
	public boolean isPlatformPlugin();

	/**
	 * Returns the segments literally as given (NOT interpreted) in the URI's path.
	 *
	 * @param index the index of the segment. Indexing is zero based.
	 * @return the segment. Can be null
	 * @exception IndexOutOfBoundsException if an illegal index is specified.
	 */
	public @Nullable String segment(int index);

	/**
	 * Returns the number of segments that are in the uri's path.
	 *
	 * @return int
	 */
	public int segmentCount();

	/**
	 * @return true if this URI contains a query section
	 */
	public boolean hasQuery();

	/**
	 * @return the literal query component of this URI. Can be null
	 */
	public @Nullable String query();

	/**
	 * @return the last segment or null if there are no segments
	 */
	public @Nullable String lastSegment();

	/**
	 * Creates a new URI
	 *
	 * @param s the string uri representation
	 *
	 * @return the {@link URI} representation of the passed string
	 */
	public static URI create(@NonNull String s) {
		// The string is handed to SimpleURI as given; no parsing or checking happens in this
		// method.
		return new SimpleURI(s);
	}

	/**
	 * Creates a new platform plugin URI
	 *
	 * @param symbolicBundleName the symbolic name of the bundle
	 * @param path the path relative to the bundle
	 *
	 * @return the resulting URI
	 */
	public static URI createPlatformPluginURI(String symbolicBundleName, String path) {
		// Plain concatenation: ("org.example.ui", "css/main.css") gives
		// "platform:/plugin/org.example.ui/css/main.css". A path starting with "/" produces a
		// double slash, and a null argument becomes the text "null".
		return new SimpleURI("platform:/plugin/" + symbolicBundleName + "/" + path);
	}

}
