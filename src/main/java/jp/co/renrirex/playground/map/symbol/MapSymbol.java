/*
 * Supplies the shared course color palette for map symbols and a snapshot hook that does nothing.
 * Each of getCourseColor, getCourseDimmedColor and getCourseLightColor picks a color family in
 * priority order: a pause leg gives blue, otherwise a disabled spot gives red, otherwise the
 * default. The default is purple for normal and light colors and green for dimmed ones. Normal
 * colors use alpha 176 and light ones 96; dimmed ones use 128, except green, which uses 176.
 */
package jp.co.renrirex.playground.map.symbol;

import android.graphics.Color;

public abstract class MapSymbol {

    private int coursePurpleColor() {
        return Color.argb(176, 128, 0, 128);
    }

    private int coursePurpleLightColor() {
        return Color.argb(96, 128, 0, 128);
    }

    private int courseGreenDimmedColor() {
        return Color.argb(176, 102, 179, 102);
    }

    private int courseBlueColor() {
        return Color.argb(176, 0, 128, 255);
    }

    private int courseBlueDimmedColor() {
        return Color.argb(128, 24, 64, 128);
    }

    private int courseBlueLightColor() {
        return Color.argb(96, 0, 128, 255);
    }

    private int courseRedColor() {
        return Color.argb(176, 255, 0, 0);
    }

    private int courseRedDimmedColor() {
        return Color.argb(128, 192, 64, 64);
    }

    private int courseRedLightColor() {
        return Color.argb(96, 255, 0, 0);
    }

    protected int courseGrayColor() {
        return Color.argb(176, 128, 128, 128);
    }

    protected int getCourseColor() {
        return getCourseColor(false, false);
    }

    /**
     * The pause flag wins over the disabled flag, so (true, true) gives blue.
     */
    protected int getCourseColor(boolean isPauseLeg, boolean isDisabledSpot) {

        if (isPauseLeg) {

            return courseBlueColor();

        } else if (isDisabledSpot) {

            return courseRedColor();

        } else {

            return coursePurpleColor();
        }
    }

    protected int getCourseDimmedColor() {
        return getCourseDimmedColor(false, false);
    }

    protected int getCourseDimmedColor(boolean isPauseLeg, boolean isDisabledSpot) {

        if (isPauseLeg) {

            return courseBlueDimmedColor();

        } else if (isDisabledSpot) {

            return courseRedDimmedColor();

        } else {

            return courseGreenDimmedColor();
        }
    }

    protected int getCourseLightColor() {
        return getCourseLightColor(false, false);
    }

    protected int getCourseLightColor(boolean isPauseLeg, boolean isDisabledSpot) {

        if (isPauseLeg) {

            return courseBlueLightColor();

        } else if (isDisabledSpot) {

            return courseRedLightColor();

        } else {

            return coursePurpleLightColor();
        }
    }

    /**
     * Does nothing by default; subclasses that should hide in snapshots override it.
     */
    public void setSnapshotMode(boolean snapshotMode) {
    }
}
