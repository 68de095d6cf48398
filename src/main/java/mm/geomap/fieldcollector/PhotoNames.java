package mm.geomap.fieldcollector;

import java.util.regex.Pattern;

/** Photo file names are a lower-case UUID and ".jpg", as FieldSurveyStore.id() + ".jpg" makes them. */
final class PhotoNames {
	private static final Pattern NAME=Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.jpg");
	private PhotoNames(){}
	/** False for null, empty text, separators, ".." and any other name, so a name never leaves the photo folder. */
	static boolean isValid(String name){return name!=null&&NAME.matcher(name).matches();}
}
