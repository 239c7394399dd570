/*
 * A modal dialog that confirms a book purchase and offers two payment buttons. getInstance stores
 * title, purchase type and fee in the arguments, and onInitData reads them back into the bound
 * text views. Each payment click dismisses the dialog and hands the purchase type to the host
 * activity through PurchaseDialogCallBack, which onAttach takes from the activity.
 */
package com.normeto.playbook.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseDialogFragment;

public class PurchaseDialogFragment extends BaseDialogFragment {

    @InjectView(R.id.pay_money) TextView mPayMoney;
    @InjectView(R.id.book_name) TextView mBookName;
    @InjectView(R.id.purchase_type) TextView mPurchaseType;
    @InjectView(R.id.purchase_tip) TextView mPurchaseTip;

    private PurchaseDialogCallBack mCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the hosting activity does not implement
        // PurchaseDialogCallBack, so the dialog can only be shown from such an activity.
        mCallBack = (PurchaseDialogCallBack) getActivity();
    }

    public static PurchaseDialogFragment getInstance(String bookName, int purchaseType, int fee) {
        PurchaseDialogFragment purchaseDialogFragment = new PurchaseDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("bookName", bookName);
        bundle.putInt("purchaseType", purchaseType);
        // The fee arrives in hundredths and is stored as whole units, e.g. 1990 becomes 19.9f,
        // which onInitData prints with "%.2f" as "￥ 19.90".
        bundle.putFloat("fee", fee / 100f);

        purchaseDialogFragment.setArguments(bundle);

        return purchaseDialogFragment;
    }

    @NonNull @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.makingResultDialog);

        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    protected void initDialog(Dialog dialog) {

    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.play_picture_purchase_dialog_layout, container, false);
    }

    @Override
    protected void onInitData(View view) {
        super.onInitData(view);

        Bundle arguments = getArguments();

        String bookName = arguments.getString("bookName");
        mBookName.setText(String.format("书名：%s", bookName));

        // purchase type 1 buys the book outright, otherwise it is a one-day rental
        int purchaseType = arguments.getInt("purchaseType");
        mPurchaseType.setText(String.format("购买方式：%s", purchaseType == 1 ? "直接买下" : "畅读一天"));
        mPurchaseTip.setText(purchaseType == 1 ? "您可以无限畅读这本聪明书" : "您可以在接下来的24小时内畅读这本聪明书");

        mPayMoney.setText(String.format("￥ %.2f", arguments.getFloat("fee")));
    }

    @OnClick(R.id.purchase_wchat)
    public void onPurchaseWChat(){
        // The arguments stay on the fragment after dismiss, so the type read here is the same one
        // onInitData displayed.
        dismiss();
        int purchaseType = getArguments().getInt("purchaseType");
        mCallBack.onPurchaseWX(purchaseType);
    }

    @OnClick(R.id.purchase_alipay)
    public void onPurchaseAliPay(){
        dismiss();
        int purchaseType = getArguments().getInt("purchaseType");
        mCallBack.onPurchaseAliPay(purchaseType);
    }

    @OnClick(R.id.close)
    public void onCloseClicked() {
        dismiss();
    }

    /**
     * Each method receives the purchase type given to getInstance: 1 for buying outright, any
     * other value for the one-day rental.
     */
    public interface PurchaseDialogCallBack{
        void onPurchaseWX(int purchaseType);

        void onPurchaseAliPay(int purchaseType);
    }
}
