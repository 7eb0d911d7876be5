package com.dalvoza.android.media;

import com.dalvoza.android.utils.StringUtils;

/**
* Resource file related information
 */
public class MediaFileUtils {
	/**Image from the SD card*/
	private static final String IMG_FORM_SDCARD = "file://" ;
	/**Image from drawable*/
	private static final String IMG_FORM_DRAWABLE = "drawable://" ;
	/**.jpg*/
	public static final String IMAGE_FORMAT_JPG = ".jpg";
	/**png*/
	public static final String IMAGE_FORMAT_PNG = ".png";
	/**.amr*/
	private static final String AUDIO_FORMAT_AMR = ".amr";
	/**.mp4*/
	private static final String VIDEO_FORMAT_MP4 = ".mp4";
	/**_*/
	public static final String CHARACTER_UNDERLINE = "_";
	/**x*/
	public static final String CHARACTER_X = "x";
	/**The default name for speech*/
	public static final String AUDIO_FILE_NAME = "My_Voice";
	/**The default name for video*/
	public static final String VIDEO_FILE_NAME = "My_Video";

	/**
     * The getting the image link information
     * @param serverUrl service side address
     * @param imgUrl image links
     * @return The value of an image information
     */
    public static String getImgUrlFromNetwork(String serverUrl, String imgUrl) {
    	String imgPath = null;
		// The parts are joined with no separator, so serverUrl must end with "/" or imgUrl must
		// start with one. ".jpg" is always appended. For example, "base/" and "p1" give
		// "base/p1.jpg".
		if(StringUtils.isEmpty(serverUrl) ||StringUtils.isEmpty(imgUrl)) {
			return imgPath;
		}
		StringBuffer strUrl = new StringBuffer();
		strUrl.append(serverUrl).append(imgUrl);
		strUrl.append(IMAGE_FORMAT_JPG);
		imgPath = strUrl.toString();
		
		return imgPath;
	}
    
    /**
	 * Return the picture links
	 * 
	 * @param serverUrl
	 *            Server address
	 * @param imgUrl
	 *            Image links
	 * @param imgSizeX
	 *            Image resolution 'X'
	 * @param imgSizeY
	 *            Image resolution 'Y'
	 * @return The value of an image information
	 */
	public static String getImgUrlFromNetwork(String serverUrl, String imgUrl,
			int imgSizeX, int imgSizeY) {
		String imagePath = null;
		if (StringUtils.isEmpty(serverUrl) || StringUtils.isEmpty(imgUrl)) {
			return imagePath;
		}
		StringBuffer strUrl = new StringBuffer();
		strUrl.append(serverUrl).append(imgUrl);
		// Sizes are not checked. For example, "p1" with 200 and 100 gives "...p1_200x100.jpg".
		strUrl.append(CHARACTER_UNDERLINE).append(imgSizeX).append(CHARACTER_X).append(imgSizeY);
		strUrl.append(IMAGE_FORMAT_JPG);

		imagePath = strUrl.toString();
		return imagePath;
	}
    
    /**
	 * Return the picture links
	 * 
	 * @param serverUrl
	 *            Server address
	 * @param imgUrl
	 *            Image links
	 * @param imgSize
	 *            Image resolution
	 * @param imgSizeSign
	 *            Image resolution markers
	 * @return The value of an image information
	 */
	public static String getImgUrlFromNetwork(String serverUrl, String imgUrl,
			int imgSize, String imgSizeSign) {
		String imagePath = null;
		if (StringUtils.isEmpty(serverUrl) || StringUtils.isEmpty(imgUrl)) {
			return imagePath;
		}
		StringBuffer strUrl = new StringBuffer();
		strUrl.append(serverUrl).append(imgUrl);
		// For example, "p1" with 200 and "s" gives "...p1_200_s.jpg". A null imgSizeSign is
		// appended as the text "null".
		strUrl.append(CHARACTER_UNDERLINE).append(imgSize).append(CHARACTER_UNDERLINE);
		strUrl.append(imgSizeSign).append(IMAGE_FORMAT_JPG);

		imagePath = strUrl.toString();
		return imagePath;
	}
	
	/**
	 * The getting the image link information
	 *
	 * @param imgUrl
	 *            image links
	 * @return The value of an image information
	 */
	public static String getImgUriFromSDCard(String imgUrl) {
		if (StringUtils.isEmpty(imgUrl)) {
			return null;
		}
		StringBuffer strUrl = new StringBuffer();
		strUrl.append(IMG_FORM_SDCARD).append(imgUrl);

		return strUrl.toString();
	}

    /**
     * The getting the image resource information
     * @param imgRes image resource
     * @return The value of an image information
     */
    public static String getImgUriFromDrawable(int imgRes) {
    	// 0 is never a valid resource id, so it gives null.
    	if (0 == imgRes){
    		return null;
    	}
    	
    	StringBuffer strUrl = new StringBuffer();
    	strUrl.append(IMG_FORM_DRAWABLE).append(imgRes);
    	
    	return strUrl.toString();
    }
	
	/**
     * The getting the audio resource information
     * @param serverUrl service side address
     * @param audioUrl audio links
     * @return The audio information
     */
    public static String getAudioUrl(String serverUrl, String audioUrl) {
    	String voicePath = null;
		// Same joining rule as the image URLs, with ".amr" always appended.
		if(StringUtils.isEmpty(serverUrl) ||StringUtils.isEmpty(audioUrl)) {
			return voicePath;
		}
		StringBuffer strUrl = new StringBuffer();
		strUrl.append(serverUrl).append(audioUrl).append(AUDIO_FORMAT_AMR);
		voicePath = strUrl.toString();
		
		return voicePath;
	}
    
    /**
     * The getting the video resource information
     * @param serverUrl service side address
     * @param videoUrl video links
     * @return The video information
     */
    public static String getVideoUrl(String serverUrl, String videoUrl) {
    	String videoPath = null;
		// Same joining rule as the image URLs, with ".mp4" always appended.
		if(StringUtils.isEmpty(serverUrl) ||StringUtils.isEmpty(videoUrl)) {
			return videoPath;
		}
		StringBuffer strUrl = new StringBuffer();
		strUrl.append(serverUrl).append(videoUrl).append(VIDEO_FORMAT_MP4);
		videoPath = strUrl.toString();
		
		return videoPath;
	}
}
