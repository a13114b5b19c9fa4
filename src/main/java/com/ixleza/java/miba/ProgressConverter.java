/*
 * Declares a one-method mapping from a progress float to another float, plus a ready-made DEFAULT
 * mapping.
 */
package com.ixleza.java.miba;

public interface ProgressConverter {
    float convert(float progress);

    // Maps progress onto (-1, 1) with an exponential ease, keeping the sign.
    ProgressConverter DEFAULT = new ProgressConverter() {
        @Override
        public float convert(float progress) {
            int sign = 0;
            if (progress < 0) {
                sign = -1;
            } else if (progress > 0) {
                sign = 1;
            }
            // With progress 1 the result is 1 − e^−1 ≈ 0.632; at 0 the sign stays 0, so the result
            // is 0.
            float expProgress = (float) Math.exp(-Math.abs(progress));
            return (1f - expProgress) * sign;
        }
    };
}
