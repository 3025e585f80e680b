/*
 * Supplies rows for a selection dialog, each showing a text item with an image resource drawn to
 * its left, using the standard dialog item layout for the text view.
 */
package com.dorvobex.vf;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    private List<Integer> images;

    /**
     * Texts and image resource ids are paired by position, so img needs at least as many entries
     * as txt or getView fails on later rows.
     */
    public ArrayAdapterWithIcon(Context context, String[] txt, Integer[] img) {
        super(context, android.R.layout.select_dialog_item, txt);
        this.images = Arrays.asList(img);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);
        textView.setCompoundDrawablesWithIntrinsicBounds(images.get(position), 0, 0, 0);
        // The gap between icon and text is 10 dp converted to pixels for the current screen, e.g.
        // 20 px at density 2.0.
        textView.setCompoundDrawablePadding(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        10, getContext().getResources().getDisplayMetrics())
        );

        return view;
    }

}
