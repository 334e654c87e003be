/*
 * Pairs a path with the paint used to draw it; both fields start null.
 */
package com.teldevex.models;

import android.graphics.Paint;
import android.graphics.Path;

public class DrawingPath {
	public Path path;
	public Paint paint;
}
