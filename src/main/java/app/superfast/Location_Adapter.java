/*
 * Binds parallel arrays of names and flag drawable ids to RecyclerView rows inflated from
 * location_row, and reports taps through OnItemListener.
 */
package app.superfast;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** A row per server, flag and name; a tap hands the row's position to the listener. */
public class Location_Adapter extends RecyclerView.Adapter<Location_Adapter.Holder> {

    public interface OnItemListener {
        void OnItemClick(int index);
    }

    private final String[] names;
    /**
     * Indexed like names; it must hold at least names.length entries, since the row count comes
     * from names alone.
     */
    private final int[] flags;
    private final OnItemListener listener;

    public Location_Adapter(String[] names, int[] flags, OnItemListener listener) {
        this.names = names;
        this.flags = flags;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.location_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.flag.setImageResource(flags[position]);
        holder.name.setText(names[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than captured at bind time, so it stays
                // right after rows move; RecyclerView gives NO_POSITION (-1) while the row is
                // being removed.
                listener.OnItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView flag;
        final TextView name;

        Holder(View row) {
            super(row);
            flag = row.findViewById(R.id.row_flag);
            name = row.findViewById(R.id.row_name);
        }
    }
}
