// Stand-in for the native side of android.graphics.pdf.PdfDocument, which Robolectric lacks (its
// constructor would leave the document closed). Each page is drawn into a white bitmap of the page
// size through a real native canvas (NATIVE graphics mode); writeTo stores every page as one JPEG
// image in a minimal PDF. Registered with shadows= in src/test/resources/robolectric.properties.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
	private static final AtomicLong IDS=new AtomicLong();
	/** Finished pages by document id, and the page being drawn. */
	private static final Map<Long,List<Bitmap>> PAGES=new ConcurrentHashMap<>();
	private static final Map<Long,Bitmap> OPEN=new ConcurrentHashMap<>();

	@Implementation protected long nativeCreateDocument(){long id=IDS.incrementAndGet();PAGES.put(id,new ArrayList<>());return id;}

	/** Returns a native canvas drawing into the page's bitmap; PdfCanvas owns and frees it. */
	@Implementation protected static long nativeStartPage(long document,int width,int height,int left,int top,int right,int bottom){
		Bitmap page=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);page.eraseColor(Color.WHITE);OPEN.put(document,page);
		try{Method raster=Canvas.class.getDeclaredMethod("nInitRaster",long.class);raster.setAccessible(true);return (long)raster.invoke(null,page.getNativeInstance());}
		catch(ReflectiveOperationException failed){throw new IllegalStateException(failed);}
	}

	@Implementation protected void nativeFinishPage(long document){PAGES.get(document).add(OPEN.remove(document));}

	/**
	 * The chunk buffer is ignored, unlike the platform, which streams through it: here the whole
	 * file is built in memory and copied to out in one step.
	 */
	@Implementation protected void nativeWriteTo(long document,OutputStream out,byte[] chunk)throws IOException{
		List<Bitmap> pages=PAGES.get(document);int count=pages.size();
		ByteArrayOutputStream pdf=new ByteArrayOutputStream();List<Integer> offsets=new ArrayList<>();
		write(pdf,"%PDF-1.4\n");
		offsets.add(pdf.size());write(pdf,"1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
		StringBuilder kids=new StringBuilder();for(int i=0;i<count;i++)kids.append(3+3*i).append(" 0 R ");
		offsets.add(pdf.size());write(pdf,"2 0 obj\n<< /Type /Pages /Kids ["+kids+"] /Count "+count+" >>\nendobj\n");
		for(int i=0;i<count;i++){
			Bitmap page=pages.get(i);int w=page.getWidth(),h=page.getHeight(),object=3+3*i;
			// Each page reaches the PDF only as one JPEG of quality 90, so text and vector drawing
			// become lossy pixels, unlike the platform's PdfDocument, which keeps them as vector
			// content.
			ByteArrayOutputStream jpeg=new ByteArrayOutputStream();page.compress(Bitmap.CompressFormat.JPEG,90,jpeg);
			offsets.add(pdf.size());write(pdf,object+" 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 "+w+" "+h+"] /Resources << /XObject << /Im0 "+(object+1)+" 0 R >> >> /Contents "+(object+2)+" 0 R >>\nendobj\n");
			offsets.add(pdf.size());write(pdf,(object+1)+" 0 obj\n<< /Type /XObject /Subtype /Image /Width "+w+" /Height "+h+" /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length "+jpeg.size()+" >>\nstream\n");
			jpeg.writeTo(pdf);write(pdf,"\nendstream\nendobj\n");
			String content="q "+w+" 0 0 "+h+" 0 0 cm /Im0 Do Q";
			offsets.add(pdf.size());write(pdf,(object+2)+" 0 obj\n<< /Length "+content.length()+" >>\nstream\n"+content+"\nendstream\nendobj\n");
		}
		int xref=pdf.size();StringBuilder table=new StringBuilder("xref\n0 "+(offsets.size()+1)+"\n0000000000 65535 f \n");
		for(int offset:offsets)table.append(String.format("%010d 00000 n \n",offset));
		table.append("trailer\n<< /Size ").append(offsets.size()+1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		write(pdf,table.toString());pdf.writeTo(out);out.flush();
	}

	@Implementation protected void nativeClose(long document){OPEN.remove(document);List<Bitmap> pages=PAGES.remove(document);if(pages!=null)for(Bitmap page:pages)page.recycle();}

	private static void write(ByteArrayOutputStream out,String text){out.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));}
}
