/*
 * Registers partner links by name and marks them as beans when their value starts with "bean:".
 * getBeansAndSetReferenceWF must run after every registration, because it resolves each bean from
 * the process context by the local part of its QName. Each lookup rejects unknown names with a
 * BpelException.
 */
package kr.co.dormerex.nanoflow.core.data;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import kr.co.dormerex.nanoflow.core.BpelProcessContext;
import kr.co.dormerex.nanoflow.exception.BpelException;
import kr.co.dormerex.nanoflow.exception.ErrorKey;
import kr.co.dormerex.nanoflow.exception.ErrorMessages;

public class PartnerData {
	/**
	 * A ConcurrentHashMap rejects null keys, so a null partner name throws NullPointerException on
	 * registration or lookup.
	 */
	private Map<String, PData> partners = new ConcurrentHashMap<String, PData>();

	private BpelProcessContext bpelProcessContext;

	public PartnerData(BpelProcessContext bpelProcessContext) {
		this.bpelProcessContext = bpelProcessContext;
	}

	public static final String PREFIX_BEAN = "bean:";

	public void registerPartnerInformation(String pname, String pltValue, QName pltQName) {
		PData pdata = new PData();
		pdata.pltValue = pltValue;
		pdata.pltQName = pltQName;

		// Registering an existing name replaces its entry, dropping any bean already resolved for
		// it.
		partners.put(pname, pdata);
	}

	private void validPartnerName(String pname) {
		if (partners.containsKey(pname)) {
			return;
		}
		// Thrown for any partner name that was never registered.
		throw new BpelException(ErrorMessages.format(ErrorKey.INVALID_PARTNERLINK, new Object[] { pname, "" }));
	}

	public boolean isBean(String pname) {
		validPartnerName(pname);
		return partners.get(pname).isBean();
	}

	/**
	 * Returns null for non-bean partners and for any partner whose beans have not yet been
	 * resolved.
	 */
	public Object getBean(String pname) {
		validPartnerName(pname);
		return partners.get(pname).object;
	}

	public String getWFNamespace(String pname) {
		validPartnerName(pname);
		return partners.get(pname).getWFNamespace();
	}

	private Object getBeanFromBeanFactory(QName plt) {
		return bpelProcessContext.getBean(plt.getLocalPart());
	}

	public void getBeansAndSetReferenceWF() {
		Iterator<PData> iter = partners.values().iterator();
		while (iter.hasNext()) {
			PData pdata = iter.next();
			// Non-bean entries are reset to null on every call, and bean entries are fetched
			// again, so repeated calls refresh the stored objects.
			pdata.object = pdata.isBean() ? getBeanFromBeanFactory(pdata.pltQName) : null;
		}
	}

	private class PData {
		private QName pltQName;
		private String pltValue;
		private Object object;

		private boolean isBean() {
			return pltValue.startsWith(PREFIX_BEAN);
		}

		private String getService() {
			// Takes everything after the first colon; with no colon, indexOf gives -1, so the
			// whole value is kept. For "bean:Order" this yields "Order".
			return pltValue.substring(pltValue.indexOf(":") + 1);
		}

		// namespace URI of the partner link type, followed by the service name and a slash
		private String getWFNamespace() {
			return new StringBuilder(pltQName.getNamespaceURI()).append(getService()).append("/").toString();
		}
	}
}
