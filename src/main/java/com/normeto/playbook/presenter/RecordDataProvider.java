/*
 * Supplies RecordBook objects to the recording screens through the application's
 * IRecordDataManager. For a book, it returns the local draft if one exists. Otherwise it builds a
 * record, either as a copy of the finished recording or from the book's page texts framed by intro
 * and ending pages. Decrypted picture keys and local image paths are attached to the pages. It
 * also builds a display list, either of finished records sorted by play count or of drafts merged
 * with finished records sorted by modification time. Draft deletion is confirmed by dialog and
 * announced through one registered Runnable.
 */
package com.normeto.playbook.presenter;

import com.google.gson.Gson;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.data.IRecordDataManager;
import com.normeto.playbook.data.SDCardManager;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.PictureInfo;
import com.normeto.playbook.model.RecordBook;
import com.normeto.playbook.model.RecordPage;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.util.GsonHelper;
import com.normeto.playbook.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordDataProvider {
    private BaseActivity mActivity;
    private IRecordDataManager mDataManager;
    /**
     * Only one listener is held; registering again replaces the earlier one.
     */
    private Runnable mOnRecordChangedCallBack;


    public RecordDataProvider(BaseActivity activity) {
        mActivity = activity;
        mDataManager = BookApplication.getInstance().getRecordManager();
    }

	public void loadFinishedRecords(CallBack<List<RecordBook>> loadCallBack) {
		mDataManager.loadFinishedRecords(loadCallBack);
	}

	/**
	 * An existing draft always wins, and secretKey is used only when a new record has to be built.
	 */
	public RecordBook getCurrRecordBook(BookInfo bookInfo, String secretKey) {
		RecordBook draft = getRecordDraft(bookInfo);
		if (draft == null) {
			return createRecordBook(bookInfo, secretKey);
		}
		return draft;
	}

    public RecordBook getRecordDraft(BookInfo bookInfo) {
		if (bookInfo == null) {
			return null;
		}
        List<RecordBook> drafts = mDataManager.getLocalRecordDrafts();
        for (RecordBook book : drafts) {
            if (book.getBookId() == bookInfo.getId()) {
				// 更新 cover
				book.setBookCover(bookInfo.getCoverUrl());
                return book;
            }
        }
        return null;
    }

    public RecordBook getFinishedRecord(BookInfo bookInfo) {
		if (bookInfo == null) {
			return null;
		}
		// A null list of finished records gives null, just as no match does.
		List<RecordBook> records = mDataManager.getFinishedRecords();
		if (records == null) {
			return null;
		}
		for (RecordBook record : records) {
			if (record.getBookId() == bookInfo.getId()) {
				return record;
			}
		}

        return null;
    }

    private RecordBook createRecordBook(BookInfo bookInfo, String secretKey) {
		if (bookInfo == null) {
			return null;
		}
		// 从已经录制好的中获取
		RecordBook existFinishedRecord = getFinishedRecord(bookInfo);
		RecordBook resultRecord;
		if (existFinishedRecord != null) {
			// The Gson round trip produces a separate deep copy, so edits to the new record leave
			// the finished one untouched.
			Gson gson = GsonHelper.getGson();
			String json = gson.toJson(existFinishedRecord);
			resultRecord = gson.fromJson(json, RecordBook.class);
			resultRecord.setBookCover(bookInfo.getCoverUrl());
			List<RecordPage> recordPages = resultRecord.getRecordPages();
			// At least one page is required here. If there is exactly one page, it is checked as
			// both intro and ending.
			RecordPage introPage = recordPages.get(0);
			if (introPage.isIntroPage()) {
				introPage.setPageText(getString(R.string.record_start_page));
			}
			RecordPage endingPage = recordPages.get(recordPages.size() - 1);
			if (endingPage.isEndingPage()) {
				endingPage.setPageText(getString(R.string.record_ending_page));
			}

			appendPicturePath(bookInfo, recordPages,secretKey);
		} else {
			// A new record has an intro page, one page per text and an ending page, so 3 texts
			// give 5 pages.
			resultRecord = new RecordBook();
			resultRecord.setBookId(bookInfo.getId());
			resultRecord.setBookCover(bookInfo.getCoverUrl());
			resultRecord.setBookName(bookInfo.getTitle());

			List<RecordPage> recordPages = new ArrayList<>();

			// 加入片头
			RecordPage introPage = new RecordPage();
			introPage.setIsIntroPage(true);
			introPage.setPageText(getString(R.string.record_start_page));
			recordPages.add(introPage);

			List<String> pageTexts = bookInfo.getPageTexts();
			for (String pageText : pageTexts) {
				RecordPage page = new RecordPage();
				page.setPageText(pageText);
				recordPages.add(page);
			}

			// 添加片尾
			RecordPage endingPage = new RecordPage();
			endingPage.setIsEndingPage(true);
			endingPage.setPageText(getString(R.string.record_ending_page));
			recordPages.add(endingPage);

			appendPicturePath(bookInfo, recordPages, secretKey);
			resultRecord.setRecordPages(recordPages);
			resultRecord.setHasDraft(false);
			resultRecord.setIsFinished(false);
		}
        return resultRecord;
    }

    private void appendPicturePath(BookInfo bookInfo, List<RecordPage> recordPages, String secretKey) {
		PictureInfo pictureInfo = bookInfo.getPictureInfo();
		// Without an encrypted picture key, pages get no pictures and no error is raised.
		if (pictureInfo == null || pictureInfo.getSecretKey() == null || recordPages == null) {
			return;
		}

		try {
			// The picture key is decrypted with the caller's secretKey. Any failure here is logged
			// and leaves the remaining pages without pictures.
			String finalKey = Utils.decryptAES(pictureInfo.getSecretKey(), secretKey);
			List<String> urls = pictureInfo.getUrls();
			if (finalKey == null || urls == null) {
				return;
			}
			SDCardManager sdCardManager = BookApplication. getInstance().getSDCardManager();
			// Pictures map to pages by index, intro page included, up to the smaller count. With 4
			// URLs and 6 pages, pages 0 to 3 get pictures.
			int pageCount = urls.size() >= recordPages.size() ? recordPages.size() : urls.size();
			for (int i = 0; i < pageCount; i++) {
				RecordPage recordPage = recordPages.get(i);
				recordPage.setSecretKey(finalKey);
				String imagePath = sdCardManager.getLocalImagePath(urls.get(i));
				recordPage.setPicturePath(imagePath);
			}
		} catch (Exception e) {
			mActivity.logger.error("record appendPicturePath", e);
		}
	}

    private String getString(int res) {
        return mActivity.getString(res);
    }

    public void registerRecordChanged(Runnable callBack) {
        mOnRecordChangedCallBack = callBack;
    }

    public void onDeleteRecordDraft(final RecordBook recordBook) {
        String message = getString(R.string.store_owner_record_abandon_draft_tip);
        String ok = getString(R.string.store_owner_record_abandon_draft);
        // Deletion and the change notification run only from the confirm action; cancel has no
        // action.
        DialogManager.showOkCancelDialog(mActivity, null, message, ok,
                getString(R.string.cancel), new Runnable() {
                    @Override
                    public void run() {
                        mDataManager.deleteRecordDraft(recordBook);
                        if (mOnRecordChangedCallBack != null) {
                            mOnRecordChangedCallBack.run();
                        }
                    }
                }, null);
    }

    /**
     * By play count, only finished records are listed, in descending order. Otherwise drafts are
     * merged in, newest modification first.
     */
    public List<RecordBook> createRecordBooks(boolean sortByPlayNum) {
        List<RecordBook> finishedRecords = mDataManager.getFinishedRecords();
        List<RecordBook> recordBooks;
        if (sortByPlayNum) {
            recordBooks = new ArrayList<>(finishedRecords);
            Collections.sort(recordBooks, new Comparator<RecordBook>() {
                @Override
                public int compare(RecordBook lhs, RecordBook rhs) {
                    return rhs.getPlayNum() - lhs.getPlayNum();
                }
            });
        } else {
            recordBooks = mixDraftRecords(finishedRecords);
            Collections.sort(recordBooks, new Comparator<RecordBook>() {
                @Override
                public int compare(RecordBook lhs, RecordBook rhs) {
                    return rhs.getModifiedAt() - lhs.getModifiedAt();
                }
            });
        }
        return recordBooks;
    }

    /**
     * Records are matched by RecordBook.equals through indexOf. A draft stays in the list unless
     * its lack-page state differs from the finished record's. In that case the draft is deleted
     * from storage and the finished record takes its place in the same position.
     */
    private List<RecordBook> mixDraftRecords(List<RecordBook> finishedRecords) {
        List<RecordBook> drafts = mDataManager.getLocalRecordDrafts();
        List<RecordBook> recordBooks = new ArrayList<>(drafts);
        for (RecordBook finishedRecord : finishedRecords) {
            int foundIndex = recordBooks.indexOf(finishedRecord);
            if (foundIndex < 0) {
                recordBooks.add(finishedRecord);
            } else {
                RecordBook foundBook = recordBooks.get(foundIndex);
                if (foundBook.isLackPageIndeed() != finishedRecord.isLackPageIndeed()) {
                    // 缺页状态不同时，用已完成的录音替换草稿
                    mDataManager.deleteRecordDraft(foundBook);
                    recordBooks.remove(foundIndex);
                    recordBooks.add(foundIndex, finishedRecord);
                }
            }
        }
        return recordBooks;
    }

}
