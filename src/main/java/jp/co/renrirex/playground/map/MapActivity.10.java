package jp.co.renrirex.playground.map;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.models.StoreTransaction;
import java.util.Date;
import java.util.List;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.auth.AuthUiActivity;
import jp.co.renrirex.playground.map.firestore.DataManager;
import jp.co.renrirex.playground.map.firestore.UploadManager;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.CalendarUtils;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ObjectCallback;
import jp.co.renrirex.playground.util.PermissionUtils;
import jp.co.renrirex.playground.util.PurchaseUtils;
import jp.co.renrirex.playground.util.SpeechManager;
import jp.co.renrirex.playground.util.TeamActivityUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * チェックポイントの場所を地図上に図示する画面です。
 */
public class MapActivity extends BaseMessageMapActivity implements OnMapReadyCallback,
    GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener, Punchable {

  private boolean mIsTest = false;
  private boolean mIsTimerRunning = false;
  private KProgressHUD mHud = null;
  private MapScaleView mScaleView;

  private Run mRun;
  private boolean mIsTeamScoreMode;
  private DocumentSnapshot mTeamActivitySnapshot;
  private int mTeamNumber;

  // 他の参加者の表示状態
  private boolean mShowsOtherPlayers;
  private QuerySnapshot mLatestQuerySnapshot = null;
  private List<DocumentSnapshot> mAllActivities;
  private boolean mHasProcessedFirstSnapshot = false;

  private ListenerRegistration mCommandsListener;
  private ListenerRegistration mActivitiesListener;

  private AlertDialog mAlertDialog = null;

  private boolean mPurchased;

  private com.revenuecat.purchases.Package mPackage;

  private void checkGiveUp(final boolean first) {
    int message_id = (first) ? R.string.want_to_abort_here : R.string.confirm_abort;
    mAlertDialog = UiUtils.createAlertDialogBuilder(this)
        .setCancelable(false)
        .setMessage(message_id)
        .setPositiveButton(R.string.abort, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int i) {
            if (first) {
              checkGiveUp(false);
            } else {
              cancelRun();
            }
          }
        })
        .setNegativeButton(R.string.no, null)
        .show();
  }

  @Override
  public void startCameraWithPermission(Punch punch) {
    mCurrentPunch = punch;
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == android.
        content.pm.PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == android.content.pm.PackageManager.PERMISSION_GRANTED) {
      showCamera();
    } else {
      requestCameraPermission();
    }
  }

  private void requestCameraPermission() {
    String[] permissions = {
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // 22: カメラ権限の要求コード
    ActivityCompat.requestPermissions(MapActivity.this,
        permissions,
        22);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 21) {
      // バックグラウンド位置情報
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startLocationService();
      } else {
        PermissionUtils.PermissionDeniedDialog.newInstance(true).show(
            getSupportFragmentManager(), "dialog");
      }
    } else if (requestCode == 20) {
      // 位置情報
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          startLocationService();
        } else {
          ActivityCompat.requestPermissions(this,
              new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
              21);
        }
      } else {
        PermissionUtils.PermissionDeniedDialog.newInstance(true).show(
            getSupportFragmentManager(), "dialog");
      }
    } else if (requestCode == 22) {
      // カメラ
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        showCamera();
      }
    } else if (requestCode == 23) {
      // ビーコン
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startRangingBeacons();
      } else {
        PermissionUtils.PermissionDeniedDialog.newInstance(true).show(
            getSupportFragmentManager(), "dialog");
      }

    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    // 103: GPXファイル選択
    if (requestCode == 103 && resultCode == RESULT_OK) {
      // ファイルのuriを取得
      if (resultData != null) {
        Uri uri = resultData.getData();
        if (uri != null) {
          new GpxImportHelper(this, mEvent, mCategory, mCourse, mStartSpot, mFinishSpot, mAllSpots,
              FirebaseAuth.getInstance().getUid(), mIsTest).importStep1(uri);
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, resultData);
  }

  @Override
  protected void updateImageUrl(Punch punch) {
    DataManager.getInstance().updateImageUrl(punch);
  }

  private void vibrateWithPunchSound(final Punch punch) {
    if (mCategory.hasAutoPunchType()) {
      // 自動プレイ
      vibrateLong();
      if (RenriRexPreferences.getInstance().getPunchSoundType() == 0) {
        playPunchSound();
      } else if (RenriRexPreferences.getInstance().getPunchSoundType() == 2) {
        playShortPunchSound();
        if (punch != null && punch.getSplitSecs() > 0) {
          // 2秒後にスプリットの読み上げ
          Handler handler = new Handler(Looper.getMainLooper());
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              SpeechManager.getInstance(MapActivity.this).speakAutoPunch(
                  punch.getNumber(), punch.getSplitSecs());
            }
          }, 2000L);
        }
      } else {
        playShortPunchSound();
      }
    } else {
      vibrateShort();
      // 通常の短い音
      playShortPunchSound();
    }
  }

  /**
   * GoogleMap操作
   */
  @Override
  public void onCameraMove() {
    CameraPosition position = mMap.getCameraPosition();
    mScaleView.update(position.zoom, position.target.latitude);
  }

  @Override
  public void onCameraIdle() {
    CameraPosition position = mMap.getCameraPosition();
    mScaleView.update(position.zoom, position.target.latitude);
  }

  @Override
  public void onCameraChange(CameraPosition position) {
    mScaleView.update(position.zoom, position.target.latitude);
  }



  private void selectGpxFile() {
    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
      // ログインが必要であることを伝える
      mAlertDialog = UiUtils.createAlertDialogBuilder(this)
          .setTitle(R.string.confirmation)
          .setMessage(R.string.need_login_to_start)
          .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent intent = new Intent(MapActivity.this, AuthUiActivity.class);
              startActivity(intent);
            }
          })
          .setNegativeButton(R.string.cancel, null)
          .show();
    } else {
      Toast.makeText(this, R.string.import_gpx, Toast.LENGTH_SHORT).show();
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("*/*");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      startActivityForResult(Intent.createChooser(intent, getString(R.string.import_gpx)),
          103);
    }
  }

  /**
   * ニックネーム変更
   */
  public void changeDisplayName() {
    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
      // ログインが必要であることを伝える
      UiUtils.showInfoDialog(this, getString(R.string.login_required));
    } else {
      final String orgDispname = CurrentUserInfo.getInstance().getDisplayName(mEventId);

      AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(this);
      builder.setTitle(R.string.change_display_name_for_event);
      builder.setMessage(R.string.enter_new_display_name);
      final EditText input = new EditText(this);
      input.setInputType(InputType.TYPE_CLASS_TEXT);
      input.setText(orgDispname);
      input.setPadding(40, 20, 40, 20);
      input.setFilters(new InputFilter[]
          {new InputFilter.LengthFilter(40)});
      builder.setView(input);
      builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          String dispname = input.getText().toString().trim();
          if (dispname.length() > 0 && !dispname.equals(orgDispname)) {
            CurrentUserInfo.getInstance().setDisplayName(dispname, mEventId);
          }
        }
      });
      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      });

      mAlertDialog = builder.show();
    }
  }

  /**
   * エントリ番号を変更
   */
  private void changeEntryNumber() {
    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
      // ログインが必要であることを伝える
      UiUtils.showInfoDialog(this, getString(R.string.login_required));
      return;
    }

    int orgNumber;

    if (mRun != null && mRun.getStatus() != Run.Status.READY) {
      orgNumber = mRun.getEntryNumber();
    } else {
      orgNumber = CurrentUserInfo.getInstance().getEntryNumber(mEventId);
    }

    AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(this);
    builder.setTitle((orgNumber > 0) ? R.string.update_entry_number : R.string.set_entry_number);
    builder.setMessage(R.string.update_entry_number_note);
    final EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    input.setHint(R.string.entry_number);
    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
    if (orgNumber > 0) {
      input.setText(String.valueOf(orgNumber));
    }
    input.setPadding(40, 20, 40, 20);
    builder.setView(input);
    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        int number = 0;
        String s = input.getText().toString().trim();
        if (!TextUtils.isEmpty(s)) {
          number = Integer.parseInt(s);
        }
        CurrentUserInfo.getInstance().setEntryNumber(number, mEventId);
        if (mRun != null && mRun.getStatus() != Run.Status.READY) {
          // 走行中の走行レコードも更新する
          mRun.setEntryNumber(number);
          DataManager.getInstance().updateRun(mRun, true);
        }
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });

    mAlertDialog = builder.show();
  }

  /**
   * チーム名を変更
   */
  public void changeTeamName() {
    if (!mIsTeamScoreMode || mTeamActivitySnapshot == null) {
      return;
    }
    final String orgTeamName = TeamActivityUtils.getTeamName(mTeamActivitySnapshot);

    AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(this);
    builder.setTitle(R.string.update_team_name);
    final EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    input.setText(orgTeamName);
    input.setPadding(40, 20, 40, 20);
    input.setFilters(new InputFilter[]
        {new InputFilter.LengthFilter(40)});
    builder.setView(input);
    builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String newTeamName = input.getText().toString().trim();
        if (newTeamName.length() > 0 && !newTeamName.equals(orgTeamName)) {
          mTeamActivitySnapshot.getReference().update("teamName", newTeamName);
        }
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });

    mAlertDialog = builder.show();
  }

  private void purchase() {
    if (CurrentUserInfo.getInstance().isIdentified()) {
      if (mPackage != null) {
        mHud = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .show();
        long duration = 2592000000L; // 30日
        Date validUntil = CalendarUtils.getEndOfDay(new Date(System.currentTimeMillis() + duration));
        PurchaseUtils.createPendingInvoice("play", FirebaseAuth.getInstance().getUid(),
            mEventId, mEvent.getName(), mCategoryId, mCategory.getName(), validUntil, null,
            mPackage, new ObjectCallback<DocumentReference>() {
              @Override
              public void done(final DocumentReference dr, Exception e) {
                if (e != null) {
                  // 異常
                  dismissHud();
                  UiUtils.showAlertDialog(MapActivity.this, e.getLocalizedMessage());
                } else {
                  // 購入処理
                  Purchases.getSharedInstance().purchasePackage(MapActivity.this, mPackage,
                      new PurchaseCallback() {
                        @Override
                        public void onCompleted(StoreTransaction storeTransaction,
                            CustomerInfo customerInfo) {
                          // 購入完了
                          dr.update("valid", true, "status", "ok")
                              .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                  dismissHud();
                                  mPurchased = true;
                                  mMap.getUiSettings().setScrollGesturesEnabled(true);
                                  mMap.getUiSettings().setZoomGesturesEnabled(true);
                                  mMap.getUiSettings().setRotateGesturesEnabled(true);
                                  updateUi();
                                }
                              })
                              .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                  // エラー
                                  dismissHud();
                                  dr.update("status", "error " + e.getMessage());
                                  UiUtils.showAlertDialog(MapActivity.this,
                                      e.getLocalizedMessage());
                                }
                              });
                        }

                        @Override
                        public void onError(PurchasesError purchasesError,
                            boolean b) {
                          dismissHud();
                          if (b) {
                            // cancelled
                            dr.delete();
                            UiUtils.showInfoDialog(MapActivity.this,
                                R.string.cancelled_sentence);
                          } else {
                            // purchase error
                            dr.update("status", "error " + purchasesError.getCode()
                                + " " + purchasesError.getMessage());
                            UiUtils.showAlertDialog(MapActivity.this, purchasesError.getMessage());
                          }
                        }
                      });
                }
              }
            });
      }
    }
  }

  private void startCommandsListener() {
    DocumentReference activityRef = UploadManager.getInstance().getCurrentActivityRef();
    if (activityRef == null) {
      return;
    }
    CollectionReference commandsRef = activityRef.collection("commands");
    Query query = commandsRef.orderBy("timestamp", Query.Direction.DESCENDING).limit(1);

    if (mCommandsListener != null) {
      mCommandsListener.remove();
    }
    mCommandsListener = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
      @Override
      public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
        if (e != null) {
          Log.e("MapActivity", "Error fetching commands: ", e);
          return;
        }

        if (snapshots != null && !snapshots.isEmpty()) {
          DocumentSnapshot snapshot = snapshots.getDocuments().get(0);
          String type = snapshot.getString("type");
          if (type != null) {
            if (type.equals("forceEnd")) {
              Log.d("MapActivity", "Force end command received");
              cancelRun();
              UiUtils.showAlertDialog(MapActivity.this, getString(R.string.play_ended_by_event_organizer));
            } else if (type.equals("forceVisit")) {
              Log.d("MapActivity", "Force visit command received");
              String spotId = snapshot.getString("spotId");
              if (spotId != null) {
                Spot spot = getSpot(spotId);
                if (spot != null && !isPunchedSpot(spot)) {
                  punchSpot(spot, null);
                }
              }
            }
          }
        }
      }
    });
  }

  private void showOtherPlayers(final boolean showHud) {
    mShowsOtherPlayers = true;
    if (showHud) {
      mHud = KProgressHUD.create(MapActivity.this)
          .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
          .setCancellable(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              hideOtherPlayers();
          }
        })
          .show();
    }

    CollectionReference collection;
    if (mIsTest) {
      collection = FirestoreUtils.getRootCollection("activitiesTest");
    } else {
      collection = FirestoreUtils.getRootCollection("activities");
    }
    Query query;
    if (mIsTeamScoreMode && mTeamNumber > 0) {
      query = collection.whereEqualTo("event", mEventId)
          .whereEqualTo("category", mCategoryId)
          .whereEqualTo("entryNumber", mTeamNumber)
          .whereGreaterThan("startDate", new Date(System.currentTimeMillis() - 43200000L)) // 12時間前以降
          .orderBy("startDate", Query.Direction.ASCENDING);
    } else {
      query = collection.whereEqualTo("event", mEventId)
          .whereEqualTo("category", mCategoryId)
          .whereGreaterThan("startDate", new Date(System.currentTimeMillis() - 43200000L)) // 12時間前以降
          .orderBy("startDate", Query.Direction.ASCENDING);
    }

    mHasProcessedFirstSnapshot = false;

    if (mActivitiesListener != null) {
      mActivitiesListener.remove();
    }
    mActivitiesListener = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
      @Override
      public void onEvent(@Nullable QuerySnapshot snapshots,
          @Nullable FirebaseFirestoreException e) {
        dismissHud();
        if (snapshots == null) {
          return;
        }

        mLatestQuerySnapshot = snapshots;
        mAllActivities = mLatestQuerySnapshot.getDocuments();

        if (mIsTimerRunning && mHasProcessedFirstSnapshot) {
          // タイマー動作中
          return;
        }

        mHasProcessedFirstSnapshot = true;
        refreshOtherPlayers();
      }
    });
  }

}
