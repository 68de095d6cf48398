/*
 * Holds the age and accuracy limits for location fixes and the rule for choosing between two
 * fixes. A fix within sample age beats one that is not. Otherwise an age gap over 15 s decides,
 * then accuracy.
 */
package mm.geomap.fieldcollector;

final class FixQuality {
    static final long LIVE_AGE_MS = 10_000;
    static final long SAMPLE_AGE_MS = 20_000;
    static final long PREVIEW_AGE_MS = 120_000;
    static final float GOOD_ACCURACY_METERS = 30f;

    static boolean usable(long age, long maxAge) {
        // Negative ages, used for timestamps ahead of the clock, are never usable.
        return age >= 0 && age <= maxAge;
    }

    static boolean prefer(long candidateAge, float candidateAccuracy,
                          long currentAge, float currentAccuracy) {
        if (!usable(candidateAge, PREVIEW_AGE_MS)) return false;
        if (!usable(currentAge, PREVIEW_AGE_MS)) return true;

        boolean candidateSample = usable(candidateAge, SAMPLE_AGE_MS);
        boolean currentSample = usable(currentAge, SAMPLE_AGE_MS);
        if (candidateSample != currentSample) return candidateSample;
        if (candidateAge + 15_000 < currentAge) return true;
        if (currentAge + 15_000 < candidateAge) return false;
        if (candidateAccuracy < currentAccuracy) return true;
        // As an example, a candidate 2 s old at ±12 m beats a current fix 8 s old at ±10 m, since
        // 12 ≤ 10 × 1.2.
        return candidateAge < currentAge && candidateAccuracy <= currentAccuracy * 1.2f;
    }

    private FixQuality() { }
}
