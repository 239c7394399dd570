/*
 * Lets the user confirm a login for another device identified by a scanned code. The code and
 * device name come from the fragment arguments in onCreate, and the name is shown once views
 * exist. Confirming runs MultiDeviceApi.bindCodeLogin on a background thread behind a progress
 * dialog. A true result notifies the callback and pops the back stack, and a false result shows an
 * invalid-code dialog. An exception goes to filterException with a back-out action instead.
 */
package com.normeto.playbook.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.MultiDeviceApi;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.DialogManager;

public class ScanAgreeLoginFragment extends BaseFragment {

    /**
     * Read from the "code" argument and sent to bindCodeLogin for the current local user.
     */
    private String mCode;
    private String mDeviceName;
    private ScanAgreeLoginCallback mCallBack;

    @InjectView(R.id.device_name)
    TextView mNameView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is optional, and every use of mCallBack checks it for null.
        if (getActivity() instanceof ScanAgreeLoginCallback) {
            mCallBack = (ScanAgreeLoginCallback) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here; a missing key simply leaves mCode or mDeviceName
        // null.
        Bundle bundle = getArguments();
        mCode = bundle.getString("code");
        mDeviceName = bundle.getString("device_name");
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.agree_login_layout, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        mNameView.setText(mDeviceName);
    }

    @OnClick(R.id.login)
    public void onAgreeLogin() {
        ((BaseActivity) getActivity()).showProgressDialog();

        // execute passes mCode as params, but doInBackground reads the field mCode directly.
        new AsyncTask<String, Exception, Boolean>() {
            // Separates a thrown exception from a plain false result. It is written on the worker
            // thread and read in onPostExecute after the task ends.
            boolean error;

            @Override
            protected Boolean doInBackground(String[] params) {
                error = false;
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                try {
                    boolean result = MultiDeviceApi.bindCodeLogin(userInfo, mCode);
                    // Only a true result yields true, so both false and an exception fall through
                    // to return false.
                    if (result) return true;
                } catch (Exception e) {
                    logger.error("error = ", e);
                    error = true;
                    // publishProgress moves the exception to the main thread, where
                    // onProgressUpdate handles it with UI access.
                    publishProgress(e);
                }
                return false;
            }


            @Override
            protected void onProgressUpdate(Exception... values) {
                filterException(values[0], new Runnable() {
                    @Override
                    public void run() {
                        onBackClick();
                    }
                });
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A fragment detached meanwhile (its activity recreated or gone) has no screen to update.
                if (!isAdded()) {
                    return;
                }
                ((BaseActivity) getActivity()).dismissProgressDialog();
                // After an exception, error is true and result is false, so only the progress
                // dialog is dismissed here. The backing out was already arranged in
                // onProgressUpdate.
                if (!error) {
                    if (result) {
                        if(mCallBack!=null){
                            mCallBack.onScanAgreeLogged();
                        }
                        // The callback is notified before this fragment leaves the back stack.
                        getFragmentManager().popBackStack();
                    } else {
                        // A false result without an exception means the code was not accepted; the
                        // back stack is popped only when the user confirms the dialog.
                        DialogManager.showOkDialog(getContext(), "无效的二维码", getString(R.string.login_qr_code_unknown), R.string.dialog_ok, new Runnable() {
                            @Override
                            public void run() {
                                getFragmentManager().popBackStack();
                            }
                        });
                    }
                }
            }
        }.execute(mCode);

    }


    @OnClick({R.id.back, R.id.cancel})
    public void onBackClick() {
        // Cancellation is reported before the activity handles back, so the host hears of it even
        // if the back press finishes it.
        if(mCallBack!=null){
            mCallBack.onScanLoginCancel();
        }
        getActivity().onBackPressed();
    }

    public interface ScanAgreeLoginCallback {
        void onScanAgreeLogged();
        void onScanLoginCancel();
    }
}
