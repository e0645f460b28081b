/*
 * Shows the container's effects as a ListView placed inside a caller-supplied parent, acting as an
 * inline dialog. Tapping a row passes the tapped EffectItem to the listener, if one is set, and
 * then clears the parent, closing the list. The container's current index is not changed here.
 */
package microscope.hd.zoomcamera.whiteballance;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import microscope.hd.zoomcamera.NVApplication;
import microscope.hd.zoomcamera.R;

public class EffectsDialog {

	private OnDismissListener onDismissListener;

	public int dpToPx(int dp) {
		// Scales by horizontal dpi over the 160 dpi baseline, so with an xdpi of 320, 16dp becomes
		// 32px.
		return Math.round(dp * (NVApplication.getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	public void setParentView(final ViewGroup parentView, final EffectsContainer effectsContainer) {
		ListView listView = new ListView(NVApplication.getContext());
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setBackgroundResource(R.drawable.bg_wb_dialog);
		listView.setPadding(0, dpToPx(16), 0, dpToPx(16));

		listView.setAdapter(new EffectsAdapter(NVApplication.getContext(), effectsContainer));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				if (onDismissListener != null) {
					onDismissListener.onDismiss(effectsContainer.getEffectItems().get(i));
				}
				// Removes every child of the parent, not only this list.
				parentView.removeAllViews();
			}
		});

		parentView.addView(listView);
	}

	public void setOnDismissListener(OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	public interface OnDismissListener
	{
		void onDismiss(EffectItem effectItem);
	}
}
