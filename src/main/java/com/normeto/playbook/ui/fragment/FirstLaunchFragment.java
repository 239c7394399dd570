/*
 * Runs a full-screen, four-page swipe intro for first launch and tells the host activity when it
 * is done through FirstLaunchCallBack. Building the view starts loading an anonymous user if none
 * exists yet. Each page's third image moves to the next page. On the last page, that image either
 * finishes the intro at once or starts a second load behind a progress dialog. Both loads answer
 * in doCallBack, and isWaitingUser tells them apart. The host activity must implement
 * FirstLaunchCallBack, because onAttach casts to it.
 */
package com.normeto.playbook.ui.fragment;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.CallBack;

public class FirstLaunchFragment extends BaseFragment implements View.OnClickListener, CallBack<UserInfo> {

    private FirstLaunchCallBack mCallBack;
    private ViewPager mPager;
    private LayoutInflater mInflater;
    private boolean isWaitingUser;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the hosting activity does not implement
        // FirstLaunchCallBack.
        mCallBack = (FirstLaunchCallBack) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen is switched on for the activity's window here and switched off again in
        // onDestroy, so the window goes back to normal after the intro.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        IUserManager userManager = BookApplication.getInstance().getUserManager();
        // The anonymous user starts loading while the pages are shown, so it is usually ready by
        // the time the last page is tapped.
        if (!userManager.isUserExistence()) {
            userManager.loadAnonymousUser(this);
        }

        // The pager is built in code and gets its adapter later in onViewCreated; the inflater is
        // kept for instantiateItem.
        mPager = new ViewPager(getContext());
        mInflater = inflater;
        return mPager;
    }

    @Override
    public void doCallBack(UserInfo userInfo) {
        // Book data is initialised on every answer, including a null user from a failed load.
        BookApplication.getInstance().getBookManager().initDatas();

        // Only a load started from the last-page click shows the dialog. So the early load never
        // navigates, it only initialises data. The flag, unlike the dialog shown 200 ms late, is
        // already set when the answer comes sooner.
        if (isWaitingUser) {
            isWaitingUser = false;
            dismissProgressDialog();
            // A null user counts as a failed load: a network error is passed to filterException
            // along with a step that backs out of the screen.
            if (userInfo != null) {
                mCallBack.onFirstLaunchEnded();
            } else {
                filterException(new NetworkErrorException("\u7f51\u7edc\u5f02\u5e38"), new Runnable() {
                    @Override
                    public void run() {
                        getActivity().onBackPressed();
                    }
                });
            }
        }
    }

    @Override
    protected void onViewCreated(View view) {
        mPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                // Four pages; this must match the img_launch_1_* to img_launch_4_* drawables and
                // the colour branches in renderItem.
                return 4;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own view, so a view matches only itself.
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = mInflater.inflate(R.layout.launch_layout, container, false);

                ImageView image1 = (ImageView) view.findViewById(R.id.image1);
                ImageView image2 = (ImageView) view.findViewById(R.id.image2);
                ImageView image3 = (ImageView) view.findViewById(R.id.image3);

                renderItem(image1, image2, image3, position);

                // The page is added to the container before it is returned, as PagerAdapter
                // expects.
                container.addView(view);

                return view;
            }
        });
    }

    private void renderItem(ImageView image1, ImageView image2, ImageView image3, int position) {
        // Drawable names are 1-based: position 2 gives index 3, so it loads img_launch_3_1,
        // img_launch_3_2 and img_launch_3_3.
        int index = position + 1;

        // getIdentifier returns 0 when no drawable has that name.
        int id1 = getResources().getIdentifier(String.format("img_launch_%d_%d", index, 1),
                "drawable", getContext().getPackageName());
        int id2 = getResources().getIdentifier(String.format("img_launch_%d_%d", index, 2),
                "drawable", getContext().getPackageName());
        int id3 = getResources().getIdentifier(String.format("img_launch_%d_%d", index, 3),
                "drawable", getContext().getPackageName());

        image1.setImageResource(id1);
        image2.setImageResource(id2);
        image3.setImageResource(id3);
        // Only the third image reacts to taps; onClick uses it to move forward.
        image3.setOnClickListener(this);

        // Page 1 keeps this default colour; pages 2 to 4 each get their own.
        int color = 0xFFFFE561;
        if (index == 2) {
            color = 0xFF4EBEFF;
        } else if (index == 3) {
            color = 0xFF17CE4F;
        } else if (index == 4) {
            color = 0xFFFF6161;
        }

        // The colour is set on image1's parent view.
        View parent = (View) image1.getParent();
        parent.setBackgroundColor(color);
    }

    @Override
    public void onClick(View v) {
        int index = mPager.getCurrentItem();

        // With 4 pages, only item 3 counts as the last page.
        if (index == mPager.getAdapter().getCount() - 1) {
            IUserManager userManager = BookApplication.getInstance().getUserManager();
            if (!userManager.isUserExistence()) {
                isWaitingUser = true;
                showProgressDialog();
                userManager.loadAnonymousUser(this);
            } else {
                mCallBack.onFirstLaunchEnded();
            }
        } else {
            // Any other page moves one page forward with an animated scroll.
            mPager.setCurrentItem(index + 1, true);
        }
    }

    public interface FirstLaunchCallBack {

        void onFirstLaunchEnded();
    }
}
