/*
 * Keeps one set of named string fields in a single XML file at the root of external storage, so
 * they can outlast the current object. saveData turns a Hashtable into a flat run of elements, one
 * per known key, and writes them over any earlier file. loadData reads that file back into a fresh
 * Hashtable. fileExists and deleteFile act on the same path, and saveData deletes the old file
 * before it writes.
 */
package com.chinaums.xgdswipe.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SwipeTempStore {

	/**
	 * Absolute path of the store, set once in the constructor; every method reads it and none
	 * changes it.
	 */
	private String filePath; 
	
	public SwipeTempStore(){
        // Each instance points at the same file under the external storage root, so two instances
        // read and overwrite the same data.
        this.filePath = android.os.Environment.getExternalStorageDirectory() +
        		File.separator + "sample_vendor.xml";
	}
	
	/**
	 * Returns null when the file is missing or cannot be opened, so callers treat absence and
	 * failure the same way; the caller owns the returned stream.
	 */
	public InputStream openStream() {
		File file = new File(filePath);
		if (file.exists() == false) {
			return null;
		}
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns null if the file is absent; otherwise only the known tag names become keys, and any
	 * other element is passed over.
	 */
	public Hashtable<String, String> loadData() throws Exception{
		if (openStream() == null) {
			return null;
		}
		// The null check is repeated because the file can vanish between the existence test above
		// and this open.
		InputStream is = openStream();
		if (is == null) {
			return null;
		}
		Hashtable<String, String> dictionary = null;
		
		// The parser reads the raw bytes as UTF-8, which matches the encoding declared by
		// saveData.
		XmlPullParser xmlPullParser = Xml.newPullParser();
		xmlPullParser.setInput(is, "UTF-8");
		int eventType = xmlPullParser.getEventType();
		// Walks the event stream until END_DOCUMENT, acting on START_DOCUMENT and START_TAG
		// events.
		while (true){
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				// The map is created only at START_DOCUMENT, which the pull parser reports first,
				// so it exists before any tag is stored.
				dictionary = new Hashtable<String, String>();
				break;
			case XmlPullParser.START_TAG:
				if (xmlPullParser.getName().equals("orderId")) {
					// Each branch steps once more to reach the element's TEXT event and stores its
					// text under the tag's own name. For an element written empty, the next event
					// is END_TAG, whose getText is null, so the stored value becomes the string
					// "null".
					eventType = xmlPullParser.next();
					dictionary.put("orderId", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("authData")) {
					eventType = xmlPullParser.next();
					dictionary.put("authData", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("deviceId")) {
					eventType = xmlPullParser.next();
					dictionary.put("deviceId", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("trackKsn")) {
					eventType = xmlPullParser.next();
					dictionary.put("trackKsn", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("pbocKsn")) {
					eventType = xmlPullParser.next();
					dictionary.put("pbocKsn", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("pinKsn")) {
					eventType = xmlPullParser.next();
					dictionary.put("pinKsn", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("cardSeqNum")) {
					eventType = xmlPullParser.next();
					dictionary.put("cardSeqNum", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("encPIN")) {
					eventType = xmlPullParser.next();
					dictionary.put("encPIN", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("icData")) {
					eventType = xmlPullParser.next();
					dictionary.put("icData", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("mark")) {
					eventType = xmlPullParser.next();
					dictionary.put("mark", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("PAN")) {
					eventType = xmlPullParser.next();
					dictionary.put("PAN", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("encTrack2Ex")) {
					eventType = xmlPullParser.next();
					dictionary.put("encTrack2Ex", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("errCode")) {
					eventType = xmlPullParser.next();
					dictionary.put("errCode", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("errInfo")) {
					eventType = xmlPullParser.next();
					dictionary.put("errInfo", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("scriptData")) {
					eventType = xmlPullParser.next();
					dictionary.put("scriptData", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("tcData")) {
					eventType = xmlPullParser.next();
					dictionary.put("tcData", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("expiryDate")) {
					eventType = xmlPullParser.next();
					dictionary.put("expiryDate", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("serviceCode")) {
					eventType = xmlPullParser.next();
					dictionary.put("serviceCode", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("cardholderName")) {
					eventType = xmlPullParser.next();
					dictionary.put("cardholderName", "" + xmlPullParser.getText());
				}
				else if (xmlPullParser.getName().equals("encTrack2RSA")) {
					eventType = xmlPullParser.next();
					dictionary.put("encTrack2RSA", "" + xmlPullParser.getText());
				}
				// Any other START_TAG falls through here and adds nothing.
				break;
			case XmlPullParser.END_TAG:
				break;
			default: break;
			}
			// Checked before the next advance so the loop stops at the end of the document instead
			// of asking the parser for more events.
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			// After a matched element, this step moves past the TEXT event to the element's
			// END_TAG, which the switch ignores.
			eventType = xmlPullParser.next();
		}
		// Holds the last value seen for each tag; a repeated tag replaces the earlier one.
		return dictionary;
	}
	
	/**
	 * Returns false for a null or empty map and for any write error; true means the whole document
	 * was written and closed.
	 */
	public boolean saveData(Hashtable<String, String> dictionary){
		if ((dictionary == null) || (dictionary.size() == 0)) {
			return false;
		}
		
		XmlSerializer xmlSerializer = null;
		StringWriter stringWriter = new StringWriter();
		OutputStreamWriter osw = null;
		FileOutputStream fo = null;
		// The old file is removed first, so a failure later in this method leaves no file on disk.
		if (this.fileExists()) {
			this.deleteFile();
		}
		try {
			xmlSerializer = XmlPullParserFactory.newInstance().newSerializer();
			xmlSerializer.setOutput(stringWriter);
			// Writes an XML declaration with UTF-8 and standalone set; the elements follow as
			// siblings with no enclosing root.
			xmlSerializer.startDocument("utf-8", true);
			
			xmlSerializer.startTag(null, "orderId");
			// Every known key is always written in this fixed order. A missing key or an empty
			// value becomes an empty element, so a map with only orderId still gives all twenty
			// elements.
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("orderId")) ? "" : dictionary.get("orderId"));
			xmlSerializer.endTag(null, "orderId");
			xmlSerializer.startTag(null, "authData");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("authData")) ? "" : dictionary.get("authData"));
			xmlSerializer.endTag(null, "authData");
			xmlSerializer.startTag(null, "deviceId");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("deviceId")) ? "" : dictionary.get("deviceId"));
			xmlSerializer.endTag(null, "deviceId");
			xmlSerializer.startTag(null, "trackKsn");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("trackKsn")) ? "" : dictionary.get("trackKsn"));
			xmlSerializer.endTag(null, "trackKsn");
			xmlSerializer.startTag(null, "pbocKsn");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("pbocKsn")) ? "" : dictionary.get("pbocKsn"));
			xmlSerializer.endTag(null, "pbocKsn");
			xmlSerializer.startTag(null, "pinKsn");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("pinKsn")) ? "" : dictionary.get("pinKsn"));
			xmlSerializer.endTag(null, "pinKsn");
			xmlSerializer.startTag(null, "cardSeqNum");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("cardSeqNum")) ? "" : dictionary.get("cardSeqNum"));
			xmlSerializer.endTag(null, "cardSeqNum");
			xmlSerializer.startTag(null, "encPIN");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("encPIN")) ? "" : dictionary.get("encPIN"));
			xmlSerializer.endTag(null, "encPIN");
			xmlSerializer.startTag(null, "icData");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("icData")) ? "" : dictionary.get("icData"));
			xmlSerializer.endTag(null, "icData");
			xmlSerializer.startTag(null, "mark");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("mark")) ? "" : dictionary.get("mark"));
			xmlSerializer.endTag(null, "mark");
			xmlSerializer.startTag(null, "PAN");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("PAN")) ? "" : dictionary.get("PAN"));
			xmlSerializer.endTag(null, "PAN");
			xmlSerializer.startTag(null, "encTrack2Ex");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("encTrack2Ex")) ? "" : dictionary.get("encTrack2Ex"));
			xmlSerializer.endTag(null, "encTrack2Ex");
			xmlSerializer.startTag(null, "errCode");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("errCode")) ? "" : dictionary.get("errCode"));
			xmlSerializer.endTag(null, "errCode");
			xmlSerializer.startTag(null, "errInfo");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("errInfo")) ? "" : dictionary.get("errInfo"));
			xmlSerializer.endTag(null, "errInfo");
			xmlSerializer.startTag(null, "scriptData");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("scriptData")) ? "" : dictionary.get("scriptData"));
			xmlSerializer.endTag(null, "scriptData");
			xmlSerializer.startTag(null, "tcData");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("tcData")) ? "" : dictionary.get("tcData"));
			xmlSerializer.endTag(null, "tcData");
			xmlSerializer.startTag(null, "expiryDate");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("expiryDate")) ? "" : dictionary.get("expiryDate"));
			xmlSerializer.endTag(null, "expiryDate");
			xmlSerializer.startTag(null, "serviceCode");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("serviceCode")) ? "" : dictionary.get("serviceCode"));
			xmlSerializer.endTag(null, "serviceCode");
			xmlSerializer.startTag(null, "cardholderName");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("cardholderName")) ? "" : dictionary.get("cardholderName"));
			xmlSerializer.endTag(null, "cardholderName");
			xmlSerializer.startTag(null, "encTrack2RSA");
			xmlSerializer.text(TextUtils.isEmpty(dictionary.get("encTrack2RSA")) ? "" : dictionary.get("encTrack2RSA"));
			xmlSerializer.endTag(null, "encTrack2RSA");
			
			// Ends the document so the serializer flushes its output into stringWriter before the
			// text is copied to disk.
			xmlSerializer.endDocument();
			
			// The XML is built in memory first, so the file is opened only after serialization has
			// succeeded.
			fo = new FileOutputStream(filePath);
			// The writer uses the platform default charset, not the "utf-8" named in the
			// declaration.
			osw = new OutputStreamWriter(fo);
			osw.write(stringWriter.toString());
			osw.close();
			fo.close();
			
			return true;
		} catch (IOException e) {
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally{
			try {
				if (osw != null) {
					osw.close();
				}
				if (fo != null) {
					fo.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns false only when the path does not exist.
	 */
	public boolean deleteFile(){
		File file = new File(filePath);
		if (file.exists() == false) {
			// Logs the existence check under the tag shown before it reports failure.
			SwipeLogger.log("UMSSwipeICCImpl", "临时文件存在结果：" + file.exists());
			return false;
		}
		try {
			// Only a regular file is removed; a directory at this path is left alone, but the
			// method still returns true.
			if (file.isFile()) {
				file.delete();
			}
			// The boolean from delete is not checked, so true means the path existed, not that it
			// is gone.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Checks the path afresh on every call, with no caching.
	 */
	public boolean fileExists(){
		return new File(filePath).exists();
	}
}
