/*
 * Contract for types that can describe themselves as a string-keyed map.
 */
package com.dorrolia.df.cybertriage.core;

import java.util.Map;

public interface MapSerializer {
	Map<String, Object> toMap() ;
}
