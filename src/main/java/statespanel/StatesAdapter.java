/*
 * Each row is a bare TextView made in code, as wide as the list and as tall as its text. The
 * fields items and expanded are public and are read only when a row is bound, so after changing
 * them the owner has to notify the adapter before the rows show the change.
 */
package statespanel;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;

import ru.prinoto.stickman.editor2.vector.kurwa.KurwaActivity;
import state.EditorState;

/**
 * Lists the vector editor's states, one row each, numbered from 1; a null item is the empty row
 * at the end. Expanded rows also tell how many objects the state holds.
 */
public class StatesAdapter extends RecyclerView.Adapter<StatesAdapter.Holder> {
    public final KurwaActivity host;
    public final LinkedList<EditorState> items = new LinkedList<>();
    public boolean expanded;

    public StatesAdapter(KurwaActivity host) {
        this.host = host;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView label;

        Holder(TextView label) {
            super(label);
            this.label = label;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView label = new TextView(parent.getContext());
        label.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(label);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // On a LinkedList, get walks from one end of the list, so binding a row takes longer the
        // further it is from either end.
        EditorState state = items.get(position);
        if (state == null) {
            holder.label.setText("");
        } else if (expanded) {
            // The count is the size of the state's draw order, so the third row for a state with 5
            // entries reads "3 (5)".
            holder.label.setText((position + 1) + " (" + state.order.size() + ")");
        } else {
            holder.label.setText(String.valueOf(position + 1));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
