/*
 * Decodes every frame up front with the JDK's GIF reader. Each frame is drawn at its offset over
 * the earlier ones, without applying the GIF's disposal method. Input the reader rejects throws
 * IOException.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageInputStream;

/**
 * Stand-in for android-gif-drawable, whose native decoder can't load on the JVM: decodes with the
 * JDK's GIF reader and gives whole frames, each drawn at its offset onto the logical screen over
 * the frames before it.
 */
public class GifDrawable {
	private final int width;
	private final int height;
	private final List<int[]> frames = new ArrayList<>();
	
	public GifDrawable(String path) throws IOException {
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (FileImageInputStream stream = new FileImageInputStream(new File(path))) {
			if (!reader.getOriginatingProvider().canDecodeInput(stream)) {
				throw new IOException("Not a GIF: " + path);
			}
			reader.setInput(stream);
			IIOMetadataNode screen = node(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
			width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
			height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
			BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics graphics = canvas.getGraphics();
			int count = reader.getNumImages(true);
			for (int i = 0; i < count; i++) {
				IIOMetadataNode image = node(reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0"), "ImageDescriptor");
				graphics.drawImage(reader.read(i),
						Integer.parseInt(image.getAttribute("imageLeftPosition")),
						Integer.parseInt(image.getAttribute("imageTopPosition")), null);
				frames.add(canvas.getRGB(0, 0, width, height, null, 0, width));
			}
		} finally {
			reader.dispose();
		}
	}
	
	private static IIOMetadataNode node(org.w3c.dom.Node tree, String name){
		return (IIOMetadataNode) ((IIOMetadataNode) tree).getElementsByTagName(name).item(0);
	}
	
	public int getNumberOfFrames(){
		return frames.size();
	}
	
	public Bitmap seekToFrameAndGet(int index){
		return Bitmap.createBitmap(frames.get(index), width, height, Bitmap.Config.ARGB_8888);
	}
}
