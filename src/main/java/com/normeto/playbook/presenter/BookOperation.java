/*
 * Handles taps on books in the bookshelf and the record room. It decides whether to play, record,
 * share or delete a draft, and either shows a dialog of operations or runs the only operation
 * directly. mCurrBook holds the book from the latest tap, and most operation listeners read it
 * when clicked. A lazily created MediaPlayer plays short tip sounds from raw resources and is
 * released in destroy; the constructor registers this object with the activity through
 * addDestroyable. Playing goes through a registered callback, while recording sets the
 * application's current book and opens RecordActivity.
 */
package com.normeto.playbook.presenter;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v4.content.ContextCompat;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.model.AudioInfo;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.OperationItem;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.ui.activity.RecordActivity;
import com.normeto.playbook.ui.activity.UserActivity;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.DialogManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

public class BookOperation implements Destroyable {

    private BaseActivity mActivity;
    private RecordDataProvider mRecordProvider;
    private CallBack<BookInfo> mStartPlayCallBack;
    private MediaPlayer mPlayer;
    private ShareProvider mShare;
    private BookInfo mCurrBook;

    public BookOperation(BaseActivity activity){
        this.mActivity = activity;
        mRecordProvider = new RecordDataProvider(activity);
        activity.addDestroyable(this);
    }

    public RecordDataProvider getRecordProvider() {
        return mRecordProvider;
    }

    public void registerRecordChanged(Runnable runnable) {
        mRecordProvider.registerRecordChanged(runnable);
    }

    public void registerStartPlayBook(CallBack<BookInfo> callBack) {
        mStartPlayCallBack = callBack;
    }


    /**
     * A playable book starts at once. Otherwise the dialog is told the special status and whether
     * page texts exist, meaning a non-null and non-empty list.
     */
    public void onBookShelfItemClicked(BookInfo netBook, boolean canRemoveBook){
        mCurrBook = netBook;
        if(canPlay(netBook)){
            startPlay(netBook);
        }else{
            int status = netBook.getSpecialStatus();
            ArrayList<String> pageTexts = netBook.getPageTexts();
            showBookTypeDialog(status, pageTexts != null && pageTexts.size() > 0);
        }
    }

    /**
     * One MediaPlayer is reused for every tip; reset clears the previous source so a new one can
     * be set. On IOException the error is logged and the same player is still returned.
     */
    private MediaPlayer getTipPlayer(int resRaw){
        if(mPlayer == null){
            mPlayer = new MediaPlayer();
        }
        try {
            mPlayer.reset();
            AssetFileDescriptor afd = mActivity.getResources().openRawResourceFd(resRaw);
            mPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            afd.close();
            // Clears any completion listener left over from earlier use.
            mPlayer.setOnCompletionListener(null);
            mPlayer.prepare();
        } catch (IOException e) {
            mActivity.logger.error("getTipPlayer", e);
        }
        return mPlayer;
    }
    private void showNotCompletedBook(int status){
        // A special status gets the literal message; any other status uses the resource string.
        String message = status == BookInfo.STATUS_WITH_SPECIAL ? "这本书不适合配音" : getString(R.string.dialog_book_cannot_record);
        // Confirming opens UserActivity with the start_feedback extra; FLAG_ACTIVITY_CLEAR_TOP
        // closes activities above an existing instance. Cancel does nothing.
        DialogManager.showOkCancelDialog(mActivity, null, message, R.string.dialog_contact_us, R.string.dialog_wait_again, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mActivity, UserActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("start_feedback", true);
                mActivity.startActivity(intent);
            }
        }, null);
    }

    private void showBookTypeDialog(int status, boolean hasBookTexts){
        // The dialog's confirm action starts recording for mCurrBook; a tip sound matching the
        // status then plays, and statuses not listed play none.
        DialogManager.showBookTypeDialog(mActivity, status, hasBookTexts, null, new Runnable() {
            @Override
            public void run() {
                startRecord(mCurrBook);
            }
        });
        switch (status){
            case BookInfo.STATUS_WITH_SPECIAL:
                getTipPlayer(R.raw.special_book).start();
                break;
            case BookInfo.STATUS_WITH_NOTHING:
                getTipPlayer(R.raw.not_a_book).start();
                break;
            case BookInfo.STATUS_WITH_TITLE:
            case BookInfo.STATUS_WITH_TEXT:
                getTipPlayer(R.raw.not_a_audio_book).start();
                break;
        }
    }


    public void onRecordRoomItemClicked(BookInfo netBook){
        mCurrBook = netBook;
        int status = netBook.getStatus();
        // The check is numeric, so every status value at or above STATUS_WITH_TEXT counts as ready
        // for the record room.
        if(status >= BookInfo.STATUS_WITH_TEXT){
            createRecordRoomOperate(netBook);
        }else{
            showNotCompletedBook(status);
        }
    }

    private void createRecordRoomOperate(BookInfo netBook){
        RecordBook recordBook = mRecordProvider.getRecordDraft(netBook);
        List<OperationItem> operates = new ArrayList<>();
        String dialogTitle = mActivity.getString(R.string.book_title, netBook.getTitle());
        // A draft yields two items, edit and delete, so the dialog is always shown in this branch.
        if(hasRecordDraft(recordBook)){

            dialogTitle += getString(R.string.book_operate_record_draft);

            String editDraft = "继续编辑";
            OperationItem modifyItem = getRecordOperate(editDraft);
            operates.add(modifyItem);

            OperationItem abandonItem = getDeleteRecordDraftOperate(recordBook);
            operates.add(abandonItem);

        }else {

            // With no source: play is offered if the book is playable, edit is always offered, and
            // share is offered only if a finished record is released and the first audio has a
            // share URL.
            if(netBook.getSource() == null){
                if(canPlay(netBook)){
                    operates.add(getPlayOperate());
                }
                String editRecord = "编辑我的配音";
                OperationItem recordItem = getRecordOperate(editRecord);
                operates.add(recordItem);
                recordBook = mRecordProvider.getFinishedRecord(netBook);
                boolean hasReleased = recordBook != null && recordBook.isFinished() && recordBook.isReleased();
                if(hasReleased && canShareBook(netBook)){
                    operates.add(getShareAudioOperate());
                }

            }else{
                String startRecord = getString(R.string.book_operate_start_record);
                OperationItem recordItem = getRecordOperate(startRecord);
                operates.add(recordItem);
            }
        }

        // Every branch adds at least one item, so get(0) has an element. Example: a book with a
        // source and no draft yields only the start-record item, which is clicked at once with a
        // null view.
        if(operates.size() > 1){
            DialogManager.showBookOperationDialog(mActivity, dialogTitle, operates);
        }else{
            operates.get(0).onClick(null);
        }
    }

    public void onPlayRecordClicked(BookInfo bookInfo){
        mCurrBook = bookInfo;
        RecordBook recordBook = mRecordProvider.getRecordDraft(mCurrBook);
        // Any non-null draft record opens the edit/delete dialog; without one, recording starts
        // directly.
        if(recordBook != null){
            String dialogTitle = mActivity.getString(R.string.book_title, mCurrBook.getTitle());
            dialogTitle += getString(R.string.book_operate_record_draft);

            List<OperationItem> items = new ArrayList<>();
            OperationItem editItem = getRecordOperate(getString(R.string.book_operate_edit_record));
            items.add(editItem);
            OperationItem deleteItem = getDeleteRecordDraftOperate(recordBook);
            items.add(deleteItem);
            DialogManager.showBookOperationDialog(mActivity, dialogTitle, items);
        }else{
            startRecord(bookInfo);
        }
    }

    private boolean canPlay(BookInfo netBook) {
        int status = netBook.getStatus();
        // Only these three audio statuses count as playable.
        return status == BookInfo.STATUS_WITH_SUBSCRIBED_AUDIO || status == BookInfo.STATUS_WITH_PRIVATE_AUDIO || status == BookInfo.STATUS_WITH_OPEN_AUDIO;
    }

    private boolean hasRecordDraft(RecordBook recordBook) {
        return recordBook != null && recordBook.isHasDraft();
    }

    private boolean canShareBook(BookInfo bookInfo) {
        boolean canShare = false;
        ArrayList<AudioInfo> audios = bookInfo.getAudios();
        // Only the first audio decides whether the book can be shared.
        if(audios != null && !audios.isEmpty()){
            AudioInfo audioInfo = audios.get(0);
            canShare = canShareAudio(audioInfo);
        }
        return canShare;
    }

    public boolean canShareAudio(AudioInfo audioInfo) {
        return audioInfo !=null && audioInfo.getShareUrl() != null;
    }

    private String getString(int resId) {
        return mActivity.getString(resId);
    }

    private OperationItem getPlayOperate() {
        OperationItem item = new OperationItem();
        item.setText("播放我的配音");
        item.setClicked(new OperationItem.OnOperationItemClickListener() {
            @Override
            public void onItemClicked(OperationItem v) {
                startPlay(mCurrBook);
            }
        });
        return item;
    }

    private OperationItem getRecordOperate(String text) {
        OperationItem item = new OperationItem();
        item.setText(text);
        item.setClicked(new OperationItem.OnOperationItemClickListener() {
            @Override
            public void onItemClicked(OperationItem v) {
                startRecord(mCurrBook);
            }
        });
        return item;
    }


    private OperationItem getDeleteRecordDraftOperate(RecordBook recordBook) {
        OperationItem item = new OperationItem();
        item.setText( getString(R.string.book_operate_remove_draft));
        item.setColor(ContextCompat.getColor(mActivity, R.color.text_red_color));
        // The draft is stored as the item's tag and read back on click, so delete acts on the
        // record captured here rather than on mCurrBook.
        item.setTag(recordBook);
        item.setClicked(new OperationItem.OnOperationItemClickListener() {
            @Override
            public void onItemClicked(OperationItem v) {
                deleteRecordDraft((RecordBook) v.getTag());
            }
        });
        return item;
    }

    private OperationItem getShareAudioOperate() {
        OperationItem item = new OperationItem();
        item.setText("分享我的配音");
        item.setClicked(new OperationItem.OnOperationItemClickListener() {
            @Override
            public void onItemClicked(OperationItem item) {
                startShare(mCurrBook);
            }
        });
        return item;
    }
    public void startShare(BookInfo bookInfo) {
        // Requires a non-empty audio list; only the first audio is shared.
        AudioInfo audioInfo = bookInfo.getAudios().get(0);
        startShareAudio(bookInfo, audioInfo);
    }
    public void startShareAudio(BookInfo bookInfo, AudioInfo audioInfo) {
        if(canShareAudio(audioInfo)){
            // The ShareProvider is created on the first share and reused afterwards.
            if(mShare == null){
                mShare = new ShareProvider(mActivity);
            }
            mShare.onShareAudio(bookInfo, audioInfo);
        }
    }

    public void startRecord(BookInfo bookInfo) {
        // RecordActivity receives the book through the application singleton, so it must be set
        // before the activity starts.
        BookApplication.getInstance().setCurrBook(bookInfo);
        mActivity.startActivity(RecordActivity.class);
    }
    public void startPlay(BookInfo netBook) {
        // With no callback registered, a play request does nothing.
        if(mStartPlayCallBack!=null){
            mStartPlayCallBack.doCallBack(netBook);
        }
    }

    private void deleteRecordDraft(RecordBook  recordBook) {
        mRecordProvider.onDeleteRecordDraft(recordBook);
    }

    @Override
    public void destroy() throws DestroyFailedException {
        if(mPlayer != null){
            mPlayer.release();
        }
        mPlayer = null;
    }

    @Override
    public boolean isDestroyed() {
        // Reports true whenever mPlayer is null, which also holds before any tip has been played.
        return mPlayer==null;
    }
}
