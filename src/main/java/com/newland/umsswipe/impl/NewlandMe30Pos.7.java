package com.newland.umsswipe.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.chinaums.umsswipe.api.UMSSwipeBasic.PrintInfoResult;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.util.concurrent.TimeUnit;

public class NewlandMe30Pos implements UMSSwipeICC {
	/**
	 * Sends every message to both the UMS logger and the Newland logger; error() also logs at
	 * debug level.
	 */
	static class logger{
		private static MyDeviceLogger umsLogger=DeviceLoggerFactory.getLogger("NewlandMe30Pos");
		private static DeviceLogger newlandLogger=com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");
		public static void debug(String msg){
			umsLogger.debug(msg);
			newlandLogger.debug(msg);
		}
		public static void error(String msg){
			umsLogger.debug(msg);
			newlandLogger.debug(msg);
		}
	}
	private Device device;
	private GetDeviceInfo deviceInfo;
	/**
	 * Timeout in seconds for each print call.
	 */
	public static final Integer TIMEOUT = 60;

	//打印--------------------------------------
	@Override
	public void printInfo(final int width, final String info) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				LCD lcd ;
				PrinterStatus printerStatus = PrinterStatus.BUSY;
				try {
					// Without a Bluetooth connection or device there is nothing to print to, so
					// the caller is told no device was found.
					if (!checkBTState() || device == null) {
						onNoDeviceDetected();
						return;
					}
					SecurityModule securityModule = (SecurityModule) device
							.getStandardModule(ModuleType.COMMON_SECURITY);
					deviceInfo = securityModule.getDeviceInfo();
					// Feature 7 of the device state must be supported before the printer is used.
					if (!isSupport(7, deviceInfo.getDeviceState())) {
						onReturnPrintInfoResult(PrintInfoResult.NOT_SUPPORTED);
						return;
					}
					
					String printerContent = info;
					StringBuffer printerContent_buffer = new StringBuffer();
					PrinterResult printerResult=null;
					final Printer printer = (Printer) device.getStandardModule(ModuleType.COMMON_PRINTER);
					printer.init();
					printerStatus=printer.getStatus();
					lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
					
					// Only a NORMAL printer continues; out of paper and any other state end the
					// job at once and show a message for 3 seconds.
					switch (printerStatus) {
					case NORMAL:
						break;
					case OUTOF_PAPER:
						lcd.clearScreen();
						lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
								.toString(), 3);
						onReturnPrintInfoResult(PrintInfoResult.NO_PAPER);
						return;
					default:
						lcd.clearScreen();
						lcd.drawWithinTime(
								NewlandMe30PosLanguage.ERR_PRINT_FAIL_OTHER
										.toString(),
								3);
						onReturnPrintInfoResult(PrintInfoResult.FAIL);
						return;
					}
					
					while(true){
						// Loop ends only when both the unread text and the pending buffer are
						// empty; each pass either consumes a line, flushes the buffer, or ends the
						// job.
						if(printerContent.length()>0 || printerContent_buffer.toString().length()>0){
							int dataSize=printerContent.length();
							int  index = printerContent.indexOf("\n");
							logger.debug("打印数据长度："+dataSize+"回车位置："+index);
							if(index != -1 ){
								// The command keeps its trailing newline so the text is printed
								// with its line break.
								String command =  printerContent.substring(0,index+1) ; 
								logger.debug("打印指令："+command);
								printerContent = printerContent.substring(index+1);
								int pa = command.indexOf("*pause");
								
								// Buffered text must be printed before the pause so the pause
								// falls between the lines it separates in the input.
								if(pa != -1){
									// flush the buffered text before pausing
									try {
										logger.debug("缓存长度："+printerContent_buffer.length() +" 缓存数据：\n" + printerContent_buffer.toString());
										printerResult = printer.print(printerContent_buffer.toString(), TIMEOUT, TimeUnit.SECONDS);
										if(printerResult != PrinterResult.NORMAL){
											PrintInfoResult result;
											if(printerResult == PrinterResult.OUTOF_PAPER){
												result = PrintInfoResult.NO_PAPER;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
														.toString(), 3);
											}else{
												result = PrintInfoResult.FAIL;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
														.toString(), 3);
											}
											onReturnPrintInfoResult(result);
											return;
										}
										System.out.println("------------------------打印结果："+printerResult);
										printerContent_buffer = new StringBuffer();
									} catch (Exception e) {
										lcd.clearScreen();
										lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
												.toString(), 3);
										e.printStackTrace();
										onReturnPrintInfoResult(PrintInfoResult.FAIL);
										return;
									}
									// The pause argument is the text after "*pause" up to but
									// excluding the final newline, with spaces removed; "*pause
									// 3\n" gives "3".
									String pauseTime = command.substring(pa+6,command.length()-1) ;
									pauseTime = pauseTime.replaceAll(" ", "");
									System.out.println(command+"《《《《《暂停时间："+pauseTime);
									printPause(pauseTime);
									continue;
								}
								int i = command.indexOf("*image");  
								
								//是否是图片
								logger.debug("<<是否是图片"+i);
								if(i != -1){
									int width_jpg;
									int height_jpg;
									try {
										command = command.substring(i);
										// Width and height are read from position 9 onward, up to
										// the next space, as "W*H"; a missing space or "*" throws
										// and the job fails.
										int position = command.indexOf(" ", 9);
										String area =  command.substring(9,position) ;
										int s = area.indexOf("*");
										width_jpg = Integer.valueOf(area.substring(0, s));
										height_jpg = Integer.valueOf(area.substring(s+1,area.length()));
									} catch (Exception e) {
										lcd.clearScreen();
										lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
												.toString(), 3);
										e.printStackTrace();
										onReturnPrintInfoResult(PrintInfoResult.FAIL);
										return;
									}
									
									int str = command.indexOf("data:");
									if(str != -1 ){
										try {
											// Seven characters after "data:" are taken as a
											// header, and the image payload starts at str+12 and
											// runs to the newline found earlier in the original
											// line.
											String data =  command.substring(str+5,str+12);
											
											// 如果是图片
											printerResult = PrinterResult.NORMAL;
											// Pending text is flushed before the image so the
											// picture is printed after the lines that came before
											// it.
											printerResult = printer.print(printerContent_buffer.toString(), TIMEOUT, TimeUnit.SECONDS);
											
											if(printerResult != PrinterResult.NORMAL){
												PrintInfoResult result;
												if(printerResult == PrinterResult.OUTOF_PAPER){
													result = PrintInfoResult.NO_PAPER;
													lcd.clearScreen();
													lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
															.toString(), 3);
												}else{
													result = PrintInfoResult.FAIL;
													lcd.clearScreen();
													lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
															.toString(), 3);
												}
												onReturnPrintInfoResult(result);
												return;
											}
											StringBuffer printBuffer =new StringBuffer();
											// 正常打印buffer
											String imgData = command.substring(str+12,index);
											String inputData = command.substring(0,str+12); 
											// 图片数据-------------------------------------------
											byte[] archor = Base64.decode(imgData, 2);  
											Bitmap bitmap = BitmapFactory.decodeByteArray(archor, 0,archor.length); 
											bitmap = reSizeBitmap(bitmap,width_jpg,height_jpg);
											byte[][] mBuff = bitmap2bytes(bitmap);
											// The bitmap is sent in bands of at most max_height
											// rows, computed from the resized width.
											int max_height = calMaxH(bitmap.getWidth());
											
											printerResult = printer.print(printBuffer.toString(), TIMEOUT, TimeUnit.SECONDS);
											
											if(printerResult != PrinterResult.NORMAL){
												onReturnPrintInfoResult(printerResult == PrinterResult.OUTOF_PAPER
														? PrintInfoResult.NO_PAPER
														: PrintInfoResult.FAIL);
												return;
											}
											
											printerResult = printer.print(new StringBuffer().append(inputData+"\n").toString(), TIMEOUT, TimeUnit.SECONDS);
											if(printerResult != PrinterResult.NORMAL){
												PrintInfoResult result;
												if(printerResult == PrinterResult.OUTOF_PAPER){
													result = PrintInfoResult.NO_PAPER;
													lcd.clearScreen();
													lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
															.toString(), 3);
												}else{
													result = PrintInfoResult.FAIL;
													lcd.clearScreen();
													lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
															.toString(), 3);
												}
												onReturnPrintInfoResult(result);
												return;
											}
											
											
											int p_height = 0;
											
											// The loop stops while one row remains, so when mBuff
											// has 1 row nothing is sent, and with 5 rows and
											// max_height 2 it sends rows 0-1, 2-3, then 4.
											while(p_height < mBuff.length -1){
												byte[] buffer = new byte[0];
												
												int print_height = max_height;
												// A full band is taken when it ends before the last
												// row; otherwise the band is shortened to the rows
												// left, and print_height records how far to advance.
												if(p_height + max_height  < mBuff.length){
													for(int j = p_height ; j< p_height + max_height  ; j++){
														byte[] src = mBuff[j];
														buffer = ISOUtils.concat(buffer, src);
													}
												}else{
													int buf_len = mBuff.length - p_height;
													print_height = buf_len;
													for(int k=p_height; k< p_height + buf_len ;k++){
														byte[] src = mBuff[k];
														buffer = ISOUtils.concat(buffer, src);
													}
												}
												// Each band ends with a newline so the printer feeds
												// past it before the next band.
												buffer = ISOUtils.concat(buffer, ("\n").getBytes());
												
												// Paper is checked before every band because
												// printBytes' result is not inspected.
												printerStatus=printer.getStatus();
												if(printerStatus==PrinterStatus.OUTOF_PAPER){
													onReturnPrintInfoResult(PrintInfoResult.NO_PAPER);
													return;
												}
												printer.printBytes(buffer,TIMEOUT, TimeUnit.SECONDS);
												
												p_height += print_height;
											}

											printerContent_buffer = new StringBuffer();
										} catch (Exception e) {
											lcd.clearScreen();
											lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL_COLON
													.toString() + printerStatus.toString(), 3);
											e.printStackTrace();
											onReturnPrintInfoResult(PrintInfoResult.FAIL);
											return;
										}
										continue;
									}
								}
								
								// Plain lines are measured in GBK bytes, since the 500 limit on
								// one print call is counted in encoded bytes, not characters.
								try {
									byte[] buffer_cmd = command.getBytes("GBK");
									
									// Lines collect in the buffer while the total stays under 500
									// bytes; otherwise the buffer is printed and this line starts
									// a new one, so a single line of 500 bytes or more is still
									// sent whole.
									if(printerContent_buffer.toString().getBytes("GBK").length+buffer_cmd.length < 500){
										printerContent_buffer.append(command);
									}else{
										logger.debug("缓存长度："+printerContent_buffer.length() +" 缓存数据：\n" + printerContent_buffer.toString());
										printerResult = printer.print(printerContent_buffer.toString(), TIMEOUT, TimeUnit.SECONDS);
										if(printerResult != PrinterResult.NORMAL){
											PrintInfoResult result;
											if(printerResult == PrinterResult.OUTOF_PAPER){
												result = PrintInfoResult.NO_PAPER;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
														.toString(), 3);
											}else{
												result = PrintInfoResult.FAIL;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL_COLON
														.toString() + printerResult.toString(), 3);
											}
											onReturnPrintInfoResult(result);
											return;
										}
										printerContent_buffer = new StringBuffer();
										printerContent_buffer.append(command);
									}
								} catch (Exception e) {
									lcd.clearScreen();
									lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
											.toString(), 3);
									e.printStackTrace();
									onReturnPrintInfoResult(PrintInfoResult.FAIL);
									return;
								}
								
							}else{
								try {
									if(printerContent_buffer.toString().length()>0){
										
										logger.debug("缓存长度："+printerContent_buffer.length() +" 缓存数据：\n" + printerContent_buffer.toString());
										
										printerResult = printer.print(printerContent_buffer.toString(), TIMEOUT, TimeUnit.SECONDS);
										
										if(printerResult != PrinterResult.NORMAL){
											PrintInfoResult result;
											if(printerResult == PrinterResult.OUTOF_PAPER){
												result = PrintInfoResult.NO_PAPER;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
														.toString(), 3);
											}else{
												result = PrintInfoResult.FAIL;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
														.toString(), 3);
											}
											onReturnPrintInfoResult(result);
											return;
										}
										
										printerContent_buffer = new StringBuffer();
									}
									// Leftover text over 500 GBK bytes is cut at 500 characters,
									// which can still exceed 500 bytes for multibyte text; the
									// rest is handled on the next pass.
									if(printerContent.getBytes("GBK").length > 500){
										int cutLen = 500>printerContent.length()?printerContent.length():500;
										
										String  comm = printerContent.substring(0, cutLen);
										printerContent = printerContent.substring(cutLen);
										printerContent_buffer.append(comm);
										
										logger.debug("缓存长度："+printerContent_buffer.length() +" 缓存数据：\n" + printerContent_buffer.toString());
										printerResult = printer.print(printerContent_buffer.toString(), TIMEOUT, TimeUnit.SECONDS);
										if(printerResult != PrinterResult.NORMAL){
											PrintInfoResult result;
											if(printerResult == PrinterResult.OUTOF_PAPER){
												result = PrintInfoResult.NO_PAPER;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
														.toString(), 3);
											}else{
												result = PrintInfoResult.FAIL;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
														.toString(), 3);
											}
											onReturnPrintInfoResult(result);
											return;
										}
										printerContent_buffer = new StringBuffer();
									}else{

										printerContent_buffer.append(printerContent);
										logger.debug("缓存长度："+printerContent_buffer.length() +" 缓存数据：\n" + printerContent_buffer.toString());
										printerResult = printer.print(printerContent_buffer.toString(), TIMEOUT, TimeUnit.SECONDS);
										if(printerResult != PrinterResult.NORMAL){
											PrintInfoResult result;
											if(printerResult == PrinterResult.OUTOF_PAPER){
												result = PrintInfoResult.NO_PAPER;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
														.toString(), 3);
											}else{
												result = PrintInfoResult.FAIL;
												lcd.clearScreen();
												lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
														.toString(), 3);
											}
											onReturnPrintInfoResult(result);
											return;
										}
										// the remaining text has been printed
										printerContent = "";
										printerContent_buffer = new StringBuffer();
									}
								} catch (Exception e) {
									lcd.clearScreen();
									lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
											.toString(), 3);
									e.printStackTrace();
									onReturnPrintInfoResult(PrintInfoResult.FAIL);
									return;
								}
							}
						}else{
							// All content is sent; the final printer status decides the result
							// reported to the caller.
							printerStatus = printer.getStatus();
							switch (printerStatus) {
							case NORMAL:
								PrintInfoResult result = PrintInfoResult.OK;
								lcd.clearScreen();
								lcd.drawWithinTime(NewlandMe30PosLanguage.PRINT_SUCC
										.toString(), 3);
								// The success message stays on screen for 3 seconds before the
								// result is reported.
								Thread.sleep(3000);
								logger.debug("《《《打印结束！");
								onReturnPrintInfoResult(result);
								return;
							case OUTOF_PAPER:
								PrintInfoResult result1 = PrintInfoResult.NO_PAPER;
								lcd.clearScreen();
								lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER
										.toString(), 3);
								logger.debug("《《《打印结束！");
								onReturnPrintInfoResult(result1);
								return;
							default:
								logger.debug("《《《打印结束！");
								// A status other than NORMAL or OUTOF_PAPER reports null rather
								// than a PrintInfoResult value.
								onReturnPrintInfoResult(null);
								return;
							}
						}
					} 
					
				} catch (Exception e) {
					// The LCD is looked up again because the failure may have happened before lcd
					// was assigned.
					try {
						lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
						lcd.clearScreen();
						lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL
								.toString(), 3);
						
					} catch (Exception e1) {
						e.printStackTrace();
					}
					e.printStackTrace();
					onReturnPrintInfoResult(PrintInfoResult.FAIL);
					return;
				}
			}
		}).start();
	}

	
}
