/*
 * Declares an empty public class with no fields or methods.
 */
package com.dorrolia.df.cybertriage.core.ingest;

public class BlackboardArtifactBridge {
}
