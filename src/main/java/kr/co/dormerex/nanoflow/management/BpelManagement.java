package kr.co.dormerex.nanoflow.management;

/**
 * Statistics and lifecycle operations exposed for management. The counts accumulate until
 * resetStatistics is called.
 */
public interface BpelManagement {
	
	public String getQueryName();
	
	/**
	 * 현재 실행중인 프로세스 갯수
	 * 
	 * @return
	 */
	public int getRunningBpelProcessSize();

	/**
	 * 오류가 발생한 프로세스 갯수
	 * 
	 * @return
	 */
	public long getExceptionBpelProcessSize();

	/**
	 * 실행된 프로세스 갯수
	 * 
	 * @return
	 */
	public long getExecutedBpelProcessSize();

	/**
	 * 타임아웃된 프로세스
	 * 
	 * @return
	 */
	public long getTimeoutBpelProcessSize();

	/**
	 * 통계정보 초기화
	 */
	public void resetStatistics();

	/**
	 * MBean 등록 해제
	 * 
	 * @throws Exception
	 */
	public void unregister() throws Exception;

}
