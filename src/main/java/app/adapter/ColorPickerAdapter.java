/*
 * Shows a fixed palette as a list of swatch rows, tints the selected row and reports taps to the
 * hosting PhotoEditNew activity, which also supplies the row inflater. selectedIndex is shared by
 * the row highlight and the click handlers: a tap updates it and calls notifyDataSetChanged, so
 * every visible row is redrawn and only the tapped one keeps the selected tint.
 */
package app.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import bradator.android.R;
import bradator.android.activities.PhotoEditNew;

public class ColorPickerAdapter extends BaseAdapter {
    /**
     * Seven opaque ARGB values (alpha byte 0xFF); row positions index straight into this array.
     */
    public int colors [] = { 0xFF000000, 0xFF888888, 0xFFFFFFFF, 0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0xFFFFFF00};

	public PhotoEditNew activity;
	/**
	 * Starts at 6, the last entry, so getSelectedColor returns a palette value before any tap.
	 */
	public int selectedIndex = 6;

    public class ColorRowHolder {
        public ImageView swatch;
    }

	public ColorPickerAdapter(PhotoEditNew activity) {
		this.activity = activity;
	}

	public int getSelectedColor() {
		return colors[selectedIndex];
	}

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ColorRowHolder holder;
        if (convertView == null) {
            convertView = createRowView(position, parent);
            holder = new ColorRowHolder();
            holder.swatch = (ImageView) convertView.findViewById(R.id.color);
            convertView.setTag(holder);
        } else {
            holder = (ColorRowHolder) convertView.getTag();
        }
        holder.swatch.setBackgroundColor(colors[position]);

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.setSelectedColor(colors[position]);
				selectedIndex = position;
				notifyDataSetChanged();
            }

        });

		// Alpha 64 of 255 gives a translucent tint behind the swatch. It is set on every bind
		// because a recycled view may still carry the tint of another position.
		convertView.setBackgroundColor(position == selectedIndex ? Color.argb(64,255,0,0) : Color.argb(64,255,255,200));
        return convertView;
    }

    public final View createRowView(int position, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        return inflater.inflate(R.layout.color_row, parent, false);
    }
}
