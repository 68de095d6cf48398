package mm.geomap.fieldcollector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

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
		tool(R.drawable.ic_tool_export,"Export",this::showExport);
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
		BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=1;int longer=Math.max(bounds.outWidth,bounds.outHeight);while(longer/(options.inSampleSize*2)>=maxSide)options.inSampleSize*=2;
		Bitmap decoded=BitmapFactory.decodeFile(file.getPath(),options);if(decoded==null)return null;
		float scale=Math.min(1f,maxSide/(float)Math.max(decoded.getWidth(),decoded.getHeight()));if(scale>=1f)return decoded;
		Bitmap scaled=Bitmap.createScaledBitmap(decoded,Math.max(1,Math.round(decoded.getWidth()*scale)),Math.max(1,Math.round(decoded.getHeight()*scale)),true);if(scaled!=decoded)decoded.recycle();return scaled;
	}

	/** The current project's id, or null for none; kept across restarts. */
	String currentProject(){return getSharedPreferences("projects",MODE_PRIVATE).getString("current",null);}

	// Issue 6: export observations and reports
	/** The export tool: the six observation formats, the reports and the map image; the check narrows every export to the current project. */
	private void showExport(){LinearLayout content=column();String project=currentProject();CheckBox only=check("Current project only",project!=null);only.setEnabled(project!=null);content.addView(only);AlertDialog sheet=sheet("Export",content);
		String[] titles={"CSV","GeoJSON","ZIP with photos","GeoPackage","Shapefile (ZIP)","KMZ"};
		for(Exports.Format format:Exports.Format.values())content.addView(button(titles[format.ordinal()],()->{sheet.dismiss();run(()->exportObservations(format,only.isChecked()));}));
		content.addView(button("Site inspection report (PDF)",()->{sheet.dismiss();run(()->inspectionReport(only.isChecked()));}));
		content.addView(button("Parcels (KMZ)",()->{sheet.dismiss();run(()->{List<SurveyRecord> parcels=parcels(only.isChecked());export("application/vnd.google-earth.kmz","parcels.kmz",out->ParcelKmz.write(out,parcels,scope(only.isChecked())));});}));
		content.addView(button("Parcel report (PDF)…",()->{sheet.dismiss();run(()->parcelReport(only.isChecked()));}));
		content.addView(button("Site plan (PNG or PDF)…",()->{sheet.dismiss();run(()->sitePlan(only.isChecked()));}));
		content.addView(button("Map image (PNG)…",()->{sheet.dismiss();mapImageLayout();}));}
	/** A dialog whose buttons are in content; each button dismisses it itself. */
	private AlertDialog sheet(String title,LinearLayout content){ScrollView scroll=new ScrollView(this);scroll.addView(content);AlertDialog out=new AlertDialog.Builder(this).setTitle(title).setView(scroll).setNegativeButton("Close",null).create();out.show();return out;}
	/** Saved records, newest first: all, or the current project's. */
	private List<SurveyRecord> exportRecords(boolean project)throws Exception{String id=currentProject();List<SurveyRecord> out=new ArrayList<>();for(SurveyRecord record:store.list())if(!project||id==null||id.equals(record.projectId))out.add(record);if(out.isEmpty())throw new IllegalStateException(project?"The current project has no saved observations.":"There are no saved observations to export.");return out;}
	/** "Project <name>" (names as the projects tool keeps them) or "All observations". */
	private String scope(boolean project){String id=currentProject();if(!project||id==null)return "All observations";try{return "Project "+new JSONObject(getSharedPreferences("projects",MODE_PRIVATE).getString("names","{}")).optString(id,id);}catch(JSONException broken){return "Project "+id;}}
	/** Shapefile and ZIP share the .zip extension, so the Shapefile name says what it holds. */
	private void exportObservations(Exports.Format format,boolean project)throws Exception{List<SurveyRecord> records=exportRecords(project);export(format.mimeType,(format==Exports.Format.SHAPEFILE?"observations-shapefile.":"observations.")+format.extension,out->Exports.write(format,records,store::photo,getCacheDir(),out));}
	/**
	 * Writes into the cache first, off the UI thread, so a failure shows the writer's message before
	 * any document is created; then the user picks where the finished file goes.
	 */
	void export(String mime,String name,Output writer){File file=new File(getCacheDir(),"export.tmp");background("Exporting…",()->{try(OutputStream out=new FileOutputStream(file)){writer.write(out);}return file;},done->save(mime,name,out->Files.copy(done.toPath(),out)));}
	/** Only records with an inspection status go into the report; the cover map shows just them. */
	private void inspectionReport(boolean project)throws Exception{List<SurveyRecord> records=new ArrayList<>();for(SurveyRecord record:exportRecords(project))if(record.inspectionStatus!=null)records.add(record);if(records.isEmpty())throw new IllegalStateException("No saved record has an inspection status.");
		Bitmap preview=renderMap(records,1038,1038,null);export("application/pdf","site-inspection-report.pdf",out->SiteInspectionReport.write(out,preview,records,store,scope(project)));}
	/** Parcel records with a polygon of at least three vertices. */
	private List<SurveyRecord> parcels(boolean project)throws Exception{List<SurveyRecord> out=new ArrayList<>();for(SurveyRecord record:exportRecords(project)){SurveyGeometry shape=record.geometry();if(record.mining==Mining.PARCEL&&shape.type==SurveyGeometry.Type.POLYGON&&shape.vertices.size()>=3)out.add(record);}if(out.isEmpty())throw new IllegalStateException("No parcel polygon to export.");return out;}
	private void parcelReport(boolean project)throws Exception{List<SurveyRecord> parcels=parcels(project);String[] names=new String[parcels.size()];for(int i=0;i<names.length;i++)names[i]=parcels.get(i).site;
		new AlertDialog.Builder(this).setTitle("Parcel report").setItems(names,(d,which)->run(()->{SurveyRecord parcel=parcels.get(which);Bitmap preview=renderMap(List.of(parcel),1038,1000,null);export("application/pdf","parcel-report.pdf",out->SiteInspectionReport.writeParcel(out,preview,parcel,store,scope(project)));})).show();}
	/** The site boundary is any saved polygon, or none; the plan map is its own ObservationMap in site plan mode. */
	private void sitePlan(boolean project)throws Exception{List<SurveyRecord> records=exportRecords(project),areas=new ArrayList<>();List<String> names=new ArrayList<>(List.of("No site boundary"));for(SurveyRecord record:records)if(record.geometry().type==SurveyGeometry.Type.POLYGON&&record.geometry().vertices.size()>=3){areas.add(record);names.add(record.site);}
		LinearLayout content=column();EditText title=edit(content,"Title","Site plan");content.addView(label("Site boundary",14,true));Spinner boundary=spinner(names.toArray(new String[0]));content.addView(boundary);CheckBox edges=check("Edge lengths",true);content.addView(edges);AlertDialog sheet=sheet("Site plan",content);
		for(String kind:new String[]{"PNG","PDF"})content.addView(button("Save "+kind,()->run(()->{int chosen=boundary.getSelectedItemPosition();SurveyRecord site=chosen>0?areas.get(chosen-1):null;
			Bitmap plan=SitePlanLayout.create(renderMap(records,1120,984,view->view.setSitePlan(site,edges.isChecked())),"MYAYTAING GIS",title.getText().toString().trim(),scope(project),DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm",Locale.ENGLISH).format(LocalDateTime.now()),site,records,edges.isChecked());sheet.dismiss();
			if(kind.equals("PNG"))export("image/png","site-plan.png",out->plan.compress(Bitmap.CompressFormat.PNG,100,out));else export("application/pdf","site-plan.pdf",out->SitePlanLayout.writePdf(plan,out));})));}
	/**
	 * Draws records on an ObservationMap of their own, width × height pixels; mode (or null) sets it up
	 * first. recenter fits them into 210 × tileScale pixels, so the zoom then goes up as far as the image still holds them.
	 */
	private Bitmap renderMap(List<SurveyRecord> records,int width,int height,Consumer<ObservationMap> mode){ObservationMap view=new ObservationMap(this,records);if(mode!=null)mode.accept(view);view.measure(View.MeasureSpec.makeMeasureSpec(width,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(height,View.MeasureSpec.EXACTLY));view.layout(0,0,width,height);view.recenter();view.changeZoom((int)Math.floor(Math.log(Math.min(width,height)/(210*view.exportTileScale()))/Math.log(2)));Bitmap out=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);view.draw(new Canvas(out));return out;}
	/** The map image's layout dialog; its Save button goes through LayoutRunnable to applyLayoutSettings. */
	private void mapImageLayout(){LinearLayout content=column();EditText name=edit(content,"File name","map.png"),title=edit(content,"Title (drawn in the top margin)","");content.addView(label("Grid",14,true));Spinner grid=spinner("No grid","Coordinate grid");content.addView(grid);content.addView(label("Inset",14,true));Spinner inset=spinner("No inset","Layer extent inset");content.addView(inset);
		EditText left=edit(content,"Left margin (px)","0"),top=edit(content,"Top margin (px)","0"),right=edit(content,"Right margin (px)","0"),bottom=edit(content,"Bottom margin (px)","0");CheckBox decorations=check("North arrow and scale bar",true);content.addView(decorations);TextView status=label(map.getWidth()+" × "+map.getHeight()+" px map view",13,false);content.addView(status);
		LayoutRunnable apply=new LayoutRunnable(this,content,name,grid,inset,0xFFFFFFFF,title,status,left,top,right,bottom,decorations);dialog("Map image",content,"Save PNG",apply::run);}
	/**
	 * Renders the current map view at its screen size inside margins of the paper colour, with the
	 * chosen grid, inset and decorations drawn over the map, then saves it as PNG. The status shows
	 * the image size.
	 */
	void applyLayoutSettings(LinearLayout content,EditText name,Spinner grid,Spinner inset,int paper,EditText title,TextView status,EditText left,EditText top,EditText right,EditText bottom,CheckBox decorations){
		int l=margin(left),t=margin(top),r=margin(right),b=margin(bottom),w=map.getWidth(),h=map.getHeight();if(w<=0||h<=0)throw new IllegalStateException("The map is not shown yet.");
		Bitmap image=Bitmap.createBitmap(w+l+r,h+t+b,Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(image);canvas.drawColor(paper);String heading=title.getText().toString().trim();
		if(!heading.isEmpty()&&t>0){Paint ink=new Paint(Paint.ANTI_ALIAS_FLAG);ink.setColor(0xFF203643);ink.setTypeface(Typeface.DEFAULT_BOLD);ink.setTextSize(t/2f);canvas.drawText(heading,l,t*0.7f,ink);}
		canvas.translate(l,t);canvas.clipRect(0,0,w,h);map.draw(canvas);if(decorations.isChecked())map.drawExportDecorations(canvas,0,0);
		if(grid.getSelectedItemPosition()==1)VisualizerLayoutExtras.grid(canvas,map.viewport(),w,h,map.exportTileScale());
		if(inset.getSelectedItemPosition()==1)VisualizerLayoutExtras.inset(canvas,map.viewport(),map.geoJsonLayers(),w,h,map.exportTileScale());
		status.setText(image.getWidth()+" × "+image.getHeight()+" px");String file=name.getText().toString().trim();export("image/png",file.isEmpty()?"map.png":file,out->image.compress(Bitmap.CompressFormat.PNG,100,out));}
	private static int margin(EditText field){try{int value=Integer.parseInt(field.getText().toString().trim());if(value>=0&&value<=2000)return value;}catch(NumberFormatException ignored){}throw new IllegalArgumentException("Enter margins as whole pixels from 0 to 2000.");}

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
