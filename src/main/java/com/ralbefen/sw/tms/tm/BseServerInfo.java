/*
 * The status report of a BSE server. It adds no fields and passes all ten figures unchanged to
 * ServerInfo, so its content is exactly ServerInfo's.
 */
package com.ralbefen.sw.tms.tm;

public class BseServerInfo extends ServerInfo {
	private static final long serialVersionUID = 1L;

	public BseServerInfo(String sStartTime, int iJobCount, int iProcessThreadCount, int iWorksThreadCount,
			long lOpenFileDescriptorCount, long lMaxMemory, long lUsedMemory, double dCpuRate,
			int iMaxQueueSize, int iUsedQueueSize) {
		super(sStartTime, iJobCount, iProcessThreadCount, iWorksThreadCount, lOpenFileDescriptorCount,
				lMaxMemory, lUsedMemory, dCpuRate, iMaxQueueSize, iUsedQueueSize);
	}
}
