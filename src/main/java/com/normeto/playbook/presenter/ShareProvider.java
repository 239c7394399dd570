/*
 * Builds the share targets for WeChat chat, WeChat Moments, QQ and the system chooser, and sends
 * the share when the user taps one. Each public entry point (store book list, audio, any link,
 * temporary token) checks which of the two apps are present, wraps its content in ShareItem tags
 * on ImageItem entries, and passes the list to doShare. doShare shows a choice dialog, or sends a
 * plain-text intent when the list is empty or null. WeChat entries load the logo through Picasso
 * before sending, while QQ gets the logo address directly. The book-list path fetches its link in
 * a background AsyncTask and continues on the main thread.
 */
package com.normeto.playbook.presenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookStoreApi;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.model.AudioInfo;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.ImageItem;
import com.normeto.playbook.model.OperationItem;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.ClipboardUtil;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.util.ViewUtil;
import com.normeto.playbook.util.WChatBmpTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareProvider {
    /**
     * Host activity: the source of strings and dialogs, the starter of share intents, and the
     * context for both app clients.
     */
    private BaseActivity mActivity;

    /**
     * Local user, read once at construction, so a later change of local user is not seen here; the
     * store entries and the anchor check in onShareAudio use it.
     */
    private final UserInfo mUserInfo;

    /**
     * isWXAppInstalled on this client decides whether the two WeChat entries are offered.
     */
    private final IWXAPI mWChatApi;

    /**
     * isSupportSSOLogin on this client decides whether the QQ entry is offered.
     */
    private final Tencent mTencent;

    /**
     * Created lazily on the first token share.
     */
    private ClipboardUtil mClipboard;

    /** Picasso holds its targets weakly, so the logo's target is kept here while it loads. */
    private Target mLogoTarget;

    /**
     * Holds the fields of one share; it rides on an ImageItem as its tag and is read back on tap.
     * summary stays null for Moments entries, and logo is an image address that WeChat shares load
     * and QQ receives as is.
     */
    public static class ShareItem {
        public String logo;
        public String title;
        public String summary;
        public String url;
        public String name;
    }

    public ShareProvider(BaseActivity activity) {
        mActivity = activity;
        mWChatApi = WXAPIFactory.createWXAPI(mActivity, "YOUR_WECHAT_APP_ID", true);
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mActivity);
        mUserInfo = BookApplication.getInstance().getUserManager().getLocalUser();
    }

    /**
     * Shows a progress dialog and asks the store API for a share link in the background. The reply
     * either opens the share choices or explains that the store has too few books to share.
     */
    public void onShareBooks() {
        mActivity.showProgressDialog();
        new AsyncTask<Void, Exception, String>() {
            @Override
            protected String doInBackground(Void... params) {
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                String ret = null;
                try {
                    ret = BookStoreApi.getStoreShareBooks(userInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Errors are published as progress so that filterException runs on the main
                    // thread; the task then returns null.
                    publishProgress(e);
                }
                return ret;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                mActivity.filterException(values[0], null);
            }

            @Override
            protected void onPostExecute(String json) {
                mActivity.dismissProgressDialog();
                // A null reply comes from a failed request; only the progress dialog is dismissed,
                // and anything the user sees comes from filterException.
                if (json != null) {
                    try {
                        JSONObject obj = new JSONObject(json);
                        // getString throws JSONException when the key is absent, which leads to
                        // the network error dialog below; any result other than the two handled
                        // values shows nothing.
                        String result = obj.getString("result");
                        if (result != null && result.equalsIgnoreCase("ok")) {
                            String url = obj.getString("url");
                            // The list is null when neither app is detected, and doShare then
                            // falls back to the plain-text intent.
                            List<ImageItem> imageItems = createShareBooksItems(url);
                            doShare(imageItems, url);
                        } else if (result != null && result.equalsIgnoreCase("books_not_enough")) {
                            String title = mActivity.getString(R.string.store_owner_cannot_share_books);
                            String message = mActivity.getString(R.string.store_owner_books_not_enough);
                            DialogManager.showOkDialog(mActivity, title, message, R.string.dialog_ok, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DialogManager.showNetWorkErrorDialog(mActivity, null);
                    }
                }
            }
        }.execute();
    }

    /**
     * An empty or null list means neither WeChat nor QQ was detected, so the link goes straight
     * out as plain text. Otherwise the dialog lists the entries, each carrying its own click
     * handler.
     */
    private void doShare(List<ImageItem> imageItems, String url) {
        if (imageItems == null || imageItems.isEmpty()) {
            Intent shareIntent = getShareIntent(url);
            try {
                mActivity.startActivity(shareIntent, false);
            } catch (Exception e) {
                // Any exception from starting the intent ends here, for example when no app
                // accepts a text send.
                DialogManager.showOkDialog(mActivity, "分享失败", "没有安装可分享的软件。", "好的", null);
            }
        } else {
            DialogManager.showShareChoiceDialog(mActivity, imageItems);
        }
    }

    /**
     * Same order as onShare (chat, Moments, QQ, then More), but the texts come from string
     * resources filled with the store name and the owner's nickname.
     */
    private List<ImageItem> createShareBooksItems(String shareUrl) {
        boolean haveWChar = mWChatApi.isWXAppInstalled();
        boolean haveQQ = mTencent.isSupportSSOLogin(mActivity);
        List<ImageItem> imageItems = null;
        if (haveQQ || haveWChar) {
            imageItems = new ArrayList<>();
            if (haveWChar) {
                ShareItem wChatShareItem = new ShareItem();
                wChatShareItem.logo = mUserInfo.getBookStoreLogo();
                wChatShareItem.title = mActivity.getString(R.string.store_owner_share_wechat_title_f, mUserInfo.getBookStore());
                wChatShareItem.summary = mActivity.getString(R.string.store_owner_share_wechat_description_f, mUserInfo.getNickName());
                wChatShareItem.url = shareUrl;
                wChatShareItem.name = mActivity.getString(R.string.app_name);
                ImageItem wChatItem = getWChatItem(wChatShareItem);
                imageItems.add(wChatItem);

                ShareItem wFriendShareItem = new ShareItem();
                // An android.resource URI built from the package name and the drawable id lets the
                // bundled image load through the same Picasso path as remote logos.
                wFriendShareItem.logo = "android.resource://" + mActivity.getPackageName() + "/" + R.drawable.img_splash_book;
                // Moments entries get no summary, so the whole text is in the title.
                wFriendShareItem.title = String.format("%s推荐了一批听听书，欢迎大家来借书哦！", mUserInfo.getNickName());
                wFriendShareItem.url = shareUrl;
                wFriendShareItem.name = mActivity.getString(R.string.app_name);
                ImageItem wFriendItem = getWFriendItem(wFriendShareItem);
                imageItems.add(wFriendItem);
            }

            if (haveQQ) {
                ShareItem qqShareItem = new ShareItem();
                qqShareItem.logo = mUserInfo.getBookStoreLogo();
                qqShareItem.title = mActivity.getString(R.string.store_owner_share_qq_title);
                qqShareItem.summary = mActivity.getString(R.string.store_owner_share_qq_description_f, mUserInfo.getNickName());
                qqShareItem.url = shareUrl;
                qqShareItem.name = mActivity.getString(R.string.app_name);
                ImageItem qqItem = getQQItem(qqShareItem);
                imageItems.add(qqItem);
            }

            ImageItem moreItem = getMoreItem(getShareIntent(shareUrl));
            imageItems.add(moreItem);
        }
        return imageItems;
    }

    public void onShareAudio(BookInfo bookInfo, AudioInfo audioInfo) {
        final String logo = bookInfo.getCoverUrl();
        // The user id is compared as a string: user id 42 matches anchor id "42" and selects the
        // first title.
        boolean isMine = audioInfo.getAnchorId().equals((mUserInfo.getUserId()) + "");
        final String title = isMine ?
                "我家小朋友自己讲的有趣故事，快来听听吧！"
                : "我向你推荐了一本有趣的绘本故事，快来听听吧！";
        // The book title, in 《》 marks, becomes the summary.
        final String summary = String.format("《%s》", bookInfo.getTitle());
        final String url = audioInfo.getShareUrl();
        onShare(logo, title, summary, url);
    }

    /**
     * Entries come in a fixed order: WeChat chat and Moments if WeChat is installed, QQ if QQ
     * login is supported, and More only when at least one of these was added. With neither app,
     * the list stays empty and doShare sends the link directly.
     */
    public void onShare(String logo, String title, String summary, String url) {
        boolean haveWChar = mWChatApi.isWXAppInstalled();
        boolean haveQQ = mTencent.isSupportSSOLogin(mActivity);
        List<ImageItem> imageItems = new ArrayList<>();
        if (haveQQ || haveWChar) {
            if (haveWChar) {
                ShareItem wChatShareItem = new ShareItem();
                wChatShareItem.logo = logo;
                wChatShareItem.title = title;
                wChatShareItem.summary = summary;
                wChatShareItem.url = url;
                wChatShareItem.name = mActivity.getString(R.string.app_name);
                ImageItem wChatItem = getWChatItem(wChatShareItem);
                imageItems.add(wChatItem);

                ShareItem wFriendShareItem = new ShareItem();
                wFriendShareItem.logo = logo;
                // Moments shows no description, so title and summary are joined, for example
                // "Title - Summary".
                wFriendShareItem.title = title + " - " + summary;
                wFriendShareItem.url = url;
                wFriendShareItem.name = mActivity.getString(R.string.app_name);
                ImageItem wFriendItem = getWFriendItem(wFriendShareItem);
                imageItems.add(wFriendItem);
            }

            if (haveQQ) {
                ShareItem qqShareItem = new ShareItem();
                qqShareItem.logo = logo;
                qqShareItem.title = title;
                qqShareItem.summary = summary;
                qqShareItem.url = url;
                qqShareItem.name = mActivity.getString(R.string.app_name);
                ImageItem qqItem = getQQItem(qqShareItem);
                imageItems.add(qqItem);
            }

            ImageItem moreItem = getMoreItem(getShareIntent(url));
            imageItems.add(moreItem);
        }
        doShare(imageItems, url);
    }

    /**
     * Copies the token to the clipboard first, because the WeChat and QQ entries here only open
     * those apps and pass no content, so the token is ready to paste there. More and the direct
     * fallback send the token as plain text.
     */
    public void onShareTmpToken(String tmpToken) {
        if (mClipboard == null) {
            mClipboard = new ClipboardUtil(mActivity);
        }
        mClipboard.setClipboardText(tmpToken);
        boolean haveWChar = mWChatApi.isWXAppInstalled();
        boolean haveQQ = mTencent.isSupportSSOLogin(mActivity);
        List<ImageItem> imageItems = new ArrayList<>();
        if (haveQQ || haveWChar) {
            if (haveWChar) {
                ImageItem wChatItem = getWChatItem(tmpToken);
                imageItems.add(wChatItem);
            }

            if (haveQQ) {
                ImageItem qqItem = getQQItem(tmpToken);
                imageItems.add(qqItem);
            }

            ImageItem moreItem = getMoreItem(getShareIntent(tmpToken));
            imageItems.add(moreItem);
        }
        doShare(imageItems, tmpToken);
    }

    /**
     * Used by both the More entry and the direct fallback; the text extra holds a link or a token.
     */
    private Intent getShareIntent(String url) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        return shareIntent;
    }

    /**
     * The tap handler reads the ShareItem back from the tapped item's tag; true selects a chat
     * rather than Moments.
     */
    private ImageItem getWChatItem(final ShareItem shareItem) {
        ImageItem wChatItem = new ImageItem();
        wChatItem.setImageRes(R.drawable.share_wei_char_selector);
        wChatItem.setText(mActivity.getString(R.string.wei_char));
        wChatItem.setTag(shareItem);
        wChatItem.setClicked(new OperationItem.OnOperationItemClickListener() {
            @Override
            public void onItemClicked(OperationItem item) {
                ShareItem shareItem = (ShareItem) item.getTag();
                shareWX(shareItem, true);
            }
        });
        return wChatItem;
    }

    /**
     * Same as the chat entry, except that false sends to the Moments timeline.
     */
    private ImageItem getWFriendItem(final ShareItem shareItem) {
        ImageItem wFriendItem = new ImageItem();
        wFriendItem.setImageRes(R.drawable.share_wei_friend_selector);
        wFriendItem.setText("朋友圈");
        wFriendItem.setTag(shareItem);
        wFriendItem.setClicked(new OperationItem.OnOperationItemClickListener() {
            @Override
            public void onItemClicked(OperationItem item) {
                ShareItem shareItem = (ShareItem) item.getTag();
                shareWX(shareItem, false);
            }
        });
        return wFriendItem;
    }

    private ImageItem getQQItem(final ShareItem shareItem) {
        ImageItem qqItem = new ImageItem();
        qqItem.setImageRes(R.drawable.share_qq_selector);
        qqItem.setText(mActivity.getString(R.string.qq));
        qqItem.setTag(shareItem);
        qqItem.setClicked(new OperationItem.OnOperationItemClickListener() {
            @Override
            public void onItemClicked(OperationItem item) {
                ShareItem shareItem = (ShareItem) item.getTag();
                shareQQ(shareItem);
            }
        });
        return qqItem;
    }


    /**
     * The intent is stored as the tag and launched unchanged, so every tap of More sends the same
     * text.
     */
    private ImageItem getMoreItem(Intent shareIntent) {
        ImageItem moreItem = new ImageItem();
        moreItem.setImageRes(R.drawable.share_more_selector);
        moreItem.setText(mActivity.getString(R.string.more));
        moreItem.setTag(shareIntent);
        moreItem.setClicked(new OperationItem.OnOperationItemClickListener() {
            @Override
            public void onItemClicked(OperationItem item) {
                Intent shareIntent = (Intent) item.getTag();
                mActivity.startActivity(shareIntent, false);
            }
        });
        return moreItem;
    }

    /**
     * Loads the logo with WChatBmpTransform and then sends. The loaded and failed callbacks call
     * the same send method, with the bitmap or with null, so a missing or broken logo never stops
     * the share. wChat true sends to a chat, false to Moments.
     */
    public void shareWX(final ShareItem shareItem, final boolean wChat) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (wChat) {
                    shareWChat(shareItem, bitmap);
                } else {
                    shareWFriend(shareItem, bitmap);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                if (wChat) {
                    shareWChat(shareItem, null);
                } else {
                    shareWFriend(shareItem, null);
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        // Keeps a strong reference until Picasso calls back; each new share replaces the previous
        // target.
        mLogoTarget = target;
        // An empty address loads nothing and never calls the target: the share goes out without it.
        if (TextUtils.isEmpty(shareItem.logo)) {
            target.onBitmapFailed(null);
            return;
        }
        ViewUtil.loadImage(mActivity, shareItem.logo)
                .transform(new WChatBmpTransform())
                .into(target);
    }

    /**
     * Wraps the link in a web page message. scene is left at its default int value, which is the
     * chat scene, while shareWFriend sets the timeline.
     */
    public void shareWChat(ShareItem shareItem, Bitmap thumb) {
        WXWebpageObject webPageObject = new WXWebpageObject();
        webPageObject.webpageUrl = shareItem.url;
        WXMediaMessage msg = new WXMediaMessage(webPageObject);
        msg.title = shareItem.title;
        msg.description = shareItem.summary;
        msg.mediaTagName = shareItem.name;
        // The thumbnail is optional; with null, the message goes out without an image.
        if (thumb != null) {
            msg.setThumbImage(thumb);
        }

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.transaction = "" + System.currentTimeMillis();
        request.message = msg;
        // The activity's start-animate flag is cleared before control passes to WeChat; this
        // method does not set it back.
        mActivity.setIsNeedStartAnimate(false);
        mWChatApi.sendReq(request);
    }

    public void shareWFriend(ShareItem shareItem, Bitmap thumb) {
        WXWebpageObject webPageObject = new WXWebpageObject();
        webPageObject.webpageUrl = shareItem.url;
        WXMediaMessage msg = new WXMediaMessage(webPageObject);
        msg.title = shareItem.title;
        msg.description = shareItem.summary;
        msg.mediaTagName = shareItem.name;

        if (thumb != null) {
            msg.setThumbImage(thumb);
        }

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.transaction = "" + System.currentTimeMillis();
        request.message = msg;
        // The timeline scene is the only difference from shareWChat: it posts to Moments.
        request.scene = SendMessageToWX.Req.WXSceneTimeline;
        mActivity.setIsNeedStartAnimate(false);
        mWChatApi.sendReq(request);
    }

    /**
     * QQ takes the logo as an address and fetches it itself, so no Picasso step is needed here;
     * the null listener means no share result is received.
     */
    public void shareQQ(ShareItem qqShareItem) {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, qqShareItem.title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, qqShareItem.summary);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, qqShareItem.url);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, qqShareItem.logo);
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, qqShareItem.name);
        mActivity.setIsNeedStartAnimate(false);
        mTencent.shareToQQ(mActivity, params, null);
        // Unlike the WeChat paths, the animate flag is set again as soon as shareToQQ returns.
        mActivity.setIsNeedStartAnimate(true);
    }

    /**
     * Token variant: it carries no tag, and a tap only opens WeChat.
     */
    private ImageItem getWChatItem(final String tmpToken) {
        ImageItem wChatItem = new ImageItem();
        wChatItem.setImageRes(R.drawable.share_wei_char_selector);
        wChatItem.setText(mActivity.getString(R.string.wei_char));
        wChatItem.setClicked(new OperationItem.OnOperationItemClickListener() {
            @Override
            public void onItemClicked(OperationItem item) {
                shareWChat(tmpToken);
            }
        });
        return wChatItem;
    }

    private ImageItem getQQItem(final String tmpToken) {
        ImageItem qqItem = new ImageItem();
        qqItem.setImageRes(R.drawable.share_qq_selector);
        qqItem.setText(mActivity.getString(R.string.qq));
        qqItem.setClicked(new OperationItem.OnOperationItemClickListener() {
            @Override
            public void onItemClicked(OperationItem item) {
                shareQQ(tmpToken);
            }
        });
        return qqItem;
    }

    public void shareWChat(String tmpToken) {
        mActivity.setIsNeedStartAnimate(false);
        mWChatApi.openWXApp();
    }

    /**
     * Opens QQ through the launch intent that the package manager reports for its package name;
     * the token reaches QQ only through the clipboard set in onShareTmpToken.
     */
    public void shareQQ(String tmpToken) {
        Intent qqIntent = mActivity.getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq");
        mActivity.startActivity(qqIntent, false);
    }
}
