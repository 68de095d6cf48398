package mm.geomap.fieldcollector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** The map screen: saved observations on an ObservationMap, and the tool bar that starts every other job. */
public final class MainActivity extends Activity {
	/**
	 * Request codes routed by onActivityResult; LOCATION is the permission request code.
	 */
	private static final int OPEN = 1, CREATE = 2, LOCATION = 3;
	/**
	 * Static and single-threaded, so long work (files, network, rasters) runs one job at a time in
	 * submission order, off the UI thread. The thread outlives the activity.
	 */
	static final ExecutorService WORK=Executors.newSingleThreadExecutor();
	private final Handler handler=new Handler(Looper.getMainLooper());
	private SurveyStore store;
	private ForegroundLocation location;
	ObservationMap map;
	private FrameLayout root;
	private LinearLayout tools;
	/** Menu entries in the order shown; each issue's tools add theirs in onCreate. */
	private final Map<String,Runnable> menu=new LinkedHashMap<>();
	/** The callback waiting for ACTION_OPEN_DOCUMENT, and the writer waiting for ACTION_CREATE_DOCUMENT. */
	private UriTask opening;
	private Output saving;
	private AlertDialog busyDialog;
	// -- fields of later issues --

	interface Task{void run() throws Exception;}
	interface UriTask{void run(Uri uri) throws Exception;}
	interface Output{void write(OutputStream out) throws Exception;}

	@Override public void onCreate(Bundle saved){
		setTheme(R.style.FieldTheme);
		super.onCreate(saved);
		DisplayUnits.load(this);store=new SurveyStore(this);
		location=new ForegroundLocation(this,this::locationChanged);
		List<SurveyRecord> records=new ArrayList<>();
		try{records=store.list();}catch(Exception failed){fail(failed);}
		map=new ObservationMap(this,records);
		root=new FrameLayout(this);root.addView(map,new FrameLayout.LayoutParams(-1,-1));
		tools=new LinearLayout(this);tools.setBackgroundColor(0xE6FFFFFF);
		HorizontalScrollView bar=new HorizontalScrollView(this);bar.addView(tools);
		root.addView(bar,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
		tool(R.drawable.ic_tool_zoom_in,"Zoom in",()->map.changeZoom(1));
		tool(R.drawable.ic_tool_zoom_out,"Zoom out",()->map.changeZoom(-1));
		tool(R.drawable.ic_tool_full,"Fit",map::recenter);
		tool(R.drawable.ic_tool_gps,"My location",this::myLocation);
		tool(R.drawable.ic_tool_menu,"Menu",this::showMenu);
		tool(R.drawable.ic_tool_convert,"Convert",this::showConverter);
		tool(R.drawable.ic_tool_distance,"COGO",this::showCogo);
		tool(R.drawable.ic_tool_area,"Area",this::showBoundary);
		menu.put("COGO traverse…",this::showTraverse);
		// -- tools of later issues --
		setContentView(root);
		root.setOnApplyWindowInsetsListener((v,inset)->{v.setPadding(inset.getSystemWindowInsetLeft(),inset.getSystemWindowInsetTop(),inset.getSystemWindowInsetRight(),inset.getSystemWindowInsetBottom());return inset;});root.requestApplyInsets();
		if(!location.permitted())requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},LOCATION);
		handleIntent(getIntent());
	}
	@Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);handleIntent(intent);}
	@Override protected void onStart(){super.onStart();location.start(false);}
	@Override protected void onStop(){location.stop();super.onStop();}
	@Override protected void onDestroy(){if(busyDialog!=null)busyDialog.dismiss();super.onDestroy();}
	@Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){super.onRequestPermissionsResult(code,permissions,results);if(code==LOCATION)location.start(false);}

	/**
	 * The one entry for intents, from onCreate and onNewIntent alike.
	 */
	private void handleIntent(Intent intent){
		if(intent==null||intent.getAction()==null)return;
		// -- intents of later issues --
	}

	private void locationChanged(){map.setCurrentLocation(location.fix(FixQuality.PREVIEW_AGE_MS));}
	private void myLocation(){Location fix=location.fix(FixQuality.PREVIEW_AGE_MS);if(fix==null){if(!location.permitted())requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},LOCATION);message("Waiting for a location fix…");}else map.setCurrentLocation(fix);map.followCurrentLocation();}
	private void showMenu(){String[] names=menu.keySet().toArray(new String[0]);if(names.length==0){message("No tools yet.");return;}new AlertDialog.Builder(this).setTitle("Tools").setItems(names,(dialog,which)->menu.get(names[which]).run()).show();}

	/**
	 * Decodes a photo no larger than maxSide on its longer side, into a new bitmap on each call.
	 * Returns null, without throwing, when the file is missing or cannot be decoded.
	 */
	static Bitmap photoBitmap(File file,int maxSide){
		if(file==null||!file.isFile()||maxSide<=0)return null;
		BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getPath(),bounds);
		if(bounds.outWidth<=0||bounds.outHeight<=0)return null;
		BitmapFactory.Options options=new BitmapFactory.Options();int longer=Math.max(bounds.outWidth,bounds.outHeight);while(longer/(options.inSampleSize*2)>=maxSide)options.inSampleSize*=2;
		Bitmap decoded=BitmapFactory.decodeFile(file.getPath(),options);if(decoded==null)return null;
		float scale=Math.min(1f,maxSide/(float)Math.max(decoded.getWidth(),decoded.getHeight()));if(scale>=1f)return decoded;
		Bitmap scaled=Bitmap.createScaledBitmap(decoded,Math.max(1,Math.round(decoded.getWidth()*scale)),Math.max(1,Math.round(decoded.getHeight()*scale)),true);if(scaled!=decoded)decoded.recycle();return scaled;
	}

	/** The current project's id, or null for none; kept across restarts. */
	String currentProject(){return getSharedPreferences("projects",MODE_PRIVATE).getString("current",null);}

	// Issue 12: coordinate conversion and COGO
	/** J25: source and target system, two values, zones and hemispheres; Convert shows the target, marks the point on the map and offers the CSV. */
	private void showConverter(){CoordinateConversion.System[] systems=CoordinateConversion.System.values();String[] titles=new String[systems.length];for(int i=0;i<titles.length;i++)titles[i]=systems[i].title;
		LinearLayout content=column();content.addView(label("From",14,true));Spinner source=spinner(titles);content.addView(source);
		EditText first=edit(content,"Latitude or easting",""),second=edit(content,"Longitude or northing",""),sourceZone=edit(content,"UTM zone","47");Spinner sourceSouth=spinner("North","South");content.addView(sourceSouth);
		content.addView(label("To",14,true));Spinner target=spinner(titles);target.setSelection(systems.length-1);content.addView(target);
		EditText targetZone=edit(content,"UTM zone (blank: automatic for WGS 84)","47");Spinner targetSouth=spinner("North","South");content.addView(targetSouth);
		TextView result=label("",16,false);CoordinateConversion[] last=new CoordinateConversion[1];LinearLayout actions=column();actions.setVisibility(View.GONE);
		actions.addView(button("Export CSV",()->save("text/csv","coordinate-conversion.csv",out->out.write(last[0].csv().getBytes(StandardCharsets.UTF_8)))));
		Runnable onMap=()->{SurveyGeometry point=new SurveyGeometry(SurveyGeometry.Type.POINT);point.append(last[0].wgs);map.setAnalysisReference(point,0);};
		content.addView(button("Convert",new CoordinateRunnable(this,onMap,source,result,systems,target,first,second,sourceZone,targetZone,sourceSouth,targetSouth,last,actions)));
		content.addView(result);content.addView(actions);panel("Coordinate conversion",content);}
	/**
	 * Geographic values take degrees or degrees, minutes and seconds; UTM values metres. A blank zone is 0.
	 * A refused conversion shows its message in place of the result and hides the export.
	 */
	void applyCoordinateConversion(Runnable onMap,Spinner source,TextView result,CoordinateConversion.System[] systems,Spinner target,EditText first,EditText second,EditText sourceZone,EditText targetZone,Spinner sourceSouth,Spinner targetSouth,CoordinateConversion[] last,LinearLayout actions){
		try{CoordinateConversion.System from=systems[source.getSelectedItemPosition()];String a=first.getText().toString(),b=second.getText().toString();
			last[0]=new CoordinateConversion(from,zone(sourceZone),sourceSouth.getSelectedItemPosition()==1,from.utm?MyanmarDatum.parseNumber(a):MyanmarDatum.parseAngle(a,true),from.utm?MyanmarDatum.parseNumber(b):MyanmarDatum.parseAngle(b,false),systems[target.getSelectedItemPosition()],zone(targetZone),targetSouth.getSelectedItemPosition()==1);
			result.setText(last[0].targetName+"\n"+last[0].targetDisplay);actions.setVisibility(View.VISIBLE);onMap.run();}
		catch(IllegalArgumentException refused){last[0]=null;result.setText(refused.getMessage());actions.setVisibility(View.GONE);}
	}
	private static int zone(EditText field){String text=field.getText().toString().trim();return text.isEmpty()?0:(int)MyanmarDatum.parseNumber(text);}
	/** J26: forward (B from A, grid azimuth and distance) and inverse (azimuth and distance from A to B), in grid metres. */
	private void showCogo(){LinearLayout content=column();
		EditText ae=edit(content,"Point A easting (m)",""),an=edit(content,"Point A northing (m)",""),azimuth=edit(content,"Grid azimuth (°)",""),distance=edit(content,"Grid distance (m)",""),be=edit(content,"Point B easting (m)",""),bn=edit(content,"Point B northing (m)","");TextView result=label("",16,false);
		content.addView(button("Forward: B from A",()->run(()->{Cogo.Point b=Cogo.forward(point(ae,an),number(azimuth),number(distance));be.setText(decimal(b.east));bn.setText(decimal(b.north));result.setText(String.format(Locale.US,"Point B: E %.3f m · N %.3f m",b.east,b.north));})));
		content.addView(button("Inverse: A to B",()->run(()->{Cogo.Point a=point(ae,an),b=point(be,bn);double angle=Cogo.azimuth(a,b),length=Cogo.distance(a,b);azimuth.setText(String.format(Locale.US,"%.4f",angle));distance.setText(decimal(length));result.setText(String.format(Locale.US,"Grid azimuth %.4f° · grid distance %.3f m",angle,length));})));
		content.addView(result);panel("COGO",content);}
	/** J26: legs as grid azimuth/distance pairs from a start point; Compute gives the TraverseReport summary and its CSV and PDF. */
	private void showTraverse(){LinearLayout content=column();ArrayList<double[]> legs=new ArrayList<>();LinearLayout results=column();
		EditText startEast=edit(content,"Start easting (m)","0"),startNorth=edit(content,"Start northing (m)","0"),azimuth=edit(content,"Leg grid azimuth (°)",""),distance=edit(content,"Leg grid distance (m)","");
		entryRows(content,azimuth,distance,"Add leg","Leg %d: %.4f° · %.3f m",legs,results);
		EditText grid=edit(content,"Grid","WGS 84 · UTM 47N"),tolerance=edit(content,"Closure tolerance (m, blank for none)","");CheckBox bowditch=check("Bowditch adjustment",true);content.addView(bowditch);
		content.addView(button("Compute",()->run(()->{Cogo.Point at=point(startEast,startNorth);List<Cogo.Point> raw=new ArrayList<>();List<Double> lengths=new ArrayList<>();raw.add(at);
			for(double[] leg:legs){at=Cogo.forward(at,leg[0],leg[1]);raw.add(at);lengths.add(leg[1]);}
			String limit=tolerance.getText().toString().trim();TraverseReport report=new TraverseReport(new Cogo.Traverse(raw,lengths),grid.getText().toString(),limit.isEmpty()?null:MyanmarDatum.parseNumber(limit),bowditch.isChecked());
			results.removeAllViews();results.addView(label(report.summary(),14,false));
			results.addView(button("Export CSV",()->save("text/csv","traverse.csv",out->out.write(report.csv().getBytes(StandardCharsets.UTF_8)))));
			results.addView(button("Export PDF",()->save("application/pdf","traverse.pdf",report::writePdf)));})));
		content.addView(results);panel("COGO traverse",content);}
	/** J26: boundary corners in order; Compute gives the CogoBoundary area, perimeter and sides, and its CSV. */
	private void showBoundary(){LinearLayout content=column();ArrayList<double[]> corners=new ArrayList<>();LinearLayout results=column();
		EditText east=edit(content,"Corner easting (m)",""),north=edit(content,"Corner northing (m)","");
		entryRows(content,east,north,"Add corner","P%d: E %.3f m · N %.3f m",corners,results);EditText grid=edit(content,"Grid","WGS 84 · UTM 47N");
		content.addView(button("Compute area",()->run(()->{List<Cogo.Point> points=new ArrayList<>();for(double[] corner:corners)points.add(new Cogo.Point(corner[0],corner[1]));CogoBoundary boundary=new CogoBoundary(points);
			StringBuilder text=new StringBuilder(boundary.summary());for(int i=0;i<boundary.corners.size();i++)text.append('\n').append(boundary.side(i));String name=grid.getText().toString();
			results.removeAllViews();results.addView(label(text.toString(),14,false));results.addView(button("Export CSV",()->save("text/csv","boundary.csv",out->out.write(boundary.csv(name).getBytes(StandardCharsets.UTF_8)))));})));
		content.addView(results);panel("COGO boundary area",content);}
	/** Add (EntriesRunnable) and Clear (the entries, then ClearInputsRunnable) below two inputs, and the list of entries so far. */
	private void entryRows(LinearLayout content,EditText first,EditText second,String add,String line,ArrayList<double[]> entries,LinearLayout results){TextView list=label("",14,false);
		content.addView(button(add,new EntriesRunnable(this,first,second,line,entries,list)));ClearInputsRunnable clear=new ClearInputsRunnable(this,first,second,list,results);content.addView(button("Clear",()->{entries.clear();clear.run();}));content.addView(list);}
	/** line formats one entry from its number and its two values; the inputs are emptied for the next entry. */
	void addEntriesFromInputs(EditText first,EditText second,String line,ArrayList<double[]> entries,TextView list){run(()->{entries.add(new double[]{number(first),number(second)});
		StringBuilder text=new StringBuilder();for(int i=0;i<entries.size();i++)text.append(i==0?"":"\n").append(String.format(Locale.US,line,i+1,entries.get(i)[0],entries.get(i)[1]));list.setText(text);first.setText("");second.setText("");first.requestFocus();});}
	void clearInputFields(EditText first,EditText second,TextView list,LinearLayout results){first.setText("");second.setText("");list.setText("");results.removeAllViews();}
	private static double number(EditText field){return MyanmarDatum.parseNumber(field.getText().toString());}
	private static Cogo.Point point(EditText east,EditText north){return new Cogo.Point(number(east),number(north));}
	private static String decimal(double value){return String.format(Locale.US,"%.3f",value);}
	/** A dialog whose own buttons do the work; it stays open until Close. */
	private void panel(String title,LinearLayout content){ScrollView scroll=new ScrollView(this);scroll.addView(content);new AlertDialog.Builder(this).setTitle(title).setView(scroll).setNegativeButton("Close",null).show();}

	// -- methods of later issues --

	/**
	 * ACTION_OPEN_DOCUMENT for one file; the chosen URI goes to then. Only one pick waits at a time.
	 */
	void open(String type,UriTask then){opening=then;run(()->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type),OPEN));}
	/**
	 * ACTION_CREATE_DOCUMENT under the suggested name; writer fills the chosen document off the UI thread.
	 */
	void save(String type,String name,Output writer){saving=writer;run(()->startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE,name),CREATE));}
	@Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);Uri uri=result==RESULT_OK&&data!=null?data.getData():null;
		if(code==OPEN){UriTask then=opening;opening=null;if(uri!=null&&then!=null)run(()->then.run(uri));}
		else if(code==CREATE){Output writer=saving;saving=null;if(uri!=null&&writer!=null)background("Saving…",()->{try(OutputStream out=getContentResolver().openOutputStream(uri,"wt")){if(out==null)throw new IOException("Could not write the file.");writer.write(out);}return uri;},done->message("Saved."));}
	}
	InputStream input(Uri uri)throws IOException{InputStream in=getContentResolver().openInputStream(uri);if(in==null)throw new IOException("Could not open the file.");return in;}
	/** The document's display name, or its last path segment when the provider gives none. */
	String name(Uri uri){try(Cursor cursor=getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){if(cursor!=null&&cursor.moveToFirst()&&cursor.getString(0)!=null)return cursor.getString(0);}catch(RuntimeException ignored){}String last=uri.getLastPathSegment();return last==null?"file":last;}

	/**
	 * One background job at a time, guarded by busyDialog, on WORK. OutOfMemoryError is reported
	 * as a failure too. The result is delivered on the main thread, unless the activity is gone.
	 */
	<T> void background(String title,Callable<T> work,Consumer<T> done){if(busyDialog!=null){message("Wait for the current operation.");return;}busyDialog=new AlertDialog.Builder(this).setTitle(title).setView(new ProgressBar(this)).setCancelable(false).create();busyDialog.show();WORK.execute(()->{T value=null;Throwable failure=null;try{value=work.call();}catch(Exception|OutOfMemoryError thrown){failure=thrown;}T result=value;Throwable error=failure;handler.post(()->{if(busyDialog!=null){busyDialog.dismiss();busyDialog=null;}if(isDestroyed()||isFinishing())return;if(error!=null)fail(error);else run(()->done.accept(result));});});}
	void run(Task task){try{task.run();}catch(Exception|OutOfMemoryError failed){fail(failed);}}
	/**
	 * The positive button's listener is replaced after the dialog is shown, so an action that
	 * throws shows the error and keeps the dialog open with its input.
	 */
	AlertDialog dialog(String title,LinearLayout content,String positive,Task action){ScrollView scroll=new ScrollView(this);scroll.addView(content);AlertDialog dialog=new AlertDialog.Builder(this).setTitle(title).setView(scroll).setNegativeButton("Close",null).setPositiveButton(positive,null).create();dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{action.run();dialog.dismiss();}catch(Exception failed){fail(failed);}}));dialog.show();return dialog;}
	/** A tool bar button: its icon above its word. */
	private void tool(int icon,String word,Runnable action){Button out=button(word,action);Drawable image=getDrawable(icon);int size=dp(28);image.setBounds(0,0,size,size);out.setCompoundDrawables(null,image,null,null);out.setTextSize(11);out.setContentDescription(word);tools.addView(out,new LinearLayout.LayoutParams(-2,-2));}
	TextView label(String text,int size,boolean strong){TextView view=new TextView(this);view.setText(text);view.setTextSize(size);view.setTextColor(0xFF203643);if(strong)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD);view.setPadding(dp(4),dp(6),dp(4),dp(6));return view;}
	LinearLayout column(){LinearLayout out=new LinearLayout(this);out.setOrientation(LinearLayout.VERTICAL);out.setPadding(dp(12),dp(6),dp(12),dp(12));return out;}
	Button button(String text,Runnable action){Button out=new Button(this);out.setAllCaps(false);out.setText(text);out.setMinHeight(dp(48));out.setOnClickListener(v->action.run());return out;}
	/**
	 * An empty name adds no label. Text is capped at 10000 characters.
	 */
	EditText edit(LinearLayout parent,String name,String value){if(!name.isEmpty())parent.addView(label(name,14,true));EditText out=new EditText(this);out.setText(value);out.setTextSize(16);out.setSingleLine(true);out.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10000)});parent.addView(out,new LinearLayout.LayoutParams(-1,-2));return out;}
	Spinner spinner(String... values){Spinner out=new Spinner(this);ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,values);adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);out.setAdapter(adapter);out.setMinimumHeight(dp(48));return out;}
	CheckBox check(String text,boolean checked){CheckBox out=new CheckBox(this);out.setText(text);out.setChecked(checked);return out;}
	/**
	 * Rounds to whole pixels; 48 dp at density 2.625 gives 126.
	 */
	int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
	void message(String text){Toast.makeText(this,text,Toast.LENGTH_LONG).show();}
	/**
	 * Falls back to a generic text when the throwable has no message.
	 */
	void fail(Throwable failure){String text=failure.getMessage();message(text==null?"Could not complete the action.":text);}
}
