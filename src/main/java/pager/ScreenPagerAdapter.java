/*
 * Runs PagerAdapter's instantiate, destroy and finish cycle through one pending
 * FragmentTransaction: instantiateItem and destroyItem open it lazily and queue attach, add or
 * detach steps, and finishUpdate commits it and runs it at once. BannerRotator supplies the page
 * count and the images, and each page is a ScreenFragment holding only an image resource id.
 */
package pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.session.BannerRotator;

/**
 * Pages of the premium upgrade screen: one fragment per upgrade image of {@link BannerRotator}.
 * Pages are kept in the FragmentManager, detached when they leave the pager and attached again by
 * their tag when they come back.
 */
public class ScreenPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * Null between update passes and shared by instantiateItem and destroyItem, so all changes of
     * one pass are committed together.
     */
    private FragmentTransaction transaction = null;

    public ScreenPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getCount() {
        return BannerRotator.getUpgradeCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // The tag ties a fragment to this container id and position, so a page that comes back is
        // found again instead of being added twice.
        String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            // Reached only the first time a position is shown; the image id is read from
            // BannerRotator then and kept in the fragment's arguments.
            fragment = ScreenFragment.newInstance(BannerRotator.getUpgradeImage(position));
            transaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Detach keeps the fragment and its tag in the manager, so instantiateItem can attach it
        // again; its view is torn down meanwhile.
        transaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Goes through even after the activity has saved its state; executePendingTransactions
            // then runs the commit now, so the fragments' views exist when the pager calls
            // isViewFromObject.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Compares by identity with the fragment's current view, which is null until the
        // transaction has run.
        return ((Fragment) object).getView() == view;
    }

    /**
     * One upgrade page: the image whose resource id is in the arguments.
     */
    public static class ScreenFragment extends Fragment {

        static ScreenFragment newInstance(int imageRes) {
            ScreenFragment fragment = new ScreenFragment();
            Bundle args = new Bundle();
            args.putInt("image", imageRes);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView image = new ImageView(getActivity());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The arguments are restored along with the fragment, so the image comes back when the
            // fragment is re-created.
            image.setImageResource(getArguments().getInt("image"));
            return image;
        }
    }
}
