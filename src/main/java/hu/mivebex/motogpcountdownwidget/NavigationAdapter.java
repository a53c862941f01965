/*
 * Feeds the drawer's RecyclerView from a list of NavigationInformation. onCreateViewHolder
 * inflates a navigation_row and caches its icon and title views in a holder, and onBindViewHolder
 * copies one entry's iconId and title into those views. The adapter keeps the list it was given
 * and reads it on every count and bind.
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

/**
 * Binds one NavigationInformation per drawer row: its icon and its title.
 */
public class NavigationAdapter extends RecyclerView.Adapter<NavigationAdapter.MyViewHolder> {
    private LayoutInflater inflater;
    /**
     * The constructor always replaces this empty default with the list it is given.
     */
    private List<NavigationInformation> data = Collections.emptyList();

    public NavigationAdapter(Context context, List<NavigationInformation> data) {
        // The inflater is taken once from the given context and reused for every row.
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        NavigationInformation current = data.get(position);
        holder.icon.setImageResource(current.iconId);
        holder.title.setText(current.title);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row take its layout params from the
        // RecyclerView, while the RecyclerView does the attaching itself.
        View view = inflater.inflate(R.layout.navigation_row, parent, false);
        return new MyViewHolder(view);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;

        /**
         * Both views are looked up once per holder, so binding a recycled row needs no further
         * findViewById.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.navIcon);
            title = itemView.findViewById(R.id.navTitle);
        }
    }
}
