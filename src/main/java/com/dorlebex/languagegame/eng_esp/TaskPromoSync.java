/*
 * Downloads a promotion description on a background thread and, when it names an image and a link,
 * saves the image under the app's files directory and records the file name, the link and the time
 * in preferences. setupTask must be called before execute: it stores the app and raises
 * isPromoUpdate, which onPostExecute clears. doInBackground first publishes the start action,
 * which onProgressUpdate sends as a local broadcast. When the network is on, it fetches the XML
 * over HTTP and parses it with the inner SAX handler, which fills this task's url, image and
 * parseCount fields. Failures inside the network branch are only logged and leave the stored
 * promotion preferences as they were.
 */
package com.dorlebex.languagegame.eng_esp;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class TaskPromoSync extends AsyncTask<Void, String, Void> {

	public static String B_C_PROMO_START			= "com.dorlebex.languagegame.eng_esp.B_C_PROMO_START";
	public static String B_C_PROMO_END				= "com.dorlebex.languagegame.eng_esp.B_C_PROMO_END";
	public static String B_C_PROMO_SUBMIT_SUCCESS	= "com.dorlebex.languagegame.eng_esp.B_C_PROMO_SUBMIT_SUCCESS";
	
	private LanguageGameApp app;

	private HttpUriRequest httpReq = null;
	
    private int parseCount = 0;
	private boolean isError = true;
	private String url = "INVALID";
	private String image = "INVALID";
	
	/**
	 * Every later step uses the app stored here; without this call, doInBackground fails on the
	 * first use of app.
	 */
	public void setupTask(LanguageGameApp ap) {
		app = ap;
		app.isPromoUpdate = true;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// The action string reaches onProgressUpdate on the UI thread, so the start broadcast goes
		// out before any network work.
		publishProgress(B_C_PROMO_START);
		
		DBOpenHelper dbo = DBOpenHelper.getInst(app);
		if (app.isNwOn()) {
			//-- start sync thru http

	        HttpParams httpParameters = new BasicHttpParams();
	        // This limits only setting up the connection to 15 seconds; no socket read timeout is
	        // set here.
	        HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
	        HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
	        HttpClient httpClient = new DefaultHttpClient(httpParameters);

	        httpReq = new HttpGet("http://games-host.example/remote/moregames.php");

	        InputStream instream = null;
	        try {
	        	//--execute http request
	        	HttpResponse response = httpClient.execute(httpReq);

	        	// Only status 200 is parsed; any other status is logged with its code and nothing
	        	// is stored.
	        	if (response.getStatusLine().getStatusCode() == 200) {
		            instream = response.getEntity().getContent();
		            
		            // The whole body is read into a string first, so the parser works from an
		            // in-memory reader rather than the network stream.
		            String xmlStr = ScoreoidHelper.convertStreamToString(instream);
		            
		            // First, create a SAX Parser
		            SAXParserFactory factory = SAXParserFactory.newInstance();
		            // Namespace awareness makes SAX fill the localName argument that the handler
		            // matches on. Without it, localName may be empty and no element would be
		            // recognized.
		            factory.setNamespaceAware(true);
		            // keep external entities of the remote document unresolved, where supported
		            try {
		            	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		            	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		            }
		            catch (Exception ignored) {
		            }
		            // Feature errors above are ignored, so parsing goes ahead with the parser's
		            // default entity handling when a feature is not supported.
		            SAXParser sp = factory.newSAXParser();
		            XMLReader xr = sp.getXMLReader();
		            
		            //-- set up handler
		            XmlHandler xmlHandler = new XmlHandler();
		            xr.setContentHandler(xmlHandler);

		            //--parse
		            xr.parse(new InputSource(new StringReader(xmlStr)));
		            
		            // parseCount counts closing image and url tags. After one image and one url
		            // element it is 2. The image text must also be non-empty and no longer the
		            // initial "INVALID".
		            if ((parseCount == 2) && image.length() > 0 && image.compareTo("INVALID") != 0) {
		            	// The file name is the text after the last slash, so
		            	// ".../promo/banner.png" gives "banner.png". When there is no slash,
		            	// lastIndexOf returns -1 and the whole string is used.
		            	String fname = image.substring(image.lastIndexOf('/') + 1);
		            	// both streams are closed when the download or the write fails too
		            	try (InputStream is = (InputStream)new URL(image).getContent();
		            			FileOutputStream fOut = new FileOutputStream(new File(app.getFilesDir(), fname))) {
		            		// The copy moves up to 8192 bytes at a time and stops when read
		            		// returns -1 at end of stream.
		            		byte[] buffer = new byte[8192];
		            		int bufferLength = 0;
		            	
		            		while ((bufferLength = is.read(buffer)) > 0) {
		            			fOut.write(buffer, 0, bufferLength);
		            		}
		            	}
		                
		    			// The preferences are written only after the copy finishes without an
		    			// exception. PRO_DT holds the epoch time in milliseconds.
		    			app.ed.putString("PRO_FL", fname);
		    			app.ed.putString("PRO_URL", url);
		    			app.ed.putLong("PRO_DT", System.currentTimeMillis());
		    			app.ed.commit();
		            }
		            else {
        				// The log shows the count and the image text that failed the check above.
        				Log.d("PROMO", "Parse failed: " + parseCount + ", " + image);
		            }
	        	}
	        	else {
        			Log.d("PROMO", "Http failed: " + response.getStatusLine().getStatusCode());
	        	}
	        }
	        catch (Exception e) {
        		Log.d("PROMO", "Exception: " + e.toString());
	        }
		//--end sync thru http
		}
		else {
			Log.d("PROMO", "NW Error");
			isError = true;
		}
		
		dbo.releaseDBOH();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		app.isPromoUpdate = false;
		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		Intent nIntent = new Intent();
		nIntent.setAction(values[0]);
		app.lbm.sendBroadcast(nIntent);
		
		super.onProgressUpdate(values);
	}

    /**
     * Each start of an image or url element resets its field to an empty string and raises a flag.
     * characters appends text while a flag is up, and each end tag lowers the flag and increments
     * parseCount. The fields it writes belong to the enclosing task.
     */
    private class XmlHandler extends DefaultHandler {
    	private boolean inUrl = false;
    	private boolean inImage = false;
    	
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if(localName.equalsIgnoreCase("image")) {
            	inImage = true;
            	// Resetting to empty replaces "INVALID", so an image element with no text leaves
            	// an empty string, which the length check then rejects.
            	image = "";
            }
            if(localName.equalsIgnoreCase("url")) {
            	inUrl = true;
            	url = "";
            }
            super.startElement(uri, localName, qName, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if(localName.equalsIgnoreCase("image")) {
            	inImage = false;
            	parseCount++;
            }
            if(localName.equalsIgnoreCase("url")) {
            	inUrl = false;
            	parseCount++;
            }
            super.endElement(uri, localName, qName);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // The parser may hand an element's text over in several chunks, so they are joined.
            if(inUrl) {
                // Only the chunk from start to start+length belongs to this call. Because inUrl is
                // tested first, text goes to url whenever both flags are up.
                url += String.valueOf(ch).substring(start, start + length);
            }
            else if(inImage) {
            	image += String.valueOf(ch).substring(start, start + length);
            }
            super.characters(ch, start, length);
        }
    }
}
