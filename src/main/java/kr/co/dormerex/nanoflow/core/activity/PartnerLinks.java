/*
 * At read time, builds one PartnerData from the partnerLink child elements, registering each one's
 * name, type text and type QName. It then resolves beans and workflow references once and stores
 * the result in the execution context, where Invoke looks partners up. accept only logs at debug
 * level, so visiting this element runs nothing.
 */
package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.data.PartnerData;
import kr.co.dormerex.nanoflow.core.visitor.BpelVisitor;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <partnerLink name="..." partnerLinkType="bean:name"/> 은 빈, 그 외의 "prefix:Service" 는 워크플로우
 */
public class PartnerLinks extends Activity {
	private static final long serialVersionUID = 1L;

	public PartnerLinks(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	@Override
	public void accept(BpelVisitor bpelVisitor) {
		if (logger.isDebugEnabled()) {
			logger.debug("accept " + this);
		}
	}

	@Override
	protected Activity read(Node node) {
		PartnerData partnerData = new PartnerData(getBpelProcessContext());
		NodeList partnerLinks = node.getChildNodes();
		// Only children named TAG_PARTNER_LINK are registered; text nodes and other elements are
		// skipped.
		for (int i = 0; i < partnerLinks.getLength(); i++) {
			Node child = partnerLinks.item(i);
			if (TAG_PARTNER_LINK.equals(child.getNodeName())) {
				partnerData.registerPartnerInformation(getAttribute(child, TAG_NAME), getAttribute(child, TAG_PARTNER_LINK_TYPE),
						getAttrQName(child, TAG_PARTNER_LINK_TYPE));
			}
		}
		// Called after the loop so that resolution sees every registered partner.
		partnerData.getBeansAndSetReferenceWF();
		getBpelExecutionContext().setPartnerData(partnerData);
		return this;
	}
}
