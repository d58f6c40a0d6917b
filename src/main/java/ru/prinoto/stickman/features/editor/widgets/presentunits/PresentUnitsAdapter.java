/*
 * Feeds a vertical list of the current frame's units, plus one trailing paste button, to a
 * RecyclerView, and turns taps, long presses and drags into presenter calls. update rebuilds the
 * name list in descending arrange order. Each row binds a thumbnail, a number label and latch
 * dimming. Dragging reorders the name list in place through onRowMoved, and onDraggingFinished
 * converts the final positions back into arrange values for the presenter. The paste button always
 * sits at position mPresentUnits.size().
 */
package ru.prinoto.stickman.features.editor.widgets.presentunits;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bugsnag.android.Bugsnag;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;
import com.lansatro.animation2.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.pack.Pack;

class PresentUnitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements UnitMoveCallback.ItemTouchHelperContract {
  /**
   * Unit names in display order, top row first; a unit row's adapter position equals its index
   * here.
   */
  List<String> mPresentUnits = new LinkedList<>();
  private final PresentUnitsPresenter mPresenter;
  private final PresentUnitsFragment mHostFragment;

  public PresentUnitsAdapter(@Nonnull PresentUnitsPresenter presenter,
                             @Nonnull PresentUnitsFragment hostFragment) {
    mPresenter = presenter;
    mHostFragment = hostFragment;
  }

  @Override
  public int getItemCount() {
    return mPresentUnits.size() + 1; // + paste unit button
  }

  @Override
  public int getItemViewType(int position) {
    // The position just past the last unit is the paste button (type 3) and every other position
    // is a unit row (type 0); onCreateViewHolder tells the two apart by comparing with 0.
    if (position == mPresentUnits.size()) {
      return 3;
    }
    else {
      return 0;
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    switch (getItemViewType(position)) {

      case 3: {
        final ButtonHolder bh = (ButtonHolder) holder;
        boolean enabled = mPresenter.hasAnythingToPaste();
        bh.mThumb.setEnabled(enabled);
        // A disabled button is faded to 20% opacity; the enabled state is read at bind time, so it
        // reflects the buffer as of the last rebind.
        bh.mThumb.setAlpha(enabled ? 1 : 0.2f);
        bh.mThumb.setOnClickListener(v -> {
          mPresenter.onPasteUnitRequested();
        });
      }
      break;

      default: {
        final String unitName = mPresentUnits.get(position);
        final Item item = Manifest.getInstance().findItemByFullName(unitName);
        // A name with no manifest item is reported to Bugsnag, with the loaded pack names left as
        // a breadcrumb, and the row gets no further binding.
        if (item == null) {
          String packs = "";
          for (Pack pack : Manifest.getInstance().getPacks()) {
            packs += pack.mName;
            packs += " ";
          }
          Bugsnag.leaveBreadcrumb(packs);
          Bugsnag.notify(new IllegalStateException("no item " + unitName));
          return;
        }
        final UnitHolder uh = (UnitHolder) holder;

        final String key = "item:" + item.makeFullName();
        // Glide loads the thumbnail from a string key built from the item's full name and
        // cross-fades it in over 100 ms, tied to the host fragment's lifecycle.
        Glide.with(mHostFragment)
                .load(key)
                .transition(DrawableTransitionOptions.withCrossFade(100))
                .into(uh.image);
        uh.image.setBackgroundColor(Color.WHITE);

        uh.image.setScaleType(ImageView.ScaleType.FIT_XY);

        // The shown number is getNumber plus one. It appears when it exceeds 1 or when the frame
        // would number a newly inserted copy above 1. For example, getNumber returning 0 gives 1,
        // which is shown only if getNumberForInsertingItem returns more than 1.
        final int relNumber = 1 + SceneHelper.getNumber(unitName);
        String number = "";
        if (relNumber > 1 || mPresenter.frame().getNumberForInsertingItem(unitName) > 1) {
          number = String.format(Locale.getDefault(), "%d", relNumber);
        }
        uh.drag.setText(number);

        // While a latch exists, units outside the latched structure are dimmed to 20% opacity.
        if (mPresenter.hasLatch()) {
          uh.image.setAlpha(mPresenter.isInLatchedStructure(unitName) ? 1f : 0.2f);
        }
        else {
          uh.image.setAlpha(1f);
        }

        uh.image.setOnClickListener(v -> {
          mPresenter.onSelectionRequested(unitName);
        });
        // A long press toggles the latch and returns true to consume the event, so no click
        // follows it.
        uh.image.setOnLongClickListener(view -> {
          mPresenter.onFlipLatchUnitRequested(unitName);
          return true;
        });

        // The drag handle also carries the number label; it is hidden when there are fewer than
        // two units, since there is nothing to reorder.
        uh.drag.setVisibility(mPresentUnits.size() <= 1 ? View.INVISIBLE : View.VISIBLE);

        // Touching down on the handle starts an ItemTouchHelper drag through the fragment;
        // returning false leaves the event to the view's other handlers.
        uh.drag.setOnTouchListener((view, event) -> {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mHostFragment.requestDrag(uh);
          }
          return false;
        });
      }
      break;
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    FragmentActivity context = mHostFragment.requireActivity();
    View view;
    FrameLayout layout = new FrameLayout(context);
    layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    // Any non-zero type builds the paste button: the inflated button is centred inside a
    // full-width FrameLayout, and the holder keeps a reference to the button for binding.
    if (viewType != 0) {
      view = LayoutInflater.from(context).inflate(R.layout.paste_unit_btn, null);
      FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      fl.gravity = Gravity.CENTER;
      layout.addView(view, fl);
      RecyclerView.ViewHolder holder = new ButtonHolder(layout);
      ((ButtonHolder) holder).mThumb = (Button) view;
      return holder;
    }
    else {
      view = LayoutInflater.from(context).inflate(R.layout.unit_arrange_elem, viewGroup, false);
      return new UnitHolder(view);
    }
  }

  @Override
  public void onDraggingFinished() {
    // Each name maps to its reversed index, so the top row gets the largest value. With 3 units,
    // positions 0, 1 and 2 become 2, 1 and 0. indexOf finds a name's first position, so the
    // mapping assumes distinct names.
    ImmutableMap<String, Integer> newValues = FluentIterable
            .from(mPresentUnits)
            .toMap(unitName -> {
              int real = mPresentUnits.size() - 1;
              return real - mPresentUnits.indexOf(unitName);
            });
    mPresenter.onUnitsRearranged(newValues);
  }

  @Override
  public void onRowMoved(int fromPosition, int toPosition) {
    // disallow moving paste unit btn
    if (toPosition == mPresentUnits.size()) {
      return;
    }

    // The entry moves one step at a time through adjacent swaps. For example, moving from 0 to 2
    // swaps (0,1) then (1,2), turning [a,b,c] into [b,c,a].
    if (fromPosition < toPosition) {
      for (int i = fromPosition; i < toPosition; i++) {
        Collections.swap(mPresentUnits, i, i + 1);
      }
    }
    else {
      for (int i = fromPosition; i > toPosition; i--) {
        Collections.swap(mPresentUnits, i, i - 1);
      }
    }
    notifyItemMoved(fromPosition, toPosition);
  }

  void update() {
    mPresentUnits.clear();

    // Units are sorted by ascending arrange value and then reversed, so the highest arrange value
    // is listed first; this matches the reversed indices written back in onDraggingFinished.
    Ordering<Unit> ordering = Ordering.from((Comparator<Unit>) (u1, u2) -> Integer.compare(u1.getArrange(), u2.getArrange()));
    ImmutableList<String> list = FluentIterable
            .from(ordering.reverse().sortedCopy(mPresenter.getUnits()))
            .transform(Unit::getName)
            .toList();

    mPresentUnits.addAll(list);
    notifyDataSetChanged();
  }

  /**
   * Holder for the paste button; mThumb is assigned right after construction in onCreateViewHolder
   * rather than looked up here.
   */
  static class ButtonHolder extends RecyclerView.ViewHolder {
    Button mThumb;

    ButtonHolder(View itemView) {
      super(itemView);
    }
  }

  static class UnitHolder extends RecyclerView.ViewHolder {
    View rowView;
    ImageView image;
    Button drag;

    public UnitHolder(View row) {
      super(row);
      rowView = row;
      image = row.findViewById(R.id.unit_arrange_elem_label);
      drag = row.findViewById(R.id.unit_arrange_elem_drag);
    }
  }
}
