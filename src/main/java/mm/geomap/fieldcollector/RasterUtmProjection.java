/*
 * Projects geographic positions onto UTM easting and northing, one raster row at a time. A Row
 * fixes latitude, zone and hemisphere and precomputes the conformal-latitude term. forward() is
 * then called for each longitude in that row. It applies a six-term series with the ALPHA
 * coefficients and returns a MyanmarDatum.Utm.
 */
package mm.geomap.fieldcollector;

import static java.lang.Math.IEEEremainder;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.cosh;
import static java.lang.Math.hypot;
import static java.lang.Math.log;
import static java.lang.Math.sin;
import static java.lang.Math.sinh;
import static java.lang.Math.tan;
import static java.lang.Math.toRadians;

/** Transverse Mercator (UTM) forward projection for raster display. */
final class RasterUtmProjection {
private static final double A = 6_364_902.166165087;
private static final double F = 0.0033528106647474805;
private static final double N = 0.0016792203863837047;
private static final double N2 = 2.8197811060466384e-06;
private static final double N3 = 4.7350339184131065e-09;
private static final double N4 = 7.951165486017604e-12;
private static final double N5 = 1.3351759179631258e-14;
private static final double N6 = 2.2420546208522578e-17;
private static final double E = Math.sqrt(0.0066943799901413165);
private static final double[] ALPHA = {
	0.0008377318206244698,
	7.608527773572307e-07,
	1.1976455033294527e-09,
	2.4291706072013587e-12,
	5.711757677865804e-15,
	1.4911177312583895e-17
};

private RasterUtmProjection() {
}

/**
 * Rejects latitudes outside -80..84, non-finite latitudes and zones outside 1..60 when it is
 * built, so forward() only has to check longitude.
 */
static final class Row {
	private final int zone;
	private final boolean south;
	private final double central, northingOffset, tau;

	Row(double latitude, int zone, boolean south) {
		if (!Double.isFinite(latitude) || latitude < -80 || latitude > 84 || zone < 1 || zone > 60)
			throw new IllegalArgumentException("Invalid raster UTM row");
		this.zone = zone;
		this.south = south;
		// For example, zone 47 gives a central meridian of 47·6−183 = 99°.
		central = zone * 6 - 183;
		northingOffset = south ? 10_000_000 : 0;
		// Conformal latitude term shared by every point of the row.
		double tangent = tan(toRadians(latitude));
		// tangent/hypot(1, tangent) equals the sine of the latitude, which avoids a separate sin
		// call.
		double conformal = E * tangent / hypot(1, tangent);
		double sinh = sinh(E / 2 * log((1 + conformal) / (1 - conformal)));
		// tau is the tangent of the conformal latitude, formed from the sinh identity; it depends
		// only on latitude, so it is computed once per row.
		tau = hypot(1, sinh) * tangent - sinh * hypot(1, tangent);
	}

	MyanmarDatum.Utm forward(double longitude) {
		// Wrap the offset from the central meridian into -180..180.
		double delta = IEEEremainder(longitude - central, 360);
		// Longitudes more than 9° from the central meridian are rejected; for example, 110° in
		// zone 47 gives a delta of 11° and throws.
		if (!Double.isFinite(delta) || abs(delta) > 9)
			throw new IllegalArgumentException("Raster is outside UTM display coverage");
		double lambda = toRadians(delta);
		double cosine = cos(lambda);
		double xi = atan2(tau, cosine);
		// log(x + hypot(1, x)) is asinh(x), giving the spherical transverse-Mercator eta before
		// correction.
		double eta = log(sin(lambda) / hypot(tau, cosine) + hypot(1, sin(lambda) / hypot(tau, cosine)));
		double doubleXi = 2 * xi, sinXi = sin(doubleXi), cosXi = cos(doubleXi);
		double doubleEta = 2 * eta, sinhEta = sinh(doubleEta), coshEta = cosh(doubleEta);
		// Each pass adds the next series term and then advances the sin/cos and sinh/cosh of 2k·xi
		// and 2k·eta by the addition formulas, using the fixed doubled angles from before the
		// loop, so the six terms cover multiples 2 through 12.
		double phaseSin = sinXi, phaseCos = cosXi, hyperbolicSin = sinhEta, hyperbolicCos = coshEta;
		for (double alpha : ALPHA) {
			xi += alpha * phaseSin * hyperbolicCos;
			eta += alpha * phaseCos * hyperbolicSin;
			double nextPhaseSin = phaseSin * cosXi + phaseCos * sinXi;
			phaseCos = phaseCos * cosXi - phaseSin * sinXi;
			phaseSin = nextPhaseSin;
			double nextHyperbolicSin = hyperbolicSin * coshEta + hyperbolicCos * sinhEta;
			hyperbolicCos = hyperbolicCos * coshEta + hyperbolicSin * sinhEta;
			hyperbolicSin = nextHyperbolicSin;
		}
		// Applies the UTM false easting of 500,000 and, in the south, a false northing of
		// 10,000,000.
		return new MyanmarDatum.Utm(zone, south, 500_000 + eta * A, northingOffset + xi * A);
	}
}
}
