/*
 * Supplies spinner rows for an array of icon resource IDs. getView and getDropDownView both
 * delegate to createItemView, which inflates a fresh row for the position. Positions 0 to 4 get a
 * colored ellipse background, and every row shows the icon stored at the same index.
 */
package cool.ms.consumptionmanagerpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

class ColorSpinnerAdapter extends ArrayAdapter<Integer> {

    private final Integer[] iconIds;

    ColorSpinnerAdapter(Context context, Integer[] ids) {

        super(context, android.R.layout.simple_spinner_item, ids);
        iconIds = ids;
    }

    /**
     * A new view is inflated on every call because convertView is never used. Rows past position 4
     * keep the layout's default background. position must be a valid index into iconIds, or the
     * icon lookup throws.
     */
    private View createItemView(int position, ViewGroup parent) {

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.item_spinner_color, parent, false);

        TextView icon = view.findViewById(R.id.icon_color);

        // Both child lookups are null-checked, so a layout that lacks either view still renders
        // without error.
        if (icon != null) {
            switch (position) {
                case 0:
                    icon.setBackgroundResource(R.drawable.ellipse_color_red);
                    break;

                case 1:
                    icon.setBackgroundResource(R.drawable.ellipse_color_green);
                    break;

                case 2:
                    icon.setBackgroundResource(R.drawable.ellipse_color_amber);
                    break;

                case 3:
                    icon.setBackgroundResource(R.drawable.ellipse_color_blue);
                    break;

                case 4:
                    icon.setBackgroundResource(R.drawable.ellipse_color_orange);
                    break;

                default:
                    break;
            }
        }

        ImageView imageView = view.findViewById(R.id.color_icon);
        if (imageView != null) {
            imageView.setImageResource(iconIds[position]);
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return createItemView(position, parent);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return createItemView(position, parent);
    }
}
