package microscope.hd.zoomcamera.whiteballance;

/**
 * One entry of the effects list, shown by its title.
 */
public class EffectItem {
	private final String title;

	public EffectItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
