/*
 * Shows a full-screen welcome for a user with a book store. It draws a circular store logo, or the
 * head image, from the local image cache, and falls back to a default picture otherwise. It then
 * fades in two top views one after the other and tells the host activity, through
 * WelcomeStoreCallBack, that the welcome has ended. When the logo is not cached, a download to the
 * cache path starts and the default picture is shown this time. Each step of the chain
 * runAnimation, animationLogo, postDelayedEnded and onWelcomeEnded starts when the previous one
 * ends.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import butterknife.InjectView;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.DownloadFile;
import com.normeto.playbook.api.DownloadTask;
import com.normeto.playbook.api.IFile;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.SimpleAnimationListener;
import com.normeto.playbook.util.ViewUtil;

import java.io.File;
import java.io.FileNotFoundException;

public class WelcomeStoreFragment extends BaseFragment {
    /**
     * Used for each fade and for the final delay, so about 3000 ms pass from the first fade to
     * onWelcomeEnded.
     */
    private static final int DURATION = 1000;
    @InjectView(R.id.store_logo)
    ImageView mLogo;
    @InjectView(R.id.top1)
    View mTop1;
    @InjectView(R.id.top2)
    View mTop2;

    private WelcomeStoreCallBack mCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (WelcomeStoreCallBack) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set on the host activity's window and is not cleared in this
        // class.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.welcome_store_layout, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        final UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        // Without a user or a non-empty store name, the default picture is shown.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getBookStore())) {
            String logo;
            // The store logo wins whenever it is non-null. An empty store logo is therefore chosen
            // over the head image and then fails the emptiness check below, leading to the default
            // picture.
            if (userInfo.getBookStoreLogo() != null) {
                logo = userInfo.getBookStoreLogo();
            } else {
                logo = userInfo.getHeadImgUrl();
            }

            if (!TextUtils.isEmpty(logo)) {
                String logoPath = BookApplication.getInstance().getSDCardManager().getLocalImagePath(logo);
                File file = new File(logoPath);
                // A cached file is decoded and shown right away, and return skips the default
                // picture.
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(logoPath);
                    mLogo.setImageBitmap(ViewUtil.getCircleBitmap(bitmap, 0, 0));
                    runAnimation();
                    return;
                }
                // Logo not cached yet: fetch it for next time and show the default logo now
                try {
                    BookApplication.getInstance().getSDCardManager().mkBmpDir();
                    // The download is started and not awaited. Its file serves only a later visit,
                    // when the exists check finds it.
                    new DownloadTask(null).execute(new IFile[]{new DownloadFile(logoPath, logo)});
                } catch (FileNotFoundException e) {
                    logger.error("mkBmpDir", e);
                }
            }
        }
        // Reached when there is no store, no logo, or no cached file.
        mLogo.setImageResource(R.drawable.img_splash_book);
        runAnimation();
    }

    private void runAnimation() {
        // Fades from fully transparent to opaque, starting slowly and speeding up.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(DURATION);
        SimpleAnimationListener simpleAnimationListener = new SimpleAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // The finished animation is detached from mTop1 before the same Animation object
                // is handed on and restarted on mTop2.
                mTop1.setAnimation(null);
                mTop1.setVisibility(View.VISIBLE);
                animationLogo(animation);
            }
        };
        animation.setAnimationListener(simpleAnimationListener);
        mTop1.startAnimation(animation);
        // Made visible right after starting, so the view is drawn while the fade runs.
        mTop1.setVisibility(View.VISIBLE);
    }

    private void animationLogo(Animation animation) {
        // Replacing the listener stops the end of the second fade from re-entering the first step.
        // Instead, it moves on to the delayed callback.
        animation.setAnimationListener(new SimpleAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                postDelayedEnded();
            }
        });
        animation.setDuration(DURATION);
        mTop2.startAnimation(animation);
        mTop2.setVisibility(View.VISIBLE);
    }

    private void postDelayedEnded() {
        // Posted through mTop1's handler, so onWelcomeEnded fires DURATION ms after mTop2's fade
        // ends.
        mTop1.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallBack.onWelcomeEnded();
            }
        }, DURATION);
    }

    public interface WelcomeStoreCallBack {
        void onWelcomeEnded();
    }
}
