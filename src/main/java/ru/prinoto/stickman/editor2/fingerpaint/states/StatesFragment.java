/*
 * Hosts the states RecyclerView and wires it to a StatesAdapter and an ItemTouchHelper once a
 * presenter is given. The calls must run in order: onViewCreated finds the view, then setPresenter
 * builds the adapter and touch helper. Only after that can update or requestDrag run, because both
 * use fields that setPresenter assigns.
 */
package ru.prinoto.stickman.editor2.fingerpaint.states;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatro.fingerpaint.R;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.editor2.fingerpaint.model.IStatesPresenter;

public class StatesFragment extends Fragment implements StartDragListener {
    private RecyclerView mRecycleView;
    private StatesAdapter mAdapter;
    private ItemTouchHelper mTouchHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.states_list, null);
        return parent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRecycleView = view.findViewById(R.id.recyclerView);
    }

    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter when a drag handle is touched; it hands the holder to the helper
        // created in setPresenter.
        mTouchHelper.startDrag(viewHolder);
    }

    public void update() {
        mAdapter.update();
    }

    public void setPresenter(@Nonnull IStatesPresenter presenter) {
        // The adapter keeps the activity as its context for Glide loads, string lookups and
        // toasts. Each call builds a new adapter and sets it on the list.
        mAdapter = new StatesAdapter(requireActivity(), presenter, this);
        mRecycleView.setAdapter(mAdapter);
        ItemTouchHelper.Callback callback = new ItemMoveCallback(mAdapter);
        mTouchHelper = new ItemTouchHelper(callback);
        mTouchHelper.attachToRecyclerView(mRecycleView);
        // Fills the list once, so the states and the add button show without waiting for an
        // outside update call.
        mAdapter.update();
    }


}
