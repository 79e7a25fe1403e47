/*
 * Shows home entries in a list without dividers. Each entry is a full-width image whose height
 * follows the entry's ratio, and a tap on it runs an action. reloadData pulls the valid TLHome
 * objects from SLLiveObjects, rebuilds the adapter while keeping the scroll offset, then warms
 * Picasso's cache for every image. For an entry with action links, the adapter splits its row into
 * that many equal slices across the width and stores the touched slice index in the row's tag on
 * touch down. onListItemClick reads that tag to pick the link and asks TLApplication for an Intent
 * to start.
 */
package fr.velrolin.tanlib.views;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

import fr.velrolin.tanlib.R;
import fr.velrolin.tanlib.config.TLApplication;
import fr.velrolin.tanlib.models.SLActionLink;
import fr.velrolin.tanlib.models.SLLiveObjects;
import fr.velrolin.tanlib.models.TLHome;

import java.util.ArrayList;

public class HomeListFragment extends ListFragment  {


    /**
     * Entries from the last reloadData call; null until then, which preloadImages checks.
     */
    private ArrayList<TLHome> mHomeItems;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Set before super.onResume, so rows are drawn with no divider line between images.
        getListView().setDivider(null);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        TLHome home = ((TLHome) getListAdapter().getItem(position));
        int tapIndex;
        // An untagged row falls back to the first action link.
        if (v.getTag() == null) {
            tapIndex = 0;
        } else {
            tapIndex = (int) v.getTag();
        }
        // The range check drops any out-of-range index, such as the -1 a touch at x = 0 produces,
        // and every tap on an entry with no links.
        if (tapIndex >= 0 && tapIndex < home.getActionLinks().size()) {
            SLActionLink actionLink = home.getActionLinks().get(tapIndex);
            Intent intent = ((TLApplication) getActivity().getApplication()).handleApplicationActionLink(getActivity(), actionLink);
            // A null Intent from handleApplicationActionLink leaves the tap without effect.
            if (intent != null) {
                getActivity().startActivity(intent);
            }
        }
        super.onListItemClick(l, v, position, id);
    }


    // Home items / adapter

    public void reloadData() {
        // Replacing the adapter sends the list back to the top, so the first visible position and
        // its pixel offset below the padding are saved here and reapplied after the new adapter is
        // set.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop() - getListView().getPaddingTop();

        mHomeItems = SLLiveObjects.getInstance(getActivity()).getAllValid(TLHome.class);
        setListAdapter(new TLHomeAdapter(mHomeItems));

        getListView().setSelectionFromTop(index, top);
        // Only fills Picasso's cache; the images are bound to views later in getView.
        preloadImages();
    }


    public void preloadImages() {
        if (mHomeItems != null) {
            for (TLHome home : mHomeItems) {
                Picasso.with(getActivity()).load(home.getImageURL()).fetch();
            }
        }
    }


    private class TLHomeAdapter extends ArrayAdapter<TLHome> {

        public TLHomeAdapter(ArrayList<TLHome> list) {
            super(getActivity(), 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_home, null);
            }

            final TLHome home = getItem(position);

            RatioImageView imageView = convertView.findViewById(R.id.list_item_home_image_view);
            imageView.setHeightRatio(home.getRatio());

            // A null or empty colour string falls back to white behind the image while it loads.
            if (home.getBackgroundColor() != null && !home.getBackgroundColor().equals("")) {
                imageView.setBackgroundColor(Color.parseColor(home.getBackgroundColor()));
            } else {
                imageView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }

            Picasso.with(getActivity()).load(home.getImageURL()).into(imageView);

            if (home.getActionLinks().size() > 0) {
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Store the touched horizontal slice as the action link index used on click
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            int sliceCount = home.getActionLinks().size();
                            // Example: width 300 and 3 links give a slice width of 100 (integer
                            // division), and x = 150 gives ceil(1.5) = 2, stored as index 1; min
                            // keeps a touch on the last leftover pixels in the last slice.
                            int sliceIndex = (int) Math.ceil(motionEvent.getX() / (view.getWidth() / sliceCount));
                            view.setTag(Math.min(sliceIndex, sliceCount) - 1);
                        }
                        // Returning false leaves the event to the list, so the click still reaches
                        // onListItemClick with the tag already set.
                        return false;
                    }
                });
            }
            return convertView;
        }
    }

}
