/*
 * Keeps the current user in memory and in a private JSON file, and asks the server for an
 * anonymous user tied to the device id when a network call finds no usable user. The blocking
 * network methods are wrapped in AsyncTask subclasses that report results and errors through
 * CallBack objects on the main thread. mUser and mBooks are shared between the sync methods and
 * these background tasks. Login, multi-device login and logout end by posting a change notice to
 * observers added through registerOnUserChanged. clearAllData wipes the user file, the cached
 * books and the stored book data.
 */
package com.normeto.playbook.data;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.api.BookInfoApi;
import com.normeto.playbook.api.MultiDeviceApi;
import com.normeto.playbook.api.UserInfoApi;
import com.normeto.playbook.exception.ForbiddenException;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.DeviceSession;
import com.normeto.playbook.model.UpdateObservable;
import com.normeto.playbook.model.UpdateObserver;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.CallBack;
import com.normeto.playbook.util.FileUtil;
import com.normeto.playbook.util.GsonHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserManager implements IUserManager {

    /**
     * Appended to the absolute path of the app's private "user" directory, so the leading slash
     * acts as the path separator.
     */
    private static final String USER_FILE = "/user_info.info";
    private Logger logger = LoggerFactory.getLogger(UserManager.class);
    /**
     * The single JSON file holding the serialized UserInfo; getLocalUser reads it lazily and
     * saveUserInfo rewrites it.
     */
    private File mUserFile;
    /**
     * The in-memory copy of the user; when it is null, getLocalUser reloads it from mUserFile, so
     * clearAllData must null it as well as delete the file.
     */
    private UserInfo mUser;
    /**
     * The last sorted book list produced by convertBook; it is null until a book load finishes.
     */
    private List<BookInfo> mBooks;
    private IBookDataManager mDataManager;
    /**
     * Created only on the first registerOnUserChanged call, so notifyUserChanged does nothing
     * before then.
     */
    private UpdateObservable<UserInfo> mObservable;

    /**
     * The device UUID sent when creating an anonymous user, binding a login and checking a
     * multi-device login.
     */
    private String mDeviceId;

    public UserManager(BookApplication context, IBookDataManager manager) {
        mDataManager = manager;
        mDeviceId = context.getDeviceUUID();
        // The user file sits inside the app-private "user" directory.
        mUserFile = new File(context.getDir("user", Context.MODE_PRIVATE).getAbsolutePath() + USER_FILE);
    }

    /**
     * 本地是否存在用户数据
     *
     * @return true -> 存在  false -> 不存在
     */
    public boolean isUserExistence() {
        // Goes through getLocalUser, so as a side effect this may read and parse the user file and
        // cache the result in mUser.
        UserInfo userInfo = getLocalUser();
        return userInfo != null;
    }

    @Override
    public boolean isUserLogged() {
        UserInfo userInfo = getLocalUser();
        // A stored but not logged user counts as existing here, yet not as logged in.
        return userInfo != null && userInfo.isLogged();
    }

    /**
     * 持久化用户缓存
     *
     * @param userInfo 用户信息
     */
    public void saveUserInfo(UserInfo userInfo) {
        try {
            Gson gson = GsonHelper.getGson();
            String userJson = gson.toJson(userInfo);
            FileUtil.saveStringFile(mUserFile, userJson);
            // Assigned only after the file write returns, so a failed write leaves the previous
            // in-memory user in place and the error is only logged.
            mUser = userInfo;
        } catch (Exception e) {
            logger.error("error = ", e);
        }
    }

    /**
     * 清除用户信息、绘本数据、日历数据
     */
    public void clearAllData() {
        // mBooks may still be null if no book load has finished.
        if (mBooks != null) mBooks.clear();
        mDataManager.clearAllBooks();
        mUserFile.delete();
        BookApplication.getInstance().getRecordManager().markRecordDirty();
        // Nulling the cache last means a later getLocalUser finds neither the cache nor the
        // deleted file and returns null.
        mUser = null;
    }

    /**
     * 获取本地数据
     *
     * @return 本地状态中的用户数据
     */
    public UserInfo getLocalUser() {
        // The cached user takes priority over the file, so the file is parsed at most once until
        // mUser is cleared again.
        if (mUser != null) return mUser;
        if (mUserFile.exists()) {
            try {
                String userJson = FileUtil.openStringFile(mUserFile);
                Gson gson = GsonHelper.getGson();
                mUser = gson.fromJson(userJson, UserInfo.class);
                return mUser;
            } catch (Exception e) {
                // A missing file and an unparsable file both end in null, which isUserExistence
                // and isUserLogged treat as no user.
                logger.error("error = ", e);
            }
        }
        return null;
    }

    /**
     * 更新用户信息和班级地址
     */
    public void updateUserProfile(final CallBack<UserInfo> callBack, final CallBack<Exception> errorCallBack) {
        new AsyncTask<Void, Exception, UserInfo>() {
            @Override
            protected UserInfo doInBackground(Void... params) {
                UserInfo user;
                try {
                    user = updateUserInfoSync();
                    // A failure to fetch the class address is caught inside appendClassUrl, so it
                    // never turns a successful profile update into an error.
                    user = appendClassUrl(user);
                } catch (Exception e) {
                    logger.error("error = ", e);
                    publishProgress(e);
                    // On failure, the success callback still receives the last known user, which
                    // may be null.
                    user = mUser;
                }
                return user;
            }

            /**
             * 追加班级地址
             */
            private UserInfo appendClassUrl(UserInfo userInfo) {
                try {
                    String classUrl = UserInfoApi.getClassUrl(userInfo);
                    userInfo.setMyClass(classUrl);
                } catch (Exception e) {
                    logger.error("error = ", e);
                }
                return userInfo;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                // An error callback takes over error handling entirely; only when there is none
                // does a ForbiddenException wipe all local data.
                if (errorCallBack != null) {
                    errorCallBack.doCallBack(values[0]);
                } else if (values[0] instanceof ForbiddenException) {
                    clearAllData();
                }
            }

            @Override
            protected void onPostExecute(UserInfo userInfo) {
                if (callBack != null) callBack.doCallBack(userInfo);
            }
        }.execute();
    }


    @Override
    public UserInfo updateUserInfoSync() throws Exception {
        // Makes sure a user exists, creating an anonymous one if needed, before the update
        // request; the returned user is then saved and cached.
        mUser = checkLoadUser(mUser);
        mUser = UserInfoApi.updateUserInfo(mUser);
        saveUserInfo(mUser);
        return mUser;
    }

    /**
     * 获取匿名用户信息, 异步网络操作
     */
    public void loadAnonymousUser(final CallBack<UserInfo> callBack) {
        new AsyncTask<String, String, UserInfo>() {

            @Override
            protected UserInfo doInBackground(String... params) {
                UserInfo userInfo = null;
                try {
                    // Exceptions are logged and become a null result, so the callback has to
                    // handle null.
                    userInfo = UserInfoApi.loadAnonymousUser(mDeviceId);
                } catch (Exception e) {
                    logger.error("error = ", e);
                }
                return userInfo;
            }

            @Override
            protected void onPostExecute(UserInfo userInfo) {
                // Only a non-null user replaces the stored one, but callBack is called in every
                // case and must not be null.
                if (userInfo != null) {
                    mUser = userInfo;
                    saveUserInfo(userInfo);
                }
                callBack.doCallBack(userInfo);
            }
        }.execute();
    }

    /**
     * Returns the shared list itself, so a later clearAllData empties it for callers too; the
     * result is null before any book load finishes.
     */
    public List<BookInfo> getCacheBooks() {
        return mBooks;
    }

    /**
     * 加载用户绘本数据，同步网络操做
     *
     * @return null 网络错误
     */
    public synchronized List<BookInfo> loadUserBooksSync() throws Exception {
        mUser = checkLoadUser(mUser);
        List<BookInfo> netBooks = BookInfoApi.getUserBooks(mUser, 1, 1000);
        return convertBook(netBooks);
    }

    /**
     * 检查是否有用户，如果没有直接登录匿名用户
     *
     * @param user 当前用户
     * @return 当前用户或匿名用户
     */
    private UserInfo checkLoadUser(UserInfo user) throws Exception {
        // A user with an empty type is handled like no user and replaced by an anonymous account;
        // nothing is saved here.
        if (user == null || TextUtils.isEmpty(user.getUserType())) {
            user = UserInfoApi.loadAnonymousUser(mDeviceId);
        }
        return user;
    }

    /**
     * 加载推荐绘本
     *
     * @return 推荐绘本
     */
    private synchronized List<BookInfo> loadRecommendedBooksSync() throws Exception {
        mUser = checkLoadUser(mUser);
        List<BookInfo> netBooks = BookInfoApi.getRecommendBooks(mUser);
        return convertBook(netBooks);
    }

    private List<BookInfo> convertBook(List<BookInfo> netBooks) {
        // A null server list passes through as null, leaving mBooks and the stored books
        // unchanged.
        if (netBooks == null) return null;
        List<BookInfo> books = new ArrayList<>();
        for (BookInfo book : netBooks) {
            // Each server book is converted against mUser, which the callers set through
            // checkLoadUser beforehand.
            books.add(mDataManager.convertBook(book, mUser));
        }
        // The list returned by loadOldData becomes mBooks and is sorted by BookInfo's natural
        // order; the freshly converted list is what gets persisted.
        mBooks = mDataManager.loadOldData(books);
        Collections.sort(mBooks);
        mDataManager.persistBookInfos(books);
        // Listeners are notified only after the new list is sorted and stored.
        mDataManager.notifyBooksChanged();
        return mBooks;
    }

    /**
     * 加载本地数据和推荐绘本数据
     */
    @Override
    public List<BookInfo> loadRecommendedBooks(CallBack<List<BookInfo>> callBack, CallBack<Exception> errorCallBack) {
        return loadBooks(true, callBack, errorCallBack);
    }

    @Override
    public List<BookInfo> loadUserBooks(CallBack<List<BookInfo>> callBack, CallBack<Exception> errorCallBack) {
        return loadBooks(false, callBack, errorCallBack);
    }

    /**
     * Returns the stored books at once while the network load runs in the background; the fresh
     * list arrives later through callBack.
     */
    private List<BookInfo> loadBooks(boolean isRecommend, final CallBack<List<BookInfo>> callBack, final CallBack<Exception> errorCallBack) {
        new AsyncTask<Boolean, Exception, List<BookInfo>>() {

            // Set on the background thread and read in onPostExecute, which AsyncTask runs after
            // doInBackground, so a failed load suppresses the success callback.
            boolean error;

            @Override
            protected List<BookInfo> doInBackground(Boolean... params) {
                List<BookInfo> books;
                try {
                    // A null or false argument selects the user-books branch.
                    if (params[0] != null && params[0]) {
                        books = loadRecommendedBooksSync();
                    } else {
                        books = loadUserBooksSync();
                    }
                } catch (Exception e) {
                    error = true;
                    publishProgress(e);
                    books = null;
                    logger.error("error = ", e);
                }
                return books;
            }

            @Override
            protected void onProgressUpdate(Exception... values) {
                if (errorCallBack != null) {
                    errorCallBack.doCallBack(values[0]);
                }
            }

            @Override
            protected void onPostExecute(List<BookInfo> books) {
                if (!error && callBack != null) {
                    callBack.doCallBack(books);
                }
            }
        }.execute(isRecommend);
        // Runs before the task has done its work, so this returns the previously stored list, not
        // the fresh one.
        return mDataManager.loadAllBooks();
    }

    /**
     * 添加绘本
     */
    public void addBook(final BookInfo bookInfo, final CallBack<Boolean> callBack) {
        // Relies on BookInfo equality; a book already in the list is only moved to the front, with
        // no network call.
        if (!mDataManager.loadAllBooks().contains(bookInfo)) {
            new AsyncTask<BookInfo, Exception, Boolean>() {
                @Override
                protected Boolean doInBackground(BookInfo... params) {
                    BookInfo bookInfo = params[0];
                    try {
                        if (BookInfoApi.addBook(mUser, bookInfo)) {
                            // The last-read time is stored in whole seconds since the epoch and
                            // cast to int, e.g. 1,700,000,000,500 ms becomes 1,700,000,000.
                            bookInfo.getExtra().setDateLastRead((int) (System.currentTimeMillis() / 1000));
                            BookInfoApi.updateBookExtra(mUser, bookInfo);
                            mDataManager.persistBookInfo(bookInfo);
                            int index = mDataManager.loadAllBooks().indexOf(bookInfo);
                            // Sends the insertion notice, for position 0, only when the persisted
                            // book is found in the stored list.
                            if (index >= 0) mDataManager.notifyBookInserted(0);
                            return true;
                        }
                    } catch (Exception e) {
                        publishProgress(e);
                    }
                    return false;
                }

                @Override
                protected void onProgressUpdate(Exception... values) {
                    Exception exception = values[0];
                    //登陆被禁，清除数据
                    if (exception instanceof ForbiddenException) {
                        clearAllData();
                    } else {
                        logger.error("addBook", exception);
                    }
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    if (callBack != null) callBack.doCallBack(aBoolean);
                }
            }.execute(bookInfo);
        } else {
            // Moves the existing entry to the front of the stored list before persisting it;
            // callBack gets true at once, on the calling thread.
            mDataManager.loadAllBooks().remove(bookInfo);
            mDataManager.loadAllBooks().add(0, bookInfo);
            mDataManager.persistBookInfo(bookInfo);
            if (callBack != null)
                callBack.doCallBack(true);
        }
    }

    @Override
    public UserInfo userLogin(String wxCode) throws Exception {
        UserInfo userInfo = getLocalUser();
        // Binding needs a user object, so an anonymous one is created when none is stored.
        userInfo = checkLoadUser(userInfo);
        userInfo = UserInfoApi.bindUser(userInfo, wxCode, mDeviceId);
        // A null result means binding failed; commitDeviceSession can still return null, and
        // observers are notified either way.
        if (userInfo != null) {
            userInfo = commitDeviceSession(userInfo);
            notifyUserChanged("userLogin");
        }
        return userInfo;
    }

    @Override
    public UserInfo checkMultiDeviceLogin(String token, String code) throws Exception {
        UserInfo user = MultiDeviceApi.checkDeviceHasLogged(token, code, mDeviceId);
        // No user, or a user that is not logged in, means the check failed, and null is returned
        // without notifying observers.
        if (user == null || !user.isLogged()) {
            return null;
        } else {
            user = commitDeviceSession(user);
            notifyUserChanged("multiDeviceLogin");
        }
        return user;
    }

    /**
     * 注册当前设备信息
     *
     * @param userInfo 当前用户
     */
    public UserInfo commitDeviceSession(UserInfo userInfo) throws Exception {
        DeviceSession session = new DeviceSession();
        String deviceName = BookApplication.getInstance().getPhoneName();
        String deviceType = BookApplication.getInstance().isPhone() ? "phone" : "pad";
        session.setDeviceName(deviceName);
        session.setDeviceType(deviceType);
        session.setSessionId(userInfo.getSessionId());
        // The user is saved only if the server accepts the session; otherwise null tells callers
        // it was rejected.
        if (MultiDeviceApi.commitDeviceSession(userInfo, session)) {
            saveUserInfo(userInfo);
        } else {
            userInfo = null;
        }
        return userInfo;
    }

    @Override
    public boolean userLogout() throws Exception {
        UserInfo userInfo = getLocalUser();
        // Local data is cleared only when a stored user exists and the server confirms the logout;
        // otherwise the method returns false and nothing changes.
        if (userInfo != null && UserInfoApi.userLogout(userInfo)) {
            clearAllData();
            mDataManager.clearAllBgMusic();
            notifyUserChanged("userLogout");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void registerOnUserChanged(UpdateObserver<String, UserInfo> updateObserver) {
        if (mObservable == null) mObservable = new UpdateObservable<>();
        mObservable.registerObserver(updateObserver);
    }

    @Override
    public void unRegisterOnUserChanged(UpdateObserver<String, UserInfo> updateObserver) {
        if (mObservable != null) {
            mObservable.unregisterObserver(updateObserver);
        }
    }

    @Override
    public void notifyUserChanged(final String key) {
        // Posted to the application handler so observers run there; mUser is read when the
        // runnable runs, not when this method is called.
        if (mObservable != null)
            BookApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mObservable.notifyChanged(key, mUser);
                }
            });
    }
}
