package kr.co.dormerex.nanoflow.core;

import java.util.Map;

import kr.co.dormerex.nanoflow.management.BpelManagement;

/**
 * JMX view of the process manager's thread pool counts and correlation maps. The map getters
 * return read-only views, so entries can only be dropped through the remove methods. Removing a
 * reserved or running correlation makes the waiting activity fail according to its settings; it
 * does not complete normally.
 */
public interface BpelProcessManagerMBean extends BpelManagement {
	/**
	 * {@link BpelProcessManager}에서 쓰이는 {@link ThreadPoolExecutor#getCorePoolSize()}를 가져옴
	 */
	public abstract int getCorePoolSize();

	/**
	 * {@link BpelProcessManager}에서 쓰이는 {@link ThreadPoolExecutor#getMaximumPoolSize()}를 가져옴
	 */
	public abstract int getMaximumPoolSize();

	/**
	 * {@link BpelProcessManager}에서 쓰이는 {@link ThreadPoolExecutor#getPoolSize()}를 가져옴
	 */
	public abstract int getPoolSize();
	
	/**
	 * {@link BpelProcessManager}에서 쓰이는 {@link ThreadPoolExecutor#getActiveCount()}를 가져옴
	 */
	public abstract int getActiveCount();
	
	/**
	 * {@link BpelProcessManager}에서 쓰이는 {@link ThreadPoolExecutor#getQueue().size()}를 가져옴
	 */
	public abstract int getCurrentQueueSize();
	
	/**
	 * {@link BpelProcessReseverationContinuation}에서 reservation시 reThrow를 진행하였어도 응답을 받을 수 없는 경우 onException으로 이관됨
	 * 
	 * @return 응답을 받지 못한 {@link BpelProcessReseverationContinuation}의 Map<CorrelationId, ERROR_MESSAGE>에 대한 읽기전용 맵 반환
	 */
	public abstract Map<String, String> getReservedCorrelationIds();
	
	/**
	 * 스케줄링에 의해 검사되는 {@link BpelProcessReseverationContinuation}을 해제하지 못할경우 강제로 제거함 
	 * {@link BpelProcessReseverationContinuation}의 Activity가 설정값에 따라 Exception을 발생시킴
	 * 
	 * @param correlationId 삭제할 correlationId
	 */
	public abstract void removeReservedCorrelationId(String correlationId);
	
	/**
	 * {@link BpelProcessReseverationContinuation}을 해제하지 못할경우 강제로 제거함
	 * {@link BpelProcessReseverationContinuation}의 Activity가 설정값에 따라 Exception을 발생시킴
	 * 
	 * @see BpelProcessManagerMBean#removeReservedCorrelationId(String)
	 */
	public abstract void removeAllReservedCorrelationIds();

	/**
	 * 현재 수행중인 모든 {@link BpelProcess}의 CorrelationId에 대한 읽기전용 맵 반환
	 * 
	 * @return Map<CorrelationId, STARTTIME> 현재 수행중인 {@link BpelProcess}의 Map<CorrelationId, STARTTIME>에 대한  읽기전용 맵
	 */
	public abstract Map<String, String> getCorrelationIds();
	
	/**
	 * 강제로 제거하고자 하는 {@link BpelProcess}의 CorrelationId를 제거함
	 * 
	 * @param correlationId 제거하고자 하는 correlationId
	 */
	public abstract void removeCorrelationId(String correlationId);

}
