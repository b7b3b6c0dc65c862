/*
 * Moves a point along the parabola y = a*x*x + b*x + c, with x advancing by an amount that swings
 * with |sin| of the elapsed ticks.
 */
package android.epiano.com.commutil;

import android.graphics.Bitmap;

public class CWanderFish {
	
	int mCurX=0;		//cur position .
	int mCurY=0;		//cur position .
	int mRangeX = 0;
	int mRangeY = 0;
	Bitmap mBitmap=null;
	float mA=0, mB=0, mC=0;		//y=a*x*x+b*x+c
	float mMaxSpeed=0;
	float mOmiga=0;
	long mStartTick=0;

	void SetCurve(float a, float b, float c,
					float maxspeed, float omiga,
					long starttick){
		mA=a;
		mB=b;
		mC=c;
		mMaxSpeed=maxspeed;
		mOmiga=omiga;
		mStartTick=starttick;
	}

	void CalcCurrentPos(long currenttick) {
		long l = currenttick-mStartTick;
		// Adds to x instead of setting it, so the distance covered depends on how often this is
		// called.
		mCurX += mMaxSpeed*Math.abs(Math.sin(mOmiga*l));
		mCurY = (int)(mA*mCurX*mCurX + mB*mCurX + mC);
		
	}

	int getX() {
		return mCurX;
	}

	int getY() {
		return mCurY;
	}

	boolean isDead() {
		// While the ranges stay at zero, every position counts as dead.
		if( mCurX<10 || mCurX>mRangeX || mCurY<10 || mCurY>mRangeY )
			return true;
		return false;
	}

	// a method with a return type, not a constructor
	public void CWanderFish() {}
}
