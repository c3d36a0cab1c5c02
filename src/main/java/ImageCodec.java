import javax.microedition.lcdui.Image;

/** ImageCodec
 *  Turns the bytes of an image file into an Image.
 */
final class ImageCodec {

	/** Returns null when the bytes are no image or memory runs out. */
	static Image decode(byte[] data, boolean flag) {
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		return null;
	}
}
