/*
 * Lists EffectItem titles in upper case and marks the row at the container's current index as
 * selected. The first TextView lookup is cached in a ViewHolder stored as the row's tag, so
 * recycled rows skip findViewById.
 */
package microscope.hd.zoomcamera.whiteballance;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import microscope.hd.zoomcamera.R;

class EffectsAdapter extends ArrayAdapter<EffectItem> {

	private final LayoutInflater inflater;
	private final EffectsContainer effectsContainer;

	EffectsAdapter(Context context, EffectsContainer effectsContainer) {
		// The adapter is backed by the container's own list, and it keeps the container so getView
		// can read the current index each time.
		super(context, R.layout.row_effect, effectsContainer.getEffectItems());
		this.effectsContainer = effectsContainer;
		inflater = LayoutInflater.from(context);
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {

		ViewHolder currentHolder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_effect, parent, false);
			currentHolder = new ViewHolder();
			currentHolder.titleTextView = convertView.findViewById(R.id.titleTextView);
			convertView.setTag(currentHolder);
		} else {
			currentHolder = (ViewHolder)convertView.getTag();
		}

		EffectItem effectItem = getItem(position);
		currentHolder.titleTextView.setText(effectItem.getTitle().toUpperCase());
		// Selection is set on every bind because a recycled row may still carry the state of the
		// row it showed before.
		currentHolder.titleTextView.setSelected(position == effectsContainer.getCurrentIndex());

		return convertView;
	}

	private static class ViewHolder {
		TextView titleTextView;
	}
}
