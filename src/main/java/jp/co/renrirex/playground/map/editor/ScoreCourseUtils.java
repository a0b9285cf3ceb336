package jp.co.renrirex.playground.map.editor;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.map.symbol.Spot;

/**
 * Assigns points to course spots. Each spot gets a weight from its distance to a center, how
 * crowded its surroundings are, and random noise. Scores are then spread over [minScore, maxScore]
 * by weight rank and, when totalScore > 0, adjusted to sum to it exactly. Invalid settings throw a
 * checked Exception.
 */
public class ScoreCourseUtils {

    // スポット配点の自動付与
    public static Map<String, Integer> autoScore(Collection<Spot> spots, Spot start, Spot goal, int totalScore, int minScore, int maxScore, boolean allowDuplicates, float sparseWeight, float clusterWeight, float randomWeight) throws Exception {
        // スポットの数
        int spotCount = spots.size();
        // 重複不可の場合、スコア範囲がスポットの数以上の場合のみ実行可能
        if (allowDuplicates) {
            // When duplicates are allowed, any range with maxScore >= minScore is accepted.
            if (maxScore < minScore) {
                throw new Exception("The maximum score must be greater than or equal to the minimum score.");
            }
        } else {
            // Unique scores need spotCount distinct integers in the range. Example: 4 spots with
            // min 1 and max 3 offer only 3 values, so this throws.
            if (maxScore - minScore < spotCount - 1) {
                throw new Exception("Unique scores cannot be assigned with the specified minimum and maximum values.");
            }
        }
        // 設定可能最小合計を計算
        int minimumPossibleSum = calculateMinSum(spotCount, minScore, maxScore, allowDuplicates);
        // 設定可能最大合計を計算
        int maximumPossibleSum = calculateMaxSum(spotCount, minScore, maxScore, allowDuplicates);

        // 合計スコアの確認
        if (totalScore > 0 && (totalScore < minimumPossibleSum || totalScore > maximumPossibleSum)) {
            // A totalScore of 0 or less means no total is enforced. Otherwise it must lie between
            // the two computed bounds.
            throw new Exception("The total score is outside the assignable range.");
        }

        // The weighting will be based on the spots distance from the center point.
        // If only a start point is provided, set it as the center point.
        // If both start point and end point are provided, set the mean of them as the center point.
        // If no start point is provided, set the mean of all spots as the center point.
        LatLng centerPoint;
        if (start != null) {
            if (goal == null) {
                centerPoint = start.getLatLng();
            } else {
                centerPoint = computeCentroid(new ArrayList<>(Arrays.asList(start, goal)));
            }
        } else {
            centerPoint = computeCentroid(spots);
        }

        // Calculate distances to center point for each spot.
        double minDistance = Double.MAX_VALUE;
        double maxDistance = Double.MIN_VALUE;
        for (Spot spot : spots) {
            // These extremes feed the 0..1 normalisation in calculateDistanceFactor.
            double distance = SphericalUtil.computeDistanceBetween(spot.getLatLng(), centerPoint);
            if (distance < minDistance) {
                minDistance = distance;
            }
            if (distance > maxDistance) {
                maxDistance = distance;
            }
        }

        // 1. Calculate the bounding box of all spot LatLng coordinates.
        double minLatitude = Double.MAX_VALUE;
        double maxLatitude = -Double.MAX_VALUE;
        double minLongitude = Double.MAX_VALUE;
        double maxLongitude = -Double.MAX_VALUE;

        for (Spot spot : spots) {
            double currentLat = spot.getLatLng().latitude;
            double currentLng = spot.getLatLng().longitude;

            if (currentLat < minLatitude) minLatitude = currentLat;
            if (currentLat > maxLatitude) maxLatitude = currentLat;

            if (currentLng < minLongitude) minLongitude = currentLng;
            if (currentLng > maxLongitude) maxLongitude = currentLng;
        }

        // 2. Define the dimensions of the bounding box.
        LatLng cornerOfBox1 = new LatLng(minLatitude, minLongitude);
        LatLng cornerOfBox2 = new LatLng(minLatitude, maxLongitude);
        LatLng cornerOfBox3 = new LatLng(maxLatitude, minLongitude);

        // 3. Calculate the approximate area of the bounding box.
        double distance1 = SphericalUtil.computeDistanceBetween(cornerOfBox1, cornerOfBox2) * SphericalUtil.computeDistanceBetween(cornerOfBox1, cornerOfBox3);
        double approximateArea = distance1;

        // 4. Calculate the approximate density radius.
        double approximateDensityRadius = Math.sqrt(approximateArea / spots.size());

        // Assign scores based on a weighting that considers the spots distance from the center point and the density of spot placements.
        Map<String, Float> candidateSpotWeights = new HashMap<>();
        // Density radius example: a 1000 m × 400 m box holding 10 spots gives sqrt(400000 / 10) =
        // 200 m. This radius is the neighbourhood size used for clustering.
        for (Spot spot : spots) {
            double spotDistance = SphericalUtil.computeDistanceBetween(spot.getLatLng(), centerPoint);
            float distanceFactor = calculateDistanceFactor(spotDistance, minDistance, maxDistance);
            float clusteringFactor = calculateClusteringFactor(spot, spots, approximateDensityRadius);
            float randomFactor = calculateRandomFactor();

            // Each weight parameter w scales its factor by 1 + 9w, so w = 0 gives ×1 and w = 1
            // gives ×10. The random term adds 10w times a value in [0, 1).
            float weight =
                    ((1 + 9 * sparseWeight) * distanceFactor) + // Distance from the center. The farther, the higher the weight.
                            ((1 + 9 * clusterWeight) * clusteringFactor) + // If there are many spots nearby, the weight will be lowered.
                            (10 * randomWeight * randomFactor); // Add weight with random fluctuations.

            // Weights are keyed by spot ID, so spots that share an ID keep only the last weight
            // computed.
            candidateSpotWeights.put(spot.getSpotId(), weight);
        }

        // Display the weights used for scoring.
        System.out.println("SpotWeights: " + candidateSpotWeights);

        Map<String, Integer> basicScores = allocateBaseScores(candidateSpotWeights, minScore, maxScore, allowDuplicates);
        // Display the base scores.
        System.out.println("BaseScores: " + basicScores);
        if (totalScore > 0) {
            // Extra points are redistributed only when a target total is given. Otherwise the
            // rank-based scores stand.
            basicScores = distributeExtraPoints(basicScores, totalScore, minScore, maxScore, allowDuplicates);
        }
        // Any result that breaks the min/max, uniqueness or total rules is rejected with an
        // exception rather than returned.
        if (!finalizeScores(basicScores, totalScore, minScore, maxScore, allowDuplicates)) {
            throw new Exception("Failed to validate the final scores.");
        }

        return basicScores;
    }

    // 設定可能最小合計を計算
    public static int calculateMinSum(int spotCount, int minScore, int maxScore, boolean allowDuplicates) {
        // One spot must hold maxScore, because finalizeScores requires both ends to be present.
        // Example with 4 spots, min 1, max 10: with duplicates 10 + 1×3 = 13; unique 1+2+3+10 =
        // 3×(2+2)/2 + 10 = 16. A single spot only needs minScore.
        if (spotCount == 1) {
            return minScore;
        } else {
            if (allowDuplicates) {
                return maxScore + (minScore * (spotCount - 1));
            } else {
                // minScore, minScore + 1, ... for all spots except the one with maxScore
                return (spotCount - 1) * (minScore * 2 + (spotCount - 2)) / 2 + maxScore;
            }
        }
    }

    // 設定可能最大合計を計算
    public static int calculateMaxSum(int spotCount, int minScore, int maxScore, boolean allowDuplicates) {
        // Example with 4 spots, min 1, max 10: with duplicates 1 + 10×3 = 31; unique 1+9+8+10 = 1
        // + (2×10 − 2×3/2) + 10 = 28. middleCount × (spotCount − 1) is a product of consecutive
        // integers, so the halving is exact.
        if (spotCount == 1) {
            return maxScore;
        } else {
            if (allowDuplicates) {
                return minScore + (maxScore * (spotCount - 1));
            } else {
                // maxScore, maxScore - 1, ... for all spots except the one with minScore
                int middleCount = spotCount - 2;
                return minScore + (middleCount * maxScore - middleCount * (spotCount - 1) / 2) + maxScore;
            }
        }
    }

    // Compute the mean of a collection of spots.
    public static LatLng computeCentroid(Collection<Spot> spots) {
        if (spots == null || spots.isEmpty()) {
            throw new IllegalArgumentException("No spots were provided.");
        }

        double latSum = 0.0;
        double lngSum = 0.0;

        for (Spot spot : spots) {
            LatLng point = spot.getLatLng();
            latSum += point.latitude;
            lngSum += point.longitude;
        }

        double centroidLat = latSum / spots.size();
        double centroidLng = lngSum / spots.size();

        return new LatLng(centroidLat, centroidLng);
    }

    // Calculate the distance scoring factor.
    private static float calculateDistanceFactor(double distance, double min, double max) {
        double range = max - min;
        // When every spot is the same distance away, all spots get 0.5.
        if (Math.abs(range) < 1e-9) return 0.5f;  // Prevent division by 0.
        // The nearest spot gets 0 and the farthest gets 1.
        return (float) ((distance - min) / range);
    }

    // Calculates the “clustering” score factor in a weighted scoring algorithm, indicating the spatial relationship of a particular spot (spot) to surrounding spots.
    private static float calculateClusteringFactor(Spot currentSpot, Collection<Spot> allSpots, double localRadius /* Parameter to determine local area */) {
        double clusterScore = 0.0;
        double smoothingDistance = localRadius * 1.0; // Factor that determines smoothing effect (this value can be adjusted)

        for (Spot spot : allSpots) {
            // Spots are matched by ID, so another spot with the same ID is skipped as well.
            if (spot.getSpotId().equals(currentSpot.getSpotId())) {
                continue;  // Exclude itself.
            }
            double distance = SphericalUtil.computeDistanceBetween(currentSpot.getLatLng(), spot.getLatLng());
            if (distance < smoothingDistance) {
                // Special attention is paid to areas within the local area by gradually increasing the “clustering intensity” as the distance decreases.
                clusterScore += smoothingDistance - distance;
            }
        }

        // With no neighbour inside the radius the factor is 1. Example: radius 200 m and one
        // neighbour at 50 m gives 150 / 200 = 0.75, so the factor is 1 / 1.75 ≈ 0.57.
        return (float) (1 / ((clusterScore / smoothingDistance) + 1));  // The more crowded the surroundings, the smaller the factor.
    }

    // Generate a random scoring factor.
    private static float calculateRandomFactor() {
        return (float) Math.random();
    }

    // Allocate base scores in ascending order of weight.
    private static Map<String, Integer> allocateBaseScores(Map<String, Float> weights, int minScore, int maxScore, boolean allowDuplicates) {
        List<Map.Entry<String, Float>> sortedSpots = new ArrayList<>(weights.entrySet());
        // Ascending weight order: the lowest weight gets minScore and the highest gets maxScore.
        Collections.sort(sortedSpots, (o1, o2) -> o1.getValue().compareTo(o2.getValue()));

        int totalWeightKeys = sortedSpots.size();
        Map<String, Integer> baseScores = new HashMap<>();

        for (int spotIndex = 0; spotIndex < totalWeightKeys; spotIndex++) {
            int score;
            if (totalWeightKeys == 1 || spotIndex == 0) {
                score = minScore; // If there is only one spot or it is the first spot, it will be the minimum score.
            } else if (spotIndex == totalWeightKeys - 1) {
                score = maxScore; // If this is the last spot, it will be the highest score.
            } else {
                // Linear spread by rank. Example with 5 spots, min 1, max 10: 1, 3 (3.25), 6 (5.5
                // rounds up), 8 (7.75), 10.
                double proportion = (double) spotIndex / (totalWeightKeys - 1);
                score = (int) Math.round(minScore + (maxScore - minScore) * proportion);

                if (!allowDuplicates) {
                    // If duplicates are not allowed, make sure that the score is above the score of the previous spot.
                    int previousSpotScore = baseScores.get(sortedSpots.get(spotIndex - 1).getKey());
                    if (score <= previousSpotScore) {
                        score = previousSpotScore + 1;
                    }
                }
            }
            baseScores.put(sortedSpots.get(spotIndex).getKey(), score);
        }
        return baseScores;
    }

    // Distributing additional scores.
    private static Map<String, Integer> distributeExtraPoints(Map<String, Integer> baseScores, int totalScore, int minScore, int maxScore, boolean allowDuplicates) throws Exception {
        // If the current total score differs from the total score, adjust the points.
        int currentTotalScore = 0;
        for (int score : baseScores.values()) {
            currentTotalScore += score;
        }

        int extraPoints = totalScore - currentTotalScore;

        // エントリリストを作成してスコア順にソート
        List<Map.Entry<String, Integer>> entryList = new ArrayList<>(baseScores.entrySet());
        Collections.sort(entryList, Map.Entry.comparingByValue());

        int size = entryList.size();

        // The first and last entries keep the minimum and maximum scores, so there is nothing to adjust.
        if (size < 3) {
            // With fewer than 3 spots every score is pinned to minScore or maxScore, so the total
            // must already match.
            if (extraPoints == 0) {
                return baseScores;
            } else {
                // It is not possible to add points.
                throw new Exception("Could not adjust all extra points.");
            }
        }

        if (extraPoints > 0) {
            while (true) {
                boolean addedPoint = false;

                // Raises interior entries from low to high, each up to the next entry's score
                // (minus 1 when scores must be unique). Passes repeat until nothing moves.
                // Example: 1,3,6,10 (unique) plus 5 points becomes 1,5,9,10.
                for (int i = 1; i < size - 1; i++) { // Skip the first and last entries.
                    if (extraPoints <= 0) {
                        break;
                    }

                    int difference = entryList.get(i + 1).getValue() - entryList.get(i).getValue();
                    // If duplicates are not allowed, the score must stay below the next value.
                    if (!allowDuplicates) {
                        difference -= 1;
                    }
                    // No room to add points to this entry.
                    if (difference <= 0) {
                        continue;
                    }

                    // Add as many points as fit below the next entry.
                    int pointsToAdd = Math.min(difference, extraPoints);
                    int newScore = entryList.get(i).getValue() + pointsToAdd;
                    // setValue updates the list entry used by later comparisons, and put updates
                    // the returned map.
                    entryList.get(i).setValue(newScore);
                    baseScores.put(entryList.get(i).getKey(), newScore);

                    extraPoints -= pointsToAdd;
                    addedPoint = true;
                }

                if (extraPoints <= 0 || !addedPoint) {
                    break;
                }
            }

            if (extraPoints > 0) {
                // Additional points could not be distributed.
                throw new Exception("Could not distribute all extra points.");
            }
        } else if (extraPoints < 0) {
            int excessPoints = -extraPoints; // Convert to a positive value.
            while (true) {
                boolean subtractedPoint = false;

                // Lowers interior entries from high to low, each down to the previous entry's
                // score (plus 1 when scores must be unique). Passes repeat until nothing moves.
                for (int i = size - 2; i >= 1; i--) { // Skip the first and last entries.
                    if (excessPoints <= 0) {
                        break;
                    }

                    int currentScore = entryList.get(i).getValue();
                    int previousScore = entryList.get(i - 1).getValue();

                    // If duplicates are not allowed, the score must stay above the previous value.
                    if (!allowDuplicates) {
                        previousScore += 1;
                    }
                    int difference = currentScore - previousScore;

                    if (difference > 0) {
                        int pointsToSubtract = Math.min(difference, excessPoints);
                        int newScore = currentScore - pointsToSubtract;
                        entryList.get(i).setValue(newScore);
                        baseScores.put(entryList.get(i).getKey(), newScore);

                        excessPoints -= pointsToSubtract;
                        subtractedPoint = true;
                    }
                }

                if (excessPoints <= 0 || !subtractedPoint) {
                    break;
                }
            }

            if (excessPoints > 0) {
                // Excess points could not be deducted.
                throw new Exception("Could not deduct all excess points.");
            }
        }

        return baseScores;
    }

    // Final score check.
    private static boolean finalizeScores(Map<String, Integer> finalScores, int totalScore, int minScore, int maxScore, boolean allowDuplicates) {
        List<Integer> scoreList = new ArrayList<>(finalScores.values());
        Collections.sort(scoreList);

        // Confirm that the highest score is the maximum and the lowest score is the minimum.
        if (scoreList.isEmpty() || scoreList.get(0) != minScore || scoreList.get(scoreList.size() - 1) != maxScore) {
            return false;
        }

        // If duplicates are not allowed, check that a difference of at least 1 score is given between each consecutive spot.
        if (!allowDuplicates) {
            for (int i = 1; i < scoreList.size(); i++) {
                if (scoreList.get(i) - scoreList.get(i - 1) < 1) {
                    return false;
                }
            }
        }

        // Confirm that the total score matches the specified total score.
        if (totalScore > 0) {
            int sum = 0;
            for (int score : scoreList) {
                sum += score;
            }
            // The sum is checked only when a target total was given.
            return sum == totalScore;
        } else {
            return true;
        }
    }
}
