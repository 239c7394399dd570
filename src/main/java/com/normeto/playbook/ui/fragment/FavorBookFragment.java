/*
 * Shows the local user's favorite books and lets the user remove one or open its details. Each
 * network call runs in an AsyncTask: BookInfoApi is called off the UI thread, a thrown exception
 * goes through publishProgress to filterException on the UI thread, and onPostExecute dismisses
 * the progress dialog and refreshes the adapter or hands the book to the host activity. The
 * fragment observes logins from onAttach until onDestroy. A new login, or the static favor-changed
 * flag set by PlayActivity, causes a reload at once if resumed, otherwise at the next
 * onResumeToCheckState.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.InjectView;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.data.LoginObserver;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.ui.adapter.FavorBookAdapter;

import java.util.List;

public class FavorBookFragment extends BaseFragment implements FavorBookAdapter.FavorBookCallBack,
        LoginObserver {

    @InjectView(R.id.empty)
    protected View mEmpty;
    @InjectView(R.id.list_view)
    protected ListView mSelectList;

    private FavorBookAdapter mAdapter;

    /**
     * Host activity cast in onAttach, so the host must implement BookFragment.BookShelfCallBack or
     * attaching throws ClassCastException; loaded book details are passed to it.
     */
    private BookFragment.BookShelfCallBack mCallBack;

    /**
     * Set when a login arrives while the fragment is not resumed, so the reload waits for
     * onResumeToCheckState, which clears it.
     */
    private boolean isUserChanged;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (BookFragment.BookShelfCallBack) getActivity();
        BookApplication.getInstance().getLoginObservable().registerObserver(this);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onAttach so login events stop reaching this fragment once
        // it is destroyed.
        BookApplication.getInstance().getLoginObservable().unregisterObserver(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.favor_list_layout, container, false);
    }

    @Override
    protected void onInitData(View view) {
        // Dismissed in onPostExecute, which runs on both success and failure, so the dialog never
        // outlives the load.
        showProgressDialog();

        new AsyncTask<Void, Exception, List<BookInfo>>() {
            @Override
            protected List<BookInfo> doInBackground(Void... params) {
                // Stays null when getFavorBooks throws, and that null is what onLoadedBooks
                // receives.
                List<BookInfo> favorBooks = null;
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    favorBooks = BookInfoApi.getFavorBooks(userInfo);
                } catch (Exception e) {
                    logger.error("loadFavorBooks", e);
                    // onProgressUpdate runs on the UI thread, so the exception is handed there for
                    // filterException instead of being handled on the worker thread.
                    publishProgress(e);
                }
                return favorBooks;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                filterException(values[0], null);
            }

            @Override
            protected void onPostExecute(List<BookInfo> books) {
                dismissProgressDialog();
                onLoadedBooks(books);
            }
        }.execute();
    }

    @Override
    public void onResumeToCheckState() {
        super.onResumeToCheckState();

        // Both flags are cleared after the reload so one change causes exactly one refresh.
        if (PlayActivity.isFavorChanged || isUserChanged) {
            // onInitData does not use its view argument, so null is enough here.
            onInitData(null);
            PlayActivity.isFavorChanged = false;
            isUserChanged = false;
        }
    }

    /**
     * The first result creates the adapter and attaches the empty view; every later result only
     * replaces the adapter's items.
     */
    private void onLoadedBooks(List<BookInfo> books) {
        if (mAdapter == null) {
            mAdapter = new FavorBookAdapter(mSelectList, books, this);
            mSelectList.setAdapter(mAdapter);
            mSelectList.setEmptyView(mEmpty);
        } else {
            mAdapter.updateItems(books);
        }
    }

    @Override
    public void onDeleteFavorBook(BookInfo bookInfo) {
        showProgressDialog();

        AsyncTask<BookInfo, Exception, List<BookInfo>> task = new AsyncTask<BookInfo, Exception, List<BookInfo>>() {

            @Override
            protected List<BookInfo> doInBackground(BookInfo... params) {
                // Stays null if unSignFavorBook returns false or anything throws, and
                // onPostExecute then leaves the list as it is.
                List<BookInfo> favorBooks = null;

                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();

                try {
                    BookInfo currBook = params[0];
                    boolean isSuccess = BookInfoApi.unSignFavorBook(userInfo, currBook.getId
                            (), currBook.getWithPictures());
                    //重新获取一次收藏绘本列表
                    if (isSuccess) {
                        // After a successful removal the list shown becomes whatever the server
                        // returns, not a local removal of one item.
                        favorBooks = BookInfoApi.getFavorBooks(userInfo);
                    }
                } catch (Exception e) {
                    logger.error("onDeleteFavorBook", e);
                    publishProgress(e);
                }

                return favorBooks;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                filterException(values[0], null);
            }

            @Override
            protected void onPostExecute(List<BookInfo> books) {
                dismissProgressDialog();
                // mAdapter is set here because delete requests come from the adapter, which is
                // only created in onLoadedBooks with this fragment as its callback.
                if (books != null) {
                    mAdapter.updateItems(books);
                }
            }
        };

        task.execute(bookInfo);
    }

    @Override
    public void onFavorBookClicked(BookInfo bookInfo) {
        showProgressDialog();

        AsyncTask<BookInfo, Exception, BookInfo> task = new AsyncTask<BookInfo, Exception,
                BookInfo>
                () {

            @Override
            protected BookInfo doInBackground(BookInfo... params) {
                // getWithPictures above zero picks the picture-book endpoint; for example 1 calls
                // getPictureBookInfo, while 0 calls getBookInfo.
                BookInfo book = params[0];
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                BookInfo info = null;
                try {
                    if (book.getWithPictures() > 0) {
                        info = BookInfoApi.getPictureBookInfo(userInfo, book.getId());
                    } else {
                        info = BookInfoApi.getBookInfo(userInfo, book.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    publishProgress(e);
                }
                return info;

            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                filterException(values[0], null);
            }

            @Override
            protected void onPostExecute(BookInfo bookInfo) {
                dismissProgressDialog();
                // A null result means the fetch failed and was already reported through
                // onProgressUpdate, so nothing opens.
                if (bookInfo != null) {
                    mCallBack.onItemClicked(bookInfo);
                }
            }
        };
        task.execute(bookInfo);
    }

    @Override
    public void onLoginConflict(String s) {

    }

    @Override
    public void onLoginOk(UserInfo userInfo) {
        // If resumed the list reloads now; otherwise isUserChanged defers it, e.g. a login made on
        // another screen reloads this list when the user comes back.
        if (isResumed()) {
            onInitData(null);
        } else {
            isUserChanged = true;
        }
    }
}
