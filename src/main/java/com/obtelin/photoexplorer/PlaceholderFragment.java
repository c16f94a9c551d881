/*
 * Shows one navigation section of MainActivity as a ViewPager of tabs chosen from the section
 * number. newInstance packs the section number and an optional ID and title into the arguments.
 * onAttach reports the section to the activity and takes its listeners, and onCreateView picks the
 * tab list and builds TabPagerAdapter on the child fragment manager. The adapter makes a
 * PlaceholderFragmentGrid for TAB_MY_PHOTOS and a TabbedContentFragment for every other tab. A
 * back-press handler built in onAttach and registered in onResume steps the pager one page left
 * when it can.
 */
package com.obtelin.photoexplorer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Locale;

public class PlaceholderFragment extends Fragment {


    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    public static final String ARG_UNIQUE_ID = "unique_id";
    public static final String ARG_TITLE = "title";

    /**
     * Tab codes passed to child fragments as tab_number; the adapter itself only tests for
     * TAB_MY_PHOTOS.
     */
    public static final int TAB_ALL = 0, TAB_FAVOURITE = 1, TAB_VERIFIED = 2, TAB_I_COMMENTED = 3,
    TAB_I_LIKED = 4, TAB_MOVIES = 5, TAB_MUSIC = 6, TAB_PHOTO_COMMENT = 7, TAB_PHOTO_COMMENT_SUGGEST =8,
            TAB_DOWNLOADS = 9, TAB_DOWNLOADS_PROGRESS = 10, TAB_MY_PHOTOS = 11, TAB_MY_ALBUMS = 12;

    /**
     * Static, so every instance shares it and each onAttach overwrites it; the static adapter
     * reads it when creating tab fragments.
     */
    static TabbedContentFragment.TabbedContentListChangeListener mTabbedContentListChangeListener;

    ViewPager mViewPager;
    TabPagerAdapter mSectionsPagerAdapter;

    ViewPager.OnPageChangeListener mPageChangeListener;
    /**
     * Built in onAttach and handed to the activity on every onResume.
     */
    MainActivity.BackPressedListener mBackPressedListener;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static PlaceholderFragment newInstance(int sectionNumber, String ID, String Title) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        // Example: newInstance(SEL_TYPE_ALBUM, id, name) stores all three values; with a null ID
        // the album shows no pager.
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        // The title is stored only together with an ID. SEL_TYPE_ALBUM reads it only when the ID
        // is present.
        if(ID!= null){
            args.putString(ARG_UNIQUE_ID, ID);
            args.putString(ARG_TITLE, Title);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public PlaceholderFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires the host to be a MainActivity; isFromBack is cleared here so the refresh
        // happens once per return.
        MainActivity act = (MainActivity)getActivity();
        if(act.isFromBack) {
            act.isFromBack = false;

            // Pages and albums rebuild the options menu after returning from back navigation.
            if(act.mCurrentSelectionType == MainActivity.SEL_TYPE_PAGES || act.mCurrentSelectionType == MainActivity.SEL_TYPE_ALBUM){
                act.supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // Sections without a case, and albums without an ID, leave titles null. The pager is
        // then not set up.
        int[] tabs = {TAB_ALL};
        CharSequence[] titles = null;

        Bundle args = getArguments();
        // Needs the arguments set by newInstance; both this method and onAttach read them without
        // a null check.
        int sectionNumber = args.getInt(ARG_SECTION_NUMBER);

        String unique_id = args.getString(ARG_UNIQUE_ID);
        switch (sectionNumber) {
            case MainActivity.SEL_TYPE_PAGES:

                // Tabs and titles are parallel arrays: pager position i uses tabs[i] and
                // titles[i], so both need the same length.
                tabs = new int[]{TAB_MUSIC, TAB_MOVIES, TAB_ALL};
                titles = new CharSequence[]{
                        getString(R.string.tab_title_music),
                        getString(R.string.tab_title_movies),
                        getString(R.string.tab_title_all)
                };
                break;

            case MainActivity.SEL_TYPE_MY_FRIENDS:

                tabs = new int[]{TAB_ALL};
                titles = new CharSequence[]{
                        getString(R.string.tab_title_all)
                    };
                break;

            case MainActivity.SEL_TYPE_MY_PHOTOS:

                // Position 0 becomes a photo grid, and position 1 a TabbedContentFragment with
                // tab_number 12.
                tabs = new int[]{TAB_MY_PHOTOS, TAB_MY_ALBUMS};
                titles = new CharSequence[]{
                        getString(R.string.tab_title_myphoto),
                        getString(R.string.tab_title_myalbums)
                };
                break;


            case MainActivity.SEL_TYPE_ALBUM:

                tabs = new int[]{TAB_ALL};
                if(unique_id != null){
                    String title = args.getString(ARG_TITLE);
                    titles = new CharSequence[]{
                            title
                    };
                }

                break;


            case MainActivity.SEL_TYPE_DOWNLOADS:

                tabs = new int[]{TAB_DOWNLOADS,  TAB_DOWNLOADS_PROGRESS};
                titles = new CharSequence[]{
                        getString(R.string.tab_title_downloads),
                        getString(R.string.tab_title_downloads_progress)
                };

                break;

            default:
                break;
        }

        // tabs is never null here, so titles alone decides; without a pager the fragment shows
        // only the inflated layout.
        if (tabs != null && titles != null) {
            // Create the adapter that will return a fragment for each tab.
            mSectionsPagerAdapter = new TabPagerAdapter(getChildFragmentManager(), getActivity().getApplicationContext(),
                    tabs, titles, sectionNumber, unique_id);

            // Set up the ViewPager with the sections adapter.
            mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
            mViewPager.setAdapter(mSectionsPagerAdapter);

            // Uses the activity's listener captured in onAttach, which runs before onCreateView.
            mViewPager.setOnPageChangeListener(mPageChangeListener);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));

        // The activity's listeners are read at attach time, so a later reassignment on the
        // activity is not seen here.
        MainActivity mainAct = (MainActivity) activity;
        mTabbedContentListChangeListener = mainAct.mContentChangeListener;
        mPageChangeListener = mainAct.mPageChangeListener;

        // Returns true after moving the pager one page left, which needs a current page above 0
        // and a non-empty list of left focusables. Otherwise it returns false, also before the
        // view exists, while mViewPager is null.
        mBackPressedListener = new MainActivity.BackPressedListener() {
            @Override
            public boolean onBackPressed() {

                if(getFragmentManager() != null) {
                    if (mViewPager != null) {

                        ArrayList<View> views = mViewPager.getFocusables(View.FOCUS_LEFT);

                            int currentItem = mViewPager.getCurrentItem();

                            // Example: on the third tab, currentItem 2 moves to 1 with animation
                            // and true is returned.
                            if(currentItem > 0 && views != null && views.size() >0) {
                                mViewPager.setCurrentItem(currentItem - 1, true);
                                return true;
                            }
                    }
                }

                return false;
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered each time this screen shows, also when back pops it into view again.
        ((MainActivity) getActivity()).setOnBackPressedListener(mBackPressedListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Serves one page per entry of tabs, titled by the same index of titles and upper-cased in the
     * default locale captured at construction.
     */
    public static class TabPagerAdapter extends FragmentPagerAdapter {

        private int[] tabs;
        private CharSequence[] titles;
        Context c;
        int selType = 0;
        Locale l = Locale.getDefault();
        String uniqueID;

        public TabPagerAdapter(FragmentManager fm, Context c, int[] tabs, CharSequence[] titles, int selType, String uniqueID) {
            super(fm);
            this.c = c;
            this.titles = titles;
            this.selType = selType;
            this.tabs = tabs;
            this.uniqueID = uniqueID;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment;

            // TAB_MY_PHOTOS opens a grid in SEL_TYPE_MY_PHOTOS_ALBUM mode rather than selType,
            // with the upper-cased title.
            if(tabs[position] == TAB_MY_PHOTOS){
                fragment = PlaceholderFragmentGrid.newInstance(MainActivity.SEL_TYPE_MY_PHOTOS_ALBUM, uniqueID,  titles[position].toString().toUpperCase(l), "Me");
            }
            else{
            // getItem is called to instantiate the fragment for the given page.
            // Return a TabbedContentFragment for this tab.
            fragment = new TabbedContentFragment();
            ((TabbedContentFragment) fragment).setTabbedContentListChangeListener(mTabbedContentListChangeListener);

            // Keys are the same strings as ARG_SECTION_NUMBER, ARG_TITLE and ARG_UNIQUE_ID, plus
            // tab_number; unique_id is left out when there is no ID, and the change listener goes
            // through a setter instead.
            Bundle args = new Bundle();
            args.putInt("tab_number", tabs[position]);
            args.putInt("section_number", selType);
            args.putString("title", titles[position].toString().toUpperCase(l));
            if(uniqueID != null)
                args.putString("unique_id", uniqueID);
            fragment.setArguments(args);

            }

            return fragment;

        }

        @Override
        public int getCount() {
            // Page count follows tabs; titles must be at least as long, or getItem and
            // getPageTitle index past it.
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Upper-cased on every call; the adapter keeps titles as given.
            return titles[position].toString().toUpperCase(l);
        }
    }


}
