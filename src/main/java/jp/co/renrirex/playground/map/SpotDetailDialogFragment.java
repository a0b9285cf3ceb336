/*
 * Shows one map spot in a dialog that nearly fills the screen. Callers set the spot, run, punch,
 * event id and display flags through setters, and onCreateView reads them once to fill in the
 * image, number, title and detail text. updateButtons redraws the camera and quiz buttons from the
 * run's punch for this spot. It runs when the view is built, on two local broadcasts, and after
 * the camera is started. Both buttons punch the spot through the Punchable when it has no punch
 * yet, but only if the user is within range of the spot.
 */
package jp.co.renrirex.playground.map;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.lightweight.photo.LitePhotoPagerActivity;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.UserPhoto;
import jp.co.renrirex.playground.util.UserPhotoUtils;

/**
 * 地点詳細表示ダイアログフラグメント。
 */
public class SpotDetailDialogFragment extends DialogFragment
{
	@BindView(R.id.photo_button)
	ImageButton mPhotoButton;
	@BindView(R.id.close_button)
	ImageButton mCloseButton;
	@BindView(R.id.image_view)
	ImageView mImageView;
	@BindView(R.id.image_title_view)
	TextView mImageTitleView;
	@BindView(R.id.number_text_view)
	TextView mNumberTextView;
	@BindView(R.id.title_text_view)
	TextView mTitleTextView;
	@BindView(R.id.translate_button)
	ImageButton mTranslateButton;
	@BindView(R.id.buttons_view)
	View mButtonsView;
	@BindView(R.id.camera_button)
	Button mCameraButton;
	@BindView(R.id.quiz_button)
	Button mQuizButton;
	@BindView(R.id.detail_text_view)
	TextView mDetailTextView;

	private Unbinder unbinder;
	private KProgressHUD mHud;

	private BroadcastReceiver mBroadcastReceiver;
	private Spot mSpot;
	private Punchable mMapActivity;
	private Run mRun;

	/**
	 * Used only by onCreateView to pick the header image. Button states and the camera and quiz
	 * actions always look the punch up from mRun through getCurrentPunch.
	 */
	private Punch mPunch;
	private String mEventId;

	/**
	 * Controls whether the photo button is shown and whether the first user photo is fetched as a
	 * fallback image. Both are ignored while CommonUtils.isItadakiApp() is true.
	 */
	private boolean mShowsUserPhotos=false;

	/**
	 * When false, updateButtons hides the whole buttons row whatever the run state is.
	 */
	private boolean mShowsButtons=false;
	// カメラを起動したかどうか（1度でも起動したらもう撮影済みマークにするため）
	private boolean mCameraStartedOnce=false;

	/**
	 * Tracks which text the translate button toggles to next. It starts false because onCreateView
	 * always shows the spot's own name and about text.
	 */
	private boolean mIsTranslated=false;

	/**
	 * Spot, punch, event id, photo flag and run must be set before onCreateView, because that
	 * method reads them only once to fill the layout.
	 */
	public void setSpot(Spot spot)
	{
		mSpot=spot;
	}

	public void setPunch(Punch punch)
	{
		mPunch=punch;
	}

	public void setEventId(String eventId)
	{
		mEventId=eventId;
	}

	public void setShowsUserPhotos(boolean yes)
	{
		mShowsUserPhotos=yes;
	}

	/**
	 * This setter is safe to call at any time: before the view is bound, updateButtons returns at
	 * once, and onCreateView applies the flag later.
	 */
	public void setShowsButtons(boolean yes)
	{
		mShowsButtons=yes;
		updateButtons();
	}

	public void setMapActivity(Punchable activity)
	{
		mMapActivity=activity;
	}

	public void setRun(Run run)
	{
		mRun=run;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Dialog dialog=getDialog();
		WindowManager.LayoutParams lp=dialog.getWindow()
			.getAttributes();
		DisplayMetrics metrics=getResources().getDisplayMetrics();
		// The cast truncates. For a 1080x1920 screen this gives 1058x1843 (1058.4 and 1843.2
		// rounded down).
		int width=(int)(metrics.widthPixels*0.98);
		int height=(int)(metrics.heightPixels*0.96);
		lp.width=width;
		lp.height=height;
		dialog.getWindow()
			.setAttributes(lp);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		View view=inflater.inflate(R.layout.fragment_spot_detail,container,false);
		unbinder=ButterKnife.bind(this,view);
		// With no spot, the inflated layout is returned unfilled and no broadcast receiver is
		// registered.
		if(mSpot!=null)
		{
			if(CommonUtils.isItadakiApp())
			{
				// ボタン非表示
				mPhotoButton.setVisibility(View.GONE);
			}
			else
			{
				mPhotoButton.setVisibility(mShowsUserPhotos?View.VISIBLE:View.GONE);
			}
			// An explicitly set punch takes priority over the run's punch for this spot. Either
			// one shows its photo with its timestamp as the caption.
			Punch punch=mPunch!=null?mPunch:getCurrentPunch();
			if(punch!=null&&!TextUtils.isEmpty(punch.getImageUrl()))
			{
				FirebaseStorageUtils.loadImageFitCenter(getActivity(),punch.getImageUrl(),mImageView,R.drawable.placeholder);
				mImageTitleView.setVisibility(View.VISIBLE);
				mImageTitleView.setText(DateFormat.format("yyyy-MM-dd HH:mm:ss",punch.getTimestamp()));
			}
			else if(!TextUtils.isEmpty(mSpot.getImageUrl()))
			{
				FirebaseStorageUtils.loadImageFitCenter(getActivity(),mSpot.getImageUrl(),mImageView,R.drawable.placeholder);
			}
			else
			{
				// This is the last fallback: the third argument of 1 fetches only the first user
				// photo, compared with 100 in onPhotoButtonClick.
				if(mShowsUserPhotos&&!CommonUtils.isItadakiApp())
				{
					UserPhotoUtils.getUserPhotos(mSpot.getSpotId(),mEventId,1,new UserPhotoUtils.UserPhotosCallback()
					{
						@Override
						public void done(List<UserPhoto> photos,Exception e)
						{
							// The result arrives later, so the view may already be unbound (unbind
							// nulls mImageView) or the fragment detached. In either case it is
							// dropped.
							if(mImageView==null||getActivity()==null)
							{
								return;
							}
							if(photos!=null&&photos.size()>0)
							{
								UserPhoto photo=photos.get(0);
								FirebaseStorageUtils.loadImageFitCenter(getActivity(),photo.imageUrl,mImageView,R.drawable.placeholder);
								mImageTitleView.setVisibility(View.VISIBLE);
								// The caption is "name\ntimestamp". Each part is left out when it
								// is missing, so it can end up empty.
								StringBuilder sb=new StringBuilder();
								if(!TextUtils.isEmpty(photo.userName))
								{
									sb.append(photo.userName);
									sb.append("\n");
								}
								if(photo.timestamp!=null)
								{
									sb.append(DateFormat.format("yyyy-MM-dd HH:mm:ss",photo.timestamp));
								}
								mImageTitleView.setText(sb.toString());
							}
							else
							{
								mImageView.setImageResource(R.drawable.placeholder);
							}
						}
					});
				}
				else
				{
					mImageView.setImageResource(R.drawable.placeholder);
				}
			}
			if(mSpot.getType()==Spot.Type.CONTROL)
			{
				// No-points controls hide the number and keep the name as the title. Non-control
				// spots use getTitle instead of getName.
				if(mSpot.isNoPoints())
				{
					mNumberTextView.setVisibility(View.GONE);
				}
				else
				{
					mNumberTextView.setText(mSpot.getNumbersText());
				}
				mTitleTextView.setText(mSpot.getName());
			}
			else
			{
				mNumberTextView.setVisibility(View.GONE);
				mTitleTextView.setText(mSpot.getTitle());
			}
			mDetailTextView.setText(Strings.formatLineBreak(mSpot.getAbout()));
			updateButtons();
			// ブロードキャスト
			mBroadcastReceiver=new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context,Intent intent)
				{
					updateButtons();
				}
			};
			IntentFilter intentFilter=new IntentFilter();
			intentFilter.addAction("broadcast_image_picker");
			intentFilter.addAction("broadcast_answer_quiz");
			LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(mBroadcastReceiver,intentFilter);
			// 翻訳ボタン
			mTranslateButton.setVisibility(View.GONE);
			// Translation is offered only for control spots that have SpotData whose content
			// language differs from the device language code.
			if(mSpot.getType()==Spot.Type.CONTROL)
			{
				final SpotData spotData=mSpot.getSpotData();
				if(spotData!=null&&!CommonUtils.getLanguageCode()
					.equals(spotData.getContentLanguage()))
				{
					mTranslateButton.setVisibility(View.VISIBLE);
					mTranslateButton.setOnClickListener(clickedView -> onTranslateButtonClicked());
				}
			}
		}
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The receiver is removed before the views are unbound, so a late broadcast cannot reach
		// updateButtons through this receiver.
		LocalBroadcastManager.getInstance(getActivity())
			.unregisterReceiver(mBroadcastReceiver);
		unbinder.unbind();
	}

	@OnClick(R.id.close_button)
	void onCloseButtonClick()
	{
		dismiss();
	}

	@OnClick(R.id.photo_button)
	void onPhotoButtonClick()
	{
		if(mSpot==null)
		{
			return;
		}
		showProgressHud();
		// Shows a spinner while up to 100 user photos load. Errors and empty results each get an
		// info dialog instead of opening the pager.
		UserPhotoUtils.getUserPhotos(mSpot.getSpotId(),mEventId,100,new UserPhotoUtils.UserPhotosCallback()
		{
			@Override
			public void done(List<UserPhoto> photos,Exception e)
			{
				hideProgressHud();
				if(e!=null)
				{
					UiUtils.showInfoDialog(getActivity(),e.getLocalizedMessage());
				}
				else if(photos==null||photos.isEmpty())
				{
					UiUtils.showInfoDialog(getActivity(),R.string.no_photos_found);
				}
				else
				{
					List<String> imageUrls=new ArrayList<>();
					List<String> titles=new ArrayList<>();
					List<String> subtitles=new ArrayList<>();
					// The three lists stay the same length: a missing name or timestamp adds ""
					// rather than being skipped, so index i in each list describes the same photo.
					for(UserPhoto photo : photos)
					{
						imageUrls.add(photo.imageUrl);
						if(photo.userName!=null)
						{
							titles.add(photo.userName);
						}
						else
						{
							titles.add("");
						}
						if(photo.timestamp!=null)
						{
							subtitles.add(DateFormat.format("yyyy-MM-dd HH:mm:ss",photo.timestamp).toString());
						}
						else
						{
							subtitles.add("");
						}
					}
					Intent intent=new Intent(getContext(),LitePhotoPagerActivity.class);
					intent.putExtra("key_position",0);
					// These casts hold because all three lists were created as ArrayList above.
					intent.putStringArrayListExtra("key_image_urls",(ArrayList<String>)imageUrls);
					intent.putStringArrayListExtra("key_titles",(ArrayList<String>)titles);
					intent.putStringArrayListExtra("key_subtitles",(ArrayList<String>)subtitles);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Returns early while the views are unbound. When buttons are disabled it hides the row.
	 * Otherwise it sets the enabled state, label and colour of each button from the run status and
	 * the current punch.
	 */
	private void updateButtons()
	{
		if(mButtonsView==null)
		{
			return;
		}
		if(!mShowsButtons)
		{
			mButtonsView.setVisibility(View.GONE);
			return;
		}
		mButtonsView.setVisibility(View.VISIBLE);
		// With no run, or a status other than RUNNING or FINISHED, both buttons are disabled and
		// silver.
		if(mRun==null||(mRun!=null&&mRun.getStatus()!=Run.Status.RUNNING&&mRun.getStatus()!=Run.Status.FINISHED))
		{
			mCameraButton.setEnabled(false);
			mQuizButton.setEnabled(false);
			mCameraButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
			mQuizButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
		}
		else
		{
			mCameraButton.setEnabled(true);
			mQuizButton.setEnabled(true);
			Punch punch=getCurrentPunch();
			// The label switches to "retake" once the punch has an image, or once the camera was
			// started from this dialog instance. That flag is not saved, so a new dialog relies on
			// the image URL alone.
			if(punch!=null&&(punch.getImageUrl()!=null||mCameraStartedOnce))
			{
				mCameraButton.setText(R.string.retake);
				mCameraButton.setBackgroundColor(getResources().getColor(R.color.flat_color_green_sea));
			}
			else
			{
				mCameraButton.setText(R.string.take_photo_button);
				mCameraButton.setBackgroundColor(getResources().getColor(R.color.flat_color_belize_hole));
			}
			if(mSpot.getQuiz()!=null&&mSpot.getQuiz()
				.isValid())
			{
				// Priority is correct, then answered but incorrect, then unanswered. A spot
				// without a valid quiz gets a silver but still enabled button, and
				// onQuizButtonClick then explains that there is no quiz.
				boolean quizAnswered=punch!=null&&punch.getQuizAnswer()!=null;
				if(punch!=null&&punch.isQuizCorrect())
				{
					mQuizButton.setText(R.string.correct_exclamation);
					mQuizButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.check_white),null,null,null);
					mQuizButton.setBackgroundColor(getResources().getColor(R.color.flat_color_green_sea));
				}
				else if(quizAnswered)
				{
					mQuizButton.setText(R.string.incorrect);
					mQuizButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.close_white),null,null,null);
					mQuizButton.setBackgroundColor(getResources().getColor(R.color.flat_color_pomegranate));
				}
				else
				{
					mQuizButton.setText(R.string.quiz);
					mQuizButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.quiz_white),null,null,null);
					mQuizButton.setBackgroundColor(getResources().getColor(R.color.flat_color_belize_hole));
				}
			}
			else
			{
				mQuizButton.setText(R.string.quiz);
				mQuizButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.quiz_white),null,null,null);
				mQuizButton.setBackgroundColor(getResources().getColor(R.color.flat_color_silver));
			}
		}
	}

	/***
	 *
	 * カメラボタンクリック
	 */
	@OnClick(R.id.camera_button)
	void onCameraButtonClick()
	{
		if(mMapActivity==null||mRun==null)
		{
			return;
		}
		// The camera needs the user near the spot every time. The first use creates the punch from
		// the last known location.
		boolean isNear=isNearSpot();
		if(!isNear)
		{
			UiUtils.showInfoDialog(getActivity(),R.string.get_close_to_spot);
			return;
		}
		if(getCurrentPunch()==null)
		{
			Location location=mMapActivity.getLastLocation();
			mMapActivity.punchSpot(mSpot,location);
		}
		// The punch is read back from mRun after punchSpot, because that call returns nothing
		// here. If it is still missing, punching failed and an error is shown.
		Punch punch=getCurrentPunch();
		if(punch==null)
		{
			UiUtils.showInfoDialog(getActivity(),R.string.could_not_save_punch);
			return;
		}
		mMapActivity.startCameraWithPermission(punch);
		mCameraStartedOnce=true;
		updateButtons();
	}

	@OnClick(R.id.quiz_button)
	void onQuizButtonClick()
	{
		if(mMapActivity==null||mRun==null)
		{
			return;
		}
		if(mSpot.getQuiz()==null||!mSpot.getQuiz()
			.isValid())
		{
			UiUtils.showInfoDialog(getActivity(),R.string.no_quiz_at_spot);
			return;
		}
		Punch punch=getCurrentPunch();
		// Near the spot, a missing punch is created. Away from the spot, only a punch that already
		// has a quiz answer may reopen the quiz, so results can be reviewed from anywhere.
		boolean isNear=isNearSpot();
		if(isNear)
		{
			if(punch==null)
			{
				Location location=mMapActivity.getLastLocation();
				mMapActivity.punchSpot(mSpot,location);
				punch=getCurrentPunch();
			}
		}
		else
		{
			if(punch!=null&&punch.getQuizAnswer()!=null)
			{
				// 回答済みの場合はパンチを引き継ぐ
			}
			else
			{
				UiUtils.showInfoDialog(getActivity(),R.string.get_close_to_spot);
				return;
			}
		}
		if(punch==null)
		{
			UiUtils.showInfoDialog(getActivity(),R.string.could_not_save_punch);
			return;
		}
		QuizDialogFragment dialog=new QuizDialogFragment();
		dialog.setMapActivity(mMapActivity);
		dialog.setQuiz(mSpot.getQuiz());
		dialog.setPunch(punch);
		dialog.setCanAnswer(true);
		dialog.show(getActivity().getSupportFragmentManager(),"Quiz");
	}

	/**
	 * Returns null when there is no run or the run has no punch for this spot.
	 */
	private Punch getCurrentPunch()
	{
		if(mRun==null)
		{
			return null;
		}
		Punch punch=mRun.getPunch(mSpot);
		return punch;
	}

	private boolean isNearSpot()
	{
		if(mMapActivity==null)
		{
			return false;
		}
		// A FINISH spot always counts as near, even with no known location.
		if(mSpot.getType()==Spot.Type.FINISH)
		{
			return true;
		}
		Location location=mMapActivity.getLastLocation();
		if(location==null)
		{
			return false;
		}
		Location spotLocation=mSpot.getLocation();
		// The range is inclusive: with a 30 m range, a distance of 30 m counts as near and 30.5 m
		// does not.
		return location.distanceTo(spotLocation)<=mMapActivity.getSpotRangeMeters();
	}

	private void showProgressHud()
	{
		if(getActivity()==null||getActivity().isFinishing())
		{
			return;
		}
		// Any HUD still showing is dismissed first, so only one spinner is ever attached through
		// mHud.
		if(mHud!=null&&mHud.isShowing())
		{
			mHud.dismiss();
		}
		mHud=KProgressHUD.create(getContext())
			.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
			.setCancellable(false)
			.setDimAmount(0.5f)
			.show();
	}

	private void hideProgressHud()
	{
		// Both HUD helpers do nothing while the activity is missing or finishing.
		if(getActivity()==null||getActivity().isFinishing())
		{
			return;
		}
		if(mHud!=null&&mHud.isShowing())
		{
			mHud.dismiss();
		}
	}

	private void onTranslateButtonClicked()
	{
		if(mSpot==null||mSpot.getType()!=Spot.Type.CONTROL)
		{
			return;
		}
		SpotData spotData=mSpot.getSpotData();
		if(spotData==null)
		{
			return;
		}
		// 翻訳済みだったらオリジナルに戻す
		if(mIsTranslated)
		{
			mIsTranslated=false;
			mTitleTextView.setText(mSpot.getName());
			mDetailTextView.setText(Strings.formatLineBreak(mSpot.getAbout()));
			mTranslateButton.setImageResource(R.drawable.bubble_character_fill);
			return;
		}
		else
		{
			showProgressHud();
			spotData.translate(new BooleanCallback()
			{
				@Override
				public void done(boolean isTranslated,Exception e)
				{
					hideProgressHud();
					// The view may have been unbound while the translation ran, so the result is
					// dropped if it has been.
					if(mTitleTextView==null||getContext()==null)
					{
						return;
					}
					if(e!=null)
					{
						UiUtils.showAlertDialog(getContext(),e.getLocalizedMessage());
						return;
					}
					if(!isTranslated)
					{
						UiUtils.showAlertDialog(getContext(),"Failed to translate.");
						return;
					}
					mIsTranslated=true;
					// A successful translation reads the localized "name" and "about" fields from
					// SpotData and switches the button icon to show the translated state.
					mTitleTextView.setText(spotData.getLocalizedTextForField("name"));
					mDetailTextView.setText(Strings.formatLineBreak(spotData.getLocalizedTextForField("about")));
					mTranslateButton.setImageResource(R.drawable.bubble_character);
				}
			});
		}
	}
}
