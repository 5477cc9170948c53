/*
 * Shows products in three swipeable tabs, for my products, the common base and online search. A
 * pager adapter built on the child fragment manager supplies the tabs, and MainActivity's tab bar
 * is linked to the pager. The adapter keeps each page fragment in a field so this fragment can
 * reach it. The options menu switches the first tab between deleted and own products, selecting
 * the online tab shows its keyboard, and clearTabs empties the pager by dropping its count to
 * zero.
 */
package ru.mirelor.calories.drower.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.mirelor.calories.MainActivity;
import ru.mirelor.calories.R;
import ru.mirelor.calories.fragments.CustomProductsBaseFragment;
import ru.mirelor.calories.fragments.MainProductsBaseFragment;
import ru.mirelor.calories.fragments.OnlineProductsFragment;

public class ProductsFragment extends BaseDrawerFragment {
    public static final int FRAGMENT_ID = 5;
    private View root;
    private ViewPager viewPager;
    private ProductsPagerAdapter adapter;

    public ProductsFragment() {
    }

    public static ProductsFragment newInstance() {
        ProductsFragment fragment = new ProductsFragment();
        return fragment;
    }

    /**
     * Makes getCount return 0. Because getItemPosition returns POSITION_NONE, the pager then
     * removes every page. Nothing shown here sets clear back to false.
     */
    public void clearTabs() {
        adapter.setClear(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void hideSoftKeybord() {
        super.hideSoftKeybord();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only inflates the menu. The one item it acts on is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.products_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_products, container, false);
        // The child fragment manager ties the pages to this fragment rather than to the activity.
        adapter = new ProductsPagerAdapter(getChildFragmentManager());
        viewPager = root.findViewById(R.id.productsViewPager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // Position 2 is the online search tab, the same index used in getItem and
                // getPageTitle. A pager restored on that tab selects it before its page exists.
                if (position == 2 && adapter.getOnlineProductsFragment() != null)
                    adapter.getOnlineProductsFragment().showKeyboard();
            }

        });
        ((MainActivity) getActivity()).setupWithViewPager(viewPager);
        return root;
    }

    /**
     * An inner class, so it can use the enclosing fragment's getString for tab titles.
     */
    public class ProductsPagerAdapter extends FragmentStatePagerAdapter {
        private CustomProductsBaseFragment customProductsBaseFragment;
        private OnlineProductsFragment onlineProductsFragment;
        private MainProductsBaseFragment mainProductsBaseFragment;
        /**
         * When true, the pager reports no pages. It changes only through setClear.
         */
        private boolean clear;

        public ProductsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 1 is the common base and 2 is online search. Any other position, 0 included,
         * gets my products. Each fragment is created once and kept in a field for the getters
         * below; pages the pager restores come back through instantiateItem instead.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 1) {
                if (mainProductsBaseFragment == null) {
                    mainProductsBaseFragment = new MainProductsBaseFragment();
                }
                return mainProductsBaseFragment;
            }
            if (position == 2) {
                if (onlineProductsFragment == null) {
                    onlineProductsFragment = new OnlineProductsFragment();
                }
                return onlineProductsFragment;
            }

            if (customProductsBaseFragment == null) {
                customProductsBaseFragment = new CustomProductsBaseFragment();
            }

            return customProductsBaseFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A restored page skips getItem, so its field is set from the page handed out here.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 1) mainProductsBaseFragment = (MainProductsBaseFragment) fragment;
            else if (position == 2) onlineProductsFragment = (OnlineProductsFragment) fragment;
            else customProductsBaseFragment = (CustomProductsBaseFragment) fragment;
            return fragment;
        }

        @Override
        public int getItemPosition(Object item) {
            // Every page counts as gone on each notifyDataSetChanged, so the pager rebuilds all of
            // them. clearTabs depends on this to drop existing pages.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // 3 tabs normally, 0 once cleared.
            if (!clear) return 3;
            else return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles use the same indexes as getItem. Any other position gets null, which the
            // range of 0 to 2 never asks for.
            switch (position) {
                case 0:
                    return getString(R.string.my_prods);
                case 1:
                    return getString(R.string.common_base);
                case 2:
                    return getString(R.string.online_search);
            }
            return null;
        }

        public CustomProductsBaseFragment getCustomProductsBaseFragment() {
            return customProductsBaseFragment;
        }

        public OnlineProductsFragment getOnlineProductsFragment() {
            return onlineProductsFragment;
        }

        public boolean isClear() {
            return clear;
        }

        public void setClear(boolean clear) {
            this.clear = clear;
        }
    }

    @Override
    public View getRootView() {
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Moves to the my products tab, flips the check mark, then shows deleted or own products
        // in the fragment held in the adapter's field.
        if (item.getItemId() == R.id.menu_products_show_deleted) {
            viewPager.setCurrentItem(0, true);
            item.setChecked(!item.isChecked());
            if (item.isChecked()) {
                adapter.getCustomProductsBaseFragment().showDeletedProducts();
            } else {
                adapter.getCustomProductsBaseFragment().showMyProducts();
            }
        }
        // Returns true for every item, so all option selections stop here.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
