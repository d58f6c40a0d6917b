/*
 * Renders Drive query metadata as list rows: a folder becomes an empty placeholder View, and each
 * file becomes a simple_list_item_1 with the Drive icon, its title without ".backup", and a green
 * background when its resource id equals mHightlight.
 */
package com.google.drive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.widget.DataBufferAdapter;
import com.lansatro.animation2.R;

/**
 * Shows the result of a query. Folders are rendered as empty views, files as titled rows.
 */
class ResultsAdapter extends DataBufferAdapter<Metadata> {

    private BitmapDrawable mIcon;
    /**
     * Resource id to highlight, set by the activity after the adapter is created; null turns
     * highlighting off.
     */
    String mHightlight;

    ResultsAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);

        Bitmap ic = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.drive_icon);
        mIcon = new BitmapDrawable(getContext().getResources(), ic);
        // Bounds must be set because setCompoundDrawables, unlike the intrinsic-bounds variant,
        // draws nothing when bounds are empty.
        mIcon.setBounds(0, 0, ic.getWidth(), ic.getHeight());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Metadata m = getItem((position));

        if (m.isFolder()) {
            return new View(getContext());
        }

        // convertView is never reused; every file row is inflated fresh.
        convertView = View.inflate(getContext(), android.R.layout.simple_list_item_1, null);

        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        tv.setCompoundDrawablePadding(20);
        tv.setCompoundDrawables(mIcon, null, null, null);

        // Removes every ".backup" occurrence, e.g. "may.backup" shows as "may".
        tv.setText(m.getTitle().replace(".backup", ""));
        tv.setBackgroundColor(mHightlight != null && mHightlight.equals(m.getDriveId().getResourceId()) ? Color.GREEN : Color.TRANSPARENT);

        return convertView;
    }
}
