/*
 * Image that tracks a validity flag per slice and reacts to clicks made with the hand or rectangle
 * tool. A left click shows or hides the overlay. A right click flips the current slice's flag,
 * colors its ROIs green or black, redraws, and passes the slice index to the AVProcessor. setStack
 * resets every flag to true, and setAVProcessor must be called before a right click.
 * addClickListener attaches an adapter to the canvas once.
 */
package ZalteTra;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.Roi;
import ij.gui.Toolbar;

import inputprocessor.AVProcessor;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IsletPlus extends ImagePlus {
	
	/*
	 * Allow switching of visibility of all overlays and toggle tag validity on
	 * mouse click
	 */

	private List<Boolean> valid;
	private AVProcessor proc;
	
	public IsletPlus() {
		super();
	}
	public IsletPlus(ImagePlus img) {
		super(img.getTitle(), img.getStack());
	}
	
	public IsletPlus(String name, ImageStack stack) {
		super(name, stack);
	}
	
	public MouseAdapter mouseSwitchContours = new MouseAdapter() {
	    @Override
	    public void mouseClicked(MouseEvent e) {
	    	if( (Toolbar.getToolId() == Toolbar.HAND || Toolbar.getToolId() == Toolbar.RECTANGLE) && e.getButton() == MouseEvent.BUTTON1 ) { 
	    		setHideOverlay( !getHideOverlay() );
	    	}
	    }
	};
	
	public MouseAdapter mouseToggleValid = new MouseAdapter() {
		
		@Override
	    public void mouseClicked(MouseEvent e) {
	    	if( (Toolbar.getToolId() == Toolbar.HAND || Toolbar.getToolId() == Toolbar.RECTANGLE) && e.getButton() == MouseEvent.BUTTON3 ) { 
	    		// Slices are 1-based in ImagePlus, while the validity list and the processor use
	    		// 0-based indexes.
	    		int slice = getCurrentSlice() - 1;
	    		// The overlay is forced visible so the color change can be seen.
	    		setHideOverlay(false);
	    		boolean sliceValid = ! getValid(slice);
	    		setValid(slice, sliceValid);
	    		for( Roi roi: getOverlay().toArray() ) {
	    			// ROI positions are 1-based, hence the comparison with slice + 1.
	    			if(roi.getPosition() == (slice + 1) ) 
			        	roi.setStrokeColor( sliceValid ? Color.GREEN : Color.BLACK );
	    		}
	    		updateAndDraw();
	    		proc.handleImageToggle(slice);
	    	}
	    }
	    
	};
	
	public void setAVProcessor(AVProcessor proc) {
		this.proc = proc;
	}
	
	public boolean getValid(int i) {
		return valid.get(i);
	}
	
	
	public void setValid(int i, boolean value) {
		valid.set(i, value);
	}
	
	public void setValid(List<Boolean> valid) {
		this.valid = valid;
	}
	
	@Override
	public void setStack(String name, ImageStack stack) {
		super.setStack(name, stack);
		this.valid = new ArrayList<Boolean>();
		for(int i=0; i< stack.getSize(); i++) {
			valid.add(true);
		}
	}
	
	public void addClickListener(MouseAdapter mouseAdapter) {
		ImageCanvas canvas = this.getCanvas();
		if (canvas != null) {
			// With the popup menu off, a right click reaches the validity toggle.
			canvas.disablePopupMenu(true);
			MouseListener[] listeners = canvas.getMouseListeners();
			// Registering the same adapter twice would fire two toggles per click, and the second
			// would cancel the first.
			if (!Arrays.asList(listeners).contains(mouseAdapter)) {
				canvas.addMouseListener(mouseAdapter);
			}
		}
	}

}
