/*
 * Runs a book search screen. Typed text triggers a delayed silent search, while the search button,
 * the keyboard search action or a tapped recommended keyword run a full search that hides the
 * keyboard and shows a progress dialog. The keyword load and every search share the single mTask
 * field, so starting a search, emptying the text box or destroying the fragment cancels the
 * previous task. Results pass through the hosting activity's OnSearchCallBack for filtering before
 * reaching the list adapter. A tapped result fetches full book details before the activity is
 * told, and a ForbiddenException clears local user data and backs out.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.base.IProgressDialog;
import com.normeto.playbook.exception.ForbiddenException;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.SearchInfo;
import com.normeto.playbook.model.SearchKeyWord;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.adapter.SearchItemAdapter;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.util.List;

/**
 * Acts as its own click, editor-action, item-click and text listener. onClick is set only on the
 * recommended keyword views and reads their SearchKeyWord tag.
 */
public class SearchFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener, TextWatcher {


    @InjectView(R.id.search_text)
    protected EditText mSearchText;

    private InputMethodManager mInputMethodManager;

    @InjectView(R.id.clear)
    protected View mBoxClear;

    @InjectView(R.id.search_list)
    protected ListView mSearchList;
    private SearchItemAdapter mAdapter;

    @InjectView(R.id.search_empty)
    protected TextView mEmptyType;

    @InjectView(R.id.search_tip_layout)
    View mTipLayout;

    @InjectView(R.id.recommend_layout)
    LinearLayout mRecommendLayout;
    private OnSearchCallBack mCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both lookups go through getActivity. The cast throws ClassCastException when the hosting
        // activity does not implement OnSearchCallBack.
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mCallBack = (SearchFragment.OnSearchCallBack) getActivity();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.search_books_layout, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        mSearchText.setOnEditorActionListener(this);
        mSearchText.addTextChangedListener(this);
        // The clear button and the empty text start hidden; afterTextChanged, onClick and search
        // results show them later.
        mBoxClear.setVisibility(View.GONE);
        mEmptyType.setVisibility(View.GONE);
        // The adapter starts with no search info; updateSearchInfo fills it later.
        mAdapter = new SearchItemAdapter(mSearchList, null);
        mSearchList.setAdapter(mAdapter);
        mSearchList.setOnItemClickListener(this);
        mSearchList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When the user starts dragging the list while the keyboard is open for the search
                // box, focus moves to the list and the keyboard is hidden.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                        && mSearchText.isFocused()
                        && mInputMethodManager.isActive(mSearchText)) {
                    mSearchList.requestFocus();
                    mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });
        mSearchText.postDelayed(new Runnable() {
            @Override
            public void run() {
                mInputMethodManager.showSoftInput(mSearchText, 0);
            }
        }, 300);
        loadRecommendTexts();
    }

    /**
     * Fetches recommended keywords in the background and fills mRecommendLayout. The tip area
     * stays hidden unless a non-null list arrives, and because the task is stored in mTask, a
     * later search cancels it.
     */
    private void loadRecommendTexts() {
        mTipLayout.setVisibility(View.GONE);
        mTask = new AsyncTask<Void, Exception, List<SearchKeyWord>>() {

            @Override
            protected List<SearchKeyWord> doInBackground(Void... voids) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                List<SearchKeyWord> keyWords = null;
                try {
                    keyWords = BookInfoApi.searchKeyWords(userInfo);
                } catch (Exception e) {
                    // Errors go through publishProgress so doFilterException runs on the main
                    // thread. keyWords stays null, so onPostExecute leaves the tips hidden.
                    publishProgress(e);
                }
                return keyWords;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                doFilterException(values[0]);
            }

            @Override
            protected void onPostExecute(List<SearchKeyWord> keyWords) {
                if (keyWords != null) {
                    mTipLayout.setVisibility(View.VISIBLE);
                    createRecommendTexts(keyWords);
                }
            }

        }.execute();

    }

    /**
     * Acts only on ForbiddenException, clearing all local user data and leaving the screen; other
     * exceptions are ignored here.
     */
    private void doFilterException(Exception e) {
        if (e instanceof ForbiddenException) {
            BookApplication.getInstance().getUserManager().clearAllData();
            getActivity().onBackPressed();
        }
    }

    private void createRecommendTexts(List<SearchKeyWord> keyWords) {
        // Converts 20 dp to pixels; for example, a density of 2.0 gives a 40 px top margin above
        // each keyword.
        final int marginTop = (int) (20 * getResources().getDisplayMetrics().density);
        // Old keyword views are removed first so that a repeated load does not stack duplicates.
        mRecommendLayout.removeAllViews();
        for (SearchKeyWord keyWord : keyWords) {
            TextView typeText = new TextView(getContext());
            typeText.setText(keyWord.getDisplay());
            typeText.setTextColor(ContextCompat.getColorStateList(getContext(), R.drawable.search_keyword_text_selecter));
            typeText.setTextSize(15);
            typeText.setOnClickListener(this);
            typeText.setGravity(Gravity.CENTER);
            // The tag carries the SearchKeyWord that onClick reads back.
            typeText.setTag(keyWord);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = marginTop;
            mRecommendLayout.addView(typeText, params);
        }
    }

    @Override
    public void onClick(View view) {
        SearchKeyWord keyWord = (SearchKeyWord) view.getTag();
        // The text watcher is detached while the keyword is written into the box, so
        // afterTextChanged does not queue a silent search on top of the full one below.
        mSearchText.removeTextChangedListener(this);
        String searchKeyword = keyWord.getKeyword();
        mSearchText.setText(searchKeyword);
        mSearchText.addTextChangedListener(this);
        // Puts the cursor after the last character; for a five-character keyword, the selection is
        // 5.
        mSearchText.setSelection(searchKeyword.length());
        search(searchKeyword, false);
        // The clear button is shown here because the watcher that normally shows it was detached
        // when the text was set.
        mBoxClear.setVisibility(View.VISIBLE);
    }


    @OnClick(R.id.search)
    public void onSearch() {
        String txt = mSearchText.getText().toString();
        // An empty box does nothing: there is no search and no progress dialog.
        if (!TextUtils.isEmpty(txt)) {
            search(txt, false);
        }
    }

    @OnClick(R.id.clear)
    public void clear() {
        // Setting empty text fires afterTextChanged. That cancels any search, hides the clear
        // button, shows the tips and empties the list.
        mSearchText.setText("");
        mSearchText.requestFocus();
        mInputMethodManager.showSoftInput(mSearchText, 0);
        mEmptyType.setVisibility(View.GONE);
    }

    @OnClick(R.id.back)
    public void back() {
        // The keyboard is hidden before leaving so that it does not stay open after the screen
        // goes back.
        if (mInputMethodManager.isActive(mSearchText)) {
            mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        }
        getActivity().onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancels the running keyword or search task and any queued silent search, so cancelled
        // work skips onPostExecute after destruction.
        if (mTask != null) {
            mTask.cancel(true);
        }
        mSearchText.removeTextChangedListener(this);
        mSearchList.removeCallbacks(delaySearch);
        super.onDestroy();
    }

    /**
     * Starts one search for key and replaces whatever task mTask holds. Cancelling the previous
     * task means an older search's results never overwrite a newer one's, because a cancelled
     * AsyncTask skips onPostExecute. A silent search keeps the keyboard and focus as they are and
     * shows no dialog. A full search also drops the queued silent run.
     */
    private synchronized void search(String key, boolean isSilent) {
        mEmptyType.setVisibility(View.GONE);
        if (mTask != null) {
            mTask.cancel(true);
        }
        if (!isSilent) {
            // The full search replaces a silent one still waiting for typing to stop.
            mSearchList.removeCallbacks(delaySearch);
            if (mInputMethodManager.isActive(mSearchText)) {
                mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
            }
            mCallBack.showProgressDialog();
        }
        mTask = new SearchTask(isSilent) {

            @Override
            protected SearchInfo doInBackground(String... params) {
                SearchInfo searchInfo = null;
                try {
                    UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                    searchInfo = BookInfoApi.searchBooks(userInfo, mCallBack.isForRecord(), params[0]);
                } catch (Exception e) {
                    // Any failure marks the result as a network error, so onPostExecute shows the
                    // check-network text instead of the empty-result text.
                    isNetWorkError = true;
                    // Timeouts and connection failures only show the network hint
                    if (!(e instanceof InterruptedIOException || e instanceof ConnectException)) {
                        logger.error("error = ", e);
                        // Other exceptions are logged and then handed to doFilterException on the
                        // main thread.
                        publishProgress(e);
                    }
                }
                return searchInfo;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                doFilterException(values[0]);
            }

            @Override
            protected void onPostExecute(SearchInfo searchInfo) {
                mTipLayout.setVisibility(View.GONE);
                // The activity may filter the results, and its return value, which may be null, is
                // what the list shows.
                searchInfo = mCallBack.filterSearchedBooks(searchInfo);
                mAdapter.updateSearchInfo(searchInfo);
                // Focus moves only on full searches, so a silent search leaves focus in the box
                // while the user types.
                if (searchInfo != null && searchInfo.getSize() > 0) {
                    if (!isSilent) {
                        mSearchList.requestFocus();
                    }
                } else {

                    if (!isSilent) {
                        mEmptyType.requestFocus();
                    }
                    // For example, a connection timeout leaves searchInfo null with isNetWorkError
                    // true, so the network hint appears.
                    if (isNetWorkError) {
                        mEmptyType.setText(R.string.dialog_check_network);
                    } else {
                        mEmptyType.setText(R.string.search_empty);
                    }
                    mEmptyType.setVisibility(View.VISIBLE);
                }
                mCallBack.dismissProgressDialog();
            }

        }.execute(key);
    }

    @Override
    public boolean onEditorAction(TextView textView, int type, KeyEvent keyEvent) {
        // Handles only the search action. Empty text returns true to consume the action without
        // searching; after a search starts, returning false leaves the event to default handling.
        if (type == EditorInfo.IME_ACTION_SEARCH) {
            String key = mSearchText.getText().toString();
            if (TextUtils.isEmpty(key)) {
                return true;
            }
            search(key, false);
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Loads full details for the tapped result, using the picture-book call when
        // getWithPictures is above zero, then hands the BookInfo to the activity. This task is not
        // stored in mTask, so searches do not cancel it.
        SearchItemAdapter.SearchItem item = mAdapter.getItem(i);
        showProgressDialog();
        new AsyncTask<BookInfo, Exception, BookInfo>() {

            @Override
            protected BookInfo doInBackground(BookInfo... bookInfos) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                BookInfo bookInfo = null;
                try {
                    BookInfo book = bookInfos[0];
                    if (book.getWithPictures() > 0) {
                        bookInfo = BookInfoApi.getPictureBookInfo(userInfo, book.getId());
                    } else {
                        bookInfo = BookInfoApi.getBookInfo(userInfo, book.getId());
                    }
                } catch (Exception e) {
                    publishProgress(e);
                }
                return bookInfo;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                // Errors go to BaseFragment's filterException. bookInfo stays null, so
                // onPostExecute only dismisses the dialog.
                filterException(values[0], null);
            }

            @Override
            protected void onPostExecute(BookInfo bookInfo) {
                dismissProgressDialog();
                if (bookInfo != null) {
                    mCallBack.onSearchItemClicked(bookInfo);
                }
            }

        }.execute(item.bookInfo);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Non-empty text restarts the 200 ms timer, so a silent search runs only after typing
        // pauses. For example, three letters typed 100 ms apart queue one search, 200 ms after the
        // third.
        if (editable != null && editable.length() > 0) {
            mBoxClear.setVisibility(View.VISIBLE);
            mSearchList.removeCallbacks(delaySearch);
            mSearchList.postDelayed(delaySearch, 200);
        } else {
            // Empty text cancels both the queued search and the running task, then returns the
            // screen to the tips with an empty list.
            mSearchList.removeCallbacks(delaySearch);
            if (mTask != null) {
                mTask.cancel(true);
            }
            mBoxClear.setVisibility(View.GONE);
            mEmptyType.setVisibility(View.GONE);
            mTipLayout.setVisibility(View.VISIBLE);
            mAdapter.updateSearchInfo(null);
        }
    }

    // Silent search run shortly after the text stops changing
    private Runnable delaySearch = new Runnable() {
        @Override
        public void run() {
            // Reads the box when the runnable runs rather than when it was queued, so the latest
            // text is what gets searched.
            String key = mSearchText.getText().toString();
            if (!TextUtils.isEmpty(key)) {
                search(key, true);
            }
        }
    };

    /**
     * Holds only the latest keyword or search task; each new search cancels the one before.
     */
    private AsyncTask mTask;


    /**
     * Carries per-search flags into the task built in search. isSilent controls focus and dialog
     * handling, and isNetWorkError is set in doInBackground and read in onPostExecute.
     */
    abstract class SearchTask extends AsyncTask<String, Exception, SearchInfo> {

        boolean isSilent = false;
        boolean isNetWorkError = false;

        SearchTask(boolean silent) {
            this.isSilent = silent;
        }

    }

    /**
     * Implemented by the hosting activity, which onAttach casts to this type. It also provides the
     * progress dialog used by full searches.
     */
    public interface OnSearchCallBack extends IProgressDialog {

        void onSearchItemClicked(BookInfo bookInfo);

        boolean isForRecord();

        SearchInfo filterSearchedBooks(SearchInfo searchInfo);
    }
}
