/*
 * Declares an empty final class that has no members and no behavior.
 */
package com.dorsaza.robert.audiodriver;

public final class AudioDriverMarkerC {
}
