package jp.co.renrirex.playground.map;

import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.TextView;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.firestore.DocumentSnapshot;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.firestore.DataManager;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.purchase.Invoice;
import jp.co.renrirex.playground.util.MathUtils;
import jp.co.renrirex.playground.util.NotificationUtils;
import jp.co.renrirex.playground.util.TeamActivityUtils;

public class MapActivity extends BaseMessageMapActivity implements OnMapReadyCallback,
    GoogleMap.OnCameraMoveListener,
    GoogleMap.OnCameraIdleListener,
    GoogleMap.OnCameraChangeListener,
    Punchable {
  private Consts.DistanceZone mCurrentDistanceZone;
  private TextView mDistanceLabel;
  private TextView mFullScoreLabel;
  private TextView mFullSpotsLabel;
  private TextView mGpsStatusLabel;
  private TextView mGpsTitleLabel;
  private Invoice mInvoice;
  private boolean mIsTeamScoreMode;
  private TextView mMyScoreLabel;
  private TextView mMySpotsLabel;
  private TextView mPaceLabel;
  private Map<Integer, Integer> mPaceRefSplitsByControlNum;
  private boolean mPaymentNeeded;
  private boolean mPurchased;
  private Run mRun;
  private DocumentSnapshot mTeamActivitySnapshot;
  private TextView mTeamScoreLabel;
  private TextView mTeamSpotsLabel;
  private TextView mTimeLabel;

  /**
   * While true, needsPurchase always returns false.
   */
  private boolean mIsTest = false;

  // While true, no local notification is shown.
  private boolean mIsMassStartReady = false;

  private void showLocalNotification(Spot spot) {
    // Any missing run or course data quietly suppresses the notification rather than failing.
    if (spot == null || mRun == null || mCategory == null || mCourse == null || mAllSpots == null) {
      return;
    }
    if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
      return;
    }
    if (mIsMassStartReady) {
      return;
    }
    Lifecycle.State appState = getLifecycle().getCurrentState();
    // In the foreground, notifications are only shown for auto-punch categories. In the background
    // they are shown for every category.
    if (appState.isAtLeast(Lifecycle.State.RESUMED)) {
      if (!mCategory.hasAutoPunchType()) {
        // In the foreground without auto punch, no notification is shown.
        return;
      }
    }

    String notificationTitle;
    if (spot.getType() == Spot.Type.START) {
      notificationTitle = getString(R.string.notification_started);
    } else if (spot.getType() == Spot.Type.CONTROL) {
      String spotName =
          spot.getLabel() != null ? spot.getLabel() : String.valueOf(spot.getNumber());
      notificationTitle =
          String.format(getString(R.string.notification_punched_format), spotName);
    } else if (spot.getType() == Spot.Type.FINISH) {
      notificationTitle = getString(R.string.notification_finished);
    } else {
      // Spot types other than start, control and finish never produce a notification.
      return;
    }

    if (spot.isPauseLegStart()) {
      getString(R.string.notification_paused);
    } else if (spot.isPauseLegEnd()) {
      getString(R.string.notification_resumed);
    }

    StringBuilder notificationBody = new StringBuilder();
    if (!mCourse.isPointType()) {
      notificationBody.append(mRun.getScore()).append(" pt").append(" \u2022 ");
    }

    // Free courses count every spot as a control. Other courses leave two spots out of the count,
    // which are taken to be the start and the finish.
    int totalControlCount = mCourse.isFreeType()
        ? mAllSpots.size()
        : mAllSpots.size() - 2;
    notificationBody.append(getNumPunchedControlSpots())
        .append(" / ").append(totalControlCount)
        .append(" \u2022 ");

    if (mCourse.isPointType()) {
      // The start punch shows zero elapsed time. Later punches show the run's accumulated time.
      long punchSecs = spot.getType() != Spot.Type.START
          ? mRun.getDurationSecsInt()
          : 0;
      notificationBody.append(MathUtils.stringifySecondCount(punchSecs));
    } else {
      // At the start punch the full limit is shown. With a 90 min limit this is 5400 s, and later
      // punches subtract the run's duration from it.
      long timeLeftSecs = (spot.getType() == Spot.Type.START)
          ? (mCategory.getDurationMinutes() * 60)
          : (mCategory.getDurationMinutes() * 60) - mRun.getDurationSecsInt();
      if (timeLeftSecs > 0) {
        notificationBody.append(
            String.format(getString(R.string.notification_score_time_format),
                MathUtils.stringifySecondCount(timeLeftSecs)));
      } else {
        notificationBody.append(getString(R.string.notification_time_limit_exceeded));
      }
    }
    NotificationUtils.showPlayActionNotification(
        this,
        this.getClass(),
        notificationTitle,
        notificationBody.toString());
  }

  @Override
  public void updateQuizAnswer(Punch punch) {
    DataManager.getInstance().updateQuizAnswer(punch);
    DataManager.getInstance().updateRun(mRun, false);
  }

  private void updateUi() {
    updateSpotsForCurrentLocation();
    updateLabels();
    updateButtons();
    updateTeamPanel();
  }

  /**
   * 時間・距離・得点・チェックポイント数・ペース・GPSのラベル表示を更新
   */
  private void updateLabels() {
    updateTimeLabel();
    updateDistanceLabel();
    updatePointsLabel();
    updateSpotsLabel();
    updatePaceLabel();
    updateGpsLabel();
  }

  private void updateTimeLabel() {
    if (mIsTeamScoreMode) {
      updateTimeLabelForTeamPlay();
    } else {
      updateTimeLabelForSinglePlay();
    }
  }

  /**
   * 残り時間を更新 (個人戦用)
   */
  private void updateTimeLabelForSinglePlay() {
    if (mCategory == null || mCourse == null || mAllSpots == null) {
      return;
    }

    // 個人用
    long remainingTimeSecs = 0;
    long nowMillis = System.currentTimeMillis();
    if (mRun == null || mRun.getStatus() == Run.Status.READY) {
      // Run初期化前
      if (mCategory.isMassStart()) {
        // Before a mass start the label counts down to the start time. A start 90 s away shows 90
        // s.
        if (nowMillis < mCategory.getStartTime().getTime()) {
          // マススタート
          remainingTimeSecs = (mCategory.getStartTime().getTime() - nowMillis) / 1000;
        } else {
          if (mCourse.isPointType()) {
            remainingTimeSecs = (mCategory.getStartTime().getTime() - nowMillis) / 1000;
          } else {
            // 時間切れ判定：制限時間 - (現在時刻 - マススタート開始時刻)
            remainingTimeSecs = -Math.abs((mCategory.getDurationMinutes() * 60)
                + ((mCategory.getStartTime().getTime() - nowMillis) / 1000));
          }
        }
      } else {
        if (mCourse.isPointType()) {
          // A point game without a mass start shows zero until the run is created.
          remainingTimeSecs = 0;
        } else {
          // のんびり競技の場合は、残り時間 = 制限時間
          remainingTimeSecs = (mCategory.getDurationMinutes() * 60);
        }
      }
    } else {
      // Run初期化後
      if (mCategory.isMassStart()) {
        if (nowMillis < mCategory.getStartTime().getTime()) {
          // マススタートで、スタート前の場合
          remainingTimeSecs = (mCategory.getStartTime().getTime() - nowMillis) / 1000;
        } else {
          // マススタートで、スタート後の場合
          if (mCourse.isPointType()) {
            // マススタートのポイントゲームは単に経過時間を時間表示にする
            remainingTimeSecs = mRun.getDurationSecsInt();
          } else {
            // マススタートのポイントゲーム以外の場合

            // 残り時間 = 制限時間 - 積算時間
            remainingTimeSecs = (mCategory.getDurationMinutes() * 60)
                - mRun.getDurationSecsInt();
          }
        }
      } else {
        if (mCourse.isPointType()) {
          // のんびりポイントゲームの場合は積算時間
          remainingTimeSecs = mRun.getDurationSecsInt();
        } else {
          // マススタートでないのんびりポイントゲーム以外の場合

          // 残り時間 = 制限時間 - 積算時間
          remainingTimeSecs = (mCategory.getDurationMinutes() * 60)
              - mRun.getDurationSecsInt();
        }
      }
    }

    if (remainingTimeSecs >= 0) {
      if (mRun != null && mRun.isPaused()) {
        // The colour follows the parity of the wall-clock second, so repeated redraws make a
        // paused run blink.
        if (System.currentTimeMillis() / 1000 % 2 == 0) {
          mTimeLabel.setTextColor(getResources().getColor(R.color.time_paused));
        } else {
          mTimeLabel.setTextColor(getResources().getColor(R.color.time_paused_light));
        }
      } else {
        mTimeLabel.setTextColor(getResources()
            .getColor(R.color.text_default_material_light_primary));
      }
    } else {
      if (System.currentTimeMillis() / 1000 % 2 == 0) {
        mTimeLabel.setTextColor(getResources().getColor(R.color.material_red_a200));
      } else {
        // This is the same hue as the red used on even seconds, but with alpha 0x80, which is
        // about half opacity. Alternating the two makes an overdue time blink.
        mTimeLabel.setTextColor(Color.parseColor("#80FF5252"));
      }
    }
    mTimeLabel.setText(MathUtils.stringifySecondCount(remainingTimeSecs));
  }

  /**
   * 残り時間を更新 (チームプレイ用)
   *
   * 残り時間（秒）= 制限時間（秒） - チームの積算時間（秒）で表示
   */
  private void updateTimeLabelForTeamPlay() {
    if (mCategory == null || mCourse == null || mAllSpots == null) {
      return;
    }

    // The team timer is not computed for point games, so a fixed placeholder is shown.
    if (mCourse.isPointType()) {
      // ポイントゲームの場合は対応しない
      mTimeLabel.setText("-:--:--");
      return;
    }
    // 現在時刻・チームの積算時間
    long nowMillis = System.currentTimeMillis();
    long sumDurationSecs = getTeamDurationSecs();
    long remainingTimeSecs;

    // 残り時間
    if (mRun == null || mRun.getStatus() == Run.Status.READY) {
      // Run初期化前
      if (mCategory.isMassStart()) {
        if (nowMillis < mCategory.getStartTime().getTime()) {
          // マススタートで、スタート前の場合
          remainingTimeSecs = (mCategory.getStartTime().getTime() - nowMillis) / 1000;
        } else {
          // マススタートで、スタート済みの場合

          if (sumDurationSecs > 0) {
            // チーム戦
            long averageTimeSecs = sumDurationSecs;
            remainingTimeSecs = (mCategory.getDurationMinutes() * 60)
                - averageTimeSecs;
          } else {
            // 未だデータがない場合は、マススタート開始時刻からの単独戦の残り時間を表示
            remainingTimeSecs = -Math.abs((mCategory.getDurationMinutes() * 60)
                + ((mCategory.getStartTime().getTime() - nowMillis) / 1000));
          }
        }
      } else {
        long averageTimeSecs = sumDurationSecs;
        remainingTimeSecs = (mCategory.getDurationMinutes() * 60)
            - averageTimeSecs;
      }
    } else {
      // Run初期化後
      if (mCategory.isMassStart()) {
        if (nowMillis < mCategory.getStartTime().getTime()) {
          // マススタートで、スタート前の場合
          remainingTimeSecs = (mCategory.getStartTime().getTime() - nowMillis) / 1000;
        } else {
          // マススタートで、スタート後の場合

          if (sumDurationSecs > 0) {
            // チーム戦
            long averageTimeSecs = sumDurationSecs;
            remainingTimeSecs = (mCategory.getDurationMinutes() * 60L)
                - averageTimeSecs;
          } else {
            // 未だデータがない場合は、個人戦の残り時間を表示
            remainingTimeSecs = (mCategory.getDurationMinutes() * 60L)
                - mRun.getDurationSecsInt();
          }
        }
      } else {
        if (sumDurationSecs > 0) {
          long averageTimeSecs = sumDurationSecs;
          remainingTimeSecs = (mCategory.getDurationMinutes() * 60L)
              - averageTimeSecs;
        } else {
          // 未だデータがない場合は、個人戦の残り時間を表示
          remainingTimeSecs = (mCategory.getDurationMinutes() * 60L)
              - mRun.getDurationSecsInt();
        }
      }
    }

    // 表示
    if (remainingTimeSecs >= 0) {
      // The normal colour is used while this player's run is running or the team is not running.
      // If the team runs without this player, the paused colours blink.
      if ((mRun != null && mRun.getStatus() == Run.Status.RUNNING) ||
          !TeamActivityUtils.isTeamRunning(mTeamActivitySnapshot)) {
        mTimeLabel.setTextColor(getResources()
            .getColor(R.color.text_default_material_light_primary));
      } else {
        if (System.currentTimeMillis() / 1000 % 2 == 0) {
          mTimeLabel.setTextColor(getResources().getColor(R.color.time_paused));
        } else {
          mTimeLabel.setTextColor(getResources().getColor(R.color.time_paused_light));
        }
      }
    } else {
      // An overdue time blinks only while the team is running. Otherwise it stays solid red.
      if (TeamActivityUtils.isTeamRunning(mTeamActivitySnapshot)) {
        if (System.currentTimeMillis() / 1000 % 2 == 0) {
          mTimeLabel.setTextColor(getResources().getColor(R.color.material_red_a200));
        } else {
          mTimeLabel.setTextColor(Color.parseColor("#80FF5252"));
        }
      } else {
        mTimeLabel.setTextColor(getResources().getColor(R.color.material_red_a200));
      }
    }
    mTimeLabel.setText(MathUtils.stringifySecondCount(remainingTimeSecs));
  }

  private void updateDistanceLabel() {
    if (mCategory == null || mCourse == null || mAllSpots == null) {
      return;
    }

    // Before a mass start, the distance label shows a start-time caption instead of a distance.
    if (mCategory.isMassStart() && mCategory.getStartTime().after(new Date())) {
      mDistanceLabel.setText(R.string.to_start_time_label);
      return;
    }

    if (mRun != null) {
      // Metres are shown as kilometres with two decimals, so 1234 m shows as "1.23 km".
      mDistanceLabel.setText(String.format("%.2f km", mRun.getDistanceMeters() / 1000.0));
    } else {
      mDistanceLabel.setText("0.00 km");
    }
  }

  private void updatePointsLabel() {
    if (mCategory == null || mCourse == null || mAllSpots == null) {
      return;
    }

    // Point games hide the score and also clear its text.
    if (mCourse.isPointType()) {
      // ポイントゲームの場合は獲得ポイントを非表示
      mMyScoreLabel.setVisibility(View.GONE);
      mMyScoreLabel.setText("");
      return;
    }

    // 獲得ポイント
    int myScore = 0;
    if (mRun != null) {
      myScore = mRun.getScore();
    }
    mMyScoreLabel.setVisibility(View.VISIBLE);
    mMyScoreLabel.setText(String.format("%d pt", myScore));

    // チーム戦の場合は、個人とチームの両方を表示
    if (mIsTeamScoreMode) {
      int teamScore = 0;
      if (mTeamActivitySnapshot != null) {
        // チーム戦 ... 獲得済みチェックポイントの得点の合計をチーム得点とする
        Collection<Spot> spots = mAllSpots;
        for (Spot spot : spots) {
          if (spot.getType() != Spot.Type.CONTROL || !isPunchedSpot(spot)) {
            continue;
          }
          // 獲得チェック位置ポイント
          teamScore += spot.getNumber();
        }
        // チームクイズポイント
        teamScore += TeamActivityUtils.getTeamQuizScore(mTeamActivitySnapshot);
        // チーム制限時間超過によるペナルティ
        int teamDurationSecs = getTeamDurationSecs();
        int limitTimeSecs = mCategory.getDurationMinutes() * 60;
        if (limitTimeSecs < teamDurationSecs) {
          // Any started minute over the limit counts as a whole minute. With a 3600 s limit and
          // 3661 s used, (61 + 59) / 60 gives 2 minutes of penalty.
          int teamExtraMins = (teamDurationSecs - limitTimeSecs + 59) / 60;
          teamScore -= mCategory.getPenaltyPerMinute() * teamExtraMins;
        }
      }
      // In team mode the plain number replaces the "pt" text set just above. The course total
      // carries the unit instead.
      mMyScoreLabel.setText(String.format("%d", myScore));
      mTeamScoreLabel.setText(String.format("%d", teamScore));
      mFullScoreLabel.setText(String.format("%dpt", mCourse.getTotalPunchScore()));
    }
  }

  private void updateSpotsLabel() {
    if (mCategory == null || mCourse == null || mAllSpots == null) {
      return;
    }

    int numControlSpots = mCourse.getNumControlSpots();
    // Courses without control spots leave the spot label empty.
    if (numControlSpots <= 0) {
      mMySpotsLabel.setText("");
      return;
    }

    if (mIsTeamScoreMode) {
      mMySpotsLabel.setTextSize(20);
      mMySpotsLabel.setText(String.format("%d", mRun != null ? mRun.getNumPunchedControlSpots() : 0));
      mTeamSpotsLabel.setText(String.format("%d", getNumPunchedControlSpots()));
      mFullSpotsLabel.setText(String.format("%dcp", numControlSpots));
    } else {
      if (mCourse.isPointType()) {
        if (mPaceRefSplitsByControlNum == null || mPaceRefSplitsByControlNum.isEmpty()) {
          mMySpotsLabel.setTextSize(40);
          mMySpotsLabel.setText(String.format("%d/%d",
              getNumPunchedControlSpots(), numControlSpots));
        } else {
          mMySpotsLabel.setTextSize(28);
          mMySpotsLabel.setText(String.format("%d / %d",
              getNumPunchedControlSpots(), numControlSpots));
        }
      } else {
        mMySpotsLabel.setTextSize(18);
        mMySpotsLabel.setText(String.format("%d / %d", getNumPunchedControlSpots(), numControlSpots));
      }
    }
  }

  private void updatePaceLabel() {
    if (mPaceLabel == null) { return; }

    if (mPaceRefSplitsByControlNum == null || mPaceRefSplitsByControlNum.isEmpty()) {
      mPaceLabel.setVisibility(View.GONE);
      return;
    }
    mPaceLabel.setVisibility(View.VISIBLE);
    // With no punched controls the gap stays 0, which is shown in the neutral grey.
    int gapToPace = 0;
    int numPunchedControlSpots = getNumPunchedControlSpots();
    if (numPunchedControlSpots != 0 && mRun != null) {
      Punch latestPunch = mRun.getLastPunch();
      if (latestPunch != null) {
        int splitSecs = latestPunch.getSplitSecs();
        // Once finished, the reference split is looked up with key 0.
        int controlNum = 0;
        if (mRun.getStatus() != Run.Status.FINISHED) {
          controlNum = numPunchedControlSpots;
        }
        // The reference splits are keyed by how many controls have been punched. Once the run is
        // finished, key 0 is used instead.
        Integer paceSplitSecs = mPaceRefSplitsByControlNum.get(controlNum);
        if (splitSecs > 0 && paceSplitSecs != null && paceSplitSecs > 0) {
          // A positive gap means slower than the reference. A split of 600 s against a reference
          // of 570 s gives +30, drawn in the red colour, while a negative gap is drawn in the
          // green colour.
          gapToPace = splitSecs - paceSplitSecs;
        } else {
          // Integer.MAX_VALUE marks a pace that is unknown. It shows as a grey "?", and it is used
          // whenever the split or the reference split is missing or not positive.
          gapToPace = Integer.MAX_VALUE;
        }
      } else {
        gapToPace = Integer.MAX_VALUE;
      }
    }
    if (gapToPace == Integer.MAX_VALUE) {
      mPaceLabel.setText("?");
      mPaceLabel.setTextColor(getResources().getColor(R.color.gray));
    } else {
      mPaceLabel.setText(MathUtils.stringifyPaceDelta(gapToPace));
      if (gapToPace < 0) {
        mPaceLabel.setTextColor(getResources().getColor(R.color.flat_color_nephritis));
      } else if (gapToPace > 0) {
        mPaceLabel.setTextColor(getResources().getColor(R.color.flat_color_alizarin));
      } else {
        mPaceLabel.setTextColor(getResources().getColor(R.color.material_gray_850));
      }
    }
  }

  private void updateGpsLabel() {
    Location location = getLastLocation();
    // A missing fix or a negative accuracy is shown as no GPS.
    if (location == null || location.getAccuracy() < 0) {
      mGpsStatusLabel.setText(R.string.gps_no);
      mGpsStatusLabel.setTextColor(getResources().getColor(R.color.flat_color_alizarin));
    } else {
      // 測位精度に応じて GPS の状態を表示する
      if (location.getAccuracy() < 48F) {
        mGpsStatusLabel.setText(R.string.gps_good);
        mGpsStatusLabel.setTextColor(getResources().getColor(R.color.flat_color_nephritis));
      } else if (location.getAccuracy() < 163F) {
        mGpsStatusLabel.setText(R.string.gps_fair);
        mGpsStatusLabel.setTextColor(getResources().getColor(R.color.flat_color_sun_flower));
      } else {
        mGpsStatusLabel.setText(R.string.gps_poor);
        mGpsStatusLabel.setTextColor(getResources().getColor(R.color.flat_color_orange));
      }
    }

    if (mCategory != null) {
      String trackingMode = mCategory.getLocationTrackingMode();
      // The title is rewritten only for tracking modes other than standard and continuousSaver.
      // Modes other than smart1 and smart2 leave just "GPS ".
      if (trackingMode != null &&
          !"standard".equals(trackingMode) &&
          !"continuousSaver".equals(trackingMode)) {
        StringBuilder builder = new StringBuilder();
        builder.append("GPS ");

        // 現在のレベルを表示
        if ("smart1".equals(trackingMode)) {
          if (mCurrentDistanceZone == Consts.DistanceZone.VERY_NEAR) {
            builder.append("\u28F8");
          } else if (mCurrentDistanceZone == Consts.DistanceZone.NEAR) {
            builder.append("\u2878");
          } else if (mCurrentDistanceZone == Consts.DistanceZone.MID) {
            builder.append("\u2858");
          } else if (mCurrentDistanceZone == Consts.DistanceZone.FAR) {
            builder.append("\u2848");
          } else {
            // Each distance zone has its own glyph. A null or unlisted zone falls through to this
            // one.
            builder.append("\u2840");
          }
        } else if ("smart2".equals(trackingMode)) {
          if (mCurrentDistanceZone == Consts.DistanceZone.VERY_NEAR) {
            builder.append("\u28FC");
          } else if (mCurrentDistanceZone == Consts.DistanceZone.NEAR) {
            builder.append("\u287C");
          } else if (mCurrentDistanceZone == Consts.DistanceZone.MID) {
            builder.append("\u285C");
          } else if (mCurrentDistanceZone == Consts.DistanceZone.FAR) {
            builder.append("\u284C");
          } else {
            builder.append("\u2844");
          }
        }
        mGpsTitleLabel.setText(builder.toString());
      }
    }
  }

  /**
   * This needs mCategory to be set whenever mRun exists, because mCategory is not null-checked
   * here.
   */
  private boolean isAutoStartReady() {
    // 自動パンチの種目で、READY 状態であれば自動的に開始する。
    if (mRun == null) { return false; }
    if (mRun.getStatus() != Run.Status.READY) { return false; }
    return mCategory.hasAutoPunchType();
  }

  /**
   * mIsTest skips the purchase check entirely. Otherwise mCategory must be set.
   */
  private boolean needsPurchase() {
    if (mIsTest) { return false; }
    // A purchase is needed only if the category has a paid item or payment is flagged, nothing has
    // been purchased yet, and there is no invoice.
    if (!mCategory.hasPaidItem() && !mPaymentNeeded) { return false; }
    if (mPurchased) { return false; }
    return mInvoice == null;
  }
}
