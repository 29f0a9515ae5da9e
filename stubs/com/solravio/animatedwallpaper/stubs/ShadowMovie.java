/*
 * Stand-in for the device's GIF decoder behind android.graphics.Movie, which Robolectric lacks:
 * decodes the GIF's frames and delays with the JDK's javax.imageio. Only the members the app calls.
 */
package com.solravio.animatedwallpaper.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(Movie.class)
public class ShadowMovie {

	// Each frame under the time in ms at which it ends
	private final TreeMap<Integer, Bitmap> frames = new TreeMap<>();
	private int time;

	@Implementation
	protected static Movie decodeStream(InputStream is) {
		try {
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(ImageIO.createImageInputStream(is));
			Movie movie = ReflectionHelpers.callConstructor(Movie.class,
					ReflectionHelpers.ClassParameter.from(long.class, 1L));
			ShadowMovie shadow = Shadow.extract(movie);
			int end = 0;
			for (int i = 0; i < reader.getNumImages(true); i++) {
				BufferedImage image = reader.read(i);
				int width = image.getWidth(), height = image.getHeight();
				// delayTime is in hundredths of a second
				end += 10 * delay(reader.getImageMetadata(i));
				// Each frame is kept as ImageIO reads it, at its own size, with no offset or
				// disposal onto earlier frames. The device decoder, unlike this stub, composes
				// full frames.
				shadow.frames.put(end, Bitmap.createBitmap(image.getRGB(0, 0, width, height, null, 0, width),
						width, height, Bitmap.Config.ARGB_8888));
			}
			return movie;
		} catch (Exception e) {
			return null;
		}
	}

	private static int delay(IIOMetadata metadata) {
		IIOMetadataNode control = (IIOMetadataNode) ((IIOMetadataNode) metadata.getAsTree(
				"javax_imageio_gif_image_1.0")).getElementsByTagName("GraphicControlExtension").item(0);
		return control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime"));
	}

	@Implementation
	protected int duration() {
		return frames.lastKey();
	}

	@Implementation
	protected boolean setTime(int relativeMilliseconds) {
		time = relativeMilliseconds;
		return true;
	}

	@Implementation
	protected void draw(Canvas canvas, float x, float y, Paint paint) {
		Map.Entry<Integer, Bitmap> frame = frames.higherEntry(time);
		canvas.drawBitmap((frame == null ? frames.lastEntry() : frame).getValue(), x, y, paint);
	}
}
