package corrector.lbr;

import corrector.colorcorrector.BlueChannel;

import ij.ImageStack;
import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatBlitter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/** A class for wrapping ImageProcessor color processing tools.
 * Note: 0.0 <= L <= 1.0
 */
public class LBRProcessor {

    private ImageStack lbr;
    private ImageProcessor green;
    /**
     * Set by the constructors of this instance, and read by getComponent and getGreen. A scale of
     * 255 keeps L in 0..1.
     */
    private double lbrScale = 255.0;
    private boolean dropBlue = false;

    private enum Channel {
        RED(1), GREEN(2), BLUE(3);

        private final int channel;
        Channel(int channel) { this.channel = channel; }
        public int toInt() { return this.channel; }
    }

    /**
     * Blue is dropped by default. normalize true gives a scale of 255, so L lies in 0..1. false
     * keeps L in 0..255 units.
     */
    public static class Builder {
        final private ColorProcessor cp;
        final private double scale;
        private boolean dropBlue = true;
        private boolean inventBlue = false;

        public Builder(ColorProcessor cp, boolean normalize) {
            this.scale = normalize ? 255.0 : 1.0;
            this.cp = cp;
        }

        public Builder keepBlue() {
            this.dropBlue = false;
            return this;
        }

        /**
         * Inventing blue needs the blue slot, so blue is kept as well.
         */
        public Builder inventBlue() {
            this.inventBlue = true;
            this.dropBlue = false;
            return this;
        }

        public LBRProcessor build() {
            return new LBRProcessor(cp, dropBlue, inventBlue, scale);
        }
    }

    private LBRProcessor(ColorProcessor cp, boolean dropBlue, boolean inventBlue, double scale) {
        lbrScale = scale;
        this.dropBlue = dropBlue;
        this.lbr = this.setLBR(cp, inventBlue, dropBlue, scale);
    }

    /**
     * Same steps as getLBR, but with the builder's scale and without keeping a copy of green.
     */
    private ImageStack setLBR(ColorProcessor ip, boolean inventBlue, boolean dropBlue, double lbrScale) {

        boolean takeGreen = false;
        if (!dropBlue) {
            takeGreen = (new BlueChannel(ip)).isMissing(inventBlue);
        }

        ByteProcessor Rp = ip.getChannel(Channel.RED.toInt(), null);
        ByteProcessor Gp = ip.getChannel(Channel.GREEN.toInt(), null);
        ByteProcessor Bp = ip.getChannel(Channel.BLUE.toInt(), null);

        FloatProcessor Lp = this.getL(ip, dropBlue, takeGreen);
        // Weights are taken from the raw sum, before L is scaled below.
        FloatProcessor Rrp = this.getColorWeight(Rp, Lp);
        FloatProcessor Brp = new FloatProcessor(ip.getWidth(), ip.getHeight());
        //take hue from green if Blue is missing.
        double nComponents = dropBlue ? 2.0 : 3.0;
        if (!dropBlue) {
            Brp = takeGreen ? getColorWeight(Gp, Lp) : getColorWeight(Bp, Lp);
        }

        // L = sum / (scale * n). For example, R=100, G=50, B=50 with scale 255 gives 200 / 765 ≈
        // 0.261.
        Lp.multiply(1.0 / (lbrScale * nComponents));

        // Put L, Br, Rr components to an ImageStack
        ImageStack lbr = new ImageStack(ip.getWidth(), ip.getHeight());
        lbr.addSlice("L", Lp); 		// L assigned to the first float [] array of ImageStack
        lbr.addSlice("Br", Brp); 	// B assigned to the second...
        lbr.addSlice("Rr", Rrp);
        return lbr;
    }

    /**
     * Uses a scale of 255.
     */
    public LBRProcessor(ColorProcessor cp, boolean dropBlue, boolean inventBlue) {
        this.lbr = this.getLBR(cp, inventBlue, dropBlue);
        this.dropBlue = dropBlue;
    }

    /**
     * Empty stack with no slices, filled later through setImage.
     */
    public LBRProcessor(int width, int height) {
        this.lbr = new ImageStack(width, height);
    }

  public ColorProcessor getRGB() {
        ByteProcessor Rbp = getComponent(lbr, 3);
        ByteProcessor Bbp = getComponent(lbr, 2);
        ByteProcessor Gbp = getGreen(lbr, Rbp, Bbp);

        ColorProcessor ip = new ColorProcessor(this.lbr.getWidth(), this.lbr.getHeight());
        ip.setChannel(Channel.RED.toInt(), Rbp);
        ip.setChannel(Channel.GREEN.toInt(), Gbp);
        ip.setChannel(Channel.BLUE.toInt(), Bbp);
        return ip;
    }

    private ImageStack getLBR(ColorProcessor ip, boolean inventBlue, boolean dropBlue) {

        boolean takeGreen = false;
        if (!dropBlue) {
            takeGreen = (new BlueChannel(ip)).isMissing(inventBlue);
        }

        ByteProcessor Rp = ip.getChannel(Channel.RED.toInt(), null);
        ByteProcessor Gp = ip.getChannel(Channel.GREEN.toInt(), null);
        ByteProcessor Bp = ip.getChannel(Channel.BLUE.toInt(), null);
        this.green = Gp.duplicate();

        FloatProcessor Lp = this.getL(ip, dropBlue, takeGreen);
        FloatProcessor Rrp = getColorWeight(Rp, Lp);
        FloatProcessor Brp = new FloatProcessor(ip.getWidth(), ip.getHeight());
        //take hue from green if Blue is missing.
        double nComponents = dropBlue ? 2.0 : 3.0;
        if (!dropBlue) {
            Brp = takeGreen ? getColorWeight(Gp, Lp) : getColorWeight(Bp, Lp);
        }

        Lp.multiply(1.0 / (lbrScale * nComponents));

        // Put L, Br, Rr components to an ImageStack
        ImageStack lbr = new ImageStack(ip.getWidth(), ip.getHeight());
        lbr.addSlice("L", Lp); 		// L assigned to the first float [] array of ImageStack
        lbr.addSlice("Br", Brp); 	// B assigned to the second...
        lbr.addSlice("Rr", Rrp);
        return lbr;
    }

    /** Returns computed float: channel / L
     * @param ip
     * @param L
     * @return
     */
    private FloatProcessor getColorWeight(ByteProcessor ip, FloatProcessor L) {
        FloatProcessor cp = ip.convertToFloatProcessor();
        FloatBlitter blitter = new FloatBlitter(cp) ;
        blitter.copyBits(L, 0, 0, Blitter.DIVIDE);
        return cp;
    }

    /** Returns computed float: (R + G + B), (R + 2 * G) or, with blue dropped, (R + G)
     * @param in
     * @param dropBlue
     * @param takeGreen
     * @return
     */
    private FloatProcessor getL(ColorProcessor in, boolean dropBlue, boolean takeGreen) {
        FloatProcessor out = in.getChannel(Channel.GREEN.toInt(), null).convertToFloatProcessor();
        FloatBlitter blitter = new FloatBlitter(out);
        if (!dropBlue) { // if not droping blue channel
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

    /** Returns RGB ByteProcessor reconstructed from specified from L, Br, Rr slice.
     * @param lbr
     * @param proc
     * @return
     */
    private ByteProcessor getComponent(ImageStack lbr, int proc) {
        // Channel = weight * L * n * scale, e.g. 0.5 * 0.261 * 3 * 255 ≈ 100. Values are capped at
        // 255, and conversion without scaling keeps them as 8-bit levels.
        FloatProcessor L  = (FloatProcessor)lbr.getProcessor(1).duplicate();
        FloatProcessor Cr = (FloatProcessor)lbr.getProcessor(proc).duplicate();
        double nComponents = dropBlue ? 2.0 : 3.0;
        L.multiply(nComponents);
        FloatBlitter bl = new FloatBlitter(Cr);
        bl.copyBits(L, 0, 0, Blitter.MULTIPLY);

        Cr.multiply(lbrScale);
        Cr.max(255.0);
        return Cr.convertToByteProcessor(false); //Have to be with out scaling : false
    }
    /** Returns green ByteProcessor reconstructed from L, Br, Rr slice.
     * @param lbr
     * @param R
     * @param B
     * @return
     */
    private ByteProcessor getGreen(ImageStack lbr, ByteProcessor R, ByteProcessor B) {
        // Green = L * n * (1 - Br - Rr) * scale. When green stands in for blue, the shares left
        // over give exactly G. Negative values are raised to 0.
        FloatProcessor L  = (FloatProcessor)lbr.getProcessor(1).duplicate();
        FloatProcessor Br = (FloatProcessor)lbr.getProcessor(2).duplicate();
        FloatProcessor Rr = (FloatProcessor)lbr.getProcessor(3).duplicate();
        double nComponents = dropBlue ? 2.0 : 3.0;
        L.multiply(nComponents);
        for(int i = 0; i < L.getPixelCount(); i++) {
            L.setf(i, L.getf(i) * (1.0f - Br.getf(i) - Rr.getf(i)));
        }

        L.min(0.0);
        L.multiply(lbrScale);

        return L.convertToByteProcessor(false); //Have to be with out scaling : false
    }

    /**
     * Set LBR slice after arbitrary correction
     * @param image
     */

    public void setImage(ImageStack image) {
        // Only width and height are checked. The stack must hold L, Br and Rr in slices 1 to 3.
        if (this.lbr.getWidth() != image.getWidth() || this.lbr.getHeight() != image.getHeight())
            throw new IllegalArgumentException("Image dimensions mismatch");
        this.lbr = image;
    }

        /**
         * Sets a border of Br and Rr (stack slices 2 and 3) to 0.33, an equal share for three
         * components, i.e. gray. The border is nPixels wide on every side.
         */
        public void setGrayEdge(int nPixels) {
        int w = this.lbr.getWidth();
        int h = this.lbr.getHeight();
        for(int i = 1; i < 3; i ++) {
            ImageProcessor fp = new FloatProcessor(w, h);
            fp.set(0.33);
            ImageProcessor rc = this.lbr.getProcessor(i + 1);
            rc.setRoi(nPixels, nPixels, w-2*nPixels, h-2*nPixels);
            Blitter blitter = new FloatBlitter((FloatProcessor)fp);
            blitter.copyBits(rc.crop(), nPixels, nPixels, Blitter.COPY);
            this.lbr.setProcessor(fp, i + 1);
        }
    }

    /**
     * The ROI is set on the stored L processor, and the returned crop is a copy. crop 0 copies the
     * whole image.
     */
    public FloatProcessor adjustCanvasL(int extend, int crop) {
        ImageProcessor ip = this.lbr.getProcessor(1);
        if (crop > 0) {
            int w = ip.getWidth();
            int h = ip.getHeight();
            ip.setRoi(new Roi(new Rectangle(crop, crop, w - 2*crop, h - 2*crop)));
        }
        return (FloatProcessor)ip.crop();
    }

    /**
     * Wraps the stored pixel array, so edits change this object's L.
     */
    public FloatProcessor getL() { return (FloatProcessor)this.lbr.getProcessor(1); }

    public void setL(FloatProcessor ip) { this.lbr.setProcessor(ip, 1); }

    public int getWidth() {return this.lbr.getWidth();}

    public int getHeight() {return this.lbr.getHeight();}

    /**
     * Returned by reference; LBRStack keeps it as is.
     */
    public ImageStack getLBRimage() { return this.lbr; }

}
