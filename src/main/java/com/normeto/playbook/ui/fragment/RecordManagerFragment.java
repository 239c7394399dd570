/*
 * Shows the user's finished recordings in a list and keeps that list current. On attach, the host
 * activity is taken as the callback and supplies the shared RecordDataProvider, and the fragment
 * registers for login events. Each data build asks the provider for the books, counts those
 * lacking pages for a tip, and pushes the result into a lazily created adapter. The build reruns
 * after the provider finishes loading, on record-change notices, on resume and on login. Item and
 * banner clicks fetch data in the background and hand the result to the host, and a login while
 * not resumed is deferred to the next resume.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.data.LoginObserver;
import com.normeto.playbook.model.AdsBanner;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.presenter.RecordDataProvider;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.ui.adapter.RecordBookAdapter;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.util.ViewUtil;

import java.util.List;

public class RecordManagerFragment extends BaseFragment implements LoginObserver, View.OnClickListener{
    @InjectView(R.id.record_list)
    ListView mListView;

    @InjectView(R.id.record_empty)
    View mEmptyView;

    @InjectView(R.id.play_count_tip)
    TextView mPlayTip;
    @InjectView(R.id.ads_banner)
    ImageView mBanner;
    @InjectView(R.id.record_advice)
    TextView mAdvice;

    /**
     * Null until the first updateAdapterRecords call creates it. onResumeToCheckState uses this
     * null check to tell whether data has been built yet.
     */
    private RecordBookAdapter mAdapter;

    private RecordManagerCallBack mCallBack;

    private RecordDataProvider mProvider;
    private List<RecordBook> mRecordBooks;
    /**
     * Set when a login arrives while the fragment is not resumed. It is cleared and acted on in
     * onResumeToCheckState.
     */
    private boolean isUserChanged;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement RecordManagerCallBack, or this cast throws
        // ClassCastException.
        mCallBack = (RecordManagerCallBack) getActivity();
        mProvider = mCallBack.getRecordDataProvider();
        // Paired with the unregister call in onDestroy, so login events reach this fragment for
        // its whole attached life.
        BookApplication.getInstance().getLoginObservable().registerObserver(this);
    }

    @Override
    public void onDestroy() {
        BookApplication.getInstance().getLoginObservable().unregisterObserver(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the container adds the inflated view itself.
        return inflater.inflate(R.layout.record_manager_layout, container, false);
    }

    @Override
    protected void onInitData(View view) {
        // mRecordBooks must be rebuilt first, because updateAdapterRecords reads it.
        createRecordBooks();
        updateAdapterRecords();
        mListView.setEmptyView(mEmptyView);
        // onInitData can run again after a login or resume. The null guard keeps a second footer
        // from being added, and the footer is added as non-selectable.
        if(mFooterView == null){
            mFooterView = createFooterView();
            mListView.addFooterView(mFooterView, null, false);
        }
        mListView.setAdapter(mAdapter);
        mProvider.loadFinishedRecords(new CallBack<List<RecordBook>>() {
            @Override
            public void doCallBack(List<RecordBook> value) {
                // A null list means the load failed. The error dialog is shown only while resumed,
                // so it does not pop up over another screen.
                if(value != null){
                    createRecordBooks();
                    updateAdapterRecords();
                } else if(isResumed()) {
                    DialogManager.showNetWorkErrorDialog(getActivity(), "刷新配音失败", null);
                }
            }
        });
        mCallBack.registerRecordChanged(new Runnable() {
            @Override
            public void run() {
                createRecordBooks();
                updateAdapterRecords();
            }
        });
        // The banner stays hidden unless loadAdsBanner returns one that is marked for display.
        mBanner.setVisibility(View.GONE);
        loadAdsBanner();
        mAdvice.setOnClickListener(this);
    }

    @NonNull
    private TextView createFooterView() {
        TextView textView = new TextView(getContext());
        textView.setText(getText(R.string.record_advice));
        textView.setOnClickListener(this);
        // Padding is 16 density units converted with BaseActivity.dip, and the bottom gets double.
        // For example, if dip is 2, the sides get 32px and the bottom gets 64px.
        final int pad = (int) (16* BaseActivity.dip);
        textView.setPadding(pad,pad,pad,pad*2);
        textView.setTextColor(0xFF999999);
        textView.setTextSize(12);
        textView.setLineSpacing((3* BaseActivity.dip),1f);
        return textView;
    }

    private View mFooterView;

    /**
     * Shared by the footer text and mAdvice. Both open UserActivity with start_feedback set to
     * true.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(),UserActivity.class);
        intent.putExtra("start_feedback",true);
        getActivity().startActivity(intent);
    }

    private void loadAdsBanner(){
        // The banner request runs off the main thread. A failure is logged and yields null, and a
        // null result leaves the banner as it was.
        new AsyncTask<Void,Exception,AdsBanner>(){
            @Override
            protected AdsBanner doInBackground(Void... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                AdsBanner adsBanner = null;
                try {
                    adsBanner = UserInfoApi.getAdsBanner(userInfo);
                } catch (Exception e) {
                    logger.error("getAdsBanner",e);
                }
                return adsBanner;
            }

            @Override
            protected void onPostExecute(AdsBanner adsBanner) {
                if(adsBanner != null){
                    if(adsBanner.isDisplay()){
                        mBanner.setVisibility(View.VISIBLE);
                        // The banner is stored on the view's tag, where onAdsBannerClicked reads
                        // it back.
                        mBanner.setTag(adsBanner);
                        ViewUtil.loadImage(getContext(),adsBanner.getBanner()).into(mBanner);
                    }else {
                        mBanner.setVisibility(View.GONE);
                    }
                }
            }
        }.execute();
    }

    @Override
    protected void onViewCreated(View view) {
        createRecordBooks();
        updateAdapterRecords();
    }

    private void updateAdapterRecords() {
        if (mAdapter == null) {
            mAdapter = new RecordBookAdapter(getContext(), mRecordBooks, false);
        } else {
            mAdapter.updateItems(mRecordBooks, false);
        }
    }

    private void createRecordBooks() {
        // The tip is hidden before each rebuild, so a stale count is never left showing when no
        // book is lacking pages.
        mPlayTip.setVisibility(View.GONE);
        mRecordBooks = mProvider.createRecordBooks(false);
        checkTipsState(mRecordBooks);
    }

    private void checkTipsState(List<RecordBook> recordBooks) {
        int lackCount = 0;
        for (RecordBook book : recordBooks){
            if(book.isLackPage())
                lackCount++;
        }
        // For example, if 5 books have 2 lacking pages, the tip text is formatted with 2 and
        // shown.
        if(lackCount >0){
            mPlayTip.setText(getString(R.string.store_owner_record_lack_tip_f,lackCount));
            mPlayTip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResumeToCheckState() {
        if(isUserChanged){
            isUserChanged = false;
            // null is passed because onInitData does not read its view argument.
            onInitData(null);
        } else if(mAdapter != null) {
            createRecordBooks();
            updateAdapterRecords();
        }
    }

    @OnItemClick(R.id.record_list)
    public void onItemClicked(int position) {
        // The progress dialog is dismissed in onPostExecute on every path, including failure.
        showProgressDialog();
        new AsyncTask<Integer, Exception, BookInfo>() {
            @Override
            protected BookInfo doInBackground(Integer... params) {
                BookInfo bookInfo = null;
                try {
                    UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                    bookInfo = BookInfoApi.getPictureBookInfo(userInfo, params[0]);
                } catch (Exception e) {
                    // The exception is handed to the main thread for filterException. bookInfo
                    // stays null, so the host is not called.
                    publishProgress(e);
                }
                return bookInfo;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                filterException(values[0], null);
            }

            @Override
            protected void onPostExecute(BookInfo bookInfo) {
                dismissProgressDialog();
                if(bookInfo != null){
                    mCallBack.onRecordListItemClicked(bookInfo);
                }
            }
        }.execute(mRecordBooks.get(position).getBookId());
    }

    @OnClick({R.id.record,R.id.add_record})
    void showAddType(){
        mCallBack.onSearchClicked();
    }

    @Override
    public void onLoginConflict(String reason) {

    }

    @Override
    public void onLoginOk(UserInfo loginUser) {
        // When resumed, the fragment reloads at once. Otherwise the reload waits for
        // onResumeToCheckState.
        if(isResumed()) {
            onInitData(null);
        }else{
            isUserChanged = true;
        }
    }

    @OnClick(R.id.ads_banner)
    public void onAdsBannerClicked(View view){
        Object tag= view.getTag();
        // The tag is set only after a displayable banner has loaded, so earlier clicks do nothing.
        if(tag!=null&&tag instanceof AdsBanner){
            mCallBack.onAdsBannerClicked((AdsBanner) tag);
        }
    }

    /**
     * The host activity implements this contract. It supplies the data provider and receives the
     * fragment's navigation requests.
     */
    public interface RecordManagerCallBack {
        RecordDataProvider getRecordDataProvider();

        void onRecordListItemClicked(BookInfo info);

        void onSearchClicked();

        void registerRecordChanged(Runnable runnable);

        void onRecordScanClicked();

        void onAdsBannerClicked(AdsBanner banner);
    }
}
