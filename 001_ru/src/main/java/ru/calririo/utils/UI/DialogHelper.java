/*
 * Builds and shows the app's dialogs: a progress dialog that the caller shows itself, a
 * one-message dialog with a close button and an action button, and two pickers for an image
 * source, plus the intents that start each source. Dialogs use the dialog_* layouts with
 * FontUtil's Arial Regular on their texts, and choices go back through the three listener
 * interfaces at the end. Every button handler calls the listener first and then dismisses. The
 * public show methods do nothing when the context is null.
 */
package ru.calririo.utils.UI;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import ru.calririo.R;
import ru.calririo.activity.DefaultAvatarsActivity;
import ru.calririo.utils.DeviceUtils;

public class DialogHelper {
	/**
	 * The dialog is returned unshown, so the caller must show and dismiss it. When message is null
	 * or empty the layout's own text stays.
	 */
	public static Dialog createProgressDialog(Context ctx,	String message, boolean cancelable) {

		Dialog dialog = new Dialog(ctx, R.style.AppDialogTheme);
		dialog.setContentView(R.layout.dialog_loading);
		dialog.setCancelable(cancelable);
		TextView messageTV = ((TextView) dialog.findViewById(R.id.message));
		messageTV.setTypeface(FontUtil.getArialRegular());

		if (!TextUtils.isEmpty(message)) {
			messageTV.setText(message);
		}

		return dialog;
	}
	
	public static Dialog createProgressDialog(Context ctx, boolean cancelable) {
		return createProgressDialog(ctx, null, cancelable);
	}

	public static Dialog createProgressDialog(Context ctx) {
		return createProgressDialog(ctx, null, false);
	}
	
	/**
	 * Every show path in this class goes through here, so none of them throws when the window is
	 * already gone; the caller gets no signal that nothing appeared.
	 */
	private static void showDialog(Dialog dialog) {
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException ex) {
			// окно для показа диалога уже недоступно - диалог не показываем
		}
	}

	/**
	 * Shared body of the message, retry and error dialogs: errorMessage fills the text and
	 * btnAction labels the btn_action button. The close button and cancelling call onClose, the
	 * action button calls onAction, and each then dismisses. buttons may be null, in which case
	 * the buttons only dismiss.
	 */
	private static void showDialog(Context ctx, String errorMessage,
			String btnAction, final WomanDialogListener buttons) {
		final Dialog dialog = new Dialog(ctx, R.style.AppDialogTheme);
		dialog.setContentView(R.layout.dialog_error);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (buttons != null) {
					buttons.onClose();
				}
				dialog.dismiss();
			}
		});

		TextView messageTV = ((TextView) dialog.findViewById(R.id.errorText));
		messageTV.setTypeface(FontUtil.getArialRegular());
		messageTV.setText(errorMessage);

		Button btnClose = (Button) dialog.findViewById(R.id.btn_close);
		btnClose.setTypeface(FontUtil.getArialRegular());
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buttons != null) {
					buttons.onClose();
				}
				dialog.dismiss();
			}
		});

		Button btnRetry = (Button) dialog.findViewById(R.id.btn_action);
		btnRetry.setText(btnAction);
		btnRetry.setTypeface(FontUtil.getArialRegular());
		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buttons != null) {
					buttons.onAction();
				}
				dialog.dismiss();
			}
		});

		showDialog(dialog);
	}

	/**
	 * Both buttons carry the btn_close text, yet the action button still calls onAction rather
	 * than onClose.
	 */
	public static void showMessageDialog(Context ctx, String message, WomanDialogListener buttons) {
		if(ctx!=null){
			showDialog(ctx, message, ctx.getString(R.string.btn_close), buttons);
		}
	}
	
	public static void showMessageDialog(Context ctx, int message, WomanDialogListener buttons) {
		if(ctx!=null){
			showDialog(ctx, ctx.getString(message), ctx.getString(R.string.btn_close), buttons);	
		}
	}
	/**
	 * The action button carries btn_retry, and pressing it calls onAction.
	 */
	public static void showRetryDialog(Context ctx, String errorMessage,
			WomanDialogListener buttons) {
		
		if(ctx!=null){
			showDialog(ctx, errorMessage, ctx.getString(R.string.btn_retry), buttons);	
		}
	}
	
	/**
	 * Resolves the string resource and delegates to the String overload.
	 */
	public static void showRetryDialog(Context ctx, int errorMessage, WomanDialogListener buttons) {
		
		if(ctx!=null){
			showRetryDialog(ctx, ctx.getString(errorMessage), buttons);	
		}
	}
	
	/**
	 * Builds the same dialog as showMessageDialog with a String message.
	 */
	public static void showErrorDialog(Context ctx, String errorMessage, WomanDialogListener buttons) {
		
		if(ctx!=null){
			showDialog(ctx, errorMessage, ctx.getString(R.string.btn_close), buttons);	
		}
	}

	/**
	 * No listener, so both buttons just dismiss.
	 */
	public static void showErrorDialog(Context ctx, String errorMessage) {
		showErrorDialog(ctx, errorMessage, null);
	}
	
	/**
	 * Shows the error_noExternalMemory text in a listenerless error dialog.
	 */
	public static void showSdCardUnAvailable(Context ctx){	
		if(ctx!=null){
			showErrorDialog(ctx, ctx.getString(R.string.error_noExternalMemory));
		}
	}

	/**
	 * Диалог выбора способа загрузки картинки при изменении аватара
	 * @param ctx контекст приложения
	 * @param authorized ограничивает список способов загрузки картинки для неавторизованных пользователей
	 * @param listener обработчик действий пользователя
	 */
	public static void showChangeUserPicDialog(Context ctx, boolean authorized, final ChangeUserPicDialogListener listener) {

		// For a user who is not authorized no dialog appears; the default-avatar choice is
		// reported at once.
		if(ctx==null) return ;
		
		if(!authorized){
			if (listener != null) {
				listener.chooseImageFromDefault();
			}
		} else {
			// Uses the platform default theme with the title removed, unlike the AppDialogTheme
			// dialogs above.
			final Dialog changeUserPicDialog = new Dialog(ctx);
			changeUserPicDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			changeUserPicDialog.setContentView(R.layout.dialog_select_avatar);
			TextView title = (TextView) changeUserPicDialog.findViewById(R.id.title);
			title.setTypeface(FontUtil.getArialRegular());
			Button btnGallery = (Button) changeUserPicDialog.findViewById(R.id.btn_gallery);
			btnGallery.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.chooseImageFromGallery();
					}
					changeUserPicDialog.dismiss();
				}

			});
			btnGallery.setTypeface(FontUtil.getArialRegular());
			Button btnCamera = (Button) changeUserPicDialog.findViewById(R.id.btn_camera);
			// Without a camera the camera button is hidden, leaving gallery and default.
			if (DeviceUtils.hasCamera(ctx.getPackageManager())) {
				btnCamera.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.chooseImageFromCamera();
						}
						changeUserPicDialog.dismiss();
					}

				});
				btnCamera.setTypeface(FontUtil.getArialRegular());
			} else {
				btnCamera.setVisibility(View.GONE);
			}

			Button btnDefault = (Button) changeUserPicDialog.findViewById(R.id.btn_default);
			btnDefault.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.chooseImageFromDefault();
					}
					changeUserPicDialog.dismiss();

				}

			});
			btnDefault.setTypeface(FontUtil.getArialRegular());

			showDialog(changeUserPicDialog);
		}
	}
	
	/**
	 * Диалог выбора способа загрузки картинки 
	 * @param ctx контекст приложения
	 * @param listener обработчик действий пользователя
	 */
	public static void showGetImageDialog(Context ctx, final GetImageDialogListener listener) {
		
		if(ctx==null) return ;
		
		// Without a camera the gallery is the only choice, so it is reported directly and no
		// dialog appears.
		if(!DeviceUtils.hasCamera(ctx.getPackageManager())){
			if (listener != null) {
				listener.chooseImageFromGallery();
			}
		} else {
			final Dialog getImageDialog = new Dialog(ctx);
			getImageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			getImageDialog.setContentView(R.layout.dialog_add_image);
			TextView title = (TextView) getImageDialog.findViewById(R.id.title);
			title.setTypeface(FontUtil.getArialRegular());
			Button btnGallery = (Button) getImageDialog.findViewById(R.id.btn_gallery);
			btnGallery.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.chooseImageFromGallery();
					}
					getImageDialog.dismiss();
				}

			});
			btnGallery.setTypeface(FontUtil.getArialRegular());
			Button btnCamera = (Button) getImageDialog
					.findViewById(R.id.btn_camera);
			btnCamera.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.chooseImageFromCamera();
					}
					getImageDialog.dismiss();
				}

			});
			btnCamera.setTypeface(FontUtil.getArialRegular());

			showDialog(getImageDialog);
		}
	}

	/**
	 * The picked image comes back to the activity's onActivityResult under requestCode.
	 */
	public static void chooseImageFromGallery(Activity act, int requestCode) {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		act.startActivityForResult(photoPickerIntent, requestCode);
	}

	/**
	 * EXTRA_OUTPUT asks the camera app to write the full image into file, so the caller reads the
	 * photo from there once the result for requestCode arrives.
	 */
	public static void chooseImageFromCamera(Activity act, int requestCode, File file) {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(file));
		act.startActivityForResult(cameraIntent, requestCode);
	}
	
	/**
	 * The chosen avatar returns to act under requestCode, as with the other two sources.
	 */
	public static void chooseImageFromDefault(Activity act, int requestCode) {
		DefaultAvatarsActivity.showActivityForResult(act, requestCode);
	}
	
	/**
	 * onAction belongs to the action button; onClose belongs to the close button and to
	 * cancelling.
	 */
	public interface WomanDialogListener {
		public void onAction();

		public void onClose();
	}

	/**
	 * Each method matches one button of the avatar dialog; chooseImageFromDefault is also called
	 * directly for users who are not authorized.
	 */
	public interface ChangeUserPicDialogListener{
		public void chooseImageFromCamera();

		public void chooseImageFromGallery();

		public void chooseImageFromDefault();
		}
	
	public interface GetImageDialogListener{
		public void chooseImageFromCamera();

		public void chooseImageFromGallery();
	}
	
}
