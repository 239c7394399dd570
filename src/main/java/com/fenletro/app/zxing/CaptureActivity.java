/*
 * Runs the barcode scanning screen. onCreate reads the intent extras to choose a mode: batch ISBN
 * scanning, code-only scanning, or normal scanning with book and record tabs. It also asks for
 * camera permission. onResume and the permission callback call initSurface, which opens the camera
 * at once or waits for surfaceCreated. Once the camera is open, a CaptureActivityHandler drives
 * decoding and calls back handleDecode, which stops the preview and passes the Result to the
 * handler for the current mode or returns it to the caller. restartScan resumes scanning and runs
 * whenever a fragment is popped, while onPause discards the handler and closes the camera driver,
 * so every resume rebuilds them.
 */
package com.fenletro.app.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.normeto.playbook.BookApplication;
import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.scan.BatchScanHandle;
import com.normeto.playbook.scan.ScanResultHandle;
import com.normeto.playbook.ui.fragment.SelectBookFragment;
import com.normeto.playbook.util.DialogManager;
import com.fenletro.app.zxing.camera.CameraManager;
import com.fenletro.app.zxing.decoding.CaptureActivityHandler;
import com.fenletro.app.zxing.decoding.InactivityTimer;
import com.fenletro.app.zxing.view.ScannerView;

import java.util.Vector;

/**
 * This activity opens the camera and does the actual scanning. It draws a
 * viewfinder to help the user place the barcode correctly.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback,
        ActivityCompat.OnRequestPermissionsResultCallback,
        SelectBookFragment.OnSelectedCallBack,
        FragmentManager.OnBackStackChangedListener {

    /**
     * 扫描类型:扫描条形码
     */
    public static final int SCAN_ISBN = 0;

    /**
     * 扫描类型:扫描二维码
     */
    public static final int SCAN_QR_CODE = 1;

    /**
     * 扫描类型:扫描二维码&条形码
     */
    public static final int SCAN_ALL = 2;


    /**
     * 扫描结果字段
     */
    public static final String SCAN_RESULT = "scan_result";

    /**
     * 扫描类型字段
     */
    public static final String SCAN_TYPE = "scan_type";

    /**
     * 扫描结果提示信息1
     */
    public static final String SCAN_TIP1 = "scan_tip1";

    /**
     * 扫描结果提示信息2
     */
    public static final String SCAN_TIP2 = "scan_tip2";

    /**
     * 扫描批次图书
     */
    public static final String SCAN_BATCH = "scan_batch";

    /**
     * 是否扫描的提交故事
     */
    public static final String SCAN_FOR_RECORD = "scan_for_record";

    /**
     * 是否只扫描催眠条码
     */
    public static final String SCAN_FOR_CODE_ONLY = "scan_for_hypnosis";


    private SurfaceView mSurfaceView;
    private InactivityTimer inactivityTimer;

    /**
     * True between surfaceCreated and surfaceDestroyed; initSurface uses it to decide whether the
     * camera can be opened now or must wait for the surface callback.
     */
    private boolean hasSurface;

    /**
     * Stays null in SCAN_ALL mode, because initSurface only assigns it for the other two scan
     * types; it is passed unchanged to the CaptureActivityHandler constructor.
     */
    private Vector<BarcodeFormat> decodeFormats;

    /**
     * initSurface always resets this to null before a handler is built.
     */
    private String characterSet;

    /**
     * Created in initCamera and set back to null in onPause, so null means no decode loop is
     * running; restartScan checks for this and callers of getHandler must too.
     */
    private CaptureActivityHandler handler;

    private ScannerView mScannerView;

    /**
     * 扫描类型
     */
    private int mScanType;

    /**
     * 扫描结果处理者
     */
    private ScanResultHandle mResultHandle;

    /**
     * 是否批量扫描
     */
    private boolean isBatchScan;

    /**
     * 是否为扫描的故事录制
     */
    private boolean isScanForRecord;

    /**
     * 是否为只是扫描催眠条码
     */
    private boolean isScanForHypnosis;

    /**
     * 批量扫描处理者
     */
    private BatchScanHandle mBatchScanHandle;

    /**
     * 批量扫描按钮
     */
    private TextView mBatchBtn;

    /**
     * 扫描图书底部tab
     */
    private View mScanForBook;

    /**
     * 扫描录制底部tab
     */
    private View mScanForRecord;

    /**
     * 扫描提示2的textView
     */
    private TextView mScanTip2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as the camera preview is on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_capture);
        // Must run before any CameraManager.get() call, which happens later in initCamera,
        // onPause, restartScan and stopScan.
        CameraManager.init(getApplication());
        mScannerView = (ScannerView) findViewById(R.id.scanner_view);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mScanTip2 = (TextView) findViewById(R.id.scan_tip2);
        mBatchBtn = (TextView) findViewById(R.id.batch_result);
        isBatchScan = getIntent().getBooleanExtra(SCAN_BATCH, false);
        isScanForHypnosis = getIntent().getBooleanExtra(SCAN_FOR_CODE_ONLY, false);
        // Without a SCAN_TYPE extra both barcodes and QR codes are accepted.
        mScanType = getIntent().getIntExtra(SCAN_TYPE, SCAN_ALL);
        // Batch mode forces SCAN_ISBN whatever SCAN_TYPE was passed, shows the counter button
        // starting at zero, and hides the bottom tabs, as code-only mode also does.
        if (isBatchScan) {
            mScanType = SCAN_ISBN;
            mBatchBtn.setVisibility(View.VISIBLE);
            updateScanBatchResult(0);
            findViewById(R.id.scan_tab_layout).setVisibility(View.GONE);
        } else if (isScanForHypnosis) {
            mBatchBtn.setVisibility(View.GONE);
            findViewById(R.id.scan_tab_layout).setVisibility(View.GONE);
        } else {
            mBatchBtn.setVisibility(View.GONE);
            initBottomTab();
        }
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);

        // Request code 42 is matched in onRequestPermissionsResult, which calls initSurface again
        // once the camera is granted; until then, a camera open attempt made by onResume fails
        // inside initCamera's try block and is only logged.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA},
                    42);
        }

        // Lets onBackStackChanged restart scanning when a fragment shown over the preview is
        // popped; the listener is removed again in onDestroy.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        mSurfaceView = (SurfaceView) findViewById(R.id.preview_view);
    }

    /**
     * Back stack entry count seen at the previous change, compared in onBackStackChanged to spot
     * pops.
     */
    private int backStackSize;

    @Override
    protected void onResume() {
        super.onResume();
        // Needed on every resume, because onPause closes the camera driver and drops the handler.
        initSurface();

    }

    /**
     * 初始化扫描图书或者录制的底部tab选择
     */
    private void initBottomTab() {
        // The record flag is read only in tab mode, so in batch or code-only mode isScanForRecord
        // stays false.
        isScanForRecord = getIntent().getBooleanExtra(SCAN_FOR_RECORD, false);
        mScanForBook = findViewById(R.id.scan_book);
        mScanForRecord = findViewById(R.id.scan_record);
        mScanForBook.setSelected(!isScanForRecord);
        mScanForRecord.setSelected(isScanForRecord);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both tabs share this listener: the clicked view sets the mode, and the selected
                // states, the second tip text and the one-time tip dialog follow it.
                isScanForRecord = v == mScanForRecord;
                mScanForBook.setSelected(!isScanForRecord);
                mScanForRecord.setSelected(isScanForRecord);
                mScanTip2.setText(isScanForRecord ? "给绘本录故事" : "听绘本大王讲故事");
                showTipDialog(isScanForRecord);
            }
        };
        mScanForBook.setOnClickListener(listener);
        mScanForRecord.setOnClickListener(listener);
    }

    /**
     * 更新已扫描批次图书
     */
    public void updateScanBatchResult(int result) {
        // The counter is only clickable once at least one book has been scanned; for example, a
        // result of 0 disables it while its label still shows 0.
        mBatchBtn.setEnabled(result > 0);
        mBatchBtn.setText(getString(R.string.scan_batch_btn_f, result));
    }

    /**
     * The click action for the batch counter is supplied from outside instead of being fixed here.
     */
    public void setOnScanBatchClicked(View.OnClickListener listener) {
        mBatchBtn.setOnClickListener(listener);
    }

    /**
     * 初始化扫描
     */
    private void initSurface() {
        SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
        }
        // Formats are set after the callback is installed; this still works because surfaceCreated
        // posts initCamera to run later. For example, SCAN_ISBN yields a one-element vector
        // holding only EAN_13, and SCAN_QR_CODE one holding only QR_CODE.
        if (mScanType != SCAN_ALL) {
            Vector<BarcodeFormat> formats = new Vector<>(1);
            if (mScanType == SCAN_ISBN) {
                formats.add(BarcodeFormat.EAN_13);
            } else if (mScanType == SCAN_QR_CODE) {
                formats.add(BarcodeFormat.QR_CODE);
            }
            decodeFormats = formats;
        }
        characterSet = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Decoding is stopped synchronously before the driver closes, and nulling the handler
        // makes initCamera build a new one on the next resume.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        // Both result handlers are created lazily in handleDecode, so either may still be null
        // here.
        inactivityTimer.shutdown();
        if (mResultHandle != null) {
            mResultHandle.destroy();
        }
        if (mBatchScanHandle != null) {
            mBatchScanHandle.destroy();
        }
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    /**
     * Stops the preview first so no further frames are decoded while the result is handled. The
     * code-only flag is checked before batch mode. The batch and normal handlers are created on
     * first use and reused for later scans, and the normal one also receives the current scan
     * type.
     */
    public void handleDecode(Result result, Bitmap barcode) {
        stopScan();
        inactivityTimer.onActivity();
        if (isScanForHypnosis) {
            onScanForHypnosis(result.getText());
        } else if (isBatchScan) {
            if (mBatchScanHandle == null) {
                mBatchScanHandle = new BatchScanHandle(this);
            }
            mBatchScanHandle.doResult(result);
        } else {
            if (mResultHandle == null) {
                mResultHandle = new ScanResultHandle(this);
            }
            mResultHandle.doResult(result, mScanType);
        }
    }

    /**
     * 重新开始
     */
    public void restartScan() {
        // Restarts the camera preview, then tells the handler to resume decoding through the
        // restart_preview message.
        CameraManager.get().startPreview();
        // Without a handler (camera not opened, or paused) initCamera starts the decoding when the camera opens.
        if (handler != null) {
            handler.sendEmptyMessage(R.id.restart_preview);
        }
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        // Only the preview stops; the driver stays open, so restartScan can resume without
        // reopening the camera.
        CameraManager.get().stopPreview();
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        // The scanner view's visible window frame supplies the size passed to openDriver; if
        // opening fails, the error is logged and no handler is created, so no decoding starts.
        try {
            Rect rect = new Rect();
            mScannerView.getWindowVisibleDisplayFrame(rect);
            CameraManager.get().openDriver(surfaceHolder, rect.width(), rect.height());
        } catch (Exception e) {
            logger.error("initCamera = ", e);
            return;
        }
        // An existing handler is kept, so calling this again without an onPause in between does
        // not start a second decode loop.
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }

        // The background is cleared on a later UI pass so the live preview can show through.
        mSurfaceView.post(new Runnable() {
            @Override
            public void run() {
                //清除背景
                mSurfaceView.setBackgroundResource(0);
            }
        });

        // The tip follows the current tab; in batch and code-only modes isScanForRecord is false,
        // so the scan tip is the one offered.
        showTipDialog(isScanForRecord);
    }

    private void showTipDialog(boolean isForRecord) {
        // Nothing is shown while another dialog is up. Each of the two tips keeps appearing at
        // camera start until the user presses its button, which stores that tip's own preference
        // flag.
        if (!DialogManager.isDialogShowing()) {
            // getPreferences returns preferences private to this activity, so these flags are not
            // seen by other screens.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (!isForRecord && !preferences.getBoolean("isShowedTipDialog", false)) {
                DialogManager.showOkDialog(this, "扫码听故事",
                        "孩子还不会输入文字？\n没关系！绘本大王扫一扫绘本条型码，就可以将5000+纸质绘本按页读出来啦。",
                        "好的", new Runnable() {
                            @Override
                            public void run() {
                                getPreferences(MODE_PRIVATE).edit().putBoolean("isShowedTipDialog", true).apply();
                            }
                        });
            } else if (isForRecord && !preferences.getBoolean("isShowedRecordTipDialog", false)) {
                DialogManager.showOkDialog(this, "扫码录故事",
                        "扫书籍条码，快捷录制自己讲的绘本故事，让自己的声音陪伴孩子的阅读时光！",
                        "好的", new Runnable() {
                            @Override
                            public void run() {
                                getPreferences(MODE_PRIVATE).edit().putBoolean("isShowedRecordTipDialog", true).apply();
                            }
                        });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 42:
                // An empty results array counts as a denial, so only an explicit grant reopens the
                // camera.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initSurface();
                } else {
                    // The first action opens this app's system details settings so the camera can
                    // be granted there; the second returns RESULT_CANCELED and closes the scanner.
                    DialogManager.showRequestPermissionDialog(CaptureActivity.this,
                            Manifest.permission.CAMERA, new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    CaptureActivity.this.setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            });
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag keeps the camera from being opened twice for one surface, and posting defers
        // initCamera until this callback has returned.
        if (!hasSurface) {
            hasSurface = true;
            mSurfaceView.post(new Runnable() {
                @Override
                public void run() {
                    initCamera(mSurfaceView.getHolder());
                }
            });

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is reset here; the camera itself is closed in onPause.
        hasSurface = false;

    }

    public ScannerView getScannerView() {
        return mScannerView;
    }

    /**
     * Returns null while paused or before the camera has opened.
     */
    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        mScannerView.drawScanner();
    }

    @Override
    public void onBackStackChanged() {
        // For example, going from 1 entry to 0 means a fragment was popped, so scanning restarts;
        // a push from 0 to 1 only records the new count.
        int backStack = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackSize > backStack) {
            restartScan();
        }
        backStackSize = backStack;
    }

    @Override
    protected void doFinishAnimate() {
        overridePendingTransition(R.anim.fade_in, R.anim.push_bottom_out);
    }

    @Override
    public void onSelectedBook(BookInfo bookInfo) {
        // The chosen book is stored on the application instance rather than in the result, so the
        // caller gets only the scan type and the record flag.
        BookApplication.getInstance().setCurrBook(bookInfo);
        Intent intent = new Intent();
        intent.putExtra(SCAN_TYPE, SCAN_ISBN);
        intent.putExtra(SCAN_FOR_RECORD, isScanForRecord);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Code-only mode returns the raw decoded text under the SCAN_FOR_CODE_ONLY key and finishes
     * without any further handling.
     */
    private void onScanForHypnosis(String code) {
        Intent intent = new Intent();
        intent.putExtra(SCAN_FOR_CODE_ONLY, code);
        setResult(RESULT_OK, intent);
        finish();
    }

    public boolean isScanForRecord() {
        return isScanForRecord;
    }
}
