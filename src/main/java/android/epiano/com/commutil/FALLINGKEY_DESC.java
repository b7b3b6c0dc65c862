package android.epiano.com.commutil;

/**
 * Display settings for the falling key view. A zero in scale or zoom means "not set".
 */
public class FALLINGKEY_DESC {
	 int oritention;// 1 hor, 0 ver
	 int rotate;// 0: no rotation, 1 rotation 90, 2, rotation 180 , 3 roration 270
	 int fish;//  0: no fish, no hole 1 black edge
	 float scale; // angle span
	 int needalpha;     // 1 half black half white, 2 white left 3 white right 4 whith up, 5 white down
	 int alphafilter; // 1 av 2, max value thresh
	 float zoom; // scale one row individually
	 
	 public void FALLINGKEY_DESC(){
		 this.reset();
	 }
	 
	 /**
	  * Sets every field to 0. For scale and zoom, 0 means unset rather than a real factor.
	  */
	 void reset(){
		 this.oritention = 0;
		 this.rotate = 0;
		 this.fish = 0;
		 this.scale = 0; // attention, 0 means no set, 1 mean totally fish
		 this.needalpha = 0;
		 this.alphafilter = 0;
		 this.zoom = 0; // attention 0 means no set..
	 }
}
