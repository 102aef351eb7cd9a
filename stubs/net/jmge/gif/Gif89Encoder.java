package net.jmge.gif;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the GIF89 encoder of net.jmge.gif, which no registry serves: it
 * has only the calls that WMSServletSupport makes, and writes the last image
 * given (a BufferedImage there) as a single-frame GIF through the JDK's ImageIO
 * GIF writer.
 */
public class Gif89Encoder {

	private Image image;

	public Gif89Encoder(Image image) throws IOException {
		this.image = image;
	}

	public void addFrame(Image image) throws IOException {
		this.image = image;
	}

	public void encode(OutputStream out) throws IOException {
		if (!ImageIO.write((RenderedImage) image, "gif", out))
			throw new IOException("No GIF writer for the image");
	}

}
