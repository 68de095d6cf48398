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
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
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
	/** Issue 5: the sketch panel shown over the map while sketch() runs, or null. */
	private LinearLayout sketchPanel;
	/** Issue 11: the IDW column in use, the drawn IDW boundary, and idwFlags[0]: that boundary is in use (else the expanded sample hull). */
	private final AssayIdw.Column[] idwColumn=new AssayIdw.Column[1];
	private final SurveyGeometry idwBoundary=new SurveyGeometry(SurveyGeometry.Type.POLYGON);
	private final boolean[] idwFlags=new boolean[1];
	/** Issue 11: the loaded survey surface, its drawn boundary, the tools dialog, and the last surface result with the layer showing it. */
	private final SurveySurface[] surface=new SurveySurface[1];
	private final SurveyGeometry surfaceBoundary=new SurveyGeometry(SurveyGeometry.Type.POLYGON);
	private AlertDialog surfaceDialog;
	private volatile GeoJsonLayer surfaceResult;
	private VisualizerLayer surfaceLayer;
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
		menu.put("Projects…",this::showProjects);
		tool(R.drawable.ic_tool_coverage,"IDW",this::showIdw);
		tool(R.drawable.ic_tool_elevation,"Surface",this::showSurface);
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

	// Issue 5: projects, the shared sketch tool, capture, browse/edit/delete, mining and parcel records, road inspection
	/**
	 * The shared sketch tool: a panel over the map (status, Undo, Redo, Done, Cancel) while each map tap adds a
	 * vertex, snapped by SketchEditing.snap to the saved features within map.snapTolerancePixels(). start (null
	 * for none) is copied, never changed; a point keeps its last tap only. Done hands the geometry to done when
	 * validationError() is null, else shows that message and keeps sketching; Cancel drops the sketch.
	 */
	void sketch(SurveyGeometry.Type type,SurveyGeometry start,Consumer<SurveyGeometry> done){
		closeSketch();SurveyGeometry geometry=new SurveyGeometry(type);if(start!=null)geometry.vertices.addAll(start.vertices);
		SketchEditing.History history=new SketchEditing.History(geometry);
		LinearLayout panel=column();panel.setBackgroundColor(0xF0FFFFFF);TextView status=label("",14,false);panel.addView(status);
		LinearLayout row=new LinearLayout(this);panel.addView(row);Button[] buttons=new Button[2];
		Runnable states=()->{buttons[0].setEnabled(!history.undo.isEmpty());buttons[1].setEnabled(!history.redo.isEmpty());};
		buttons[0]=button("Undo",()->{if(history.undo())new GeometryRunnable(this,status,panel,geometry,states,map).run();});
		Drawable undo=getDrawable(R.drawable.ic_tool_undo);undo.setBounds(0,0,dp(20),dp(20));buttons[0].setCompoundDrawables(undo,null,null,null);
		buttons[1]=button("Redo",()->{if(history.redo())new GeometryRunnable(this,status,panel,geometry,states,map).run();});
		row.addView(buttons[0]);row.addView(buttons[1]);
		row.addView(button("Done",()->{String error=geometry.validationError();if(error!=null){message(error);return;}closeSketch();run(()->done.accept(geometry));}));
		row.addView(button("Cancel",this::closeSketch));
		sketchPanel=panel;root.addView(panel,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));
		map.setSketch(geometry,tap->{List<SurveyGeometry> targets=new ArrayList<>();for(SurveyRecord saved:map.savedMapRecords())targets.add(saved.geometry());
			SketchEditing.Snap snap=SketchEditing.snap(tap,targets,map.viewport().zoom,map.snapTolerancePixels());
			history.before();if(type==SurveyGeometry.Type.POINT)geometry.vertices.clear();if(!geometry.append(snap.vertex))history.undo.pop();
			new GeometryRunnable(this,status,panel,geometry,()->{states.run();status.append("\n"+snap.description);},map).run();});
		new GeometryRunnable(this,status,panel,geometry,states,map).run();
	}
	private void closeSketch(){if(sketchPanel==null)return;root.removeView(sketchPanel);sketchPanel=null;map.clearSketch();}
	/**
	 * After each sketch change: vertex count, length (line) or area and perimeter (polygon) in DisplayUnits, and
	 * validationError() or "Ready"; the panel turns green when the geometry is valid. after runs last.
	 */
	void updateSurveyGeometry(TextView status,LinearLayout panel,SurveyGeometry geometry,Runnable after,ObservationMap map){
		DisplayUnits units=DisplayUnits.current;int count=geometry.vertices.size();String error=geometry.validationError();
		String size=count==0?"":geometry.type==SurveyGeometry.Type.POLYGON?units.area(geometry.areaSquareMeters())+" · perimeter "+units.length(geometry.lengthMeters()):geometry.type==SurveyGeometry.Type.LINE?units.length(geometry.lengthMeters()):units.location(geometry.vertices.get(0).y,geometry.vertices.get(0).x);
		status.setText(typeWord(geometry.type)+" · "+count+(count==1?" vertex":" vertices")+(size.isEmpty()?"":" · "+size)+"\n"+(error==null?"Ready: press Done.":error));
		panel.setBackgroundColor(error==null?0xF0E3F4EA:0xF0FFFFFF);map.invalidate();if(after!=null)after.run();
	}
	static String typeWord(SurveyGeometry.Type type){return type==SurveyGeometry.Type.POINT?"Point":type==SurveyGeometry.Type.LINE?"Line":"Polygon";}

	/** Projects live in SharedPreferences "projects": "current" holds the chosen id, "names" a JSON object id → name. */
	private JSONObject projects(){try{return new JSONObject(getSharedPreferences("projects",MODE_PRIVATE).getString("names","{}"));}catch(JSONException broken){return new JSONObject();}}
	private void chooseProject(String id){getSharedPreferences("projects",MODE_PRIVATE).edit().putString("current",id).apply();}
	/** Create (name field + Create), choose (one button per project) or None. */
	private void showProjects(){
		JSONObject names=projects();String current=currentProject();LinearLayout content=column();
		content.addView(label("Current: "+(current==null?"none":names.optString(current,current)),14,true));AlertDialog[] shown=new AlertDialog[1];
		for(java.util.Iterator<String> ids=names.keys();ids.hasNext();){String id=ids.next();content.addView(button("Use "+names.optString(id),()->{chooseProject(id);shown[0].dismiss();message("Project: "+names.optString(id));}));}
		content.addView(button("No project",()->{chooseProject(null);shown[0].dismiss();message("No project chosen.");}));
		EditText name=edit(content,"New project","");
		shown[0]=dialog("Projects",content,"Create",()->{String text=name.getText().toString().trim();if(text.isEmpty())throw new IllegalArgumentException("Enter a project name.");String id=UUID.randomUUID().toString();names.put(id,text);getSharedPreferences("projects",MODE_PRIVATE).edit().putString("names",names.toString()).putString("current",id).apply();message("Project: "+text);});
	}
	// Issue 11: IDW surfaces (J23) and survey surfaces (J24)
	/** The surface tool buttons, one SurfaceClickListener each. */
	enum SurfaceTool{TIN,CONTOURS,ELEVATION,IDW,CUT_FILL,SECTIONS}
	/**
	 * IDW tool: a result column of an IDW CSV, or an assay group joined to the project's samples. The
	 * boundary is the expanded sample hull until one is drawn on the map.
	 */
	private void showIdw(){
		LinearLayout content=column();TextView status=label("Open an IDW CSV (sample_id,latitude,longitude and result columns) or an assay CSV (sample_id,element,value,unit).",14,false);
		content.addView(label("Result column",14,true));Spinner choice=spinner();content.addView(choice);List<AssayIdw.Column> columns=new ArrayList<>();Map<String,Map<String,Mining.Assay>> groups=new HashMap<>();List<String> names=new ArrayList<>();List<SurveyRecord> samples=new ArrayList<>();
		Consumer<SurveyGeometry> regenerate=changed->{if(idwColumn[0]!=null){status.setText("Generating…");WORK.execute(new RasterStatusRunnable(idwColumn,idwBoundary,idwFlags,map,status));}};
		AlertDialog[] shown=new AlertDialog[1];
		content.addView(button("Open IDW CSV…",()->open("*/*",uri->background("Reading IDW CSV…",()->{try(BufferedReader reader=new BufferedReader(new InputStreamReader(input(uri),StandardCharsets.UTF_8))){return AssayIdw.read(reader);}},read->{columns.clear();columns.addAll(read);names.clear();for(AssayIdw.Column column:read)names.add(column.name);items(choice,names);status.setText(read.size()+" result columns.");}))));
		content.addView(button("Open assay CSV…",()->open("*/*",uri->{String project=currentProject();background("Reading assays…",()->{List<Mining.Assay> read;try(BufferedReader reader=new BufferedReader(new InputStreamReader(input(uri),StandardCharsets.UTF_8))){read=Mining.readAssays(reader);}new RefreshListsRunnable(this,project,read,groups,names,samples).run();return read;},read->{columns.clear();items(choice,names);status.setText(read.size()+" assays in "+names.size()+" groups, "+samples.size()+" project samples.");});})));
		content.addView(button("Draw boundary",()->{shown[0].dismiss();sketch(SurveyGeometry.Type.POLYGON,idwFlags[0]?idwBoundary:null,drawn->{idwBoundary.vertices.clear();idwBoundary.vertices.addAll(drawn.vertices);idwFlags[0]=true;shown[0].show();new RasterNotifyRunnable(idwFlags,idwBoundary,map,regenerate,status).run();});}));
		content.addView(button("Use sample extent",()->{idwFlags[0]=false;new RasterNotifyRunnable(idwFlags,idwBoundary,map,regenerate,status).run();}));
		content.addView(button("Generate",()->run(()->{int index=choice.getSelectedItemPosition();if(index<0)throw new IllegalStateException("Open an IDW or assay CSV first.");
			if(!columns.isEmpty())idwColumn[0]=columns.get(index);else{Map<String,Mining.Assay> group=groups.get(names.get(index));List<SurveyRecord> points=new ArrayList<>();for(SurveyRecord sample:samples)if(group.containsKey(Mining.key(sample.site)))points.add(sample);idwColumn[0]=AssayIdw.fromAssays(names.get(index),points,group);}
			regenerate.accept(idwFlags[0]?idwBoundary:null);})));
		content.addView(button("Clear overlay",map::clearRasterOverlay));content.addView(status);shown[0]=sheet("IDW surface",content);
	}
	private void items(Spinner spinner,List<String> values){ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,new ArrayList<>(values));adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);spinner.setAdapter(adapter);}
	/**
	 * Joins assays (Mining.Assay) to the SAMPLE records of project (null: those without a project):
	 * samples gets those records, groups maps each Assay.group() to its assays by Mining.key(sample) and
	 * names lists the groups in file order. An assay of a sample that is not among them is refused.
	 */
	@SuppressWarnings("unchecked")
	void refreshLists(String project,List assays,Map groups,List names,List samples){
		samples.clear();groups.clear();names.clear();Set<String> keys=new HashSet<>();
		try{for(SurveyRecord record:store.list())if(record.mining==Mining.SAMPLE&&Objects.equals(project,record.projectId)){samples.add(record);keys.add(Mining.key(record.site));}}catch(IOException|JSONException failed){throw new IllegalStateException("Could not read the saved samples.",failed);}
		for(Object item:assays){Mining.Assay assay=(Mining.Assay)item;if(!keys.contains(Mining.key(assay.sample)))throw new IllegalArgumentException("Sample "+assay.sample+" is not a saved sample of this project.");
			Map<String,Mining.Assay> group=(Map<String,Mining.Assay>)groups.get(assay.group());if(group==null){groups.put(assay.group(),group=new HashMap<>());names.add(assay.group());}group.put(Mining.key(assay.sample),assay);}
	}
	/**
	 * Runs on WORK: the IDW surface of columns[0] inside boundary when flags[0] (a drawn boundary is in
	 * use), else inside AssayIdw.expandedBoundary. On the UI thread it becomes the raster overlay, and
	 * status shows the legend (AssayIdw.COLORS in equal steps from minimum to maximum), the range and the
	 * omitted samples; or the error.
	 */
	static void computeRasterStatus(AssayIdw.Column[] columns,SurveyGeometry boundary,boolean[] flags,ObservationMap map,TextView status){
		AssayIdw.Column column=columns[0];
		try{AssayIdw.Surface surface=AssayIdw.generate(column,flags[0]?boundary:AssayIdw.expandedBoundary(column));Bitmap image=Bitmap.createBitmap(surface.pixels,surface.width,surface.height,Bitmap.Config.ARGB_8888);
			SpannableStringBuilder legend=new SpannableStringBuilder(column.name+"\n");double step=(surface.maximum-surface.minimum)/AssayIdw.COLORS.length;
			for(int i=0;i<AssayIdw.COLORS.length;i++){int start=legend.length();legend.append("■");legend.setSpan(new ForegroundColorSpan(AssayIdw.COLORS[i]),start,legend.length(),0);legend.append(String.format(Locale.US," %,.2f – %,.2f\n",surface.minimum+step*i,surface.minimum+step*(i+1)));}
			legend.append(String.format(Locale.US,"Min %,.2f · max %,.2f · %d samples · %d omitted",surface.minimum,surface.maximum,surface.points.size(),column.omitted));
			map.post(()->{map.setRasterOverlay(surface.west,surface.north,surface.east,surface.south,image);status.setText(legend);});}
		catch(RuntimeException failed){map.post(()->status.setText(failed.getMessage()));}
	}
	/** After the IDW boundary changes: shows which one is in use, drops the overlay of the old one and hands the boundary (null for the sample extent) to then. */
	@SuppressWarnings("unchecked")
	static void computeRasterStatusAndNotify(boolean[] flags,SurveyGeometry boundary,ObservationMap map,Consumer then,TextView status){
		status.setText(flags[0]?"Boundary: drawn, "+boundary.vertices.size()+" vertices, "+DisplayUnits.current.area(boundary.areaSquareMeters()):"Boundary: sample extent expanded by 10%");map.clearRasterOverlay();then.accept(flags[0]?boundary:null);
	}

	/** Survey surface tool: loads a survey CSV in a UTM zone, lists its points, and opens the surface tools. */
	private void showSurface(){
		LinearLayout content=column();EditText zone=edit(content,"UTM zone","47");CheckBox south=check("Southern hemisphere",false),myanmar=check("Myanmar Datum 2000",false);content.addView(south);content.addView(myanmar);
		TextView status=label(surface[0]==null?"Open a survey CSV: point_id,easting,northing,elevation or point_id,latitude,longitude,elevation.":surface[0].points.size()+" survey points loaded.",14,false);LinearLayout list=column();
		Button tools=button("Surface tools…",this::surfaceTools);tools.setEnabled(surface[0]!=null);
		content.addView(button("Open survey CSV…",()->run(()->{int utm=Integer.parseInt(zone.getText().toString().trim());boolean s=south.isChecked(),m=myanmar.isChecked();
			open("*/*",uri->background("Reading survey…",()->{SurveySurface read;try(BufferedReader reader=new BufferedReader(new InputStreamReader(input(uri),StandardCharsets.UTF_8))){read=SurveySurface.read(reader,utm,s,m);}surface[0]=read;surfaceBoundary.vertices.clear();return read.elevationColumn().points().toArray(new SurveyRecord[0]);},
				points->new SurfaceListRunnable(this,points,status,list,tools,surface).run()));})));
		content.addView(tools);content.addView(status);content.addView(list);
		sheet("Survey surface",content);
	}
	/** After a survey loads: its summary in status, a row per point (records in WGS 84, in survey order) in list, and button (the surface tools) enabled. */
	void updateSurfaceList(SurveyRecord[] records,TextView status,LinearLayout list,Button button,SurveySurface[] surfaces){
		SurveySurface loaded=surfaces[0];double low=Double.POSITIVE_INFINITY,high=Double.NEGATIVE_INFINITY;for(SurveySurface.Point point:loaded.points){low=Math.min(low,point.z);high=Math.max(high,point.z);}
		status.setText(String.format(Locale.US,"%d survey points · %s · elevation %,.2f – %,.2f m",loaded.points.size(),loaded.gridName(),low,high));list.removeAllViews();
		for(int i=0;i<Math.min(records.length,50);i++)list.addView(label(records[i].site+" · "+DisplayUnits.current.location(records[i].latitude,records[i].longitude)+String.format(Locale.US," · %.2f m",loaded.points.get(i).z),13,false));
		if(records.length>50)list.addView(label("… and "+(records.length-50)+" more",13,false));button.setEnabled(true);
	}
	/** The surface tools: boundary, contour interval and design level, one button per SurfaceTool, the result and its files. */
	private void surfaceTools(){
		LinearLayout content=column();TextView status=label(surfaceBoundary.vertices.isEmpty()?"Draw a boundary for the TIN, contours and cut/fill.":"Boundary: "+surfaceBoundary.vertices.size()+" vertices, "+DisplayUnits.current.area(surfaceBoundary.areaSquareMeters()),14,false);
		content.addView(button("Draw boundary",()->{surfaceDialog.dismiss();sketch(SurveyGeometry.Type.POLYGON,surfaceBoundary.vertices.isEmpty()?null:surfaceBoundary,drawn->{surfaceBoundary.vertices.clear();surfaceBoundary.vertices.addAll(drawn.vertices);surfaceTools();});}));
		EditText interval=edit(content,"Contour interval (m)","1"),design=edit(content,"Design elevation (m)","");Button files=button("Save results…",()->{});files.setEnabled(false);
		String[] titles={"TIN","Contours","Elevation at a point","Elevation IDW","Cut/fill","Sections"};
		for(SurfaceTool tool:SurfaceTool.values()){Button action=button(titles[tool.ordinal()],()->{});action.setOnClickListener(new SurfaceClickListener(this,surface,surfaceBoundary,status,tool==SurfaceTool.CONTOURS,interval,files,tool,idwColumn,tool==SurfaceTool.TIN||tool==SurfaceTool.CONTOURS||tool==SurfaceTool.CUT_FILL,design));content.addView(action);}
		content.addView(status);content.addView(files);surfaceDialog=sheet("Survey surface tools",content);
	}
	/**
	 * One surface tool. contours picks contours over TIN faces (interval in metres); needsBoundary tools
	 * work inside the drawn boundary. Results show as a layer or overlay, their summary in status, and
	 * files (GeoJSON, CSV, DXF…) saves them.
	 */
	void onSurfaceButtonClick(SurveySurface[] surfaces,SurveyGeometry boundary,TextView status,boolean contours,EditText interval,Button files,SurfaceTool tool,AssayIdw.Column[] columns,boolean needsBoundary,EditText design,View view){
		SurveySurface loaded=surfaces[0];if(loaded==null){message("Open a survey CSV first.");return;}if(needsBoundary&&boundary.vertices.isEmpty()){message("Draw a boundary first.");return;}
		files.setEnabled(false);
		run(()->{switch(tool){
			case TIN:case CONTOURS:{double step=contours?metres(interval,"the contour interval"):0;String base=contours?"contours":"tin";
				background(contours?"Contours…":"TIN…",()->{SurveySurfaceOutput output=loaded.generate(contours,step,boundary);Map<String,String> texts=new LinkedHashMap<>();texts.put(base+".geojson",output.geoJson().toString());texts.put(base+".csv",output.csv());texts.put(base+".dxf",output.dxf());surfaceResult=new GeoJsonLayer(output.geoJson());return texts;},
					texts->{showSurfaceLayer(contours?"Contours":"TIN");status.setText(surfaceResult.features.size()+(contours?" contour segments":" TIN triangles")+" in the boundary.");resultFiles(files,texts);});break;}
			case ELEVATION:surfaceDialog.hide();message("Tap the map for its elevation.");map.setMapTap(vertex->{map.setMapTap(null);double[] grid=loaded.toGrid(vertex);double z=loaded.elevationAt(grid[0],grid[1]);status.setText(Double.isNaN(z)?"Outside the survey TIN.":String.format(Locale.US,"Elevation %.2f m at E %.2f N %.2f",z,grid[0],grid[1]));surfaceDialog.show();});break;
			case IDW:columns[0]=loaded.elevationColumn();boolean[] flags={!boundary.vertices.isEmpty()};status.setText("Generating…");WORK.execute(new RasterStatusRunnable(columns,boundary,flags,map,status));break;
			case CUT_FILL:{double level=metres(design,"the design elevation");
				background("Cut/fill…",()->{CutFillVolume volume=CutFillVolume.calculate(loaded,boundary,level);GeoJsonLayer layer=new GeoJsonLayer(volume.geoJson());layer.style("Class",false);layer.setClassColor("Cut",CutFillVolume.CUT_COLOR);layer.setClassColor("Fill",CutFillVolume.FILL_COLOR);layer.setClassColor("At grade",CutFillVolume.LEVEL_COLOR);surfaceResult=layer;
					Map<String,String> texts=new LinkedHashMap<>();texts.put("cut-fill.csv",volume.csv());texts.put("cut-fill.geojson",volume.geoJson().toString());texts.put("summary",String.join("\n",volume.summary()));return texts;},
					texts->{showSurfaceLayer("Cut/fill");status.setText(texts.remove("summary"));resultFiles(files,texts);});break;}
			case SECTIONS:surfaceDialog.hide();sketch(SurveyGeometry.Type.LINE,null,line->{surfaceDialog.show();LinearLayout content=column();EditText spacing=edit(content,"Station spacing (m)","10"),offset=edit(content,"Maximum offset (m)","20");
				dialog("Sections",content,"Calculate",()->{SurveySections sections=SurveySections.calculate(loaded,line,metres(spacing,"the station spacing"),metres(offset,"the maximum offset"));
					status.setText(sections.profile.size()+" profile stations · "+sections.measured.size()+" survey points within the offset at "+sections.stations.size()+" stations.");Map<String,String> texts=new LinkedHashMap<>();texts.put("long-profile.csv",sections.profileCsv());texts.put("cross-sections.csv",sections.sectionCsv());resultFiles(files,texts);showSections(sections);});});break;
		}});
	}
	private static double metres(EditText field,String what){try{return Double.parseDouble(field.getText().toString().trim());}catch(NumberFormatException wrong){throw new IllegalArgumentException("Enter "+what+" in metres.");}}
	/** Shows surfaceResult as the one surface layer on the map, over the other layers. */
	private void showSurfaceLayer(String name){List<VisualizerLayer> layers=new ArrayList<>();for(VisualizerLayer layer:map.geoJsonLayers())if(layer!=surfaceLayer)layers.add(layer);surfaceLayer=new VisualizerLayer(surfaceResult,name);layers.add(surfaceLayer);map.setGeoJsonLayers(layers);map.fitGeoJson(surfaceResult);}
	/** files offers each named text for saving. */
	private void resultFiles(Button files,Map<String,String> texts){String[] names=texts.keySet().toArray(new String[0]);files.setEnabled(true);
		files.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Save").setItems(names,(d,which)->{String name=names[which];save(name.endsWith(".csv")?"text/csv":name.endsWith(".dxf")?"application/dxf":"application/geo+json",name,out->out.write(texts.get(name).getBytes(StandardCharsets.UTF_8)));}).show());}
	/** The long profile, then one cross section per station that has survey points. */
	private void showSections(SurveySections sections){LinearLayout content=column();int height=dp(290);
		content.addView(new SurveySectionPlot(this,"Long profile","Chainage (m)",sections.profile,false),new LinearLayout.LayoutParams(-1,height));
		sections.stations.forEach((station,rows)->content.addView(new SurveySectionPlot(this,String.format(Locale.US,"Station %.1f m",station),"Offset (m)",rows,true),new LinearLayout.LayoutParams(-1,height)));sheet("Sections",content);}
	/** A dialog whose actions are buttons in content. */
	private AlertDialog sheet(String title,LinearLayout content){ScrollView scroll=new ScrollView(this);scroll.addView(content);AlertDialog out=new AlertDialog.Builder(this).setTitle(title).setView(scroll).setNegativeButton("Close",null).create();out.show();return out;}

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
