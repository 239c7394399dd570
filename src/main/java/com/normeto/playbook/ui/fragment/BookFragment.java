/*
 * Shows the user's bookshelf as a three-column grid and keeps it in step with the user and book
 * data managers. Observers registered in onAttach and removed in onDestroy apply changes at once
 * while the fragment is resumed. Otherwise they set isUserChanged or isBooksChanged, and
 * onResumeToCheckState acts on those flags later. Book lists pass through onBooksChanged, which
 * builds the BookAdapter on first use, afterwards swaps or refreshes its data, and then calls
 * updateTitle. The host activity must implement BookShelfCallBack, which receives item, scan and
 * search clicks.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.base.view.ClickRecyclerView;
import com.normeto.playbook.data.BooksObserver;
import com.normeto.playbook.data.IBookDataManager;
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.exception.ForbiddenException;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.OperationItem;
import com.normeto.playbook.model.UpdateObserver;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.presenter.AnimateControl;
import com.normeto.playbook.ui.adapter.BookAdapter;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.DialogManager;

import java.util.ArrayList;
import java.util.List;

public class BookFragment extends BaseFragment implements ClickRecyclerView.OnItemClickListener {

  @InjectView(R.id.book_grid)
  protected ClickRecyclerView mGridView;

  @InjectView(R.id.title)
  protected TextView mTitle;

  @InjectView(R.id.tip)
  protected TextView mTip;

  @InjectView(R.id.tip_layout)
  protected View mTipLayout;

  @InjectView(R.id.add_books)
  protected View mAddView;

  private UserInfo mUserInfo;

  private BookShelfCallBack mCallBack;

  private IBookDataManager mDataManager;

  private BookAdapter mAdapter;

  private IUserManager mUserManager;

  private List<BookInfo> mBooks;

  private List<OperationItem> mOperationItems;

  // 用户数据发生变化
  private boolean isUserChanged;

  // 图书数据发生变化
  private boolean isBooksChanged;

  /**
   * The activity is cast before any observer is registered, so a host without BookShelfCallBack
   * throws before either manager holds this fragment's observers.
   */
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      mCallBack = (BookShelfCallBack) getActivity();
      mDataManager = BookApplication.getInstance().getBookManager();
      mUserManager = BookApplication.getInstance().getUserManager();
      mUserManager.registerOnUserChanged(userInfoUpdateObserver);
      mDataManager.registerOnBooksChanged(booksChangeObserver);
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement BookShelfCallBack");
    }
  }

  @Override
  protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
    return inflater.inflate(R.layout.activity_main, container, false);
  }

  @Override
  protected void onInitData(View rootView) {
    mGridView.setLayoutManager(new GridLayoutManager(getContext(), 3));

    mGridView.setEmptyView(rootView.findViewById(R.id.shelf_empty));
    // Each added or removed cell plays the AnimateControl animation on top of the default item
    // animation.
    mGridView.setItemAnimator(new DefaultItemAnimator(){
      @Override
      public boolean animateAdd(RecyclerView.ViewHolder holder) {
        super.animateAdd(holder);
        Animation animation = AnimateControl.getItemInsertAnimate();
        holder.itemView.startAnimation(animation);
        return true;
      }

      @Override
      public boolean animateRemove(RecyclerView.ViewHolder holder) {
        super.animateRemove(holder);
        Animation animation = AnimateControl.getItemDeleteAnimate();
        holder.itemView.startAnimation(animation);
        return true;
      }
    });
    mGridView.setOnItemClickListener(this);
    // When the host reports a record change, the user's books are fetched again from the network.
    mCallBack.registerRecordChanged(new Runnable() {
      @Override public void run() {
        loadUserNetWorkBooks();
      }
    });
  }

  @Override
  protected void processLogic(Bundle savedInstanceState) {
    // Loads the locally stored books (isFromNet false), which creates mAdapter before it is set on
    // the grid.
    if(mUserManager != null){
      onUserChanged(false);
      mGridView.setAdapter(mAdapter);
    }
  }

  @Override
  public void onDestroy() {
    mUserManager.unRegisterOnUserChanged(userInfoUpdateObserver);
    mDataManager.unRegisterOnBooksChanged(booksChangeObserver);
    super.onDestroy();
  }

  @OnClick(R.id.add_books)
  public void onAddBook(){
    showAddType();
  }

  private synchronized void notifyDataChange(List<BookInfo> books){
    mAdapter.setBooks(books);
  }

  private UpdateObserver<String , UserInfo> userInfoUpdateObserver = new UpdateObserver<String, UserInfo>() {
    @Override
    public void onDataChanged(String key, final UserInfo userInfo) {
      // A null user closes the host activity; otherwise the shelf reloads now if resumed, or on
      // the next onResumeToCheckState.
      mUserInfo = userInfo;
      if(userInfo == null){
        BaseActivity activity = (BaseActivity) getActivity();
        activity.finish(false);
      }else {
        if(BookFragment.this.isResumed()){
          onUserChanged();
        }else {
          isUserChanged = true;
        }
      }
    }
  };

  private BooksObserver booksChangeObserver = new BooksObserver() {
    @Override
    public void onBooksChanged(List<BookInfo> books) {
      mUserInfo = mUserManager.getLocalUser();
      if(isResumed()){
        BookFragment.this.onBooksChanged(books);
      }else{
        isBooksChanged = true;
      }
    }

    @Override
    public void onBookDeleted(int deletedIndex, List<BookInfo> books) {
      mUserInfo = mUserManager.getLocalUser();
      if(BookFragment.this.isResumed()){
        // Only the removed position is reported, so the grid animates that one cell instead of
        // redrawing all of them.
        mAdapter.notifyItemRemoved(deletedIndex);
        updateTitle();
      }else {
        isBooksChanged = true;
      }
    }

    @Override
    public void onBookInserted(int insertIndex, List<BookInfo> books) {
      mUserInfo = mUserManager.getLocalUser();
      if(BookFragment.this.isResumed()){
        mAdapter.notifyItemInserted(insertIndex);
        updateTitle();
        // Scrolls so the newly inserted book is in view.
        mGridView.scrollToPosition(insertIndex);
      }else {
        isBooksChanged = true;
      }
    }


  };

  public void onUserChanged(){
    onUserChanged(true);
  }

  /**
   * With isFromNet true and a logged-in user, the value returned by loadUserBooks is used and its
   * callback may later deliver fresh books; otherwise all books come from the local data manager.
   */
  private void onUserChanged(boolean isFromNet){
    if(mUserManager != null) {
      mUserInfo = mUserManager.getLocalUser();
      List<BookInfo> books = null;
      if(isFromNet && mUserManager.isUserLogged()){
        books = loadUserNetWorkBooks();
      }else{
        books = mDataManager.loadAllBooks();
      }
      onBooksChanged(books);
    }
  }

  private void onBooksChanged(List<BookInfo> books){
    if(mAdapter == null){
      mBooks = books;
      mAdapter = new BookAdapter(getActivity(), books);
    } else {
      // A new list instance is handed to the adapter; the same instance changed in place only
      // needs a redraw.
      if(mBooks != books) {
        mBooks = books;
        notifyDataChange(books);
      }else{
        mAdapter.notifyDataSetChanged();
      }
    }
    updateTitle();
  }

  private void updateTitle(){
    boolean isCurator = mUserInfo != null && mUserInfo.isBookStoreOwner();
    int bookSize;
    if (mBooks != null) {
      bookSize = mBooks.size();
    } else {
      bookSize = 0;
    }
    if (isCurator) {
      mTitle.setText(getString(R.string.store_owner_shelf_f, bookSize));
      mAddView.setVisibility(View.VISIBLE);
    } else {
      mTitle.setText("历史");
      mAddView.setVisibility(View.GONE);
    }

    // A curator with fewer than nine books sees the not-enough tip: eight books shows it, nine
    // hides it. Non-curators get the fixed heading and no add button.
    if (isCurator&& bookSize < 9) {
      mTipLayout.setVisibility(View.VISIBLE);
      mTip.setText(R.string.store_owner_book_shelf_not_enough);
      mTipLayout.setTag(null);
    } else {
      mTipLayout.setVisibility(View.GONE);
    }
  }

  private List<BookInfo> loadUserNetWorkBooks(){
    return mUserManager.loadUserBooks(new CallBack<List<BookInfo>>() {
      @Override
      public void doCallBack(List<BookInfo> books) {
        // Fetched books are applied only when non-null and only while the fragment is resumed.
        if (books != null && isResumed()) {
          onBooksChanged(books);
        }
      }
    }, new CallBack<Exception>() {
      @Override
      public void doCallBack(Exception value) {
        logger.error("error = ", value);
        // A forbidden response empties the shelf and wipes the user manager's data.
        if(value instanceof ForbiddenException){
          onForbiddenException();
        }
      }
    });
  }

  private void onForbiddenException(){
    // The list is cleared in place and given to the adapter again before the manager's stored data
    // is cleared.
    mBooks.clear();
    notifyDataChange(mBooks);
    mUserManager.clearAllData();
  }

  @Override
  public void onResumeToCheckState() {
    if(mDataManager != null && mUserManager != null && mAdapter != null){
      // 用户变化时重新加载
      if(isUserChanged){
        onUserChanged();
        // The full reload also covers any pending book change, so that flag is cleared as well.
        isUserChanged = false;
        isBooksChanged = false;
      }else{
        // 图书变化时重新读取本地图书
        if(isBooksChanged) {
          onBooksChanged(mDataManager.loadAllBooks());
          isBooksChanged = false;
        }else {
          // With nothing pending, the adapter is still told to redraw every cell.
          mAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void showAddType() {
    // Curators get the operation list, built on first use and kept afterwards; other users get a
    // two-choice dialog that routes to scan or search on the host.
    if (mUserInfo != null && mUserInfo.isBookStoreOwner()) {
      if(mOperationItems == null) {
        mOperationItems = createBookCuratorAddType();
      }
      DialogManager.showBookOperationDialog(getContext(), null, mOperationItems);
    } else {
      DialogManager.showAddRecordDialog(getContext(), new Runnable() {
        @Override
        public void run() {
          mCallBack.onScanClicked();
        }
      }, new Runnable() {
        @Override
        public void run() {
          mCallBack.onSearchClicked();
        }
      });
    }
  }

  @Override
  public synchronized void onItemClick(RecyclerView parent, View view, int position, long id) {
    // The book is marked with source "history" before it is passed to the host.
    BookInfo book = mAdapter.getItem(position);
    book.setSource("history");
    mCallBack.onItemClicked(book);
  }

  /**
   * Builds scan, batch scan and search entries in that order, leaving out batch scan for official
   * accounts. mUserInfo is non-null here because showAddType checks it first.
   */
  private List<OperationItem> createBookCuratorAddType(){
    List<OperationItem> operationItems = new ArrayList<>();

    OperationItem scan = new OperationItem();
    scan.setText(getString(R.string.book_shelf_scan));
    scan.setClicked(new OperationItem.OnOperationItemClickListener() {
      @Override
      public void onItemClicked(OperationItem operationItem) {
        mCallBack.onScanClicked();
      }
    });
    operationItems.add(scan);

    if(!mUserInfo.isOfficial()) {
      OperationItem scanBatch = new OperationItem();
      scanBatch.setText(getString(R.string.scan_batch));
      scanBatch.setClicked(new OperationItem.OnOperationItemClickListener() {
        @Override
        public void onItemClicked(OperationItem operationItem) {
          mCallBack.onBatchScanClicked();
        }
      });
      operationItems.add(scanBatch);
    }

    OperationItem search = new OperationItem();
    search.setText(getString(R.string.search));
    search.setClicked(new OperationItem.OnOperationItemClickListener() {
      @Override
      public void onItemClicked(OperationItem operationItem) {
        mCallBack.onSearchClicked();
      }
    });
    operationItems.add(search);

    return operationItems;
  }

  public View getBookImageView(BookInfo bookInfo){
    // Finds the grid cell whose tag equals this book.
    return mGridView.findViewWithTag(bookInfo);
  }

  /**
   * 滚到顶部之前先刷新书架状态
   */
  public void scrollTop() {
    onResumeToCheckState();
    mGridView.scrollToPosition(0);
  }

  /**
   * Implemented by the host activity; onAttach fails when it is missing.
   */
  public interface BookShelfCallBack{

    void registerRecordChanged(Runnable runnable);

    void onItemClicked(BookInfo bookInfo);

    void onScanClicked();

    void onSearchClicked();

    void onBatchScanClicked();
  }
}
