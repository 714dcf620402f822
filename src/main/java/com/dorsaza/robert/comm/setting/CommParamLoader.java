/*
 * Reads and writes per-device audio parameter objects as XML. Loading looks for the element named
 * commName and creates the class named in its class attribute by reflection. It then takes the
 * first phone entry whose model and manufacturer match this device and passes each child element
 * to a setter named XCP_set plus the element name. Saving walks the object's public XCP_get
 * methods and writes each one as a typed child of a phone element. The Build values captured at
 * construction serve for both matching and writing.
 */
package com.dorsaza.robert.comm.setting;

import android.util.Xml;

import com.dorsaza.robert.comm.control.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * XmlPullParser based loader for Xml file which preserve all setting for audio communication.
 * 
 * User should provide xml configure file first, then this loader can load it and match the exist android device.
 */
public class CommParamLoader {

	private static final String LOG_FILE_NAME = "I-CommParamLoader.txt";

	/**
	 * These type attribute values are the only ones setParam and writeParams handle; each selects
	 * both the text parser and the setter's parameter type.
	 */
	private static final String TYPE_INT = "int";

	private static final String TYPE_SHORT = "short";

	private static final String TYPE_FLOAT = "float";

	/**
	 * These prefixes map element names to methods: an element named Wave is read into XCP_setWave
	 * and written from XCP_getWave.
	 */
	protected static final String SET_PREFIX = "XCP_set";

	protected static final String GET_PREFIX = "XCP_get";

	protected static final String TAG_PARAMS = "params";

	protected static final String VALUE_AUDIO = "audio";

	protected static final String TAG_PHONE = "phone";

	protected static final String ATTR_MANUFACTURER = "manufacturer";

	protected static final String ATTR_BRAND = "brand";

	protected static final String ATTR_MODEL = "model";

	protected static final String ATTR_TYPE = "type";

	protected static final String ATTR_CLASS = "class";

	protected static final String ATTR_PRODUCT = "product";

	protected static final String ATTR_DEVICE_ID = "id";

	protected static final String ATTR_BOOTLOADER = "bootloader";

	protected static final String ATTR_DEVICE = "device";

	protected static final String ATTR_HARDWARE = "hardware";

	protected static final String ATTR_SDK = "sdk";

	protected static final String VALUE_UNKNOWN = "unknown";

	/**
	 * Device identity is read from android.os.Build once per loader and never reassigned.
	 * Manufacturer and model drive matching on load, and all of these values are written as phone
	 * attributes on save.
	 */
	private String deviceManufacturer = android.os.Build.MANUFACTURER;// 厂家

	private String deviceModel = android.os.Build.MODEL; // 型号

	private String commName = null;

	private String deviceBrand = android.os.Build.BRAND;

	private String deviceSdk = android.os.Build.VERSION.SDK;

	private String deviceBootloader = android.os.Build.BOOTLOADER;

	private String deviceName = android.os.Build.DEVICE;

	private String deviceHardware = android.os.Build.HARDWARE;

	private String deviceProduct = android.os.Build.PRODUCT;

	private String deviceId = android.os.Build.ID;

	public CommParamLoader(String commName) {
		this.commName = commName;
		// commName is both the element searched for on load and the element written on save, so it
		// must be non-null. The field is assigned before the check, but the exception keeps the
		// instance from being returned.
		if (commName == null) {
			throw new IllegalArgumentException("CommParamLoader : Invalid Arguments,commName = " + commName);
		}
	}

	/**
	 * Instantiate target configure object through reflection.
	 * 
	 * @throws IllegalAccessException
	 *             or InstantiationException from Class.newInstance.
	 */
	private Object instantiate(Class clazz) throws IllegalAccessException, InstantiationException {
		// The class needs an accessible no-argument constructor; parseXmlStream catches any
		// failure here, logs it and abandons the whole load with null.
		Object b = clazz.newInstance();
		return b;
	}

	private void setParam(Object o, String type, String tag, String value) {
		try {
			// Example: <Wave type="int">2</Wave> parses "2" and invokes XCP_setWave(int) with 2,
			// which Method.invoke unboxes. A null or unrecognised type matches no branch, so that
			// element is skipped silently.
			if (TYPE_INT.equals(type)) {
				Integer intValue = Integer.parseInt(value);
				Method method = o.getClass().getMethod(SET_PREFIX + tag, int.class);
				method.invoke(o, intValue);

			} else if (TYPE_SHORT.equals(type)) {
				Short shortValue = Short.parseShort(value);
				Method method = o.getClass().getMethod(SET_PREFIX + tag, short.class);
				method.invoke(o, shortValue);

			} else if (TYPE_FLOAT.equals(type)) {
				Float floatValue = Float.parseFloat(value);
				Method method = o.getClass().getMethod(SET_PREFIX + tag, float.class);
				method.invoke(o, floatValue);

			}

		} catch (Exception e) {
			// A bad number, a missing setter or an exception from the setter is only logged, so
			// one bad element does not stop the rest of the phone section from loading.
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILE_NAME, "setParams exception:" + e.getMessage());
		}
	}

	/**
	 * Parse target.This method will be called when param tag's eventtype is
	 * START_TAG and the tag's name is TAG_PHONE
	 */
	private void parsePhoneParams(XmlPullParser parser, Object param) throws IOException, XmlPullParserException {
		// These guards make the call a no-op unless a target object exists and the parser sits on
		// a phone start tag. A phone entry met before any commName element leaves param null, so
		// nothing is read.
		if (param == null) {
			return;
		}
		if (parser == null) {
			return;
		}
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			return;
		}
		String nodeTag = parser.getName();
		if (nodeTag == null) {
			return;
		}
		if (nodeTag.equals(TAG_PHONE)) {
		} else {
			return;
		}

		int eventType = 0;
		String tag = null;
		String attr = null;

		do {
			eventType = parser.next();

			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				attr = parser.getAttributeValue(null, ATTR_TYPE);
				// nextText returns the element's text and leaves the parser on that child's end
				// tag, so the END_TAG case normally sees only the closing phone tag. A child with
				// nested elements makes nextText throw, and the exception propagates out of this
				// method.
				setParam(param, attr, tag, parser.nextText());
				break;
			case XmlPullParser.END_TAG:
				tag = parser.getName();
				if (tag.equals(TAG_PHONE)) {
					return;// phone标签内的参数解析完毕.
				}
				break;
			default:
				break;
			}
		} while (eventType != XmlPullParser.END_DOCUMENT);

	}

	private boolean writeParams(XmlSerializer serializer, Object param) {
		try {
			// getMethods includes inherited public methods and gives no guaranteed order, so the
			// order of the written elements is not fixed.
			Method[] methods = param.getClass().getMethods();
			int paramCount = 0;
			String propertyName = null;
			Class returnClass = null;
			for (Method m : methods) {
				String methodName = m.getName();
				// Names no longer than the prefix are skipped so the property name is never empty.
				// The following checks keep only zero-argument methods with a primitive result
				// that start with XCP_get.
				if (methodName.length() <= GET_PREFIX.length()) {
					continue;
				}
				paramCount = m.getParameterTypes().length;
				if (paramCount != 0) {
					continue;
				}
				returnClass = m.getReturnType();
				if (!returnClass.isPrimitive()) {
					continue;
				}
				if (!methodName.substring(0, GET_PREFIX.length()).equals(GET_PREFIX)) {
					continue;
				}
				returnClass = m.getReturnType();
				propertyName = m.getName().substring(GET_PREFIX.length());

				// Example: XCP_getVoltage returning short 1500 becomes <Voltage
				// type="short">1500</Voltage>.
				if (returnClass == Integer.TYPE) {
					serializer.startTag(null, propertyName);
					serializer.attribute(null, ATTR_TYPE, TYPE_INT);
					serializer.text("" + m.invoke(param));
				} else if (returnClass == Short.TYPE) {
					serializer.startTag(null, propertyName);
					serializer.attribute(null, ATTR_TYPE, TYPE_SHORT);
					serializer.text("" + m.invoke(param));

				} else if (returnClass == Float.TYPE) {
					serializer.startTag(null, propertyName);
					serializer.attribute(null, ATTR_TYPE, TYPE_FLOAT);
					serializer.text("" + m.invoke(param));

				} else {
					// Other primitive results, such as boolean or long, are dropped before any
					// start tag is written, so skipping them keeps the element nesting balanced.
					Logger.shareInstance().writeLog(LOG_FILE_NAME, "saveParams method return type unknow :" + returnClass);
					continue;
				}
				serializer.endTag(null, propertyName);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILE_NAME, "saveParams exception:" + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Parse XML stream with the pull parser provided by android
	 * 
	 * @param in
	 *            xml input stream
	 * @param devManufacturer
	 *            device's manufacturer
	 * @param devModel
	 *            device's model.
	 * @return if success ,return a Object correspond to XML file. If fail,
	 *         return null.
	 */
	protected Object parseXmlStream(InputStream in, String devManufacturer, String devModel) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			int type;
			String tag = null;
			String attr = null;
			Object b = null;
			boolean flag = false;

			// The given encoding is used for decoding, so the stream is always read as UTF-8.
			parser.setInput(in, "utf-8");

			type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					// The commName element must come before its phone entries because it creates
					// the target object. A missing or unloadable class attribute ends the whole
					// load with null.
					if (tag.equals(commName)) {
						attr = parser.getAttributeValue(null, ATTR_CLASS);
						try {
							Class cls = Class.forName(attr);
							b = instantiate(cls);
						} catch (Exception e) {
							e.printStackTrace();
							Logger.shareInstance().writeLog(LOG_FILE_NAME,
									"parseXMLStream : Class.forName(" + attr + ") Exception = " + e.getMessage());
							return null;
						}
					} else if (tag.equals(TAG_PHONE)) {
						attr = parser.getAttributeValue(null, ATTR_MANUFACTURER);
						flag = true;
						// The model must match ignoring case, and devModel must be non-null or the
						// NullPointerException reaches the generic catch and null is returned. The
						// manufacturer is compared only when both values exist, so an entry
						// without a manufacturer attribute matches on model alone.
						flag &= (devModel.equalsIgnoreCase(parser.getAttributeValue(null, ATTR_MODEL)));

						if (attr != null && devManufacturer != null) {
							flag &= (attr.equalsIgnoreCase(devManufacturer));
						}
						if (flag) {
							// Example: on a device with manufacturer "Foo" and model "X2", <phone
							// manufacturer="FOO" model="x2"> matches and its children fill b. The
							// first matching entry wins, and later ones are never read.
							parsePhoneParams(parser, b);
							return b;
						}

					} else {
						// do nothing
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					// Reaching the end of the commName element means none of its phone entries
					// matched this device, so the result is null rather than an object holding
					// default values.
					if (tag.equals(commName)) {
						b = null;
						return b;
					}
					break;
				default:
					break;
				}
				// 获得下一个事件类型
				type = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILE_NAME, "parseXMLStream XmlPullParserException : " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILE_NAME, "parseXMLStream IOException : " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILE_NAME, "parseXMLStream exception : " + e.getMessage());
		}
		return null;
	}

	public Object loadFromFile(String filePath) {
		Object result = null;
		if (filePath == null) {

			return result;
		} else {
			// A missing file is only printed and leaves in null, so the method returns null, the
			// same as for a null path or a failed parse.
			File file = new File(filePath);
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (in != null) {
				result = parseXmlStream(in, deviceManufacturer, deviceModel);
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	protected boolean buildXmlStream(OutputStream out, Object param, String devManufacturer, String devModel) {
		XmlSerializer serializer = Xml.newSerializer();
		try {
			// The output is always UTF-8 and starts with an XML declaration marked standalone.
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", true);

			serializer.startTag(null, TAG_PARAMS);

			// The layout mirrors what parseXmlStream expects: params, then the commName element
			// carrying the class name, then one phone element holding the properties.
			serializer.startTag(null, commName);
			// param must be non-null; a NullPointerException here is not caught by any of the
			// handlers below.
			String className = param.getClass().getName();
			serializer.attribute(null, ATTR_CLASS, className);
			// The phone attributes must be written before writeParams adds child elements, because
			// XmlSerializer accepts attributes only while the start tag is still open.
			serializer.startTag(null, TAG_PHONE);

			// android device info
			serializer.attribute(null, ATTR_MANUFACTURER, devManufacturer);
			serializer.attribute(null, ATTR_MODEL, devModel);
			serializer.attribute(null, ATTR_BRAND, deviceBrand);
			serializer.attribute(null, ATTR_BOOTLOADER, deviceBootloader);
			serializer.attribute(null, ATTR_DEVICE, deviceName);
			serializer.attribute(null, ATTR_HARDWARE, deviceHardware);
			serializer.attribute(null, ATTR_DEVICE_ID, deviceId);
			serializer.attribute(null, ATTR_PRODUCT, deviceProduct);
			serializer.attribute(null, ATTR_SDK, deviceSdk);

			// When writing a property fails, the document is left unfinished and unflushed, and
			// the caller gets false.
			if (!writeParams(serializer, param)) {
				return false;
			}

			serializer.endTag(null, TAG_PHONE);// phone
			serializer.endTag(null, commName);
			serializer.endTag(null, TAG_PARAMS); // params

			serializer.endDocument();

			serializer.flush();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILE_NAME, "buildXMLStream : IllegalArgumentException " + e.getMessage());
			return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILE_NAME, "buildXMLStream : IllegalStateException " + e.getMessage());
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog(LOG_FILE_NAME, "buildXMLStream : IOException " + e.getMessage());
			return false;
		}
		return true;
	}

	public boolean saveToFile(String filePath, Object param) {
		if (filePath == null) {
			return false;
		}
		boolean result = false;
		File file = new File(filePath);
		FileOutputStream out = null;
		try {
			// FileOutputStream truncates an existing file, so its old content is replaced even if
			// building the XML fails afterwards.
			out = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (out != null) {
			result = buildXmlStream(out, param, deviceManufacturer, deviceModel);
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public Object loadFromResource(String resourcePath) {
		Object result = null;
		if (resourcePath == null) {

			return result;
		} else {
			// The path is resolved from the class loader's root, so it takes no leading slash, as
			// with the factory's CommParams.xml path. A missing resource returns null.
			InputStream in = CommParamLoader.class.getClassLoader().getResourceAsStream(resourcePath);
			if (in != null) {
				result = parseXmlStream(in, deviceManufacturer, deviceModel);
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

}
