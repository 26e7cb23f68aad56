/*
 * Adapts a Spring bean factory to BpelProcessContext. getBean delegates to the factory that Spring
 * passes in through BeanFactoryAware, and the process manager comes from the repository.
 * newBpelProcess asks the repository for a process, then attaches this context and the expression
 * engine to it. The repository and the expression are set through setters; getBpelProcessManager
 * and newBpelProcess need the repository set first.
 */
package kr.co.dormerex.nanoflow.core.support;

import javax.xml.namespace.QName;

import kr.co.dormerex.nanoflow.core.BpelProcessContext;
import kr.co.dormerex.nanoflow.core.BpelProcessManager;
import kr.co.dormerex.nanoflow.core.activity.BpelProcess;
import kr.co.dormerex.nanoflow.expression.BpelExpression;
import kr.co.dormerex.nanoflow.repository.BpelRepository;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Spring 빈 팩토리의 빈을 partnerLink 로 쓰는 BpelProcessContext
 */
public class SpringBpelProcessContext implements BpelProcessContext, BeanFactoryAware {
	private BeanFactory beanFactory;
	private BpelRepository bpelRepository;
	private BpelExpression bpelExpression;

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	@Override
	public Object getBean(String name) {
		// For an unknown name, Spring throws NoSuchBeanDefinitionException rather than returning
		// null.
		return beanFactory.getBean(name);
	}

	@Override
	public BpelExpression getBpelExpression() {
		return bpelExpression;
	}

	public void setBpelExpression(BpelExpression bpelExpression) {
		this.bpelExpression = bpelExpression;
	}

	public BpelRepository getBpelRepository() {
		return bpelRepository;
	}

	public void setBpelRepository(BpelRepository bpelRepository) {
		this.bpelRepository = bpelRepository;
	}

	@Override
	public BpelProcessManager getBpelProcessManager() {
		return bpelRepository.getBpelProcessManager();
	}

	/**
	 * @return a new instance of the process, ready to execute
	 */
	@Override
	public BpelProcess newBpelProcess(QName processName) {
		BpelProcess process = bpelRepository.newBpelProcess(processName);
		process.setBpelProcessContext(this);
		// Every process created here shares the same BpelExpression instance.
		process.getBpelExecutionContext().setBpelExpression(bpelExpression);
		return process;
	}
}
