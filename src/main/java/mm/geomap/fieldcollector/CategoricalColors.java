/*
 * Hands out distinct opaque ARGB colours one at a time, skipping the colour passed to the
 * constructor and every colour already returned. next walks a fixed ten-colour palette, then hues
 * spaced by the golden ratio and converted from HSL by generated and channel, for 2,048 candidates
 * in all. After those it steps through an RGB grid with 32 levels per channel.
 */
package mm.geomap.fieldcollector;

import java.util.HashSet;
import java.util.Set;

/** Fixed palette followed by deterministic generated ARGB hues. */
final class CategoricalColors {
    private static final int[] PALETTE = {
            0xFF137F91, 0xFFB94936, 0xFF6550A5, 0xFF447C3A,
            0xFFA76810, 0xFF2466C0, 0xFFA13A78, 0xFF6C543D,
            0xFF36866B, 0xFF525970,
    };
    private static final double[] LIGHTNESS =
            {0.49, 0.67, 0.35, 0.56, 0.42, 0.74};
    /**
     * Colours already given out, seeded with the caller's first colour; index and rgbIndex are the
     * two candidate cursors.
     */
    private final Set<Integer> used = new HashSet<>();
    private int index;
    private int rgbIndex;

    CategoricalColors(int first) { used.add(first); }

    int next() {
        while (true) {
            if (index < 2_048) {
                int candidate = index < PALETTE.length
                        ? PALETTE[index]
                        : generated(index - PALETTE.length);
                index++;
                if (used.add(candidate)) return candidate;
            } else {
                // 23,167 is odd, so multiplying mod 32,768 visits every 15-bit code once in 32,768
                // steps; each 5-bit part maps to a channel value from 32 to 249 in steps of 7.
                int code = (rgbIndex++ * 23_167) & 32_767;
                int candidate = argb(32 + 7 * (code & 31),
                        32 + 7 * ((code >>> 5) & 31),
                        32 + 7 * (code >>> 10));
                if (used.add(candidate)) return candidate;
            }
        }
    }

    /**
     * Ordinal 0 gives hue 0, lightness 0.49, saturation 0.64, chroma 0.6272 and match 0.1764,
     * hence red 205, green 45 and blue 45. Saturation rises to 0.77 and then 0.90 every six
     * ordinals.
     */
    private static int generated(int ordinal) {
        double golden = ordinal * 0.618_033_988_749_895;
        double hue = (golden - Math.floor(golden)) * 6;
        double lightness = LIGHTNESS[ordinal % LIGHTNESS.length];
        double saturation =
                0.64 + 0.13 * ((ordinal / LIGHTNESS.length) % 3);
        double chroma = (1 - Math.abs(2 * lightness - 1)) * saturation;
        double match = lightness - chroma / 2;
        return argb(channel(hue, 0, chroma, match),
                channel(hue, 2, chroma, match),
                channel(hue, 4, chroma, match));
    }

    /**
     * Hue runs from 0 to 6 around the wheel. A channel is at full strength within one unit of its
     * centre (red 0, green 2, blue 4, measured circularly) and fades to nothing at two units.
     */
    private static int channel(double hue, int shift, double chroma, double match) {
        double delta = Math.abs(hue - shift);
        double circular = Math.min(delta, 6 - delta);
        double intensity = Math.max(0, Math.min(1, 2 - circular));
        return (int) Math.round((match + chroma * intensity) * 255);
    }

    private static int argb(int red, int green, int blue) {
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }
}
