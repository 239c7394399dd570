/*
 * Lists books passed in the fragment arguments and reports the tapped one to the hosting activity
 * through OnSelectedCallBack. The list is read once in onCreate, before the view exists, and
 * filtered there when the scan_for_record flag is set. onViewCreated attaches the adapter and the
 * item listener only when a list was present.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.ui.adapter.SelectBookAdapter;

import java.util.List;

public class SelectBookFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    @InjectView(R.id.list_view)
    protected ListView mSelectList;

    private List<BookInfo> mBooks;
    private SelectBookAdapter mAdapter;
    private OnSelectedCallBack mCallBack;
    private boolean isForRecord;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding a Books list. isForRecord must be read before
        // filterSearchedBooks runs, because the filter depends on it.
        Bundle bundle = getArguments();
        mBooks = bundle.getParcelableArrayList("Books");
        isForRecord = bundle.getBoolean("scan_for_record", false);
        mBooks = filterSearchedBooks(mBooks);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (OnSelectedCallBack) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.select_books_layout, container, false);
    }


    @Override
    public void onViewCreated(View view) {
        if (mBooks != null) {
            mAdapter = new SelectBookAdapter(mSelectList, mBooks);
            mSelectList.setAdapter(mAdapter);
            mSelectList.setOnItemClickListener(this);
        }
    }

    @OnClick(R.id.back)
    public void onBackClick(View view) {
        getActivity().onBackPressed();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Passes the book at the tapped position straight to the activity.
        BookInfo netBook = mAdapter.getItem(i);
        mCallBack.onSelectedBook(netBook);
    }

    // When recording, books without page texts are dropped
    public List<BookInfo> filterSearchedBooks(List<BookInfo> bookInfoList) {
        // Removes items in place and returns the same list. Walking from the end keeps the indexes
        // of unvisited items valid after each removal; for example, removing index 3 of 5 leaves
        // indexes 0 to 2 unchanged for the next steps.
        if (bookInfoList != null && isForRecord) {
            for (int i = bookInfoList.size() - 1; i >= 0; i--) {
                BookInfo bookInfo = bookInfoList.get(i);
                if (bookInfo.getPageTexts() == null) {
                    bookInfoList.remove(i);
                }
            }
        }
        return bookInfoList;
    }

    /**
     * Implemented by the hosting activity; onAttach casts to it.
     */
    public interface OnSelectedCallBack {
        void onSelectedBook(BookInfo netBook);
    }
}
