/*
 * Lists the books that can be played offline and opens the player for a tapped one. All books from
 * the book manager are filtered in place. Books without page texts are dropped, and so are books
 * with no audio whose files are on disk. Pictures are stripped from the books kept. A
 * non-selectable footer explains the saved stories, and the tapped book becomes the application's
 * current book before PlayActivity starts.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.AudioInfo;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.ui.activity.PlayActivity;
import com.normeto.playbook.ui.adapter.OffLineBookAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OffLineBookFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @InjectView(R.id.list_view)
    protected ListView mSelectList;
    @InjectView(R.id.title)
    protected TextView mTitle;

    private OffLineBookAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.books_list_layout, container, false);
    }

    @Override
    protected void onInitData(View view) {
        mTitle.setText("边听边存");
        List<BookInfo> bookInfos = BookApplication.getInstance().getBookManager().loadAllBooks();
        bookInfos = filterCachedBooks(bookInfos);
        mAdapter = new OffLineBookAdapter(mSelectList, bookInfos);
        TextView footerView = createFooterView();
        // The footer goes in before setAdapter, which older ListView versions require. It is
        // non-selectable, so taps on it never reach onItemClick.
        mSelectList.addFooterView(footerView, null, false);
        mSelectList.setAdapter(mAdapter);
        mSelectList.setOnItemClickListener(this);
    }

    @NonNull
    private TextView createFooterView() {
        TextView footerView = new TextView(getContext());
        footerView.setText("绘本大王会把听过的故事保存起来。在剩余空间不足时，故事将被删除以保证系统的正常运行。");
        // Padding and line spacing scale with BaseActivity.dip; setTextSize(14) uses its default
        // unit, sp.
        int padding = (int)(16 * BaseActivity.dip);
        footerView.setPadding(padding, padding, padding, padding);
        footerView.setTextColor(0xFF999999);
        footerView.setTextSize(14);
        footerView.setLineSpacing(7 * BaseActivity.dip, 1);
        return footerView;
    }

    @OnClick(R.id.back)
    public void onBackClick() {
        getActivity().onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The footer sits after every item, so a clicked position is the adapter index.
        BookInfo bookInfo = mAdapter.getItem(position);
        // The book is passed through the application's current book; the intent carries no extras.
        BookApplication.getInstance().setCurrBook(bookInfo);

        Intent intent = new Intent(getActivity(), PlayActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * 过滤出已经缓存好没有被删除的绘本
     */
    public List<BookInfo> filterCachedBooks(List<BookInfo> books) {
        // Null in gives null out; otherwise the caller's list and each book's audio list are
        // changed, and the same list object is returned.
        if(null == books) {
            return null;
        }
        // Walking backwards lets remove(i) skip no item: removing index 2 from [A, B, C] leaves A
        // and B at 0 and 1, still to be visited.
        for(int i = books.size() - 1; i >= 0; i--) {
            BookInfo book = books.get(i);
            if(null == book.getPageTexts()) {
                books.remove(i);
                continue;
            }

            // 检查音频信息
            ArrayList<AudioInfo> audios = book.getAudios();
            if(null != audios) {
                for (int j = audios.size() - 1; j >= 0; j--) {
                    AudioInfo audioInfo = audios.get(j);
                    // Audio entries with missing files are removed from the book itself.
                    if(!isAudioExist(audioInfo)) {
                        audios.remove(j);
                    }
                }
            }

            // A book whose audio list was null or has become empty is dropped.
            if(null == audios || audios.size() <= 0) {
                books.remove(i);
            } else {
                if(book.getWithPictures() > 0) {
                    book.setPictureInfo(null);
                    book.setWithPictures(0); // 对图片进行过滤
                }
            }
        }
        return books;
    }

    private boolean isAudioExist(AudioInfo info) {
        List<String> audios = info.getLocateFiles();
        List<String> cacheAudios = info.getLocateCacheFiles();
        // Local and cache files are paired by index, so lists of different length, or a null list,
        // fail; two empty lists pass.
        if(null == audios || null == cacheAudios || audios.size() != cacheAudios.size()) {
            return false;
        }
        for(int i = 0; i < audios.size(); i++) {
            String localFile = audios.get(i);
            // A segment passes if either its local file or its cache file exists; the first
            // segment with neither fails the whole entry.
            if(null == localFile || !new File(localFile).exists()) {
                String cachedFile = cacheAudios.get(i);
                if(null == cachedFile || !new File(cachedFile).exists()) {
                    return false;
                }
            }
        }
        return true;
    }
}
