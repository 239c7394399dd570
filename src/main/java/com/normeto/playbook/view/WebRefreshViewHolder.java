/*
 * Supplies the header for a BGARefreshLayout pull-to-refresh. It inflates the header layout once,
 * then changes the status text, book image and frame animation as the base class reports each
 * state. getRefreshHeaderView must run before any state callback, because it looks up the views
 * those callbacks use. onEndRefreshing sets isBeginToRefresh again, so the first handleScale of
 * the next pull restores the status text.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshViewHolder;

import com.normeto.playbook.R;

public class WebRefreshViewHolder extends BGARefreshViewHolder {

    /**
     * Taken from the loading ImageView, and running only between changeToRefreshing and the next
     * pull-down or end of refresh.
     */
    private AnimationDrawable mLoadingDrawable;

    private ImageView mHeaderLoading;
    private TextView mHeaderStatusTv;
    private ImageView mHeaderEmoJi;

    /**
     * Status text shown whenever the header is fetched, on the first scale of a pull, and in the
     * pull-down state.
     */
    private String mPullDownRefreshText = "\u4e0b\u62c9\u5237\u65b0";

    public WebRefreshViewHolder(Context context, boolean isLoadingMoreEnabled) {
        super(context, isLoadingMoreEnabled);
    }

    /**
     * True until the first handleScale after a refresh ends.
     */
    private boolean isBeginToRefresh = true;

    @Override
    public View getRefreshHeaderView() {
        if (mRefreshHeaderView == null) {
            mRefreshHeaderView = View.inflate(mContext, R.layout.web_refresh_header, null);
            mRefreshHeaderView.setBackgroundColor(Color.TRANSPARENT);
            // A value of -1 means no resource is set. The drawable resource is applied after the
            // color, so the drawable wins when both are given.
            if (mRefreshViewBackgroundColorRes != -1) {
                mRefreshHeaderView.setBackgroundResource(mRefreshViewBackgroundColorRes);
            }
            if (mRefreshViewBackgroundDrawableRes != -1) {
                mRefreshHeaderView.setBackgroundResource(mRefreshViewBackgroundDrawableRes);
            }
            mHeaderStatusTv = (TextView) mRefreshHeaderView.findViewById(R.id.refresh_header_status);
            mHeaderEmoJi = (ImageView) mRefreshHeaderView.findViewById(R.id.refresh_header_arrow);
            mHeaderLoading = (ImageView) mRefreshHeaderView.findViewById(R.id.refresh_header_loading);
            // The loading image's drawable must be an AnimationDrawable, or this cast throws
            // ClassCastException.
            mLoadingDrawable = (AnimationDrawable) mHeaderLoading.getDrawable();
        }
        // Runs on every call, not just the first, so each fetch resets the status text.
        mHeaderStatusTv.setVisibility(View.VISIBLE);
        mHeaderStatusTv.setText(mPullDownRefreshText);
        return mRefreshHeaderView;
    }

    @Override
    public void handleScale(float scale, int moveYDistance) {
        if (isBeginToRefresh) {
            isBeginToRefresh = false;
            mHeaderStatusTv.setVisibility(View.VISIBLE);
            mHeaderStatusTv.setText(mPullDownRefreshText);
        }
    }

    @Override
    public void changeToIdle() {
    }

    @Override
    public void changeToPullDown() {
        mHeaderStatusTv.setVisibility(View.VISIBLE);
        mHeaderStatusTv.setText(mPullDownRefreshText);
        mHeaderLoading.setVisibility(View.GONE);
        mLoadingDrawable.stop();
        mHeaderEmoJi.setVisibility(View.VISIBLE);
        mHeaderEmoJi.setImageResource(R.drawable.img_refresh_book_1);
    }

    @Override
    public void changeToReleaseRefresh() {
        mHeaderStatusTv.setVisibility(View.VISIBLE);
        // Text shown in the release state, replacing the pull-down text.
        mHeaderStatusTv.setText("松开试试");
        mHeaderEmoJi.setVisibility(View.VISIBLE);
        mHeaderEmoJi.setImageResource(R.drawable.img_refresh_book_2);
    }

    @Override
    public void changeToRefreshing() {
        mHeaderStatusTv.setVisibility(View.GONE);
        // The book image stays visible beside the loader, and onEndRefreshing leaves it showing
        // this resource.
        mHeaderEmoJi.setImageResource(R.drawable.img_refresh_book_3);
        mHeaderLoading.setVisibility(View.VISIBLE);
        mLoadingDrawable.start();
    }

    @Override
    public void onEndRefreshing() {
        // Re-arms the one-time text reset in handleScale for the next pull.
        isBeginToRefresh = true;
        mHeaderStatusTv.setVisibility(View.GONE);
        mHeaderLoading.setVisibility(View.GONE);
        mLoadingDrawable.stop();
    }

}
