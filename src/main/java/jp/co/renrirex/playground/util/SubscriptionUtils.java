/*
 * Decides whether the user holds subscription entitlements such as "lite" and "pro". checkActive
 * tries, in order, the CommonUtils.isItadakiApp check, the admin preference, and entitlements held
 * in CurrentUserInfo. Only then does it fetch RevenueCat customer info asynchronously. The Promise
 * variants wrap checkActive's callback in a jdeferred Deferred, while the isXxx methods check a
 * CustomerInfo the caller already has.
 */
package jp.co.renrirex.playground.util;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.PackageType;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

import java.util.List;

import jp.co.renrirex.playground.settings.RenriRexPreferences;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class SubscriptionUtils {

  /**
   * A missing entitlement key counts as inactive.
   */
  private static boolean isEntitlementActive(CustomerInfo customerInfo, String entitlement) {
    EntitlementInfo entitlementInfo = customerInfo.getEntitlements().get(entitlement);
    if (null == entitlementInfo) return false;

    return entitlementInfo.isActive();
  }

  /**
   * An empty list returns false.
   */
  private static boolean isAnyOfEntitlementsActive(CustomerInfo customerInfo, List<String> entitlementList) {
    for (String entitlement : entitlementList) {
      if (isEntitlementActive(customerInfo, entitlement)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Unlike isProPlanActive, this ignores the admin subscription preference.
   */
  public static boolean isLitePlanActive(CustomerInfo customerInfo) {
    CurrentUserInfo currentUserInfo = CurrentUserInfo.getInstance();
    if (currentUserInfo.hasValidEntitlement("lite")) return true;
    return isEntitlementActive(customerInfo, "lite");
  }

  public static boolean isProPlanActive(CustomerInfo customerInfo) {
    RenriRexPreferences pref = RenriRexPreferences.getInstance();
    if (pref.isSubscriptionForAdminEnabled()) return true;

    CurrentUserInfo currentUserInfo = CurrentUserInfo.getInstance();
    if (currentUserInfo.hasValidEntitlement("pro")) return true;
    return isEntitlementActive(customerInfo, "pro");
  }

  public static void checkLiteOrProPlanActive(final BooleanCallback callback) {
    checkActive(List.of("lite", "pro"), callback);
  }

  public static void checkProPlanActive(final BooleanCallback callback) {
    checkActive("pro", callback);
  }

  public static void checkActive(String entitlement, final BooleanCallback callback) {
    checkActive(List.of(entitlement), callback);
  }

  /**
   * The early branches call the callback synchronously on the caller's thread; only the RevenueCat
   * path answers later. Each path calls done exactly once.
   */
  public static void checkActive(final List<String> entitlementList, final BooleanCallback callback) {
    if (CommonUtils.isItadakiApp()) {
      callback.done(true, null);
      return;
    }

    RenriRexPreferences pref = RenriRexPreferences.getInstance();
    if (pref.isSubscriptionForAdminEnabled()){
      callback.done(true, null);
      return;
    }

    // ユーザー情報に有効な契約があれば、それをもとに有効な契約かどうかを判断する
    CurrentUserInfo currentUserInfo = CurrentUserInfo.getInstance();
    for (String entitlement : entitlementList) {
      if (currentUserInfo.hasValidEntitlement(entitlement)) {
        callback.done(true, null);
        return;
      }
    }

    Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
      @Override
      public void onReceived(CustomerInfo customerInfo) {
        boolean entitled = isAnyOfEntitlementsActive(customerInfo, entitlementList);
        callback.done(entitled, null);
      }

      @Override
      public void onError(PurchasesError purchasesError) {
        String message = purchasesError.getMessage();
        // Only the error message is carried over, wrapped in a plain Exception, with false as the
        // result.
        callback.done(false, new Exception(message));
      }
    });
  }

  // Promise ベースの checkLiteOrProPlanActive
  public static Promise<Boolean, Exception, Void> checkLiteOrProPlanActivePromise() {
    return checkActivePromise(List.of("lite", "pro"));
  }

  // Promise ベースの checkProPlanActive
  public static Promise<Boolean, Exception, Void> checkProPlanActivePromise() {
    return checkActivePromise("pro");
  }

  // Promise ベースの checkActive（単一Entitlement）
  public static Promise<Boolean, Exception, Void> checkActivePromise(String entitlement) {
    return checkActivePromise(List.of(entitlement));
  }

  // Promise ベースの checkActive（Entitlementリスト）
  public static Promise<Boolean, Exception, Void> checkActivePromise(final List<String> entitlementList) {
    // May already be resolved when returned, because the early branches of checkActive finish
    // synchronously.
    final Deferred<Boolean, Exception, Void> deferred = new DeferredObject<>();
    checkActive(entitlementList, new BooleanCallback() {
      @Override
      public void done(boolean success, Exception e) {
        if (e != null) {
          deferred.reject(e);
        } else {
          deferred.resolve(success);
        }
      }
    });
    return deferred.promise();
  }

  /**
   * Fixed English text; any other package type gives "Unknown".
   */
  public static String getSubscriptionPeriodString(PackageType packageType) {
    if (packageType == PackageType.WEEKLY) {
      return "1 week";
    } else if (packageType == PackageType.MONTHLY) {
      return "1 month";
    } else if (packageType == PackageType.ANNUAL) {
      return "1 year";
    }
    return "Unknown";
  }
}
