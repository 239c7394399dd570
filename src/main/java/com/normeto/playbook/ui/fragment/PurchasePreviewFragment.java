/*
 * Purchase screen for the current book: it shows the rental, buy-out and struck-through reference
 * prices and routes taps to the payment dialog, a free-exchange flow, the agreement page or back.
 * Book data comes from the host activity through PlayFragment.PlayFragmentCallBack, taken in
 * onAttach. The paid and free actions first require a logged-in local user and otherwise show a
 * login dialog and stop. Network calls run in AsyncTasks bracketed by showProgressDialog and
 * dismissProgressDialog, and their failures go to filterException on the UI thread or are logged.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.PictureInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.DialogManager;

public class PurchasePreviewFragment extends BaseFragment {

    @InjectView(R.id.purchase_day) TextView mPurchaseDay;
    @InjectView(R.id.purchase_all) TextView mPurchaseAll;
    @InjectView(R.id.reference_price) TextView mReferencePrice;

    private PlayFragment.PlayFragmentCallBack mCallBack;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PlayFragment.PlayFragmentCallBack, or this cast throws
        // ClassCastException.
        mCallBack = (PlayFragment.PlayFragmentCallBack) getActivity();
    }

    @Override protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.play_picture_purchase_layout, container, false);
    }

    @Override protected void onInitData(View view) {
        super.onInitData(view);

        // A clickable root consumes touches, so they don't fall through to views behind this
        // fragment.
        view.setClickable(true);

        BookInfo currBook = mCallBack.getCurrBook();

        // Without a current book there are no prices to show, so the host activity is closed and
        // the text views keep their layout text.
        if (currBook == null) {
            getActivity().finish();
        } else {
            PictureInfo pictureInfo = currBook.getPictureInfo();

            // Prices come in hundredths, so a rent of 500 shows as "￥5.00".
            mPurchaseDay.setText(String.format("畅读一天  ￥%.2f", pictureInfo.getRent() / 100f));
            mPurchaseAll.setText(String.format("直接买下  ￥%.2f", pictureInfo.getBuyOut() / 100f));
            String rPrice = String.format("纸质绘本参考价：￥%.2f", pictureInfo.getReferencePrice() / 100f);
            SpannableString sp = new SpannableString(rPrice);
            // strike through the price part after the label
            sp.setSpan(new StrikethroughSpan(), 8, rPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mReferencePrice.setText(sp);
        }
    }

    @OnClick(R.id.purchase_day)
    public void onPurchaseDay(){
        // When not logged in, the login dialog is shown and the tap is dropped, so the user must
        // tap again after logging in.
        if (!isUserLogged()) {
            requestLogin();
        } else {
            BookInfo currBook = mCallBack.getCurrBook();

            PictureInfo pictureInfo = currBook.getPictureInfo();

            // Type 2 with the rent price makes PurchaseDialogFragment show the one-day rental
            // text; onPurchaseAll passes 1 with the buy-out price instead.
            PurchaseDialogFragment purchaseDialog = PurchaseDialogFragment.getInstance(currBook.getTitle(), 2, pictureInfo.getRent());
            purchaseDialog.show(getFragmentManager(), purchaseDialog.getClass().getName());
        }
    }

    @OnClick(R.id.purchase_all)
    public void onPurchaseAll() {
        if (!isUserLogged()) {
            requestLogin();
        } else {
            BookInfo currBook = mCallBack.getCurrBook();

            PictureInfo pictureInfo = currBook.getPictureInfo();

            PurchaseDialogFragment purchaseDialog = PurchaseDialogFragment.getInstance(currBook.getTitle(), 1, pictureInfo.getBuyOut());
            purchaseDialog.show(getFragmentManager(), purchaseDialog.getClass().getName());
        }
    }

    @OnClick(R.id.purchase_free)
    public void onPurchaseFree(){
        if (!isUserLogged()) {
            requestLogin();
        } else {
            showProgressDialog();
            // The Integer comes from getCanExchange, and showFreeType treats any value above 0 as
            // holding an exchange card.
            new AsyncTask<Void, Exception, Integer>(){

                @Override
                protected Integer doInBackground(Void... params) {
                    UserInfo localUser = BookApplication.getInstance().getUserManager().getLocalUser();

                    Integer integer = null;
                    try {
                        integer = UserInfoApi.getCanExchange(localUser);
                    } catch (Exception e) {
                        // The background thread must not touch the UI, so the exception goes
                        // through publishProgress to onProgressUpdate, which runs on the UI
                        // thread.
                        publishProgress(e);
                    }

                    return integer;
                }

                @Override
                protected void onProgressUpdate(Exception... values) {
                    filterException(values[0], null);
                }

                @Override
                protected void onPostExecute(Integer canExchange) {
                    dismissProgressDialog();

                    // Null means the call threw: the spinner is dismissed and no dialog appears.
                    if (canExchange != null) {
                        showFreeType(canExchange > 0);
                    }
                }

            }.execute();
        }
    }

    /**
     * With a card the user is offered a free exchange of this book through exchangeBook; without
     * one, the activity page through goActivity. The cancel action is null in both cases.
     */
    private void showFreeType(boolean isHasCard) {
        if (isHasCard) {
            DialogManager.showOkCancelDialog(getActivity(), "免费兑换", "是否使用 「大王卡」免费兑换这本聪明书？", "兑换", "取消"
                    , new Runnable() {
                        @Override public void run() {
                            exchangeBook();
                        }
                    }, null);
        } else {
            DialogManager.showOkCancelDialog(getActivity(), "免费获得", "您可以通过「参加活动」免费获得聪明书。", "去看看", "取消"
                    , new Runnable() {
                        @Override public void run() {
                            goActivity();
                        }
                    }, null);
        }
    }

    /**
     * Only a true result from the server triggers notifyPurchaseOk. False, or a call that threw,
     * leaves everything as it was.
     */
    private void exchangeBook(){
        showProgressDialog();
        new AsyncTask<Void, Exception, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... params) {
                UserInfo localUser = BookApplication.getInstance().getUserManager().getLocalUser();

                Boolean b = null;
                try {
                    b = UserInfoApi.exchangeBook(localUser, mCallBack.getCurrBook());
                } catch (Exception e) {
                    publishProgress(e);
                }

                return b;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                filterException(values[0], null);
            }

            @Override
            protected void onPostExecute(Boolean isOk) {
                dismissProgressDialog();
                // The Boolean is null after an exception, so it is checked before unboxing.
                if (isOk != null && isOk) {
                    BookApplication.getInstance().getPurchaseObservable().notifyPurchaseOk();
                }
            }
        }.execute();
    }

    /**
     * Fetches the activity page URL for the local user and hands it to the host's onShowWeb. A
     * failed call yields null and nothing opens.
     */
    private void goActivity(){
        showProgressDialog();
        new AsyncTask<Void, Exception, String>(){

            @Override
            protected String doInBackground(Void... params) {
                UserInfo localUser = BookApplication.getInstance().getUserManager().getLocalUser();

                String activityUrl = null;
                try {
                    activityUrl = UserInfoApi.getActivityUrl(localUser);
                } catch (Exception e) {
                    publishProgress(e);
                }

                return activityUrl;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                filterException(values[0], null);
            }

            @Override
            protected void onPostExecute(String url) {
                dismissProgressDialog();
                if (url != null) {
                    mCallBack.onShowWeb(url);
                }
            }
        }.execute();
    }

    /**
     * True only when a local user exists and reports isLogged; a missing user counts as logged
     * out.
     */
    private boolean isUserLogged() {
        boolean isLogged = false;
        UserInfo localUser = BookApplication.getInstance().getUserManager().getLocalUser();

        if (localUser != null && localUser.isLogged()) {
            isLogged = true;
        }

        return isLogged;
    }

    private void requestLogin(){
        LoginDialogFragment loginDialog = new LoginDialogFragment();
        loginDialog.show(getFragmentManager(), loginDialog.getClass().getName());
    }

    @OnClick(R.id.purchase_agreement)
    public void onAgreementClicked() {
        // Unlike the purchase actions this needs no login, so the local user, possibly null, is
        // passed straight to getPurchaseAgreement. Failures are only logged, not shown through
        // filterException.
        showProgressDialog();
        new AsyncTask<Void, Exception, String>(){

            @Override
            protected String doInBackground(Void... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                String url = null;
                try {
                    url = UserInfoApi.getPurchaseAgreement(userInfo);
                } catch (Exception e) {
                    logger.error("load agreement url", e);
                }

                return url;
            }

            @Override
            protected void onPostExecute(String url) {
                dismissProgressDialog();

                if (url != null) {
                    startWeb(url);
                }
            }

        }.execute();
    }

    /**
     * ACTION_VIEW hands the URL to whatever external activity handles it, outside this app.
     */
    private void startWeb(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        getActivity().startActivity(intent);
    }

    /**
     * Clears any progress dialog still showing whenever the fragment resumes.
     */
    @Override
    public void onResumeToCheckState() {
        super.onResumeToCheckState();

        dismissProgressDialog();
    }

    @OnClick(R.id.back)
    public void onBackClicked(){
        getActivity().finish();
    }
}
