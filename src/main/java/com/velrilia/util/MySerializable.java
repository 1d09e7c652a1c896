package com.velrilia.util;

import java.io.Serializable;

/**
 * Marker for the app's data classes, so they can travel in Intent extras and caches.
 */
public interface MySerializable extends Serializable {
}
