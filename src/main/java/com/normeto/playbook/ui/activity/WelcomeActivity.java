/*
 * Startup screen: plays a sound and shows the welcome fragment. When the welcome ends, it shows
 * the first-launch fragment once, or opens MainActivity with FIRST_START and closes itself.
 */
package com.normeto.playbook.ui.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.data.IBookDataManager;
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.ui.fragment.FirstLaunchFragment;
import com.normeto.playbook.ui.fragment.WelcomeStoreFragment;

/**
 * <p/>
 * 功能描述: 启动欢迎界面</br>
 */
public class WelcomeActivity extends BaseActivity
        implements FirstLaunchFragment.FirstLaunchCallBack,
        WelcomeStoreFragment.WelcomeStoreCallBack {

    private boolean isFirstStart;
    private MediaPlayer mPlayer;

    @Override protected void onCreate(Bundle savedInstanceState) {
        IBookDataManager dataManager = BookApplication.getInstance().getBookManager();
        IUserManager userManager = BookApplication.getInstance().getUserManager();
        super.onCreate(savedInstanceState);
        // Closes at once when sActivitySize is above one, skipping the welcome flow and the sound.
        if(sActivitySize > 1) {
            finish(false);
            return;
        }
        if (savedInstanceState == null) {
            // True only on a first start with no existing user; it is computed only on first
            // creation, so after a restore it stays false and the flow goes straight to
            // MainActivity.
            isFirstStart = dataManager.isFirstStart() && !userManager.isUserExistence();
            dataManager.initDatas();
            startFragment(WelcomeStoreFragment.class);
        }
        // Runs on every creation, restores included.
        playerTip();

    }

    private void playerTip() {
        mPlayer = MediaPlayer.create(this, R.raw.hello);
        // MediaPlayer.create returns null when it cannot build the player, and playback is then
        // skipped.
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.release();
        }
        // Nulled so a second release is never attempted on the same player.
        mPlayer = null;
    }

    @Override public void onFirstLaunchEnded() {
        isFirstStart = false;
        onWelcomeEnded();
    }

    @Override public void onWelcomeEnded() {
        // Cleared before FirstLaunchFragment is shown, so the next call opens MainActivity.
        if(isFirstStart) {
            isFirstStart = false;
            replaceFragment(new FirstLaunchFragment(), true);
        }
        else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("FIRST_START", true);
            startActivity(intent);
            finish(false);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }
}
