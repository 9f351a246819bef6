package corrector.lbr;

import corrector.colorcorrector.BlueChannel;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatBlitter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * A class for wrapping ColorProcessor with all its processing tools.
 */
@Deprecated
public class LBR {

	/**
	 * Numbers follow ImageJ's ColorProcessor channel order (1 red, 2 green, 3 blue), as getChannel
	 * and setChannel expect.
	 */
	private enum Channel {
		RED(1), GREEN(2), BLUE(3);

		private final int channel;
		Channel(int channel) { this.channel = channel; }
		public int toInt() { return this.channel; }
	}

	private ImageStack[] lbr ;
	private int sliceIdx = 0;
	private final int nSlices;
	private boolean normalize;
	private boolean dropBlue;
	private double nComponents;
	private boolean takeGreen;

	/** Constructor of LBR class
	 * @param img An RGB image to convert to L, Br, Rr components (LBR)
	 */
	public LBR(ImagePlus img, boolean inventBlue) {
		// Blue is always dropped and L is kept in 0..255 units.
		this(img, true, inventBlue, false);
	}

	/** Constructor of LBR class
	 * @param img An RGB image to convert to L, Br, Rr components (LBR)
	 * @param dropBlue Drop blue component.
	 * @param inventBlue Invent Br component from green channel if blue is missing.
	 * @param normalize Scale L down by 1/255
	 */
	public LBR(ImagePlus img, boolean dropBlue, boolean inventBlue, boolean normalize) {
		this.normalize = normalize;
		this.dropBlue = dropBlue;
		nSlices = img.getImageStackSize();
		this.lbr = new ImageStack[nSlices];
		// L is divided by this count, so it becomes the mean of the summed channels.
		// Reconstruction multiplies it back.
		nComponents = dropBlue ? 2 : 3;
		// Convert RGB slices to L, Br, Rr ImageStacks and put all ImageStacks into an array
		ImageStack imgStack = img.getStack();
		for (int slice = 0; slice < nSlices; slice ++) {
			// ImageStack slices are 1-based. A non-RGB image fails this cast.
			ColorProcessor ip = (ColorProcessor)imgStack.getProcessor(slice + 1);
			this.lbr[slice] = this.setLBRstack(ip, inventBlue);
		}
	}

	/**
	 * Single-image form: blue is always dropped and nSlices is 0, so setSliceIdx maps any
	 * non-negative index to 0.
	 */
	public LBR(ImageProcessor ip, boolean inventBlue, boolean normalize) {
		this.lbr = new ImageStack[1];
		this.normalize = normalize;
		nSlices = 0;
		dropBlue = true;
		nComponents = dropBlue ? 2 : 3;
		lbr[0] = this.setLBRstack((ColorProcessor)ip, inventBlue);
	}

	/**
	 * Returns channel / L per pixel. L must still be the raw channel sum, so that the weights of
	 * all components add up to 1. For example, R=100, G=50, B=50 gives L=200, Rr=0.5, Br=0.25.
	 */
	private FloatProcessor getColorWeight(ByteProcessor ip, FloatProcessor L) {
		FloatProcessor cp = ip.convertToFloatProcessor();
		FloatBlitter blitter = new FloatBlitter(cp) ;
		blitter.copyBits(L, 0, 0, Blitter.DIVIDE);
		return cp;
	}

	/**
	 * The sum is R + G + B, or R + 2G when green stands in for blue, or R + G when blue is
	 * dropped.
	 */
	private FloatProcessor getLcomponent(ColorProcessor in, boolean takeGreen) {
		FloatProcessor out = in.getChannel(Channel.GREEN.toInt(), null).convertToFloatProcessor();
		FloatBlitter blitter = new FloatBlitter(out);
		if (nComponents == 3) { // if not droping blue channel
			if (takeGreen) {
				out.multiply(2.00);
			} else {
				FloatProcessor b = in.getChannel(Channel.BLUE.toInt(), null).convertToFloatProcessor();
				blitter.copyBits(b, 0, 0, Blitter.ADD);
			}
		}

		FloatProcessor r = in.getChannel(Channel.RED.toInt(), null).convertToFloatProcessor();
		blitter.copyBits(r, 0, 0, Blitter.ADD);
		return out;
	}

	private ImageStack setLBRstack(ColorProcessor ip, boolean inventBlue) {
		// This is kept in a field, so after the multi-slice constructor it holds the last slice's
		// result.
		takeGreen = (new BlueChannel(ip)).isMissing(inventBlue);
		ByteProcessor Rp = ip.getChannel(Channel.RED.toInt(), null);
		ByteProcessor Gp = ip.getChannel(Channel.GREEN.toInt(), null);
		ByteProcessor Bp = ip.getChannel(Channel.BLUE.toInt(), null);

		FloatProcessor Lp = this.getLcomponent(ip, takeGreen);
		// The weights must be taken before Lp is scaled below. Afterwards the division would no
		// longer give channel shares.
		FloatProcessor Rrp = getColorWeight(Rp, Lp);
		// With blue dropped, Br stays all zero, so green reconstruction becomes the sum minus red.
		FloatProcessor Brp = new FloatProcessor(Rrp.getWidth(), Rrp.getHeight());
		//take hue from green if Blue is missing.
		if (!dropBlue) {
			Brp = takeGreen ? getColorWeight(Gp, Lp) : getColorWeight(Bp, Lp);
		}

		// Example: a sum of 200 over 3 components gives L≈66.7, or ≈0.261 when normalized.
		Lp.multiply(1.0 / (nComponents));
		if (normalize) Lp.multiply(1.0 / 255.0);

		float []L =   (float[])Lp.getPixels();
		float []Rr =  (float[])Rrp.getPixels();
		float []Br =  (float[])Brp.getPixels();

		// Put L, Br, Rr components to an ImageStack
		ImageStack lbr = new ImageStack(ip.getWidth(), ip.getHeight());
		// The order L=1, Br=2, Rr=3 is relied on by getComponent, getGreen and edgeCorrector.
		lbr.addSlice("L", L); 		// L assigned to the first float [] array of ImageStack
		lbr.addSlice("Br", Br); 	// B assigned to the second...
		lbr.addSlice("Rr", Rr);
		return lbr;
	}

	/** Returns a copy of the L component of the first slice.
	 * @return
	 */
	public FloatProcessor getL() { return this.lbr[0].getProcessor(1).duplicate().convertToFloatProcessor(); }

	/** Sets L component of the image to FloatProcessor fp.
	 * @param fp
	 */
	public void setL(FloatProcessor fp) {
		this.lbr[0].setProcessor(fp, 1);
	}

	/**
	 * The ROI is set on the given processor itself. With edge 0 the whole image is copied. Edge
	 * must be under half the width and height.
	 */
	private FloatProcessor getTrimmed(ImageProcessor ip, int edge) {
		if (edge > 0 ) {
			int w = ip.getWidth();
			int h = ip.getHeight();
			ip.setRoi(new Roi(new Rectangle(edge, edge, w - 2 * edge, h - 2 * edge)));
		}
		return (FloatProcessor)ip.crop();
	}

	/** Gives a copy of the L component, trimmed at each edge.
	 * @param crop Number of pixels to trim from each edge.
	 * @return L FloatProcessor
	 */
	public FloatProcessor getL(int crop, int extCanvas) {
		FloatProcessor L = this.getL();

		if (crop > 0) {
			L = getTrimmed(L, crop);
		}
		return L;
	}

	/**
	 * Sets a border of the first slice's Br and Rr (stack slices 2 and 3) to 0.33, an equal share
	 * for each of three components, i.e. gray. The copied interior is one pixel short, so the
	 * right and bottom borders end up edgeWidth + 1 wide.
	 */
	public void edgeCorrector(int edgeWidth) {
		int w = this.lbr[0].getWidth();
		int h = this.lbr[0].getHeight();
		for(int i = 1; i < 3; i ++) {
			FloatProcessor fp = new FloatProcessor(w, h);
			fp.set(0.33);
			FloatProcessor rc = (FloatProcessor)this.lbr[0].getProcessor(i + 1);
			rc.setRoi(edgeWidth, edgeWidth, w-2*edgeWidth-1, h-2*edgeWidth-1);
			Blitter blitter = new FloatBlitter(fp);
			blitter.copyBits(rc.crop(), edgeWidth, edgeWidth, Blitter.COPY);
			this.lbr[0].setProcessor(fp, i + 1);
		}
	}

	/** Returns current L, Br, Rr slice.
	 * @return
	 */
	public ImageStack getCurrentSlice() { return this.getSlice(sliceIdx); }

	/** Returns total nSlice of the LBR stack.
	 * @return
	 */
	public int getNSlices() { return lbr.length; }

	/** Returns imageStack with L, Br, Rr slice.
	 * @param idx - slice index.
	 * @return
	 */
	public ImageStack getSlice(int idx) {
		return lbr[idx];
	}

	public void setSliceIdx(int idx) {
		sliceIdx = idx < nSlices ? idx : lbr.length - 1 ;
	}

	/** Sets the imageStack with L, Br, Rr slice.
	 * @param stack
	 */
	public void setSlice(ImageStack stack) {
		this.lbr[sliceIdx] = stack ;
	}

	/** Returns RGB ByteProcessor reconstructed from specified from L, Br, Rr slice.
	 * @param lbr
	 * @param proc
	 * @return
	 */
	private ByteProcessor getComponent(ImageStack lbr, int proc) {
		// Channel = weight * L * nComponents, e.g. 0.5 * 66.7 * 3 = 100. Values over 255 are
		// capped. Conversion without scaling keeps the float values as 8-bit levels instead of
		// stretching min..max to 0..255.
		FloatProcessor L  = (FloatProcessor)lbr.getProcessor(1).duplicate();
		FloatProcessor Cr = (FloatProcessor)lbr.getProcessor(proc).duplicate();
		L.multiply(this.nComponents);
		FloatBlitter bl = new FloatBlitter(Cr);
		bl.copyBits(L, 0, 0, Blitter.MULTIPLY);

		if (normalize) Cr.multiply(255.0);
		Cr.max(255.0);
		return Cr.convertToByteProcessor(false); //Have to be with out scaling : false
	}
	/** Returns green ByteProcessor reconstructed from L, Br, Rr slice.
	 * @param lbr
	 * @return
	 */
	private ByteProcessor getGreen(ImageStack lbr) {
		// Green is the remaining share: sum * (1 - Br - Rr), e.g. 200 * 0.25 = 50. Negative
		// results are raised to 0 before conversion.
		FloatProcessor L  = (FloatProcessor)lbr.getProcessor(1).duplicate();
		FloatProcessor Br = (FloatProcessor)lbr.getProcessor(2).duplicate();
		FloatProcessor Rr = (FloatProcessor)lbr.getProcessor(3).duplicate();

		for(int i = 0; i < L.getPixelCount(); i++) {
			float diff = 1.0f - Br.getf(i) - Rr.getf(i);
			float pix = L.getf(i) * (float)nComponents * diff;
			L.setf(i, pix);
		}
		L.min(0.0);
		if (normalize) L.multiply(255.0);
		return L.convertToByteProcessor(false); //Have to be with out scaling : false
	}

	/** Reconstructs the RGB slice from L, Br, Rr. Returns RGB slice as ColorProcessor.
	 *
	 * @return ColorProcessor
	 */
	private ImageProcessor getRGBSlice() {

		// Stack slice 3 holds Rr and slice 2 holds Br.
		ByteProcessor Rbp = this.getComponent(lbr[sliceIdx], 3);
		ByteProcessor Bbp = this.getComponent(lbr[sliceIdx], 2);
		ByteProcessor Gbp = this.getGreen(lbr[sliceIdx]);

		ColorProcessor ip = new ColorProcessor(Gbp.getWidth(), Gbp.getHeight());

		ip.setChannel(Channel.RED.toInt(), Rbp);
		ip.setChannel(Channel.GREEN.toInt(), Gbp);
		ip.setChannel(Channel.BLUE.toInt(), Bbp);
		return ip;
	}

	/** Reconstructs RGB ImagePlus with default title "RGB"
	 * @return RGB ImagePlus
	 */
	public ImagePlus getRGBimg() {
		return this.getRGBimg("RGB");
	}

	/** Reconstructs RGB ImagePlus
	 * @return RGB ImagePlus
	 */
	public ImagePlus getRGBimg(String title) {
		return new ImagePlus(title, this.getRGBSlice());
	}

	/** Reconstructs RGB ImagePlus and gives the array of RGB doubles.
	 * @return array of double: double [3][width * height]
	 */
	public double [][] getRGBarray() {

		// Values stay in L's units, so each channel lies in 0..1 when normalized. There is no
		// clamping, so green can be negative.
		float []L  = (float[])lbr[sliceIdx].getPixels(1);
		float []Br = (float[])lbr[sliceIdx].getPixels(2);
		float []Rr = (float[])lbr[sliceIdx].getPixels(3);

		int size = L.length;
		double [][] rgb = new double[3][size];

		for(int i = 0; i < size; i++) {
			double l = (L[i] * nComponents);
			double r = (Rr[i] * l);
			double b = (Br[i] * l);
			l = l - r - b;
			rgb[0][i] = r;
			rgb[1][i] = l; // G
			rgb[2][i] = b;
		}
		return rgb;
	}

	public int getWidth() {return this.lbr[0].getWidth();}

	public int getHeight() {return this.lbr[0].getHeight();}

 }
