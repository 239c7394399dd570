/*
 * Contract shared by base activities and fragments for progress dialogs and exception handling.
 */
package com.normeto.playbook.base;

public interface IProgressDialog {

    void showProgressDialog();

    void dismissProgressDialog();

    boolean isProgressShowing();

    boolean filterException(Exception exception);

    void filterException(Exception exception, Runnable onAlertOk);

}
