/*
 * Connects SpotDetailDialogFragment to its inflated layout. The constructor looks up each required
 * view by id, assigns it to the matching field, and attaches debounced click listeners that call
 * the fragment's four click handlers. unbind reverses this, clearing every field and listener, and
 * is allowed to run only once.
 */
package jp.co.renrirex.playground.map;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class SpotDetailDialogFragment_ViewBinding implements Unbinder
{
	/**
	 * Cleared by unbind. A second call finds it null and throws.
	 */
	private SpotDetailDialogFragment target;

	/**
	 * Each of these four fields keeps one clickable view, so unbind can remove its listener after
	 * the target's fields have been set to null.
	 */
	private View view7f09033b;
	private View view7f0900dc;
	private View view7f0900b6;
	private View view7f090373;

	public SpotDetailDialogFragment_ViewBinding(final SpotDetailDialogFragment target,View source)
	{
		this.target=target;

		View view;
		// findRequiredView fails with the given description if the layout has no view with this
		// id, and castView checks the view's type.
		view=Utils.findRequiredView(source,R.id.photo_button,"field 'mPhotoButton' and method 'onPhotoButtonClick'");
		target.mPhotoButton=Utils.castView(view,R.id.photo_button,"field 'mPhotoButton'",ImageButton.class);
		view7f09033b=view;
		// The debouncing listener passes each accepted tap to the fragment handler with the same
		// name as the @OnClick method.
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View p0)
			{
				target.onPhotoButtonClick();
			}
		});
		view=Utils.findRequiredView(source,R.id.close_button,"field 'mCloseButton' and method 'onCloseButtonClick'");
		target.mCloseButton=Utils.castView(view,R.id.close_button,"field 'mCloseButton'",ImageButton.class);
		view7f0900dc=view;
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View p0)
			{
				target.onCloseButtonClick();
			}
		});
		target.mImageView=Utils.findRequiredViewAsType(source,R.id.image_view,"field 'mImageView'",ImageView.class);
		target.mImageTitleView=Utils.findRequiredViewAsType(source,R.id.image_title_view,"field 'mImageTitleView'",TextView.class);
		target.mNumberTextView=Utils.findRequiredViewAsType(source,R.id.number_text_view,"field 'mNumberTextView'",TextView.class);
		target.mTitleTextView=Utils.findRequiredViewAsType(source,R.id.title_text_view,"field 'mTitleTextView'",TextView.class);
		target.mTranslateButton=Utils.findRequiredViewAsType(source,R.id.translate_button,"field 'mTranslateButton'",ImageButton.class);
		// mButtonsView needs no cast because the field is a plain View.
		target.mButtonsView=Utils.findRequiredView(source,R.id.buttons_view,"field 'mButtonsView'");
		view=Utils.findRequiredView(source,R.id.camera_button,"field 'mCameraButton' and method 'onCameraButtonClick'");
		target.mCameraButton=Utils.castView(view,R.id.camera_button,"field 'mCameraButton'",Button.class);
		view7f0900b6=view;
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View p0)
			{
				target.onCameraButtonClick();
			}
		});
		view=Utils.findRequiredView(source,R.id.quiz_button,"field 'mQuizButton' and method 'onQuizButtonClick'");
		target.mQuizButton=Utils.castView(view,R.id.quiz_button,"field 'mQuizButton'",Button.class);
		view7f090373=view;
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View p0)
			{
				target.onQuizButtonClick();
			}
		});
		target.mDetailTextView=Utils.findRequiredViewAsType(source,R.id.detail_text_view,"field 'mDetailTextView'",TextView.class);
	}

	@Override
	public void unbind()
	{
		SpotDetailDialogFragment target=this.target;
		// The target is captured locally and cleared first, so the rest of this method runs at
		// most once per binding.
		if(target==null)throw new IllegalStateException("Bindings already cleared.");
		this.target=null;

		target.mPhotoButton=null;
		target.mCloseButton=null;
		target.mImageView=null;
		target.mImageTitleView=null;
		target.mNumberTextView=null;
		target.mTitleTextView=null;
		target.mTranslateButton=null;
		target.mButtonsView=null;
		target.mCameraButton=null;
		target.mQuizButton=null;
		target.mDetailTextView=null;

		// Removing the listeners releases the anonymous classes that still refer to the fragment
		// through target.
		view7f09033b.setOnClickListener(null);
		view7f09033b=null;
		view7f0900dc.setOnClickListener(null);
		view7f0900dc=null;
		view7f0900b6.setOnClickListener(null);
		view7f0900b6=null;
		view7f090373.setOnClickListener(null);
		view7f090373=null;
	}
}
