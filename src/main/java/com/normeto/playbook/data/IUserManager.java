/*
 * Declares user account operations: local and anonymous users, login and logout, profile and book
 * loading, and change notification to registered observers. Methods that declare Exception report
 * failure by throwing. The variants that take callbacks declare no checked exceptions and receive
 * separate result and Exception callbacks.
 */
package com.normeto.playbook.data;

import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.UpdateObserver;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.CallBack;

import java.util.List;

public interface IUserManager {

    UserInfo getLocalUser();

    void loadAnonymousUser(CallBack<UserInfo> loginCallBack);

    boolean isUserLogged();

    UserInfo userLogin(String wxCode) throws Exception;

    boolean userLogout() throws Exception;

    void saveUserInfo(UserInfo userInfo);

    void clearAllData();

    UserInfo updateUserInfoSync() throws Exception;

    List<BookInfo> loadUserBooksSync() throws Exception;

    boolean isUserExistence();

    UserInfo checkMultiDeviceLogin(String token, String code) throws Exception;

    List<BookInfo> getCacheBooks();

    /**
     * Both returns a list and takes callbacks; errors are meant for exceptionCallBack, since no
     * checked exception is declared.
     */
    List<BookInfo> loadUserBooks(CallBack<List<BookInfo>> callBack, CallBack<Exception> exceptionCallBack);

    List<BookInfo> loadRecommendedBooks(CallBack<List<BookInfo>> callBack, CallBack<Exception> exceptionCallBack);

    void updateUserProfile(CallBack<UserInfo> callBack, CallBack<Exception> exceptionCallBack);

    /**
     * 添加绘本
     */
    void addBook(BookInfo bookInfo, CallBack<Boolean> callBack);

    
    //通知用户内容改变
    void notifyUserChanged(String key);
    
    /**
     * Pair each registration with unRegisterOnUserChanged on the same observer instance.
     */
    void registerOnUserChanged(UpdateObserver<String,UserInfo> onUserChangedUpdateObserver);
    
    void unRegisterOnUserChanged(UpdateObserver<String,UserInfo> onUserChangedUpdateObserver);
    
}
