/*
 * Shows a captcha image, decoded from a Base64 string, in an AlertDialog with a text field, and
 * hands user actions to a CaptchaCallback. newInstance stores the data and scenario in the
 * arguments, and onCreate reads them back. onCreateDialog inflates the layout and draws the image,
 * and onStart wires OK and Cancel, so those listeners exist only once the dialog view is built.
 * The callback is kept only in a field, not in the arguments. refreshCaptcha redraws a new image
 * while keeping the current scenario.
 */
package com.ss.union.login.sdk.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;

import com.ss.union.network.ResourceLookup;
import com.ss.union.network.ToastUtil;

public class CaptchaDialogFragment extends DialogFragment {

	/**
	 * onRefresh asks the caller for a new image, which comes back through refreshCaptcha; onSubmit
	 * receives the typed text with the scenario the dialog was opened for.
	 */
	public static interface CaptchaCallback {
		public void onRefresh();
		public void onSubmit(String captcha, int scenario);
	}

	private ImageView captchaImage;
	private View changeButton;
	private EditText captchaInput;

	private String captchaData;
	private int scenario;

	private View okButton;
	private View cancelButton;

	private CaptchaCallback callback;

	public void setCallback(CaptchaCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Reuses the stored scenario; errorMessage is passed along, but showCaptcha does not display
	 * it.
	 */
	public void refreshCaptcha(String captchaData, String errorMessage) {
		showCaptcha(captchaData, errorMessage, scenario);
	}
	
	public void showCaptcha(String captchaData, String errorMessage, int scenario) {
		this.scenario = scenario;
		this.captchaData = captchaData;
		// Before onCreateDialog the image view is still null, so only the fields are updated and
		// onCreateDialog draws the image later from captchaData.
		if (captchaImage != null) {
			LayoutParams layoutParams = captchaImage.getLayoutParams();
			try {
				byte[] bytes = Base64.decode(this.captchaData, Base64.NO_PADDING);
				Bitmap originBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				captchaImage.setImageBitmap(originBitmap);
				// decodeByteArray returns null for bytes it cannot decode; the getWidth call then
				// throws and the catch below collapses the image.
				if (originBitmap.getWidth() > 0 && originBitmap.getHeight() > 0) {
					layoutParams.width = getResources().getDimensionPixelSize(ResourceLookup.getInstance().getIdentifier("dimen", "capture_image_width"));
					// Keeps the bitmap's aspect ratio at the fixed dimension width; e.g. width 300
					// px and a 120x40 bitmap give 300*40/120 = 100 px, with integer division
					// truncating.
					layoutParams.height = layoutParams.width * originBitmap.getHeight() / originBitmap.getWidth();
				} else {
					layoutParams.height = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Bad Base64 or an unreadable image collapses the view to zero height instead of
				// crashing the dialog.
				layoutParams.height = 0;
			}
		}
	}

	public static CaptchaDialogFragment newInstance(String captchaData, int scenario, CaptchaCallback callback) {
		CaptchaDialogFragment fragment = new CaptchaDialogFragment();
		Bundle data = new Bundle();
		data.putString("captcha_data", captchaData);
		data.putInt("captcha_scenario", scenario);
		fragment.setArguments(data);
		fragment.setCallback(callback);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getArguments();
		// Expects the arguments that newInstance sets.
		this.captchaData = data.getString("captcha_data");
		this.scenario = data.getInt("captcha_scenario");
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(ResourceLookup.getInstance().getIdentifier("layout", "input_captcha_dialog"), null);

		captchaImage = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "captcha"));
		changeButton = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "change_btn"));
		captchaInput = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "captcha_edit"));
		okButton = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "ok"));
		okButton.setSelected(true);
		cancelButton = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "cancel"));
		
		// Draws the stored captcha now that captchaImage exists.
		showCaptcha(this.captchaData, "", this.scenario);

		changeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no callback (e.g. after the fragment was recreated), change does nothing.
				if (callback != null) {
					callback.onRefresh();
				}
			}
		});

		// Set the inflated layout for the dialog
		// (null was passed as the parent view because it goes in the dialog layout)
		builder.setView(view);

		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Cancel closes the dialog whether or not a callback is set.
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CaptchaDialogFragment.this.dismiss();
			}
		});

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a callback, OK rejects empty input with a toast and otherwise submits
				// without dismissing the dialog; without a callback, OK just closes it.
				if (callback != null) {
					if (TextUtils.isEmpty(captchaInput.getText().toString())) {
						ToastUtil.showToast(v.getContext(), ResourceLookup.getInstance().getIdentifier("string", "error_captcha_empty"));
						return;
					}
					callback.onSubmit(captchaInput.getText().toString(), scenario);
				} else {
					CaptchaDialogFragment.this.dismiss();
				}
			}
		});
	}

}
