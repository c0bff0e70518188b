/*
 * Base for the main screen's fragments: it gives them the hosting MainActivity and requires
 * handlers for search submissions and filter results.
 */
package com.brivovio.dalevida.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.SearchView;

import com.brivovio.dalevida.MainActivity;

public abstract class MainFragment extends Fragment {

    /**
     * Null while the fragment is not attached, as with getActivity.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public abstract void onSubmitSearchQuery(SearchView searchView, String query);

    public abstract void onFilterActivityCallback(Intent data);

}
