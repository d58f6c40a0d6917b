// Stand-in for Google Play Services Drive, which is not served: a list adapter over query results.
package com.google.android.gms.drive.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies appended items into its own list; getView inflates the layout when none is recycled and
 * writes String.valueOf of the item only into a TextView.
 */
public class DataBufferAdapter<T> extends BaseAdapter {
    private final Context mContext;
    private final int mResource;
    private final List<T> mItems = new ArrayList<>();

    public DataBufferAdapter(Context context, int resource) {
        mContext = context;
        mResource = resource;
    }

    public Context getContext() {
        return mContext;
    }

    public void append(Iterable<T> buffer) {
        if (buffer == null) {
            return;
        }
        for (T item : buffer) {
            mItems.add(item);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(mResource, parent, false);
        if (view instanceof TextView) {
            ((TextView) view).setText(String.valueOf(getItem(position)));
        }
        return view;
    }
}
