/*
 * Requests one page of task orders from the server and turns the XML reply into TaskData lists,
 * delivered through TaskCallBack. getTaskList first fills the request template without a mac and
 * takes its MD5 as the signature. It then fills a second template with that signature included and
 * posts it, with merchant and terminal ids, through HttpAsyncConnection. The reply is parsed in
 * the connection's callback: parallel semicolon-separated fields are split and joined by index
 * into TaskData objects, also sorted into status sublists. Each parsed reply ends in exactly one
 * of onData, onloadAll, noData or onError.
 */
package com.chinaums.dhjt.utils;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.commondhjt.utils.MyLog;
import com.chinaums.dhjt.api.net.HttpAsyncConnection;
import com.chinaums.dhjt.model.business.TaskData;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TaskUtil {
	/**
	 * Created eagerly when the class loads; getUtil always returns this same instance.
	 */
	public static TaskUtil util = new TaskUtil();

	private TaskUtil() {

	}

	public static TaskUtil getUtil() {
		return util;
	}

	/**
	 * Returns at once; results arrive later through back. page and record are written into the
	 * request body as their decimal text.
	 */
	public void getTaskList(String begindate, String enddate, int page,
			int record,final TaskCallBack back) {
		try {
		
			// The one time string goes into both the signed text and the sent XML, so the two
			// agree field for field.
			String time = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date());
			// 签名
			String mac = Tools.md5(String
					.format(XMLDATA1, GlobalData._employeeID,
							GlobalData._mobileID_for_mpos, time, begindate,
							enddate, "-1", page, record));
			// XML数据
			String xmlData = String.format(XMLDATA2, GlobalData._employeeID,
					GlobalData._mobileID_for_mpos, time, mac, begindate,
					enddate, "-1", page, record);
			// params carries the signed XML as "context"; httpPostParams repeats merid and termid
			// without it and goes in as post's last argument.
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("merid",
					GlobalData._shopID_for_mpos));
			params.add(new BasicNameValuePair("termid",
					GlobalData._mobileID_for_mpos));
			params.add(new BasicNameValuePair("context", xmlData));

			ArrayList<NameValuePair> httpPostParams = new ArrayList<NameValuePair>();

			httpPostParams.add(new BasicNameValuePair("merid",
					GlobalData._shopID_for_mpos));
			httpPostParams.add(new BasicNameValuePair("termid",
					GlobalData._mobileID_for_mpos));
			HttpAsyncConnection httpAsyncConnection = new HttpAsyncConnection();
			httpAsyncConnection.post(GlobalData.XmlUrlBase, params,
					new HttpAsyncConnection.CallbackListener() {

						@Override
						public void callBack(String xml) {
							try {
							
								DocumentBuilderFactory dbf = DocumentBuilderFactory
										.newInstance();
								// Turns off external general and parameter entities and external
								// DTD loading before any reply is parsed.
								setFeature(dbf, "http://xml.org/sax/features/external-general-entities", false);
								setFeature(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
								setFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
								dbf.setExpandEntityReferences(false);
								DocumentBuilder builder = dbf
										.newDocumentBuilder();
								ByteArrayInputStream is = null;
								is = new ByteArrayInputStream(
										xml.getBytes("UTF-8"));
								Document document = builder.parse(is);
								Element root = document.getDocumentElement();
								String response_code = getString(root,
										"response_code");
								// Only "00" counts as success; any other code, including a missing
								// element (getString gives ""), ends in noData.
								if ("00".equals(response_code)) {
									// A missing or non-numeric record throws
									// NumberFormatException, which ends in onError; a count of
									// zero or less calls onloadAll.
									int record=Integer.parseInt(getString(root, "record"));
									if(record>0){
									String morderno = getString(root, "orderno")
											.trim();
									String mstatus = getString(root, "status")
											.trim();
									String morderdate = getString(root,
											"orderdate").trim();
									String maddress = getString(root, "address")
											.trim();
									String mpeople = getString(root, "people")
											.trim();
									String mpeopletel = getString(root,
											"peopletel").trim();
									// Limit -1 keeps trailing empty fields, so "A1;A2;" gives
									// three entries and an empty last value still lines up by
									// index with the other arrays.
									String orderno[] = morderno.split(";", -1);
								
									String status[] = mstatus.split(";", -1);
									String orderdate[] = morderdate.split(";", -1);
									String address[] = maddress.split(";", -1);
									String people[] = mpeople.split(";", -1);
									String peopletel[] = mpeopletel.split(";", -1);
									ArrayList<TaskData> mAllTask=new ArrayList<TaskData>();
									ArrayList<TaskData> mNoTask=new ArrayList<TaskData>();
									ArrayList<TaskData> mOkTask=new ArrayList<TaskData>();
									// Indexes all six arrays up to record; if any field has fewer
									// entries, the ArrayIndexOutOfBoundsException is caught below
									// and reported through onError.
									for (int k = 0; k < record; k++) {
										TaskData taskData = new TaskData();
										taskData.setOrderno(orderno[k]);
										taskData.setStatus(status[k]);
										taskData.setOrderdate(orderdate[k]);
										taskData.setAddress(address[k]);
										taskData.setPeople(people[k]);
										taskData.setPeopletel(peopletel[k]);
										mAllTask.add(taskData);
										// Every task is in mAllTask; status "03" also puts it in
										// the nodata list and "02" in okdata, so those lists share
										// objects with the full list.
										if("03".equals(status[k])){
											mNoTask.add(taskData);
										}else if("02".equals(status[k])){
											mOkTask.add(taskData);
										}
										
										
									}
									back.onData(mAllTask, mNoTask, mOkTask);
								}else{
									back.onloadAll();
								}
								}else{
									back.noData();
								}
							} catch (Exception e1) {
								// Any exception from parsing or building tasks is logged and
								// passed to onError.
								MyLog.log(e1);
								back.onError(e1);
							}

						}
					}, httpPostParams);
		} catch (Exception e) {
			// Failures while building the request are only logged; back is never called in that
			// case.
			MyLog.log(e);
		}
	}

	/**
	 * The signed text: the same fields as XMLDATA2 but with no XML declaration and no mac element.
	 * Its eight %s take employee id, terminal id, time, begin date, end date, status, page and
	 * record, in that order.
	 */
	private static final String XMLDATA1 = "<transaction><transaction_header><version>1.0</version><transtype>T074</transtype><employno>%s</employno>"
			+ "<termid>%s</termid><request_time>%s</request_time></transaction_header><transaction_body><begindate>%s</begindate><enddate>%s</enddate>"
			+ "<status>%s</status><page>%s</page><record>%s</record></transaction_body></transaction>";
	/**
	 * Same order as XMLDATA1 with mac inserted after request_time, so it takes nine arguments.
	 */
	private static final String XMLDATA2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><transaction_header><version>1.0</version><transtype>T074</transtype><employno>%s</employno>"
			+ "<termid>%s</termid><request_time>%s</request_time><mac>%s</mac></transaction_header><transaction_body><begindate>%s</begindate><enddate>%s</enddate>"
			+ "<status>%s</status><page>%s</page><record>%s</record></transaction_body></transaction>";

	/**
	 * Logs and swallows ParserConfigurationException, so a parser that lacks one of these features
	 * still goes on to parse.
	 */
	private static void setFeature(DocumentBuilderFactory dbf, String feature, boolean value) {
		try {
			dbf.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			MyLog.log(e);
		}
	}

	/**
	 * Searches all descendants, not only direct children, and takes the trimmed text of the first
	 * match; returns "" when no element has that name.
	 */
	private String getString(Element root, String name) {
		NodeList nl = root.getElementsByTagName(name);
		if (nl.getLength() > 0) {
			return nl.item(0).getFirstChild().getNodeValue().trim();
		}
		return "";
	}

	public interface TaskCallBack {
		public void onError(Exception e);

		public void noData();
		
		public void onloadAll();
		public void onData(ArrayList<TaskData> alldata,ArrayList<TaskData> nodata,ArrayList<TaskData> okdata);
		
	}
}
