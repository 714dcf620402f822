package com.dorsaza.robert.comm.control;

/**
 * Debug output levels are bit flags: 1 = file log, 2 = Logcat, 4 = stream dump; 3, 5 and 6 are
 * their combinations.
 */
public interface ICommDebug
{
	//输出方式组合时，可进行逻辑或，从相应位置上的1即知道采用了何种输出方式
	public static final int COMM_DEBUG_NONE = 0; // 不进行任何记录
	public static final int COMM_DEBUG_FILE_ALONE = 1; // 将日志写到本地文件中
	public static final int COMM_DEBUG_LOG_ALONE = 2; // 将日志写到Logcat中,也可使用android.util.Log's API 通过Logcat查看
	public static final int COMM_DEBUG_LOG_AND_FILE = 3; // 将日志写到两个地方中
	public static final int COMM_DEBUG_STREAM_ALONE = 4; // 将流数据（发送、接收）写到本地文件中
	public static final int COMM_DEBUG_FILE_AND_STREAM = 5; // 将日志与流数据写到本地文件夹中
	public static final int COMM_DEBUG_LOG_AND_STREAM = 6; // 将日志写到Logcat中且将流数据写到本地文件中的输出方式
	/**
	 * -1 has every bit set, so it turns on all three outputs.
	 */
	public static final int COMM_DEBUG_ALL = -1;

	/**
	 * 设置输出方式
	 * @param which 输出方式
	 * @return 返回是否设置成功
	 */
	boolean setDebugLevel(int which);
	
	/**
	 * 
	 * @return 返回目前所采用的输出方式组合
	 */
	int getCurrentDebugLevel();

	/**
	 * 设置输出目录
	 * @param fileOutputDir 设置需要输出到的文件夹路径
	 * @return 返回是否设置成功
	 */
	boolean setDebugOutputDir(String fileOutputDir);
	
	String getCurrentDebugOutputDir();
}
