// Stand-in for the Google Maps SDK's PinConfig (Google Play services): the colours and glyph of an
// advanced marker's pin, kept as given.
package com.google.android.gms.maps.model;

/**
 * There are no getters for the colours or the glyph here, unlike the SDK's PinConfig, which has
 * getBackgroundColor, getBorderColor and getGlyph; only toString shows them.
 */
public final class PinConfig {

    private final int backgroundColor;
    private final int borderColor;
    private final Glyph glyph;

    private PinConfig(int backgroundColor, int borderColor, Glyph glyph) {
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.glyph = glyph;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "PinConfig{background=#" + Integer.toHexString(backgroundColor) + ", border=#"
                + Integer.toHexString(borderColor) + ", glyph=" + glyph + "}";
    }

    public static final class Glyph {
        private final String text;
        private final int textColor;

        public Glyph(String text, int textColor) {
            this.text = text;
            this.textColor = textColor;
        }

        @Override
        public String toString() {
            return "Glyph{text=" + text + ", textColor=#" + Integer.toHexString(textColor) + "}";
        }
    }

    public static final class Builder {
        private int backgroundColor = 0xFFEA4335;
        private int borderColor = 0xFFB31412;
        private Glyph glyph;

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setBorderColor(int color) {
            borderColor = color;
            return this;
        }

        public Builder setGlyph(Glyph glyph) {
            this.glyph = glyph;
            return this;
        }

        public PinConfig build() {
            return new PinConfig(backgroundColor, borderColor, glyph);
        }
    }
}
