/*
 * Sends each entry listed in a directory over one Bluetooth socket, creating a Downloader per
 * entry and stopping at the first failure. All the work happens in the constructor. Once it
 * returns, the caller reads resultCode and resultMessage. resultCode is 1 after any failure;
 * otherwise it reflects the last entry sent.
 */
package com.dorsaza.tms_for_noack;

import android.bluetooth.BluetoothSocket;

import java.io.File;

/**
 * tms发送工具类
 */
public class BatchFileSender {

	private static final String LOG_TAG = "L_tmsSend";

	/**
	 * Text is appended with no separator, so two successful files leave "tmsSend successfultmsSend
	 * successful".
	 */
	public String resultMessage = "";
	/**
	 * 0 means success or nothing sent; 1 means a null argument, an unreadable path or a failed
	 * download.
	 */
	public int resultCode = 0;

	/**
	 * @param bluetoothSocket  蓝牙Socket
	 * @param path  tms文件所在目录
	 */
    public BatchFileSender(BluetoothSocket bluetoothSocket, String path) {
        // With a null argument nothing is listed or sent; only the error fields are set.
        if (bluetoothSocket == null || path == null) {
            LogUtil2.error(LOG_TAG, "(bluetoothSocket==null)||(path==null)");
            resultCode = 1;
            resultMessage = resultMessage + "bluetoothSocket=null||path=null";
            return;
        }

        LogUtil2.debug(LOG_TAG, "bluetoothSocket=" + bluetoothSocket + ",path=" + path);

        int ret;
        int i;
        File[] fileList;

        File file = new File(path);
        fileList = file.listFiles();
        // listFiles gives null when the path is not a readable directory. An empty directory gives
        // an empty array instead, so the loop never runs and resultCode stays 0 with an empty
        // message.
        if (fileList == null) {
			resultCode = 1;
			resultMessage = resultMessage + "path error";
			return;
		}

		for (i = 0; i < fileList.length; i++) {
			LogUtil2.debug(LOG_TAG, "i=" + i + ",file name=" + fileList[i].getName());
			String filePath = fileList[i].getAbsolutePath();
			LogUtil2.debug(LOG_TAG, "i=" + i + ",filePath=" + filePath);
			Downloader downloader = new Downloader(bluetoothSocket, filePath);
			ret = downloader.download(filePath, null);
			if (0 != ret) {
				LogUtil2.error(LOG_TAG, "landi_download.downLoad failed,ret=" + ret);
				// Maps download's negative return codes to text. -8 and any code not listed fall
				// to "unknown error".
				switch (ret) {
				case -7:
					resultMessage = resultMessage + "it is downloading currently, it can not download now.";
					break;
				case -5:
					resultMessage = resultMessage + "file transmit error";
					break;
				case -4:
					resultMessage = resultMessage + "Failed to operate the file";
					break;
				case -3:
					resultMessage = resultMessage + "file path error";
					break;
				case -2:
					resultMessage = resultMessage + "handshark error";
					break;
				case -1:
					resultMessage = resultMessage + "unsurpported file error";
					break;
				case -8:
				default:
					resultMessage = resultMessage + "unknown error";
					break;
				}

				resultCode = 1;
			} else {
				resultMessage = resultMessage + "tmsSend successful";
				resultCode = 0;
			}

			// Closed after every attempt, success or failure, before deciding whether to stop.
			downloader.close();

			if (0 != resultCode) {
				LogUtil2.error(LOG_TAG, "i=" + i + ",download error happen");
				break;
			}
		}
	}

}
