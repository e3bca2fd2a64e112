package com.rentevio.ik.screen;

/**
 * Fades audio to zero after a run of quiet buffers and back up when sound returns. The gain moves
 * one twentieth per buffer.
 */
final class SilenceGate {

    private int[] thresholds;
    private int[] histogram;
    private int threshold = 300;
    private int quietCount;
    private boolean muted;
    private boolean enabled;
    private int gain = 20;

    private void initBuckets() {
        thresholds = new int[13];
        histogram = new int[13];
        for (int i = 0; i < 13; i++) {
            // Thresholds run from 300 to 1500 in steps of 100.
            thresholds[i] = 200 + 100 * (i + 1);
            histogram[i] = 0;
        }
    }

    private boolean isSilent(short[] data) {
        int value = peakAmplitude(data);
        if (enabled && value <= 1200) {
            //自适应调整阀值
            histogram[value / 100]++;
            int max = 0, maxIndex = 0;
            for (int i = 0; i < thresholds.length; i++) {
                if (max < histogram[i]) {
                    max = histogram[i];
                    maxIndex = i;
                }
            }
            // The threshold follows the most frequent peak bucket: bucket 4 (peaks 400..499) gives
            // 700.
            threshold = thresholds[maxIndex];
        }
        boolean ret = false;
        if (value < threshold) {
            quietCount++;
            // Muting needs 40 consecutive quiet buffers. Entering mute resets the histogram.
            if (quietCount >= 40) {
                if (!muted) {
                    muted = true;
                    initBuckets();
                }
                ret = true;
            }
        } else {
            quietCount = 0;
            muted = false;
        }
        return ret;
    }

    private static int peakAmplitude(short[] data) {
        int value = 0;
        for (int i = 0; i < data.length; i++) {
            value = Math.max(value, Math.abs(data[i]));
        }
        return value;
    }

    private static short[] zeroFill(short[] data) {
        for (int i = 0; i < data.length; i++) data[i] = 0;
        return data;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        initBuckets();
    }

    public short[] process(short[] data) {
        if (isSilent(data)) {
            if (gain > 0) {
                gain--;
            }
            if (gain < 0) {
                gain = 0;
            }
        } else {
            if (gain < 20) {
                gain++;
            }
            if (gain > 20) {
                gain = 20;
            }
        }
        // Gain 0 zeroes the buffer, 1..19 scales it (gain 10 halves each sample), and 20 leaves it
        // untouched.
        if (gain == 0) {
            data = zeroFill(data);
        } else if (gain < 20) {
            for (int i = 0; i < data.length; i++) {
                data[i] = (short) (data[i] * gain / 20);
            }
        }
        return data;
    }
}
