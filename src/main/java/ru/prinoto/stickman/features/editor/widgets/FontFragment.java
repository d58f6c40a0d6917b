/*
 * Dialog that lists the fonts from Fonts.getAvailableFonts() in a vertical RecyclerView. Tapping a
 * row sends a local ACTION_FONT_SELECTED broadcast with the font name in EXTRA_FONT, then
 * dismisses the dialog. Tablets get a titled dialog; other devices get no title bar. The adapter
 * is created with the fragment, so the font list is read once per fragment instance.
 */
package ru.prinoto.stickman.features.editor.widgets;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

public class FontFragment extends DialogFragment {

    public static final String EXTRA_FONT = "font";
    public static final String ACTION_FONT_SELECTED = "action_font_selected";

    private RecyclerView mList;
    private LinearLayoutManager mLM;
    private final FontsAdapter mAdapter = new FontsAdapter();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // On non-tablets the title bar is removed here, before the dialog's content is set, which
        // requestWindowFeature requires.
        if (EnvUtils.isTablet()) {
            d.setTitle(getString(R.string.choose_font));
        } else {
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The RecyclerView is the whole content view; its layout manager and adapter are attached
        // in onViewCreated.
        mList = new RecyclerView(getActivity());

        return mList;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mLM = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mList.setLayoutManager(mLM);
        mList.setAdapter(mAdapter);
    }

    private class FontsAdapter extends RecyclerView.Adapter<FontsAdapter.ViewHolder> {

        private List<String> mFonts = new LinkedList<>();

        private FontsAdapter() {
            // The list is filled once here and never changed afterwards, so getItemCount stays
            // fixed.
            mFonts.addAll(Fonts.getAvailableFonts());
        }

        @Override
        public int getItemCount() {
            return mFonts.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String description = mFonts.get(position);
            // The same string is both shown and sent as the selected font.
            final String font = description;

            holder.mLabel.setText(description);

            // The listener is set again on every bind, so a recycled row always sends the font it
            // currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(ACTION_FONT_SELECTED);
                    i.putExtra(EXTRA_FONT, font);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                    dismiss();
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row layout is inflated without a parent and must have a TextView root for the
            // cast to work. Because there is no parent, layout params are set explicitly on the
            // next line.
            TextView v = (TextView) LayoutInflater.from(getActivity())
                    .inflate(R.layout.font_chooser_elem, null);
            v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            ViewHolder holder = new ViewHolder(v);
            // The label is the item view itself, not a child of it.
            holder.mLabel = v;

            return holder;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView mLabel;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
