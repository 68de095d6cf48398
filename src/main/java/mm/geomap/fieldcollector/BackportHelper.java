package mm.geomap.fieldcollector;

/** Intentionally empty. */
public final class BackportHelper
{
}
