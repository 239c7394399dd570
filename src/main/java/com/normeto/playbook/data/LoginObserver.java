/*
 * Callbacks for a login result: success with the user, or a conflict with a token.
 */
package com.normeto.playbook.data;

import com.normeto.playbook.model.UserInfo;

public interface LoginObserver {
    /**
     * 登录成功
     */
    void onLoginOk(UserInfo userInfo);

    /**
     * 用户登录冲突提示
     */
    void onLoginConflict(String accessToken);
}
