package mm.geomap.fieldcollector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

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
	/** Issue 8: the layers on the map, bottom first as drawn; the vector ones are the home layers HomeLayers keeps. */
	final List<VisualizerLayer> layers=new ArrayList<>();
	/** The operator names GeoJsonLayer.matches knows, in the filter spinner's order. */
	private static final String[] OPERATORS={"contains","=",">=","<="};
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
		tool(R.drawable.ic_tool_import,"Import",this::importLayer);
		tool(R.drawable.ic_tool_layers,"Layers",this::showLayers);
		run(()->{layers.addAll(HomeLayers.load(this));map.setGeoJsonLayers(layers);});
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

	// Issue 8: vector layers (J15) and map projects (J16)
	/** Import tool: a .kml, .kmz or .zip (shapefile) goes through VectorImport, anything else is read as GeoJSON; the layer goes on top and the view fits it. */
	private void importLayer(){open("*/*",uri->{String name=name(uri);background("Importing "+name+"…",()->{try(InputStream in=input(uri)){String lower=name.toLowerCase(Locale.ROOT);return new VisualizerLayer(lower.endsWith(".kml")||lower.endsWith(".kmz")||lower.endsWith(".zip")?new GeoJsonLayer(VectorImport.read(in,name)):GeoJsonLayer.read(in),name);}},layer->{layers.add(layer);layersChanged();map.fitGeoJson(layer.data);message(name+": "+layer.data.features.size()+" features.");});});}
	/** Redraws the layers and saves the vector ones as the home layers, off the UI thread and in order. */
	private void layersChanged(){map.setGeoJsonLayers(layers);List<VisualizerLayer> home=new ArrayList<>();for(VisualizerLayer layer:layers)if(layer.data!=null)home.add(layer);WORK.execute(()->{try{HomeLayers.save(this,home);}catch(Exception failed){handler.post(()->fail(failed));}});}
	/** Layers tool: the layers top first, each with visibility, opacity, order, zoom to, swipe compare, remove and (vector) style, filter and table; then identify and projects. */
	private void showLayers(){LinearLayout content=column();AlertDialog[] box={null};Runnable reopen=()->{box[0].dismiss();showLayers();};
		if(layers.isEmpty())content.addView(label("No layers yet: Import adds GeoJSON, KML, KMZ or a zipped shapefile.",14,false));
		for(int i=layers.size()-1;i>=0;i--){VisualizerLayer layer=layers.get(i);int index=i;content.addView(label(layer.name,16,true));
			CheckBox visible=check("Visible",layer.visible);visible.setOnCheckedChangeListener((view,on)->{layer.visible=on;layersChanged();});content.addView(visible);
			content.addView(label("Opacity",14,false));content.addView(seek(Math.round(layer.opacity*100),value->{layer.opacity=value/100f;map.invalidate();}));
			LinearLayout row=new LinearLayout(this);HorizontalScrollView scroll=new HorizontalScrollView(this);scroll.addView(row);content.addView(scroll);
			row.addView(button("Up",()->{if(index<layers.size()-1){Collections.swap(layers,index,index+1);layersChanged();}reopen.run();}));
			row.addView(button("Down",()->{if(index>0){Collections.swap(layers,index,index-1);layersChanged();}reopen.run();}));
			row.addView(button("Zoom to",()->{box[0].dismiss();if(layer.data!=null)map.fitGeoJson(layer.data);else map.fitRaster(layer.raster);}));
			row.addView(button(map.swipeLayer==layer?"Stop swipe":"Swipe",()->{map.swipeLayer=map.swipeLayer==layer?null:layer;map.invalidate();reopen.run();}));
			if(layer.data!=null){row.addView(button("Style…",()->{box[0].dismiss();run(()->styleLayer(layer));}));row.addView(button("Filter…",()->{box[0].dismiss();filterLayer(layer.data);}));row.addView(button("Table…",()->{box[0].dismiss();attributeTable(layer);}));}
			row.addView(button("Remove",()->{layers.remove(layer);if(map.swipeLayer==layer)map.swipeLayer=null;layersChanged();reopen.run();}));}
		if(map.swipeLayer!=null){content.addView(label("Swipe divider",14,true));content.addView(seek(Math.round(map.swipeFraction*100),value->{map.swipeFraction=value/100f;map.invalidate();}));}
		content.addView(button("Identify a feature",()->{box[0].dismiss();identify();}));
		content.addView(button("Save project…",()->{box[0].dismiss();saveProject();}));
		content.addView(button("Projects…",()->{box[0].dismiss();projects();}));
		ScrollView scroll=new ScrollView(this);scroll.addView(content);box[0]=new AlertDialog.Builder(this).setTitle("Layers").setView(scroll).setNegativeButton("Close",null).show();}
	/** A 0–100 slider reporting every move. */
	private SeekBar seek(int value,IntConsumer change){SeekBar out=new SeekBar(this);out.setMax(100);out.setProgress(value);out.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){@Override public void onProgressChanged(SeekBar bar,int progress,boolean user){change.accept(progress);}@Override public void onStartTrackingTouch(SeekBar bar){}@Override public void onStopTrackingTouch(SeekBar bar){}});return out;}
	/**
	 * Style: one class, a class per value, or five equal intervals of a numeric field; the classes' colours
	 * (#RRGGBB, kept for classes that stay), labels, zoom ranges and sizes.
	 */
	private void styleLayer(VisualizerLayer layer)throws JSONException{GeoJsonLayer data=layer.data;JSONObject style=data.savedStyle();LinearLayout content=column();String[] fields=data.fields.toArray(new String[0]);
		List<String> labelled=new ArrayList<>(data.fields);labelled.add(0,"(none)");
		content.addView(label("Style",14,true));Spinner mode=spinner("Single","Categorised","Graduated");mode.setSelection(!style.has("field")?0:style.optBoolean("graduated")?2:1);content.addView(mode);
		content.addView(label("By field",14,true));Spinner field=spinner(fields);field.setSelection(Math.max(0,data.fields.indexOf(style.optString("field"))));content.addView(field);
		content.addView(label("Labels",14,true));Spinner labels=spinner(labelled.toArray(new String[0]));labels.setSelection(Math.max(0,labelled.indexOf(style.optString("labels","(none)"))));content.addView(labels);
		Map<String,EditText> colours=new LinkedHashMap<>();for(Map.Entry<String,Integer> entry:data.legend().entrySet()){EditText colour=edit(content,entry.getKey(),String.format("#%06X",entry.getValue()&0xFFFFFF));colour.setTextColor(entry.getValue()|0xFF000000);colours.put(entry.getKey(),colour);}
		EditText min=edit(content,"Shown from zoom",""+data.minZoom),max=edit(content,"Shown to zoom",""+data.maxZoom),labelMin=edit(content,"Labels from zoom",""+data.labelMinZoom),labelMax=edit(content,"Labels to zoom",""+data.labelMaxZoom);
		EditText radius=edit(content,"Point radius (dp)",""+data.pointRadius),width=edit(content,"Line width (dp)",""+data.lineWidth),size=edit(content,"Label size (dp)",""+data.labelSize),halo=edit(content,"Label halo (dp)",""+data.haloWidth);
		dialog("Style: "+layer.name,content,"Apply",()->{int[] zooms={Integer.parseInt(min.getText().toString().trim()),Integer.parseInt(max.getText().toString().trim()),Integer.parseInt(labelMin.getText().toString().trim()),Integer.parseInt(labelMax.getText().toString().trim())};
			float[] sizes={Float.parseFloat(radius.getText().toString()),Float.parseFloat(width.getText().toString()),Float.parseFloat(size.getText().toString()),Float.parseFloat(halo.getText().toString())};
			Map<String,Integer> parsed=new LinkedHashMap<>();for(Map.Entry<String,EditText> entry:colours.entrySet())parsed.put(entry.getKey(),Color.parseColor(entry.getValue().getText().toString().trim()));
			int chosen=mode.getSelectedItemPosition();String by=chosen==0||fields.length==0?null:fields[field.getSelectedItemPosition()];
			if(!data.style(by,chosen==2))throw new IOException(by+" has no numeric values.");
			for(Map.Entry<String,Integer> entry:parsed.entrySet())data.setClassColor(entry.getKey(),entry.getValue());
			data.setLabels(labels.getSelectedItemPosition()==0?null:labelled.get(labels.getSelectedItemPosition()));
			data.minZoom=zooms[0];data.maxZoom=zooms[1];data.labelMinZoom=zooms[2];data.labelMaxZoom=zooms[3];data.pointRadius=sizes[0];data.lineWidth=sizes[1];data.labelSize=sizes[2];data.haloWidth=sizes[3];map.invalidate();});}
	/** Filter and select: the layer then draws only the features passing field, operator and value, and exactly those are selected. */
	private void filterLayer(GeoJsonLayer data){LinearLayout content=column();List<String> fields=new ArrayList<>(data.fields);fields.add(0,"");String[] shown=fields.toArray(new String[0]);shown[0]="Any field";
		content.addView(label("Field",14,true));Spinner field=spinner(shown);field.setSelection(Math.max(0,fields.indexOf(data.filterField)));content.addView(field);
		content.addView(label("Operator",14,true));Spinner operator=spinner(OPERATORS);operator.setSelection(Math.max(0,Arrays.asList(OPERATORS).indexOf(data.filterOperator)));content.addView(operator);
		EditText value=edit(content,"Value (empty: all features)",data.filterValue);
		ScrollView scroll=new ScrollView(this);scroll.addView(content);AlertDialog box=new AlertDialog.Builder(this).setTitle("Filter and select").setView(scroll).setNegativeButton("Close",null).setPositiveButton("Select",null).create();
		GeoJsonRunnable select=new GeoJsonRunnable(this,data,field,fields,OPERATORS,operator,value,box);box.setOnShowListener(opened->box.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->select.run()));box.show();}
	/** The filter dialog's Select, through GeoJsonRunnable: fields holds "" (any field) first, as the spinner shows them. */
	void applyGeoJsonSelection(GeoJsonLayer layer,Spinner field,List fields,String[] operators,Spinner operator,EditText value,AlertDialog dialog){layer.filterField=(String)fields.get(field.getSelectedItemPosition());layer.filterOperator=operators[operator.getSelectedItemPosition()];layer.filterValue=value.getText().toString();layer.selectFiltered();map.invalidate();dialog.dismiss();message(layer.rows().size()+" of "+layer.features.size()+" features selected.");}
	/** Attribute table of the rows passing the filter; ticking a row selects its feature. Exports the table as CSV and the selection as GeoJSON. */
	private void attributeTable(VisualizerLayer layer){GeoJsonLayer data=layer.data;List<Integer> rows=data.rows();String[] items=new String[rows.size()];boolean[] ticked=new boolean[rows.size()];String base=layer.name.replaceFirst("\\.[^.]*$","");
		for(int i=0;i<items.length;i++){int row=rows.get(i);StringBuilder text=new StringBuilder("#"+(row+1));for(String field:data.fields)text.append(" · ").append(field).append(": ").append(data.attributes(row).optString(field,""));items[i]=text.toString();ticked[i]=data.selected(row);}
		new AlertDialog.Builder(this).setTitle(layer.name+": "+rows.size()+" rows").setMultiChoiceItems(items,ticked,(shown,which,on)->data.select(rows.get(which),on)).setNegativeButton("Close",null)
			.setPositiveButton("Table CSV",(shown,which)->save("text/csv",base+".csv",out->out.write(data.tableCsv(false).getBytes(StandardCharsets.UTF_8))))
			.setNeutralButton("Selection GeoJSON",(shown,which)->run(()->{JSONObject selection=data.selectedGeoJson();save("application/geo+json",base+"-selection.geojson",out->out.write(selection.toString().getBytes(StandardCharsets.UTF_8)));})).show();}
	/** Identify: the next map tap shows the attributes of the top drawn vector feature within 12 dp (in zoom-0 units for identify). */
	private void identify(){message("Tap a feature on the map.");map.setMapTap(vertex->{map.setMapTap(null);double tolerance=dp(12)/(map.exportTileScale()*(double)(1<<map.viewport().zoom));
		for(int i=layers.size()-1;i>=0;i--){VisualizerLayer layer=layers.get(i);String found=layer.isDrawn()&&layer.data!=null?layer.data.identify(vertex,tolerance):null;if(found!=null){new AlertDialog.Builder(this).setTitle(layer.name).setMessage(found).setPositiveButton("Close",null).show();return;}}
		message("No layer feature here.");});}
	private File projectsFolder(){return new File(getFilesDir(),"map-projects");}
	/** Save project: the layers (at most 8, as VisualizerProject.load takes) with their styles, the view and the basemap, under a name. */
	private void saveProject(){LinearLayout content=column();EditText name=edit(content,"Project name","Map project");
		dialog("Save map project",content,"Save",()->{if(layers.size()>8)throw new IOException("A project holds at most 8 layers.");JSONObject manifest=VisualizerProject.snapshot(layers,map.viewport(),name.getText().toString(),map.basemap().name());File folder=projectsFolder();background("Saving project…",()->{VisualizerProject.save(folder,manifest);return folder;},done->message("Project saved."));});}
	/** Projects: the saved ones, newest first, by name and date. */
	private void projects(){background("Reading projects…",()->{Map<String,File> found=new LinkedHashMap<>();File[] folders=projectsFolder().listFiles(File::isDirectory);List<File> files=new ArrayList<>();if(folders!=null)for(File folder:folders)if(new File(folder,"project.json").isFile())files.add(new File(folder,"project.json"));
			files.sort((a,b)->Long.compare(b.lastModified(),a.lastModified()));DateFormat format=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);for(File file:files)found.put(VisualizerProject.read(file).optString("name")+" · "+format.format(new Date(file.lastModified())),file);return found;},
		found->{if(found.isEmpty()){message("No saved projects.");return;}String[] names=found.keySet().toArray(new String[0]);new AlertDialog.Builder(this).setTitle("Map projects").setItems(names,(shown,which)->openProject(found.get(names[which]))).setNegativeButton("Close",null).show();});}
	/** Opening a project replaces the layers (and so the home layers), then restores the view and the basemap (an MBTiles one from the imported file). */
	private void openProject(File file){JSONObject[] manifest={null};background("Opening project…",()->{manifest[0]=VisualizerProject.read(file);return VisualizerProject.load(file,manifest[0]);},loaded->run(()->{layers.clear();layers.addAll(loaded);map.swipeLayer=null;layersChanged();
		map.setViewport(new ObservationMap.Viewport(manifest[0].getDouble("x"),manifest[0].getDouble("y"),manifest[0].getInt("zoom")));ObservationMap.Basemap basemap=ObservationMap.Basemap.valueOf(manifest[0].getString("basemap"));File mbtiles=RasterBasemap.storage(getFilesDir());
		map.setBasemap(basemap,basemap==ObservationMap.Basemap.IMPORTED&&mbtiles.isFile()?RasterBasemap.inspect(mbtiles):null);message(manifest[0].optString("name")+": "+loaded.size()+" layers.");}));}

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
