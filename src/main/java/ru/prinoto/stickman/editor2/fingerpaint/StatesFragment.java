/*
 * Shows the states of a BonePicture as a list of numbers followed by a "+" row, with the active
 * state highlighted. Tapping a number makes it active. Tapping "+" copies the active state's frame
 * to a new state and makes that state active. Each selection writes mActiveState and sends a local
 * "pic_state_changed" broadcast. A long press puts the state in the list's tag and opens the
 * activity's context menu for the list. The click handlers read mPicture, so setPicture must run
 * before the user can tap.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lansatro.fingerpaint.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.skeleton.model.BonePicture;

public class StatesFragment extends Fragment  {

    private BonePicture mPicture;

    private StatesListAdapter mAdapter = new StatesListAdapter();

    private ListView mList;

    /**
     * Sentinel item for the trailing "+" row; getView and the click handler compare items against
     * it.
     */
    private static final int ADD_SUBST = -2;

    private class StatesListAdapter extends BaseAdapter {

        List<Integer> mStates = new LinkedList<>();

        @Override
        public int getCount() {
            return mStates.size();
        }

        @Override
        public Object getItem(int position) {
            return mStates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
     
        @Override
        public View getView(int position, View oldView, ViewGroup parent) {
            // A fresh row is inflated on every call, ignoring oldView. The active row gets a white
            // background with dark grey text; other rows get the reverse.
            int state = (int) getItem(position);

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v = inflater.inflate(R.layout.unit_select_state, null);

            TextView tv = (TextView) v.findViewById(R.id.unit_select_state_num);


            tv.setTextColor(mPicture.mActiveState == state ?
                    getResources().getColor(R.color.dark_grey) : Color.WHITE);
            v.setBackgroundColor(mPicture.mActiveState != state ?
                    getResources().getColor(R.color.dark_grey) : Color.WHITE);


            if (state == ADD_SUBST) {
                tv.setText("+");
            } else {
                tv.setText(state + "");
            }

            return v;
        }

        void update() {
            // this could be called during initial loading before setPicture() call
            // so, we guard from that here
            if (mPicture == null) {
                return;
            }

            // State keys are sorted in ascending order, then the "+" sentinel is appended, so it
            // is always the last row.
            mStates.clear();
            mStates.addAll(mPicture.mFrames.keySet());
            Collections.sort(mStates);
            mStates.add(ADD_SUBST);

            notifyDataSetChanged();
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.states_list, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mList = (ListView) view.findViewById(android.R.id.list);
        mList.setAdapter(mAdapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int clicked = (int) mAdapter.getItem(position);
                // copyFrameOfState throws NullPointerException when the active state has no frame,
                // for example -1 after reset.
                selectState(clicked == ADD_SUBST ? mPicture.copyFrameOfState(mPicture.mActiveState) : clicked);
                // The list is rebuilt so a newly copied state and the moved highlight appear.
                mAdapter.update();
            }
        });

        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int clicked = (int) mAdapter.getItem(position);
                showMoreContextMenu(view, clicked);
                return true;
            }
        });
    }

    private void showMoreContextMenu(View view, int state) {
        // The tag carries the long-pressed state number to the activity's context-menu handling.
        mList.setTag(state);
        getActivity().registerForContextMenu(mList);
        getActivity().openContextMenu(mList);
    }

    public void selectState(int num) {
        mPicture.mActiveState = num;
        // call listeners
        Intent intent = new Intent("pic_state_changed");
        // The broadcast has no extras; receivers must read the new state from the picture itself.
        LocalBroadcastManager.getInstance(StatesFragment.this.getActivity()).sendBroadcast(intent);
    }

    public void setPicture(BonePicture pic) {
        mPicture = pic;
        mAdapter.update();
    }

    public void update() {
        mAdapter.update();
    }
}
