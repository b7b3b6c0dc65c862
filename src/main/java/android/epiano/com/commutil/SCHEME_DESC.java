package android.epiano.com.commutil;

/**
 * Scheme-wide settings read from a scheme's desc.txt: where hit keys gather and how much key
 * images are zoomed. A keyzoom of 0 means "not set".
 */
public class SCHEME_DESC {
	/**
	 * x and y of the point where hit keys gather.
	 */
	int gathersuccx0;
	int gathersuccy0;
	float keyzoom;
}
