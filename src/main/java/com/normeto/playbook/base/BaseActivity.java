/*
 * Hosts fragments in a root layout, applies slide animations to activity and fragment transitions,
 * and shows a delayed progress dialog and a reused toast. Progress requests go through one
 * Handler, whose pending show and dismiss runnables are cancelled on each new request and in
 * onDestroy. BaseFragment and BaseDialogFragment forward their progress, toast and exception calls
 * to their host activity, and onBackPressed first offers the Back key to resumed BaseFragments.
 * Objects registered with addDestroyable are destroyed when the activity is. Static fields count
 * live instances and cache the screen density.
 */
package com.normeto.playbook.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.exception.ForbiddenException;
import com.normeto.playbook.util.DialogManager;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseActivity extends AppCompatActivity implements IProgressDialog {

    public static final boolean DEBUG = false;
    /**
     * Number of instances between onCreate and onDestroy; raised before super.onCreate and lowered
     * after super.onDestroy returns.
     */
    public static int sActivitySize;
    /**
     * Lazily created by addDestroyable; in onDestroy each entry is destroyed in registration
     * order, and a failure is logged without stopping the rest.
     */
    private ArrayList<Destroyable> mDestroys;

    /**
     * Time of the latest showProgressDialog call, which dismissProgressDialog uses to tell how
     * long the dialog has been pending or visible.
     */
    private long startProgressAt;
    private Dialog mProgressDialog;
    /**
     * Both animation flags start true; the start flag is read in startActivityForResult and the
     * finish flag in finish().
     */
    private boolean isNeedFinishAnimate = true;
    private boolean isNeedStartAnimate = true;
    private boolean isResuming;
    private Toast mToast;
    private Handler mHandler = new Handler();

    public Logger logger;

    /**
     * Posted 200 ms after showProgressDialog, so work that ends before then never shows the
     * dialog, because dismissProgressDialog removes this runnable first.
     */
    private Runnable delayShowProgress = new Runnable() {

        @Override
        public void run() {
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
        }
    };

    /**
     * Deferred dismiss, skipped once the activity is finishing.
     */
    private Runnable delayDismissProgress = new Runnable() {

        @Override
        public void run() {
            if (mProgressDialog != null && !isFinishing()) {
                mProgressDialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sActivitySize++;
        // Set before super.onCreate, so the logger already exists while that call runs.
        logger = LoggerFactory.getLogger(getClass());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_root_layout);
        // dip is static, so the density is read by the first activity created and then kept for
        // the process.
        if (dip <= 0) {
            dip = getResources().getDisplayMetrics().density;
        }
    }

    @Override
    public void finish() {
        // Closes any dialog DialogManager holds before finishing; finish(boolean) skips this step
        // and ignores the isNeedFinishAnimate flag.
        DialogManager.dismissDialog();
        super.finish();
        // overridePendingTransition has to follow super.finish to apply to this exit.
        if (isNeedFinishAnimate()) {
            doFinishAnimate();
        }

    }

    public void finish(boolean animation) {
        super.finish();
        if (animation) {
            doFinishAnimate();
        }
    }

    protected void doFinishAnimate() {
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Clears isNeedStartAnimate only for this call, since startActivity reaches the
     * startActivityForResult override that reads the flag; afterwards the flag is set to true, not
     * back to its earlier value.
     */
    public void startActivity(Intent intent, boolean animation) {
        if (!animation) {
            isNeedStartAnimate = false;
        }
        super.startActivity(intent);
        if (!animation) {
            isNeedStartAnimate = true;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        if (isNeedStartAnimate()) {
            doStartAnimate();
        }
    }

    public void startActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    protected void doStartAnimate() {
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public boolean isNeedFinishAnimate() {
        return isNeedFinishAnimate;
    }

    public void setIsNeedFinishAnimate(boolean isNeedFinishAnimate) {
        this.isNeedFinishAnimate = isNeedFinishAnimate;
    }

    public boolean isNeedStartAnimate() {
        return isNeedStartAnimate;
    }

    public void setIsNeedStartAnimate(boolean isNeedStartAnimate) {
        this.isNeedStartAnimate = isNeedStartAnimate;
    }

    public void startFragment(Fragment fragment) {
        startFragment(fragment, R.id.simple_fragment);
    }

    /**
     * Adds without a back-stack entry, tagged with the class name so newInstanceFragment can find
     * it again.
     */
    public void startFragment(Fragment fragment, int fragmentLayoutId) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(fragmentLayoutId, fragment, fragment.getClass().getName()).commit();
    }

    /**
     * Reuses an already added fragment of this class if there is one; nothing happens if
     * instantiation failed and null came back.
     */
    public <T extends Fragment> void startFragment(Class<T> fragmentClass) {
        Fragment fragment = newInstanceFragment(fragmentClass);
        if (fragment != null) {
            startFragment(fragment);
        }
    }

    public void addFragment(Fragment newFragment, AnimateType animType) {
        addFragment(newFragment, animType, R.id.simple_fragment);
    }

    /**
     * Bottom_in slides up on enter and down on pop, while the old fragment stays put; any other
     * value, null included, uses the horizontal slide. Both paths add a back-stack entry, so Back
     * pops the fragment.
     */
    public void addFragment(Fragment newFragment, AnimateType animType, int fragmentLayoutId) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animType == AnimateType.Bottom_in) {
            ft.setCustomAnimations(R.anim.push_bottom_in, R.anim.stay, 0, R.anim.push_bottom_out);
            ft.add(fragmentLayoutId, newFragment, newFragment.getClass().getName());
        } else {
            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
            ft.add(fragmentLayoutId, newFragment, newFragment.getClass().getName());
        }
        ft.addToBackStack(null);
        ft.commit();
    }

    public void addFragment(Fragment newFragment, int fragmentLayoutId) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
        ft.add(fragmentLayoutId, newFragment, newFragment.getClass().getName());
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Looks up the class-name tag that every helper here uses; otherwise creates the fragment
     * through its public no-argument constructor, logging and returning null on any failure.
     */
    public <T extends Fragment> Fragment newInstanceFragment(Class<T> cls) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(cls.getName());
        if (fragment == null) {
            try {
                fragment = cls.newInstance();
            } catch (Exception e) {
                logger.error("error = ", e);
            }
        }
        return fragment;
    }

    public <T extends Fragment> void replaceFragmentStack(Class<T> fragmentClass) {
        Fragment fragment = newInstanceFragment(fragmentClass);
        if (fragment != null) {
            replaceFragmentStack(fragment);
        }
    }

    /**
     * Replaces the content of R.id.simple_fragment and records the change on the back stack, so
     * Back restores the previous fragment.
     */
    public void replaceFragmentStack(Fragment newFragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
        ft.replace(R.id.simple_fragment, newFragment, newFragment.getClass().getName());
        ft.addToBackStack(null);
        ft.commit();
    }

    public void replaceFragment(Fragment newFragment, boolean animation) {
        replaceFragment(newFragment, animation, R.id.simple_fragment);
    }

    /**
     * Unlike replaceFragmentStack, no back-stack entry is added, so Back cannot return to the
     * replaced fragment.
     */
    public void replaceFragment(Fragment newFragment, boolean animation, int fragmentLayoutId) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animation) {
            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
        }
        ft.replace(fragmentLayoutId, newFragment, newFragment.getClass().getName());
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // getFragments may return null, which the loop condition covers.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        boolean isProcessed = false;
        for (int i = 0; fragments != null && i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isResumed()
                    && fragment instanceof BaseFragment) {
                // onBackPressed is called before isProcessed is checked, so every resumed
                // BaseFragment is asked even after one has handled the key; with two fragments
                // returning true and false, both run and the activity's default Back is skipped.
                if (((BaseFragment) fragment).onBackPressed() || isProcessed) {
                    isProcessed = true;
                }
            }
        }

        if (!isProcessed) {
            super.onBackPressed();
        }
    }

    @Override
    public void showProgressDialog() {
        // The dialog is built once, cannot be cancelled by Back, and is reused by later calls.
        if (mProgressDialog == null) {
            mProgressDialog = new Dialog(this, R.style.nullBgDialog);
            mProgressDialog.setContentView(R.layout.progress_layout);
            mProgressDialog.setCancelable(false);
        }
        startProgressAt = System.currentTimeMillis();
        // Clearing both runnables restarts the 200 ms delay on repeated calls and drops a dismiss
        // still waiting from an earlier request.
        mHandler.removeCallbacks(delayShowProgress);
        mHandler.removeCallbacks(delayDismissProgress);
        mHandler.postDelayed(delayShowProgress, 200);
    }

    @Override
    public boolean isProgressShowing() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    @Override
    public void dismissProgressDialog() {
        mHandler.removeCallbacks(delayShowProgress);
        mHandler.removeCallbacks(delayDismissProgress);
        // With d ms since showProgressDialog: up to 200 the show runnable was removed above and
        // the dialog never appeared; between 200 and 400 it has only just appeared and closes 400
        // ms later, so d = 300 closes it at 700; from 400 it closes at once.
        long currTime = System.currentTimeMillis();
        long deltaTime = currTime - startProgressAt;
        if (deltaTime > 200 && deltaTime < 400) {
            mHandler.postDelayed(delayDismissProgress, 400);

        } else if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showToast(String tips) {
        showToast(tips, true);
    }

    public void showToast(String tips, boolean isShort) {
        if (mToast == null) {
            // One toast per activity is built once around a centred white TextView; later calls
            // only swap its text and duration.
            mToast = new Toast(this);

            TextView text = new TextView(this);
            text.setText(tips);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(0xffffffff);
            text.setBackgroundResource(R.drawable.toast_bg);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.setView(text);
        } else {
            // The cast relies on the TextView set as the toast view in the branch above.
            TextView textView = (TextView) mToast.getView();
            textView.setText(tips);

        }
        mToast.setDuration(isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        mToast.show();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(delayShowProgress);
        mHandler.removeCallbacks(delayDismissProgress);
        // The deferred dismiss removed above no longer runs, so a dialog still up goes here.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mDestroys != null) {
            for (Destroyable destroyable : mDestroys) {
                try {
                    destroyable.destroy();
                } catch (DestroyFailedException e) {
                    logger.error("onDestroy", e);
                }
            }
        }
        super.onDestroy();
        sActivitySize--;
    }

    protected void cancelToast() {
        // Only cancels the toast; the instance is kept for reuse by showToast.
        if (mToast != null) {
            mToast.cancel();
        }
    }

    @Override
    public boolean filterException(Exception exception) {
        // ForbiddenException clears the stored user data, finishes this activity and returns true;
        // any other exception is only logged and false is returned, so callers go on handling it.
        boolean isExit = false;
        if (exception instanceof ForbiddenException) {
            BookApplication.getInstance().getUserManager().clearAllData();
            finish();
            isExit = true;
        } else {
            logger.error("filterException", exception);
        }
        return isExit;
    }

    protected void showUserForceLogout() {
        DialogManager.showOkDialog(this, null, "请重新登录", R.string.dialog_ok, null);
    }

    @Override
    public void filterException(Exception exception, final Runnable onAlertOk) {
        // The network-error dialog, carrying onAlertOk, is shown only for exceptions the
        // one-argument overload did not handle.
        if (!filterException(exception)) {
            DialogManager.showNetWorkErrorDialog(this, onAlertOk);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // True only after resuming has fully completed, and false again on pause or stop.
        isResuming = true;
    }

    public final boolean isResuming() {
        return isResuming;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResuming = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isResuming = false;
    }

    /**
     * Screen density set in onCreate; stays 0 until the first activity is created.
     */
    public static float dip;

    /**
     * Chooses the addFragment animation: only Bottom_in is checked, and every other value slides
     * horizontally.
     */
    public enum AnimateType {
        Left_Right, Bottom_in,
    }

    /**
     * Null is ignored and duplicates are kept, so an object added twice is destroyed twice.
     */
    public void addDestroyable(Destroyable destroyable) {
        if (destroyable != null) {
            if (mDestroys == null) {
                mDestroys = new ArrayList<>();
            }
            mDestroys.add(destroyable);
        }
    }

    /**
     * List.remove drops only the first matching entry.
     */
    public void removeDestroyable(Destroyable destroyable) {
        if (mDestroys != null) {
            mDestroys.remove(destroyable);
        }
    }
}
