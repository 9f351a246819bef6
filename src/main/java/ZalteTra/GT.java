/*
 * Three label classes (islet, background, exocrine) with fixed ints, plus shared static maps
 * giving each class a color and a label-image pixel value. The static block leaves both maps
 * empty, so resetMap must run before the pixel map is read.
 */
package ZalteTra;

import ij.ImagePlus;
import ij.process.ImageStatistics;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public enum GT {
	ISL (0),
	BG  (1),
	EXO (2);
	
	private int value;

	public static Map<GT, Color> color;
	/**
	 * Bidirectional, so a pixel value read from a label image can be looked up back to its class.
	 */
	public static BidiMap<GT, Integer> map;
	
	static {
		color = new HashMap<GT, Color>();
       map = new DualHashBidiMap<>();
	}
	
    private GT(int val) {
		value = val;
	}
    
    public int toInt() {
    		return value;
    }
 
    public static void resetMap() {
     	map.put(GT.EXO, 127); map.put(GT.ISL, 255); map.put(GT.BG, 0);
    }
    
    // binary label images (max 1) have no exocrine class
    public static void adjustMap(ImagePlus gt) {
    		ImageStatistics stats = gt.getStatistics();
    		if(stats.max == 1) {
    			// Background keeps 0 from resetMap, so a 0/1 image maps to background and islet
    			// only.
    			map.remove(GT.EXO); map.put(GT.ISL, 1);
    		}
    }
}
