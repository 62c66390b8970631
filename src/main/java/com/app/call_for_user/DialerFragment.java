/*
 * Hosts a three-page tabbed dialer: a view pager whose adapter builds call log, dial pad and
 * contact search pages, linked to a tab strip. onCreateView reads the launching intent for a
 * search query and a number to prefill, then opens on the dial pad. The adapter records each
 * attached page by position. The fragment uses those records to refresh the call log when its tab
 * is selected. It also uses them to fill the dial pad when onCallRequested delivers a number.
 */
package com.app.call_for_user;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;


import app.logging.LogDispatcher;

public class DialerFragment extends Fragment implements CallLogFragment.CallRequestListener, ContactSearchFragment.OnNumberSelectedListener{

    /**
     * Static, so it is overwritten by each onCreateView; onDestroyView clears it when its own view
     * goes.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Icon resources in tab order: call log, dial pad, contacts.
     */
    private int[] tabIcons = {
            R.drawable.calllog_icon,
            R.drawable.dialpad_icon,
            R.drawable.contacts_icon

    };

    /**
     * Passed to the dial pad page when the adapter creates it; taken from the "number_to_dial"
     * intent extra and never null once onCreateView has run.
     */
    private String numberToDial;
    /**
     * The number of tabs in dialer UI.
     */
    public static int tabCount = 3;

    CallLogFragment callLogFragment;
    DialpadFragment dialPadFragment;
    MainActivity activity;
    TabPagerAdapter pagerAdapter;
    /**
     * Shared by all instances; onCreateView loads the default preferences into it and
     * onCallRequested reads the "pref_key_ivr" entry, so it is null until a view has been created.
     */
    public static SharedPreferences preferences;
    /**
     * Handed to the contact search page; stays empty unless the activity was started with a search
     * intent.
     */
    String searchQuery = "";

    /**
     * Maps page position to the attached page fragment; the adapter's instantiateItem writes it
     * and destroyItem removes it, so a lookup gives null for a page that is not currently
     * attached.
     */
    SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_layout, container, false);

        activity = (MainActivity)getActivity();
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.pager);

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // Both the search query and the prefilled number are read before setAdapter below, because
        // the adapter's getItem uses them when it builds the pages.
        Intent intent = activity.getIntent();

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchQuery=intent.getStringExtra(SearchManager.QUERY);
        }

        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());

        numberToDial = intent.getStringExtra("number_to_dial");
        if (numberToDial == null) {
            numberToDial = "";
        }

        viewPager.setAdapter(pagerAdapter);
        // Opens on the dial pad, position 1.
        viewPager.setCurrentItem(1);
        // Connect the tab layout with the view pager. This provides
        //   two way linking between the tabs and the view pager.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                } } });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                viewPager.setCurrentItem(position);
                // Selecting the call log page reloads its entries and ends any open selection
                // action mode; the lookup can give null if that page is not attached yet.
                if(position == 0){
                    callLogFragment = (CallLogFragment) pagerAdapter.getFragment(0);
                    if(callLogFragment != null) {
                        callLogFragment.loadCallLogs();
                        if(callLogFragment.actionMode != null)
                            callLogFragment.actionMode.finish();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // A newer view may already have taken the statics.
        if (viewPager == getView().findViewById(R.id.pager)) {
            tabLayout = null;
            viewPager = null;
        }
        super.onDestroyView();
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem either returns a fragment the child fragment manager already
            // holds or creates one through getItem, so recording it here captures restored pages
            // as well as new ones.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            Log.e("Jordan","destroy Iem position  "+position);

            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 is the dial pad and 2 is contact search; 0 and any other position fall
            // through to the call log.
            if (position == 1) {
                return DialpadFragment.newInstance(numberToDial);
            }else if(position == 2){
                return ContactSearchFragment.newInstance(searchQuery);
            }else {
                return CallLogFragment.newInstance();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 2 get a single space as their title.
            String title=" ";
            switch (position) {
                case 0:
                    title= "Call log";
                    LogDispatcher.instance.info("GW-LOGS", "getPageTitle: "+position);
                    break;
                case 1:
                    title= "DialPad";
                    LogDispatcher.instance.info("GW-LOGS", "getPageTitle: "+position);
                    break;
                case 2:
                    title= "Contacts";
                    LogDispatcher.instance.info("GW-LOGS", "getPageTitle: "+position);
                    break;

            }
            return title;
        }
    }



    @Override
    public void onCallRequested(String phoneNumber) {
        // Does nothing once the view is gone and the static pager has been cleared.
        if(viewPager == null)
            return;

        // If the dial pad page is not attached, the request is dropped without switching tabs.
        dialPadFragment = (DialpadFragment)pagerAdapter.getFragment(1);
        if(dialPadFragment != null) {
            viewPager.setCurrentItem(1);
            // A number equal to the stored "pref_key_ivr" value is passed through untouched. Any
            // other number loses a leading plus and every character other than digits, '#' and
            // '*'; for example "+1 (555) 012-3456" becomes "15550123456".
            if(!preferences.getString("pref_key_ivr", "").equals(phoneNumber)) {
                if (phoneNumber.startsWith("+"))
                    phoneNumber = phoneNumber.substring(1, phoneNumber.length());
                String str = phoneNumber;
                for (int i = 0; i < str.length(); i++) {
                    if (!Character.isDigit(str.charAt(i)) && str.charAt(i) != '#' && str.charAt(i) != '*') {
                        str = str.substring(0, i) + str.substring(i + 1, str.length());
                        // re-check the character that moved into this position
                        i--;
                    }
                }
                phoneNumber = str;
            }
            dialPadFragment.setDigits(phoneNumber);
        }
    }
}
