/*
 * Builds and shows the app's modal dialogs: confirm-or-cancel prompts, single-button notices,
 * bottom-sheet choice lists, a text-input prompt and a few custom layouts. Each dialog-building
 * method creates a new Dialog, stores it in the single static mDialog field, wires its buttons to
 * the caller's Runnable or CallBack, and shows it. isDialogShowing and dismissDialog act on
 * whichever dialog was stored last. Most named helpers only pick string resources and forward to
 * showOkDialog or showOkCancelDialog, which resolve resource ids and then build the layout. Button
 * handlers dismiss before running their callback, while cancel listeners cover the back key and
 * outside touches.
 */
package com.normeto.playbook.util;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normeto.playbook.R;
import com.normeto.playbook.model.AudioInfo;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.ImageItem;
import com.normeto.playbook.model.OperationItem;
import com.normeto.playbook.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class DialogManager {

    /**
     * Holds only the most recently created dialog, because each builder overwrites it.
     * isDialogShowing and dismissDialog therefore see just the last one, and the click handlers
     * below also dismiss through this field rather than through a local reference.
     */
    private static Dialog mDialog;

    /**
     * True only while a stored dialog exists and is on screen. After a button handler calls
     * dismiss() the field stays set but isShowing() turns false, so this still reports false.
     */
    public static boolean isDialogShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * Dismisses the stored dialog if there is one and clears the field, so isDialogShowing returns
     * false until a new dialog is built.
     */
    public static void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    /**
     * Confirm prompt for adding a book. The title is formatted into the book_title string, and add
     * or cancel runs from the matching button. Cancel also runs when the dialog is cancelled by
     * the back key or an outside touch, as set up in showOkCancelDialog.
     */
    public static void showWhetherAddDialog(Context context, String title, Runnable add,
                                            Runnable cancel) {
        showOkCancelDialog(context, context.getString(R.string.book_title, title),
                context.getString(R.string.dialog_add_book), R.string.dialog_add,
                R.string.dialog_no_add, add, cancel);
    }

    /**
     * Uses the default network-error title; the overload below supplies the check-network message
     * and a single OK button.
     */
    public static void showNetWorkErrorDialog(Context context, Runnable ok) {
        showNetWorkErrorDialog(context, context.getString(R.string.dialog_network_error), ok);
    }

    /**
     * The same ok Runnable serves both the button and a cancel, because the int-label showOkDialog
     * passes ok twice.
     */
    public static void showNetWorkErrorDialog(Context context, String title, Runnable ok) {
        showOkDialog(context, title, context.getString(R.string.dialog_check_network),
                R.string.dialog_ok, ok);
    }

    /**
     * Bottom sheet with one row per audio of the book, followed by a cancel row. The callback gets
     * the index of the chosen audio in bookInfo.getAudios(), not the AudioInfo itself.
     */
    public static void showSoundChoiceDialog(Context context, BookInfo bookInfo, final CallBack<Integer> itemCallBack) {
        // The choiceDialog style, a full-width window and bottom gravity together make this a
        // bottom sheet.
        mDialog = new Dialog(context, R.style.choiceDialog);
        mDialog.setContentView(R.layout.audio_choice);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setGravity(Gravity.BOTTOM);

        // Rows are added in code into the audio_list container of the layout.
        ViewGroup audioList = (ViewGroup) mDialog.findViewById(R.id.audio_list);
        final ArrayList<AudioInfo> audios = bookInfo.getAudios();

        // Each audio gets one text row followed by a 1-pixel grey divider, so a divider also sits
        // above the cancel row. An empty audio list yields only the cancel row.
        for (int i = 0; i < audios.size(); i++) {
            TextView item = new TextView(context);
            // getDimension returns pixels as a float and the cast truncates, e.g. 48.75 becomes
            // 48.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.item_height));
            item.setLayoutParams(params);
            item.setGravity(Gravity.CENTER);
            item.setTextColor(0xffff553a);
            item.setTextSize(18);
            item.setBackgroundResource(R.drawable.btn_selector);
            AudioInfo audioInfo = audios.get(i);
            item.setText(audioInfo.getAnchor());
            // The list position is stored as a boxed Integer tag and read back in the click
            // handler, which is how the callback receives an index.
            item.setTag(i);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the callback runs, so a callback that opens
                    // another dialog through this class replaces mDialog after this one is gone.
                    mDialog.dismiss();
                    if (itemCallBack != null) {
                        itemCallBack.doCallBack((Integer) v.getTag());
                    }
                }
            });
            audioList.addView(item);

            View line = new View(context);
            params.height = 1;
            line.setLayoutParams(params);
            line.setBackgroundColor(0xffd5d5d5);
            audioList.addView(line);
        }

        // The cancel row only dismisses the dialog and runs no callback.
        TextView cancel = new TextView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.item_height));
        cancel.setLayoutParams(params);
        cancel.setGravity(Gravity.CENTER);
        cancel.setTextColor(0xff545454);
        cancel.setTextSize(18);
        cancel.setBackgroundResource(R.drawable.btn_selector);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        audioList.addView(cancel);

        mDialog.show();
    }

    /**
     * Bottom sheet listing OperationItems, with an optional title and a cancel button taken from
     * the layout. Each row dismisses the dialog and then hands the clicked view to that item's own
     * onClick.
     */
    public static void showBookOperationDialog(Context context, String title, final List<OperationItem> items) {
        mDialog = new Dialog(context, R.style.choiceDialog);
        mDialog.setContentView(R.layout.book_operation_dialog);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setGravity(Gravity.BOTTOM);

        ViewGroup operateList = (ViewGroup) mDialog.findViewById(R.id.operate_layout);
        // Density converts dp to pixels, e.g. density 3 turns a 48 dp row into 144 px and the 20
        // dp margin into 60 px.
        final float dip = context.getResources().getDisplayMetrics().density;
        TextView titleView = (TextView) mDialog.findViewById(R.id.title);

        // With no title, the title view is hidden and the list gets a 20 dp top margin instead.
        // The cast requires the container's layout params to be margin params.
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) operateList.getLayoutParams();
            layoutParams.topMargin = (int) (20 * dip);
        }

        // size is read once. A divider follows every row except the last, so 3 items give 3 rows
        // and 2 dividers, and an empty list leaves only the title and the cancel button.
        int size = items.size();
        for (int i = 0; i < size; i++) {
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * dip));
            final OperationItem operate = items.get(i);
            TextView item = new TextView(context);
            item.setLayoutParams(params);
            item.setGravity(Gravity.CENTER);
            item.setText(operate.getText());
            item.setTextColor(operate.getColor());
            item.setTextSize(18);
            item.setBackgroundResource(R.drawable.list_grey_selector);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    // The item performs its own action; this dialog has no shared callback.
                    operate.onClick(v);
                }
            });
            operateList.addView(item);

            if (i < size - 1) {
                View line = new View(context);
                params.height = 1;
                line.setLayoutParams(params);
                line.setBackgroundColor(0xffe8e3d2);
                operateList.addView(line);
            }
        }

        // Cancel comes from the inflated layout here, unlike showSoundChoiceDialog, which builds
        // its cancel row in code.
        View cancel = mDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    /**
     * Falls back to a generic title when the book title is null or empty; e.g. "" selects
     * making_unknown_book_title. The message still formats the raw title.
     */
    public static void showDeleteBookDialog(Context context, BookInfo bookInfo, Runnable delete, Runnable cancel) {
        String title;
        if (bookInfo.getTitle() != null && bookInfo.getTitle().length() > 0) {
            title = context.getString(R.string.book_title, bookInfo.getTitle());
        } else {
            title = context.getString(R.string.making_unknown_book_title);
        }
        showOkCancelDialog(context, title, context.getString(R.string.remove_book_f, bookInfo.getTitle()), R.string.delete, R.string.cancel, delete, cancel);
    }

    /**
     * The user's nickname becomes the dialog title.
     */
    public static void showUserLogoutDialog(Context context, UserInfo user, Runnable logout, Runnable cancel) {
        showOkCancelDialog(context, user.getNickName(), context.getString(R.string.weixin_logout_tips),
                R.string.logout, R.string.cancel, logout, cancel);
    }

    public static void showUnKnownBookDialog(Context context, Runnable ok) {
        showOkDialog(context, context.getString(R.string.scan_unknown_result_title), context.getString(R.string.scan_unknown_result),
                R.string.dialog_ok, ok);
    }

    public static void showNoExistenceDialog(Context context, Runnable ok) {
        showOkDialog(context, context.getString(R.string.scan_no_existence_title), context.getString(R.string.scan_no_existence),
                R.string.dialog_ok, ok);
    }

    public static void showNewMessageDialog(Context context, Runnable ok) {
        showOkDialog(context, context.getString(R.string.message_new_title), context.getString(R.string.message_tip),
                R.string.dialog_ok, ok);
    }

    public static void showStartMakingDialog(Context context, Runnable ok) {
        showOkDialog(context, context.getString(R.string.want_looking_dialog_title), context.getString(R.string.want_looking_dialog_tips),
                R.string.dialog_ok, ok);
    }

    /**
     * ok is passed as both ok and cancel, so pressing OK and cancelling by the back key or an
     * outside touch run the same Runnable.
     */
    public static void showOkDialog(Context context, String titleRes, String messageRes, int okRes, Runnable ok) {
        showOkDialog(context, titleRes, messageRes, context.getString(okRes), ok, ok);
    }

    /**
     * Same as the overload above, but takes a ready-made button label instead of a resource id.
     */
    public static void showOkDialog(Context context, String titleRes, String messageRes, String okRes, Runnable ok) {
        showOkDialog(context, titleRes, messageRes, okRes, ok, ok);
    }

    /**
     * Resolves the button label from its resource id, then defers to the String overload.
     */
    public static void showOkDialog(Context context, String titleRes, String messageRes, int okRes,
            final Runnable ok, final Runnable cancel) {
        showOkDialog(context, titleRes, messageRes, context.getString(okRes), ok, cancel);
    }

    /**
     * Single-button dialog in which a null title hides the title view. The button handler
     * dismisses and then runs ok, and the cancel listener runs cancel. dismiss() does not fire the
     * cancel listener, so a button press runs only ok.
     */
    public static void showOkDialog(Context context, String titleRes, String messageRes, String okRes,
            final Runnable ok, final Runnable cancel) {
        mDialog = new Dialog(context, R.style.customDialog);
        mDialog.setContentView(R.layout.message_ok_dialog);

        TextView title = (TextView) mDialog.findViewById(R.id.title);
        TextView message = (TextView) mDialog.findViewById(R.id.message);

        if (titleRes != null) {
            title.setText(titleRes);
        } else {
            title.setVisibility(View.GONE);
        }
        message.setText(messageRes);

        TextView btn = (TextView) mDialog.findViewById(R.id.dialog_positive);
        btn.setText(okRes);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (ok != null) {
                    ok.run();
                }
            }
        });
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancel != null) {
                    cancel.run();
                }
            }
        });
        mDialog.show();
    }

    /**
     * Result dialog chosen by type. Type 0 shows a literal message with the first image, 1 the
     * unknown-book text with the second image, 2 the not-listing text with the first image, and 3
     * the same as 2 plus the record-myself row. Close and a cancel both run close; the record row
     * runs recordMyself.
     */
    public static void showBookTypeDialog(Context context, int type, boolean hasPages,
                                          final Runnable close, final Runnable recordMyself) {
        mDialog = new Dialog(context, R.style.makingResultDialog);
        mDialog.setContentView(R.layout.book_type_dialog);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        ImageView image = (ImageView) mDialog.findViewById(R.id.image);
        TextView message = (TextView) mDialog.findViewById(R.id.message);
        TextView recordView = (TextView) mDialog.findViewById(R.id.record_myself_layout);
        // The row is hidden by default; only case 0 with hasPages and case 3 make it visible.
        recordView.setVisibility(View.GONE);
        switch (type) {
            // The message here is a literal string, not a resource.
            case 0:
                message.setText("这本书很特别，要请爸爸妈妈来讲");
                image.setImageResource(R.drawable.img_dialog_book1);

                if (hasPages) {
                    recordView.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                message.setText(R.string.scan_unknown_result);
                image.setImageResource(R.drawable.img_dialog_book2);
                break;
            // Case 3 has no break: it shows the record row and falls through to case 2's image and
            // message. Any other type leaves the image and message as the layout defines them and
            // keeps the record row hidden.
            case 3:
                recordView.setVisibility(View.VISIBLE);
            case 2:
                image.setImageResource(R.drawable.img_dialog_book1);
                message.setText(R.string.dialog_not_listing_book);
                break;
        }
        mDialog.findViewById(R.id.close).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        if (close != null)
                            close.run();
                    }
                });
        // The back key or an outside touch also runs close, so every exit except the record row
        // leads to close.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (close != null) {
                    close.run();
                }
            }
        });
        // The listener is set even when the row is gone; a gone view receives no clicks.
        recordView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        if (recordMyself != null)
                            recordMyself.run();
                    }
                });
        mDialog.show();
    }

    /**
     * A null title hides the title view, leaving only the message and the two buttons.
     */
    public static void showDeleteRecordDialog(Context context, Runnable delete, Runnable cancel) {
        showOkCancelDialog(context, null, context.getString(R.string.record_delete_tip), R.string.delete, R.string.cancel, delete, cancel);
    }

    public static void showRemoveMemberDialog(Context context, Runnable delete, Runnable cancel) {
        showOkCancelDialog(context, null, context.getString(R.string.store_owner_remove_member_tip), R.string.remove, R.string.cancel, delete, cancel);
    }

    public static void showRemoveDeviceDialog(Context context, Runnable delete, Runnable cancel) {
        showOkCancelDialog(context, null, context.getString(R.string.device_remove_dialog), R.string.remove, R.string.cancel, delete, cancel);
    }

    /**
     * Resolves both button labels from resource ids, then builds the dialog through the String
     * overload.
     */
    public static void showOkCancelDialog(Context context, String titleRes, String messageRes, int okRes, int cancelRes, Runnable ok, Runnable cancel) {
        showOkCancelDialog(context, titleRes, messageRes, context.getString(okRes), context.getString(cancelRes), ok, cancel);
    }

    /**
     * Two-button dialog: negative dismisses and then runs cancel, positive dismisses and then runs
     * ok. The cancel listener also runs cancel on the back key or an outside touch. Because
     * dismiss() does not fire that listener, each exit runs at most one callback.
     */
    public static void showOkCancelDialog(Context context, String titleRes, String messageRes, String okRes, String cancelRes,
            final Runnable ok, final Runnable cancel) {
        mDialog = new Dialog(context, R.style.customDialog);
        mDialog.setContentView(R.layout.dialog_layout);
        TextView tv = (TextView) mDialog.findViewById(R.id.title);
        if (titleRes != null) {
            tv.setText(titleRes);
        } else {
            tv.setVisibility(View.GONE);
        }

        TextView message = (TextView) mDialog.findViewById(R.id.message);
        message.setText(messageRes);

        TextView negative = (TextView) mDialog.findViewById(R.id.dialog_negative);
        negative.setText(cancelRes);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (cancel != null) {
                    cancel.run();
                }
            }
        });

        TextView positive = (TextView) mDialog.findViewById(R.id.dialog_positive);
        positive.setText(okRes);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (ok != null) {
                    ok.run();
                }
            }
        });

        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancel != null) {
                    cancel.run();
                }
            }
        });
        mDialog.show();
    }

    /**
     * The store name becomes the title, and the confirm button reuses the logout label.
     */
    public static void showQuitStoreDialog(Context context, UserInfo user, Runnable quit, Runnable cancel) {
        showOkCancelDialog(context, user.getBookStore(), context.getString(R.string.store_member_quit_tip),
                R.string.logout, R.string.cancel, quit, cancel);
    }

    /**
     * Reuses the audio_choice bottom sheet with one action row, a divider and a cancel row. The
     * action label depends on isReleased, but ok runs in either case.
     */
    public static void showRecordPublishChoiceDialog(Context context, boolean isReleased, final Runnable ok) {
        mDialog = new Dialog(context, R.style.choiceDialog);
        mDialog.setContentView(R.layout.audio_choice);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setGravity(Gravity.BOTTOM);

        ViewGroup audioList = (ViewGroup) mDialog.findViewById(R.id.audio_list);

        TextView item = new TextView(context);
        // The row height is kept in a variable so the cancel row below can be given the same
        // height after the divider's 1-pixel height.
        int height = (int) context.getResources().getDimension(R.dimen.item_height);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        item.setLayoutParams(params);
        item.setGravity(Gravity.CENTER);
        item.setTextColor(0xffff553a);
        item.setTextSize(18);
        item.setBackgroundResource(R.drawable.btn_selector);
        // true shows the abandon label, false the release label.
        item.setText(isReleased ? R.string.store_owner_record_publish_abandon : R.string.store_owner_record_publish_release);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (ok != null) {
                    ok.run();
                }
            }
        });
        audioList.addView(item);

        View line = new View(context);
        params.height = 1;
        line.setLayoutParams(params);
        line.setBackgroundColor(0xffd5d5d5);
        audioList.addView(line);

        TextView cancel = new TextView(context);
        params.height = height;
        cancel.setLayoutParams(params);
        cancel.setGravity(Gravity.CENTER);
        cancel.setTextColor(0xff545454);
        cancel.setTextSize(18);
        cancel.setBackgroundResource(R.drawable.btn_selector);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        audioList.addView(cancel);

        mDialog.show();
    }

    /**
     * Single-OK notice with both strings taken from resources; ok runs on a press or a cancel.
     */
    public static void showCannotJoinDialog(Context context, String storeName, Runnable ok) {
        showOkDialog(context, context.getString(R.string.store_join_error),
                context.getString(R.string.store_join_error_message), R.string.dialog_ok, ok);
    }

    /**
     * Picks a message for RECORD_AUDIO or CAMERA, compared ignoring case; for any other permission
     * the message stays null. Confirm runs setting, and the negative button and a cancel run
     * cancel.
     */
    public static void showRequestPermissionDialog(Context context, String permission, Runnable setting, Runnable cancel) {
        String message = null;
        if (permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
            message = context.getString(R.string.permission_request_record);
        } else if (permission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
            message = context.getString(R.string.permission_request_camera);
        }
        showOkCancelDialog(context, context.getString(R.string.permission_request),
                message,
                R.string.permission_request_setting, R.string.cancel, setting, cancel);
    }

    /**
     * Two-choice dialog in which each choice dismisses and then runs its Runnable. No cancel
     * listener is set, so a back-key cancel runs neither Runnable.
     */
    public static void showAddRecordDialog(Context context, final Runnable scanAdd, final Runnable searchAdd) {
        mDialog = new Dialog(context, R.style.makingResultDialog);
        mDialog.setContentView(R.layout.add_record_chose_dialog);
        mDialog.findViewById(R.id.scan_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (scanAdd != null) {
                    scanAdd.run();
                }
            }
        });
        mDialog.findViewById(R.id.search_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (searchAdd != null) {
                    searchAdd.run();
                }
            }
        });
        mDialog.show();
    }

    /**
     * Resolves the title resource, then defers; name prefills the input field.
     */
    public static void showChangeNameDialog(Context context, int titleRes, String name, CallBack<String> finish, Runnable cancel) {
        showChangeNameDialog(context, context.getString(titleRes), name, finish, cancel);
    }

    /**
     * Passes a null message, so the input dialog hides its message view.
     */
    public static void showChangeNameDialog(Context context, String titleRes, String name, CallBack<String> finish, Runnable cancel) {
        showInputDialog(context, titleRes, null, name, finish, cancel);
    }

    /**
     * Text-input dialog: the field is prefilled, the keyboard is shown after a delay, and the
     * typed text is delivered through finish. The negative button and a cancel both run cancel.
     */
    public static void showInputDialog(final Context context, String titleRes, String messageRes, String inputRes, final CallBack<String> finish, final Runnable cancel) {
        mDialog = new Dialog(context, R.style.customDialog);
        mDialog.setContentView(R.layout.store_change_name_dialog);

        TextView title = (TextView) mDialog.findViewById(R.id.title);
        title.setText(titleRes);

        TextView message = (TextView) mDialog.findViewById(R.id.message);
        // TextUtils.isEmpty treats null and "" alike, so either one hides the message view.
        if (TextUtils.isEmpty(messageRes)) {
            message.setVisibility(View.GONE);
        } else {
            message.setText(messageRes);
        }

        final TextView editName = (TextView) mDialog.findViewById(R.id.input);
        // setSelectAllOnFocus selects the whole prefilled text on focus, so typing replaces it
        // rather than appending.
        editName.setText(inputRes);
        editName.setSelectAllOnFocus(true);
        editName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For the Done action, an empty field returns true, which consumes the key and
                // leaves the dialog open. Non-empty text dismisses the dialog and passes the text
                // to finish. Every path except the empty one returns false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String name = editName.getText().toString();
                    if (TextUtils.isEmpty(name)) {
                        return true;
                    }

                    mDialog.dismiss();
                    if (finish != null) {
                        finish.doCallBack(name);
                    }
                }
                return false;
            }
        });
        // The keyboard is requested 300 ms later rather than at once, so the dialog's window is up
        // when the field asks for input. The system service is taken from the field's own context,
        // not from mDialog, which may be cleared or replaced by then.
        editName.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) editName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editName, 0);
            }
        }, 300);

        TextView negative = (TextView) mDialog.findViewById(R.id.dialog_negative);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (cancel != null) {
                    cancel.run();
                }
            }
        });
        // The positive button dismisses and then passes the field text, as it stands, to finish.
        TextView positive = (TextView) mDialog.findViewById(R.id.dialog_positive);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (finish != null) {
                    finish.doCallBack(editName.getText().toString());
                }
            }
        });

        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancel != null) {
                    cancel.run();
                }
            }
        });
        mDialog.show();
    }

    /**
     * Share sheet: the generic bottom choice dialog filled with the share layout.
     */
    public static void showShareChoiceDialog(Context context, List<ImageItem> imageItems) {
        showBottomChoiceDialog(context,R.layout.share_choice_dialog,imageItems);
    }
    /**
     * Bottom sheet built from a caller-given layout, which must contain content_layout and cancel.
     * One inflated row is added per ImageItem, and each row dismisses the dialog and then calls
     * that item's onClick.
     */
    public static void showBottomChoiceDialog(Context context,int layoutId, List<ImageItem> imageItems) {
        mDialog = new Dialog(context, R.style.choiceDialog);
        mDialog.setContentView(layoutId);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setGravity(Gravity.BOTTOM);

        LinearLayout content = (LinearLayout) mDialog.findViewById(R.id.content_layout);
        LayoutInflater inflater = LayoutInflater.from(context);
        for(int i =0;i<imageItems.size();i++){
            final ImageItem item = imageItems.get(i);
            // Inflating against content with attachToRoot false gives the row layout params suited
            // to the container without adding it; addView below adds it.
            LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.share_choice_item, content, false);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
            TextView textView = (TextView)itemView.findViewById(R.id.text);
            imageView.setImageResource(item.getImageRes());
            textView.setText(item.getText());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    item.onClick(v);
                }
            });
            content.addView(itemView);
        }

        // Cancel only dismisses: no callback runs and no cancel listener is set.
        View cancel = mDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mDialog.show();

    }

    /**
     * Upgrade prompt in which the negative button only dismisses and ok runs from the positive
     * button alone. With no cancel listener, a back-key cancel runs nothing.
     */
    public static void showUpgradeDialog(Context context, Runnable ok) {
        mDialog = new Dialog(context, R.style.customDialog);
        mDialog.setContentView(R.layout.dialog_upgrade_layout);
        mDialog.findViewById(R.id.dialog_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.findViewById(R.id.dialog_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (ok != null) {
                    ok.run();
                }
            }
        });
        mDialog.show();
    }
}
