/*
 * Holds a single shared NamedMarker built with the name "NULL".
 */
package util.constants;

import markers.NamedMarker;

public abstract class Constants {
    public static final NamedMarker NULL_VALUE = new NamedMarker("NULL", 2);
}
