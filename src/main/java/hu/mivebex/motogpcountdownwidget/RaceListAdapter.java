/*
 * Binds a list of RaceListInformation objects to racelist_row views for a RecyclerView, one row
 * per list element in list order. onCreateViewHolder inflates a row, and MyViewHolder looks up its
 * child views once. onBindViewHolder then copies the fields of the element at that position into
 * them.
 */
package hu.mivebex.motogpcountdownwidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

public class RaceListAdapter extends RecyclerView.Adapter<RaceListAdapter.MyViewHolder> {
    private LayoutInflater inflater;
    /**
     * The constructor replaces this empty default with the caller's list reference, so
     * getItemCount and binding follow that list; a null list would throw in getItemCount.
     */
    private List<RaceListInformation> data = Collections.emptyList();
    private Context context;
    private int previousPosition = 0;

    public RaceListAdapter(Context context, List<RaceListInformation> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return data.size();

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        RaceListInformation current = data.get(position);
        holder.icon.setImageResource(current.raceIcon);
        holder.raceName.setText(current.raceName);
        holder.raceDate.setText(current.raceDate);
        holder.locationName.setText(current.locationName);
        holder.circuitName.setText(current.circuitName);
        holder.raceCounter.setText(current.raceCounter);
        // A rowColor left at 0 is a fully transparent ARGB color, so only rows given a color are
        // tinted.
        holder.row.setBackgroundColor(current.rowColor);
    }



    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = inflater.inflate(R.layout.racelist_row, parent, false);
        return new MyViewHolder(view);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView raceName, raceDate, locationName, circuitName, raceCounter;
        View row;


        public MyViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.raceIcon);
            raceName = itemView.findViewById(R.id.raceName);
            raceDate = itemView.findViewById(R.id.raceDate);
            locationName = itemView.findViewById(R.id.locationName);
            circuitName = itemView.findViewById(R.id.circuitName);
            raceCounter = itemView.findViewById(R.id.raceCounter);
            row = itemView.findViewById(R.id.raceListRowView);
        }

    }
}
