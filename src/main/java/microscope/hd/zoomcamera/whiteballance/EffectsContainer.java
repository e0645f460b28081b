/*
 * Holds the effect items and the index of the selected one, which EffectsAdapter reads to
 * highlight a row; setCurrentIndex does no range check.
 */
package microscope.hd.zoomcamera.whiteballance;

import java.util.List;

public class EffectsContainer {
	private final List<EffectItem> effectItems;
	private int currentIndex;

	public EffectsContainer(List<EffectItem> effectItems, int currentIndex) {
		this.effectItems = effectItems;
		this.currentIndex = currentIndex;
	}

	public List<EffectItem> getEffectItems() {
		return effectItems;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}
}
