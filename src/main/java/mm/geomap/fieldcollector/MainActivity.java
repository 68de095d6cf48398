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
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.view.Gravity;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
		tool(R.drawable.ic_tool_analysis,"Analysis",this::showAnalysisTools);
		menu.put("Navigation targets…",this::showTargets);
		menu.put("Import samples…",this::importSamples);
		menu.put("Import structures…",this::importStructures);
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

	// Issue 7: targets, sample and structural imports, spatial analysis
	/** J13: the saved targets, one tap to navigate to each, and the CSV import that replaces them. */
	private void showTargets(){run(()->{List<SurveyRecord> targets=store.surveyTargets();String[] names=new String[targets.size()];for(int i=0;i<names.length;i++)names[i]=targets.get(i).site;
		AlertDialog.Builder builder=new AlertDialog.Builder(this).setTitle("Navigation targets").setNegativeButton("Close",null).setPositiveButton("Import targets CSV",(shown,which)->importTargets());
		if(names.length==0)builder.setMessage("Import a CSV with point_id,latitude,longitude.");else builder.setItems(names,(shown,which)->navigate(targets.get(which)));builder.show();});}
	private void importTargets(){open("*/*",uri->background("Importing targets…",()->{List<SurveyRecord> targets;try(BufferedReader reader=reader(uri)){targets=SurveyTargets.readCsv(reader);}store.replaceSurveyTargets(targets);return targets.size();},count->run(()->{plotWithTargets();message("Imported "+count+" targets.");})));}
	/**
	 * J13: a line from the current fix to the target. The bearing follows the display units' north:
	 * magnetic subtracts the declination, grid adds the grid offset (as FieldCompass turns a heading).
	 */
	private void navigate(SurveyRecord target){run(()->{Location fix=location.fix(FixQuality.PREVIEW_AGE_MS);if(fix==null){message("Waiting for a location fix…");return;}
		SurveyGeometry.Vertex from=new SurveyGeometry.Vertex(fix.getLongitude(),fix.getLatitude()),to=new SurveyGeometry.Vertex(target.longitude,target.latitude);DisplayUnits units=DisplayUnits.current;
		double offset=units.north==0?-new GeomagneticField((float)fix.getLatitude(),(float)fix.getLongitude(),fix.hasAltitude()?(float)fix.getAltitude():0,System.currentTimeMillis()).getDeclination():units.north==2?units.gridOffset(fix.getLatitude(),fix.getLongitude()):0;
		plotWithTargets();map.setNavigationLine(from,to);map.showNavigationExtent();
		message(String.format(Locale.US,"%s: %s · %03d° %s",target.site,units.length(SurveyGeometry.distance(from,to)),Math.round(SurveyTargets.bearing(from,to)+offset+720)%360,DisplayUnits.NORTHS[units.north]));});}
	/** Saved records and the navigation targets (saved time 0, so never tapped or labelled as records). */
	private void plotWithTargets()throws Exception{List<SurveyRecord> records=store.list();records.addAll(store.surveyTargets());map.replacePlotPoints(records);}
	private BufferedReader reader(Uri uri)throws IOException{return new BufferedReader(new InputStreamReader(input(uri),StandardCharsets.UTF_8));}
	/** J13: samples (sample_id,latitude,longitude) into the current project; importSamples needs one. */
	private void importSamples(){String project=currentProject();if(project==null){message("Choose a project for the samples first.");return;}
		open("*/*",uri->background("Importing samples…",()->{List<SurveyRecord> samples;try(BufferedReader reader=reader(uri)){samples=SurveyTargets.readSampleCsv(reader);}store.importSamples(project,samples);return samples.size();},count->run(()->{plotWithTargets();message("Imported "+count+" samples.");})));}
	/** J13: structural measurements into the current project (none is allowed) from a CSV with the plane columns Exports writes. */
	private void importStructures(){String project=currentProject();
		open("*/*",uri->background("Importing structures…",()->{List<SurveyRecord> records;try(BufferedReader reader=reader(uri)){records=readStructures(reader);}store.importStructures(project,records);return records.size();},count->run(()->{plotWithTargets();message("Imported "+count+" structural measurements.");})));}
	/**
	 * Columns site_id, latitude, longitude, plane_type (label or name), dip_deg and dip_direction_deg (true north),
	 * found by header name. Rows with no plane type are records without a plane in an Exports CSV and are skipped.
	 */
	static List<SurveyRecord> readStructures(BufferedReader reader)throws IOException{String[] lines=SurveyTargets.readLines(reader);List<String> columns=SurveyTargets.fields(lines[0].replaceFirst("^\ufeff",""),1);columns.replaceAll(name->name.toLowerCase(Locale.ROOT));
		int site=columns.indexOf("site_id"),latitude=columns.indexOf("latitude"),longitude=columns.indexOf("longitude"),type=columns.indexOf("plane_type"),dip=columns.indexOf("dip_deg"),direction=columns.indexOf("dip_direction_deg");
		if(site<0||latitude<0||longitude<0||type<0||dip<0||direction<0)throw new IllegalArgumentException("CSV needs the columns site_id,latitude,longitude,plane_type,dip_deg,dip_direction_deg.");
		List<SurveyRecord> records=new ArrayList<>();
		for(int row=1;row<lines.length;row++){if(lines[row].trim().isEmpty())continue;
			try{List<String> values=SurveyTargets.fields(lines[row],row+1);if(values.get(type).isEmpty())continue;SurveyRecord record=new SurveyRecord();record.site=values.get(site);
				for(PlaneOrientation.Type each:PlaneOrientation.Type.values())if(each.label.equalsIgnoreCase(values.get(type))||each.name().equalsIgnoreCase(values.get(type)))record.planeType=each;
				record.latitude=MyanmarDatum.parseNumber(values.get(latitude));record.longitude=MyanmarDatum.parseNumber(values.get(longitude));String toward=values.get(direction);
				record.plane=new PlaneOrientation(MyanmarDatum.parseNumber(values.get(dip)),toward.isEmpty()?null:MyanmarDatum.parseNumber(toward),"import",0);
				if(record.planeType==null||record.site.isEmpty()||!record.hasCoordinates())throw new IllegalArgumentException();records.add(record);}
			catch(IllegalArgumentException|IndexOutOfBoundsException bad){throw new IllegalArgumentException("Check CSV row "+(row+1)+" for a site ID, coordinates, plane type, dip and dip direction.");}}
		return records;}
	/** J14: the four SpatialAnalysis tools by title. */
	private void showAnalysisTools(){SpatialAnalysis.Tool[] tools=SpatialAnalysis.Tool.values();String[] titles=new String[tools.length];for(int i=0;i<titles.length;i++)titles[i]=tools[i].title;
		new AlertDialog.Builder(this).setTitle("Spatial analysis").setItems(titles,(shown,which)->showAnalysis(tools[which])).show();}
	/** References are the saved features canUse accepts; only the buffer tools ask for a radius. */
	private void showAnalysis(SpatialAnalysis.Tool tool){run(()->{List<SurveyRecord> records=store.list(),references=new ArrayList<>();for(SurveyRecord record:records)if(SpatialAnalysis.canUse(tool,record))references.add(record);
		if(references.isEmpty()){message("No saved feature can be the reference for "+tool.title+".");return;}
		String[] names=new String[references.size()];for(int i=0;i<names.length;i++)names[i]=references.get(i).site+" · "+references.get(i).geometry().type.name;
		LinearLayout content=column();content.addView(label(tool.description+"\n"+tool.example,14,false));content.addView(label("Reference",14,true));Spinner reference=spinner(names);content.addView(reference);
		EditText radius=tool.usesRadius()?edit(content,"Buffer distance (m)","100"):null;
		dialog(tool.title,content,"Run",()->{double metres=radius==null?0:MyanmarDatum.parseNumber(radius.getText().toString());
			SpatialAnalysis.Result result=SpatialAnalysis.run(new SpatialAnalysis.Request(tool,references.get(reference.getSelectedItemPosition()).id,metres),records);
			map.setAnalysisReference(result.reference.geometry(),metres);showAnalysisResult(result);});});}
	/** Match count, then one line per point (site, distance, match), with CSV and GeoPackage export. */
	private void showAnalysisResult(SpatialAnalysis.Result result){DisplayUnits units=DisplayUnits.current;
		StringBuilder text=new StringBuilder(result.request.tool==SpatialAnalysis.Tool.DISTANCE?result.rows.size()+" points measured":result.matched+" of "+result.rows.size()+" points match");
		for(SpatialAnalysis.Row row:result.rows)text.append('\n').append(row.point.site).append(row.distance==null?"":" · "+units.length(row.distance)).append(row.matches==null?"":row.matches?" · match":" · no match");
		new AlertDialog.Builder(this).setTitle(result.request.tool.title+" · "+result.reference.site).setMessage(text).setNegativeButton("Close",null)
			.setPositiveButton("Export CSV",(shown,which)->save("text/csv","spatial-analysis.csv",out->AnalysisExports.write(Exports.Format.CSV,result,getCacheDir(),out)))
			.setNeutralButton("Export GeoPackage",(shown,which)->save("application/geopackage+sqlite3","spatial-analysis.gpkg",out->AnalysisExports.write(Exports.Format.GEOPACKAGE,result,getCacheDir(),out))).show();}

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
