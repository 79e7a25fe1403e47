/*
 * Lists the left-menu entries, each drawn as an icon and a title, and opens an entry's action when
 * it is tapped. reloadData loads the valid left entries through TLMenu.allValidLeft, swaps in a
 * fresh adapter and prefetches every icon with Picasso. On a click, TLApplication turns an entry's
 * action link into an Intent. When an Intent comes back, the hosting MainActivity closes its left
 * menu and then the Intent is started.
 */
package fr.velrolin.tanlib.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fr.velrolin.tanlib.MainActivity;
import fr.velrolin.tanlib.R;
import fr.velrolin.tanlib.config.TLApplication;
import fr.velrolin.tanlib.models.TLMenu;

import java.util.ArrayList;

public class LeftMenuListFragment extends ListFragment {


    /**
     * Entries from the last reloadData call; null before the first call, a case preloadImages
     * skips.
     */
    private ArrayList<TLMenu> mLeftMenuItems;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        TLMenu menu = ((TLMenu) getListAdapter().getItem(position));
        // An entry without an action link, or a link for which no Intent is returned, leaves the
        // menu open and does nothing.
        if (menu.getActionLink() != null) {
            Intent intent = ((TLApplication) getActivity().getApplication()).handleApplicationActionLink(getActivity(), menu.getActionLink());
            if (intent != null) {
                // The menu is closed before the new screen starts; the cast requires the host
                // activity to be MainActivity.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).closeLeftMenu();
                }
                getActivity().startActivity(intent);
            }
        }
        super.onListItemClick(l, v, position, id);
    }


    // Menu items / adapter

    public void reloadData() {
        mLeftMenuItems = TLMenu.allValidLeft(getActivity());
        // No scroll position is saved here, unlike the home list.
        setListAdapter(new TLMenuAdapter(mLeftMenuItems));
        preloadImages();
    }


    public void preloadImages() {
        if (mLeftMenuItems != null) {
            for (TLMenu menu : mLeftMenuItems) {
                Picasso.with(getActivity()).load(menu.getImageURL()).fetch();
            }
        }
    }


    private class TLMenuAdapter extends ArrayAdapter<TLMenu> {

        public TLMenuAdapter(ArrayList<TLMenu> list) {
            super(getActivity(), 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so a new view is inflated only when the list offers none; the
            // icon and title are overwritten for every position.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_menu_left, null);
            }

            final TLMenu menu = getItem(position);

            ImageView imageView = convertView.findViewById(R.id.list_item_menu_left_image_view);
            Picasso.with(getActivity()).load(menu.getImageURL()).into(imageView);

            TextView textView = convertView.findViewById(R.id.list_item_menu_left_text_view);
            textView.setText(menu.getTitle());

            return convertView;
        }
    }


}
