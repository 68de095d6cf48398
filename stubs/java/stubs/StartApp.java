// The start command (README): starts the stand-ins, then MainActivity under Robolectric in NATIVE
// graphics mode at phone size, draws the whole window into target/start-screen.png and prints its path.
// Not a test: surefire excludes it; run it with -Dtest=StartApp.
package stubs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import mm.geomap.fieldcollector.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers="w360dp-h720dp-xxhdpi")
public class StartApp {
	private static final int WIDTH=1080, HEIGHT=2160;

	/** Every stand-in the app needs at start, installed in one place. */
	static void install(){
		StubServer.start();
		AndroidKeyStore.install();
	}

	@Test public void start()throws Exception{
		install();
		Activity activity=Robolectric.buildActivity(MainActivity.class).setup().get();
		// The map loads the bundled offline basemaps in the background; load them here first so the picture shows them.
		Method prepare=Class.forName("mm.geomap.fieldcollector.OfflineBasemaps").getDeclaredMethod("prepare",Context.class);
		prepare.setAccessible(true);prepare.invoke(null,RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
		View window=activity.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(WIDTH,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(HEIGHT,View.MeasureSpec.EXACTLY));
		window.layout(0,0,WIDTH,HEIGHT);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap picture=Bitmap.createBitmap(WIDTH,HEIGHT,Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File file=new File("target/start-screen.png").getAbsoluteFile();
		try(OutputStream out=new FileOutputStream(file)){picture.compress(Bitmap.CompressFormat.PNG,100,out);}
		System.out.println("Start screen: "+file);
	}
}
