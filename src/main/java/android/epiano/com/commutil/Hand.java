/*
 * Collects up to 50 points of one stroke for a page and owner; both add methods clear synced
 * whenever they store a point, and clear empties the used slots.
 */
package android.epiano.com.commutil;

import android.graphics.Point;

public class Hand {
	final int MAX_POINT = 50;

	int id = -1;
	boolean sended;// do not need to sync a empty obj
	public int pageid = -1;
	boolean	synced;

	public Point[] mPoints = new Point[MAX_POINT];
	int count;

	long owner;

	public Hand(int pageid, long owner){
		this.pageid = pageid;
		this.owner = owner;
	}
	public int addapoint(int index, int x, int y) {
		if( index >= MAX_POINT)
			return 0;
		// count becomes one past the highest index written, so addapoint(5, x, y) on an empty hand
		// gives count 6 with slots 0 to 4 still null.
		if( (index+1) >= count)
			count = index + 1;

		Point ap = new Point(x, y);
		this.mPoints[index] = ap;
		this.synced = false;
		return 1;
	}
	public int addapoint(int x, int y) {
		if( count >= MAX_POINT)
			return 0;

		// skip a point equal to the last one
		if ((count > 0) &&
			(mPoints[count-1].x == x) &&
			(mPoints[count-1].y == y)){
			return 1;
		}
		Point ap = new Point(x, y);
		this.mPoints[count++] = ap;
		this.synced = false;
		return 1;
	}
	
	public int getsize(){
		return this.count;
	}


	public void	clear() {
		int i = 0;
		for(i = 0; i < this.count; i++)
			mPoints[i] = null;
		this.count = 0;
	}
}
