// Stand-in for hellocharts (lecho.lib.hellocharts): the served jar needs support-v4 23 at run
// time, which no registry serves as a jar, so this is a small working replacement written from
// this app's calls.
package lecho.lib.hellocharts.model;

/** One point of a line. */
public class PointValue {

	private final float x;
	private final float y;

	public PointValue(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
