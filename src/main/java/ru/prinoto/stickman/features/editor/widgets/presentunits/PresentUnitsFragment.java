/*
 * Hosts the editor's units panel. It builds its presenter against the scene manager's current
 * frame and copy buffer, creates the adapter in onCreateView, and creates the RecyclerView with
 * drag support in onViewCreated. Redraw, selection and undo notices go to the editor over
 * EventBus. The presenter is attached only between onStart and onStop, so its view callbacks reach
 * this fragment only while it is started. update refreshes the list and the frame caption.
 */
package ru.prinoto.stickman.features.editor.widgets.presentunits;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.UIUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Locale;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.CopyPasteBuffer;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.editor2.fingerpaint.states.StartDragListener;
import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.features.editor.widgets.IUpdatable;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.manifest.Manifest;

public class PresentUnitsFragment extends Fragment implements IUpdatable,
                                                              StartDragListener,
                                                              PresentUnitsView {

  private RecyclerView mList;

  @BindView(R.id.unit_props_caption)
  public TextView mCaption;
  private PresentUnitsAdapter mAdapter;
  private ItemTouchHelper mTouchHelper;
  private PresentUnitsPresenter mPresenter;

  /**
   * The presenter is built in the constructor and reads the current scene immediately, so the
   * scene manager must have a current scene whenever this fragment is instantiated.
   */
  public PresentUnitsFragment() {
    SVPresenter.IFrameFetcher fetcher =
            () -> SceneManager.getInstance().getCurrentScene().currentFrame();
    CopyPasteBuffer buffer = SceneManager.getInstance().mCPBuffer;
    Manifest manifest = Manifest.getInstance();
    setPresenter(new PresentUnitsPresenter(fetcher, AndroidSchedulers.mainThread(), buffer, manifest));
  }


  @Override
  public void notifyUnitsRearranged() {
    // RecyclerView rejects data-change notifications while it is computing layout. In that case
    // the refresh and redraw are deferred by 300 ms on a Handler. Otherwise the notify is posted
    // to the list's queue and the redraw is sent at once.
    if (mList.isComputingLayout()) {
      new Handler().postDelayed(() -> {
        mAdapter.notifyDataSetChanged();
        redraw();
      }, 300);
    }
    else {
      mList.post(mAdapter::notifyDataSetChanged);
      redraw();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.frag_present_units, null);
    // The root view consumes every touch, so taps do not fall through to views beneath the panel.
    view.setOnTouchListener((view1, event) -> true);

    ButterKnife.bind(this, view);
    // The adapter must exist before onViewCreated sets it on the list; it relies on mPresenter,
    // which is set during construction.
    mAdapter = new PresentUnitsAdapter(mPresenter, this);
    return view;
  }

  @Override
  public void onError(Throwable e) {
    e.printStackTrace();
    Bugsnag.notify(e);
    UIUtils.niceToast(R.string.error, UIUtils.TOAST_KIND.ERROR);
  }

  @Override
  public void onStart() {
    super.onStart();
    mPresenter.attachView(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    mPresenter.detachView();
  }

  @Override
  public void onUndoCommitted() {
    EventBus.getDefault().post(new MainEditor.OnUndoCommittedEvent());
  }

  /**
   * The RecyclerView is built in code and added to the recycle_list_cont container. The adapter is
   * handed to UnitMoveCallback as its ItemTouchHelperContract, so ItemTouchHelper drags drive the
   * adapter's row moves.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    ((FrameLayout) view.findViewById(R.id.recycle_list_cont)).addView(
            mList = new RecyclerView(requireActivity()),
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
    mList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    mList.setAdapter(mAdapter);

    ItemTouchHelper.Callback callback = new UnitMoveCallback(mAdapter);
    mTouchHelper = new ItemTouchHelper(callback);
    mTouchHelper.attachToRecyclerView(mList);
  }

  @Override
  public void redraw() {
    EventBus.getDefault().post(new MainEditor.RedrawRequestedEvent());
  }

  @Override
  public void requestDrag(RecyclerView.ViewHolder t) {
    // Undo is committed before the drag starts, so the arrangement as it stood before the move is
    // what gets recorded.
    mPresenter.onBeforeDragging();
    mTouchHelper.startDrag(t);
  }

  @Override
  public void selectUnitByName(@Nonnull String unitName) {
    EventBus.getDefault().post(new MainEditor.DoSelectUnitEvent(unitName));
  }

  @Override
  public void setPresenter(PresentUnitsPresenter presenter) {
    mPresenter = presenter;
  }

  @Override
  public void update() {
    mAdapter.update();

    // The caption shows the one-based frame index; for example, current index 0 shows the frame
    // label followed by 1.
    String caption = String.format(Locale.getDefault(), "%s %d",
            getString(R.string.frame),
            mPresenter.scene().getCurrentIndex() + 1);
    mCaption.setText(caption);
  }


}
