/*
 * Lets the user choose a store logo from the gallery, crop it to a square, show it and upload it.
 * changeLogo opens the picker. onActivityResult sends the chosen image to the system crop
 * activity, which writes the file. If launching the crop activity throws, cropImage scales and
 * squares the image itself. Both routes write into one temp file, then uploadLogo runs an
 * UploadTask. The task gets a key from requestUploadUrl, uploads the file, asks getImageUrl for
 * the stored URL, and renames the temp file to that URL's local path. Subclasses change only those
 * two hooks.
 */
package com.normeto.playbook.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.api.BookStoreApi;
import com.normeto.playbook.api.DownloadFile;
import com.normeto.playbook.api.IFile;
import com.normeto.playbook.api.UploadTask;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.model.UserInfo;
import com.normeto.playbook.util.DialogManager;
import com.normeto.playbook.util.ViewUtil;
import com.normeto.playbook.view.StrokeImageView;
import com.normeto.playbook.view.ViewStubCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StoreLogoSettingFragment extends BaseFragment {
    /**
     * Argument key for the header text. If it is absent, the layout's own title stays.
     */
    public static final String TITLE = "TITLE";
    /**
     * Request codes tell the picker result apart from the crop result in onActivityResult.
     */
    private static final int REQ_CODE_PICK_IMAGE = 3;// 调用相册的请求码
    /**
     * Side length in pixels for both the system crop output and the in-app fallback. For example,
     * a 4000x3000 photo ends up 900x900.
     */
    private static final int OUT_SIZE = 900;
    private static final int RESULT_CROP = 4;// 裁剪的返回码
    /**
     * One fixed temp file under the cache path. Every pick overwrites it, and it is the crop
     * output, the upload source, and what gets renamed afterwards.
     */
    private File mLogoFile;
    @InjectView(R.id.store_logo)
    ImageView mStoreLogo;
    @InjectView(R.id.title)
    TextView mTitle;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        String cachePath = BookApplication.getInstance().getSDCardManager().getCachePath();
        // Built in onAttach so the file exists before any click or result can use it.
        mLogoFile = new File(cachePath, "temp_image");
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.store_logo_setting_layout, container, false);
        ViewStubCompat viewStubCompat = (ViewStubCompat) view.findViewById(R.id.store_logo);
        StrokeImageView strokeImageView = new StrokeImageView(getContext(), null);
        viewStubCompat.inflate(strokeImageView);
        return view;
    }

    @Override
    protected void onViewCreated(View view) {
        UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
        ViewUtil.loadImage(getContext(), userInfo.getBookStoreLogo()).into(mStoreLogo);
        String title = null;
        if (getArguments() != null) {
            title = getArguments().getString(TITLE);
        }
        if (title != null) {
            mTitle.setText(title);
        }
    }

    @OnClick(R.id.select_logo)
    public void changeLogo() {
        // The start animation is turned off only for launching the gallery picker, then turned
        // back on for later launches.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((BaseActivity) getActivity()).setIsNeedStartAnimate(false);
        startActivityForResult(photoPickerIntent, REQ_CODE_PICK_IMAGE);// 启动相册
        ((BaseActivity) getActivity()).setIsNeedStartAnimate(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and the current logo stays.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_CROP) {
                // The file URI never changes between picks, and ImageView skips reloading an equal
                // URI, so it is cleared first to force reading the new file.
                mStoreLogo.setImageURI(null);// 清除缓存
                mStoreLogo.setImageURI(Uri.fromFile(mLogoFile));
                uploadLogo();
            } else if (requestCode == REQ_CODE_PICK_IMAGE) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    // If no app handles the crop intent, or the launch throws anything else, the
                    // image is squared in-app instead.
                    try {
                        performCrop(selectedImage);
                    } catch (Exception e) {
                        cropImage(selectedImage);
                    }
                }
            }
        }
    }

    /**
     * Scales the picked image to OUT_SIZE, crops it to a square and frees the intermediate bitmap.
     * It shows the result, writes it as JPEG at quality 70 into the temp file and uploads it. An
     * IOException is only logged, and then no upload happens.
     */
    private void cropImage(Uri selectedImage) {
        try {
            Bitmap bitmap = ViewUtil.getScaleBitmap(getContext().getContentResolver().openInputStream(selectedImage), OUT_SIZE);
            if (bitmap != null) {
                Bitmap squareBitmap = ViewUtil.getSquareBitmap(bitmap, OUT_SIZE);
                bitmap.recycle();
                mStoreLogo.setImageBitmap(squareBitmap);
                FileOutputStream outputStream = new FileOutputStream(mLogoFile);
                squareBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                outputStream.close();
                uploadLogo();
            }
        } catch (IOException e) {
            logger.error("error = ", e);
        }
    }

    /**
     * Asks the system crop activity for a 1:1, 900x900 JPEG written straight into the temp file.
     * The result returns no bitmap, so onActivityResult reads the file.
     */
    private void performCrop(Uri picUri) throws ActivityNotFoundException {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        //设置数据路径和类型
        cropIntent.setDataAndType(picUri, "image/*");
        //设置进行裁剪
        cropIntent.putExtra("crop", true);
        // 设置裁剪框长宽比
        cropIntent.putExtra("aspectX", 1);//宽
        cropIntent.putExtra("aspectY", 1);//高
        cropIntent.putExtra("output", Uri.fromFile(mLogoFile));//新建一个文件
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // 设置裁剪后输出图片尺寸
        cropIntent.putExtra("outputX", OUT_SIZE);//宽
        cropIntent.putExtra("outputY", OUT_SIZE);//高
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("scaleUpIfNeeded", true);
        cropIntent.putExtra("return-data", false);//设置不将数据保存在Bitmap中返回
        startActivityForResult(cropIntent, RESULT_CROP);//启动裁剪程序
    }

    /**
     * Success tells the user manager the user changed with the tag upload_image. Failure shows a
     * network error dialog with no follow-up action.
     */
    public void uploadLogo() {
        UploadTask.UploadResultCallBack uploadCallBack = new UploadTask.UploadResultCallBack() {
            @Override
            public void onUploading(long total, long current) {

            }

            @Override
            public void onSuccess() {
                // 图片上传成功后再更新用户信息
                BookApplication.getInstance().getUserManager().notifyUserChanged("upload_image");
            }

            @Override
            public void onFailure(String message) {
                DialogManager.showNetWorkErrorDialog(getContext(), null);
            }
        };
        new UploadTask(uploadCallBack) {
            @Override
            protected String doInBackground(IFile... params) {
                // Reads the local user inside the task, so the hooks get the user as it is when
                // the upload runs.
                UserInfo userInfo = BookApplication.getInstance().getUserManager().getLocalUser();
                String errorMessage = null;
                try {
                    // The order is fixed: the key first, then the upload with it, then the URL
                    // lookup only if the upload returned no error message.
                    String key = requestUploadUrl(userInfo);
                    // A null return from the base upload means success; any string is the error
                    // message.
                    errorMessage = super.doInBackground(new DownloadFile(mLogoFile.getAbsolutePath(), key));
                    if (errorMessage == null) {
                        String localUrl = getImageUrl(userInfo);
                        if (localUrl != null) {
                            // Moves the uploaded temp file to the local path the SD card manager
                            // gives for the new URL, so the next pick starts from a fresh temp
                            // file.
                            String localImagePath = BookApplication.getInstance().getSDCardManager().getLocalImagePath(localUrl);
                            mLogoFile.renameTo(new File(localImagePath));
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the hooks or the upload becomes the returned error message
                    // instead of escaping the task.
                    errorMessage = e.getMessage();
                }
                return errorMessage;
            }
        }.execute();
    }

    /**
     * Exposed so subclasses can read the image file, for example to hash it for an upload key.
     */
    public File getLogoFile() {
        return mLogoFile;
    }

    /**
     * Default hook: gets the store logo upload key for this user from BookStoreApi.
     */
    protected String requestUploadUrl(UserInfo userInfo) throws Exception {
        return BookStoreApi.requestStoreLogo(userInfo);
    }

    /**
     * Default hook: gets the updated logo URL and also stores it on the given user object, which
     * is the live local user.
     */
    protected String getImageUrl(UserInfo userInfo) throws Exception {
        String logoUrl = BookStoreApi.updateStoreLogo(userInfo);
        userInfo.setBookStoreLogo(logoUrl);
        return logoUrl;
    }

    /**
     * Pops this fragment off the back stack. Any upload already running keeps going.
     */
    @OnClick(R.id.back)
    public void onClickedBack() {
        getFragmentManager().popBackStack();
    }
}
