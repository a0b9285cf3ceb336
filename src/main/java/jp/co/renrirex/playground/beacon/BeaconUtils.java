/*
 * Decides whether a Spot counts as "in range" from a set of scanned beacons. Beacons that fail the
 * Eddystone filter, lack identifiers, belong to another namespace or lie beyond the spot's range
 * are skipped, and the instance IDs of the rest are collected. The result then compares those IDs
 * with the spot's instance list using its match type.
 */
package jp.co.renrirex.playground.beacon;

import java.util.HashSet;
import java.util.Set;

import jp.co.renrirex.playground.map.symbol.Spot;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.apache.commons.collections4.CollectionUtils;

/**
 * ビーコン関係ユーティリティークラス。
 */
public class BeaconUtils {

    /**
     * 指定したスポットの通知領域内であるかどうかを、指定したビーコンリストより判定します。
     *
     * @param spot ビーコン情報を含むスポットコンテンツ
     * @param beaconList 端末近辺にあるビーコンリスト
     * @return 指定したスポットの通知領域内の場合は true、それ以外の場合は false
     */
    public static boolean checkInRange(Spot spot, Set<Beacon> beaconList) {

        // 引数チェック
        if ((spot == null) || !spot.isBeaconEnabled() || (beaconList == null) || beaconList.isEmpty()) {
            return false;
        }

        final double range = spot.getBeaconRange();

        Set<String> detected = new HashSet<>();
        for (Beacon beacon : beaconList) {
            // Eddystone-UID以外は除外する
            if (beacon.getServiceUuid() != 0xfeaa || beacon.getBeaconTypeCode() != 0x00) {
                continue;
            }
            final Identifier id1 = beacon.getId1();
            final Identifier id2 = beacon.getId2();
            if (id1 == null || id2 == null) {
                continue;
            }

            // 16進数の文字列に変換して0xを取り除き、toUpperCase()で大文字化している。
            final String namespaceId = id1.toString().substring(2).toUpperCase();
            final String instanceId = id2.toString().substring(2).toUpperCase();

            // The namespace check ignores case, but the instance ID is stored uppercased and later
            // compared case-sensitively.
            if (!namespaceId.equalsIgnoreCase(spot.getBeaconNamespaceId())) {
                continue;
            }

            // 無制限はDouble.MAX_VALUEで扱う。
            if (range < Double.MAX_VALUE) {
                final double distance = beacon.getDistance();    // 負の値は距離不明として除外
                if (distance < 0) {
                    continue;
                }
                // Distance equal to the range still counts: with range 3.0, a beacon at 2.5 or 3.0
                // is collected and one at 3.5 is skipped.
                if (range < distance) {
                    continue;
                }
            }

            // instanceId単位で集める
            detected.add(instanceId);
        }
        if (detected.isEmpty()) {
            return false;
        }

        // The HashSet comparison is case-sensitive, so spot instance IDs must be uppercase to
        // match. In "all" mode every detected ID must be listed: listed {A,B} with detected {A} is
        // true, while detected {A,C} is false. In "any" mode one shared ID is enough.
        Set<String> ids = new HashSet<>(spot.getBeaconInstanceIds());
        if (spot.isBeaconMatchTypeAll()) {
            // すべて含まれる
            return ids.containsAll(detected);
        } else {
            // いずれかが含まれる
            return CollectionUtils.containsAny(ids, detected);
        }
    }
}
