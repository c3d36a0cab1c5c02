import javax.microedition.lcdui.Image;

/** Image record
 *  Holds either a decoded image or its raw data with an id and size.
 */

final class CachedImage {
	Image image;
	byte[] data;
	/**
	 * findImage() stops scanning at the first id-0 entry.
	 */
	long id;	// 0 == empty
	boolean pinned = false;
	short width, height;
	
	/**
	 * Built from a decoded image, so the id is 0 and the size comes from the image.
	 */
	CachedImage(Image _data) {
		image = _data;
		id = 0;
		width = (short) image.getWidth();
		height = (short) image.getHeight();
	}
		
	CachedImage(byte[] newData, long newID, short _width, short _height) {
			data = newData;
			id = newID;
			width = _width;
			height = _height;
	}
}
