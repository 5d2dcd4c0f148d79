/*
 * Renders a PDFBox page into an off-screen image, then paints that image onto the target graphics,
 * so a later paint can reuse the last rendering instead of drawing the page again. The buffer is
 * kept between calls, and the four-argument overload decides whether to render again or just
 * repaint the stored image.
 */
package fr.sydemex.codeglimpse.util.pdf;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdfviewer.PageDrawer;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * A PageDrawer with buffering. Use this class for a better rendering speed
 */
public class BufferedPageDrawer extends PageDrawer {
    /**
     * Last rendered page image. It is null until the first rendering and is replaced by a new
     * image, not redrawn in place, each time a rendering happens.
     */
    private BufferedImage buffer = null;    

    public BufferedPageDrawer() throws IOException {
        super();        
    }

    @Override
    public void drawPage(Graphics graphics, PDPage page, Dimension size) throws IOException {
        // The inherited entry point always renders again, so only callers of the four-argument
        // overload can reuse the buffer. A Graphics that is not a Graphics2D fails this cast.
        drawPage((Graphics2D)graphics, page, size, true);
    }

    /**
     * When recompute is false and a buffer exists, size is ignored and the image from the earlier
     * size is painted as it is.
     */
    public void drawPage(Graphics2D g, PDPage page, Dimension size, boolean recompute) throws IOException {
        if( page == null ) {
            return;
        }

        if (buffer == null)
            recompute = true; // forced compute if there is nothing to reuse

        if (recompute) {
            // render the page into the buffer
            buffer = g.getDeviceConfiguration().createCompatibleImage(size.width, size.height, Transparency.TRANSLUCENT);
            Graphics2D bufferGraphics = buffer.createGraphics();
            bufferGraphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            bufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            bufferGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // The target's own hints are added after the defaults, so they win for any key both
            // set.
            bufferGraphics.addRenderingHints(g.getRenderingHints());

            super.drawPage(bufferGraphics, page, size);
        }

        // now just paint the image!
        g.drawImage(buffer, null, 0, 0);
    }

}
